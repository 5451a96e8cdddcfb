/*
 * Holds one date. From the dttm string it derives a Date, a reformatted string, a day text, a
 * second formatted string and an integer form, each through a MainActivity format.
 */
package com.valrovel.mymoney;

import java.util.Date;

class mmdtItem extends baseItem {
    private String dttm;
    private Date dt;
    private String sdt;
    private String day;
    private String sdtw;
    private int dtnum;

    public mmdtItem(String dttm) {
        this.dttm = dttm;

        // If parsing fails, only day is set (to empty); dt, sdt and sdtw stay null and dtnum stays
        // 0.
        try {
            dt = MainActivity.sdf_dt.parse(dttm);
            sdt = MainActivity.sdf_dt.format(dt);
            day = MainActivity.sdf_day.format(dt);
            sdtw = MainActivity.sdf_dt_w.format(dt);
            dtnum = dt2num(dt);
        } catch (Exception e) {
            e.printStackTrace();
            day = "";
        }
    }

    @Override
    public String toString() {
        return day + " @ " + sdt;
    }
    public String getDay() {
        return day;
    }
    public Date getDt() {
        return dt;
    }
    public String getDttm() {
        return sdt;
    }
    public String getDttmW() {
        return sdtw;
    }
    public int getDtnum() {
        return dtnum;
    }
    /**
     * Formats the date with sdf_dt_num and parses the result as an int, throwing
     * NumberFormatException if that text is not a plain integer.
     */
    public static int dt2num(Date indt) {
        return Integer.parseInt(MainActivity.sdf_dt_num.format(indt));
    }
}
