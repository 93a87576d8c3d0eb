/*
 * Binds each PushMessage in the list to a reused row view: title, text, creation time, an icon,
 * and up to three action buttons. The buttons are hidden first and then shown according to the
 * message's fields. Each visible button's click listener captures that row's message and opens a
 * schedule page in Chrome, places a call, or opens the SMS composer. Every intent carries
 * FLAG_ACTIVITY_NEW_TASK because the stored context is not required to be an Activity.
 */
package ro.eltenor.adminsms.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.List;

import ro.eltenor.adminsms.R;
import ro.eltenor.adminsms.model.PushMessage;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.util.NotificationUtils;

public class PushHistoryListAdapter extends ArrayAdapter<PushMessage> {

    /**
     * Day/month/year with 24-hour time, so a message created at seven past two in the afternoon
     * shows 14:07 for its clock part. All rows share this one static formatter.
     */
    public static final SimpleDateFormat SHORT_DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    private Context context;

    public PushHistoryListAdapter(Context context, int resource, List<PushMessage> items) {
        super(context, resource, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PushMessage pushMessage = getItem(position);
        if (convertView == null) {
            // A row is inflated only when the list has no recycled view to offer; otherwise the
            // old row is refilled below, so every view it holds must be overwritten or reset.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.push_history_list, parent, false);
        }

        TextView messageTitle = convertView.findViewById(R.id.messageTitle);
        TextView messageText = convertView.findViewById(R.id.messageText);
        TextView date = convertView.findViewById(R.id.messageDate);
        messageTitle.setText(pushMessage.getMessageTitle());
        messageText.setText(pushMessage.getMessageText());
        date.setText(SHORT_DATE_TIME_FORMAT.format(pushMessage.getAudit().getCreatedOn()));

        // decodeIcon maps the message's icon name to a drawable resource id, which is then decoded
        // into a bitmap for this row.
        int icon = NotificationUtils.decodeIcon(pushMessage.getMessageIcon());
        ImageView messageIcon = convertView.findViewById(R.id.messageIcon);
        messageIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), icon));

        // A reused row may still show the previous message's buttons, so all start hidden.
        convertView.findViewById(R.id.viewScheduleButton).setVisibility(View.GONE);
        convertView.findViewById(R.id.callClient).setVisibility(View.GONE);
        convertView.findViewById(R.id.smsClient).setVisibility(View.GONE);

        // The schedule button needs a positive schedule id and an icon other than
        // "schedule-canceled"; a null id or an id of 0 leaves it hidden.
        if(pushMessage.getScheduleId() != null && pushMessage.getScheduleId() > 0 && !pushMessage.getMessageIcon().equals("schedule-canceled")) {
            Button viewScheduleButton = convertView.findViewById(R.id.viewScheduleButton);
            viewScheduleButton.setVisibility(View.VISIBLE);
            viewScheduleButton.setOnClickListener(v -> {
                // Appends the schedule path to the saved app URL; with asset id 7 and schedule id
                // 42, the URL ends in /admin/schedule-details/7/42.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(SettingsService.getInstance().getAppURL(context) + "/admin/schedule-details/" +
                                pushMessage.getAssetId() + "/" + pushMessage.getScheduleId()));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setPackage restricts the view intent to Chrome, so no other browser is offered.
                browserIntent.setPackage("com.android.chrome");
                context.startActivity(browserIntent);
            });
        }

        // The call and SMS buttons both depend only on the client number being non-null, so an
        // empty number still shows them.
        if (pushMessage.getClientNumber() != null) {
            Button callClientButton = convertView.findViewById(R.id.callClient);
            callClientButton.setVisibility(View.VISIBLE);
            callClientButton.setOnClickListener(v -> {
                // ACTION_CALL dials immediately without showing the dialer. startActivity would throw
                // SecurityException without CALL_PHONE, so then the tap does nothing.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + pushMessage.getClientNumber()));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                context.startActivity(callIntent);
            });

            Button smsClientButton = convertView.findViewById(R.id.smsClient);
            smsClientButton.setVisibility(View.VISIBLE);
            smsClientButton.setOnClickListener(v -> {
                // The sms: URI opens the messaging app addressed to the client; it lets the user
                // compose a message but does not send one.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", pushMessage.getClientNumber(), null));
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                }
                context.startActivity(smsIntent);
            });
        }
        return convertView;
    }

}
