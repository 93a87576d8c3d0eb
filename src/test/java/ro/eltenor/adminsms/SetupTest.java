package ro.eltenor.adminsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import adminserver.AdminServer;
import ro.eltenor.adminsms.activity.SetupScreenActivity;
import ro.eltenor.adminsms.service.SettingsService;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Fills the three fields, presses save and returns the error text at once. For the server
     * checks this is still the waiting text, so the callers wait for the real result.
     */
    private static String submit(SetupScreenActivity activity, String url, String secret, String smsAssetId) {
        ((EditText) activity.findViewById(R.id.appURL)).setText(url);
        ((EditText) activity.findViewById(R.id.secretCode)).setText(secret);
        ((EditText) activity.findViewById(R.id.smsAssetId)).setText(smsAssetId);
        activity.saveSettingsPressed(null);
        return ((TextView) activity.findViewById(R.id.errorText)).getText().toString();
    }

    @Test
    public void checksTheFieldsThenTheServerThenSaves() throws Exception {
        AdminServer server = Host.server();
        SettingsService settings = SettingsService.getInstance();
        // A token saved before setup is sent to the server once setup succeeds.
        settings.saveSmsDataMessageToken(Host.app(), "token-1");
        SetupScreenActivity activity = Robolectric.buildActivity(SetupScreenActivity.class).setup().get();
        TextView errorText = activity.findViewById(R.id.errorText);

        assertTrue(submit(activity, "", Host.SECRET, "7").startsWith("Trebuie sa setati URL Aplicatie"));
        assertTrue(submit(activity, server.url(), "", "7").startsWith("Trebuie sa setati Cod Secret"));
        // An asset id that is not a number is rejected before any request.
        assertTrue(submit(activity, server.url(), Host.SECRET, "sapte").startsWith("Id Activ pentru checkul de trimitere al SMSurilor"));
        submit(activity, "127.0.0.1:1", Host.SECRET, "7");
        assertEquals("https://127.0.0.1:1", ((EditText) activity.findViewById(R.id.appURL)).getText().toString());
        Host.waitFor(() -> !errorText.getText().toString().startsWith("Se cer date"));

        submit(activity, server.url(), "gresit", "7");
        Host.waitFor(() -> errorText.getText().toString().equals("Cod secret invalid"));
        submit(activity, server.url(), Host.SECRET, "9");
        Host.waitFor(() -> errorText.getText().toString().equals("Activul cu id-ul 9 nu exista pe server"));
        // A server check that fails saves nothing.
        assertFalse(settings.areSettingsSet(activity));

        submit(activity, server.url(), Host.SECRET, "7");
        Host.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.url(), settings.getAppURL(activity));
        assertEquals(7, settings.getSMSAssetId(activity));
        // token-1 reaches the server under this install's id, in the background.
        Host.waitFor(() -> "token-1".equals(server.token(settings.getInstallationId(activity))));
        server.stop();
    }

    @Test
    public void supportButtonsCallOrOpenWhatsApp() {
        SetupScreenActivity activity = Robolectric.buildActivity(SetupScreenActivity.class).setup().get();
        activity.callEltenor(null);
        // Without CALL_PHONE, the call button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.callEltenor(null);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0700000000", call.getDataString());
        activity.openEltenorWhatsapp(null);
        // The WhatsApp link uses the same number with 40 in place of its leading 0.
        assertEquals("https://api.whatsapp.com/send?phone=40700000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void doubleBackExitsOnlyWhileSettingsAreUnsaved() {
        SetupScreenActivity activity = Robolectric.buildActivity(SetupScreenActivity.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // While settings are unsaved, the first back only shows a toast, and a second back exits.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Apasati inca o data"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Once settings are saved, a single back closes the screen.
        SettingsService.getInstance().saveSettings(Host.app(), "http://127.0.0.1:9", Host.SECRET, false, false, 0, 0);
        SetupScreenActivity again = Robolectric.buildActivity(SetupScreenActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
