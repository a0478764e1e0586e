/*
 * Shows a four-page introduction in a ViewPager and leaves for SensorActivity when the button on
 * the last page is pressed. A row of four dot images marks the current page. onCreate inflates the
 * pages and hands them to ViewPagerAdapter before it collects the dots. The activity registers
 * itself as the page-change listener, so onPageSelected can repaint the dots.
 */
package com.lorravan.smartdiaper.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorravan.smartdiaper.R;

import java.util.ArrayList;
import java.util.List;

import com.lorravan.smartdiaper.ui.sensor.SensorActivity;

public class OnBoardingActivity extends Activity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private ViewPagerAdapter adapter;
    // 底部小點圖片
    private ImageView[] dots;
    /**
     * Dot view ids in page order, so entry i marks page i. initDots reads this array for each
     * page, and onPageSelected walks its full length, so it must stay as long as the page list.
     */
    private int[] dotIds = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4};
    private List<View> pages;
    private Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);
        // initViews must run first because initDots sizes the dot array from the page list that
        // initViews fills.
        initViews();
        initDots();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);

        pages = new ArrayList<>();
        // Pages are inflated with no parent; the adapter attaches each one to the pager when it is
        // shown.
        pages.add(inflater.inflate(R.layout.p1, null));
        pages.add(inflater.inflate(R.layout.p2, null));
        pages.add(inflater.inflate(R.layout.p3, null));
        pages.add(inflater.inflate(R.layout.p4, null));

        adapter = new ViewPagerAdapter(pages, this);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(adapter);

        // The finish button is inside the fourth inflated page, not in the activity layout, so it
        // is looked up on that page view.
        finishButton = (Button) pages.get(3).findViewById(R.id.over_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnBoardingActivity.this,SensorActivity.class);

                startActivity(intent);
                // Finishing removes the onboarding screen, so Back from SensorActivity does not
                // return to it.
                finish();
            }
        });
        pager.addOnPageChangeListener(this);
    }

    private void initDots() {
        dots = new ImageView[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            dots[i] = (ImageView) findViewById(dotIds[i]);
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // The selected page's dot gets circle_h and all others get circle; for example, position 2
        // highlights only dots[2].
        for (int i = 0; i < dotIds.length; i++) {
            if (position == i) {
                dots[i].setImageResource(R.drawable.circle_h);
            } else {
                dots[i].setImageResource(R.drawable.circle);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
