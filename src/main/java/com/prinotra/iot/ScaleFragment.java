/*
 * Shows a scrollable list whose rows depend on which CONTENT entry the fragment was created for.
 * For CONTENT[0] it lists the instrument names from resources, with the saved choice in yellow.
 * Any other entry lists the pitch names from MidiMaker, and CONTENT[1] also puts an octave seek
 * bar above the list. The instrument and octave are kept in default shared preferences, so choices
 * made here are read back when a pitch row is clicked. Clicking a pitch writes a one-note MIDI
 * file to the cache directory and plays it through the single MediaPlayer created in onCreate and
 * released in onDestroy.
 */
package com.prinotra.iot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.util.MidiMaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ScaleFragment extends Fragment {
  /**
   * Content keys are assigned outside this class and must be set before onCreateView runs, since
   * it and initList index entries 0 and 1 directly.
   */
  static public String[] CONTENT;
  /**
   * Tag of the last clicked view: a row position, or -1 for an item-number cell.
   */
  private int mClickedLineNo = -1;
  private TextViewAdapter mAdapter;
  private ArrayList<TextRowModel> mTextList;
  private TextView mEmptyView;

  private MediaPlayer mMediaPlayer;

  private static final String KEY_CONTENT = "TestFragment:Content";

  public static ScaleFragment newInstance(String content) {
    ScaleFragment fragment = new ScaleFragment();

    // This is set directly rather than through arguments. It is therefore also written to the
    // saved state and restored in onCreate when the fragment is recreated; otherwise it would fall
    // back to the "???" default.
    fragment.mContent = content;

    return fragment;
  }

  private String mContent = "???";
  private SharedPreferences mPref;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mMediaPlayer = new MediaPlayer();
    mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

    if ((savedInstanceState != null)
        && savedInstanceState.containsKey(KEY_CONTENT)) {
      mContent = savedInstanceState.getString(KEY_CONTENT);
    }


  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    mAdapter = new TextViewAdapter(getActivity());
    // The rows are rebuilt each time the view is created, so the yellow highlight comes from the
    // instrument stored in preferences at that moment.
    mTextList = new ArrayList<TextRowModel>();

    initList();

    LinearLayout layout = new LinearLayout(getActivity());
    layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    layout.setOrientation(LinearLayout.VERTICAL);

    if (mContent.equals(CONTENT[1])) {
      final TextView curValue = new TextView(getActivity());
      // The label and the bar both start from the stored octave, which defaults to 3 when none has
      // been saved.
      curValue.setText(String.format(getString(R.string.octave_description), mPref.getInt(getActivity().getString(R.string.octave_scale), 3)));
      curValue.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      curValue.setPadding(0, 20, 0, 0);

      SeekBar seekbar = new SeekBar(getActivity());
      seekbar.setProgress(mPref.getInt(getActivity().getString(R.string.octave_scale), 3));
      seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
      seekbar.setMax(10);
      seekbar.setPadding(20, 0, 20, 20);
      seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          curValue.setText(String.format(getString(R.string.octave_description), progress));
          // Each movement is committed at once, so a pitch clicked right after dragging plays in
          // the new octave.
          mPref.edit().putInt(getActivity().getString(R.string.octave_scale), progress).commit();
        }
      });

      layout.addView(curValue);
      layout.addView(seekbar);


    }

    LinearLayout listLayout = (LinearLayout) inflater.inflate(R.layout.list_view, null);
    ListView listView = (ListView) listLayout.findViewById(android.R.id.list);
    listView.setAdapter(mAdapter);

    mEmptyView = (TextView) listLayout.findViewById(android.R.id.empty);

    // The empty placeholder stays visible only when no rows were built; later changes go through
    // the adapter's notifyDataSetChanged.
    if (mTextList.size() > 0)
      mEmptyView.setVisibility(View.GONE);

    layout.addView(listLayout);

    return layout;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString(KEY_CONTENT, mContent);


  }

  @Override
  public void onDestroy() {
    mMediaPlayer.release();
    super.onDestroy();
  }


  public void initList() {
    if (mContent.equals(CONTENT[0])) {
      int selectedMusicalInstrumentItemNo = mPref.getInt(getActivity().getString(R.string.musical_instrument), 0);

      String[] instruments = getResources().getStringArray(R.array.musical_instrument);
      for (int i = 0; i < instruments.length; i++) {
        // Row numbers shown to the user are one-based, so index 0 displays as 1.
        mTextList.add(new TextRowModel(i, i + 1, instruments[i], null, null));

        // Only the row whose index matches the stored choice turns yellow; a stored index past the
        // end of the array highlights nothing.
        if (i == selectedMusicalInstrumentItemNo)
          mTextList.get(i).color = Color.YELLOW;
      }

    } else {
      for (int i = 0; i < MidiMaker.PITCHES_DES.length; i++)
        mTextList.add(new TextRowModel(i, i + 1, MidiMaker.PITCHES_DES[i], null, null));
    }
  }

  /**
   * List adapter
   */
  private class TextViewAdapter extends BaseAdapter implements OnClickListener {
    private LayoutInflater mInflater;

    public TextViewAdapter(Context context) {
      mInflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return mTextList.size();
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View row = convertView;
      TextRowWrapper wrapper;

      // A recycled row reuses its cached wrapper, and only new rows are inflated.
      if (row == null) {
        row = (LinearLayout) mInflater.inflate(R.layout.list_view_text_item,
            parent, false);

        wrapper = new TextRowWrapper(row);
        row.setTag(wrapper);
      } else {
        wrapper = (TextRowWrapper) row.getTag();


      }

      TextRowModel rowModel = mTextList.get(position);
      wrapper.getItemNo().setText(Integer.toString(rowModel.itemNo));
      // The number cell is tagged -1, so onClick treats it as not editable.
      wrapper.getItemNo().setTag(-1);
      wrapper.getItemNo().setTextColor(rowModel.color);
      wrapper.getItemNo().setOnClickListener(this);

      wrapper.getText().setText(rowModel.text);
      // The position tag is what onClick parses to find the clicked row. It is set on every bind
      // because rows are recycled.
      wrapper.getText().setTag(position);
      wrapper.getText().setTextColor(rowModel.color);
      wrapper.getText().setOnClickListener(this);

      return row;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();

      // Keeps the placeholder in step with the list after each change.
      if (this.isEmpty())
        mEmptyView.setVisibility(View.VISIBLE);
      else
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
      // The tags are the Integers set in getView, parsed back from their string form.
      mClickedLineNo = Integer.parseInt(v.getTag().toString());

      if (mClickedLineNo < 0) {
        Toast.makeText(getActivity(), getActivity().getString(R.string.can_not_edit_item), Toast.LENGTH_SHORT).show();
      } else {
        if (mContent.equals(CONTENT[0])) {
          // Every row is reset to light gray first, so that after the refresh only the newly
          // clicked row is yellow.
          for (TextRowModel model : mTextList)
            model.color = Color.LTGRAY;
          mPref.edit().putInt(getActivity().getString(R.string.musical_instrument), mClickedLineNo).commit();
          mTextList.get(mClickedLineNo).color = Color.YELLOW;
          notifyDataSetChanged();

        } else {
          try {
            // One file is rewritten for every note, so the cache holds a single MIDI file.
            File tempMidi = new File(getActivity().getCacheDir(), "tmp.mid");
            tempMidi.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMidi);
            // The instrument and row indexes are passed one-based, with the stored octave between
            // them. For example, instrument 0, octave 3 and pitch row 4 give the arguments 1, 3
            // and 5.
            fos.write(MidiMaker.createMidiByte(mPref.getInt(getActivity().getString(R.string.musical_instrument), 0) + 1,
                mPref.getInt(getActivity().getString(R.string.octave_scale), 3), mClickedLineNo + 1));
            fos.close();

            FileInputStream fis = new FileInputStream(tempMidi);
            // Reset returns the player to the idle state that setDataSource requires, even while a
            // previous note is still playing.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(fis.getFD());
            // Android lets the caller close the descriptor once setDataSource returns, so the
            // stream is closed before prepare.
            fis.close();
            mMediaPlayer.prepare();
            mMediaPlayer.start();


          } catch (IOException ex) {
            // A failed write or playback setup is only printed as a stack trace, and no note
            // plays.
            ex.printStackTrace();
          }

        }

      }

    }
  }

}
