/*
 * Base for Robolectric tests that drive the app through its activities. Before each test the
 * shared MainActivity.dbh and f_gesture are reset, and after it the database is closed, so each
 * test gets a new helper. The helpers start activities and join the loader threads they start,
 * follow intents started for a result, hand results back, and read or write the pays table through
 * that same helper.
 */
package com.valrovel.mymoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app's screens as a user reaches them and waits for their background loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void fresh_app() {
        // dbh is static and lives on between tests in the same process. Setting it to null makes
        // get_dbh build a new helper.
        MainActivity.dbh = null;
        MainActivity.f_gesture = false;
    }

    @After
    public void close_db() {
        if (MainActivity.dbh != null)
            MainActivity.dbh.close();
        MainActivity.dbh = null;
    }

    static void idle() {
        // Runs every task on the main looper that is due at the current fake time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // lets the time pass that the app's click guards and timers wait for
    static void wait_ms(long ms) {
        // Moves the fake clock forward by ms and runs the tasks that fall due in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts an activity and joins the threads it starts to load its data. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return start_controller(cls, intent).get();
    }

    static <T extends Activity> ActivityController<T> start_controller(Class<T> cls, Intent intent) {
        return start_controller(Robolectric.buildActivity(cls, intent));
    }

    static <T extends Activity> ActivityController<T> start_controller(ActivityController<T> built) {
        // A snapshot of the live threads taken before setup. Threads that appear after it with the
        // default "Thread-N" name are taken to be the activity's loaders.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<T> activity = built.setup();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                try {
                    // Waits at most 5 s for each thread; one still running after that is left
                    // alone and the test goes on.
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Idles after the joins, so work the threads posted to the main looper has run before the
        // activity is returned.
        idle();
        return activity;
    }

    static MainActivity start_main() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts the activity that the given one started for a result, with its intent. */
    static <T extends Activity> T start_next(Activity from, Class<T> cls) {
        // Takes the next recorded intent started for a result and removes it from the queue. The
        // component check then fails the test if a different screen was started.
        Intent next = shadowOf(from).getNextStartedActivityForResult().intent;
        if (!next.getComponent().getClassName().equals(cls.getName()))
            throw new AssertionError("started " + next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Hands the child's result back to the activity that started it. */
    static void return_result(Activity from, Activity child) {
        // Calls onActivityResult on from with the child's result code and intent, matched through
        // the intent that started the child.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * Date text offset days from today in sdf_dt form; for example, day(-1) is yesterday.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return MainActivity.sdf_dt.format(c.getTime());
    }

    static mmDB db() {
        return MainActivity.get_dbh(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts straight into pays, so psort and comment are left unset. Returns the new row id as
     * text.
     */
    static String add_pay(int f_in, double sum, int cat_id, String dt, String src) {
        ContentValues cv = new ContentValues();
        cv.put("f_in", f_in);
        cv.put("sum", sum);
        cv.put("cat_id", cat_id);
        cv.put("dt", dt);
        cv.put("src", src);
        SQLiteDatabase w = db().getWritableDatabase();
        String id = String.valueOf(w.insert("pays", null, cv));
        w.close();
        return id;
    }

    /**
     * Returns the first column of the first row as an int, so sql must return at least one row.
     */
    static int count(String sql, String... args) {
        SQLiteDatabase r = db().getReadableDatabase();
        Cursor c = r.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        r.close();
        return n;
    }

    static int cat_id(String name, int f_in) {
        return db().get_cat_id_by_name(name, String.valueOf(f_in));
    }

    static RecyclerView journal(MainActivity main) {
        return main.findViewById(R.id.recyclerView);
    }
}
