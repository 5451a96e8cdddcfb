/*
 * Checks the backup screen, opened from the drawer's nav_dump item. The first test makes a backup
 * file in the public Downloads folder. It then overwrites the file after a confirm dialog, adds a
 * row and restores, and expects the row count of the second backup. The second test feeds a denied
 * storage permission and expects the warning text and both buttons disabled.
 */
package com.valrovel.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class BackupTest extends AppTestBase {

    /**
     * Fires the drawer item, then starts the BackupActivity that the main screen started for a
     * result.
     */
    static BackupActivity open_backup() {
        MainActivity main = start_main();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_dump, 0);
        return start_next(main, BackupActivity.class);
    }

    /**
     * Clicks a button of the newest dialog and lets its work run.
     */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void backup_overwrites_after_asking_and_restore_brings_it_back() {
        BackupActivity backup = open_backup();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mmDB-backup.db");
        // With no backup file yet, restore is disabled and its warning is shown.
        assertFalse(file.exists());
        assertFalse(backup.findViewById(R.id.btn_restore).isEnabled());
        assertEquals(View.VISIBLE, backup.findViewById(R.id.txt_restore_warn).getVisibility());

        add_pay(1, 10, 15, day(0), "");
        backup.findViewById(R.id.btn_backup).performClick();
        assertTrue(file.exists());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_backup_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(backup.findViewById(R.id.btn_restore).isEnabled());

        add_pay(1, 20, 15, day(0), "");
        backup.findViewById(R.id.btn_backup).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_backup_exists),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The neutral button confirms; the count of two after restoring shows the file was
        // replaced.
        answer(DialogInterface.BUTTON_NEUTRAL);

        add_pay(1, 30, 15, day(0), "");
        assertEquals(3, count("SELECT count(*) FROM pays"));
        backup.findViewById(R.id.btn_restore).performClick();
        answer(DialogInterface.BUTTON_NEUTRAL);
        // Restoring drops the third row and brings back the two rows of the second backup.
        assertEquals(2, count("SELECT count(*) FROM pays"));
    }

    @Test
    public void storage_that_cannot_be_written_shows_a_warning_and_disables_both_buttons() {
        BackupActivity backup = open_backup();
        assertEquals(View.INVISIBLE, backup.findViewById(R.id.ll_warn).getVisibility());
        // Calls the permission callback directly, with the activity's own request code and
        // permissions, as if access had been refused.
        backup.onRequestPermissionsResult(backup.permsRequestCode, backup.perms,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, backup.findViewById(R.id.ll_warn).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_cant_writesd),
                ((TextView) backup.findViewById(R.id.txt_warn)).getText().toString());
        assertFalse(backup.findViewById(R.id.btn_backup).isEnabled());
        assertFalse(backup.findViewById(R.id.btn_restore).isEnabled());
    }
}
