package com.prinotra.ui.connection;

import android.support.v4.app.Fragment;

/**
 * The list of Bluetooth devices to choose the robot's controller from.
 */
public class FragmentDeviceList extends Fragment {
}
