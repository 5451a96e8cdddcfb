package com.valrovel.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class JournalTest extends AppTestBase {

    static String text(RecyclerView rv, int pos, int id) {
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos + " is shown", vh);
        TextView tv = vh.itemView.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    @Test
    public void first_start_seeds_categories_and_shows_records_under_their_days() throws Exception {
        start_main();
        assertEquals("en", db().get_v_by_k("lang"));
        assertEquals(1, cat_id("Paid back", 0));
        assertEquals(4, cat_id("Borrowed", 1));
        add_pay(1, 1500, cat_id("Salary", 1), day(-1), "Boss");
        add_pay(0, 20.5, cat_id("Food", 0), day(0), "");

        MainActivity main = start_main();
        RecyclerView rv = journal(main);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals(MainActivity.sdf_dt_w.format(MainActivity.sdf_dt.parse(day(-1))), text(rv, 0, R.id.dt_txt));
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

        ShadowDialog.reset();
        main = start_main();
        assertEquals(null, ShadowDialog.getLatestDialog());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));
    }
}
