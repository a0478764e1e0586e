/*
 * ListView adapter for the rows of the sensor scan screen. Each row is a RowItem stored with a
 * layout code in two parallel lists, and addItem appends to both and refreshes the list. getView
 * inflates the base row layout, caches its title view in a ViewHolder tag for reuse, and fills in
 * the title. It then picks a rounded-corner background from the RowItem type.
 */
package com.lorravan.smartdiaper.ui.sensor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorravan.smartdiaper.R;

import java.util.ArrayList;

public class SensorScannAdapter extends BaseAdapter {

    private ArrayList<RowItem> mData = new ArrayList<RowItem>();

    /**
     * Indexed in step with mData; addItem is the only method shown that adds to either list.
     */
    private ArrayList<Integer> mItemLayout = new ArrayList<Integer>();

    public static final int ITEM_LAYOUT_BASE = 0;
    /**
     * Android expects each item view type to lie from 0 to getViewTypeCount() − 1, so with a count
     * of 1 only ITEM_LAYOUT_BASE fits.
     */
    public static final int ITEM_LAYOUT_MAX_COUNT = 1;


    private LayoutInflater mInflater;

    Context context;

    public SensorScannAdapter(Context context) {
        this.context = context;
        mInflater =(LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(RowItem item, int itemLayout){
        mData.add(item);
        mItemLayout.add(itemLayout);
        notifyDataSetChanged();
    }

    public int getItemViewType(int position){
        return mItemLayout.get(position);
    }

    public int getType(int position){
        return mData.get(position).getType();
    }

    @Override
    public int getViewTypeCount(){
        return ITEM_LAYOUT_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is its position, so ids shift when rows are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        int itemLayout = getItemViewType(position);
        // A row view is inflated only when there is none to recycle. In both branches holder.type
        // is refreshed, because a recycled view may now show a different item.
        if(view == null){
            holder = new ViewHolder();
            holder.type = getType(position);

            switch (itemLayout){
                case ITEM_LAYOUT_BASE:
                    view = mInflater.inflate(R.layout.sensor_scann_section_item_base, null);
                    holder.txtTitle = (TextView) view.findViewById(R.id.title);
                    holder.itemLayout = ITEM_LAYOUT_BASE;
                    break;
            }
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
            holder.type = getType(position);
        }

        RowItem item = (RowItem) getItem(position);

            switch (holder.itemLayout){
                case ITEM_LAYOUT_BASE:
                    holder.txtTitle.setText(item.getTitle());
                    break;

            }

        // Rounded corners depend on the row's place in its section
        switch (holder.type) {
            // Type 1 gets the top background, 2 middle, 3 bottom and 4 the fully rounded one. Any
            // other type keeps whatever background the recycled view already had.
            case 1 : view.setBackgroundResource(R.drawable.list_item_top_corner_bg); break;
            case 2 : view.setBackgroundResource(R.drawable.list_item_middle_corner_bg); break;
            case 3 : view.setBackgroundResource(R.drawable.list_item_bottom_corner_bg); break;
            case 4 : view.setBackgroundResource(R.drawable.list_item_full_corner_bg); break;
        }
        
        return view;
    }

    /**
     * Stored as the row view's tag, so a recycled view brings back its title view and layout code
     * without another lookup.
     */
    private class ViewHolder{
            TextView txtTitle;
        int type;
        int itemLayout;
    }
}
