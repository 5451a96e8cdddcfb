package com.valrovel.mymoney;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Base of CatInActivity and CatOutActivity: the category list, its adapter and the one-time tip.
 */
public class CatActivity extends AppCompatActivity {

    public static final String SHOW_TIPS_CAT = "show_tips_cat";

    // isselect: opened to pick a category; isnotselect: opened from the drawer to manage them
    protected boolean isselect;
    protected boolean isnotselect;
    protected RecyclerView rv;
    protected CatRecyclerViewAdapter adapter;
    protected ArrayList<CategoryItem> data = new ArrayList<>();
    protected Handler h = new Handler();

    /**
     * Shows the tip on picking and editing categories once, as MainActivity.checkTips does.
     */
    public void checkTips() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!pref.getBoolean(SHOW_TIPS_CAT, false)) {
            pref.edit().putBoolean(SHOW_TIPS_CAT, true).apply();
            if (!isFinishing()) {
                new AlertDialog.Builder(this, R.style.MMAlertDialogCustom)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.str_title_category)
                        .setMessage(R.string.str_tips_cat)
                        .setPositiveButton(R.string.str_btn_ok, null)
                        .show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
