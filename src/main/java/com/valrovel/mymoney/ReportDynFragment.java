/*
 * Shows a month-by-month income and outcome report for a date range stored on the parent
 * ReportActivity. onCreateView binds the views, loads income and outcome categories from the cats
 * table into two picker dialogs, and wires the two date labels to date pickers. A category pick, a
 * date change or an UpdateParams call runs update_data. update_data queries pays grouped by month
 * and kind, refills the shared data list, computes max, min and average per kind and hands
 * everything to GraphView. The fragment reads and writes repa's date fields, so those must be set
 * before the view is created.
 */
package com.valrovel.mymoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * updateParams lets the activity push date changes in through UpdateParams.
 */
public class ReportDynFragment extends Fragment implements updateParams {

    // data

    Handler handler = new Handler();

    /**
     * Holds one dItem per (month, f_in) row of the last query. The same list object goes to
     * graphView, so each reload changes what the graph draws; update_data locks on it while
     * refilling.
     */
    ArrayList<dItem> data = new ArrayList<>();

    // UI

    LayoutInflater inflater;
    GraphView graphView;

    View rootView;
    private ReportActivity repa;

    TextView txt_out_max, txt_out_min, txt_out_avg;
    TextView txt_in_max, txt_in_min, txt_in_avg;
    TextView txt_begin, txt_end;

    private TextView txt_in_cat;
    private ArrayAdapterItem adapter_in;
    private AlertDialog dialog_in;

    private TextView txt_out_cat;
    private ArrayAdapterItem adapter_out;
    private AlertDialog dialog_out;

    /**
     * Null until the user picks from a dialog; a picked item with id 0 is the "all" entry and adds
     * no category filter.
     */
    private cItem select_in = null;
    private cItem select_out = null;

    // util

    final Calendar calendar = Calendar.getInstance();

    // Datepicker

    private DatePickerDialog.OnDateSetListener date_begin_PickerListener =
            new DatePickerDialog.OnDateSetListener() {
                // when dialog box is closed, below method will be called.
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // month is 0-based, as Calendar expects. The fields not set here keep the
                    // values from the last setTime on the shared calendar.
                    calendar.set(year, month, day);
                    // Both the Date and its string form are updated, because update_data binds the
                    // string as the SQL date bound and formats the Date for the month arithmetic.
                    // UpdateParams then refreshes the labels and re-runs the query.
                    repa.date_begin_1y = calendar.getTime();
                    repa.dt_begin_1y = MainActivity.sdf_dt.format(repa.date_begin_1y);
                    UpdateParams();
                }
            };

    private DatePickerDialog.OnDateSetListener date_end_PickerListener =
            new DatePickerDialog.OnDateSetListener() {
                // when dialog box is closed, below method will be called.
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Same steps as the begin listener, for the end of the range.
                    calendar.set(year, month, day);
                    repa.date_end = calendar.getTime();
                    repa.dt_end = MainActivity.sdf_dt.format(repa.date_end);
                    UpdateParams();
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the fragment's own inflater when none is passed in.
        rootView = inflater == null ? getLayoutInflater().inflate(R.layout.report_dyn, container, false) :
                inflater.inflate(R.layout.report_dyn, container, false);
        // Throws ClassCastException if the host is not a ReportActivity; every date read below
        // goes through repa.
        repa = (ReportActivity) getActivity();

        graphView = rootView.findViewById(R.id.vgraph);
        txt_out_max = rootView.findViewById(R.id.txt_out_max);
        txt_out_min = rootView.findViewById(R.id.txt_out_min);
        txt_out_avg = rootView.findViewById(R.id.txt_out_avg);
        txt_in_max = rootView.findViewById(R.id.txt_in_max);
        txt_in_min = rootView.findViewById(R.id.txt_in_min);
        txt_in_avg = rootView.findViewById(R.id.txt_in_avg);

        txt_begin = rootView.findViewById(R.id.rdt_begin);
        txt_end = rootView.findViewById(R.id.rdt_end);
        txt_begin.setText(repa.dt_begin_1y);
        txt_end.setText(repa.dt_end);

        txt_in_cat = rootView.findViewById(R.id.in_cat);
        txt_out_cat = rootView.findViewById(R.id.out_cat);

        // adapters

        ArrayList<cItem> cat_in = new ArrayList<>();
        ArrayList<cItem> cat_out = new ArrayList<>();
        // The leading id-0 entry is the "no filter" choice that update_data recognises.
        cat_in.add(new cItem(0, getString(R.string.str_rep_all_income)));
        cat_out.add(new cItem(0, getString(R.string.str_rep_all_outcome)));
        // "1" selects income categories and "0" outcome ones, matching f_in; passed as strings
        // because rawQuery takes String arguments.
        fill_category_data(cat_in, "1");
        fill_category_data(cat_out, "0");

        adapter_in = new ArrayAdapterItem(getActivity(), R.layout.list_cat_item, cat_in);
        adapter_out = new ArrayAdapterItem(getActivity(), R.layout.list_cat_item, cat_out);

        AlertDialog.Builder builder_cat_in = new AlertDialog.Builder(getActivity());
        builder_cat_in.setTitle(R.string.str_cat_in).setIcon(R.mipmap.ic_launcher).setAdapter(adapter_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If getItem returns null, the label and data are left as they were, but the
                // dialog is still dismissed.
                select_in = adapter_in.getItem(which);
                if (select_in != null) {
                    txt_in_cat.setText(select_in.name);
                    update_data();
                }
                dialog.dismiss();
            }
        });
        dialog_in = builder_cat_in.create();

        AlertDialog.Builder builder_cat_out = new AlertDialog.Builder(getActivity());
        builder_cat_out.setTitle(R.string.str_cat_out).setIcon(R.mipmap.ic_launcher).setAdapter(adapter_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select_out = adapter_out.getItem(which);
                if (select_out != null) {
                    txt_out_cat.setText(select_out.name);
                    update_data();
                }
                dialog.dismiss();
            }
        });
        dialog_out = builder_cat_out.create();

        // Listeners

        txt_in_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_in.show();
            }
        });

        txt_out_cat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_out.show();
            }
        });

        txt_begin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Seeds the shared calendar with the current begin date so the picker opens on it.
                // onDateSet then keeps this date's time-of-day fields.
                calendar.setTime(repa.date_begin_1y);
                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportDynFragment.this.getContext(),
                        date_begin_PickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setCancelable(true);
                datePickerDialog.setTitle(R.string.date_picker);
                datePickerDialog.show();
            }
        });

        txt_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendar.setTime(repa.date_end);
                DatePickerDialog datePickerDialog = new DatePickerDialog(ReportDynFragment.this.getContext(),
                        date_end_PickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setCancelable(true);
                datePickerDialog.setTitle(R.string.date_picker);
                datePickerDialog.show();
            }
        });
        // Load data

        update_data();
        return rootView;
    }

    /**
     * Appends one cItem per category of the given kind, in f_sort then id order, after whatever
     * entries the list already has. On any exception it prints the trace and keeps the entries
     * added so far.
     */
    private void fill_category_data(ArrayList<cItem> cat, String f_in) {
        try {
            SQLiteDatabase db = MainActivity.get_dbh(getContext()).getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id, name FROM cats WHERE f_in=?" +
                    " ORDER BY f_sort,id ", new String[]{f_in});

            if (cursor.moveToFirst()) {
                do {
                    cat.add(new cItem(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // read data from dates repa.dt_begin_1y, repa.dt_end

    private void update_data() {

        int max_x;
        long max_y;
        long min_y;
        int date1, date2;

        synchronized (data) {
            try {
                // Rows are 0 max, 1 min, 2 sum (later average), 3 "first row seen" flag; the
                // column is f_in (0 outcome, 1 income). A kind with no rows shows 0 everywhere.
                double[][] min_max_avg = new double[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
                data.clear();

                SQLiteDatabase db = MainActivity.get_dbh(getContext()).getReadableDatabase();

                String q_in_cat, q_out_cat;
                q_in_cat = "";
                q_out_cat = "";

                // The category filter is built only from the integer id, appended straight into
                // the query text.
                if (select_in != null) {
                    if (select_in.id != 0)
                        q_in_cat = " AND cat_id=" + select_in.id;
                }
                if (select_out != null) {
                    if (select_out.id != 0)
                        q_out_cat = " AND cat_id=" + select_out.id;
                }


                // Sums pays per yyyyMM month and f_in. The income filter narrows only f_in=1 rows
                // and the outcome filter only f_in=0 rows. BETWEEN compares the dt strings
                // inclusively at both ends.
                String q = "SELECT strftime('%Y%m',dt),f_in,sum(sum) FROM pays " +
                        "WHERE ((f_in=1" + q_in_cat + ")OR(f_in=0" + q_out_cat + ")) AND dt BETWEEN ? AND ?" +
                        " GROUP BY 1,2 ORDER BY 1 ASC,1";
                Cursor cursor = db.rawQuery(q, new String[]{repa.dt_begin_1y, repa.dt_end});
                // dtm2int returns 0 if the formatted date is not a number.
                date1 = dtm2int(MainActivity.sdf_dt_repd_num.format(repa.date_begin_1y));
                date2 = dtm2int(MainActivity.sdf_dt_repd_num.format(repa.date_end));

                // Index of the last month in the range, counted from the begin month: 202301 to
                // 202312 gives 11, so the range holds 12 months.
                max_x = count_month(date1, date2);

                if (cursor.moveToFirst()) {
                    do {
                        int cyear = Integer.parseInt(cursor.getString(0).substring(0, 4));
                        int cmonth = Integer.parseInt(cursor.getString(0).substring(4));
                        int f_in = cursor.getInt(1);
                        double m = cursor.getDouble(2);

                        // The x position is months since the begin month, e.g. begin 202311 and
                        // row 202402 give 3.
                        data.add(new dItem(count_month(date1, cyear * 100 + cmonth), cyear, cmonth, f_in, m));

                        // analyze avg min max

                        min_max_avg[0][f_in] = (min_max_avg[0][f_in] > m) ? min_max_avg[0][f_in] : m;

                        // The flag makes the first row of each kind set min directly; otherwise
                        // min would stay at its starting 0.
                        if (min_max_avg[3][f_in] == 0) {
                            min_max_avg[1][f_in] = m;
                            min_max_avg[3][f_in] = 1;
                        } else
                            min_max_avg[1][f_in] = (min_max_avg[1][f_in] < m) ? min_max_avg[1][f_in] : m;

                        min_max_avg[2][f_in] += m;

                    } while (cursor.moveToNext());
                }

                // Averages over every month in the range, counting months with no rows as zero: a
                // total of 1200 with max_x 11 gives 100.
                min_max_avg[2][0] = min_max_avg[2][0] / (1 + max_x);
                min_max_avg[2][1] = min_max_avg[2][1] / (1 + max_x);

                txt_in_max.setText(formatDouble(min_max_avg[0][1]));
                txt_in_min.setText(formatDouble(min_max_avg[1][1]));
                txt_in_avg.setText(formatDouble(min_max_avg[2][1]));

                txt_out_max.setText(formatDouble(min_max_avg[0][0]));
                txt_out_min.setText(formatDouble(min_max_avg[1][0]));
                txt_out_avg.setText(formatDouble(min_max_avg[2][0]));

                cursor.close();
                db.close();

                graphView.set_data(data);
                // Yields the same value computed before the loop.
                max_x = count_month(date1, date2);
                graphView.set_max_x(max_x);
                // The y range spans both kinds, and the casts drop any fractional part.
                max_y = (long) Math.max(min_max_avg[0][1], min_max_avg[0][0]);
                min_y = (long) Math.min(min_max_avg[1][1], min_max_avg[1][0]);
                graphView.set_max_y(max_y);
                graphView.set_min_y(min_y);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs outside the lock and even after an exception, so the graph redraws with whatever
        // the data list holds.
        graphView.invalidate();
    }

    // utils

    public static int dtm2int(String date) {
        // Stays 0 when the string is not an integer.
        int res = 0;
        try {
            res = Integer.parseInt(date);
        } catch (NumberFormatException ignored) {
        }
        return res;
    }

    // dates given as yyyyMM numbers
    int count_month(int date1, int date2) {
        // For a yyyyMM number, % 100 gives the month and / 100 gives the year.
        int month1 = date1 % 100, year1 = date1 / 100;
        int month2 = date2 % 100, year2 = date2 / 100;
        // Can be negative when date2 is the earlier month; 202311 to 202402 gives 12*1 - 11 + 2 =
        // 3.
        return 12 * (year2 - year1) - month1 + month2;
    }

    long count_days(long date1, long date2) {
        // The absolute millisecond gap, truncated to whole days, so 36 hours gives 1.
        long diff = Math.abs(date1 - date2);
        return TimeUnit.MILLISECONDS.toDays(diff);
    }

    String formatFloat(float v) {
        // Locale.ENGLISH forces a dot as the decimal separator, e.g. 3.5f gives "3.50 p.".
        return String.format(Locale.ENGLISH, "%.2f p.", v);
    }

    String formatDouble(double v) {
        return MainActivity.f2d(v);
    }

    // Basic listener

    @Override
    public void UpdateParams() {
        // The label refresh is queued to the handler's looper, but update_data runs right away on
        // the calling thread. The null check covers calls that arrive before onCreateView has
        // bound the labels.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((txt_begin != null) && (txt_end != null)) {
                        txt_begin.setText(MainActivity.sdf_dt_repd.format(repa.date_begin_1y));
                        txt_end.setText(MainActivity.sdf_dt_repd.format(repa.date_end));
                    }
                }
            });

            // update data

            update_data();
        }
    }
}
