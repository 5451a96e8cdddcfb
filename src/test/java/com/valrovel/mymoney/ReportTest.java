/*
 * Robolectric tests for the report screen. Each test seeds payments through the base class, opens
 * the report from the main activity's navigation drawer, and reads the text on one fragment page
 * of the report. The helpers find that page, read its labels and set its dates through the real
 * date dialog. The tests check per-category sums, monthly dynamics, the debt balance for each
 * counterparty, and that a date changed on one page shows on another.
 */
package com.valrovel.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class ReportTest extends AppTestBase {

    /**
     * Picking the drawer item only records the intent, because Robolectric launches nothing. So
     * the intent is checked to target ReportActivity and then started by hand.
     */
    static ReportActivity open_report() {
        MainActivity main = start_main();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_report, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
        return start(ReportActivity.class, next);
    }

    /**
     * Only fragments the pager has already created can be found, so a page that is not attached
     * yet fails with an AssertionError instead of returning null.
     */
    static View page(ReportActivity report, Class<? extends Fragment> cls) {
        for (Fragment f : report.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return f.getView();
        throw new AssertionError(cls + " has no page");
    }

    static String text(View page, int id) {
        return RecordTest.text(page, id);
    }

    // taps a date label and picks the date in its dialog
    static void pick_date(View label, String date) throws Exception {
        label.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(MainActivity.sdf_dt.parse(date));
        // Calendar.MONTH is zero-based, which is the form updateDate expects, so no month shift is
        // needed.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive-button handler and any reload it posts finish before the caller
        // asserts.
        idle();
    }

    @Test
    public void sums_per_side_and_category_for_this_month_and_a_changed_range() throws Exception {
        start_main();
        add_pay(1, 1000, cat_id("Salary", 1), day(0), "");
        add_pay(1, 250, cat_id("Gift", 1), day(0), "Mum");
        add_pay(0, 300, cat_id("Food", 0), day(0), "");
        add_pay(1, 999, cat_id("Salary", 1), day(-40), "");
        View sums = page(open_report(), ReportSumFragment.class);
        // Only this month's rows count, so the payment 40 days back is left out. Income is 1000 +
        // 250 = 1250, and the total is 1250 - 300 = 950.
        assertEquals("1250", text(sums, R.id.inRtxtsum));
        assertEquals("300", text(sums, R.id.outRtxtsum));
        assertEquals("950", text(sums, R.id.totalRtxtsum));

        LinearLayout in_rows = sums.findViewById(R.id.inDynamicData);
        assertEquals(2, in_rows.getChildCount());
        assertEquals("Salary: 1000", text(in_rows.getChildAt(0), R.id.RRowsum));
        // The share is taken of the side's total: 1000 / 1250 = 80%.
        assertEquals("80%", text(in_rows.getChildAt(0), R.id.RRowPtxt));
        assertEquals("Gift: 250", text(in_rows.getChildAt(1), R.id.RRowsum));
        assertEquals("Food: 300", text(((ViewGroup) sums.findViewById(R.id.outDynamicData)).getChildAt(0), R.id.RRowsum));

        // Tapping a category row fills its details list with one line per payment, showing the
        // amount and the note.
        in_rows.getChildAt(1).performClick();
        LinearLayout details = in_rows.getChildAt(1).findViewById(R.id.rowDetails);
        assertEquals(1, details.getChildCount());
        assertEquals("250", text(details.getChildAt(0), R.id.DRowsum));
        assertEquals("Mum", text(details.getChildAt(0), R.id.DRowPtxt));

        pick_date(sums.findViewById(R.id.rdt_begin), day(-40));
        // Moving the start back takes in the old salary: 1250 + 999 = 2249.
        assertEquals("2249", text(sums, R.id.inRtxtsum));
        pick_date(sums.findViewById(R.id.rdt_end), day(-1));
        // An end of yesterday drops all of today's payments, leaving only the 999. The outcome
        // side falls to 0.
        assertEquals("999", text(sums, R.id.inRtxtsum));
        assertEquals("0", text(sums, R.id.outRtxtsum));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dynamics_give_monthly_extremes_and_averages_filtered_by_category() throws Exception {
        start_main();
        add_pay(1, 500, cat_id("Salary", 1), "2025-01-10", "");
        add_pay(1, 700, cat_id("Gift", 1), "2025-02-10", "");
        add_pay(1, 100, cat_id("Gift", 1), "2025-02-11", "");
        add_pay(0, 200, cat_id("Food", 0), "2025-03-05", "");
        View dyn = page(open_report(), ReportDynFragment.class);
        pick_date(dyn.findViewById(R.id.rdt_begin), "2025-01-01");
        pick_date(dyn.findViewById(R.id.rdt_end), "2025-03-31");
        // The dynamics page shows its start date as a month and year.
        assertEquals("Jan 2025", text(dyn, R.id.rdt_begin));
        // income: January 500 and February 800 over three months
        assertEquals("800", text(dyn, R.id.txt_in_max));
        assertEquals("500", text(dyn, R.id.txt_in_min));
        // The average divides by every month in the range, including empty March: (500 + 800 + 0)
        // / 3 = 433.33. The minimum of 500 shows that months with no income are left out of the
        // minimum.
        assertEquals("433.33", text(dyn, R.id.txt_in_avg));
        assertEquals("200", text(dyn, R.id.txt_out_max));
        // 200 / 3 = 66.666… is shown as 66.66, so the value is cut off rather than rounded.
        assertEquals("66.66", text(dyn, R.id.txt_out_avg));

        GraphView graph = dyn.findViewById(R.id.vgraph);
        graph.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        int in = 0, out = 0;
        int color_in = graph.getResources().getColor(R.color.colorIn);
        int color_out = graph.getResources().getColor(R.color.colorOut);
        // Counts pixels that exactly match each side's colour. The thresholds only prove that
        // something of that colour was drawn.
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 200; y++) {
                if (bitmap.getPixel(x, y) == color_in) in++;
                if (bitmap.getPixel(x, y) == color_out) out++;
            }
        assertTrue("income line drawn", in > 100);
        assertTrue("outcome point drawn", out > 10);

        dyn.findViewById(R.id.in_cat).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        int gift = 0;
        // Walks the dialog's adapter until it finds the Gift category id. If the id is missing,
        // the walk runs past the end and throws.
        while (((cItem) pick.getListView().getAdapter().getItem(gift)).id != cat_id("Gift", 1))
            gift++;
        shadowOf(pick).clickOnItem(gift);
        idle();
        assertEquals("Gift", text(dyn, R.id.in_cat));
        assertEquals("800", text(dyn, R.id.txt_in_max));
        assertEquals("800", text(dyn, R.id.txt_in_min));
        // With only Gift counted, February's 700 + 100 is both the maximum and the minimum, and
        // the average is 800 / 3 = 266.66. The outcome figures do not change.
        assertEquals("266.66", text(dyn, R.id.txt_in_avg));
        assertEquals("200", text(dyn, R.id.txt_out_max));
    }

    @Test
    public void debts_are_balanced_per_counterparty_with_totals() {
        start_main();
        add_pay(1, 1000, 4, day(-5), "Bank");
        // The counterparty is given as "bank" here and "Bank" above, yet both merge into one row,
        // so names are matched ignoring case. The balance is 1000 - 300 = 700.
        add_pay(0, 300, 1, day(-1), "bank");
        add_pay(0, 50, 2, day(-3), "Ann");
        add_pay(1, 20, 3, day(-2), "ann");
        add_pay(0, 80, 2, day(-2), "Bob");
        add_pay(1, 80, 3, day(-1), "Bob");
        View debts = page(open_report(), ReportDolgFragment.class);
        assertEquals("700", text(debts, R.id.outtxtsum));
        // Ann nets 50 - 20 = 30. Bob's 80 and 80 cancel out, so the total is 30.
        assertEquals("30", text(debts, R.id.intxtsum));
        LinearLayout out = debts.findViewById(R.id.outDynamicData);
        assertEquals(1, out.getChildCount());
        assertEquals("Bank :", text(out.getChildAt(0), R.id.drowname));
        assertEquals("700", text(out.getChildAt(0), R.id.drowsum));
        // Bob's balance is settled, so only Ann is left
        LinearLayout in = debts.findViewById(R.id.inDynamicData);
        assertEquals(1, in.getChildCount());
        assertEquals("Ann :", text(in.getChildAt(0), R.id.drowname));
        assertEquals("30", text(in.getChildAt(0), R.id.drowsum));
    }

    @Test
    public void a_page_shown_again_shows_the_dates_changed_on_another() throws Exception {
        ReportActivity report = open_report();
        ViewPager pager = report.findViewById(R.id.pager);
        // Page 1 is the dynamics page. Switching to it first makes sure that fragment exists
        // before its date is set.
        pager.setCurrentItem(1);
        idle();
        pick_date(page(report, ReportDynFragment.class).findViewById(R.id.rdt_end), day(-3));
        pager.setCurrentItem(0);
        idle();
        // The sum page shows the end date set on the dynamics page, formatted with the locale date
        // format.
        assertEquals(MainActivity.sdf_dt_locale.format(MainActivity.sdf_dt.parse(day(-3))),
                text(page(report, ReportSumFragment.class), R.id.rdt_end));
    }
}
