/*
 * Counts generic send failures per phone number in a static in-memory map, and a number reaches
 * the limit at its third failure. Only addNumberToCache writes the private map, so counts only
 * grow and last for the life of the process.
 */
package ro.eltenor.adminsms.service;

import java.util.HashMap;
import java.util.Map;

public class SMSFailToSendCache {

    private static Map<String, Integer> cache = new HashMap<>();

    public static void addNumberToCache(String number) {
        if (cache.get(number) == null) {
            cache.put(number, 1);
        } else {
            Integer noOfErrorsForNumber = cache.get(number);
            noOfErrorsForNumber += 1;
            cache.put(number, noOfErrorsForNumber);
        }
    }

    public static boolean hasReachedMaxNumberOfErrors(String number) {
        Integer noOfErrors = cache.get(number);
        return noOfErrors != null && noOfErrors >= 3;
    }

}
