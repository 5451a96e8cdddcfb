/*
 * Lists categories from the cats table in a RecyclerView and lets the user pick, add, rename or
 * delete them. A tap on a row returns that category's name and id as the activity result, unless
 * the isnotselect extra is set. The row popup's edit and delete entries, and the floating button,
 * open dialogs that write to the database through mmDB. After each write they clear data, refill
 * it with fill_category_data and redraw the adapter. The first load runs on a background thread
 * and is posted back to the UI thread.
 */
package com.valrovel.mymoney;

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

public class CatOutActivity extends CatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_out);
        Toolbar toolbar = findViewById(R.id.toolbar_cat_out);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.str_cats_out));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        Intent in = getIntent();
        isselect = in.getBooleanExtra("isselect", false);
        // When isnotselect is true, row taps are ignored and checkTips is skipped; both extras
        // default to false when absent.
        isnotselect = in.getBooleanExtra("isnotselect", false);

        rv = findViewById(R.id.recyclerViewCatOut);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(mLayoutManager);
        // Draws a divider line under each row of the list.
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this);
        rv.addItemDecoration(mDividerItemDecoration);
        // The adapter takes three listeners in this order: row tap, edit, delete; the last two are
        // reached from each row's popup menu.
        adapter = new CatRecyclerViewAdapter(data, new OnCatItemClickListener() {
            @Override
            public void OnCatItemClick(CategoryItem item, int pos) {
                // In browse-only mode a tap does nothing and the activity stays open.
                if (isnotselect) return;
                Intent intent=new Intent();
                intent.putExtra("cat", item.getCategory());
                intent.putExtra("cat_id", item.getID());
                // The caller reads the name under "cat" and the id under "cat_id" once it gets
                // RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
            }
        },new OnCatItemClickListener() {
            @Override
            public void OnCatItemClick(CategoryItem item, int pos) {
                // The id is captured as final so the button handler, which runs later, updates the
                // row that was tapped.
                final String id = item.getID();
                final EditText input = new EditText(CatOutActivity.this);
                // Prefilled with the current name so the user edits it rather than retyping it.
                input.setText(item.getCategory());
                input.setFocusable(true);
                input.setFocusableInTouchMode(true);
                final AlertDialog dialog = new AlertDialog.Builder(CatOutActivity.this, R.style.MMAlertDialogCustom)
                        .setTitle(R.string.str_title_category)
                        .setIcon(R.mipmap.ic_launcher)
                        .setView(input)
                        .setPositiveButton(R.string.str_btn_apply, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mmDB dbh = MainActivity.get_dbh(getApplicationContext());
                                String txt = input.getText().toString();
                                // An empty name only shows a toast and nothing is written.
                                if (txt.isEmpty())
                                    Toast.makeText(CatOutActivity.this, R.string.str_empty_cat, Toast.LENGTH_LONG).show();
                                else {
                                    // A positive id for this name means some category already has
                                    // it, so the rename is refused: renaming a row to a name
                                    // already in the list shows str_has_cat and leaves the row
                                    // unchanged.
                                    if (dbh.get_cat_id_by_name(txt, "0") > 0)
                                        Toast.makeText(CatOutActivity.this, R.string.str_has_cat, Toast.LENGTH_LONG).show();
                                    else {
                                        final SQLiteDatabase db = dbh.getWritableDatabase();
                                        if (db != null) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("name", txt);
                                            // Only the name column of the row with this id
                                            // changes; the database handle is closed right after,
                                            // so each write opens its own.
                                            db.update("cats", cv, "id=?", new String[]{id});
                                            db.close();
                                            // The list is cleared and refilled in place because
                                            // the adapter holds this same list object, so a new
                                            // list would not be seen.
                                            data.clear();
                                            dbh.fill_category_data(data, false);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        })
                        .setNeutralButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Menu actions leave row_selected at -1 without redrawing, so this
                                // redraw removes the grey highlight of the row whose menu was
                                // used, whichever button closed the dialog.
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (dialog.getWindow() != null) {
                            // Clearing these flags lets the dialog window take focus and the input
                            // method attach to the EditText; SOFT_INPUT_STATE_VISIBLE then opens
                            // the keyboard as the dialog appears.
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                    }
                });
                // Skipped while the activity is finishing, since its window is going away and a
                // dialog cannot be shown on it.
                if (!isFinishing())
                    dialog.show();
            }
        }
        ,new OnCatItemClickListener() {
            @Override
            public void OnCatItemClick(CategoryItem item, int pos) {
                mmDB dbh = MainActivity.get_dbh(getApplicationContext());
                String id = item.getID();
                // The reference count picks the path: above zero asks first, exactly zero deletes
                // at once, and a negative count does nothing. For example 3 references show
                // str_err_refs, while 0 removes the category with no prompt.
                int cnt_refs = dbh.get_count_refs_cat(id);
                if (cnt_refs > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CatOutActivity.this, R.style.MMAlertDialogCustom)
                            .setTitle(R.string.str_title_category)
                            .setMessage(R.string.str_err_refs)
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setNeutralButton(R.string.str_btn_delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletion goes ahead even though the dialog warned that the
                                    // category is still referenced.
                                    dbh.delete_cat(item.getID());
                                    data.clear();
                                    dbh.fill_category_data(data, false);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                    if (!isFinishing())
                        builder.show();
                } else if (cnt_refs == 0) {
                    dbh.delete_cat(item.getID());
                    data.clear();
                    dbh.fill_category_data(data, false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // specify an adapter
        rv.setAdapter(adapter);

        registerForContextMenu(rv);

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add dialog starts empty, with the title string as a hint.
                final EditText input = new EditText(CatOutActivity.this);
                input.setHint(R.string.str_title_category);
                input.setFocusable(true);
                input.setFocusableInTouchMode(true);
                final AlertDialog dialog = new AlertDialog.Builder(CatOutActivity.this, R.style.MMAlertDialogCustom)
                        .setTitle(R.string.str_new_category)
                        .setIcon(R.mipmap.ic_launcher)
                        .setView(input)
                        .setPositiveButton(R.string.str_btn_add, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mmDB dbh = MainActivity.get_dbh(getApplicationContext());
                                String txt = input.getText().toString();
                                if (txt.isEmpty())
                                    Toast.makeText(CatOutActivity.this, R.string.str_empty_cat, Toast.LENGTH_LONG).show();
                                else {
                                    // Same duplicate-name check as rename: a positive id blocks
                                    // the insert and shows str_has_cat.
                                    if (dbh.get_cat_id_by_name(txt, "0") > 0)
                                        Toast.makeText(CatOutActivity.this, R.string.str_has_cat, Toast.LENGTH_LONG).show();
                                    else {
                                        final SQLiteDatabase db = dbh.getWritableDatabase();
                                        if (db != null) {
                                            ContentValues cv = new ContentValues();
                                            // New rows get f_in set to 0 along with the name; no
                                            // id is put in the values.
                                            cv.put("f_in", 0);
                                            cv.put("name", txt);
                                            db.insert("cats", null, cv);
                                            db.close();

                                            data.clear();
                                            dbh.fill_category_data(data, false);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Redraws after the dialog closes, whether or not a row was added.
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
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                    }
                });
                if (!isFinishing())
                    dialog.show();
            }
        });

        (new Thread(new Runnable() {
            // The first load reads off the UI thread into its own list; h.post hands it to the
            // adapter's list on the UI thread, unless an add or delete has refilled that already.
            public void run() {
                mmDB dbh = MainActivity.get_dbh(getApplicationContext());
                // Loads into a fresh list rather than into data, so the list the adapter reads is
                // changed only on the UI thread.
                final ArrayList<CategoryItem> loaded = new ArrayList<>();
                dbh.fill_category_data(loaded, false);
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without this check the rows would appear twice after an early add,
                        // rename or delete, since that already refilled data.
                        if (data.isEmpty()) {
                            data.addAll(loaded);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        })).start();

        if (!isnotselect)
            checkTips();
    }

}
