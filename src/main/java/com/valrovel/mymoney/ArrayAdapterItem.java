/*
 * Supplies list rows for cItem entries, each showing only the item's name in the txt_name view of
 * the row layout given at construction. getView reuses a recycled row when one is passed in and
 * inflates a new one otherwise.
 */
package com.valrovel.mymoney;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class ArrayAdapterItem extends ArrayAdapter<cItem> {
    private List<cItem> list;
    private final LayoutInflater inflater;
    private final int resId;

    public ArrayAdapterItem(Context context, int resId, List<cItem> list) {
        super(context, resId, list);
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        inflater = ((Activity) context).getLayoutInflater();
        this.list = list;
        this.resId = resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(resId, parent, false);
        }
        TextView name = v.findViewById(R.id.txt_name);

        cItem ci = list.get(position);
        if (ci != null) {
            name.setText(ci.name);
        }
        return v;
    }
}
