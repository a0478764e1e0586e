/*
 * Builds a settings list from RowItems, each added with a view type: 0 header, 1 row with
 * description, 2 switch row. items and itemTypes are parallel lists that grow together. getView
 * inflates the matching layout only for new rows and keeps the widgets in a RowHolder tag. It then
 * fills text from the item and from settings values chosen by list position, and picks a
 * background from the item's corner type. While hiddenMenu is true, which is the default, getCount
 * leaves off the last two entries.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.content.Context;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorravan.smartdiaper.R;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.ui.settings.RowItem;

public class SettingsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    Context context;

    private ArrayList<RowItem> items;
    /**
     * View type for each item, at the same index as in items. addHeader stores 0 and addItem
     * stores the given type, which must be 0, 1 or 2 to match getViewTypeCount.
     */
    private ArrayList<Integer> itemTypes;
    /**
     * Starts true, so a new adapter hides its last two items. setHiddenMenu only changes the flag
     * and does not itself notify the list.
     */
    private boolean hiddenMenu;

    /**
     * Widget references cached as the row view's tag. Only the fields for its viewType are set;
     * for example, toggle stays null on header rows.
     */
    private class RowHolder {
        ImageView logo;
        TextView title;
        TextView desc;
        SwitchCompat toggle;

        /**
         * Background shape taken from the item's getType: 1 top, 2 middle, 3 bottom, 4 fully
         * rounded.
         */
        int corner;
        int viewType;
    }

    public SettingsAdapter(Context context) {
        items = new ArrayList<>();
        itemTypes = new ArrayList<>();
        hiddenMenu = true;

        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shows only the reminder gaps of 1, 5, 10 or 15 minutes. Any other stored value is displayed
     * as 1 minute; for example, 20 gives the item_min text filled with 1.
     */
    private String formatMinutes(int value) {
        switch (value) {
            case 1:
            case 5:
            case 10:
            case 15:
                return String.format(context.getResources().getString(R.string.item_min), value);
            default:
                return String.format(context.getResources().getString(R.string.item_min), 1);
        }
    }

    /**
     * Maps 0 to Celsius and 1 to Fahrenheit, and any other value falls back to Celsius.
     */
    private String formatTemperatureUnit(int value) {
        String ret;
        switch (value) {
            case 0:
                ret = context.getString(R.string.Celsius);
                break;
            case 1:
                ret = context.getString(R.string.Fahrenheit);
                break;
            default:
                ret = context.getString(R.string.Celsius);
                break;
        }
        return ret;
    }

    /**
     * Values are in seconds. 3, 5, 10 and 30 are shown as seconds, 60 and 120 become 1 and 2
     * minutes, and anything else is shown as 3 seconds.
     */
    private String formatSampleRate(int value) {
        switch (value) {
            case 3:
            case 5:
            case 10:
            case 30:
                return String.format(context.getResources().getString(R.string.item_sec), value);
            case 60:
                return String.format(context.getResources().getString(R.string.item_min), 1);
            case 120:
                return String.format(context.getResources().getString(R.string.item_min), 2);
            default:
                return String.format(context.getResources().getString(R.string.item_sec), 3);
        }
    }

    /**
     * Returns the item's corner type, not its view type.
     */
    public int getRowType(int position){
        return items.get(position).getType();
    }

    /**
     * Replaces only the item; its itemTypes entry stays, so the new item is drawn with the old
     * view type.
     */
    public void setItem(int position, RowItem item) {
        items.set(position, item);
    }

    public void addHeader(RowItem item) {
        items.add(item);
        itemTypes.add(0);
        notifyDataSetChanged();
    }

    public void addItem(final RowItem item, int itemType) {
        items.add(item);
        itemTypes.add(itemType);
        notifyDataSetChanged();
    }
    public void setHiddenMenu(boolean hiddenMenu) {
        this.hiddenMenu = hiddenMenu;
    }

    public boolean isHiddenMenu() {
        return this.hiddenMenu;
    }

    /**
     * While hiddenMenu is set, the last two added items are not counted, so rows meant to be
     * hidden must be added last.
     */
    @Override
    public int getCount() {
        // the last two items are hidden while the flag is set
        if (isHiddenMenu())
            return items.size() - 2;
        else
            return items.size();
    }


    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The position doubles as the id, so an item's id changes if rows before it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int index) {
        return itemTypes.get(index);
    }

    /**
     * Must be one more than the largest type passed to addItem, because ListView keeps one recycle
     * pool per view type.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        final RowHolder holder;
        int type = getItemViewType(position);
        // A row is inflated only when the list passes no recycled view. Because getItemViewType
        // separates the layouts, a recycled view already carries a holder of the same view type.
        if (convertView == null) {
            holder = new RowHolder();

            switch (type) {
                case 0:
                    rowView = inflater.inflate(R.layout.setting_section_header, null);
                    holder.title = (TextView) rowView.findViewById(R.id.textHeader);
                    holder.viewType = 0;
                    break;
                case 1:
                    rowView = inflater.inflate(R.layout.setting_section_item_base, null);
                    holder.title = (TextView) rowView.findViewById(R.id.title);
                    holder.desc = (TextView) rowView.findViewById(R.id.desc);
                    holder.logo = (ImageView) rowView.findViewById(R.id.logo);
                    holder.viewType = 1;
                    break;
                case 2:
                    rowView = inflater.inflate(R.layout.setting_section_item_switch, null);
                    holder.title = (TextView) rowView.findViewById(R.id.title);
                    holder.toggle = (SwitchCompat) rowView.findViewById(R.id.settingsRowSwitch);
                    holder.viewType = 2;
                    break;
                default:
                    rowView = null;
                    break;
            }

            // The holder goes in the tag so later reuse of this view skips the findViewById
            // lookups.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (RowHolder) convertView.getTag();
        }
        // The corner is read again on every bind because a recycled view can land at a position
        // with a different corner type.
        holder.corner = getRowType(position);

        final RowItem item = (RowItem) getItem(position);
        switch (holder.viewType) {
            case 0:
                holder.title.setText(item.getTitle());
                break;
            case 2:
                holder.title.setText(item.getTitle());
                boolean enable = com.lorravan.smartdiaper.util.SettingsManager.getInstance().getBooleanProperty(item.getSettingID());
                // setChecked runs before the new listener is attached, so it fires the previous
                // item's listener. The isPressed check in that listener keeps this programmatic
                // change from being written.
                holder.toggle.setChecked(enable);
                // The listener is replaced on every bind because a recycled switch may have
                // belonged to another setting.
                holder.toggle.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // only user-initiated changes are stored
                                if (buttonView.isPressed())
                                {
                                    com.lorravan.smartdiaper.util.SettingsManager.getInstance().setBooleanProperty(
                                            item.getSettingID(), isChecked);
                                }
                            }
                        });
                break;
            case 1:

                // The logo is hidden first and shown again only for position 12, so a recycled row
                // does not keep a visible logo.
                holder.logo.setVisibility(View.GONE);
                // The description is chosen by list position, not by item, so rows must be added
                // in the order assumed here. Position 2 is the reminder interval, 6 the
                // temperature unit and 7 the sample rate; 9 to 12 are blank, and 12 also shows the
                // logo.
                switch (position) {
                    case 2:
                        int v = SettingsManager.getInstance().
                                getIntSetting(SettingsManager.SettingKey.TimeBetweenReminders);
                        holder.desc.setText(formatMinutes(v));
                        break;
                    case 9:
                    case 10:
                    case 11:
                        holder.desc.setText("");
                        break;
                    case 12:
                        holder.logo.setVisibility(View.VISIBLE);
                        holder.desc.setText("");
                        break;
                    case 6:
                        v = SettingsManager.getInstance().
                                getIntSetting(SettingsManager.SettingKey.TemperatureUnitType);
                        holder.desc.setText(formatTemperatureUnit(v));
                        break;
                    case 7:
                        v = SettingsManager.getInstance().
                                getIntSetting(SettingsManager.SettingKey.SensorDataRate);
                        holder.desc.setText(formatSampleRate(v));
                        break;
                }
                holder.title.setText(item.getTitle());
                break;
        }

        // 1 = top, 2 = middle, 3 = bottom, 4 = full rounded corners
        switch (holder.corner) {
            // Switch rows use their own drawables for full and top corners. Bottom and middle rows
            // use one drawable for every view type.
            case 4:
                if (holder.viewType == 2) {
                    rowView.setBackgroundResource(R.drawable.list_item_full_corner_bg_base);
                } else
                    rowView.setBackgroundResource(R.drawable.list_item_full_corner_bg);
                break;
            case 1:
                if (holder.viewType == 2) {
                    rowView.setBackgroundResource(R.drawable.list_item_top_corner_bg_click_disable);
                } else {
                    rowView.setBackgroundResource(R.drawable.list_item_top_corner_bg);
                }
                break;
            case 3:
                rowView.setBackgroundResource(R.drawable.list_item_bottom_corner_bg);
                break;
            case 2:
                rowView.setBackgroundResource(R.drawable.list_item_middle_corner_bg);
                break;
        }
        return rowView;
    }
}
