package ro.eltenor.adminsms.model;

import java.util.Date;

/**
 * When the server created a record.
 */
public class Audit {

    private Date createdOn;

    public Date getCreatedOn() {
        return createdOn;
    }
}
