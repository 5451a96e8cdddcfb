/*
 * Form that creates or edits one income or outcome row of the pays table; the subclasses fix f_in,
 * the category picker and the title. onCreate fills the fields from the record named by the "edit"
 * extra, if any. The category comes back from the picker in onActivityResult, which also refreshes
 * the source suggestions, and the date comes from a DatePickerDialog. save checks the sum and the
 * category, writes the row and returns its id as "id_pay".
 */
package com.valrovel.mymoney;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Base of InActivity and OutActivity: the form of one record. Extra "pay" opens it empty, extra
 * "edit" (a record id) opens that record. Saving returns RESULT_OK with "id_pay", the record's id.
 */
public class PayActivity extends AppCompatActivity {

    /**
     * The category picker's result is accepted only under this code.
     */
    public static int REQUEST_CAT_CODE = 1;

    private final int f_in;
    private final Class<?> cat_activity;
    private final int title;

    private mmDB dbh;
    private EditText edit_sum, edit_comment;
    private AutoCompleteTextView edit_src;
    private TextView txt_cat, txt_dt;
    /**
     * Null until a category is loaded or picked, and save refuses to write while it is null.
     */
    private String cat_id = null;
    private String edit_id = null;
    /**
     * The stored date text of the edited record, or null for a new one; save compares it to decide
     * whether psort is set again.
     */
    private String edit_dt = null;
    /**
     * A new record starts at the current moment.
     */
    private Date dt = new Date();

    protected PayActivity(int f_in, Class<?> cat_activity, int title) {
        this.f_in = f_in;
        this.cat_activity = cat_activity;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        Toolbar toolbar = findViewById(R.id.toolbar_pay);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(title));
        }

        dbh = MainActivity.get_dbh(getApplicationContext());
        edit_sum = findViewById(R.id.edit_sum);
        edit_comment = findViewById(R.id.edit_comment);
        edit_src = findViewById(R.id.edit_src);
        txt_cat = findViewById(R.id.txt_cat);
        txt_dt = findViewById(R.id.txt_dt);

        // If the id names no row, the fields stay empty and the date stays at now.
        edit_id = getIntent().getStringExtra("edit");
        if (edit_id != null) {
            mmItem item = dbh.get_item_by_id(edit_id);
            if (item != null) {
                edit_sum.setText(item.getSum());
                cat_id = item.getCat_id();
                txt_cat.setText(item.getCat_name());
                dt = item.getDt();
                edit_dt = item.getDttm();
                edit_src.setText(item.getSrc());
                edit_comment.setText(item.getComment());
            }
        }
        // Both calls come after loading, because the date shown and the suggestions depend on the
        // loaded dt and cat_id.
        show_dt();
        fill_srcs();

        txt_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isselect asks the picker to return a choice instead of only managing the
                // categories.
                Intent iex = new Intent(getApplicationContext(), cat_activity);
                iex.putExtra("isselect", true);
                startActivityForResult(iex, REQUEST_CAT_CODE);
            }
        });

        txt_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt);
                DatePickerDialog dialog = new DatePickerDialog(PayActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Only the year, month and day are replaced, so the current time of day
                        // stays. The month is 0-based, just as DatePicker gives it.
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day);
                        dt = c.getTime();
                        show_dt();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle(R.string.date_picker);
                dialog.show();
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    private void show_dt() {
        txt_dt.setText(MainActivity.sdf_dt_w.format(dt));
    }

    // sources entered earlier for this direction and category, most used first
    private void fill_srcs() {
        ArrayList<String> srcs = new ArrayList<>();
        if (cat_id != null)
            dbh.fill_srcs(srcs, String.valueOf(f_in), cat_id);
        edit_src.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, srcs));
    }

    private void save() {
        double sum;
        try {
            // Trimming and swapping the comma for a dot make "12,50" read as 12.5. Empty or
            // non-numeric text throws, shows str_empty_sum and saves nothing.
            sum = Double.parseDouble(edit_sum.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.str_empty_sum, Toast.LENGTH_LONG).show();
            return;
        }
        if (cat_id == null) {
            Toast.makeText(this, R.string.str_no_cat, Toast.LENGTH_LONG).show();
            return;
        }
        // For a new record edit_dt is null, so the comparison below always fails and psort is
        // always set. An edit that keeps its day leaves psort out, so the update keeps the old
        // place.
        String s_dt = MainActivity.sdf_dt.format(dt);
        ContentValues cv = new ContentValues();
        cv.put("f_in", f_in);
        cv.put("sum", sum);
        cv.put("cat_id", cat_id);
        cv.put("dt", s_dt);
        cv.put("src", edit_src.getText().toString().trim());
        cv.put("comment", edit_comment.getText().toString());
        // A new record, or one moved to another day, goes last in that day.
        if (!s_dt.equals(edit_dt))
            cv.put("psort", dbh.get_max_psort_at_dt(s_dt) + 1);

        SQLiteDatabase db = dbh.getWritableDatabase();
        String id = edit_id;
        // The id returned by insert becomes the text given back; an edit returns the id it was
        // opened with.
        if (edit_id == null)
            id = String.valueOf(db.insert("pays", null, cv));
        else
            db.update("pays", cv, "id=?", new String[]{edit_id});
        db.close();

        // The caller gets RESULT_OK only here; leaving by back or Up leaves no result intent.
        Intent intent = new Intent();
        intent.putExtra("id_pay", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker keeps the category that was already chosen.
        if (requestCode == REQUEST_CAT_CODE && resultCode == RESULT_OK && data != null) {
            cat_id = data.getStringExtra("cat_id");
            txt_cat.setText(data.getStringExtra("cat"));
            // Suggestions are filtered by category, so they are reloaded for the new one.
            fill_srcs();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
