/*
 * Shows a scrollable list of income and expense records grouped under date headers, lets the user
 * add, open and delete records, and guards entry with an optional PIN. onCreate wires the views,
 * then a background thread computes an anchor id for today and posts fill_data, which fills the
 * list from mmDB around that anchor. Scrolling near either end loads more rows and trims the other
 * end. The activity and its inner adapter share one ArrayList, the static dbh, the pendings map of
 * rows marked for deletion and the static f_gesture lock of the add button. Every child screen
 * started for a result leads back to onActivityResult, which reloads the list.
 */
package com.valrovel.mymoney;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the record list, the navigation drawer and the add button, and handles drawer item
 * selections itself.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Preference key for the System.currentTimeMillis() stamp written by setTimePin; onResume
     * compares against it to decide whether the PIN screen is due.
     */
    public static String KEY_TIME = "time_pause";

    /**
     * Preference flag set to true once the swipe tips have been shown automatically, so checkTips
     * shows them only on the first run.
     */
    public static final String SHOW_TIPS_SWIPE = "show_tips_swipe";
    /**
     * Created lazily by get_dbh and kept static so every caller shares one instance; fill_data
     * also locks on it.
     */
    static mmDB dbh;

    public static String tag = "mymoney";
    // text date format
    public static SimpleDateFormat sdf_dt_locale;
    /**
     * These formatters are built once when the class loads, with the default locale, and are
     * shared by all callers through static fields.
     */
    public static SimpleDateFormat sdf_dt = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat sdf_dt_num = new SimpleDateFormat("yyyyMMdd");
    public static SimpleDateFormat sdf_dt_w = new SimpleDateFormat("d MMMM yyyy, EEEE");
    public static SimpleDateFormat sdf_day = new SimpleDateFormat("dd");
    /**
     * Digits in a SimpleDateFormat pattern are literal, so any date formats with day 01 of its own
     * month; the next pattern likewise fixes month and day at 01.
     */
    public static SimpleDateFormat sdf_dt_1m = new SimpleDateFormat("yyyy-MM-01");
    public static SimpleDateFormat sdf_dt_1y = new SimpleDateFormat("yyyy-01-01");
    public static SimpleDateFormat sdf_dt_repd = new SimpleDateFormat("MMM yyyy");
    public static SimpleDateFormat sdf_dt_repd_num = new SimpleDateFormat("yyyyMM");
    /**
     * Both are reconfigured on every f2d call, so their state before a call doesn't matter.
     */
    private static DecimalFormat df_mm_2 = new DecimalFormat("#0.##");
    private static DecimalFormatSymbols df_mm_s = new DecimalFormatSymbols();

    /**
     * Request codes for startActivityForResult; onActivityResult finishes on a cancelled PIN,
     * passes codes other than in, out and PIN to super, and reloads the list for all of them.
     */
    public static int REQUEST_OUT_CODE = 1;
    public static int REQUEST_IN_CODE = 2;
    public static int REQUEST_PIN_CODE = 3;
    public static int REQUEST_BACKUP_CODE = 4;

    /**
     * Lock for the add-button gesture: taken on ACTION_DOWN, which refuses a new gesture while it
     * is held, and released by the timer thread, by ACTION_UP after a long press, or by
     * onActivityResult.
     */
    public static boolean f_gesture = false;
    private Animation outAnimation;

    /**
     * Formats with at most two decimals, truncating instead of rounding and always using '.' as
     * separator, then pads a single decimal to two: 12.345 gives "12.34", 12.5 gives "12.5" then
     * "12.50", 0.5 gives "0.50", and 3.0 gives "3" with no decimals.
     */
    static public String f2d(double val) {
        df_mm_2.setRoundingMode(RoundingMode.DOWN);
        df_mm_s.setDecimalSeparator('.');
        df_mm_2.setDecimalFormatSymbols(df_mm_s);
        String res = df_mm_2.format(val);
        // A dot in the next-to-last place means exactly one decimal digit; whole numbers have no
        // dot and are left as they are.
        if (res.length() > 2 && res.indexOf('.') == res.length() - 2) res = res + "0";
        return res;
    }

    private RecyclerView rv;
    /**
     * The one list that both this activity and the adapter read and change; the adapter holds the
     * same reference, so each change here needs a notify call on the adapter to show.
     */
    private ArrayList<baseItem> data = new ArrayList<>();
    private RecyclerViewAdapter adapter;
    /**
     * Built with the thread that creates the activity, so runnables posted to it run on the main
     * thread; used to bring database results and timed tasks back to the views.
     */
    private Handler handler = new Handler();
    /**
     * Anchor id from dbh.calc_middle_id for select_dt, handed to dbh.fill_data; null until first
     * computed.
     */
    private String middle_id = null;
    /**
     * Date the list is centred on; set to the current time by the startup thread and reused by
     * every fill_data.
     */
    private Date select_dt;
    /**
     * Rows marked for deletion, keyed by item ID, each mapped to the Runnable that will unmark it
     * after 5 s; an ID's presence is what tells the timer, undo and delete that the mark is still
     * live.
     */
    private HashMap<String, Runnable> pendings = new HashMap<String, Runnable>();
    private NavigationView navigationView;

    private FloatingActionButton fab;
    private FloatingActionButton fab_in;
    private FloatingActionButton fab_out;
    /**
     * Set on ACTION_UP or ACTION_CANCEL; the timer thread only restores the main button once the
     * finger is up.
     */
    private boolean pointerUp;
    /**
     * Set by the timer thread when the finger is still down after 600 ms.
     */
    private boolean longPress;
    /**
     * True from ACTION_DOWN until the timer thread's 4.6 s check, which clears it as it runs once.
     */
    private boolean showInOut;
    /**
     * Chosen in ACTION_MOVE by dragging more than 150 px to one side; at most one of the two is
     * true at a time.
     */
    private boolean addInPending;
    private boolean addOutPending;
    /**
     * The button's x when the touch began, and the offset that turns raw finger x into the button
     * x it would have if it followed the finger.
     */
    float dragStartX;
    float dragOffsetX;
    /**
     * True from ACTION_DOWN until ACTION_UP; the timer thread reads it after 600 ms to tell a long
     * press from a tap.
     */
    private boolean longPressCatch;

    String ver = null;

    /**
     * Cap on list size: after loading more, remove_top or remove_bottom drops rows from the
     * opposite end by the excess over this count.
     */
    int MAX_COUNT_LIST = 3000;
    /**
     * elapsedRealtime of the last accepted click, shared by the two sub-buttons and the calendar
     * menu item, so any of them is ignored within 1 s of another.
     */
    private long lastClick = 0;

    //Implement the OnDateSetListener callback to handle DatePicker events
    private DatePickerDialog.OnDateSetListener date_PickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Calendar.getInstance() holds the current moment and set(year, month, day) changes
            // only the date fields, so the time of day stays; month is zero-based in both
            // DatePicker and Calendar.
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            scrollToDate(cal.getTime(), true);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // On a failed package lookup the header shows an empty version instead of failing.
        if (ver == null) {
            try {
                ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                ver = "";
            }
        }
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        TextView v1 = headerView.findViewById(R.id.textViewV);
        v1.setText(ver);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_main_title);
        setSupportActionBar(toolbar);

        // Takes the pattern of the locale's short date format and builds a plain SimpleDateFormat
        // from it, so callers can use sdf_dt_locale like the fixed formats; it stays null until
        // the first onCreate.
        SimpleDateFormat sdfr = (SimpleDateFormat) SimpleDateFormat.getDateInstance(
                SimpleDateFormat.SHORT, Locale.getDefault());
        sdf_dt_locale = new SimpleDateFormat(sdfr.toPattern(), Locale.getDefault());

        fab_in = findViewById(R.id.fab_in);
        fab_out = findViewById(R.id.fab_out);
        fab_in.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));
        fab_out.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));
        // Both sub-buttons start hidden with the colorReport tint; a gesture shows and recolours
        // them.
        fab_in.hide();
        fab_out.hide();


        outAnimation = AnimationUtils.loadAnimation(this, R.anim.out_fabs_fly);

        fab = findViewById(R.id.fab);
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The listener is attached only to fab, so only that case is expected; returning
                // true consumes the event, false hands other actions back to the view.
                switch (view.getId()) {
                    case R.id.fab:
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A second touch is refused while the previous gesture still holds
                                // f_gesture.
                                if (f_gesture)
                                    return false;
                                // dragOffsetX is chosen so that rawX plus the offset equals the
                                // button's x at the start; ACTION_MOVE relies on it to measure how
                                // far the finger has moved.
                                dragStartX = view.getX();
                                dragOffsetX = dragStartX - motionEvent.getRawX();
                                f_gesture = true;
                                pointerUp = false;
                                addInPending = false;
                                addOutPending = false;
                                showInOut = true;
                                longPress = false;
                                longPressCatch = true;

                                // Listeners left from an earlier tap are cleared, so neither
                                // sub-button can be clicked before this gesture's ACTION_UP arms
                                // it again.
                                fab_in.setOnClickListener(null);
                                fab_out.setOnClickListener(null);
                                fab_in.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));
                                fab_out.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));

                                // fab shrinks to nothing while the sub-buttons appear: fab_out
                                // starts shifted by dragStartX and fab_in by -dragStartX, both at
                                // scale 0; that zero-length step only sets the start state, and
                                // its end action shows the button and animates it to translation 0
                                // and full size over 400 ms.
                                fab.animate()
                                        .scaleX(0)
                                        .scaleY(0)
                                        .setDuration(100);

                                fab_out.animate()
                                        .translationX(dragStartX)
                                        .scaleY(0).scaleX(0)
                                        .setDuration(0).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        fab_out.show();
                                        fab_out.animate().translationX(0).scaleY(1).scaleX(1).setDuration(400).start();
                                    }
                                }).start();

                                fab_in.animate().translationX(-dragStartX)
                                        .scaleY(0).scaleX(0)
                                        .setDuration(0).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        fab_in.show();
                                        fab_in.animate().translationX(0).scaleY(1).scaleX(1).setDuration(400).start();
                                    }
                                }).start();

                                // Timing runs on a plain thread so the sleeps don't block the UI;
                                // only flags are touched here, and view changes are posted through
                                // handler.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(600);
                                            // longPressCatch is still true only if no ACTION_UP
                                            // came within 600 ms; the thread then marks a long
                                            // press and stops, leaving the ending to ACTION_UP.
                                            if (longPressCatch) {
                                                longPress = true;
                                                return;
                                            }
                                            Thread.sleep(4000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // After a tap the sub-buttons stay usable for about 4.6 s:
                                        // lifted at 200 ms, longPressCatch is false at 600 ms, the
                                        // thread sleeps 4000 ms more, and near 4600 ms, with no
                                        // drag choice pending, both sub-buttons are hidden and fab
                                        // grows back.
                                        if (showInOut) {
                                            showInOut = false;
                                            if (!addInPending && !addOutPending && pointerUp)
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fab_in.hide();
                                                        fab_out.hide();
                                                        fab.show();
                                                        fab.animate()
                                                                .scaleX(1)
                                                                .scaleY(1)
                                                                .setDuration(300).start();
                                    }
                                });
                                            // f_gesture is released here only when the finger is already
                                            // up. After a long press it is released in ACTION_UP
                                            // instead, and after an add it is released in
                                            // onActivityResult.
                                            if (pointerUp)
                                                f_gesture = false;
                                        }
                    }
                }).start();

                                break;
                            // A touch that a parent takes over ends as a release with no drag
                            // choice, so the gesture is not left open.
                            case MotionEvent.ACTION_CANCEL:
                                addInPending = false;
                                addOutPending = false;
                            case MotionEvent.ACTION_UP:
                                // After the finger lifts, a long press hides the sub-buttons; a
                                // tap colours them with colorIn and colorOut and arms their click
                                // listeners.
                                pointerUp = true;
                                longPressCatch = false;
                                if (longPress) {
                                    fab_in.hide();
                                    fab_out.hide();
                                } else {
                                    fab_in.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorIn)));
                                    fab_out.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorOut)));
                                    fab_in.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Clicks within 1000 ms of lastClick are dropped, so a
                                            // double tap can't open the add screen twice.
                                            long actualTime = SystemClock.elapsedRealtime();
                                            if (actualTime - lastClick < 1000) {
                                                return;
                                            }
                                            lastClick = actualTime;

                                            Intent iex = new Intent(getApplicationContext(), InActivity.class);
                                            iex.putExtra("pay", true);
                                            iex.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivityForResult(iex, REQUEST_IN_CODE);
                                            fab_in.hide();
                                            fab_out.hide();
                                            // Stamping the time before leaving means that
                                            // returning within two minutes refreshes the stamp in
                                            // onResume instead of asking for the PIN.
                                            setTimePin(System.currentTimeMillis());
                }
                                    });

                                    fab_out.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            long actualTime = SystemClock.elapsedRealtime();
                                            if (actualTime - lastClick < 1000) {
                                                return;
                                            }
                                            lastClick = actualTime;
                                            Intent iex = new Intent(getApplicationContext(), OutActivity.class);
                                            iex.putExtra("pay", true);
                                            iex.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivityForResult(iex, REQUEST_OUT_CODE);
                                            fab_in.hide();
                                            fab_out.hide();
                                            setTimePin(System.currentTimeMillis());
                }
                                    });
                                }
                                // A drag choice made in ACTION_MOVE opens the matching add screen
                                // at once: addInPending picks InActivity with REQUEST_IN_CODE,
                                // otherwise OutActivity with REQUEST_OUT_CODE.
                                if (addInPending || addOutPending) {
                                    fab_in.hide();
                                    fab_out.hide();

                                    Intent iex = new Intent(getApplicationContext(), addInPending ? InActivity.class : OutActivity.class);

                                    iex.putExtra("pay", true);
                                    iex.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(iex, addInPending ? REQUEST_IN_CODE : REQUEST_OUT_CODE);
                                    setTimePin(System.currentTimeMillis());
                                } else
                                    if (longPress) {
                                        fab.show();
                                        fab.animate()
                                                .scaleX(1)
                                                .scaleY(1)
                                                .setDuration(300).start();
                                        f_gesture = false;
                                    }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Worked case: dragStartX 500 and touch at raw 560 give offset
                                // -60; at raw 700, x is 640 and the move is 140, inside the dead
                                // zone; at raw 720 it is 160, over 150, so the in side is chosen.
                                float x = motionEvent.getRawX();
                                x = x + dragOffsetX;
                                if (x - dragStartX > 150) {
                                    fab_in.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorIn)));
                                    fab_out.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));
                                    addInPending = true;
                                    addOutPending = false;
                                } else if (x - dragStartX <= -150) {
                                    addInPending = false;
                                    addOutPending = true;
                                    fab_out.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorOut)));
                                    fab_in.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));
                                } else {
                                    // Back inside the ±150 dead zone: the chosen button gets the
                                    // neutral tint again and the choice is dropped.
                                    if (addOutPending)
                                        fab_out.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));
                                    if (addInPending)
                                        fab_in.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorReport)));

                                    addInPending = false;
                                    addOutPending = false;
                                }
                                break;
                            default:
                                return false;
                        }
                        break;
                    default:
                        return false;
                }
                return true;

            }

        });

        // Navigation Drawer
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // Links the drawer to the toolbar's home button; syncState sets the indicator to the
            // drawer's current state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            // Passes the application context, so the shared helper keeps no reference to this
            // activity instance.
            dbh = get_dbh(this.getApplication().getApplicationContext());
            rv = findViewById(R.id.recyclerView);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);

        // specify an adapter
        adapter = new RecyclerViewAdapter(data, new OnItemClickListener() {
            @Override public void OnItemClick(mmItem mmItem) {
                Intent iex = new Intent(getApplicationContext(),
                        mmItem.isIn() ? InActivity.class : OutActivity.class);
                iex.putExtra("edit", mmItem.getID());
                iex.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(iex, mmItem.isIn() ? REQUEST_IN_CODE : REQUEST_OUT_CODE);
                setTimePin(System.currentTimeMillis());
            }
        }, rv);

        rv.setAdapter(adapter);
            DividerItemDecoration dvd = new DividerItemDecoration(this);
            rv.addItemDecoration(dvd);
            // A move duration of 0 makes rows that change place after a reload jump instead of
            // sliding.
            if (rv.getItemAnimator() != null)
                rv.getItemAnimator().setMoveDuration(0);

        // Paging: the adapter's scroll listener calls these near either end of the list; each sets
        // the loading flag, then loads 100 ms later on the main thread.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMoreDown() {
                // Skips a request while one is already queued, so fast scrolling can't stack
                // loads.
                if (adapter.loading) return;
                adapter.setLoading();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // fill_data_bottom extends the list at the end, remove_top trims the start
                        // back toward MAX_COUNT_LIST, then the flag is cleared and the whole list
                        // redrawn; onLoadMoreUp mirrors this at the top.
                        dbh.fill_data_bottom(data);
                        remove_top();
                        adapter.setLoaded();
                        adapter.notifyDataSetChanged();
                    }
                }, 100);
            }
            @Override
            public void onLoadMoreUp() {
                if (adapter.loading) return;
                adapter.setLoading();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dbh.fill_data_top(data);
                        remove_bottom();
                        adapter.setLoaded();
                        adapter.notifyDataSetChanged();
                    }
                }, 100);
            }
        });

        // Swipe
        ItemTouchHelper.SimpleCallback swipeToDismissTouchHelper = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Rows isCanDel rejects (headers, loading rows, rows already marked) get no swipe
                // directions, so they can't be swiped.
                if (!adapter.isCanDel(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                // Swiping only marks the row; it is deleted only if its remove button is pressed
                // before the 5 s mark runs out.
                adapter.add_for_remove(position);
                }

            @Override
            public void onChildDraw(Canvas screenC, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                                    float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // A holder no longer bound to an adapter row gets no drawing at all.
                if (viewHolder.getAdapterPosition() == -1)
                    return;

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // dX is negative for a left swipe, so right plus dX up to right spans the
                    // strip laid bare: with right at 1080 and dX of -200 the red area runs from
                    // 880 to 1080.
                    float width = Math.abs(dX);
                    Drawable deleteIcon = ContextCompat.getDrawable(MainActivity.this,
                            R.drawable.delete);
                    Drawable colorDrawableBackground = new ColorDrawable(Color.RED);
                    colorDrawableBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(),
                            itemView.getRight(), itemView.getBottom());
                    colorDrawableBackground.draw(screenC);

                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = deleteIcon.getIntrinsicWidth();
                    int intrinsicHeight = deleteIcon.getIntrinsicWidth();
                    // The icon sits half its width from the right edge and is centred vertically:
                    // with intrinsicWidth and intrinsicHeight of 48 and a row 120 high, it spans
                    // right minus 72 to right minus 24, starting 36 below the row's top.
                    int xMarkMargin = intrinsicWidth / 2;

                    int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                    int xMarkRight = itemView.getRight() - xMarkMargin;
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    deleteIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                    // Clipping to the red strip hides the part of the icon outside it, so the icon
                    // comes into view as the strip widens.
                    screenC.clipRect(colorDrawableBackground.getBounds());
                    // Draw the delete icon
                    deleteIcon.draw(screenC);
                }
                super.onChildDraw(screenC, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);
            }
        };

            // Database work runs off the main thread; the anchor is computed only when none exists
            // yet, and the view updates are posted back through handler.
            new Thread(new Runnable() {
                public void run() {
                    if (middle_id == null) {
                        select_dt = Calendar.getInstance().getTime();
                        middle_id = dbh.calc_middle_id(select_dt);
                    }

                    // инициализация
                    if (dbh.get_v_by_k("lang") == null) {
                        Locale lc = Locale.getDefault();
                        // An English default locale gives "en" and any other gives "ru"; storing
                        // "lang" afterwards makes init_lang run only once per database.
                        String dlang = Locale.ENGLISH.getLanguage().equals(lc.getLanguage()) ? "en" : "ru";
                        dbh.init_lang(dlang);
                        dbh.set_v_by_k("lang", dlang);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fill_data();
                            // The post can run after the activity has started finishing; views are
                            // then left alone.
                            if (!MainActivity.this.isFinishing()) {
                                adapter.notifyDataSetChanged();
                                scrollToDate(select_dt, false);
                            }
                        }
                    });
                }
            }).start();

            // Runs at once, without waiting for the startup thread.
            checkTips();
    }

    /**
     * Creates the helper on the first call; later calls return that same instance whatever context
     * they pass.
     */
    public static mmDB get_dbh(Context context) {
        if (dbh == null) {
            dbh = new mmDB(context);
        }
        return dbh;
    }

    /**
     * The PIN screen starts only when a PIN hash is stored; a RESULT_CANCELED from it closes this
     * activity in onActivityResult.
     */
    private void CheckPin() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref.getString("PIN", null) != null) {
            Intent iw = new Intent(getApplicationContext(), PinActivity.class);
            iw.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(iw, REQUEST_PIN_CODE);
        }
    }

    /**
     * The flag is written before the dialog is shown, so the tips open on their own only once even
     * if closed at once; the drawer's help item opens them again.
     */
    public void checkTips() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean showTips = pref.getBoolean(SHOW_TIPS_SWIPE, false);
        if (!showTips) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SHOW_TIPS_SWIPE, true);
            editor.apply();
            showTips();
        }
    }

    /**
     * Builds a title-less dialog with a transparent window from the swipe_tips layout; the close
     * button or a tap outside dismisses it.
     */
    private void showTips() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.swipe_tips);
        dialog.setCanceledOnTouchOutside(true);

        View imageClose = dialog.findViewById(R.id.btn_close);
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Showing a dialog for a finishing activity is skipped.
        if (!this.isFinishing())
            dialog.show();
    }

    /**
     * PIN timeout: with no stamp, lastTime is 0 and the check always runs; a stamp 90 s old only
     * refreshes it, while one 3 minutes old is past 1000*60*2 = 120000 ms and calls CheckPin.
     */
    @Override protected void onResume() {
        super.onResume();
        // Checking nav_blank keeps no earlier drawer choice shown as selected on return.
        navigationView.setCheckedItem(R.id.nav_blank);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastTime =  pref.getLong(KEY_TIME, 0);
        long actualTime = System.currentTimeMillis();
        if (actualTime > (lastTime + 1000 * 60 * 2))
            CheckPin();
        else
            setTimePin(System.currentTimeMillis());
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * The stamp is stored with apply(), which writes to disk in the background.
     */
    private void setTimePin(long pauseTime) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            ed.putLong(KEY_TIME, pauseTime);
            ed.apply();
        }
    }

    /**
     * d_cnt counts every element over the cap, but only records reduce it, so headers removed
     * along the way are free: with 3050 elements, rows are dropped from the front until 50 records
     * are gone.
     */
    public void remove_top() {
        int d_cnt = data.size() - MAX_COUNT_LIST;
        if (d_cnt > 0) {
            while (d_cnt > 0 && data.size() > 0) {
                baseItem elem = data.get(0);
                data.remove(0);
                if (elem instanceof mmItem)
                    d_cnt--;
            }
            if (data.size() > 0) {
                baseItem it = data.get(0);
                // If trimming left a record first, its date header was removed, so a new header
                // for that record's date is put back on top.
                if (it instanceof mmItem) {
                    // the date header precedes its items
                    data.add(0, new mmdtItem(((mmItem) it).getDttm()));
                }
            }
        }
    }

    /**
     * Same trimming from the end; afterwards a header left last has no records below it and is
     * removed, and only one such header is checked.
     */
    public void remove_bottom() {
        int d_cnt = data.size() - MAX_COUNT_LIST;
        if (d_cnt > 0) {
            while (d_cnt > 0 && data.size() > 0) {
                int p = data.size() - 1;
                baseItem elem = data.get(p);
                data.remove(p);
                if (elem instanceof mmItem)
                    d_cnt--;
            }

            int p = data.size() - 1;
            if (p >= 0) {
                baseItem it = data.get(p);
                if (it instanceof mmdtItem) {
                    data.remove(p);
                }
            }
        }
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is closed.
     */
    @Override public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else
            super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The calendar button uses the same 1 s lastClick window as the add buttons; the date
        // picker starts at today and its listener scrolls smoothly to the chosen day.
        if (id == R.id.action_cal) {
            long actualTime = SystemClock.elapsedRealtime();
            if (actualTime - lastClick > 1000) {
                lastClick = actualTime;

                Calendar cal = Calendar.getInstance();
                DatePickerDialog mDatePicker = new DatePickerDialog(MainActivity.this, date_PickerListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                mDatePicker.setCancelable(true);
                mDatePicker.setTitle(R.string.date_picker);
                mDatePicker.show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the header to show for dt, comparing dt2num values and assuming headers ascend:
     * headers 10, 20, 30 at positions 0, 3, 7 and a target of 25 give position 3; a target of 5,
     * below the first header, gives 0; a target of 35 matches nothing and gives data.size().
     */
    private void scrollToDate(Date dt, boolean smooth) {
        int ni = 0;
        int num_int = mmdtItem.dt2num(dt);
        boolean first = true;
        int lowPos = 0;
        int csrPos = -1;
        for (baseItem it : data) {
            if (it instanceof mmdtItem) {
                int num_int_dt = ((mmdtItem) it).getDtnum();
                if (first) {
                    first = false;
                    if (num_int < num_int_dt) {
                        csrPos = ni;
                        break;
                    }
                }
                if (num_int < num_int_dt) {
                    csrPos = lowPos;
                    break;
                }
                lowPos = ni;
            }
            ni++;
        }
        // no later date found: position after the last element
        if (csrPos < 0)
            csrPos = ni;
        LinearLayoutManager mLayoutManager = ((LinearLayoutManager) rv.getLayoutManager());
        // Jumps to the row first, so the smooth scroll that may follow starts close to it.
        mLayoutManager.scrollToPositionWithOffset(csrPos, 0);
        if (smooth)
            mLayoutManager.smoothScrollToPosition(rv, null, csrPos);
        else {
            // A position past the end is stepped back to the last row before the plain scroll.
            if (data.size() == csrPos && csrPos > 0)
                csrPos--;
            mLayoutManager.scrollToPosition(csrPos);
        }
    }

    /**
     * Each choice stamps the PIN time, opens its screen or dialog, then closes the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        setTimePin(System.currentTimeMillis());

        if (id == R.id.nav_cat_income) {
            Intent iex = new Intent(getApplicationContext(), CatInActivity.class);
            iex.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            iex.putExtra("isnotselect", true);
            // Category screens reuse the in and out request codes, so returning from them reloads
            // the list too.
            startActivityForResult(iex, REQUEST_IN_CODE);
        } else if (id == R.id.nav_cat_outcome) {
            Intent outintent = new Intent(getApplicationContext(), CatOutActivity.class);
            outintent.putExtra("isnotselect", true);
            outintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(outintent, REQUEST_OUT_CODE);
        } else if (id == R.id.nav_report) {
            Intent iex = new Intent(getApplicationContext(), ReportActivity.class);
            iex.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The report is started without a result, so returning from it doesn't reload the
            // list.
            startActivity(iex);
        } else if (id == R.id.nav_dump) {
            Intent iex = new Intent(getApplicationContext(), BackupActivity.class);
            iex.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(iex, REQUEST_BACKUP_CODE);
        } else if (id == R.id.nav_help) {
            showTips();
        } else if (id == R.id.nav_pin) {
            showDlgSetPin();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    
    /**
     * The PIN is saved for fingerprint unlock only when the sensor is READY; otherwise nothing is
     * written.
     */
    private void savePin(String pin){
        if(FingerHelper.isSensorStateAt(FingerHelper.mSensorState.READY, this)) {
            String encoded = FingerHelper.encode(pin);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PIN_FINGER", encoded).apply();
        }
    }

    /**
     * True when no PIN is stored or the current PIN has been typed correctly into the dialog's
     * old-PIN field.
     */
    private boolean valid_pin_old;

    /**
     * Builds the PIN dialog: the new PIN must be empty (to remove protection) or exactly 4
     * characters, and when a PIN already exists the old one must be typed first; the text watchers
     * keep the apply button and fingerprint switch in step with both fields.
     */
    void showDlgSetPin() {
        View v = getLayoutInflater().inflate(R.layout.activity_set_pin, null);
        valid_pin_old = false;

        final EditText edit_pin = v.findViewById(R.id.edit_pin);
        final EditText edit_pin_old = v.findViewById(R.id.edit_pin_old);

        final SwitchMaterial swFinger = v.findViewById(R.id.switchFinger);

        final AlertDialog.Builder alertadd = new AlertDialog.Builder(this, R.style.MMAlertDialogCustom);
        alertadd.setView(v).setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.str_protect_pin)
            .setMessage(R.string.str_pin_warn)
            .setPositiveButton(R.string.str_btn_apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (pref != null) {
                        SharedPreferences.Editor ed = pref.edit();
                        // Putting null removes the key, so an empty field turns protection off;
                        // otherwise the PinActivity.md5 hash of the PIN is stored.
                        ed.putString("PIN", edit_pin.getText().toString().length() == 0
                            ? null : PinActivity.md5(edit_pin.getText().toString()));
                        ed.apply();
                        int res_txt = edit_pin.getText().toString().length() == 0 ? R.string.str_pin_unset_ok : R.string.str_pin_set_ok;
                        Toast toast = Toast.makeText(MainActivity.this, res_txt, Toast.LENGTH_LONG);
                        toast.show();

                        // The fingerprint copy is saved only with a new PIN, the switch checked
                        // and API 23 or later; clearing the PIN or unchecking the switch removes
                        // PIN_FINGER.
                        if (edit_pin.getText().toString().length() != 0 && swFinger.isChecked()){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                if(swFinger.isChecked()) savePin(edit_pin.getText().toString());
                            }
                        } else {
                            ed.remove("PIN_FINGER").apply();
                        }
                    }
                    dialog.dismiss();
                    navigationView.setCheckedItem(R.id.nav_blank);
                }
            })
            .setNeutralButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    navigationView.setCheckedItem(R.id.nav_blank);
                }
            });

        final AlertDialog dlg = alertadd.create();
        edit_pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {

                // Example: 3 typed characters disable apply; 4 enable it when the old-PIN field is
                // hidden or confirmed; the button exists here because typing can only happen after
                // show().
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((s.length() == 0
                        || s.length() == 4) && (edit_pin_old.getVisibility() == View.GONE
                        || (edit_pin_old.getVisibility() == View.VISIBLE && valid_pin_old)));
                swFinger.setEnabled(s.length() == 4);
            }
        });
        edit_pin_old.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The old PIN is checked only at exactly 4 characters, by comparing its md5 with
                // the stored hash; any other length clears the match.
                if (s.length() == 4) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String pin_store = pref.getString("PIN", null);
                    valid_pin_old = pin_store != null && pin_store.equals(PinActivity.md5(s.toString()));
                } else
                    valid_pin_old = false;

                // This field only takes input while visible, so the rule reduces to needing
                // valid_pin_old directly.
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((edit_pin.getText().length() == 0
                        || edit_pin.getText().length() == 4) && valid_pin_old);
                swFinger.setEnabled(valid_pin_old && edit_pin.getText().length() == 4);
            }
        });

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no stored PIN the old-PIN field is hidden and its check counts as passed.
        if (pref == null || pref.getString("PIN", null) == null) {
            edit_pin_old.setVisibility(View.GONE);
            valid_pin_old = true;
        } else {
            edit_pin_old.setVisibility(View.VISIBLE);
            valid_pin_old = false;
        }

        // The fingerprint switch appears only on API 23 or later with a READY sensor, checked when
        // PIN_FINGER is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerHelper.isSensorStateAt(FingerHelper.mSensorState.READY, this)) {
            swFinger.setChecked(pref != null && pref.getString("PIN_FINGER", null) != null);
            swFinger.setVisibility(View.VISIBLE);
        } else {
            swFinger.setChecked(false);
            swFinger.setVisibility(View.GONE);
        }

        // The switch stays disabled until a 4-character new PIN has been typed.
        swFinger.setEnabled(false);

        if (!this.isFinishing()) {
            dlg.show();
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid_pin_old); // only after show!
        }
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A cancelled PIN screen closes the main screen; any other PIN result goes on to the
        // reload below.
        if (requestCode == REQUEST_PIN_CODE) {
            if (resultCode == RESULT_CANCELED) {
                // закрываем основную активность
                finish();
                return;
            }
        } else
        if (requestCode != REQUEST_OUT_CODE && requestCode != REQUEST_IN_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // The reload is posted to the main thread, so it runs after this callback returns. It
        // always resets the add buttons and clears f_gesture, so a gesture left half-finished when the
        // child screen opened cannot block the next one.
        handler.post(new Runnable() {
            @Override public void run() {

                // Inside this Runnable, data means the result Intent parameter, not the list
                // field; fill_data and try_scroll_to_id still use the list.
                fill_data();

                adapter.notifyDataSetChanged();

                fab_in.hide();
                fab_out.hide();
                // fab grows back after a 250 ms delay over 700 ms.
                fab.animate().scaleX(1).scaleY(1).setStartDelay(250).setDuration(700).start();

                f_gesture = false;

                // try scroll to last inserted
                if (data != null)
                    try_scroll_to_id(data.getStringExtra("id_pay"));
            }
        });
    }

    /**
     * Walks from the end toward the start looking for the record whose ID came back in the
     * "id_pay" extra; with no match above position 0 it stops at 0 and scrolls to the top.
     */
    private void try_scroll_to_id(String id) {
        if (id != null && data.size() != 0) {
            int ps = data.size() - 1;
            while (true) {
                if (ps > 0) {
                    baseItem tmp = data.get(ps);
                    if (tmp instanceof mmItem) {
                        if (((mmItem) tmp).getID().equals(id)) {
                            break;
                        }
                    }
                    ps--;
                }
                else break;
            }
            LinearLayoutManager llm = ((LinearLayoutManager) rv.getLayoutManager());
            llm.scrollToPosition(ps);
        }
    }

    /**
     * Holds the dbh lock while it refills: clearAllData empties the shared list and notifies, the
     * anchor is recomputed for select_dt, and dbh.fill_data refills the same list.
     */
    protected void fill_data() {
        synchronized (dbh) {
            try {
                adapter.clearAllData();
                middle_id = dbh.calc_middle_id(select_dt);
                dbh.fill_data(data, middle_id);
            } catch (Exception exc) {
                // the list stays as it is
            }
        }
    }

    // Adapter
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Codes returned by getItemViewType; VIEW_DEFAULT is used for an element of an unknown
         * class.
         */
        private final int VIEW_DT = 0, VIEW_ITEM = 1, VIEW_PROGRESS = 2, VIEW_DEFAULT = -1;

        private OnLoadMoreListener onLoadMoreListener;
        private List<baseItem> data;
        private OnItemClickListener listener;
        private int totalItemCount;
        private int lastVisibleItem, firstVisibleItem;
        /**
         * A load downward starts once the last visible row is within this many rows of the end.
         */
        private int visibleThreshold = 10;
        /**
         * Set by setLoading and cleared by setLoaded; while set, the scroll listener requests
         * nothing.
         */
        private boolean loading = false;

        /**
         * Keeps the caller's list object itself, so it sees the activity's changes; the paging
         * listener is added only for a LinearLayoutManager.
         */
        public RecyclerViewAdapter(List<baseItem> data_a, OnItemClickListener listener_a, RecyclerView recyclerView) {
            data = data_a;
            listener = listener_a;
            loading = false;
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                        if (!loading) {
                            // Downward case: 100 rows with row 90 last on screen gives 100 <= 90 +
                            // 10, so more rows load below; upward loading needs the very first row
                            // on screen.
                            if (dy > 0 && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (onLoadMoreListener != null)
                                    onLoadMoreListener.onLoadMoreDown();
                            } else if (dy < 0 && firstVisibleItem == 0) {
                                if (onLoadMoreListener != null)
                                    onLoadMoreListener.onLoadMoreUp();
                            }
                        }
                    }
                });
            }
        }

        public void setOnLoadMoreListener(OnLoadMoreListener lm) {
            onLoadMoreListener = lm;
        }

        public void setLoading(){
            loading = true;
        }

        public void setLoaded(){
            loading = false;
        }

        /**
         * Undo: clears the mark and drops the ID from pendings, so the posted timer later finds no
         * key and does nothing.
         */
        public void del_for_remove(int p) {
            baseItem del_it = data.get(p);
            if (del_it != null && del_it instanceof mmItem) {
                if (pendings.containsKey(((mmItem) del_it).getID())) {
                    ((mmItem)del_it).unsetForDel();
                    pendings.remove(((mmItem) del_it).getID());
                }
            }
        }

        /**
         * Marks a record for deletion and posts a Runnable that clears the mark after 5000 ms
         * unless undo or delete removed its ID first; a position now out of range, a header or an
         * already-marked record is ignored.
         */
        public void add_for_remove(final int p) {
            baseItem del_it = null;
            try {
                del_it = data.get(p);
            }
            catch (Exception exc) {
                // position is no longer valid
            }
            if (del_it != null && del_it instanceof mmItem &&
                    !((mmItem)del_it).isForDel()) {
                ((mmItem)del_it).setForDel();
                final baseItem item = del_it;
                Runnable pending = new Runnable() {
                    @Override
                    public void run() {
                        if (pendings.containsKey(((mmItem) item).getID())) {
                            ((mmItem)item).unsetForDel();
                            pendings.remove(((mmItem) item).getID());
                            // Redraws the row at the position it had when it was marked.
                            notifyItemChanged(p);
                        }
                    }
                };
                pendings.put(((mmItem) del_it).getID(), pending);
                handler.postDelayed(pending, 5000);
            }
        }

        /**
         * Row holder for a record: separate income and expense text views, a remove button and an
         * undo text, inside a SwipeLayout.
         */
        public class mmViewHolder extends RecyclerView.ViewHolder {

            public TextView txt_sum_in;
            public TextView txt_sum_out;
            public TextView txt_txt_in;
            public TextView txt_txt_out;
            public LinearLayout l_mm_in;
            public LinearLayout l_mm_out;
            public RelativeLayout l_for_remove;
            public ImageView btn_for_remove;
            public TextView btn_undo;

            private SwipeLayout swipeLayout;
            private View rightView;
            private LinearLayout centerLayout;

            OnItemClickListener listener;

            public mmViewHolder(View view) {
                super(view);
                swipeLayout = view.findViewById(R.id.swipe_layout);
                rightView = view.findViewById(R.id.right_view);
                txt_sum_in = view.findViewById(R.id.sum_in);
                txt_sum_out = view.findViewById(R.id.sum_out);
                txt_txt_in = view.findViewById(R.id.txt_in);
                txt_txt_out = view.findViewById(R.id.txt_out);
                l_mm_in = view.findViewById(R.id.l_mm_in);
                l_mm_out = view.findViewById(R.id.l_mm_out);
                l_for_remove = view.findViewById(R.id.l_for_remove);
                btn_for_remove = view.findViewById(R.id.btn_del_swiped);
                btn_undo = view.findViewById(R.id.btn_undo);
                centerLayout = view.findViewById(R.id.center_layout);
            }

            public void bind(final mmItem item, final OnItemClickListener listener) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                    }
                });
            }
        }

        /**
         * Holds the single text view of a date header row.
         */
        public class mmdtViewHolder extends RecyclerView.ViewHolder {
            public TextView txt_dt;
            public mmdtViewHolder(View v) {
                super(v);
                txt_dt = v.findViewById(R.id.dt_txt);
            }
        }

        /**
         * Holds the progress bar of a loading row.
         */
        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            public LoadingViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar);
            }
        }

        /**
         * Picks the row type from the element's class; anything else maps to VIEW_DEFAULT.
         */
        @Override public int getItemViewType(int position) {
            baseItem tmp_obj = data.get(position);
            if (tmp_obj instanceof mmdtItem)
                return VIEW_DT;
            else
            if (tmp_obj instanceof mmItem)
                return VIEW_ITEM;
            else
            if (tmp_obj instanceof loadingItem)
                return VIEW_PROGRESS;

            return VIEW_DEFAULT;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            switch (viewType) {
                case VIEW_ITEM:
                    View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_2, parent, false);
                    final mmViewHolder rvmm = new mmViewHolder(v2);
                    vh = rvmm;
                    rvmm.centerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            click_by_pos(rvmm.getAdapterPosition());
                        }
                    });
                    rvmm.btn_for_remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            delete_by_pos(rvmm.getAdapterPosition());
                        }
                    });
                    rvmm.btn_undo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            del_for_remove(rvmm.getAdapterPosition());
                            // After undo the swiped row animates back to its resting place.
                            rvmm.swipeLayout.animateReset();
                        }
                    });
                    final View.OnClickListener onRightViewClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rvmm.swipeLayout.animateReset();
                        }
                    };
                    if (rvmm.rightView != null) {
                        rvmm.rightView.setClickable(true);
                        rvmm.rightView.setOnClickListener(onRightViewClickListener);
                    }
                    //adding an event to the swipe listener
                    rvmm.swipeLayout.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {
                        @Override
                        public void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight) {
                        }
                        @Override
                        public void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                        }
                        @Override
                        public void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                            // Reaching the right sticky edge marks the row for deletion, as the
                            // swipe callback does.
                            adapter.add_for_remove(rvmm.getAdapterPosition());
                        }
                        @Override
                        public void onSwipeClampReached(SwipeLayout swipeLayout, boolean b) {
                        }
                    });
                    break;
                case VIEW_PROGRESS:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_progress, parent, false);
                    vh = new LoadingViewHolder(v);
                    break;
                // Covers VIEW_DT and VIEW_DEFAULT alike with the date header layout.
                default:
                    View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dt1, parent, false);
                    vh = new mmdtViewHolder(v1);
            }
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            baseItem tmp_obj = data.get(position);
            if (tmp_obj == null)
                return;
            if (tmp_obj instanceof mmdtItem) {
                mmdtItem mi = (mmdtItem)tmp_obj;
                ((mmdtViewHolder)holder).txt_dt.setText(mi.getDttmW());
            } else if (tmp_obj instanceof loadingItem) {

            } else if (tmp_obj instanceof mmItem) {
                mmItem mi = (mmItem)tmp_obj;
                mmViewHolder hd = (mmViewHolder)holder;
                // A non-empty getSrc() is appended after a comma: category "A" with source "B"
                // shows "A, B"; null or empty adds nothing.
                String postfix = (mi.getSrc() != null && !mi.getSrc().equals("")) ?
                        ", " + mi.getSrc() : "";
                if (mi.isIn()) {
                    hd.txt_sum_in.setText(mi.getSum());
                    hd.txt_txt_in.setText(mi.getCat_name() + postfix);
                    hd.txt_sum_in.setVisibility(View.VISIBLE);
                    hd.txt_txt_in.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the other side's space, so the two columns
                    // stay in place on every row.
                    hd.txt_sum_out.setVisibility(View.INVISIBLE);
                    hd.txt_txt_out.setVisibility(View.INVISIBLE);
                } else {
                    hd.txt_sum_out.setText(mi.getSum());
                    hd.txt_txt_out.setText(mi.getCat_name() + postfix);
                    hd.txt_sum_out.setVisibility(View.VISIBLE);
                    hd.txt_txt_out.setVisibility(View.VISIBLE);
                    hd.txt_sum_in.setVisibility(View.INVISIBLE);
                    hd.txt_txt_in.setVisibility(View.INVISIBLE);
                }
                hd.swipeLayout.reset();
            }

        }

        /**
         * Empties the list the activity shares, then tells the view that the data changed.
         */
        public void clearAllData() {
            int size = data.size();
            data.clear();
            notifyDataSetChanged();
            notifyItemRangeChanged(0, size);
        }

        /**
         * Only records open an edit screen; clicks on other rows do nothing.
         */
        private void click_by_pos(int pos) {
            baseItem mit = data.get(pos);
            if (mit != null && mit instanceof mmItem)
                listener.OnItemClick((mmItem) mit);
        }

        private void delete_by_pos(final int pos) {
            baseItem mit = data.get(pos);
            if (mit != null && mit instanceof mmItem)
                delete((mmItem) mit);
        }

        /**
         * The index is read before anything is removed; the record is then deleted from the
         * database, its pending mark dropped so the timer won't touch it, removed from the list,
         * and its date header removed too if it was the last record of that date.
         */
        private void delete(mmItem mit) {
            int ip = data.indexOf(mit);

            dbh.del_rec(mit.getID());

            if (pendings.containsKey(mit.getID()))
                pendings.remove(mit.getID());

            data.remove(ip);

            delEmptyDates(mit.getDttm());

            notifyItemRemoved(ip);
            notifyDataSetChanged();
        }

        /**
         * Finds the header for dttm and removes it unless a record of that date remains: for
         * [H(a), I(a), H(b), I(b)] with I(a) already gone, H(a) is found, H(b) ends the search,
         * and H(a) is removed.
         */
        public void delEmptyDates(String dttm) {
            mmdtItem dt_t = null;
            for (baseItem tmp : data) {
                if (tmp instanceof mmdtItem) {
                    if (((mmdtItem) tmp).getDttm().equals(dttm))
                        dt_t = (mmdtItem) tmp;
                    else
                    if (dt_t != null)
                        break;
                } if (tmp instanceof mmItem) {
                    // the date still has items: keep its header
                    if (((mmItem) tmp).getDttm().equals(dttm)) {
                        dt_t = null;
                        break;
                    }
                }
            }
            if (dt_t != null)
                data.remove(dt_t);
        }

        /**
         * False for rows that aren't records; otherwise the record's own deletion mark.
         */
        public Boolean isForDel(int pos) {
            Boolean res = false;
            baseItem mit = data.get(pos);
            if (mit != null && mit instanceof mmItem)
                res = ((mmItem)mit).isForDel();
            return res;
        }

        /**
         * Only unmarked records can be swiped; a position out of range is caught and gives false.
         */
        public Boolean isCanDel(int pos) {
            Boolean res = false;
            try {
                baseItem mit = data.get(pos);
                if (mit != null && mit instanceof mmItem && !((mmItem) mit).isForDel())
                    res = true;
            }
            catch (Exception exc) {
                res = false;
            }
            return res;
        }

        @Override public int getItemCount() {
            return data.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView r) {
            super.onAttachedToRecyclerView(r);
        }

    }

}
