package com.valrovel.mymoney;

/**
 * Tap on a record row of the journal.
 */
interface OnItemClickListener {
    void OnItemClick(mmItem item);
}
