/*
 * Checks the main journal under Robolectric: first-start seeding of categories and language, date
 * header rows above each day's records, the tips dialog, paging as the list is scrolled to either
 * end, trimming past MAX_COUNT_LIST, swipe-to-delete with undo and timeout, and the calendar jump.
 * Records go straight into the pays table, through AppTestBase.add_pay or raw SQL where many rows
 * or a set psort are needed, and a fresh start_main then shows them. The helpers read row text,
 * scroll and send touch drags, waiting real time where loading or animation runs outside the
 * looper idle.
 */
package com.valrovel.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class JournalTest extends AppTestBase {

    /**
     * Returns the text of view id in the row at adapter position pos, or null when that view is
     * not VISIBLE, so the empty side of a row, e.g. sum_out on an income, reads as null. It first
     * asserts the holder exists, since findViewHolderForAdapterPosition gives null for a row that
     * is not laid out.
     */
    static String text(RecyclerView rv, int pos, int id) {
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos + " is shown", vh);
        TextView tv = vh.itemView.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    @Test
    public void first_start_seeds_categories_and_shows_records_under_their_days() throws Exception {
        start_main();
        // An English device stores en under the lang key on first start.
        assertEquals("en", db().get_v_by_k("lang"));
        // Debt categories are expected at fixed ids: Paid back 1 among outcome categories (flag
        // 0), Borrowed 4 among income (flag 1).
        assertEquals(1, cat_id("Paid back", 0));
        assertEquals(4, cat_id("Borrowed", 1));
        add_pay(1, 1500, cat_id("Salary", 1), day(-1), "Boss");
        add_pay(0, 20.5, cat_id("Food", 0), day(0), "");

        // A second start_main builds a new activity, which reads the records added above.
        MainActivity main = start_main();
        RecyclerView rv = journal(main);
        // Two days with one record each give 4 rows: header, income record, header, outcome
        // record, with day -1 first.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals(MainActivity.sdf_dt_w.format(MainActivity.sdf_dt.parse(day(-1))), text(rv, 0, R.id.dt_txt));
        // A whole sum prints without decimals (1500) and a fractional one with two (20.50); the
        // income text joins category and source with a comma.
        assertEquals("1500", text(rv, 1, R.id.sum_in));
        assertEquals("Salary, Boss", text(rv, 1, R.id.txt_in));
        assertEquals(null, text(rv, 1, R.id.sum_out));
        assertEquals(MainActivity.sdf_dt_w.format(MainActivity.sdf_dt.parse(day(0))), text(rv, 2, R.id.dt_txt));
        assertEquals("20.50", text(rv, 3, R.id.sum_out));
        assertEquals("Food", text(rv, 3, R.id.txt_out));
        assertEquals(null, text(rv, 3, R.id.txt_in));

        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("1.6", ((TextView) nav.getHeaderView(0).findViewById(R.id.textViewV)).getText().toString());
    }

    @Test
    @Config(qualifiers = "de")
    public void a_device_language_other_than_english_seeds_russian_categories() {
        start_main();
        // The de qualifier runs with a German locale; any language other than English is stored as
        // ru and seeds Russian names, so Salary is absent.
        assertEquals("ru", db().get_v_by_k("lang"));
        assertEquals(-1, cat_id("Salary", 1));
        assertTrue(cat_id("Зарплата", 1) > 4);
    }

    @Test
    public void tips_show_on_first_start_only_and_again_from_the_drawer() {
        MainActivity main = start_main();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.btn_close).performClick();
        assertFalse(tips.isShowing());

        // Clearing the shadow's record of dialogs makes the null check below mean that the second
        // start showed no tips.
        ShadowDialog.reset();
        main = start_main();
        assertEquals(null, ShadowDialog.getLatestDialog());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));
    }

    /**
     * Inserts one outcome record in category 9 per day from from to to inclusive, with sum equal
     * to the day offset so a row's sum tells its day; e.g. add_days(-150, 249) writes 400 records,
     * committed together in one transaction.
     */
    static void add_days(int from, int to) {
        SQLiteDatabase w = db().getWritableDatabase();
        w.beginTransaction();
        for (int d = from; d <= to; d++)
            w.execSQL("INSERT INTO pays (f_in,sum,cat_id,dt,src) VALUES (0,?,9,?,'')", new Object[]{d, day(d)});
        w.setTransactionSuccessful();
        w.endTransaction();
        w.close();
    }

    // the sum of the record shown at pos, scrolled into view (add_days stores day d with sum d)
    static String sum_at(RecyclerView rv, int pos) {
        // Scrolling first makes the row bound, since text asserts the holder exists.
        rv.scrollToPosition(pos);
        idle();
        return text(rv, pos, R.id.sum_out);
    }

    // scrolls down near the end of the rows that the journal first shows
    static void load_down(RecyclerView rv) {
        // Jumping ten rows before the end and scrolling 10 pixels gives a scroll event near the
        // bottom, which starts a load below; the 200 ms wait lets the background load post its
        // rows.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 10);
        idle();
        rv.scrollBy(0, 10);
        wait_ms(200);
    }

    // scrolls up at row 0
    static void load_up(RecyclerView rv) {
        // A scroll down then back up at row 0 ends in an upward scroll at the top, the case that
        // loads older records; each wait lets a load finish.
        rv.scrollToPosition(0);
        idle();
        rv.scrollBy(0, 10);
        wait_ms(200);
        rv.scrollBy(0, -10);
        wait_ms(200);
    }

    @Test
    public void scrolling_to_either_end_loads_more_records() {
        start_main();
        // Days -150 to 249 give 250 records from today on and 150 before, more than the first load
        // shows on either side.
        add_days(-150, 249);
        MainActivity main = start_main();
        RecyclerView rv = journal(main);
        // 200 records from today on and 100 before, each under its own date header
        assertEquals(600, rv.getAdapter().getItemCount());

        load_down(rv);
        // The load below adds the remaining days 200 to 249, two rows each, so 600 becomes 700 and
        // the last row holds day 249.
        assertEquals(700, rv.getAdapter().getItemCount());
        assertEquals("249", sum_at(rv, 699));

        load_up(rv);
        // The load above adds days -150 to -101, another 100 rows, so row 1, the record under the
        // top header, is day -150.
        assertEquals(800, rv.getAdapter().getItemCount());
        assertEquals("-150", sum_at(rv, 1));
    }

    @Test
    public void a_load_past_max_count_list_trims_the_other_end() throws Exception {
        start_main();
        // Days -100 to 249 again give 600 rows at first: 100 earlier days and 200 from today on,
        // each with its header.
        add_days(-100, 249);
        MainActivity main = start_main();
        // Lowering the limit on this instance before scrolling makes the next load go past it.
        main.MAX_COUNT_LIST = 400;
        RecyclerView rv = journal(main);
        load_down(rv);
        // 700 entries less 400: 300 records go from the top with their headers, and the
        // first record left gets its header back
        assertEquals(100, rv.getAdapter().getItemCount());
        // The rows left are days 200 to 249, so row 1 is day 200's record and row 0 its header.
        assertEquals("200", sum_at(rv, 1));
        assertEquals(MainActivity.sdf_dt_w.format(MainActivity.sdf_dt.parse(day(200))), text(rv, 0, R.id.dt_txt));
    }

    // drags the row's centre to the left with the finger, as a user swipes it
    static void swipe_left(View row) {
        swipe_left(row, 100);
    }

    /**
     * Sends a down at x 700, moves left in 10 pixel steps to x to, then an up, all at y 20 with
     * one timestamp; with to 100 the drag covers 600 pixels, with 680 only 20. The 300 ms wait
     * lets the row settle.
     */
    static void swipe_left(View row, int to) {
        long t = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 20, 0));
        for (int x = 690; x >= to; x -= 10)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 20, 0));
        wait_ms(300);
    }

    @Test
    public void a_swiped_record_is_deleted_with_the_delete_button_and_its_empty_day_with_it() {
        start_main();
        // add_pay returns the new record's id as a string, which the count query below takes as
        // its parameter.
        String gone = add_pay(1, 10, 15, day(-1), "");
        add_pay(0, 20, 9, day(0), "");
        RecyclerView rv = journal(start_main());
        // Row 1 is the income on day -1, under the header at row 0.
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        swipe_left(row);
        // A negative translation of center_layout shows the row stayed swiped open.
        assertTrue(row.findViewById(R.id.center_layout).getTranslationX() < 0);
        row.findViewById(R.id.btn_del_swiped).performClick();
        idle();
        assertEquals(0, count("SELECT count(*) FROM pays WHERE id=?", gone));
        // Day -1 had only this record, so its header goes too: 4 rows become 2, today's header and
        // record.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("20", text(rv, 1, R.id.sum_out));
    }

    @Test
    public void a_short_swipe_undo_or_the_timeout_keeps_a_swiped_record() {
        start_main();
        add_pay(1, 10, 15, day(0), "");
        RecyclerView rv = journal(start_main());
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        // released before half of the delete strip shows: the row slides back
        swipe_left(row, 680);
        assertEquals(0f, row.findViewById(R.id.center_layout).getTranslationX(), 0f);
        swipe_left(row);
        // Undo slides the row back; the 300 ms wait lets it reach 0.
        row.findViewById(R.id.btn_undo).performClick();
        wait_ms(300);
        assertEquals(0f, row.findViewById(R.id.center_layout).getTranslationX(), 0f);

        // swiped again after the undo: no button is tapped, and 5 s later the mark is gone
        swipe_left(row);
        // 5100 ms passes the 5 second timeout after which the swipe mark is dropped without
        // deleting anything.
        wait_ms(5100);
        assertEquals(0f, rv.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.center_layout).getTranslationX(), 0f);
        assertEquals(1, count("SELECT count(*) FROM pays"));
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void the_calendar_action_scrolls_to_the_picked_day() throws Exception {
        start_main();
        add_days(-30, 0);
        MainActivity main = start_main();
        // The 1.1 s wait gives the journal time to load before the menu action.
        wait_ms(1100);
        shadowOf(main).clickMenuItem(R.id.action_cal);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(MainActivity.sdf_dt.parse(day(-20)));
        // updateDate sets the picker to day -20, and the positive button applies it as a user's
        // choice would.
        picker.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait_ms(1000);
        RecyclerView rv = journal(main);
        // days -30..-21 take the first 20 rows, so day -20's header is row 20
        assertEquals(20, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void a_day_cut_by_the_first_load_continues_below_under_the_same_header() {
        start_main();
        SQLiteDatabase w = db().getWritableDatabase();
        // 250 records all dated today, with psort 1 to 250 and sum equal to psort, written without
        // a transaction.
        for (int i = 1; i <= 250; i++)
            w.execSQL("INSERT INTO pays (f_in,sum,cat_id,dt,psort) VALUES (0,?,9,?,?)", new Object[]{i, day(0), i});
        w.close();
        RecyclerView rv = journal(start_main());
        // The first load shows 200 of them under one header: 201 rows.
        assertEquals(201, rv.getAdapter().getItemCount());
        load_down(rv);
        // The next load adds the other 50 with no second header, so row 250 holds sum 250.
        assertEquals(251, rv.getAdapter().getItemCount());
        assertEquals("250", sum_at(rv, 250));
    }

    @Test
    public void a_day_cut_by_the_first_load_continues_above_under_the_same_header() {
        start_main();
        // One record today and 150 yesterday with psort 1 to 150 and sums to match.
        add_pay(0, 1000, 9, day(0), "");
        SQLiteDatabase w = db().getWritableDatabase();
        for (int i = 1; i <= 150; i++)
            w.execSQL("INSERT INTO pays (f_in,sum,cat_id,dt,psort) VALUES (0,?,9,?,?)", new Object[]{i, day(-1), i});
        w.close();
        RecyclerView rv = journal(start_main());
        // yesterday's last 100 records under one header, then today's
        assertEquals(103, rv.getAdapter().getItemCount());
        load_up(rv);
        // Loading above adds yesterday's first 50 records under the header already at row 0, so
        // rows 1 and 51 hold sums 1 and 51.
        assertEquals(153, rv.getAdapter().getItemCount());
        assertEquals("1", sum_at(rv, 1));
        assertEquals("51", sum_at(rv, 51));
    }
}
