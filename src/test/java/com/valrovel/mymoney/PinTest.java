/*
 * Covers the PIN lock: setting, changing and removing the PIN from the drawer dialog, the
 * fingerprint switch that stores an encoded copy of the PIN, unlocking through PinActivity, the
 * two-minute re-lock on resume and the back button on the lock screen. State lives in default
 * SharedPreferences under PIN, PIN_FINGER and MainActivity.KEY_TIME, and tests write these keys
 * directly to lock the app before MainActivity starts. Robolectric's fingerprint shadow reports
 * hardware and one enrolled print only where a test needs the sensor.
 */
package com.valrovel.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

public class PinTest extends AppTestBase {

    /**
     * PIN value that locked_main stores: the unlock tests type 1234 against it, and the first test
     * expects it stored after setting 1234.
     */
    static final String MD5_1234 = "81dc9bdb52d04dc20036dbd8313ed055";

    static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /**
     * Both calls are needed, hardware detected and one enrolled print; without them the first test
     * expects the fingerprint switch to be gone.
     */
    static void sensor_ready() {
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
    }

    // the set-PIN dialog from the drawer
    static View pin_dialog(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_pin, 0);
        // The fields sit in the custom view of the latest alert dialog, so this must follow the
        // drawer action that opens it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * The dialog refuses a short PIN or a wrong old PIN by disabling this button as the fields
     * change.
     */
    static boolean apply_enabled() {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    static void apply() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void the_pin_is_set_then_changed_with_the_old_one_then_removed() {
        MainActivity main = start_main();
        View dialog = pin_dialog(main);
        // With no PIN stored the old-PIN field is GONE, and with no sensor so is the fingerprint
        // switch.
        assertEquals(View.GONE, dialog.findViewById(R.id.edit_pin_old).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.switchFinger).getVisibility());
        type(dialog, R.id.edit_pin, "123");
        // Three digits keep apply disabled; four enable it.
        assertFalse(apply_enabled());
        type(dialog, R.id.edit_pin, "1234");
        apply();
        // The stored value is not the PIN itself but PinActivity.md5 of it, as the change step
        // checks for 5678.
        assertEquals(MD5_1234, pref().getString("PIN", null));
        assertEquals(main.getString(R.string.str_pin_set_ok), ShadowToast.getTextOfLatestToast());

        dialog = pin_dialog(main);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.edit_pin_old).getVisibility());
        type(dialog, R.id.edit_pin, "5678");
        type(dialog, R.id.edit_pin_old, "1111");
        // A wrong old PIN keeps apply disabled even with a valid new one.
        assertFalse(apply_enabled());
        type(dialog, R.id.edit_pin_old, "1234");
        apply();
        assertEquals(PinActivity.md5("5678"), pref().getString("PIN", null));

        dialog = pin_dialog(main);
        // The old PIN alone, with the new field empty, removes the PIN: the key is deleted and the
        // unset toast shown.
        type(dialog, R.id.edit_pin_old, "5678");
        apply();
        assertNull(pref().getString("PIN", null));
        assertEquals(main.getString(R.string.str_pin_unset_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void with_a_ready_sensor_the_fingerprint_switch_stores_the_pin_for_it() {
        sensor_ready();
        View dialog = pin_dialog(start_main());
        SwitchMaterial finger = dialog.findViewById(R.id.switchFinger);
        assertEquals(View.VISIBLE, finger.getVisibility());
        // The switch shows but stays disabled until a valid new PIN is typed.
        assertFalse(finger.isEnabled());
        type(dialog, R.id.edit_pin, "1234");
        assertTrue(finger.isEnabled());
        finger.setChecked(true);
        apply();
        // With the switch checked, PIN_FINGER holds FingerHelper.encode of the PIN, and decoding
        // gives back the typed digits.
        assertEquals("1234", FingerHelper.decode(pref().getString("PIN_FINGER", null)));
    }

    /**
     * Stores a PIN before MainActivity is created so that its start asks for the lock; the
     * controller is returned so tests can pause and resume the activity.
     */
    static ActivityController<MainActivity> locked_main() {
        pref().edit().putString("PIN", MD5_1234).apply();
        return start_controller(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void the_right_pin_unlocks_and_a_wrong_one_is_refused() {
        MainActivity main = locked_main().get();
        PinActivity pin = start_next(main, PinActivity.class);
        EditText field = pin.findViewById(R.id.edit_pin);
        // setText alone triggers the check, so four wrong digits give the wrong-PIN toast and
        // clear the field without any confirm button.
        field.setText("1111");
        assertEquals(pin.getString(R.string.str_pin_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());
        assertFalse(pin.isFinishing());
        field.setText("1234");
        // The right PIN finishes with RESULT_OK and writes KEY_TIME as now, checked here to within
        // a minute.
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(Math.abs(System.currentTimeMillis() - pref().getLong(MainActivity.KEY_TIME, 0)) < 60000);
        // Once the result is fed back, the main activity stays open.
        return_result(main, pin);
        assertFalse(main.isFinishing());
    }

    @Test
    public void the_pin_is_asked_again_only_after_two_minutes_away() {
        ActivityController<MainActivity> main = locked_main();
        // Takes the PinActivity launch of the first start off the queue, so the checks below see
        // only launches from resume.
        shadowOf(main.get()).getNextStartedActivityForResult();
        // 100 s away stays under the two minutes (120000 ms), so resume starts nothing; 130 s is
        // past them, so resume asks for the PIN again.
        pref().edit().putLong(MainActivity.KEY_TIME, System.currentTimeMillis() - 100000).apply();
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        pref().edit().putLong(MainActivity.KEY_TIME, System.currentTimeMillis() - 130000).apply();
        main.pause().resume();
        assertEquals(PinActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void back_on_the_lock_closes_the_app() {
        MainActivity main = locked_main().get();
        PinActivity pin = start_next(main, PinActivity.class);
        // Back on the lock gives RESULT_CANCELED, and MainActivity finishes on receiving it,
        // closing the app.
        pin.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
        return_result(main, pin);
        assertTrue(main.isFinishing());
    }

    @Test
    public void a_fingerprint_unlocks_only_while_its_copy_matches_the_pin() {
        sensor_ready();
        // A fingerprint copy of 1234, the PIN locked_main stores, so a successful scan unlocks.
        pref().edit().putString("PIN_FINGER", FingerHelper.encode("1234")).apply();
        MainActivity main = locked_main().get();
        PinActivity pin = start_next(main, PinActivity.class);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.txt_finger).getVisibility());
        sensor().authenticationSucceeds();
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // A copy of a different PIN, with KEY_TIME reset to 0 so the lock is due; a scan then
        // leaves PinActivity open.
        pref().edit().putString("PIN_FINGER", FingerHelper.encode("9999")).apply();
        pref().edit().putLong(MainActivity.KEY_TIME, 0).apply();
        pin = start(PinActivity.class, new Intent(RuntimeEnvironment.getApplication(), PinActivity.class));
        sensor().authenticationSucceeds();
        assertFalse(pin.isFinishing());
    }
}
