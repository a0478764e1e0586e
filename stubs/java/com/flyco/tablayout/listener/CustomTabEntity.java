// Stand-in for FlycoTabLayout: what a tab shows (title, selected and unselected icon).
package com.flyco.tablayout.listener;

public interface CustomTabEntity {

    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
