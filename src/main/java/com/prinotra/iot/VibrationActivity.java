/*
 * Lets the user pick a vibration strength from 0 to 255 on a slider and try it with a button. The
 * slider's change listener keeps the description label in step with the current value. The button
 * reads the slider when it is clicked and turns that value into a vibration duration. Labels for
 * both ends of the range sit in a row beneath the slider.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;

public class VibrationActivity extends Activity {

    CustomTitleBar mTitleBar;

    /**
     * Upper bound of the slider, also shown as the right-hand end label.
     */
    private static final int MAX_VALUE = 255;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleBar = new CustomTitleBar(this, R.layout.preview_empty);
        mTitleBar.setTitle(R.string.vibration);

        LinearLayout layout = (LinearLayout) findViewById(R.id.root);

        final TextView curValue = new TextView(getApplicationContext());
        // The label starts at 0 to match the slider's initial progress, before any change callback
        // has fired.
        curValue.setText(String.format(getString(R.string.vibration_description), 0));
        curValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        curValue.setTextColor(Color.LTGRAY);

        final SeekBar seekbar = new SeekBar(getApplicationContext());
        seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
        seekbar.setMax(MAX_VALUE);
        seekbar.setPadding(20, 0, 20, 0);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user drags and programmatic changes, so the label tracks the
                // progress either way.
                curValue.setText(String.format(getString(R.string.vibration_description), progress));
            }
        });

        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 on both end labels makes them share the row equally, so the left-aligned 0 and
        // the right-aligned maximum sit at opposite ends under the slider.
        params.weight = 1;

        TextView minValue = new TextView(getApplicationContext());
        minValue.setLayoutParams(params);
        minValue.setText("0");
        minValue.setGravity(Gravity.LEFT);
        minValue.setTextColor(Color.LTGRAY);

        TextView maxValue = new TextView(getApplicationContext());
        maxValue.setLayoutParams(params);
        maxValue.setText("" + MAX_VALUE);
        maxValue.setGravity(Gravity.RIGHT);
        maxValue.setTextColor(Color.LTGRAY);

        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setPadding(20, 0, 20, 0);
        linearLayout.addView(minValue);
        linearLayout.addView(maxValue);

        Button button = new Button(getApplicationContext());
        button.setBackgroundResource(R.drawable.gradient_white);
        button.setText(R.string.preview);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Read at click time rather than cached by the slider listener.
                    int value = seekbar.getProgress();
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrator.vibrate takes milliseconds, so the value is scaled by 10. Progress
                    // 255 gives 2550 ms, and progress 0 gives a zero-length vibration.
                    vibrator.vibrate(value * 10);
                } catch (NumberFormatException e) {
                }
            }
        });

        // Added top to bottom: label, slider, end labels, then the test button.
        layout.addView(curValue);
        layout.addView(seekbar);
        layout.addView(linearLayout);
        layout.addView(button);
    }

}
