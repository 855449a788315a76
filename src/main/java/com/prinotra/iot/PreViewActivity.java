/*
 * Shows a full-screen preview of one item, chosen by the intent's "type" extra. The item is a
 * background image, a foreground image rescaled for screen density, a video, a single line of
 * text, or a drawn shape. Text and shapes get a bottom seekbar from addSeekbar that resizes them
 * live. For shapes the seekbar writes mDefaultValue, which the inner ShapeView reads on each draw.
 * Tapping the root layout closes the screen, and a configuration change resizes the root and video
 * to the display minus the stored title bar height.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.prinotra.iot.util.CustomTitleBar;

public class PreViewActivity extends Activity {

	RelativeLayout mLayout;
    VideoView mVideoView;

    /**
     * Upper bound of the size seekbar and the label printed at its right end.
     */
    int mMaxValue = 255;
    /**
     * Starting text size and seekbar position; for shapes it is also the live size that
     * ShapeView.onDraw reads as radius or half-side.
     */
    int mDefaultValue = 30;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTitleBar titleBar = new CustomTitleBar(this, R.layout.preview);
        titleBar.setTitle(R.string.preview);
        
        mLayout = (RelativeLayout) findViewById(R.id.rootPreview);
		mLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The video view sits in the layout for every type and stays hidden unless the video
		// branch shows it.
		mVideoView = (VideoView) findViewById(R.id.videoPreview);
		mVideoView.setVisibility(View.GONE);

		// A missing or unknown type matches no branch and leaves an empty screen that still closes
		// on tap.
		if(MediaListActivity.MEDIA_TYPE_BG_IMAGE.equals(getIntent().getStringExtra("type"))){
			// A file that cannot be decoded gives a null drawable, which leaves the layout with no
			// background.
			Drawable d = BitmapDrawable.createFromPath(getIntent().getStringExtra("path"));
			mLayout.setBackgroundDrawable(d);
		} else if(MediaListActivity.MEDIA_TYPE_FG_IMAGE.equals(getIntent().getStringExtra("type"))){
			ImageView v = new ImageView(this);
			v.setScaleType(ScaleType.CENTER_CROP);
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); //width, height
			v.setLayoutParams(params);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm); 
			int densityDPI = dm.densityDpi;
			// The "dpi" extra gives the density the image is shown against; without it 320
			// (DENSITY_XHIGH) is assumed.
			if(densityDPI != getIntent().getIntExtra("dpi", DisplayMetrics.DENSITY_XHIGH)){
				// The ratio is floored to one decimal: a 240 dpi device with dpi 320 gives 0.75,
				// times 10 is 7.5, floored to 7, so scale is 0.7.
				float scale = (float)Math.floor(((float)densityDPI/(float)getIntent().getIntExtra("dpi", DisplayMetrics.DENSITY_XHIGH))*10.0f)/10.0f;
				Bitmap bm = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
				// decodeFile returns null for a missing or unreadable file, and the empty image
				// view is still added below.
				if(bm != null) {
					// With scale 0.7 a 1000 by 500 image becomes 700 by 350; the int casts drop
					// any fraction of a pixel.
					Bitmap scaledBm = Bitmap.createScaledBitmap(bm,(int)(bm.getWidth()*scale),(int)(bm.getHeight()*scale) ,true);
					// The unscaled source is freed at once, so only the scaled copy is kept; at a
					// ratio of 1.0 the scaled copy is the source itself and is kept.
					if (scaledBm != bm)
						bm.recycle();
					v.setImageBitmap(scaledBm);
				}
			}else{
				// Matching densities show the file at its own size with no scaling step.
				Bitmap bm = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
				if(bm != null) {
					v.setImageBitmap(bm);
				}
			}
			mLayout.addView(v);
		} else if(MediaListActivity.MEDIA_TYPE_VIDEO.equals(getIntent().getStringExtra("type"))){
			mVideoView.setVisibility(View.VISIBLE);
			// Playback starts at once from the given file path and is not restarted by this
			// activity.
			mVideoView.setVideoPath(getIntent().getStringExtra("path"));
			mVideoView.start();
	    }else if(TextListActivity.TEXT_TYPE.equals(getIntent().getStringExtra("type"))){
			TextView v = new TextView(this);
            // The text fills the layout and is centered; setMaxLines(1) keeps it to one line.
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            v.setTextColor(Color.LTGRAY);
            v.setMaxLines(1);
            v.setGravity(Gravity.CENTER);
            v.setLayoutParams(params);

			String text = getIntent().getStringExtra("text");
			v.setText(text);
            // setTextSize with a bare number uses scaled pixels, so 30 means 30 sp.
            v.setTextSize(mDefaultValue);

            mLayout.addView(v);
            addSeekbar(mMaxValue, mDefaultValue, v);
		}else if(ShapeListActivity.SHAPE_TYPE.equals(getIntent().getStringExtra("type"))){
			// The shape name is read from an extra keyed by SHAPE_TYPE itself; a null name falls
			// back to a circle in ShapeView.
			ShapeView v = new ShapeView(this, getIntent().getStringExtra(ShapeListActivity.SHAPE_TYPE));

			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);
			mLayout.addView(v);

            addSeekbar(mMaxValue, mDefaultValue, v);

	    }
    }
	
	/**
	 * Adds a bottom panel with a current-value label, the seekbar and a row of min and max labels;
	 * moving the bar updates the label and resizes v.
	 */
	private void addSeekbar(int maxValue, int defaultValue, final View v){
        final TextView tvCurValue = new TextView(getApplicationContext());
        tvCurValue.setText(String.format(getString(R.string.size_description), defaultValue));
        tvCurValue.setGravity(Gravity.CENTER);
        tvCurValue.setTextColor(Color.LTGRAY);

        TextView tvMinValue = new TextView(getApplicationContext());
        tvMinValue.setText("0");
        tvMinValue.setGravity(Gravity.LEFT);
        tvMinValue.setTextColor(Color.LTGRAY);

        LinearLayout.LayoutParams paramsMaxValue = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the max label take all width left after the min label, so its right
        // gravity puts it at the far right.
        paramsMaxValue.weight = 1;
        TextView tvMaxValue = new TextView(getApplicationContext());
        tvMaxValue.setLayoutParams(paramsMaxValue);
        tvMaxValue.setText(""+maxValue);
        tvMaxValue.setGravity(Gravity.RIGHT);
        tvMaxValue.setTextColor(Color.LTGRAY);

        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setPadding(20,0,20,0);
        linearLayout.addView(tvMinValue);
        linearLayout.addView(tvMaxValue);

        SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        seekbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Progress is set before the max is raised to maxValue; a default above the stock max of
        // 100 would be clamped to 100 first, while 30 is kept.
        seekbar.setProgress(defaultValue);
        seekbar.setMax(maxValue);
        seekbar.setPadding(20,0,20,0);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                tvCurValue.setText(String.format(getString(R.string.size_description), progress));

                // Text views take the new size directly; a ShapeView has no size of its own, so
                // the shared field is changed and invalidate makes onDraw redraw with it.
                if (v instanceof TextView) {
                    ((TextView) v).setTextSize(progress);
                } else if (v instanceof ShapeView) {
                    mDefaultValue = progress;
                    v.invalidate();
                }
            }
        });

        LinearLayout seekbarLayout = new LinearLayout(getApplicationContext());
        seekbarLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        seekbarLayout.setOrientation(LinearLayout.VERTICAL);
        // The panel fills the layout, and bottom gravity stacks its three rows at the bottom edge.
        seekbarLayout.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        seekbarLayout.addView(tvCurValue);
        seekbarLayout.addView(seekbar);
        seekbarLayout.addView(linearLayout);

        mLayout.addView(seekbarLayout);
    }

    /**
     * Draws one white shape centered on the parent layout, sized by the activity's mDefaultValue
     * at draw time.
     */
    class ShapeView extends View {
        String mShapeType;

        public ShapeView(Context context) {
            super(context);
            mShapeType = ShapeListActivity.SHAPE_TYPE_CIRCLE;
        }

        public ShapeView(Context context, String shapeType) {
            super(context);
            mShapeType = shapeType==null? ShapeListActivity.SHAPE_TYPE_CIRCLE : shapeType;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The center comes from the parent's size, not this view's; the cast holds because the
            // view is only added to the RelativeLayout mLayout.
            RelativeLayout layout = (RelativeLayout)getParent();

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            int width = layout.getWidth()/2;
            int height = layout.getHeight()/2;

            if (ShapeListActivity.SHAPE_TYPE_CIRCLE.equals(mShapeType)) {
                canvas.drawCircle(width, height, mDefaultValue, paint);
            }
            if (ShapeListActivity.SHAPE_TYPE_RECTANGLE.equals(mShapeType)) {
                // A square with half-side mDefaultValue: at 30 around center (200, 300) it spans
                // 170,270 to 230,330.
                canvas.drawRect(width - mDefaultValue, height - mDefaultValue, width + mDefaultValue, height + mDefaultValue, paint);
            }
            if (ShapeListActivity.SHAPE_TYPE_TRIANGLE.equals(mShapeType)) {
                int [] verticesColors = { Color.WHITE, Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK };
                // With size 30 around (200, 300) the corners are (170, 315), (230, 315) and apex
                // (200, 270); the integer halving turns 31 into 15.
                float [] verts = {
                        width - mDefaultValue, height + mDefaultValue/2,
                        width + mDefaultValue, height + mDefaultValue/2,
                        width , height - mDefaultValue
                };
                // The vertex count argument is the number of floats, 6 here, which makes three x,y
                // vertices; only the first three colors are used, all white.
                canvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, null, 0, verticesColors, 0, null, 0, 0, paint);
            }

            super.onDraw(canvas);
        }
    }

	
	@Override
	public void onConfigurationChanged (Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight() - PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(HomeActivity.TITLEBAR_HEIGHT_PREF, HomeActivity.TITLEBAR_HEIGHT_VALUE) - rect.top;

		mLayout.setLayoutParams(new FrameLayout.LayoutParams(width,height));
		// The video surface is fixed to the same size, and requestLayout makes the view measure
		// again with it.
		mVideoView.getHolder().setFixedSize(width,height);
		mVideoView.requestLayout();
	}
}
