/*
 * Pages a ViewPager with one StatusPageFragment per Sensor in an internal list, and rebuilds every
 * page whenever that list changes through addPage or deletePage.
 */
package com.lorravan.smartdiaper.ui.status;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorravan.smartdiaper.data.local.model.Sensor;

import java.util.ArrayList;

public class SDFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Sensor> pageSensors = new ArrayList<>();

    public SDFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageSensors.size();
    }

    @Override
    public Fragment getItem(int i) {
        return StatusPageFragment.getInstance(pageSensors.get(i));
    }


    @Override
    public int getItemPosition(Object object) {
        // Marks every page as stale on notifyDataSetChanged, so fragments are recreated from the
        // current list after a removal shifts the indices.
        return POSITION_NONE;
    }

    /**
     * The guard only checks that the list is not empty; an index outside it still throws
     * IndexOutOfBoundsException.
     */
    public void deletePage(int index) {
        if (getCount() > 0) {
            pageSensors.remove(index);
            notifyDataSetChanged();
        }
    }

    public void addPage(Sensor sensor) {
        pageSensors.add(sensor);
        notifyDataSetChanged();
    }

}
