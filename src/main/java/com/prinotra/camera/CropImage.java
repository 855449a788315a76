package com.prinotra.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prinotra.iot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Crops the picture given as data and saves it in the folder of extra "path".
 */
public class CropImage extends Activity {
	Bitmap mCropped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The crop is the largest square in the middle of the picture; it is shown, and OK saves it.
		try {
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			// For a 4000x3000 picture side is 3000 and the crop starts at (500, 0); a square
			// picture is kept whole.
			int side = Math.min(bm.getWidth(), bm.getHeight());
			mCropped = Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2, 
					(bm.getHeight() - side) / 2, side, side);
		} catch (Exception e) {
			// A picture that cannot be opened or decoded (decodeStream then gives null) ends here.
			// The return keeps onCreate from showing a null crop.
			e.printStackTrace();
			finish();
			return;
		}
		ImageView image = new ImageView(this);
		image.setImageBitmap(mCropped);
		Button ok = new Button(this);
		ok.setText(R.string.label_confirm);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the image all the height the button leaves.
		layout.addView(image, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(ok);
		setContentView(layout);
	}

	// The file gets "_hidden" like the copies of the media lists, but "filename" is given without it.
	private void save() {
		String hiddenSuffix = "";
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.setting_image_display_in_gallery), false))
			hiddenSuffix = "_hidden";
		// 17 digits down to the millisecond, then ".png".
		String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".png";
		File file = new File(getIntent().getStringExtra("path"), fileName + hiddenSuffix);
		try {
			FileOutputStream stream = new FileOutputStream(file);
			mCropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
			Intent data = new Intent();
			data.putExtra("path", file.getAbsolutePath());
			data.putExtra("filename", fileName);
			data.putExtra("dpi", getResources().getDisplayMetrics().densityDpi);
			setResult(RESULT_OK, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When the write fails no result is set, so the caller gets RESULT_CANCELED.
		finish();
	}
}
