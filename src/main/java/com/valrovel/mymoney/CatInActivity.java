/*
 * Lists categories and lets the user pick, rename, delete or add one; rows added here go into cats
 * with f_in set to 1. onCreate builds the toolbar, reads the isselect and isnotselect extras, and
 * hands the adapter three listeners for selecting, editing and deleting a row. It then wires the
 * add button. Every change writes through the database helper, clears the shared data list,
 * refills it and notifies the adapter. The first load runs on a worker thread and fills data only
 * if nothing has filled it first.
 */
package com.valrovel.mymoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Uses the data, adapter, rv, isselect and isnotselect fields and the checkTips method from
 * CatActivity.
 */
public class CatInActivity extends CatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_in);

        Toolbar toolbar = findViewById(R.id.toolbar_cat_in);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.str_cats_in));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        Intent intent = getIntent();
        // Both flags default to false when the caller omits them; isnotselect makes row taps do
        // nothing and skips the tips.
        isselect = intent.getBooleanExtra("isselect", false);
        isnotselect = intent.getBooleanExtra("isnotselect", false);
        rv = findViewById(R.id.recyclerViewCatIn);
        rv.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration decoration = new DividerItemDecoration(this);
        rv.addItemDecoration(decoration);
        // Data objects are bound to the adapter.
        // Event listeners are passed to the adapter in the constructor.
        adapter = new CatRecyclerViewAdapter(data, new OnCatItemClickListener() {
            @Override
            public void OnCatItemClick(CategoryItem item, int position) {
                // A browse-only caller gets no result, so the tap is ignored and the activity
                // stays open.
                if (isnotselect) {
                    return;
                }
                // Pass data to the calling activity as result
                Intent intent = new Intent();
                // The caller gets the category name under "cat" and its id under "cat_id"; finish
                // returns them with RESULT_OK.
                intent.putExtra("cat", item.getCategory());
                intent.putExtra("cat_id", item.getID());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        },
        new OnCatItemClickListener() {
            @Override
            public void OnCatItemClick(CategoryItem item, int position) {
                // The id is captured when the dialog opens, so the apply handler updates the
                // tapped row even if data is refilled meanwhile.
                final String id = item.getID();
                final EditText txt = new EditText(CatInActivity.this);
                // Prefilled with the current name, so applying without typing submits that same
                // name.
                txt.setText(item.getCategory());
                txt.setFocusable(true);
                txt.setFocusableInTouchMode(true);

                final AlertDialog dialog = new AlertDialog.Builder(CatInActivity.this, R.style.MMAlertDialogCustom)
                        .setTitle(R.string.str_title_category)
                        .setView(txt)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton(R.string.str_btn_apply, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String s = txt.getText().toString();
                                // An empty name is refused with a toast and nothing is written;
                                // text made only of spaces is not empty and passes.
                                if (!s.isEmpty()) {
                                    mmDB dbh = MainActivity.get_dbh(getApplicationContext());

                                    // A positive id for the typed name counts as a duplicate, so
                                    // the rename is dropped with a toast.
                                    if ((dbh.get_cat_id_by_name(s, "1") > 0)) {
                                        Toast.makeText(CatInActivity.this, R.string.str_has_cat, Toast.LENGTH_LONG).show();
                                    } else {
                                        SQLiteDatabase db = dbh.getWritableDatabase();
                                        if (db != null) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("name", s);
                                            // The update matches the row by id alone; after the
                                            // database is closed, data is cleared and refilled so
                                            // the list shows the new name as stored.
                                            db.update("cats", cv, "id=?", new String[]{String.valueOf(id)});
                                            db.close();
                                            data.clear();
                                            dbh.fill_category_data(data, true);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                } else {
                                    // The dialog also closes after this toast, so the rename has
                                    // to be started again.
                                    Toast.makeText(CatInActivity.this, R.string.str_empty_cat, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNeutralButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //nothing to do, just dismiss
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Redraws all rows on every close, including cancel and back
                                // press, so the list is repainted even when nothing changed.
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .create();
                // The dialog's window is set up here, once the dialog is shown, rather than while
                // it is built.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (dialog.getWindow() != null) {
                            // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the
                            // EditText take focus and reach the input method, and
                            // SOFT_INPUT_STATE_VISIBLE opens the keyboard at once.
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                    }
                });
                // As with the other dialogs here, nothing is shown over a finishing activity, to
                // avoid a bad window token.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        },
        new OnCatItemClickListener() {
            @Override
            public void OnCatItemClick(CategoryItem item, int position) {
                // Delete item, with verification it is not referenced
                final mmDB dbh = MainActivity.get_dbh(getApplicationContext());
                // The count decides the path: 3 references ask before deleting, 0 deletes at once,
                // and a negative count matches neither branch, so nothing happens.
                final int refs = dbh.get_count_refs_cat(item.getID());
                if (refs > 0) {
                    // There are refs to the category, ask user about it
                    AlertDialog.Builder adb = new AlertDialog.Builder(CatInActivity.this, R.style.MMAlertDialogCustom)
                            .setTitle(R.string.str_title_category)
                            .setMessage(R.string.str_err_refs)
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //do nothing
                                }
                            })
                            .setNeutralButton(R.string.str_btn_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reached through the neutral button; the positive button only
                                    // closes the dialog.
                                    dbh.delete_cat(item.getID());
                                    data.clear();
                                    dbh.fill_category_data(data, true);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                    if (!isFinishing()) {
                        adb.show();
                    }
                } else if (refs == 0) {
                    // No refs to deleting category, delete
                    dbh.delete_cat(item.getID());
                    // Refilling from the database after the delete keeps data in step with the
                    // table, instead of removing one entry by position.
                    data.clear();
                    dbh.fill_category_data(data, true);
                    adapter.notifyDataSetChanged();
                }

            }
        }
        );
        rv.setAdapter(adapter);

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText txt = new EditText(CatInActivity.this);
                        txt.setHint(R.string.str_title_category);
                        txt.setFocusable(true);
                        txt.setFocusableInTouchMode(true);
                        // New names go through the same empty and duplicate checks as renames
                        // before they are inserted.
                        final AlertDialog dialog = new AlertDialog.Builder(CatInActivity.this, R.style.MMAlertDialogCustom)
                                .setTitle(R.string.str_new_category)
                                .setIcon(R.mipmap.ic_launcher)
                                .setView(txt)
                                .setPositiveButton(R.string.str_btn_add, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mmDB dbh = MainActivity.get_dbh(getApplicationContext());
                                        String s = txt.getText().toString();
                                        if (!s.isEmpty()) {
                                            if ((dbh.get_cat_id_by_name(s, "1") > 0)) {
                                                Toast.makeText(CatInActivity.this, R.string.str_has_cat, Toast.LENGTH_LONG).show();
                                            } else {
                                                SQLiteDatabase db = dbh.getWritableDatabase();
                                                if (db != null) {
                                                    ContentValues cv = new ContentValues();
                                                    // Every row inserted from this screen gets f_in 1;
                                                    // the rename path leaves that column unchanged.
                                                    cv.put("f_in", 1);
                                                    cv.put("name", s);
                                                    db.insert("cats", null, cv);
                                                    db.close();
                                                    // Clearing and refilling data here also makes the
                                                    // pending background load drop its result, because
                                                    // that load only fills an empty list.
                                                    data.clear();
                                                    dbh.fill_category_data(data, true);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        } else {
                                            Toast.makeText(CatInActivity.this, R.string.str_empty_cat, Toast.LENGTH_LONG).show();
                                        }
                                        // The dialog closes after every outcome, including a
                                        // refused name, so the user must reopen it to retry.
                                        dialog.dismiss();
                                    }
                                })
                                .setNeutralButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        adapter.notifyDataSetChanged();
                                    }
                                })
                                .create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                if (dialog.getWindow() != null) {
                                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                    dialog.getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                }
                            }
                        });
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    }
                }
        );

        // Load data to array list in background thread, then fill adapter with them on the UI
        // thread, unless an add or delete has refilled the list already
        new Thread(new Runnable() {
            public void run() {
                // The query runs off the UI thread so that a slow database read does not hold up
                // drawing the screen.
                mmDB dbh = MainActivity.get_dbh(getApplicationContext());
                // Loads into a separate list so the worker thread never touches data, which the
                // adapter reads on the UI thread.
                final ArrayList<CategoryItem> loaded = new ArrayList<>();
                dbh.fill_category_data(loaded, true);
                h.post(new Runnable() {
                     public void run() {
                     // Example: if the user adds a category before the load returns, data already
                     // holds the refilled rows, so the loaded rows are discarded instead of being
                     // appended as duplicates.
                     if (data.isEmpty()) {
                         data.addAll(loaded);
                         adapter.notifyDataSetChanged();
                     }
                     }
                 });
            }
        }).start();

        // Tips are skipped when rows cannot be selected.
        if (!isnotselect) {
            //Show tips
            checkTips();
        }
    }
}
