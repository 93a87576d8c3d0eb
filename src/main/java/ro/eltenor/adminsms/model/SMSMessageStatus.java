/*
 * Six statuses an SMS message can be in; constants only, with no behavior.
 */
package ro.eltenor.adminsms.model;

public enum SMSMessageStatus {

    ADDED,
    SENDING,
    SENT,
    EXPIRED,
    FAILED,
    NO_STATUS_RECEIVED;

}
