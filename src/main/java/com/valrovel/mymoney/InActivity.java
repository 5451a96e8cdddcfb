package com.valrovel.mymoney;

/**
 * The form of one income record (f_in 1).
 */
public class InActivity extends PayActivity {
    public InActivity() {
        super(1, CatInActivity.class, R.string.str_title_in);
    }
}
