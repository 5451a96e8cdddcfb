/*
 * Builds a debt report from the pays table: one query sums amounts per direction, category and
 * source for categories 1 to 4, and the rows are folded into per-source balances and two totals.
 * Categories 4 and 1 feed the out side, with 4 adding and 1 subtracting; categories 2 and 3 feed
 * the in side, with 2 adding and 3 subtracting. onCreateView inflates the layout and calls
 * update_data once, which sets both totals and adds one row view per source whose balance is not
 * zero.
 */
package com.valrovel.mymoney;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class ReportDolgFragment extends Fragment implements updateParams{

    /**
     * STRING_Q is the label for a source with an empty name; STRING_T is appended after a named
     * source.
     */
    public static final String STRING_Q = "? :";
    public static final String STRING_T = " :";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        if (inflater != null) {
            view  = inflater.inflate(R.layout.report_dolg, container, false);
        }
        else {
            view  = this.getLayoutInflater().inflate(R.layout.report_dolg, container, false);
        }

        update_data(inflater, view);

        return view;
    }



    private void update_data(LayoutInflater inflater, View view)
    {

        LinearLayout layoutIn = view.findViewById(R.id.inDynamicData);
        LinearLayout layoutOut = view.findViewById(R.id.outDynamicData);

        try {


            // Old rows are removed first so that a repeated build does not stack duplicates.
            layoutIn.removeAllViews();
            layoutOut.removeAllViews();

            SQLiteDatabase db = MainActivity.get_dbh(this.getContext()).getReadableDatabase();
            Cursor cursDolglist = db.rawQuery("SELECT f_in,cat_id,src,sum(sum) FROM pays " +
                    "WHERE cat_id BETWEEN 1 AND 4 " +
                    "GROUP BY f_in,cat_id,src ORDER BY 1,2,4 ",
                    null);

            // Keys are the lowercased source, so Ann and ann merge into one balance even though
            // the query groups them apart.
            HashMap<String, Double> map_in = new HashMap<>();
            HashMap<String, Double> map_out = new HashMap<>();

            double d_dolg_in = 0;
            double d_dolg_out = 0;

            if (cursDolglist.moveToFirst()) {
                do {

                    dolgItem dI = new dolgItem(
                            cursDolglist.getInt(0),
                            cursDolglist.getInt(1),
                            cursDolglist.getString(2),
                            cursDolglist.getDouble(3)
                    );

                    String sKey = dI.src.toLowerCase();
                    // Example: the rows (cat 4, Ann, 500) and (cat 1, ann, 200) give map_out ann =
                    // 300 and add 300 to d_dolg_out, which later shows as the row Ann : with the
                    // sum formatted by MainActivity.f2d.
                    if ((dI.cat_id == 4) || (dI.cat_id == 1)) {

                        Double cSum = 0.00;
                        if (map_out.containsKey(sKey))
                        {
                            cSum = map_out.get(sKey);
                        }

                        cSum = cSum + (dI.cat_id == 4? dI.sum:-dI.sum);
                        map_out.put(sKey, cSum);

                        d_dolg_out = d_dolg_out + (dI.cat_id == 4?dI.sum:-dI.sum);
                    }
                    else
                    {
                        // Every other category in range, 2 or 3, lands here; f_in is read into
                        // dolgItem but plays no part in the sign.
                        Double cSum = 0.00;
                        if (map_in.containsKey(sKey))
                        {
                            cSum = map_in.get(sKey);
                        }

                        cSum = cSum + (dI.cat_id == 2?dI.sum:-dI.sum);
                        map_in.put(dI.src.toLowerCase(), cSum);

                        d_dolg_in = d_dolg_in + (dI.cat_id == 2?dI.sum:-dI.sum);
                    }


                }while(cursDolglist.moveToNext());
            }

            TextView txtInAll = view.findViewById(R.id.intxtsum);
            TextView txtOutAll = view.findViewById(R.id.outtxtsum);

            txtInAll.setText(MainActivity.f2d(d_dolg_in));
            txtOutAll.setText(MainActivity.f2d(d_dolg_out));

            // The cursor and database are closed before any row views are built, because the rest
            // of the method only reads the two maps.
            cursDolglist.close();
            db.close();

            // HashMap iteration order is unspecified, so the rows do not follow the query's ORDER
            // BY.
            for ( String sKey : map_out.keySet() ) {

                Double cVal = map_out.get(sKey);
                // Only an exactly zero balance is skipped, so a fully repaid source such as 300
                // minus 300 gets no row.
                if (cVal==0.00) continue;

                String ss = STRING_Q;
                // Capitalizes the first letter of the lowercased key and appends STRING_T; the
                // empty key keeps STRING_Q.
                if (sKey.length() != 0)
                {
                    // first letter uppercase
                    StringBuilder str = new StringBuilder(sKey);
                    str.setCharAt(0, Character.toUpperCase(str.charAt(0)));
                    ss = str.append(STRING_T).toString();
                }

                // Each row is inflated without a parent and then added to the out container.
                LinearLayout dynamicTable = (LinearLayout) inflater.inflate(R.layout.rep_dolg_row, null, false);

                TextView txtViewName = dynamicTable.findViewById(R.id.drowname);
                txtViewName.setText(ss);

                TextView txtViewSum = dynamicTable.findViewById(R.id.drowsum);
                txtViewSum.setText( MainActivity.f2d( cVal ) );

                TextView txtViewComment = dynamicTable.findViewById(R.id.drowcomment);
                txtViewComment.setText( "" );

                    layoutOut.addView(dynamicTable);


            }

            // Same steps as the out loop, but the rows go into the in container.
            for ( String sKey : map_in.keySet() ) {

                Double cVal = map_in.get(sKey);
                if (cVal==0.00) continue;

                String ss = STRING_Q;
                if (sKey.length() != 0)
                {
                    // first letter uppercase
                    StringBuilder str = new StringBuilder(sKey);
                    str.setCharAt(0, Character.toUpperCase(str.charAt(0)));
                    ss = str.append(STRING_T).toString();
                }

                LinearLayout dynamicTable = (LinearLayout) inflater.inflate(R.layout.rep_dolg_row, null, false);

                TextView txtViewName = dynamicTable.findViewById(R.id.drowname);
                txtViewName.setText(ss);

                TextView txtViewSum = dynamicTable.findViewById(R.id.drowsum);
                txtViewSum.setText( MainActivity.f2d( cVal ) );

                TextView txtViewComment = dynamicTable.findViewById(R.id.drowcomment);
                txtViewComment.setText( "" );

                layoutIn.addView(dynamicTable);

            }
        }
        catch (Exception ex){
            // Any exception ends the build silently, leaving whatever rows and totals were already
            // set.
            return;
        }
    }

    /**
     * Does nothing, so the report is built only when the view is created.
     */
    @Override
    public void UpdateParams() {
    }


}
