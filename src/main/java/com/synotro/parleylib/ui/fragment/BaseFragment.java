package com.synotro.parleylib.ui.fragment;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.synotro.parleylib.Parley;

/**
 * Tracks whether the fragment is resumed, so callers can skip UI work while it is paused.
 */
public class BaseFragment extends Fragment {

    /**
     * Identifies whether we're active or not
     */
    private Boolean mActive = false;

    protected Boolean isActive() {
        return mActive;
    }

    protected void setActive(Boolean active) {
        mActive = active;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Toggle active to true as Fragment is in view
        setActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Toggle active to false as Fragment is out of view
        setActive(false);
    }

    public String getSharedPreferenceItem(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, defaultValue);
    }

    public void setSharedPreferenceItem(String key, String value) {
        // Nothing is stored unless offline messaging is enabled, so reads then return the default
        // or an earlier value.
        if (!Parley.getInstance().isOfflineMessagingEnabled()) return;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(key, value).apply();
    }

}
