/*
 * Builds a titled screen with a two-tab pager whose tab titles come from string resources. A tab
 * indicator is bound to the pager, and a help text is shown until the user taps it once. The inner
 * adapter stores the titles in the static ScaleFragment.CONTENT. It creates one ScaleFragment per
 * requested page and records each one so callers can fetch it later.
 */
package com.prinotra.iot;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class MusicalInstrumentListActivity extends FragmentActivity {

	private MusicalInstrumentAdapter mAdapter;	
    CustomTitleBar mTitleBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mTitleBar = new CustomTitleBar(this, R.layout.list_view_fragment_item);
        mTitleBar.setTitle(R.string.musical_instrument);

        // The adapter constructor fills ScaleFragment.CONTENT, which getCount and the tab titles
        // read, so the adapter must exist before the pager and indicator are attached.
        mAdapter = new MusicalInstrumentAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(mAdapter);

        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        // A missing preference counts as true, so the help shows on first run; the tap stores
        // false and it stays hidden on later launches.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("musical_instrument_description", true) == true) {
            final TextView help = (TextView)findViewById(R.id.help);
            help.setText(getString(R.string.musical_instrument_description));
            help.setVisibility(View.VISIBLE);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    help.setVisibility(View.GONE);
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("musical_instrument_description", false).commit();
                }
            });
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Supplies the pages and their upper-case titles from the shared CONTENT array and remembers
     * every fragment it creates.
     */
    class MusicalInstrumentAdapter extends FragmentPagerAdapter {
        ArrayList<ScaleFragment> list = new ArrayList<ScaleFragment>();

        public MusicalInstrumentAdapter(FragmentManager fm) {
            super(fm);

            // CONTENT is static, so each new adapter overwrites the titles that every
            // ScaleFragment user sees.
            ScaleFragment.CONTENT = new String[]{getString(R.string.musical_instrument),getString(R.string.octave_scale)};
        }

        @Override
        public Fragment getItem(int position) {
            // The modulo keeps the index inside CONTENT; with two titles, position 3 maps to entry
            // 1.
            ScaleFragment scaleFragment = ScaleFragment.newInstance(ScaleFragment.CONTENT[position % ScaleFragment.CONTENT.length]);
            // Every call appends, so the list keeps creation order and grows by one per getItem
            // call.
            list.add(scaleFragment);
            return scaleFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ScaleFragment.CONTENT[position % ScaleFragment.CONTENT.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return ScaleFragment.CONTENT.length;
        }

        /**
         * The index counts getItem calls, not pager positions; an index not yet reached throws
         * IndexOutOfBoundsException.
         */
        public ScaleFragment getScaleFragment(int currentPosition) {
            return list.get(currentPosition);
        }
    }

}
