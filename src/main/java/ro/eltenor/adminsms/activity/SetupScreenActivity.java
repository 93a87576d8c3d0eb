/*
 * Edits the connection settings (app URL, secret code, SMS and push switches and their numeric
 * asset ids), checks them with the server through SubmitSettingsTask, and stores them only if the
 * reply is exactly "OK". onCreate fills the fields from SettingsService. saveSettingsPressed
 * validates the input, adds a scheme to the URL if needed, and starts the task. processFinish then
 * either calls saveSettings, which reads the widgets again and saves, or shows the reply as an
 * error. Finishing with RESULT_OK tells the caller the settings were saved.
 */
package ro.eltenor.adminsms.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ro.eltenor.adminsms.R;
import ro.eltenor.adminsms.service.SettingsService;
import ro.eltenor.adminsms.task.SubmitSettingsTask;
import ro.eltenor.adminsms.util.AsyncResponse;

public class SetupScreenActivity extends AppCompatActivity implements AsyncResponse
{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_screen);

        EditText mAppURL = findViewById(R.id.appURL);
        mAppURL.setText(SettingsService.getInstance().getAppURL(this));
        EditText mSecretCode = findViewById(R.id.secretCode);
        mSecretCode.setText(SettingsService.getInstance().getSecretCode(this));
        CheckBox mSmsCheck = findViewById(R.id.smsCheck);
        mSmsCheck.setChecked(SettingsService.getInstance().isSendingSMS(this));
        CheckBox mPushCheck = findViewById(R.id.pushCheck);
        mPushCheck.setChecked(SettingsService.getInstance().isSendingPush(this));
        EditText mSmsAssetId = findViewById(R.id.smsAssetId);
        // Asset ids are stored as numbers, so they are turned into text for the fields; an unset
        // id shows whatever number SettingsService returns.
        mSmsAssetId.setText(SettingsService.getInstance().getSMSAssetId(this) + "");
        EditText mPushAssetId = findViewById(R.id.pushAssetId);
        mPushAssetId.setText(SettingsService.getInstance().getPushAssetId(this) + "");

    }

    public void saveSettingsPressed(View view) {

        TextView errorText = findViewById(R.id.errorText);
        errorText.setVisibility(View.INVISIBLE);

        EditText mAppURL = findViewById(R.id.appURL);
        EditText mSecretCode = findViewById(R.id.secretCode);
        CheckBox mSmsCheck = findViewById(R.id.smsCheck);
        Boolean mSmsCheckChecked = mSmsCheck.isChecked();
        CheckBox mPushCheck = findViewById(R.id.pushCheck);
        Boolean mPushCheckChecked = mPushCheck.isChecked();
        EditText mSmsAssetId = findViewById(R.id.smsAssetId);
        EditText mPushAssetId = findViewById(R.id.pushAssetId);

        // An empty URL stops here, before the secret code or asset ids are checked or any request
        // is sent.
        if(mAppURL.getText().toString() == null || "".equals(mAppURL.getText().toString())) {
            errorText.setText("Trebuie sa setati URL Aplicatie. Exemplu: https://demo.app.example");
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        if(mSecretCode.getText().toString() == null || "".equals(mSecretCode.getText().toString())) {
            errorText.setText("Trebuie sa setati Cod Secret. Exemplu: 1A2B3C4D");
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        // && binds tighter than ||, so the parse runs whenever the id field is non-empty, or
        // whenever the SMS box is ticked. So: ticked and empty fails, because "" does not parse;
        // unticked with "12" passes; unticked with "ab" fails; unticked and empty is skipped.
        if(mSmsCheckChecked && mSmsAssetId.getText().toString() != null || mSmsAssetId.getText().toString().length() > 0) {
            try {
                Integer.parseInt(mSmsAssetId.getText().toString());
            } catch(NumberFormatException e) {
                errorText.setText("Id Activ pentru checkul de trimitere al SMSurilor trebuie sa fie un numar");
                errorText.setVisibility(View.VISIBLE);
                return;
            }
        }

        if(mPushCheckChecked && mPushAssetId.getText().toString() != null || mPushAssetId.getText().toString().length() > 0) {
            try {
                Integer.parseInt(mPushAssetId.getText().toString());
            } catch(NumberFormatException e) {
                errorText.setText("Id Activ pentru checkul de trimitere al notificarilor trebuie sa fie un numar");
                errorText.setVisibility(View.VISIBLE);
                return;
            }
        }

        // Prepend https:// if the Url doesn't start with http:// or https://
        String url = mAppURL.getText().toString();
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
            mAppURL.setText(url);
        }

        // Four strings are sent in this order. The two checkbox states are not sent and are only
        // used when saving.
        new SubmitSettingsTask(this).execute(mAppURL.getText().toString(), mSecretCode.getText().toString(), mSmsAssetId.getText().toString(), mPushAssetId.getText().toString());

        errorText.setText("Se cer date.. Va rugam asteptati..");
        errorText.setVisibility(View.VISIBLE);
    }

    //this override handles the response and when it is "OK" then everything is OK
    public void processFinish(String output){

        // Any reply other than exactly "OK" is shown as-is as the error text, and nothing is
        // saved.
        if(output.equals("OK")) {
            this.saveSettings();
        } else {
            TextView errorText = findViewById(R.id.errorText);
            errorText.setText(output);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void saveSettings() {

        // Values are read from the widgets when the reply arrives, not captured when the request
        // was submitted.
        EditText mAppURL = findViewById(R.id.appURL);
        EditText mSecretCode = findViewById(R.id.secretCode);
        CheckBox mSmsCheck = findViewById(R.id.smsCheck);
        Boolean mSmsCheckChecked = mSmsCheck.isChecked();
        CheckBox mPushCheck = findViewById(R.id.pushCheck);
        Boolean mPushCheckChecked = mPushCheck.isChecked();
        EditText mSmsAssetId = findViewById(R.id.smsAssetId);
        EditText mPushAssetId = findViewById(R.id.pushAssetId);

        // This uses the same condition as the validation step. An id that is skipped or fails to
        // parse is saved as 0.
        int smsId = 0;
        if(mSmsCheckChecked && mSmsAssetId.getText().toString() != null || mSmsAssetId.getText().toString().length() > 0) {
            try {
                smsId = Integer.parseInt(mSmsAssetId.getText().toString());
            } catch(NumberFormatException e) {}
        }

        int pushId = 0;
        if(mPushCheckChecked && mPushAssetId.getText().toString() != null || mPushAssetId.getText().toString().length() > 0) {
            try {
                pushId = Integer.parseInt(mPushAssetId.getText().toString());
            } catch(NumberFormatException e) {}
        }

        SettingsService.getInstance().saveSettings(this, mAppURL.getText().toString(), mSecretCode.getText().toString(), mSmsCheckChecked, mPushCheckChecked, smsId, pushId);

        setResult(RESULT_OK, getIntent());
        finish();
    }

    public void callEltenor(View view) {

        // Without the CALL_PHONE grant the method returns silently; ACTION_CALL dials directly and
        // needs that permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0700000000"));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    public void openEltenorWhatsapp(View view) {

        // Opens a fixed web URL with ACTION_VIEW, using whichever app the system picks to handle
        // it.
        String url = "https://api.whatsapp.com/send?phone=40700000000";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {

        // Same double-press exit as the version-check screen: while no settings are stored, two
        // Back presses within 2000 ms close the whole task.
        if(!SettingsService.getInstance().areSettingsSet(this)) {
            if (doubleBackToExitPressedOnce) {
                finishAffinity();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Apasati inca o data butonul Inapoi pt iesirea din aplicatie", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }
}
