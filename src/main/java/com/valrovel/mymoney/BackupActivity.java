/*
 * Copies the app's mmDB database file to a fixed file in the public Downloads folder, and copies
 * it back on request. onCreate wires both buttons, asks for storage write permission on API 23 and
 * later, and draws the screen. update_ui derives button states and warnings from canWrite and from
 * whether the backup file exists, and it runs again after each operation, permission answer and
 * resume. Backup asks before overwriting an existing file, and restore asks every time. Restore
 * writes a separate copy first and swaps it in with a rename.
 */
package com.valrovel.mymoney;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult so that only this activity's own storage request
     * changes canWrite.
     */
    int permsRequestCode = 201;
    /**
     * Starts true, so the buttons stay enabled until a permission answer denies access; on
     * versions that never ask, it stays true.
     */
    boolean canWrite = true;
    String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE" };
    private LinearLayout ll_warn;
    private TextView txt_warn, txt_backup_warn, txt_restore_warn;
    private Button btn_backup, btn_restore;

    /**
     * Shared by backup, restore and hasBackup; changing it hides any backup made under the old
     * name.
     */
    private String backupName = "mmDB-backup.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = findViewById(R.id.toolbar_backup);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.str_dump));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        ll_warn = findViewById(R.id.ll_warn);
        txt_warn = findViewById(R.id.txt_warn);
        txt_backup_warn = findViewById(R.id.txt_backup_warn);
        txt_restore_warn = findViewById(R.id.txt_restore_warn);
        btn_backup = findViewById(R.id.btn_backup);
        btn_restore = findViewById(R.id.btn_restore);

        btn_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // With an existing backup, the copy only runs after the user confirms; without one,
               // it runs at once.
               if (hasBackup()) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(BackupActivity.this, R.style.MMAlertDialogCustomWarn);
                    // The neutral button runs the overwrite and the positive button only closes
                    // the dialog.
                    AlertDialog discardDialog = ab.setCancelable(true).
                            setIcon(R.mipmap.ic_launcher).
                            setTitle(R.string.str_btn_backup).
                            setMessage(R.string.str_backup_exists).
                            setNeutralButton(R.string.str_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            backupOperation();
                                            dialog.dismiss();
                                            update_ui();
                                        }
                                    }).
                            setPositiveButton(R.string.str_btn_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).
                            create();
                    // Showing a dialog over a finishing activity can fail with a bad window token,
                    // so it is skipped then.
                    if (!isFinishing()) {
                        discardDialog.show();
                    }
                } else {
                    backupOperation();
                    update_ui();
                }
            }
        });

        btn_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The neutral button starts the restore and the positive button only
                    // dismisses.
                    AlertDialog.Builder ab = new AlertDialog.Builder(BackupActivity.this, R.style.MMAlertDialogCustomWarn);
                    AlertDialog discardDialog = ab.setCancelable(true).
                            setIcon(R.mipmap.ic_launcher).
                            setTitle(R.string.str_btn_restore).
                            setMessage(R.string.str_restore_info).
                            setNeutralButton(R.string.str_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            restoreOperation();
                                            dialog.dismiss();
                                            update_ui();
                                        }
                                    }).
                            setPositiveButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).
                            create();
                    if (!isFinishing()) {
                        discardDialog.show();
                    }

            }
        });

        // The runtime request happens only on API 23 and later; on older versions the install-time
        // grant applies and canWrite keeps its default.
        if (shouldAskPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(perms,permsRequestCode);
                }
            }
        }
        // Runs before any permission answer arrives, so it first reflects the default canWrite of
        // true.
        update_ui();
    }

    /**
     * Example: with canWrite true and a backup present, both buttons are enabled, txt_backup_warn
     * is shown and txt_restore_warn is hidden. With canWrite false, both buttons are disabled, the
     * storage message is shown and both per-button warnings are hidden.
     */
    void update_ui() {
        boolean backup = hasBackup();
        btn_backup.setEnabled(canWrite);
        btn_restore.setEnabled(canWrite && backup);
        if (canWrite) {
            // INVISIBLE keeps the warning block's space in the layout, unlike GONE.
            ll_warn.setVisibility(View.INVISIBLE);
            txt_backup_warn.setVisibility(backup?View.VISIBLE:View.GONE);
            txt_restore_warn.setVisibility(backup?View.GONE:View.VISIBLE);
        } else {
            ll_warn.setVisibility(View.VISIBLE);
            txt_warn.setText(R.string.str_cant_writesd);
            txt_backup_warn.setVisibility(View.GONE);
            txt_restore_warn.setVisibility(View.GONE);
        }
    }

    void backupOperation() {
        File currentDB = getDatabasePath("mmDB");
        File backupDB = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),  backupName);

        try (InputStream in = new FileInputStream(currentDB);
             OutputStream out = new FileOutputStream(backupDB)) {

            // Copies in 8 KB chunks. For a 20000-byte database the reads return 8192, 8192 and
            // 3616 bytes, then -1 ends the loop.
            byte[] buf = new byte[8 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            Toast.makeText(BackupActivity.this, R.string.str_backup_ok, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(BackupActivity.this, R.string.str_backup_error, Toast.LENGTH_LONG).show();
            // Any failure, including one before a single byte is written, deletes whatever file
            // sits at the backup path, so an incomplete copy is not left for a later restore.
            backupDB.delete();
        }
    }

    void restoreOperation() {
        File currentDB = getDatabasePath("mmDB");
        File backupDB = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),  backupName);
        // The copy is written beside the database and replaces it only once it is whole.
        File restoredDB = new File(currentDB.getPath() + ".restore");

        try {
            // A missing backup is raised as an exception so that it takes the same error toast and
            // cleanup path as a failed copy.
            if (!backupDB.exists()) {
                throw new Exception("Source File not exists!");
            }
            // The inner try closes both streams before the rename, so the copy in restoredDB is
            // finished before it replaces anything.
            try (InputStream in = new FileInputStream(backupDB);
                 OutputStream out = new FileOutputStream(restoredDB)) {

                byte[] buf = new byte[8 * 1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            // renameTo reports failure by returning false rather than throwing, so the result is
            // checked and turned into an exception.
            if (!restoredDB.renameTo(currentDB)) {
                throw new Exception("Database file not replaced!");
            }
            Toast.makeText(BackupActivity.this, R.string.str_restore_ok, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(BackupActivity.this, R.string.str_restore_error, Toast.LENGTH_LONG).show();
            // Removes a partial or unrenamed copy; on any failure before the rename, the current
            // database file is left as it was.
            restoredDB.delete();
        }
    }

    /**
     * Only checks that the file exists; its size and content are not examined.
     */
    boolean hasBackup() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), backupName).exists();
    }

    private boolean shouldAskPermission(){
        // True from API 23 on, the same threshold as the VERSION_CODES.M check in onCreate.
        return(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        if (permsRequestCode == this.permsRequestCode) {
            boolean allgranted = true;
            // An empty grantResults array, as when the request is interrupted, leaves allgranted
            // true, so canWrite becomes true.
            for(int i=0; i<grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    allgranted = false;
            }
            if (!allgranted) {
                Toast.makeText(this, getString(R.string.msgPermSd), Toast.LENGTH_LONG).show();
                canWrite = false;
            } else {
                canWrite = true;
            }
            update_ui();
        }
}

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking again on resume picks up a backup file that was added or removed while the
        // activity was in the background.
        update_ui();
    }

}
