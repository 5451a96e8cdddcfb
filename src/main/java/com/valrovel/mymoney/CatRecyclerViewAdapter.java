/*
 * Binds a list of CategoryItem to rows that show the category name and an option button. Row taps,
 * and the edit and delete choices in each row's popup menu, are forwarded to listeners supplied by
 * the caller. The list is held by reference, so the caller changes it and then calls
 * notifyDataSetChanged. row_selected marks the row whose menu is open so it is drawn grey.
 * is_action tells the popup's dismiss handler whether a menu choice already took care of the
 * reset.
 */
package com.valrovel.mymoney;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

public class CatRecyclerViewAdapter
        extends RecyclerView.Adapter<CatRecyclerViewAdapter.mmViewHolder> {
    protected Activity activity;
    private List<CategoryItem> data;
    /**
     * Adapter position of the row whose popup is open, or -1 for none.
     */
    private int row_selected;
    private OnCatItemClickListener clickListener;
    private OnCatItemClickListener listenerdel;
    private OnCatItemClickListener listeneredit;
    /**
     * Set when a popup entry was chosen, so the dismiss handler leaves row_selected and redrawing
     * to the chosen action.
     */
    private boolean is_action;
    // Provide a suitable constructor (depends on the kind of dataset)
    public CatRecyclerViewAdapter(List<CategoryItem> myDataset, OnCatItemClickListener clickListener, OnCatItemClickListener listeneredit, OnCatItemClickListener listenerdel) {
        // The same list object is kept, so the caller's later clear and refill show up here after
        // a notify; note the edit listener is the third argument and delete the fourth.
        data = myDataset;
        this.clickListener = clickListener;
        this.listenerdel = listenerdel;
        this.listeneredit = listeneredit;
        row_selected = -1;
        is_action = false;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class mmViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_category;
        public ImageButton btn_option;
        public LinearLayout linearLayout;
        public mmViewHolder(View itemView) {
            super(itemView);
            txt_category = itemView.findViewById(R.id.txt_category);
            btn_option = itemView.findViewById(R.id.btn_option);
            linearLayout = itemView.findViewById(R.id.ll_layout);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public mmViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_cat, parent, false);
        mmViewHolder vh = new mmViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(mmViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final CategoryItem item = data.get(position);

        holder.txt_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the one captured at bind time; notifyDataSetChanged rebinds the rows
                // and refreshes it.
                clickListener.OnCatItemClick(item, position);
            }
        });
        holder.txt_category.setText(item.getCategory());
        // The option button is hidden when there is neither an edit nor a delete listener, or when
        // the item cannot be deleted, so such an item cannot be renamed either. INVISIBLE keeps
        // its space so the names line up, and the listener is cleared because a recycled holder
        // would otherwise keep the last item's handler.
        if ((listeneredit == null && listenerdel == null)|| !item.isCan_del()) {
            holder.btn_option.setVisibility(View.INVISIBLE);
            holder.btn_option.setOnClickListener(null);
        } else {
            holder.btn_option.setVisibility(View.VISIBLE);
            holder.btn_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    is_action = false;
                    // Marks this row; the redraw after popup.show paints it light grey while the
                    // menu is open.
                    row_selected = position;
                    PopupMenu popup = new PopupMenu(view.getContext(), view);
                    popup.inflate(R.menu.cat_menu);
                    // An entry whose listener was not given is not offered.
                    popup.getMenu().findItem(R.id.cat_menu_edit).setVisible(listeneredit != null);
                    popup.getMenu().findItem(R.id.cat_menu_del).setVisible(listenerdel != null);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == R.id.cat_menu_del) {
                                // is_action is set before the listener runs and row_selected is
                                // reset after it, so the dismiss handler skips its own reset and
                                // the caller's redraw clears the grey.
                                is_action = true;
                                listenerdel.OnCatItemClick(item, position);
                                row_selected = -1;
                            }
                            else if (menuItem.getItemId() == R.id.cat_menu_edit) {
                                is_action = true;
                                listeneredit.OnCatItemClick(item, position);
                                row_selected = -1;
                            }
                            return false;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu popupMenu) {
                            // Closed without a choice: clear the mark and redraw to remove the
                            // grey.
                            if (!is_action) {
                                row_selected = -1;
                                notifyDataSetChanged();
                            }
                        }
                    });
                    popup.show();
                    notifyDataSetChanged();
                }
            });
        }
        // With row_selected at 2, only the row bound at position 2 is light grey; every other row
        // is white, and every row is white when it is -1.
        holder.linearLayout.setBackgroundColor(row_selected ==position ? Color.LTGRAY : Color.WHITE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Renames the first item whose id equals id, in the list only; with no match nothing changes.
     * It does not redraw, so the caller must notify the adapter.
     */
    public void setCategory_byID(String id, String name){
        Iterator<CategoryItem> itr = data.iterator();
        while (itr.hasNext()) {
            CategoryItem ci = itr.next();
            if (ci.getID().equals(id)) {
                ci.setCategory(name);
                break;
            }
        }
    }
}
