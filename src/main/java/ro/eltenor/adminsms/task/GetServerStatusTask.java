/*
 * Queries the status endpoint under the base URL passed as the first parameter and parses the JSON
 * reply into a MessageServiceStatus. It hands that object, or null on any failure, to MainActivity
 * on the UI thread. No credentials are sent.
 */
package ro.eltenor.adminsms.task;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ro.eltenor.adminsms.MainActivity;
import ro.eltenor.adminsms.model.MessageServiceStatus;
import ro.eltenor.adminsms.util.Utils;

public class GetServerStatusTask extends AsyncTask<String, Void, MessageServiceStatus> {


    private MainActivity mainActivity;

    public GetServerStatusTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected MessageServiceStatus doInBackground(String... params) {
        try {

            OkHttpClient client = new OkHttpClient();

            //build URL

            HttpUrl serverStatusURL = HttpUrl.parse(params[0] + "/admin-sms/status");

            // HttpUrl.parse returns null for text it cannot read as an http or https URL, such as
            // "example.org" with no scheme.
            if (serverStatusURL == null) {
                return null;
            }

            HttpUrl.Builder urlBuilder = serverStatusURL.newBuilder();

            String url = urlBuilder.build().toString();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();

            // Any status is read as JSON, so an error page that is not JSON fails in parsing and
            // ends as null through the catch block.
            String responseString = response.body().string();

            JsonElement mJson = JsonParser.parseString(responseString);
            Gson gson = Utils.getGson();

            return gson.fromJson(mJson, MessageServiceStatus.class);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(MessageServiceStatus messageServiceStatus) {

        // Null stands for an unusable URL, a failed request or an unparseable reply, and the
        // activity receives all of these alike.
        mainActivity.processGetServerStatusTaskFinish(messageServiceStatus);

    }


}
