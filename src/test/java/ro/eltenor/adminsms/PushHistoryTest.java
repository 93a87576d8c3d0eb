/*
 * Loads PushHistoryActivity from the server built in Host, which has seven pushes for asset 7. It
 * checks that five rows show first, newest first, and that "view more" brings in the rest and then
 * disables itself. It also checks the row buttons and their hiding, that refresh starts over at
 * the first page, and the messages shown for an empty server and for one that cannot be reached.
 */
package ro.eltenor.adminsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adminserver.AdminServer;
import ro.eltenor.adminsms.activity.PushHistoryActivity;
import ro.eltenor.adminsms.adapter.PushHistoryListAdapter;
import ro.eltenor.adminsms.model.PushMessage;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class PushHistoryTest {

    private static int rows(ListView list) {
        // The adapter is set only after the first load, so until then this counts 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void pagesRowsAndTheirButtons() throws Exception {
        AdminServer server = Host.server();
        Host.saveSettings(server, false, true);
        PushHistoryActivity activity = Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pushHistoryList);
        // The first page holds 5 of the 7 pushes.
        Host.waitFor(() -> rows(list) == 5);

        View newest = list.getAdapter().getView(0, null, list);
        // Row 0 is push 7, the newest, since its createdOn is 1765000000000 plus 7 times 60000.
        PushMessage message = (PushMessage) list.getAdapter().getItem(0);
        assertEquals("Titlu 7", ((TextView) newest.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals(PushHistoryListAdapter.SHORT_DATE_TIME_FORMAT.format(message.getAudit().getCreatedOn()), ((TextView) newest.findViewById(R.id.messageDate)).getText().toString());
        newest.findViewById(R.id.viewScheduleButton).performClick();
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        // scheduleId 40 + 7 = 47 and assetId 7.
        assertEquals(server.url() + "/admin/schedule-details/7/47", schedule.getDataString());
        assertEquals("com.android.chrome", schedule.getPackage());
        newest.findViewById(R.id.callClient).performClick();
        // Without CALL_PHONE, the call button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        newest.findViewById(R.id.callClient).performClick();
        assertEquals("tel:0700000007", shadowOf(activity).getNextStartedActivity().getDataString());
        newest.findViewById(R.id.smsClient).performClick();
        assertEquals("sms:0700000007", shadowOf(activity).getNextStartedActivity().getDataString());
        PushMessage warning = Utils.getGson().fromJson("{\"id\":8,\"messageTitle\":\"Atentie server\",\"messageIcon\":\"warning\",\"assetId\":7,\"audit\":{\"createdOn\":1765000600000}}", PushMessage.class);
        // Passing the filled row as the view to reuse shows that getView hides all three buttons
        // again for a warning push with no schedule and no client number.
        View reused = new PushHistoryListAdapter(activity, R.layout.push_history_list, Collections.singletonList(warning)).getView(0, newest, list);
        for (int button : new int[]{R.id.viewScheduleButton, R.id.callClient, R.id.smsClient}) {
            assertEquals(View.GONE, reused.findViewById(button).getVisibility());
        }
        View canceled = list.getAdapter().getView(1, null, list);
        // Row 1 is push 6, whose icon is ICONS[6 % 4], "schedule-canceled", so its schedule button
        // is hidden.
        assertEquals(View.GONE, canceled.findViewById(R.id.viewScheduleButton).getVisibility());

        Button viewMore = activity.findViewById(R.id.viewMore);
        viewMore.performClick();
        // The second page adds the last 2 pushes, and the button is then disabled with its "no
        // more messages" text.
        Host.waitFor(() -> rows(list) == 7);
        assertFalse(viewMore.isEnabled());
        assertEquals("Nu mai sunt alte mesaje", viewMore.getText().toString());
        activity.findViewById(R.id.refresh).performClick();
        // Refresh goes back to the first page: 5 rows, with the button enabled again.
        Host.waitFor(() -> rows(list) == 5 && viewMore.isEnabled());
        server.stop();
    }

    @Test
    public void emptyAndUnreachableServerShowMessages() throws Exception {
        AdminServer server = Host.server();
        // With 0 and 8 as the two number settings, the server returns no notifications, so the
        // empty text shows.
        SettingsService.getInstance().saveSettings(Host.app(), server.url(), Host.SECRET, false, true, 0, 8);
        PushHistoryActivity activity = Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
        TextView errorText = activity.findViewById(R.id.errorText);
        Host.waitFor(() -> errorText.getVisibility() == View.VISIBLE);
        assertEquals("Nu exista notificari pe server", errorText.getText().toString());

        server.stop();
        // With the server stopped, the same refresh shows the text for data that could not be
        // fetched.
        activity.findViewById(R.id.refresh).performClick();
        Host.waitFor(() -> errorText.getVisibility() == View.VISIBLE);
        assertEquals("Nu s-au putut prelua datele", errorText.getText().toString());
    }
}
