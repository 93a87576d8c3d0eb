package ro.eltenor.adminsms.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.util.Date;

public class Utils {

    /**
     * Gson for the server's JSON, which sends dates as epoch milliseconds.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
                .create();
    }

    /**
     * Romanian text of the time from then to now, such as "acum 3 minute".
     */
    public static String ago(Date now, Date then) {
        long seconds = (now.getTime() - then.getTime()) / 1000;
        if (seconds < 60) {
            return "acum " + seconds + " secunde";
        }
        if (seconds < 3600) {
            return "acum " + seconds / 60 + " minute";
        }
        if (seconds < 86400) {
            return "acum " + seconds / 3600 + " ore";
        }
        return "acum " + seconds / 86400 + " zile";
    }
}
