/*
 * Holds one payment mostly as strings for display, with its date parsed once in the constructor
 * and kept as a Date, a reformatted string and a day text. It also carries two deletion flags that
 * the setters move together: setForDel marks the item and clears the no-more flag, unsetForDel
 * unmarks it and sets the no-more flag, and unsetNoMoreForDel clears that flag alone.
 */
package com.valrovel.mymoney;

import java.util.Date;

class mmItem extends baseItem {
    private String id;
    private String sum;
    private String cat_id;
    private String cat_name;
    private Boolean f_in;
    private String dttm;
    private Date dt;
    private String sdt;
    private String day;
    private String comment;
    private String src;
    private int psort;

    private Boolean f_for_del;
    private Boolean f_nomore_for_del;

    /**
     * priority is stored as psort and read back through getPsort.
     */
    public mmItem(String id, String sum, String cat_id, String cat_name, String comment, String src, String dttm, Boolean f_in, int priority) {
        this.id = id;
        this.sum = sum;
        this.cat_id = cat_id;
        this.cat_name = cat_name;
        this.f_in = f_in;
        this.dttm = dttm;
        this.comment = comment;
        this.src = src;
        this.psort = priority;

        // If dttm does not parse, dt and sdt stay null and day becomes an empty string; the item
        // is still constructed.
        try {
            dt = MainActivity.sdf_dt.parse(dttm);
            sdt = MainActivity.sdf_dt.format(dt);
            day = MainActivity.sdf_day.format(dt);
        } catch (Exception e) {
            e.printStackTrace();
            day = "";
        }

        f_for_del = false;
        f_nomore_for_del = false;
    }

    @Override
    public String toString() {
        return sum + " -> " + cat_name + " @" + sdt;
    }
    public String getID() {
        return id;
    }
    public String getSum() {
        return sum;
    }
    public String getComment() { return comment; }
    public String getSrc() { return src; }
    public String getDay() {
        return day;
    }
    /**
     * Returns the reformatted date string, not the raw dttm passed in; it is null if parsing
     * failed.
     */
    public String getDttm() {
        return sdt;
    }
    public String getCat_name() {
        return cat_name;
    }
    public String getCat_id() {
        return cat_id;
    }
    public Boolean isIn() {
        return f_in;
    };
    public Boolean isOut() {
        return !f_in;
    };
    public Boolean isForDel() {
        return f_for_del;
    };
    public Boolean isNoMoreForDel() {
        return f_nomore_for_del;
    };
    public void setForDel() {
        f_for_del = true;
        f_nomore_for_del = false;
    };
    public void unsetNoMoreForDel() {
        f_nomore_for_del = false;
    }
    public void unsetForDel() {
        f_for_del = false;
        f_nomore_for_del = true;
    };
    public Date getDt() {
        return dt;
    };

    public int getPsort() { return psort; }
}
