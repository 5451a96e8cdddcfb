/*
 * Shows a mixed list of date header rows and money entry rows in a RecyclerView, all read from one
 * list of baseItem that the caller passes in and this adapter then edits in place. getItemViewType
 * picks the row kind, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * it. Removal takes two steps: add_for_remove flags an entry and rebinds it so its delete overlay
 * shows, then a tap on the overlay's button calls delete, which drops the entry from the list.
 */
package com.valrovel.mymoney;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public  class RecyclerViewAdapter1 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so clearAllData and delete also change the caller's list.
     */
    private List<baseItem> data;

    /**
     * Row kind codes returned by getItemViewType; an item that is neither a header nor an entry
     * gets VIEW_DEFAULT.
     */
    private final int VIEW_DT = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_DEFAULT = -1;


    public RecyclerViewAdapter1(List<baseItem> data)
    {
        this.data = data;
    }


    public void add_for_remove(int position)
    {
        // Only entry items can be flagged; headers and null slots are ignored, and an entry that
        // is already flagged is not rebound again.
        baseItem wi = data.get(position);
        if ((wi!=null)&&(wi instanceof mmItem)) {
            if (!((mmItem) wi).isForDel()){
                ((mmItem) wi).setForDel();
                notifyItemChanged(position);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        baseItem wi = data.get(position);
        if (wi instanceof mmdtItem)
        {
            return VIEW_DT;
        }
        else if (wi instanceof mmItem) {
            return VIEW_ITEM;
        }
        return VIEW_DEFAULT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Any type other than VIEW_ITEM, VIEW_DEFAULT included, gets the date header layout and
        // holder.
        if (viewType!=VIEW_ITEM)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.list_item_dt, parent, false);
            vh = new mmdtViewHolder(v);
        }
        else{
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.list_item_1, parent, false);
            vh = new mmViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        baseItem wi = data.get(position);
        // A null slot returns early, so the recycled holder keeps showing whatever it showed
        // before.
        if (wi == null)
        {
            return;
        }

        if (wi instanceof mmdtItem){
            mmdtItem wdt = (mmdtItem)wi;
            mmdtViewHolder wh = (mmdtViewHolder)holder;
            wh.txt_dt.setText( wdt.getDttmW() );
            return;
        }

        mmItem wiItem = (mmItem)wi;
        mmViewHolder wiHolder = (mmViewHolder)holder;

        // A flagged entry only shows the overlay and wires its button; its sum and text views are
        // not refreshed in this branch.
        if (wiItem.isForDel()) {
            wiHolder.l_for_remove.setVisibility(View.VISIBLE);

            // The listener captures the item itself rather than the position, so delete still
            // finds it after earlier rows have been removed and positions have shifted.
            wiHolder.btn_for_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete (wiItem);
                }
            });
        }
        else
        {
            wiHolder.l_for_remove.setVisibility(View.GONE);

            String ss = wiItem.getCat_name();
                // The source suffix is added only when the source is non-null and non-empty; for
                // example, category Food with source Shop shows Food, Shop, and with an empty
                // source it shows just Food.
                String sSrc = "";
                if (wiItem.getSrc() != null)
                    if (!wiItem.getSrc().equals(""))
                        sSrc = ", " + wiItem.getSrc();

                // Income fills the in column and outgo fills the out column; the other column is
                // made INVISIBLE, not GONE, so it still takes up its space and both columns stay
                // in place.
                if (wiItem.isIn()) {
                    wiHolder.txt_sum_in.setText(wiItem.getSum());
                    wiHolder.txt_txt_in.setText(ss + sSrc);

                    wiHolder.txt_sum_in.setVisibility(View.VISIBLE);
                    wiHolder.txt_txt_in.setVisibility(View.VISIBLE);

                    wiHolder.txt_sum_out.setVisibility(View.INVISIBLE);
                    wiHolder.txt_txt_out.setVisibility(View.INVISIBLE);
                } else {
                    wiHolder.txt_sum_out.setText(wiItem.getSum());
                    wiHolder.txt_txt_out.setText(ss + sSrc);

                    wiHolder.txt_sum_out.setVisibility(View.VISIBLE);
                    wiHolder.txt_txt_out.setVisibility(View.VISIBLE);

                    wiHolder.txt_sum_in.setVisibility(View.INVISIBLE);
                    wiHolder.txt_txt_in.setVisibility(View.INVISIBLE);
                }

        }



    }

    public void clearAllData()
    {
        // The size is read before clear, because afterwards it is zero; then both a full refresh
        // and a range change for the old rows are sent.
        int oSize = data.size();

        data.clear();
        notifyDataSetChanged();
        notifyItemRangeChanged(0, oSize);
    }
    private void delete(mmItem mm)
    {
        // The item is looked up with indexOf, which uses equals, so the position is the one
        // current at click time, not at bind time.
        int pos = data.indexOf(mm);
        data.remove(pos);
        this.notifyItemRemoved(pos);
    }

    public Boolean isForDel(int position)
    {
        // Headers and null slots report false.
        Boolean res = false;
        baseItem wi = data.get(position);
        if ((wi!=null)&&(wi instanceof mmItem)){
            res =  ((mmItem) wi).isForDel();
        }
        return  res;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the views of one entry row, looked up once when the row is created.
     */
    public static class mmViewHolder extends RecyclerView.ViewHolder{
        public TextView txt_sum_in;
        public TextView txt_sum_out;

        public TextView txt_txt_in;
        public TextView txt_txt_out;

        public LinearLayout l_mm_in;
        public LinearLayout l_mm_out;

        public RelativeLayout l_for_remove;
        public ImageView btn_for_remove;

        public mmViewHolder(View itemView){
            super(itemView);
            txt_sum_in = itemView.findViewById(R.id.sum_in);
            txt_sum_out = itemView.findViewById(R.id.sum_out);

            txt_txt_in = itemView.findViewById(R.id.txt_in);
            txt_txt_out = itemView.findViewById(R.id.txt_out);

            l_mm_in = itemView.findViewById(R.id.l_mm_in);
            l_mm_out = itemView.findViewById(R.id.l_mm_out);

            l_for_remove = itemView.findViewById(R.id.l_for_remove);

            btn_for_remove = itemView.findViewById(R.id.btn_del_swiped);
        }
    }

    /**
     * Holds the views of one date header row.
     */
    public static class mmdtViewHolder extends RecyclerView.ViewHolder{
        public TextView txt_dt;
        public RelativeLayout l_dt;

        public mmdtViewHolder(View itemView){
            super(itemView);
            txt_dt = itemView.findViewById(R.id.dt_txt);
            l_dt = itemView.findViewById(R.id.l_dt);
        }
    }



    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
