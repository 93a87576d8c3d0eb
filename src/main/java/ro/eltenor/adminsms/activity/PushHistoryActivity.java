/*
 * Shows push-notification history one page at a time, adding each page to pushMessages and
 * redrawing the list. refresh() locks the refresh button and starts GetPushHistoryTask for
 * currentPage. renderMessages and showErrorMessage are the public entry points that unlock it
 * again. View-more raises the page number, and the refresh button resets to page 0 and clears the
 * list first.
 */
package ro.eltenor.adminsms.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ro.eltenor.adminsms.R;
import ro.eltenor.adminsms.adapter.PushHistoryListAdapter;
import ro.eltenor.adminsms.model.PushMessage;
import ro.eltenor.adminsms.task.GetPushHistoryTask;

public class PushHistoryActivity extends AppCompatActivity {

    /**
     * Zero-based page index, starting at 0 by default.
     */
    private int currentPage;
    /**
     * A page with fewer items than this is taken as the last one, and view-more is disabled.
     */
    private static final int MAX_PER_PAGE = 5;
    private TextView errorText;
    private Button viewMoreButton;
    private Button refreshButton;
    private ListView listView;
    private List<PushMessage> pushMessages;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_history);

        errorText = findViewById(R.id.errorText);
        refreshButton = findViewById(R.id.refresh);
        viewMoreButton = findViewById(R.id.viewMore);
        listView = findViewById(R.id.pushHistoryList);
        pushMessages = new ArrayList<PushMessage>();

        refresh();

    }

    private void refresh() {
        hideErrorInfoArea();
        refreshButton.setText("Recerere date...");
        refreshButton.setEnabled(false);
        new GetPushHistoryTask(this, currentPage).execute();
    }

    public void hideErrorInfoArea() {
        errorText.setVisibility(View.GONE);
    }

    public void showErrorMessage(String errorMessage) {
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
        refreshButton.setText("Refresh");
        refreshButton.setEnabled(true);
    }

    public void renderMessages(List<PushMessage> messages) {

        viewMoreButton.setText("Incarca mai multe");

        // An empty first page means there is no history at all. An empty later page falls into the
        // next branch: it adds nothing and disables view-more.
        if(messages.size() == 0 && currentPage == 0) {

            showErrorMessage("Nu exista notificari pe server");

        } else if(messages.size() < MAX_PER_PAGE) {

            pushMessages.addAll(messages);

            // A new adapter is built over the whole accumulated list each time, not only the new
            // page.
            listView.setAdapter(new PushHistoryListAdapter(this, R.layout.push_history_list, pushMessages));

            viewMoreButton.setEnabled(false);
            viewMoreButton.setText("Nu mai sunt alte mesaje");
        } else {

            pushMessages.addAll(messages);

            listView.setAdapter(new PushHistoryListAdapter(this, R.layout.push_history_list, pushMessages));
        }

        refreshButton.setText("Refresh");
        refreshButton.setEnabled(true);
    }

    /**
     * Resets paging and the list before fetching, so page 0 is not added on top of the older
     * pages.
     */
    public void refresh(View view) {
        currentPage = 0;
        pushMessages.clear();
        viewMoreButton.setEnabled(true);
        viewMoreButton.setText("Incarca mai multe");
        refresh();
    }

    public void viewMore(View view) {
        viewMoreButton.setText("Se incarca mai multe...");
        // The page is incremented before the request. For example, after pages 0 and 1 the next
        // press fetches page 2.
        currentPage++;
        refresh();
    }
}
