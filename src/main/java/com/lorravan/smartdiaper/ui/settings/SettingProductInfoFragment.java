/*
 * Fills the product-info page. It shows a version label that depends on the hospital-trial flag,
 * the build time from BuildConfig formatted in UTC, and two credit lines built from HTML. Taps on
 * the two credit views open web pages through the @OnClick handlers, which ButterKnife.bind wires
 * up in onCreateView.
 */
package com.lorravan.smartdiaper.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.BuildConfig;
import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.BaseFragment;
import com.lorravan.smartdiaper.util.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SettingProductInfoFragment extends BaseFragment {
    @BindView(R.id.appVersionField)
    TextView versionTextView;

    @BindView(R.id.appLastBuiltField)
    TextView lastBuiltView;

    @BindView(R.id.websiteLayout)
    LinearLayout websiteLayout;

    @BindView(R.id.resellerLayout)
    LinearLayout resellerLayout;

    static public String TAG = "SettingHelpFragment";

    /**
     * Bound to the alarm_music_link view. It opens its fixed address with ACTION_VIEW, and
     * startActivity throws if no app can handle it.
     */
    @OnClick(R.id.alarm_music_link)
    public void onAlarmMusicLinkClick(View view) {
        Uri uri = Uri.parse("https://soundcloud.com/sample-artist-a/tracks");
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(it);
    }

    @OnClick(R.id.disconnect_music_link)
    public void onDisconnectMusicLinkClick(View view) {
        Uri uri = Uri.parse("https://soundcloud.com/sample-artist-b/milk");
        Intent it = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(it);
    }

    public static SettingProductInfoFragment newInstance() {
        SettingProductInfoFragment fragment = new SettingProductInfoFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Binding must run before the bound text views are used below; until then they are null.
        View view = inflater.inflate(R.layout.setting_product_info_fragment, null);
        ButterKnife.bind(this, view);

        // The label depends only on the static trial flag in SettingsManager, not on BuildConfig.
        if(SettingsManager.IS_HOSPITAL_TRIAL_VERSION) {
            versionTextView.setText("Hospital Testing 1.2.3");
        }
        else{
            versionTextView.setText("1.2.3");
        }

        Log.d("SplashActivity", "onCreate: " + getActivity().getBaseContext().getResources().getConfiguration().locale.toString());

        // buildTime is formatted as month abbreviation, day, year, 24-hour time and zone. The zone
        // is fixed to UTC so the time does not shift with the device's zone, while the month name
        // still follows the default locale.
        Date buildTime = BuildConfig.buildTime;
        SimpleDateFormat lastBuiltDateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss z");
        lastBuiltDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String lastBuiltDateString = lastBuiltDateFormat.format(buildTime);
        lastBuiltView.setText(lastBuiltDateString);

        // fromHtml parses the anchor into styled link text, which replaces whatever text the
        // layout gave these views.
        Spanned disconnect_text = Html.fromHtml("<a href='https://soundcloud.com/sample-artist-a/tracks'> 'Milk' by Sample Artist B</a>");
        TextView disconnect_music_link = (TextView)view.findViewById(R.id.disconnect_music_link);
        disconnect_music_link.setText(disconnect_text);

        Spanned soundcloud_text = Html.fromHtml("<a href='https://soundcloud.com/sample-artist-a/tracks'> 'Hollow Souls - To Last Time' by Sample Artist A</a>");
        TextView alarm_music_link = (TextView)view.findViewById(R.id.alarm_music_link);
        alarm_music_link.setText(soundcloud_text);

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
