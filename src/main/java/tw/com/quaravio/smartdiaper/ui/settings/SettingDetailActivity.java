/*
 * Hosts one detail page below a title bar. The TITLE extra from the launching intent becomes the
 * title and also picks the page: SettingProductInfoFragment when it equals the product_info
 * string, and SettingHelpFragment otherwise. Tapping the back view finishes the activity.
 */
package tw.com.quaravio.smartdiaper.ui.settings;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.R;
import com.lorravan.smartdiaper.ui.settings.SettingHelpFragment;

/**
 * 類別說明：
 * 包含幫助和產品資訊的子畫面的window
 */
public class SettingDetailActivity extends AppCompatActivity {

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.back)
    TextView back;

    @OnClick(R.id.back)
    public void dissmiss(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_detail_activity);
        // Binding must come after setContentView, because the views are looked up in the window's
        // content.
        ButterKnife.bind(this);

        String TITLE = getIntent().getStringExtra("TITLE");

        title.setText(TITLE);
        back.setText(getString(R.string.back));

        // A missing TITLE extra leaves the title empty, which falls through to the help page.
        if (title.getText().toString().equals(getString(R.string.product_info)))
            getSupportFragmentManager().beginTransaction().replace(R.id.setting_detail_content, SettingProductInfoFragment.newInstance()).commit();
        else
            getSupportFragmentManager().beginTransaction().replace(R.id.setting_detail_content, SettingHelpFragment.newInstance()).commit();
    }
}
