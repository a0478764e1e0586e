/*
 * Backs a list of title/count rows: callers append RecordRowItem objects with addItem, which
 * refreshes the list, and getView fills a recycled row layout per position. The frequency only
 * picks the background striping, so it should be set before rows appear.
 */
package com.lorravan.smartdiaper.ui.record;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.util.EventsManager;

import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter {

    private ArrayList<RecordRowItem> mData = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Defaults to Daily, so rows stripe one by one unless setFrequency is called.
     */
    EventsManager.EventFrequencyType mFrequency = EventsManager.EventFrequencyType.Daily;

	Context context;

	public EventsManager.EventFrequencyType getFrequency(){
		return this.mFrequency;
	}

	public void setFrequency(EventsManager.EventFrequencyType freq){
		this.mFrequency = freq;
	}

	public RecordAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(final RecordRowItem item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public int getCount() {
		return mData.size();
	}

	public RecordRowItem getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The position serves as the id; since addItem only appends, an item keeps its id.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A null view means nothing to recycle, so a row is inflated and its text views cached in
		// a ViewHolder tag; a recycled row reuses the tag and skips the lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.record_section_item_base, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) view.findViewById(R.id.title);
			holder.txtCount = (TextView) view.findViewById(R.id.count);

			view.setTag(holder);
		}
		else{
			holder = (ViewHolder) view.getTag();
		}

		RecordRowItem rowItem = getItem(position);
		holder.txtTitle.setText(rowItem.getTitle());
		holder.txtCount.setText(rowItem.getCount());

		// Alternate row backgrounds: every row for daily, every pair of rows for weekly
		if(EventsManager.EventFrequencyType.Daily.equals(mFrequency)) {
			// Positions 0, 2, 4 are transparent, showing the list background, and
			// 1, 3, 5 white.
			if (position % 2 == 0)
				view.setBackgroundColor(Color.TRANSPARENT);
			else
				view.setBackgroundColor(Color.WHITE);
		}
		else if (EventsManager.EventFrequencyType.Weekly.equals(mFrequency)){
			// Weekly stripes in pairs: positions 0 and 1 transparent, 2 and 3 white, 4 and 5
			// transparent again. Any other frequency leaves the background as it was, which on a
			// recycled row is its last color.
			if(position % 4 == 0 || position % 4 == 1)
				view.setBackgroundColor(Color.TRANSPARENT);
			else
				view.setBackgroundColor(Color.WHITE);
		}
		
		return view;
	}

	private class ViewHolder {
		TextView txtTitle;
		TextView txtCount;
	}

}
