/*
 * Shows income and expense for the date range held by the host ReportActivity: two totals, their
 * difference, and one row per category with a bar scaled to that category's share of its side's
 * total. onCreateView builds the layout, sizes the bars from the screen width, shows both dates,
 * wires their date pickers and then calls update_data. update_data reads sums from the pays and
 * cats tables, and tapping a category row calls openRow to list that category's payments beneath
 * it. Picking a date writes it back to the activity and reloads the lists, while UpdateParams only
 * refreshes the two date labels.
 */
package com.valrovel.mymoney;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReportSumFragment extends Fragment implements updateParams {
    View rootView;
    LinearLayout inDynamicLL;
    LinearLayout outDynamicLL;
    /**
     * Width in pixels of a 100% bar; each category bar gets this width times its percent divided
     * by 100.
     */
    int max_percent_width;
    /**
     * Kept from onCreateView for inflating rows in update_data and openRow; update_data refills it
     * from the fragment if it is null.
     */
    LayoutInflater inflater;
    /**
     * Host activity that owns the report range: date_begin and date_end as Date values for labels
     * and pickers, dt_begin and dt_end as strings bound into every query.
     */
    private ReportActivity repa;
    TextView txt_begin;
    TextView txt_end;
    /**
     * Short date format of the default locale, built in onCreateView; openRow uses it for payment
     * dates and UpdateParams uses it for the labels.
     */
    SimpleDateFormat sdf_dt_locale;

    /**
     * Format of the dt strings stored in pays; openRow parses them with it before showing them in
     * the locale format.
     */
    static final SimpleDateFormat formatDT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared by all instances; each label click loads the stored date into it before the picker
     * opens, and the picker listeners then set the chosen day on it.
     */
    static final Calendar calendar = Calendar.getInstance();
    /**
     * Bound to the looper of the thread that constructs the fragment; UpdateParams posts its label
     * changes through it.
     */
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater != null ? inflater : getLayoutInflater();

        rootView = inflater.inflate(R.layout.report_sum, container, false);
        outDynamicLL = rootView.findViewById(R.id.outDynamicData);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int w = metrics.widthPixels;
        // percentage bars take at most 70% of half the screen width
        max_percent_width = (int)((((double) w)/2)*0.7)+1;

        inDynamicLL = rootView.findViewById(R.id.inDynamicData);
        Calendar c = Calendar.getInstance();
        // The cast requires the platform to return a SimpleDateFormat; only its pattern is kept
        // and rebound to the default locale below.
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String dateTimeFormatString = sdf.toPattern();

        sdf_dt_locale = new SimpleDateFormat(dateTimeFormatString, Locale.getDefault());
        // The host must be a ReportActivity, because the dates are both read from it and written
        // back to it.
        repa = ((ReportActivity) getActivity());
        this.txt_begin = rootView.findViewById(R.id.rdt_begin);
        this.txt_end = rootView.findViewById(R.id.rdt_end);
        txt_begin.setText(MainActivity.sdf_dt_locale.format(repa.date_begin));
        txt_end.setText(MainActivity.sdf_dt_locale.format(repa.date_end));

        txt_begin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the stored begin date so the picker opens on that day rather than on
                // today.
                calendar.setTime(repa.date_begin);
                DatePickerDialog dialog = new DatePickerDialog(getContext(), date_begin_PickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setCancelable(true);
                dialog.setTitle(R.string.date_picker);
                dialog.show();
            }
        });
        txt_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as for the begin label, but the picker opens on and edits the end date.
                calendar.setTime(repa.date_end);
                DatePickerDialog dialog = new DatePickerDialog(getContext(), date_end_PickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setCancelable(true);
                dialog.setTitle(R.string.date_picker);
                dialog.show();
            }
        });

        // The first fill uses the dates the activity already holds.
        update_data();

        return rootView;
    }

    /**
     * Rebuilds the three totals and both category lists for the current range. The first query
     * returns one row per distinct flag, and the second returns one row per category; each
     * category's sum feeds both its text and its bar width relative to the matching total.
     */
    private void update_data() {
        if (inflater == null) {
            inflater = getLayoutInflater();
        }
        // Any exception ends the refresh without a message, and rows already added stay on screen.
        try {
            // Cleared first so that a reload after a date change does not stack new rows on top of
            // the old ones.
            inDynamicLL.removeAllViews();
            outDynamicLL.removeAllViews();

            double total_in = 0.0;
            double total_out = 0.0;
            SQLiteDatabase db = MainActivity.get_dbh(getContext()).getReadableDatabase();
            // Both ends of the range are included; the bounds are the activity's date strings.
            Cursor cur = db.rawQuery("SELECT f_in,sum(sum) FROM pays WHERE dt BETWEEN ? AND ? GROUP BY f_in", new String[]{repa.dt_begin, repa.dt_end });

            // With no payments in the range the loop is skipped, and both totals and the
            // difference show 0.
            if (cur.moveToFirst()) {
                do {
                    // Flag 1 marks income; any other value is counted as expense.
                    if (cur.getInt(0) == 1) {
                        total_in = cur.getDouble(1);
                    } else {
                        total_out = cur.getDouble(1);
                    }
                } while (cur.moveToNext());
            }
            ((TextView) rootView.findViewById(R.id.inRtxtsum)).setText(MainActivity.f2d(total_in));
            ((TextView) rootView.findViewById(R.id.outRtxtsum)).setText(MainActivity.f2d(total_out));
            ((TextView) rootView.findViewById(R.id.totalRtxtsum)).setText(MainActivity.f2d(total_in-total_out));

            cur.close();
            // One row per category with its summed amount and name. Rows are ordered by flag so
            // that expense categories (0) come first, then by sum from largest, then by category
            // id.
            cur = db.rawQuery("SELECT p.f_in,p.cat_id,sum(p.sum),c.name FROM pays p INNER JOIN cats c ON c.id=p.cat_id WHERE p.dt BETWEEN ? AND ? GROUP BY p.cat_id ORDER BY 1,3 DESC,2", new String[]{repa.dt_begin, repa.dt_end });

            if (cur.moveToFirst()) {
                do {
                    double sum = cur.getDouble(2);
                    int cat_id = cur.getInt(1);
                    int f_in = cur.getInt(0);
                    LinearLayout llrow = null;
                    TextView tv1 = null;
                    FrameLayout frlp = null;
                    double total;
                    // Flag 0 selects the expense row layout and the expense total, and any other
                    // value selects the income ones.
                    if (f_in == 0) {
                        llrow = (LinearLayout) inflater.inflate(R.layout.rep_sum_outrow, null, false);
                        total = total_out;
                    } else {
                        llrow = (LinearLayout) inflater.inflate(R.layout.rep_sum_inrow, null, false);
                        total = total_in;
                    }
                    // Percent stays 0 when the side's total is 0, so there is no division by zero.
                    // Example: a sum of 250 out of a total of 1000 gives round(25.0) = 25.
                    long percent = 0;
                    if (total > 0) {
                        percent = Math.round((sum*100) / total);
                    }
                    tv1 = llrow.findViewById(R.id.RRowsum);
                    tv1.setText(getString(R.string.rep_cat_str, cur.getString(3), MainActivity.f2d(sum)));
                    tv1 = llrow.findViewById(R.id.RRowPtxt);
                    tv1.setText(getString(R.string.rep_str_perc, MainActivity.f2d(percent)));
                    frlp = llrow.findViewById(R.id.RRowP);
                    RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) frlp.getLayoutParams();
                    // Example: with max_percent_width 379 and 25 percent, 379.0 * 25 / 100 =
                    // 94.75, truncated to 94 pixels.
                    lp.width =(int)(((double) max_percent_width)*percent/100);
                    frlp.setLayoutParams(lp);

                    // Captured by the click listener, so each row toggles only its own detail
                    // container.
                    final LinearLayout detailsLL = llrow.findViewById(R.id.rowDetails);
                    final ImageView arrow = llrow.findViewById(R.id.imgOpen);

                    // toggles the detail rows of this category
                    llrow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // A non-empty container counts as open, so a second tap closes it;
                            // every reopening queries the database again.
                            if (detailsLL.getChildCount() >0) {
                                detailsLL.removeAllViews();
                                arrow.setImageResource(R.drawable.ic_arrow_r);
                            } else {
                                arrow.setImageResource(R.drawable.ic_arrow_d);
                                openRow(detailsLL, cat_id, f_in);
                            }
                        }
                    });
                    // Same flag test as above: 0 goes to the expense list and anything else to the
                    // income list.
                    if (cur.getInt(0)==0) {
                        outDynamicLL.addView(llrow);
                    } else {
                        inDynamicLL.addView(llrow);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
            db.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Appends one detail row for each payment with this category and flag in the current range,
     * ordered by date and then by amount from largest. The stored date string is parsed with
     * formatDT and shown in the locale short format. On any exception the stack trace is printed
     * and the rows added so far remain.
     */
    void openRow(LinearLayout llrow, int cat_id, int f_in) {
        try {
            SQLiteDatabase db = MainActivity.get_dbh(getContext()).getReadableDatabase();
            Cursor cur1 = db.rawQuery("SELECT p.f_in,p.cat_id,p.sum,p.src,p.dt FROM pays p INNER JOIN cats c ON c.id=p.cat_id WHERE p.cat_id=? AND p.f_in=? AND p.dt BETWEEN ? AND ? ORDER BY 5,3 DESC", new String[]{String.valueOf(cat_id), String.valueOf(f_in), repa.dt_begin, repa.dt_end });

            LinearLayout llrow1 = null;
            TextView tv = null;

            if (cur1.moveToFirst()) {
                do {
                    llrow1 = (LinearLayout) inflater.inflate(R.layout.rep_sum_inrow_detail, null, false);

                    tv = llrow1.findViewById(R.id.DRowsum);
                    tv.setText(MainActivity.f2d(cur1.getDouble(2)));
                    tv = llrow1.findViewById(R.id.DRowPtxt);
                    tv.setText(cur1.getString(3));
                    tv = llrow1.findViewById(R.id.DRowDT);
                    tv.setText(sdf_dt_locale.format(formatDT.parse(cur1.getString(4))));

                    llrow.addView(llrow1);
                } while (cur1.moveToNext());
                // llrow1 is the last row added, and it is non-null here because the loop ran at
                // least once; only that row gets the bottom-line background.
                llrow1.setBackgroundResource(R.drawable.bottom_line_1);
            }
            cur1.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted through the handler so the labels change on its looper thread. The null checks cover
     * a call that comes before onCreateView has set the views and the format. The lists are not
     * reloaded here.
     */
    @Override
    public void UpdateParams() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (txt_begin != null && txt_end != null && repa != null && sdf_dt_locale != null) {
                    txt_begin.setText(sdf_dt_locale.format(repa.date_begin));
                    txt_end.setText(sdf_dt_locale.format(repa.date_end));
                }
            }
        });
    }

    /**
     * Stores the chosen begin date on the activity as both a Date and a query string, then updates
     * the label and reloads the lists.
     */
    private DatePickerDialog.OnDateSetListener date_begin_PickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, like Calendar.MONTH; the time-of-day fields stay as the
            // earlier setTime left them.
            calendar.set(year,monthOfYear,dayOfMonth);
            repa.date_begin = calendar.getTime();
            repa.dt_begin = MainActivity.sdf_dt.format(repa.date_begin);

            txt_begin.setText(MainActivity.sdf_dt_locale.format(repa.date_begin));
            update_data();
        }
    };
    /**
     * Same steps as the begin listener, applied to the end date.
     */
    private DatePickerDialog.OnDateSetListener date_end_PickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(year,monthOfYear,dayOfMonth);
            repa.date_end = calendar.getTime();
            repa.dt_end = MainActivity.sdf_dt.format(repa.date_end);

            txt_end.setText(MainActivity.sdf_dt_locale.format(repa.date_end));
            update_data();
        }
    };
}
