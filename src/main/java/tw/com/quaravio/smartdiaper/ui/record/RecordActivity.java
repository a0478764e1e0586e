/*
 * Shows one record screen. On creation it binds title and back, sets the title from a frequency
 * string extra, labels back, and places a RecordFragment in sensor_content. The fragment reads its
 * event data from this same activity's intent. Clicking back finishes the activity.
 */
package tw.com.quaravio.smartdiaper.ui.record;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorravan.smartdiaper.R;

import tw.com.quaravio.smartdiaper.util.EventLogger;

public class RecordActivity extends AppCompatActivity {

  @BindView(R.id.title) TextView title;
  @BindView(R.id.back) TextView back;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.record_activity);
    // Must follow setContentView, because binding looks up title and back in the layout that call
    // inflates.
    ButterKnife.bind(this);

    // The extra's key is the text of the Frequency string resource. A missing extra gives null;
    // both checks call equals on the enum value, so null matches neither branch and the layout's
    // own title stays.
    String frequency = getIntent().getStringExtra(getString(R.string.Frequency));
    if (EventLogger.EventFrequency.Daily.getValue().equals(frequency)) {
      title.setText(getString(R.string.daily_log));
    }
    else if (EventLogger.EventFrequency.Weekly.getValue().equals(frequency)){
      title.setText(getString(R.string.weekly_log));
    }

    back.setText(getString(R.string.kRO_Tb_FdY_normalTitle));

    // newInstance gets null for both strings; the fragment takes its data from this activity's
    // intent instead.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.sensor_content, RecordFragment.newInstance(null, null))
        .commit();
  }

  @OnClick(R.id.back) public void dissmiss(View view) {
    this.finish();
  }
}
