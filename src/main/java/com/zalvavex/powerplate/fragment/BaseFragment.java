/*
 * An empty subclass of the platform Fragment that adds no behavior of its own.
 */
package com.zalvavex.powerplate.fragment;

import android.app.Fragment;

public class BaseFragment extends Fragment {
}
