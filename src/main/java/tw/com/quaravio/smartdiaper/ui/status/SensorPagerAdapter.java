/*
 * Pager adapter that turns an ordered list of PeripheralData into one StatusPageFragment per
 * entry. Callers add or remove entries, and the adapter then notifies its pager, which rebuilds
 * every page.
 */
package tw.com.quaravio.smartdiaper.ui.status;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tw.com.quaravio.smartdiaper.peripheral.PeripheralData;

public class SensorPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page order: index i in this list is pager position i.
     */
    private ArrayList<PeripheralData> sensors;

    public SensorPagerAdapter(FragmentManager fm) {
        super(fm);
        sensors = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        PeripheralData sensor = sensors.get(position);
        return StatusPageFragment.newInstance(sensor);
    }

    @Override
    public int getCount() {
        return sensors.size();
    }

    public void addSensor(PeripheralData sensor) {
        sensors.add(sensor);
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the list is empty.
     */
    public void removeSensor(int position) {
        if (getCount() > 0) {
            sensors.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * POSITION_NONE makes the pager drop and recreate all pages on every change, so pages always
     * match the list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
