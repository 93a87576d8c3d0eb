/*
 * Holds one snapshot of the SMS service's state: the last sent SMS, how many messages wait unsent
 * on the server, and when and from which device IMEI a worker last connected. It has plain getters
 * and setters, and the unsent count defaults to 0.
 */
package ro.eltenor.adminsms.model;

import java.util.Date;

public class MessageServiceStatus {

    private SMSMessage lastSentSMSMessage;
    private int unsentSMSMessageQueueSize;
    private Date lastConnectedSMSWorkerDate;
    private String lastConnectedSMSWorkerImei;

    public SMSMessage getLastSentSMSMessage() {
        return lastSentSMSMessage;
    }

    public void setLastSentSMSMessage(SMSMessage lastSentSMSMessage) {
        this.lastSentSMSMessage = lastSentSMSMessage;
    }

    public int getUnsentSMSMessageQueueSize() {
        return unsentSMSMessageQueueSize;
    }

    public void setUnsentSMSMessageQueueSize(int unsentSMSMessageQueueSize) {
        this.unsentSMSMessageQueueSize = unsentSMSMessageQueueSize;
    }

    public Date getLastConnectedSMSWorkerDate() {
        return lastConnectedSMSWorkerDate;
    }

    public void setLastConnectedSMSWorkerDate(Date lastConnectedSMSWorkerDate) {
        this.lastConnectedSMSWorkerDate = lastConnectedSMSWorkerDate;
    }

    public String getLastConnectedSMSWorkerImei() {
        return lastConnectedSMSWorkerImei;
    }

    public void setLastConnectedSMSWorkerImei(String lastConnectedSMSWorkerImei) {
        this.lastConnectedSMSWorkerImei = lastConnectedSMSWorkerImei;
    }

    /**
     * Renders the snapshot as Romanian multi-line text for display. A null last message leaves its
     * line empty, while a null date or IMEI prints as null.
     */
    @Override
    public String toString() {
        return "- Ultimul Mesaj Trimis:\n" +
                (lastSentSMSMessage == null ? "" : lastSentSMSMessage) + "\n" +
                "- Numar mesaje netrimise pe server: " + unsentSMSMessageQueueSize + "\n" +
                "- Ultimul device s-a conectat la data:\n  " + lastConnectedSMSWorkerDate + "\n" +
                "- Device IMEI: " + lastConnectedSMSWorkerImei;
    }

}
