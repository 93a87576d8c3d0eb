/*
 * Callback through which a background task hands back its text result.
 */
package ro.eltenor.adminsms.util;

public interface AsyncResponse {
    void processFinish(String output);
}
