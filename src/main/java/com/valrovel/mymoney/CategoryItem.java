/*
 * Holds one category's id, name, lang and whether it can be deleted; the adapter hides a row's
 * option button when can_del is false, and only the four-argument constructor sets can_del.
 */
package com.valrovel.mymoney;

class CategoryItem {
    String id;
    String category;
    String lang;
    boolean can_del;

    public CategoryItem() {
    }

    public  CategoryItem(String id, String category, String lang, boolean can_del){
        this.id = id;
        this.category = category;
        this.lang = lang;
        this.can_del = can_del;
    }

    public String getID() {
        return this.id;
    }
    public String getCategory() {
        return this.category;
    }
    public String getLang() {
        return this.lang;
    }
    public boolean isCan_del() {
        return can_del;
    }

    public void setID(String id) {
        this.id = id;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public void setLang(String lang) {
        this.lang = lang;
    }
}
