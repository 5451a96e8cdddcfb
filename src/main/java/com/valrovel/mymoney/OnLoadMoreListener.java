package com.valrovel.mymoney;

/**
 * Asks for more records when the journal is scrolled to its end (down) or its start (up).
 */
interface OnLoadMoreListener {
    void onLoadMoreDown();
    void onLoadMoreUp();
}
