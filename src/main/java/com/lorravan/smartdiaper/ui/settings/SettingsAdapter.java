/*
 * Backs a settings list with two parallel lists, one of row items and one of the layout constant
 * each row uses, both appended together by addItem and addHeader. getView inflates one of three
 * row layouts by that constant, reuses recycled rows through a ViewHolder kept in the view's tag,
 * and then binds the row. Titles come from the RowItem, while descriptions and switch states are
 * read from SettingsManager and turned into display strings by the private converters. The row
 * background is picked last, from the item's own type code.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.settings.SettingFragment.SDSettingsPositions;
import com.lorravan.smartdiaper.util.SettingsManager;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {

    /**
     * Caches the views found once per inflated row. Only the fields for the inflated layout are
     * set and the rest stay null. itemLayout records which layout that was, and type is refreshed
     * on every bind.
     */
    private class ViewHolder {

        TextView txtTitle, txtDesc;
        SwitchCompat settingsRowSwitch;
        ImageView imgLogo;
        int itemLayout;
        int type;
    }

    /**
     * Index i here pairs with index i of mItemLayout, so the two lists must always grow together.
     */
    private ArrayList<RowItem> mData = new ArrayList<>();

    private ArrayList<Integer> mItemLayout = new ArrayList<>();

    private LayoutInflater mInflater;

    /**
     * These constants are also the ListView view types, so each must stay between 0 and
     * ITEM_LAYOUT_MAX_COUNT - 1.
     */
    public static final int ITEM_LAYOUT_HEADER = 0;
    public static final int ITEM_LAYOUT_CHECKBOX = 1;
    public static final int ITEM_LAYOUT_SWITCH = 2;


    /**
     * ListView requires every getItemViewType result to be below this count, so it must grow if a
     * layout constant is added.
     */
    public static final int ITEM_LAYOUT_MAX_COUNT = 3;
    Context context;
    private boolean hiddenMenu = true;

    public SettingsAdapter(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * layoutType should be one of the ITEM_LAYOUT_ constants, because getView only inflates a view
     * for those three.
     */
    public void addItem(final RowItem item, final int layoutType) {
        mData.add(item);
        mItemLayout.add(layoutType);
        notifyDataSetChanged();
    }

    public void addHeader(final RowItem header) {
        mData.add(header);
        mItemLayout.add(ITEM_LAYOUT_HEADER);
        notifyDataSetChanged();
    }

    public int getItemViewType(int position) {
        return mItemLayout.get(position);
    }

    /**
     * Returns the RowItem's own type code, which picks the background, not the layout type that
     * getItemViewType returns.
     */
    public int getType(int position) {
        return mData.get(position).getType();
    }

    public void setHiddenMenu(boolean hiddenMenu) {
        this.hiddenMenu = hiddenMenu;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows shift.
        return position;
    }

    /**
     * Only the row item is replaced; its layout type stays as first added, and nothing is redrawn
     * until notifyDataSetChanged runs.
     */
    public void setItem(int position, RowItem item) {
        mData.set(position, item);

    }

    @Override
    public int getViewTypeCount() {
        return ITEM_LAYOUT_MAX_COUNT;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        int rowType = getItemViewType(position);

        // ListView only hands back recycled views of the same view type, so a reused holder's
        // itemLayout matches rowType.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case ITEM_LAYOUT_HEADER:
                    convertView = mInflater.inflate(R.layout.setting_section_header, null);
                    holder.txtTitle = convertView.findViewById(R.id.textHeader);
                    holder.itemLayout = ITEM_LAYOUT_HEADER;
                    break;
                case ITEM_LAYOUT_CHECKBOX:
                    convertView = mInflater.inflate(R.layout.setting_section_item_base, null);
                    holder.txtTitle = convertView.findViewById(R.id.title);
                    holder.txtDesc = convertView.findViewById(R.id.desc);
                    holder.imgLogo = convertView.findViewById(R.id.logo);
                    holder.itemLayout = ITEM_LAYOUT_CHECKBOX;
                    break;
                case ITEM_LAYOUT_SWITCH:
                    convertView = mInflater.inflate(R.layout.setting_section_item_switch, null);
                    holder.txtTitle = convertView.findViewById(R.id.title);
                    holder.settingsRowSwitch = convertView.findViewById(R.id.settingsRowSwitch);
                    holder.itemLayout = ITEM_LAYOUT_SWITCH;
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.type = getType(position);
        final RowItem rowItem = (RowItem) getItem(position);
        switch (holder.itemLayout) {
            case ITEM_LAYOUT_HEADER:
                holder.txtTitle.setText(rowItem.getTitle());
                break;
            case ITEM_LAYOUT_CHECKBOX: {
                // Hidden first because a recycled view may still show the logo from the store row.
                holder.imgLogo.setVisibility(View.GONE);
                // The description is chosen by absolute list position against SDSettingsPositions,
                // so rows must be added in the order those constants expect.
                switch (position) {
                    case SDSettingsPositions.other__help:
                        holder.txtDesc.setText("");
                        break;
                    case SDSettingsPositions.other__store:
                        holder.imgLogo.setVisibility(View.VISIBLE);
                        holder.txtDesc.setText("");
                        break;
                    case SDSettingsPositions.diaper_alarm__reminders_every:
                        // A stored value of 10 is shown through item_min with 10, while an
                        // unlisted value such as 7 is shown as 1.
                        holder.txtDesc.setText(convertRemindersSPFtoString(SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TimeBetweenReminders)));
                        break;
                    case SDSettingsPositions.other__product_info:
                        holder.txtDesc.setText("");
                        break;
                    case SDSettingsPositions.other__contact_us:
                        holder.txtDesc.setText("");
                        break;
                    case SDSettingsPositions.other__goto_product:
                        holder.txtDesc.setText("");
                        break;
                    case SDSettingsPositions.general__temperature_type:
                        holder.txtDesc.setText(convertTemperatureSPFtoString(SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TemperatureUnitType)));
                        break;
                    case SDSettingsPositions.general__check_data_every:
                        holder.txtDesc.setText(convertFrequencySPFtoString(SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.SensorDataRate)));
                        break;
                    case SDSettingsPositions.other__warranty:
                        holder.txtDesc.setText("");
                        break;
                }
                holder.txtTitle.setText(rowItem.getTitle());
            }
            break;
            case ITEM_LAYOUT_SWITCH: {
                holder.txtTitle.setText(rowItem.getTitle());
                // The switch state is read from SettingsManager on each bind, so a recycled switch
                // shows this row's stored value.
                final boolean state = SettingsManager.getInstance().getBooleanProperty(rowItem.getSettingID());
                holder.settingsRowSwitch.setChecked(state);
                // setChecked runs before the listener is replaced, so each bind leaves a listener
                // that writes to this row's setting ID.
                holder.settingsRowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only a user press is saved, so the programmatic setChecked during
                        // binding never writes back to SettingsManager.
                        if (buttonView.isPressed()) {
                            SettingsManager.getInstance().setBooleanProperty(rowItem.getSettingID(), isChecked);
                        }
                    }
                });
            }
            break;
        }

        // Type 1, 2, 3 and 4 pick the top, middle, bottom and full-corner drawables; switch rows
        // of type 1 or 4 get their own variants, and any other type leaves the background as it
        // is.
        switch (holder.type) {
            case 1:
                if (holder.itemLayout == ITEM_LAYOUT_SWITCH) {
                    convertView.setBackgroundResource(R.drawable.list_item_top_corner_bg_click_disable);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_item_top_corner_bg);
                }
                break;
            case 3:
                convertView.setBackgroundResource(R.drawable.list_item_bottom_corner_bg);
                break;
            case 4:
                if (holder.itemLayout == ITEM_LAYOUT_SWITCH) {
                    convertView.setBackgroundResource(R.drawable.list_item_full_corner_bg_base);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_item_full_corner_bg);
                }
                break;
            case 2:
                convertView.setBackgroundResource(R.drawable.list_item_middle_corner_bg);
                break;
        }
        return convertView;
    }

    /**
     * Only 1, 5, 10 and 15 minutes are shown as stored; any other value is shown as 1 minute.
     */
    private String convertRemindersSPFtoString(int convertFrom) {
        switch (convertFrom) {
            case 1:
            case 5:
            case 10:
            case 15:
                return String.format(context.getResources().getString(R.string.item_min), convertFrom);
            default:
                return String.format(context.getResources().getString(R.string.item_min), 1);
        }
    }


    /**
     * 0 and any unknown value show Celsius, and only 1 shows Fahrenheit.
     */
    private String convertTemperatureSPFtoString(int convertFrom) {
        switch (convertFrom) {
            case 0:
                return context.getString(R.string.text_celsius);

            case 1:
                return context.getString(R.string.text_fahrenheit);

            default:
                return context.getString(R.string.text_celsius);
        }
    }

    /**
     * 3, 5, 10 and 30 are shown in seconds, 60 and 120 become 1 and 2 minutes, and anything else
     * falls back to 3 seconds, so 45 shows as 3 seconds.
     */
    private String convertFrequencySPFtoString(int convertFrom) {
        switch (convertFrom) {
            case 3:
            case 5:
            case 10:
            case 30:
                return String.format(context.getResources().getString(R.string.item_sec), convertFrom);
            case 60:
                return String.format(context.getResources().getString(R.string.item_min), 1);
            case 120:
                return String.format(context.getResources().getString(R.string.item_min), 2);
            default:
                return String.format(context.getResources().getString(R.string.item_sec), 3);
        }
    }
}
