package com.fenbevex.android.BeaMotion.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments, so that ViewPager's FragmentPagerAdapter serves them.
 */
public class BaseFragment extends Fragment {
}
