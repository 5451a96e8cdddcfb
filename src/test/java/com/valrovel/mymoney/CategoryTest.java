/*
 * Drives the income and outcome category lists under Robolectric through their drawer entries,
 * floating add button, per-row popup menu and text dialogs, then checks list contents, toasts and
 * database rows. The static helpers open a list, read its names in order, find the laid-out row
 * for a name, pick a popup entry and fill the latest dialog; RecordTest reuses row. Each helper
 * that clicks ends by idling the main looper, so the posted list updates and dialogs exist before
 * the next assertion.
 */
package com.valrovel.mymoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class CategoryTest extends AppTestBase {

    /**
     * Fires the drawer item on a fresh main activity as a tap would, then hands that activity to
     * start_next to get the list activity of type cls that the tap launched.
     */
    static <T extends CatActivity> T open(int nav_item, Class<T> cls) {
        MainActivity main = start_main();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(nav_item, 0);
        return start_next(main, cls);
    }

    /**
     * Joins the category names of the activity's data in list order into ArrayList.toString form,
     * e.g. [Bonus, Borrowed], so a test compares the whole list, order included, as one string; an
     * empty list gives [].
     */
    static String names(CatActivity cats) {
        ArrayList<String> names = new ArrayList<>();
        for (CategoryItem item : cats.data)
            names.add(item.getCategory());
        return names.toString();
    }

    static View row(CatActivity cats, String name) {
        // An exact 720 by 4000 pixel measure and layout gives the RecyclerView room to attach
        // child views for the rows searched below, well past what a phone screen would show.
        cats.rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        cats.rv.layout(0, 0, 720, 4000);
        // Only attached children are scanned, so a row laid out beyond the 4000 pixel height would
        // be reported as not listed.
        for (int i = 0; i < cats.rv.getChildCount(); i++) {
            View row = cats.rv.getChildAt(i);
            if (RecordTest.text(row, R.id.txt_category).equals(name))
                return row;
        }
        // Failing with the name makes a missing row read clearly, rather than as a null view
        // further on.
        throw new AssertionError(name + " is not listed");
    }

    // opens the row's menu and picks its entry: 0 rename, 1 delete
    static void row_menu(CatActivity cats, String name, int entry) {
        // The option button opens a popup; idling lets it show before the latest popup window is
        // read.
        row(cats, name).findViewById(R.id.btn_option).performClick();
        idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the ListView itself or a group whose first child is the
        // list, and both shapes are handled.
        ListView list = content instanceof ListView ? (ListView) content
                : (ListView) ((ViewGroup) content).getChildAt(0);
        // With a null view, performItemClick still calls the list's item listener for that
        // position, as a tap on the entry would.
        list.performItemClick(null, entry, entry);
        idle();
    }

    // types into the latest dialog's field and presses a button
    static void enter(String text, int button) {
        // Works on whichever alert dialog was shown last, so it must follow the click that opened
        // the add or rename dialog; the dialog's custom view is taken to be the EditText itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Clicking the button found through getButton runs the dialog's listener for it, e.g.
        // BUTTON_POSITIVE to confirm.
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Resolves a string resource so toast texts are compared in the running locale rather than as
     * English literals.
     */
    static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void income_categories_are_added_renamed_and_deleted_from_the_drawer() {
        CatInActivity cats = open(R.id.nav_cat_income, CatInActivity.class);
        // Opened from the drawer, the list has isnotselect set; the last test shows that a tap on
        // a row then returns nothing.
        assertTrue(cats.isnotselect);
        // The names are expected in alphabetical order, so an added Bonus comes first and its
        // rename to Award keeps that place.
        assertEquals("[Borrowed, Garage sale, Gift, Paid back, Salary]", names(cats));
        cats.findViewById(R.id.fab).performClick();
        enter("Bonus", DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Bonus, Borrowed, Garage sale, Gift, Paid back, Salary]", names(cats));
        row_menu(cats, "Bonus", 0);
        enter("Award", DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Award, Borrowed, Garage sale, Gift, Paid back, Salary]", names(cats));
        // Entry 1 deletes; an unused category goes at once, with no confirmation dialog as in the
        // used-category test.
        row_menu(cats, "Award", 1);
        assertEquals("[Borrowed, Garage sale, Gift, Paid back, Salary]", names(cats));
    }

    @Test
    public void outcome_categories_are_added_and_deleted_from_the_drawer() {
        CatOutActivity cats = open(R.id.nav_cat_outcome, CatOutActivity.class);
        assertTrue(cats.isnotselect);
        cats.findViewById(R.id.fab).performClick();
        enter("Rent", DialogInterface.BUTTON_POSITIVE);
        // cat_id with flag 0 looks up outcome categories; an id above 4 places Rent after the debt
        // category ids seen in JournalTest.
        assertTrue(cat_id("Rent", 0) > 4);
        assertTrue(names(cats).contains("Rent"));
        row_menu(cats, "Rent", 1);
        // -1 shows the row is gone from the database as well as from the list.
        assertEquals(-1, cat_id("Rent", 0));
        assertFalse(names(cats).contains("Rent"));
    }

    @Test
    public void empty_and_taken_names_are_refused() {
        CatInActivity cats = open(R.id.nav_cat_income, CatInActivity.class);
        cats.findViewById(R.id.fab).performClick();
        // Three refusals follow: an empty name, an add repeating Salary, and a rename of Gift to
        // Salary; each gives a toast, and the list ends as seeded.
        enter("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(toast(R.string.str_empty_cat), ShadowToast.getTextOfLatestToast());
        cats.findViewById(R.id.fab).performClick();
        enter("Salary", DialogInterface.BUTTON_POSITIVE);
        assertEquals(toast(R.string.str_has_cat), ShadowToast.getTextOfLatestToast());
        row_menu(cats, "Gift", 0);
        enter("Salary", DialogInterface.BUTTON_POSITIVE);
        assertEquals(toast(R.string.str_has_cat), ShadowToast.getTextOfLatestToast());
        assertEquals("[Borrowed, Garage sale, Gift, Paid back, Salary]", names(cats));
    }

    @Test
    public void the_background_load_leaves_the_list_to_the_main_thread() {
        start_main();
        // Collects the names of items added to the data list on any thread other than the main
        // one.
        final ArrayList<String> off_main = new ArrayList<>();
        ActivityController<CatOutActivity> built = Robolectric.buildActivity(CatOutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CatOutActivity.class).putExtra("isnotselect", true));
        // The list is swapped in before start_controller runs the lifecycle, so the items the
        // loading code adds pass through this override.
        built.get().data = new ArrayList<CategoryItem>() {
            @Override
            public boolean add(CategoryItem item) {
                if (Looper.myLooper() != Looper.getMainLooper())
                    off_main.add(item.getCategory());
                return super.add(item);
            }
        };
        CatOutActivity cats = start_controller(built).get();
        // An empty result means every add ran on the main looper, even though loading starts in
        // the background.
        assertEquals("[]", off_main.toString());
        // Outcome names are expected in sorted order, starting with the seeded Clothes, Eating
        // out, Entertainment and Food.
        assertTrue(names(cats).startsWith("[Clothes, Eating out, Entertainment, Food,"));
    }

    @Test
    public void a_used_category_is_deleted_with_its_records_only_after_asking() {
        start_main();
        // One Gift record makes Gift a used category; the Salary record is the one expected to
        // survive the delete.
        add_pay(1, 10, cat_id("Gift", 1), day(0), "");
        add_pay(1, 20, cat_id("Salary", 1), day(0), "");
        CatInActivity cats = open(R.id.nav_cat_income, CatInActivity.class);
        row_menu(cats, "Gift", 1);
        // Deleting a used category shows an alert with the str_err_refs text instead of deleting;
        // the count check proves nothing is removed yet.
        assertEquals(toast(R.string.str_err_refs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, count("SELECT count(*) FROM pays WHERE cat_id=?", String.valueOf(cat_id("Gift", 1))));
        // The neutral button confirms deleting the category together with its records, leaving
        // only the Salary record in pays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(-1, cat_id("Gift", 1));
        assertEquals(1, count("SELECT count(*) FROM pays"));
        // the income list is shown again, without the deleted one
        assertEquals("[Borrowed, Garage sale, Paid back, Salary]", names(cats));
    }

    @Test
    public void debt_categories_have_no_menu_and_a_managing_list_returns_nothing() {
        CatInActivity cats = open(R.id.nav_cat_income, CatInActivity.class);
        // Borrowed and Paid back keep their option button INVISIBLE, which holds its space in the
        // row, while ordinary categories show it.
        assertEquals(View.INVISIBLE, row(cats, "Borrowed").findViewById(R.id.btn_option).getVisibility());
        assertEquals(View.INVISIBLE, row(cats, "Paid back").findViewById(R.id.btn_option).getVisibility());
        assertEquals(View.VISIBLE, row(cats, "Salary").findViewById(R.id.btn_option).getVisibility());
        // In managing mode a tap on the name does not finish the activity, so no category is
        // returned.
        row(cats, "Salary").findViewById(R.id.txt_category).performClick();
        assertFalse(cats.isFinishing());
    }
}
