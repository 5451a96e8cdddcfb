/*
 * Pairs a numeric id with a name; the constructor sets both.
 */
package com.valrovel.mymoney;

class cItem {
    public int id;
    public String name;
    cItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
