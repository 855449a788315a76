/*
 * Lists the rows of an audio table, one list row per file showing its title and file name, and
 * returns the tapped row's path, file name and title to the caller as the result. The list is read
 * once in onCreate and is the adapter's backing data, so positions in getView and onListItemClick
 * index the same sorted list.
 */
package com.prinotra.iot;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Picks an audio file of the phone for the audio list.
 */
public class ActionPickAudioActivity extends ListActivity {
	ArrayList<AudioRowModel> mAudioList = new ArrayList<AudioRowModel>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every row of the audio table named by extra "uri" is listed, sorted by file name.
		Cursor cursor = getContentResolver().query(Uri.parse(getIntent().getStringExtra("uri")), 
				new String[]{ Audio.Media.DATA, Audio.Media.TITLE, Audio.Media.DISPLAY_NAME, 
				Audio.Media.MIME_TYPE }, null, null, null);
		// The query may return null, for example when no provider answers the uri; the list then
		// stays empty.
		if (cursor != null) {
			while (cursor.moveToNext())
				mAudioList.add(new AudioRowModel(cursor.getString(0), cursor.getString(1), 
						cursor.getString(2), cursor.getString(3)));
			cursor.close();
		}
		Collections.sort(mAudioList);
		setListAdapter(new ArrayAdapter<AudioRowModel>(this, R.layout.list_view_audio_item, mAudioList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				AudioRowWrapper wrapper;
				// A new row is inflated only when the list has none to recycle, and its wrapper is
				// kept in the tag so recycled rows skip the view lookups.
				if (row == null) {
					row = getLayoutInflater().inflate(R.layout.list_view_audio_item, parent, false);
					wrapper = new AudioRowWrapper(row);
					row.setTag(wrapper);
				} else {
					wrapper = (AudioRowWrapper)row.getTag();
				}
				wrapper.getTitle().setText(mAudioList.get(position).title);
				wrapper.getFileName().setText(mAudioList.get(position).fileName);
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The caller copies the file from _data, names the copy _display_name and keeps the title.
		AudioRowModel model = mAudioList.get(position);
		Intent data = new Intent();
		// The extra keys are the MediaStore column names.
		data.putExtra(Audio.Media.DATA, model.path);
		data.putExtra(Audio.Media.DISPLAY_NAME, model.fileName);
		data.putExtra(Audio.Media.TITLE, model.title);
		setResult(RESULT_OK, data);
		finish();
	}
}
