package com.valrovel.mymoney;

/**
 * Tap, rename or delete on a category row.
 */
interface OnCatItemClickListener {
    void OnCatItemClick(CategoryItem item, int position);
}
