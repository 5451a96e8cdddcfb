/*
 * Hosts three report pages in a ViewPager with tabs and keeps in public fields the date range they
 * share. onCreate sets the defaults before any page is made: the end is now, and two begin values
 * come from formatting now with sdf_dt_1m and sdf_dt_1y. Each value is kept as text and as a Date.
 * Selecting a page makes it reread these fields through updateParams.
 */
package com.valrovel.mymoney;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.util.Date;

/**
 * Three report pages (sums, dynamics, debts) over the date range held here, which the pages read
 * and change.
 */
public class ReportActivity extends AppCompatActivity {

    /**
     * At start each Date is parsed from its text twin, so the two forms agree.
     */
    public Date date_begin, date_end, date_begin_1y;
    public String dt_begin, dt_end, dt_begin_1y;

    private final int[] titles = new int[]{R.string.str_rep_sum, R.string.str_rep_dyn, R.string.str_rep_dolg};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are filled before super.onCreate, so the range exists before any page is created,
        // including pages restored there.
        Date now = new Date();
        date_end = now;
        dt_end = MainActivity.sdf_dt.format(now);
        dt_begin = MainActivity.sdf_dt_1m.format(now);
        dt_begin_1y = MainActivity.sdf_dt_1y.format(now);
        // The begin Dates come from parsing the formatted text. On a ParseException both fall back
        // to now, which leaves a range from now to now.
        try {
            date_begin = MainActivity.sdf_dt.parse(dt_begin);
            date_begin_1y = MainActivity.sdf_dt.parse(dt_begin_1y);
        } catch (ParseException e) {
            date_begin = now;
            date_begin_1y = now;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = findViewById(R.id.toolbar_report);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.nav_report));
        }

        final ViewPager pager = findViewById(R.id.pager);
        // A limit of two keeps all three pages alive at once.
        pager.setOffscreenPageLimit(titles.length - 1);
        // Only the visible page is resumed; the others stay created but not resumed.
        final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return new ReportSumFragment();
                // Position 2, or any other, gives the debts page.
                return position == 1 ? new ReportDynFragment() : new ReportDolgFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        };
        pager.setAdapter(adapter);
        // Every page from getItem must implement updateParams, or the cast below throws
        // ClassCastException.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The shown page takes the dates another page may have changed. All pages are
                // kept (offscreen limit), so instantiateItem finds this one rather than making it.
                ((updateParams) adapter.instantiateItem(pager, position)).UpdateParams();
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        // The tab labels come from getPageTitle.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
