package ro.eltenor.adminsms.model;

/**
 * An SMS as the server sends it, with its state.
 */
public class SMSMessage {

    private long id;
    private String number;
    private String message;
    private SMSMessageStatus status;

    @Override
    public String toString() {
        return id + " catre " + number + " (" + status + "): " + message;
    }
}
