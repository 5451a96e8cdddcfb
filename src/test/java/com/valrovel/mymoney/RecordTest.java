/*
 * Exercises the record form: opening it from the journal's + button by tap or drag, choosing a
 * category through the category list, entering sum, source and comment, saving, editing an
 * existing record, and the refusals of an empty sum or missing category. Results are read straight
 * from the pays table and from the journal rows once the form's result is fed back to
 * MainActivity. The helpers chain activities: the form starts a category list, the list's result
 * goes back to the form, and the form's result back to the journal.
 */
package com.valrovel.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

public class RecordTest extends AppTestBase {

    static void touch(View v, int action, float x) {
        // The current uptime serves as both down time and event time; y is fixed at 10.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }

    // drags the + button from x 500 to the given x and releases it there
    static <T extends PayActivity> T drag_plus(MainActivity main, float to, Class<T> cls) {
        // Drag direction chooses the form: from 500 to 300 opens OutActivity and from 500 to 700
        // InActivity in these tests.
        View fab = main.findViewById(R.id.fab);
        touch(fab, MotionEvent.ACTION_DOWN, 500);
        touch(fab, MotionEvent.ACTION_MOVE, to);
        touch(fab, MotionEvent.ACTION_UP, to);
        return start_next(main, cls);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    // taps the row of the category list that shows this name
    static void tap_category(CatActivity cats, String name) {
        CategoryTest.row(cats, name).findViewById(R.id.txt_category).performClick();
    }

    /**
     * Taps the form's category field, takes the list it starts, taps the named row and feeds the
     * list's result back to the form, which then holds that category.
     */
    static <T extends CatActivity> void pick_category(PayActivity form, Class<T> cls, String name) {
        form.findViewById(R.id.txt_cat).performClick();
        T cats = start_next(form, cls);
        tap_category(cats, name);
        return_result(form, cats);
    }

    // the saved row as "f_in sum cat_id dt src comment psort"
    static String row(String id) {
        // Gives null when no row has this id; fields are joined with spaces, so empty source and
        // comment leave runs of spaces, e.g. a date then three spaces then 1.
        Cursor c = db().getReadableDatabase().rawQuery(
                "SELECT f_in,sum,cat_id,dt,src,comment,psort FROM pays WHERE id=?", new String[]{id});
        String r = null;
        if (c.moveToFirst())
            r = c.getInt(0) + " " + c.getDouble(1) + " " + c.getInt(2) + " " + c.getString(3) + " "
                    + c.getString(4) + " " + c.getString(5) + " " + c.getInt(6);
        c.close();
        return r;
    }

    /**
     * Asserts the form closed with RESULT_OK and returns the record id it put in the id_pay extra.
     */
    static String saved_id(PayActivity form) {
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return shadowOf(form).getResultIntent().getStringExtra("id_pay");
    }

    @Test
    public void tap_plus_then_income_adds_an_income_record_that_the_journal_shows() {
        MainActivity main = start_main();
        int salary = cat_id("Salary", 1);
        // Sources Shop, Boss and Boss on earlier days feed the source suggestions, which are
        // expected as Boss then Shop, each listed once.
        add_pay(1, 5, salary, day(-3), "Shop");
        add_pay(1, 6, salary, day(-2), "Boss");
        add_pay(1, 7, salary, day(-1), "Boss");
        wait_ms(1100);
        View fab = main.findViewById(R.id.fab);
        // A down and up at the same x is a tap, which shows the small buttons; fab_in chooses
        // income.
        touch(fab, MotionEvent.ACTION_DOWN, 100);
        touch(fab, MotionEvent.ACTION_UP, 100);
        main.findViewById(R.id.fab_in).performClick();

        InActivity in = start_next(main, InActivity.class);
        // A new income record opens with pay true and today's date.
        assertTrue(in.getIntent().getBooleanExtra("pay", false));
        assertEquals(MainActivity.sdf_dt_w.format(new Date()), ((TextView) in.findViewById(R.id.txt_dt)).getText().toString());
        type(in, R.id.edit_sum, "12.5");
        pick_category(in, CatInActivity.class, "Salary");
        AutoCompleteTextView src = in.findViewById(R.id.edit_src);
        assertEquals(2, src.getAdapter().getCount());
        assertEquals("Boss", src.getAdapter().getItem(0));
        assertEquals("Shop", src.getAdapter().getItem(1));
        type(in, R.id.edit_src, "Boss");
        type(in, R.id.edit_comment, "June");
        in.findViewById(R.id.btn_save).performClick();

        String id = saved_id(in);
        // The new record is saved with psort 1, as the only record of today.
        assertEquals("1 12.5 " + salary + " " + day(0) + " Boss June 1", row(id));
        return_result(main, in);
        RecyclerView rv = journal(main);
        // Three earlier days plus today, one record each, give 8 rows; the new record is the last
        // row and is scrolled into view.
        assertEquals(8, rv.getAdapter().getItemCount());
        assertEquals(7, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals("12.50", ((TextView) rv.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.sum_in)).getText().toString());
    }

    @Test
    public void dragging_plus_left_and_releasing_adds_an_outcome_record() {
        MainActivity main = start_main();
        OutActivity out = drag_plus(main, 300, OutActivity.class);
        type(out, R.id.edit_sum, "3");
        pick_category(out, CatOutActivity.class, "Food");
        out.findViewById(R.id.btn_save).performClick();
        // An outcome is saved with f_in 0 and its sum as a double, 3.0.
        assertEquals("0 3.0 " + cat_id("Food", 0) + " " + day(0) + "   1", row(saved_id(out)));
    }

    @Test
    public void tapping_a_record_opens_it_filled_and_saving_updates_it() {
        start_main();
        String id = add_pay(1, 10, cat_id("Salary", 1), day(0), "Boss");
        MainActivity main = start_main();
        // Row 1 is the record; tapping its centre opens the form with the record id in the edit
        // extra.
        journal(main).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.center_layout).performClick();

        InActivity in = start_next(main, InActivity.class);
        assertEquals(id, in.getIntent().getStringExtra("edit"));
        assertEquals("10", ((TextView) in.findViewById(R.id.edit_sum)).getText().toString());
        assertEquals("Salary", ((TextView) in.findViewById(R.id.txt_cat)).getText().toString());
        assertEquals("Boss", ((TextView) in.findViewById(R.id.edit_src)).getText().toString());
        type(in, R.id.edit_sum, "11");
        in.findViewById(R.id.btn_save).performClick();

        assertEquals(id, saved_id(in));
        // Saving updates in place: the same id, sum 11, and still one row in pays.
        assertEquals("1 11.0 " + cat_id("Salary", 1) + " " + day(0) + " Boss  1", row(id));
        assertEquals(1, count("SELECT count(*) FROM pays"));
        return_result(main, in);
        assertEquals("11", ((TextView) journal(main).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sum_in)).getText().toString());
    }

    @Test
    public void picking_a_category_returns_it_and_shows_the_tip_once() {
        MainActivity main = start_main();
        OutActivity out = drag_plus(main, 300, OutActivity.class);

        out.findViewById(R.id.txt_cat).performClick();
        CatOutActivity cats = start_next(out, CatOutActivity.class);
        // The category tip shows the first time the list is opened from a form.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_tips_cat),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap_category(cats, "Gifts");
        assertTrue(cats.isFinishing());
        // The picked name and its id come back as string extras, cat and cat_id.
        assertEquals("Gifts", shadowOf(cats).getResultIntent().getStringExtra("cat"));
        assertEquals(String.valueOf(cat_id("Gifts", 0)), shadowOf(cats).getResultIntent().getStringExtra("cat_id"));

        // After reset a second opening shows no tip, so it appears only once.
        ShadowAlertDialog.reset();
        out.findViewById(R.id.txt_cat).performClick();
        start_next(out, CatOutActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void an_empty_sum_or_no_category_is_refused_and_nothing_is_written() {
        // Each refusal uses a new form from a fresh main activity.
        InActivity in = drag_plus(start_main(), 700, InActivity.class);
        pick_category(in, CatInActivity.class, "Salary");
        in.findViewById(R.id.btn_save).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_empty_sum), ShadowToast.getTextOfLatestToast());

        in = drag_plus(start_main(), 700, InActivity.class);
        type(in, R.id.edit_sum, "5");
        in.findViewById(R.id.btn_save).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_no_cat), ShadowToast.getTextOfLatestToast());
        // The form stays open and pays stays empty.
        assertEquals(false, in.isFinishing());
        assertEquals(0, count("SELECT count(*) FROM pays"));
    }

    @Test
    public void back_without_saving_writes_nothing() {
        MainActivity main = start_main();
        InActivity in = drag_plus(main, 700, InActivity.class);
        type(in, R.id.edit_sum, "5");
        pick_category(in, CatInActivity.class, "Salary");
        // Back gives RESULT_CANCELED, and after the result is fed back pays is still empty.
        in.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(in).getResultCode());
        return_result(main, in);
        assertEquals(0, count("SELECT count(*) FROM pays"));
    }

    @Test
    public void a_record_moved_to_another_day_goes_last_in_that_day() throws Exception {
        start_main();
        int salary = cat_id("Salary", 1);
        add_pay(1, 1, salary, day(-1), "");
        add_pay(1, 2, salary, day(-1), "");
        // psort set to id gives the two day -1 records psort 1 and 2.
        db().getWritableDatabase().execSQL("UPDATE pays SET psort=id");
        String id = add_pay(1, 3, salary, day(0), "");
        MainActivity main = start_main();
        // Row 4 is today's record, after a header, the two day -1 records and a second header.
        journal(main).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.center_layout).performClick();
        InActivity in = start_next(main, InActivity.class);

        in.findViewById(R.id.txt_dt).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(MainActivity.sdf_dt.parse(day(-1)));
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        in.findViewById(R.id.btn_save).performClick();
        // Moved to day -1, the record takes psort 3, after the two already there.
        assertEquals("1 3.0 " + salary + " " + day(-1) + "   3", row(id));
    }
}
