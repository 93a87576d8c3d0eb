/*
 * Holds one server notification, which Gson fills from JSON through its private fields (it has no
 * setters). scheduleId and assetId are boxed so that they can stay null when the JSON leaves them
 * out.
 */
package ro.eltenor.adminsms.model;

/**
 * A notification queued by the server, shown by NotificationUtils and PushHistoryListAdapter.
 */
public class PushMessage {

    private int id;
    private String messageTitle;
    private String messageText;
    private String messageIcon;
    /**
     * A JSON object without this key leaves it null, not 0, unlike the primitive id.
     */
    private Long scheduleId;
    private Long assetId;
    private String clientNumber;
    private Audit audit;

    public int getId() {
        return id;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getMessageIcon() {
        return messageIcon;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public Long getAssetId() {
        return assetId;
    }

    public String getClientNumber() {
        return clientNumber;
    }

    public Audit getAudit() {
        return audit;
    }
}
