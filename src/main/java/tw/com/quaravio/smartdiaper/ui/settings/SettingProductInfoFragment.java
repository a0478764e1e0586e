/*
 * Fills the product information page shown by SettingDetailActivity with a version label, the
 * build time from BuildInfo and two music credit texts. It opens a web address when either credit
 * is tapped. The views come from ButterKnife binding in onCreateView, which must run before any of
 * these fields is used.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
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

import com.lorravan.smartdiaper.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import tw.com.quaravio.smartdiaper.BuildInfo;
import tw.com.quaravio.smartdiaper.util.SettingsManager;

/**
 * 類別說明：
 * SettingDetailActivity展示的產品資訊內容
 */
public class SettingProductInfoFragment extends Fragment {

    @BindView(R.id.appVersionField)
    TextView versionTextView;
    @BindView(R.id.appLastBuiltField)
    TextView lastBuiltView;
    @BindView(R.id.websiteLayout)
    LinearLayout websiteLayout;
    @BindView(R.id.resellerLayout)
    LinearLayout resellerLayout;

    public static String TAG = "SettingHelpFragment";

    public static SettingProductInfoFragment newInstance() {
        SettingProductInfoFragment fragment = new SettingProductInfoFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setting_product_info_fragment, null);
        ButterKnife.bind(this, rootView);

        // The version label depends on SettingsManager.debugEnabled. Both labels are fixed text
        // and are not read from the installed package.
        if (SettingsManager.debugEnabled) {
            versionTextView.setText("Hospital Testing 1.0.2");
        } else {
            versionTextView.setText("1.0.2");
        }

        // Logs the current locale. SimpleDateFormat below uses the default locale, so the month
        // name follows it.
        Log.d("SplashActivity", "onCreate: " + getActivity().getBaseContext().getResources().getConfiguration().locale.toString());
        Date buildDate = BuildInfo.BUILD_DATE;
        // The pattern gives an abbreviated month, the day, a four-digit year, 24-hour time and a
        // zone name. The zone is set to UTC, so every device shows the build instant the same way.
        SimpleDateFormat sf = new SimpleDateFormat("MMM d, yyyy HH:mm:ss z");
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String buildDateStr = sf.format(buildDate);
        lastBuiltView.setText(buildDateStr);

        // fromHtml turns the anchor into a link span for display only. Taps are handled by the
        // whole-view click methods below, not by the span.
        Spanned disconnectMusicText = Html.fromHtml("<a href='https://soundcloud.com/artist-one/tracks'> 'Milk' by Artist Two</a>");
        TextView disconnectMusicLink = (TextView) rootView.findViewById(R.id.disconnect_music_link);
        disconnectMusicLink.setText(disconnectMusicText);

        Spanned alarmMusicText = Html.fromHtml("<a href='https://soundcloud.com/artist-one/tracks'> 'Hollow Souls - To Last Time' by Artist One</a>");
        TextView alarmMusicLink = (TextView) rootView.findViewById(R.id.alarm_music_link);
        alarmMusicLink.setText(alarmMusicText);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * ButterKnife binds this method to the whole credit view, and it opens the address with
     * ACTION_VIEW.
     */
    @OnClick(R.id.disconnect_music_link)
    public void onDisconnectMusicLinkClick(View w) {
        Uri uri = Uri.parse("https://soundcloud.com/artist-three/milk");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Like the other credit handler, this hands its address to the app that handles ACTION_VIEW.
     */
    @OnClick(R.id.alarm_music_link)
    public void onAlarmMusicLinkClick(View w) {
        Uri uri = Uri.parse("https://soundcloud.com/artist-one/tracks");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
