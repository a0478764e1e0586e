/*
 * Adds a fragment into a container view through a single fragment transaction.
 */
package com.lorravan.smartdiaper.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Preconditions;

public class ActivityUtils {

    public ActivityUtils() {
    }

    public static void addFragmentToActivity (FragmentManager fragmentManager,
                                              Fragment fragment, int frameId){
        Preconditions.checkNotNull(fragmentManager);
        Preconditions.checkNotNull(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // frameId is not checked, and commit only schedules the transaction, so the fragment is
        // attached later rather than on return.
        transaction.add(frameId, fragment);
        transaction.commit();

    }
}
