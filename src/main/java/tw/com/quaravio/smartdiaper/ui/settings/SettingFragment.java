/*
 * Builds the settings list in onCreate and wires its taps in onCreateView. onCreate fills a
 * SettingsAdapter with headers and rows in a fixed order, and the click switch relies on that
 * order: each case is a list position, and each choice dialog writes its result back into the row
 * at that same adapter index. Value rows open a single-choice dialog that preselects the stored
 * setting, saves the chosen value through SettingsManager and refreshes the list. Other rows open
 * SettingDetailActivity or a web page.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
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

import tw.com.quaravio.smartdiaper.util.SettingsManager;
import com.lorravan.smartdiaper.ui.settings.RowItem;
import com.lorravan.smartdiaper.util.SettingsManager.Settings;

/**
 * 類別說明：
 * Setting頁面的Fragment
 */
public class SettingFragment extends Fragment {

    /**
     * This field is set by ButterKnife.bind in onCreateView and stays null until then.
     */
    @BindView(R.id.list)
    ListView listView;

    /**
     * The adapter is created and filled in onCreate, which the fragment lifecycle runs before
     * onCreateView, so the list gets a filled adapter when its view is built.
     */
    SettingsAdapter adapter;

    /**
     * Creates the fragment with no arguments, because all of its content comes from onCreate.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the fragment manager attaches the returned
        // view.
        View rootView = inflater.inflate(R.layout.setting_fragment, null);
        ButterKnife.bind(this, rootView);

        if (listView != null) {
            // The ListView shows the android.R.id.empty view whenever it has no adapter or the
            // adapter has no rows.
            listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        }

        // Both listeners are attached only when an adapter exists, because the handlers read and
        // update it.
        if (adapter != null) {
            listView.setAdapter(adapter);
            // Position 1 is read only for the debug log below.
            Object item = listView.getItemAtPosition(1);

            Log.d("", "onCreateView: " + item.toString());

            // A long press on position 1 shows the hidden rows and redraws the list. Returning true
            // consumes the press; other positions return false and are not consumed.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    boolean ret = false;
                    switch (position) {
                        case 1:
                            adapter.setHiddenMenu(false);
                            adapter.notifyDataSetChanged();
                            ret = true;
                            break;
                    }

                    return ret;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Each case number is a list position, counted in the order onCreate adds
                    // entries with headers included. Inside the dialogs, getItem and setItem use
                    // the same index, so a case number and its index must change together.
                    switch (position) {
                        case 2: {
                            // list index -> reminder interval
                            final BiMap<Integer, Integer> options = HashBiMap.create();
                            options.put(0, 1);
                            options.put(1, 5);
                            options.put(2, 10);
                            options.put(3, 15);

                            // The stored minutes are mapped back to a list index to preselect the
                            // dialog entry. For example, a stored value of 15 gives index 3.
                            int index = SettingsManager.getInstance()
                                    .getIntSetting(SettingsManager.SettingKey.TimeBetweenReminders);
                            index = options.inverse().get(index);

                            // The tapped row's own title text becomes the dialog title.
                            TextView textView = (TextView) view.findViewById(R.id.title);
                            new MaterialDialog.Builder(getContext()).
                                    title(textView.getText().toString()).
                                    titleColor(getResources().getColor(R.color.colorPrimary)).
                                    items(R.array.reminders_every).
                                    itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            // which is the picked entry and text is its label. The
                                            // label becomes the row description, so the row shows
                                            // the choice without reading the setting again.
                                            RowItem item = (RowItem) adapter.getItem(2);
                                            item.setDesc(text.toString());
                                            adapter.setItem(2, item);

                                            // Save setting
                                            int minutes = options.get(which);
                                            // The minute value is saved, not the index. For
                                            // example, picking entry 1 stores 5.
                                            SettingsManager.getInstance().
                                                    setIntSetting(SettingsManager.SettingKey.TimeBetweenReminders, minutes);

                                            // Redraws the list so the new description appears.
                                            adapter.notifyDataSetChanged();
                                            // Returning true accepts the selection in the dialog.
                                            return true;
                                        }
                                    }
                                    ).
                                    positiveText(getString(R.string.ROF_fC_Q7l_normalTitle)).
                                    negativeText(getString(R.string.Cancel)).
                                    show();
                        }
                        break;

                        case 6: {
                            // Unlike the other two dialogs, the temperature unit is stored as the
                            // list index itself. It preselects directly, and which is saved
                            // unchanged, so the entry order of R.array.temperature_units defines
                            // the stored values.
                            int index = SettingsManager.getInstance()
                                    .getIntSetting(SettingsManager.SettingKey.TemperatureUnitType);

                            TextView textView = (TextView) view.findViewById(R.id.title);
                            new MaterialDialog.Builder(getContext()).
                                    title(textView.getText().toString()).
                                    titleColor(getResources().getColor(R.color.colorPrimary)).
                                    items(R.array.temperature_units).
                                    itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            RowItem item = (RowItem) adapter.getItem(6);
                                            item.setDesc(text.toString());
                                            adapter.setItem(6, item);

                                            // Save setting
                                            SettingsManager.getInstance().
                                                    setIntSetting(SettingsManager.SettingKey.TemperatureUnitType, which);

                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                    ).
                                    positiveText(getString(R.string.ROF_fC_Q7l_normalTitle)).
                                    negativeText(getString(R.string.Cancel)).
                                    show();
                        }
                        break;

                        case 7: {
                            // While SettingsManager.debugEnabled is set, this row only shows a
                            // toast. The rate dialog opens only when the flag is clear.
                            if (SettingsManager.debugEnabled) {
                                Toast.makeText(view.getContext(), getString(R.string.this_setting_is_disabled_in_this_version_of_the_app), Toast.LENGTH_LONG).show();
                            } else {
                                // list index -> sensor data rate
                                final BiMap<Integer, Integer> options = HashBiMap.create();
                                options.put(0, 3);
                                options.put(1, 5);
                                options.put(2, 10);
                                options.put(3, 30);
                                options.put(4, 60);
                                options.put(5, 120);

                                // The stored seconds are mapped back to a list index. For example,
                                // a stored value of 30 gives index 3, and a value of 3 gives index
                                // 0.
                                int index = SettingsManager.getInstance()
                                        .getIntSetting(SettingsManager.SettingKey.SensorDataRate);
                                index = options.inverse().get(index);

                                TextView textView = (TextView) view.findViewById(R.id.title);
                                new MaterialDialog.Builder(getContext()).
                                        title(textView.getText().toString()).
                                        titleColor(getResources().getColor(R.color.colorPrimary)).
                                        items(R.array.update_frequency).
                                        itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                // As with the reminder row, the picked label becomes
                                                // this row's description.
                                                RowItem item = (RowItem) adapter.getItem(7);
                                                item.setDesc(text.toString());
                                                adapter.setItem(7, item);

                                                // Save setting
                                                Integer seconds = options.get(which);
                                                // The seconds value is saved. For example, entry 4
                                                // stores 60 and entry 5 stores 120.
                                                SettingsManager.getInstance().
                                                        setIntSetting(SettingsManager.SettingKey.SensorDataRate, seconds);

                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                        ).
                                        positiveText(getString(R.string.ROF_fC_Q7l_normalTitle)).
                                        negativeText(getString(R.string.Cancel)).
                                        show();
                            }
                        }
                        break;

                        case 9: {
                            // Opens SettingDetailActivity with this row's string as TITLE. That
                            // activity shows SettingProductInfoFragment only when TITLE equals the
                            // product_info string, and SettingHelpFragment otherwise.
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), SettingDetailActivity.class);
                            intent.putExtra("TITLE", getString(R.string._1qe_NT_bme_text));
                            getActivity().startActivity(intent);
                        }
                        break;

                        case 10: {
                            Uri uri = Uri.parse("http://www.company.example/company/index.php/en/2013-09-16-14-46-25/menu-contact-us-en");
                            // The address goes to whatever app handles ACTION_VIEW. startActivity
                            // throws ActivityNotFoundException when no app does.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        break;

                        case 11: {
                            // Passes the product_info string, which SettingDetailActivity compares
                            // its title against to show SettingProductInfoFragment.
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), SettingDetailActivity.class);
                            intent.putExtra("TITLE", getString(R.string.product_info));
                            getActivity().startActivity(intent);
                        }
                        break;

                        case 12: {
                            Uri uri = Uri.parse("http://www.company.example");
                            // Like position 10, this hands a web address to the app that handles
                            // ACTION_VIEW.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }

        // The view is returned even without an adapter, in which case the list shows its empty
        // view.
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of the add calls below sets every list position used by the click switch,
        // headers included. For example, the first header, the wet-diaper row and the reminder row
        // are positions 0, 1 and 2, so inserting or moving an entry shifts every case after it.
        adapter = new SettingsAdapter(getContext());

        // Headers use indent 0 and Settings.UNKNOWN. Rows that only open a page also use
        // UNKNOWN, since they store no setting.
        adapter.addHeader(new RowItem(getString(R.string.L6f_rb_vYV_headerTitle),
                "",
                0,
                Settings.UNKNOWN));

        // This is position 1, the target of the long press in onCreateView.
        adapter.addItem(new RowItem(getString(R.string.Ygs_Al_Hwb_text),
                "",
                1,
                Settings.WetDiaperSoundAndVibrate), 2);

        // The description here is only starting text, and a pick in the position 2 dialog replaces
        // it.
        adapter.addItem(new RowItem(getString(R.string.FQs_Bi_YeD_text),
                "5分鐘",
                3,
                Settings.TimeBetweenReminders), 1);

        adapter.addHeader(new RowItem(getString(R.string.RyS_AH_jFC_headerTitle),
                "",
                0,
                Settings.UNKNOWN));

        // Position 4 has no case in the click switch.
        adapter.addItem(new RowItem(getString(R.string.Ygs_Al_Hwb_text),
                "",
                4,
                Settings.LostConnectionSoundAndVibrate), 2);

        adapter.addHeader(new RowItem(getString(R.string.RAM_tZ_QyZ_headerTitle),
                "",
                0,
                Settings.UNKNOWN));

        // Position 6. The starting description is replaced by the label picked in the temperature
        // dialog.
        adapter.addItem(new RowItem(getString(R.string.bdS_tk_qPs_text),
                "攝氏",
                1,
                Settings.TemperatureUnitType), 1);

        // Position 7. The starting description is replaced by the label picked in the rate dialog.
        adapter.addItem(new RowItem(getString(R.string.check_data_every),
                "5秒",
                3,
                Settings.SensorDataRate), 1);

        adapter.addHeader(new RowItem(getString(R.string.zdC_mk_A3y_headerTitle),
                "",
                0,
                Settings.UNKNOWN));

        // Position 9 opens SettingDetailActivity with this same string as its title.
        adapter.addItem(new RowItem(getString(R.string._1qe_NT_bme_text),
                "",
                1,
                Settings.UNKNOWN), 1);

        // Position 10 opens a web page.
        adapter.addItem(new RowItem(getString(R.string.Stf_rO_aNp_accessibilityLabel),
                "",
                2,
                Settings.UNKNOWN), 1);

        // Position 11 opens SettingDetailActivity on the product information page.
        adapter.addItem(new RowItem(getString(R.string.product_info),
                "",
                2,
                Settings.UNKNOWN), 1);

        // Position 12 opens a web page.
        adapter.addItem(new RowItem(getString(R.string.kOo_DD_yYZ_text),
                "",
                3,
                Settings.UNKNOWN), 1);

        // Position 13 has no case in the click switch.
        adapter.addItem(new RowItem(getString(R.string.hoP_CX_cFL_text),
                "",
                3,
                Settings.DemoMode), 2);

        // Position 14 has a literal, untranslated title and no case in the click switch.
        adapter.addItem(new RowItem("Debug algo",
                "",
                3,
                Settings.DebugAlgorithm), 2);
    }
}
