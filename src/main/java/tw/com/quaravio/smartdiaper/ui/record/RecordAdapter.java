/*
 * Feeds a ListView from an in-memory list of RecordRowItem rows, each drawn as a title text and a
 * count text. Rows are added only at the end, through addEntry, which also redraws the list.
 * getView reuses recycled row views through a ViewHolder kept in the view's tag. It stripes row
 * backgrounds according to the frequency set before drawing.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorravan.smartdiaper.R;

import java.util.ArrayList;

import com.lorravan.smartdiaper.ui.record.RecordRowItem;
import tw.com.quaravio.smartdiaper.util.EventLogger;

public class RecordAdapter extends BaseAdapter {
    private ArrayList<RecordRowItem> items;
    /**
     * Defaults to Daily. setFrequency does not redraw the list, so a change shows only when rows
     * are next drawn.
     */
    EventLogger.EventFrequency frequency = EventLogger.EventFrequency.Daily;
    Context context;

    private LayoutInflater inflater;

    public RecordAdapter(Context context) {
        super();
        this.context = context;
        items = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public RecordRowItem getEntry(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1.
        return items.get(position);
    }

    public void addEntry(RecordRowItem item) {
        items.add(item);
        // Tells the attached list to redraw, so each added row appears without a separate refresh
        // call.
        notifyDataSetChanged();
    }

    public void setFrequency(EventLogger.EventFrequency frequency) {
        this.frequency = frequency;
    }

    private class ViewHolder {
        TextView titleView;
        TextView countView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; since rows are only appended, a row keeps the same id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        // A null convertView means no recycled row is available: inflate one and cache its two
        // text views in the tag, so later reuse skips findViewById.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.record_section_item_base, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.countView = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecordRowItem item = getEntry(position);
        holder.titleView.setText(item.getTitle());
        holder.countView.setText(item.getCount());

        // Daily rows alternate one by one: even positions are transparent and odd ones white, so 0
        // is transparent, 1 white, 2 transparent. With any other frequency a recycled row keeps
        // whatever background it had.
        if (EventLogger.EventFrequency.Daily.equals(frequency)) {
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
        } else if (EventLogger.EventFrequency.Weekly.equals(frequency)) {
            // Weekly rows stripe in pairs: positions 0 and 1 are transparent, 2 and 3 white, and 4
            // and 5 transparent again.
            if ((position % 4 == 0) || (position % 4 == 1)) {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
        }
        return convertView;
    }
}
