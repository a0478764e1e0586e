/*
 * Builds the settings list and acts on taps on its rows. onCreate fills a SettingsAdapter with
 * headers and rows in a fixed order, and onCreateView attaches it to the bound ListView with
 * handlers keyed on the SDSettingsPositions indices. Choice rows open a single-choice
 * MaterialDialog preselected from SettingsManager, and a choice updates the row's description and
 * writes the setting back. Other rows start SettingDetailActivity with a title extra or open a web
 * address from string resources, and a long press on the first switch row unhides a menu in the
 * adapter.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.util.SettingsManager;

/**
 * Settings View
 */

public class SettingFragment extends BaseFragment {

    /**
     * Set by ButterKnife.bind in onCreateView and null until then.
     */
    @BindView(R.id.list) ListView listView;

    /**
     * Takes no arguments, so the fragment carries no bundle.
     */
    public static SettingFragment getInstance() {
        SettingFragment fragment = new SettingFragment();

        return fragment;
    }

    /**
     * Created in onCreate rather than onCreateView, so the rows and any descriptions changed from
     * dialogs survive the view being destroyed and rebuilt while the fragment lives.
     */
    SettingsAdapter settingsAdapter;


    //View Positions
    public static class SDSettingsPositions {
        public final static int diaper_alarm__header = 0;
        public final static int diaper_alarm__vibrate_sound = 1;
        public final static int diaper_alarm__reminders_every = 2;

        public final static int wearable_disconnection__alarm_header = 3;
        public final static int wearable_disconnection__alarm_vibrate_sound = 4;

        public final static int general__header = 5;
        public final static int general__temperature_type = 6;
        public final static int general__check_data_every = 7;

        public final static int other__header = 8;
        public final static int other__help = 9;
        public final static int other__contact_us = 10;
        public final static int other__product_info = 11;
        public final static int other__goto_product = 12;
        public final static int other__warranty = 13;
        public final static int other__store = 14;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The adapter is filled once, here. Header rows carry Settings.UNKNOWN because they hold
        // no setting.
        settingsAdapter = new SettingsAdapter(getContext());

        //diaper alarm
        settingsAdapter.addHeader(new RowItem(getString(R.string.title_diaper_alert),"",0, SettingsManager.Settings.UNKNOWN));
        settingsAdapter.addItem(new RowItem(getString(R.string.vibrate_sound),"",1, SettingsManager.Settings.WetDiaperSoundAndVibrate), SettingsAdapter.ITEM_LAYOUT_SWITCH);
        // This fixed description stays until a dialog choice replaces it through setDesc; nothing
        // here reads the stored setting to build it.
        settingsAdapter.addItem(new RowItem(getString(R.string.text_reminders_every),"5分鐘",3, SettingsManager.Settings.TimeBetweenReminders), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);

        //wearable disconnection
        settingsAdapter.addHeader(new RowItem(getString(R.string.title_disconnection_alert),"",0, SettingsManager.Settings.UNKNOWN));
        settingsAdapter.addItem(new RowItem(getString(R.string.vibrate_sound),"",4, SettingsManager.Settings.LostConnectionSoundAndVibrate), SettingsAdapter.ITEM_LAYOUT_SWITCH);

        //general
        settingsAdapter.addHeader(new RowItem(getString(R.string.text_general),"",0, SettingsManager.Settings.UNKNOWN));
        settingsAdapter.addItem(new RowItem(getString(R.string.text_temperature_units),"攝氏",1, SettingsManager.Settings.TemperatureUnitType), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);

        String desc = "5秒";
        settingsAdapter.addItem(new RowItem(getString(R.string.check_data_every), desc, 3, SettingsManager.Settings.SensorDataRate), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);


        //other
        settingsAdapter.addHeader(new RowItem(getString(R.string.text_other),"",0, SettingsManager.Settings.UNKNOWN));
        // These rows also use Settings.UNKNOWN. The click switch handles them by position only,
        // opening pages or web addresses rather than dialogs.
        settingsAdapter.addItem(new RowItem(getString(R.string.text_help),"",1, SettingsManager.Settings.UNKNOWN), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);
        settingsAdapter.addItem(new RowItem(getString(R.string.text_contact_us),"",2, SettingsManager.Settings.UNKNOWN), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);
        settingsAdapter.addItem(new RowItem(getString(R.string.product_info),"",2, SettingsManager.Settings.UNKNOWN), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);

        settingsAdapter.addItem(new RowItem(getString(R.string.setting_text_to_product),"",2, SettingsManager.Settings.UNKNOWN), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);
        settingsAdapter.addItem(new RowItem(getString(R.string.setting_text_warranty),"",3, SettingsManager.Settings.UNKNOWN), SettingsAdapter.ITEM_LAYOUT_CHECKBOX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating with a null parent means the root's XML layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.setting_fragment, null);
        ButterKnife.bind(this, view);

        // The android.R.id.empty view, if the layout has one, is shown whenever the adapter
        // reports no rows.
        if (listView != null){
            listView.setEmptyView(view.findViewById(android.R.id.empty));
        }

        // The adapter is null only if onCreate did not run, and then no adapter or listeners are
        // set.
        if (settingsAdapter != null){
            listView.setAdapter(settingsAdapter);

            listView.getItemAtPosition(1);

            // toString needs a non-null item at position 1. With the rows from onCreate, that is
            // the first switch row.
            Log.d("", "onCreateView: " + listView.getItemAtPosition(1).toString());

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Only a long press on the diaper-alarm switch row (index 1) is handled: it
                    // unhides the adapter's hidden menu and redraws the list. Returning true marks
                    // the press as consumed.
                    if(position == SDSettingsPositions.diaper_alarm__vibrate_sound){
                        settingsAdapter.setHiddenMenu(false);

                        settingsAdapter.notifyDataSetChanged();

                        return true;
                    }

                    return false;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {

                    Intent it;

                    // Positions not listed, such as the headers and the switch rows, do nothing
                    // here.
                    switch(position){
                        case SDSettingsPositions.diaper_alarm__reminders_every:
                        {
                            // Pairs each dialog entry index with the stored reminder value: 0→1,
                            // 1→5, 2→10, 3→15. The inverse turns the stored value into the entry
                            // to preselect: a stored 10 gives index 2, the third entry of
                            // z_reminders_every_array, whose order must match these keys.
                            BiMap<Integer, Integer> map = HashBiMap.create();
                            map.put(0,1);
                            map.put(1,5);
                            map.put(2,10);
                            map.put(3,15);
                            int value = SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TimeBetweenReminders);
                            // The stored value must be one of the map's values. Any other value
                            // makes inverse().get return null, and unboxing it here throws
                            // NullPointerException.
                            int index = map.inverse().get(value);

                            // The dialog title is read from the tapped row's title view, so it
                            // shows the row's own label.
                            new MaterialDialog.Builder(getContext())
                                    .title(((TextView)view.findViewById(R.id.title)).getText().toString())
                                    .titleColor(getResources().getColor(R.color.colorPrimary))
                                    .items(R.array.z_reminders_every_array)
                                    .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                            // The row is fetched by its fixed index; the view
                                            // parameter of this callback hides the tapped row's
                                            // view.
                                            RowItem rowItem = (RowItem)settingsAdapter.getItem(SDSettingsPositions.diaper_alarm__reminders_every);

                                            // The description becomes the chosen entry's text,
                                            // which the list shows after notifyDataSetChanged
                                            // below.
                                            rowItem.setDesc(text.toString());

                                            settingsAdapter.setItem(SDSettingsPositions.diaper_alarm__reminders_every, rowItem);

                                            // which is the chosen entry index: choosing entry 3
                                            // stores 15.
                                            int timeBetweenReminders = map.get(which); //use the index to match back to the value

                                            SettingsManager.getInstance().setIntegerProperty(SettingsManager.Settings.TimeBetweenReminders, timeBetweenReminders);

                                            settingsAdapter.notifyDataSetChanged();

                                            return true;
                                        }
                                    })
                                    .positiveText(getString(R.string.text_finish))
                                    .negativeText(getString((R.string.text_cancel)))
                                    .show();

                            break;
                        }
                        case SDSettingsPositions.general__temperature_type:
                        {

                            // The temperature unit is stored as the entry index itself. The stored
                            // number therefore also serves as the preselected entry, and which is
                            // written back unchanged.
                            int index = SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.TemperatureUnitType);

                            new MaterialDialog.Builder(getContext())
                                    .title(((TextView)view.findViewById(R.id.title)).getText().toString())
                                    .titleColor(getResources().getColor(R.color.colorPrimary))
                                    .items(R.array.z_temperature_units)
                                    .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                            RowItem rowItem = (RowItem)settingsAdapter.getItem(SDSettingsPositions.general__temperature_type);

                                            rowItem.setDesc(text.toString());

                                            settingsAdapter.setItem(SDSettingsPositions.general__temperature_type, rowItem);

                                            SettingsManager.getInstance().setIntegerProperty(SettingsManager.Settings.TemperatureUnitType, which);

                                            settingsAdapter.notifyDataSetChanged();

                                            return true;
                                        }
                                    })
                                    .positiveText(getString(R.string.text_finish))
                                    .negativeText(getString((R.string.text_cancel)))
                                    .show();

                            break;
                        }
                        case SDSettingsPositions.general__check_data_every:
                        {
                            // In the hospital trial build the data rate cannot be changed. A long
                            // toast explains this, and the handler returns before any dialog is
                            // built.
                            if(SettingsManager.IS_HOSPITAL_TRIAL_VERSION){
                                Toast.makeText(view.getContext(), getString(R.string.msg_this_version_disabled), Toast.LENGTH_LONG).show();

                                return;
                            }

                            // The same index-to-value pairing as the reminders map, here for the
                            // sensor data rate: 0→3, 1→5, 2→10, 3→30, 4→60, 5→120. A stored 30
                            // preselects entry 3. The stored rate must be one of these values, or
                            // unboxing the inverse lookup throws.
                            BiMap<Integer, Integer> map = HashBiMap.create();
                            map.put(0,3);
                            map.put(1,5);
                            map.put(2,10);
                            map.put(3,30);
                            map.put(4,60);
                            map.put(5,120);
                            int value = SettingsManager.getInstance().getIntProperty(SettingsManager.Settings.SensorDataRate);
                            int index = map.inverse().get(value);

                            new MaterialDialog.Builder(getContext())
                                    .title(((TextView)view.findViewById(R.id.title)).getText().toString())
                                    .titleColor(getResources().getColor(R.color.colorPrimary))
                                    .items(R.array.z_update_frequency)
                                    .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                            RowItem rowItem = (RowItem)settingsAdapter.getItem(SDSettingsPositions.general__check_data_every);

                                            rowItem.setDesc(text.toString());

                                            settingsAdapter.setItem(SDSettingsPositions.general__check_data_every, rowItem);

                                            // Choosing entry 5 stores 120. The preference and the
                                            // row description change together.
                                            int sensorDataRate = map.get(which);

                                            SettingsManager.getInstance().setIntegerProperty(SettingsManager.Settings.SensorDataRate, sensorDataRate);

                                            settingsAdapter.notifyDataSetChanged();

                                            return true;
                                        }
                                    })
                                    .positiveText(getString(R.string.text_finish))
                                    .negativeText(getString((R.string.text_cancel)))
                                    .show();




                            break;
                        }
                        case SDSettingsPositions.other__help: {
                            // Help and product info both open SettingDetailActivity. That activity
                            // compares the TITLE extra with the product_info string to pick its
                            // fragment, so any other title gets the help page.
                            it = new Intent();
                            it.setClass(getActivity(), SettingDetailActivity.class);
                            it.putExtra("TITLE", getString(R.string.text_help));

                            getActivity().startActivity(it);

                            break;
                        }
                        case SDSettingsPositions.other__contact_us:
                        {

                            // ACTION_VIEW opens the setting_dev_website address in whatever app
                            // handles it. If no activity resolves the intent, startActivity throws
                            // ActivityNotFoundException.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setting_dev_website)));

                            startActivity(intent);

                            break;
                        }
                        case SDSettingsPositions.other__product_info: {

                            it = new Intent();
                            it.setClass(getActivity(), SettingDetailActivity.class);
                            it.putExtra("TITLE", getString(R.string.product_info));

                            getActivity().startActivity(it);

                            break;
                        }
                        case SDSettingsPositions.other__goto_product: {
                            // Goto-product and store both open setting_base_website, while
                            // warranty opens its own address.
                            it = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setting_base_website)));

                            startActivity(it);

                            break;
                        }
                        case SDSettingsPositions.other__warranty: {

                            it = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setting_base_website_warranty)));

                            startActivity(it);

                            break;
                        }
                        case SDSettingsPositions.other__store: {

                            it = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setting_base_website)));

                            startActivity(it);

                            break;
                        }
                    }
                }
            });
        }

        return view;
    }

}
