/*
 * Plain record of a flag, a category id, a source string and a sum, all public and set together by
 * the constructor.
 */
package com.valrovel.mymoney;

class dolgItem {
    public int f_in;
    public int cat_id;
    public String src;

    public double sum;
    public dolgItem(int f_in, int cat_id, String src, double sum) {
        this.f_in = f_in;
        this.cat_id = cat_id;
        this.src = src;
        this.sum = sum;

    }
}
