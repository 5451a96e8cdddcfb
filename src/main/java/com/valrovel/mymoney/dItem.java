package com.valrovel.mymoney;

class dItem {
    public int y;
    public int m;
    public int month_num;
    public int f_in;
    public double sum;

    /**
     * The argument order differs from the field order: monthNum goes to month_num, year to y and
     * month to m.
     */
    dItem(int monthNum, int year, int month, int f_in, double sum) {
        this.f_in = f_in;
        this.sum = sum;
        this.y = year;
        this.m = month;
        this.month_num = monthNum;
    }
}
