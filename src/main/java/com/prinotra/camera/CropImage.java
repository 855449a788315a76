package com.prinotra.camera;

import android.app.Activity;

/**
 * Crops the picture given as data and saves it in the folder of extra "path".
 */
public class CropImage extends Activity {
}
