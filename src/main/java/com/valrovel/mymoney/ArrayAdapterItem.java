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
    private List<cItem> d;
    private final LayoutInflater inflater;
    private final int ResId;

    public ArrayAdapterItem(Context context, int ResId, List<cItem> list) {
        super(context, ResId, list);
        inflater = ((Activity) context).getLayoutInflater();
        this.d = list;
        this.ResId = ResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(ResId, parent, false);
        }
        TextView name = v.findViewById(R.id.txt_name);

        cItem ci = d.get(position);
        if (ci != null) {
            name.setText(ci.name);
        }
        return v;
    }
}
