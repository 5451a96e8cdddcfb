/*
 * Unlock screen checked against the hex MD5 stored under "PIN". When the field reaches four
 * characters it is compared at once, and a wrong PIN shows a toast and clears the field. While the
 * screen is resumed, and both a "PIN_FINGER" copy exists and the sensor is READY, a fingerprint
 * session runs; onPause cancels it. Either way of succeeding records the current time under
 * MainActivity.KEY_TIME and then finishes with RESULT_OK.
 */
package com.valrovel.mymoney;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lock screen: the right 4-digit PIN, or a fingerprint when "PIN_FINGER" is stored, finishes it
 * with RESULT_OK; back finishes it with RESULT_CANCELED, and MainActivity then closes.
 */
public class PinActivity extends AppCompatActivity {

    private SharedPreferences pref;
    private EditText edit_pin;
    private CancellationSignal cancel_finger;

    // hex MD5 of the PIN, the form in which it is stored under "PIN"
    public static String md5(String s) {
        try {
            // Each digest byte becomes two lower-case hex digits, so 16 bytes give 32 characters.
            // If MD5 is not available the result is "".
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        edit_pin = findViewById(R.id.edit_pin);
        edit_pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The field is checked only at exactly four characters. s.clear() fires this
                // watcher again with length 0, and it returns here.
                if (s.length() != 4)
                    return;
                // With no PIN stored the saved value is null, so equals is false and every entry
                // counts as wrong.
                if (md5(s.toString()).equals(pref.getString("PIN", null))) {
                    unlock();
                } else {
                    Toast.makeText(PinActivity.this, R.string.str_pin_wrong, Toast.LENGTH_LONG).show();
                    s.clear();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If either condition fails, no session starts and txt_finger keeps its layout visibility.
        if (pref.getString("PIN_FINGER", null) == null
                || !FingerHelper.isSensorStateAt(FingerHelper.mSensorState.READY, this))
            return;
        findViewById(R.id.txt_finger).setVisibility(View.VISIBLE);
        // A new signal is made on each resume, because the one from the last pause was cancelled.
        cancel_finger = new CancellationSignal();
        FingerprintManager fm = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // There is no crypto object and the flags are 0; the null handler means the callbacks run
        // on the main thread.
        fm.authenticate(null, cancel_finger, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // the stored copy must still be the PIN that "PIN" holds
                String pin = FingerHelper.decode(pref.getString("PIN_FINGER", ""));
                // On a mismatch the screen stays locked and no message is shown.
                if (md5(pin).equals(pref.getString("PIN", null)))
                    unlock();
            }

            @Override
            public void onAuthenticationFailed() {
                // This means a finger was not recognised; the session keeps listening for another
                // try.
                Toast.makeText(PinActivity.this, R.string.str_pin_wrong, Toast.LENGTH_LONG).show();
            }
        }, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This ends the session when the screen leaves the front, and onResume starts a new one.
        if (cancel_finger != null) {
            cancel_finger.cancel();
            cancel_finger = null;
        }
    }

    private void unlock() {
        pref.edit().putLong(MainActivity.KEY_TIME, System.currentTimeMillis()).apply();
        setResult(RESULT_OK);
        finish();
    }
}
