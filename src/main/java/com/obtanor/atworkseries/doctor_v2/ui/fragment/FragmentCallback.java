/*
 * Contract through which a host is told that a Fragment was added.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import androidx.fragment.app.Fragment;

public interface FragmentCallback {
    public void onFragmentAdded(Fragment fragment);
}
