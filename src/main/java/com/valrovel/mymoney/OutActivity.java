package com.valrovel.mymoney;

/**
 * The form of one outcome record (f_in 0).
 */
public class OutActivity extends PayActivity {
    public OutActivity() {
        super(0, CatOutActivity.class, R.string.str_title_out);
    }
}
