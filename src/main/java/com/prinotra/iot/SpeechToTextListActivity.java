/*
 * Adds speech input to the text list. The microphone opens a recognizer dialog, and each dismissal
 * of it uses the result list in one of two ways. Normally it paints yellow the row whose text or
 * trained phrases match a result. In train mode, set by quick action 6, the clicked row is offered
 * the new phrasings to append to its comma-separated etc field. mTrainMode is cleared after every
 * dismissal, so training covers only one recognition.
 */
package com.prinotra.iot;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.quickaction.ActionItem;
import com.prinotra.quickaction.QuickAction;

import java.util.ArrayList;

public class SpeechToTextListActivity extends TextListActivity {
	CustomRecognizerDialog mRecognizerDlg;
	
	/**
	 * True only from the train action until the next recognizer dismissal.
	 */
	boolean mTrainMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState);
		
		mTitleBar.setTitle(R.string.stt);
		
		mRecognizerDlg = new CustomRecognizerDialog(this);
		mRecognizerDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				boolean isMatched = false;
				ArrayList<String> results = mRecognizerDlg.getResultList();

				if(mTrainMode){
					
					// With no trained phrases the array holds one null entry. Comparing against it
					// lands in the catch below, so no result is dropped.
					String[] falseList = null;
					if( mTextList.get(mClickedLineNo).etc != null){
						falseList = mTextList.get(mClickedLineNo).etc.split(",");
					} else {
						falseList = new String[1];
					}
					
					// drop results that are already trained for this item
					for(int i = results.size() - 1; i >= 0 ; i--){
						for(int j = falseList.length - 1 ; j >= 0 ; j--){
							try{
								if(results.get(i).replace(" ","").equalsIgnoreCase(falseList[j].replace(" ","")) ){
									results.remove(i);
									break;
								}
							}catch( Exception ex){
								ex.printStackTrace();
							}
						}
					}
					
					if( results.size() == 0){
						Toast.makeText(getApplicationContext(), getString(R.string.no_train_list_description), Toast.LENGTH_SHORT).show();
					} else {
						// ArrayList.toString gives "[a, b]", and stripping the brackets leaves "a,
						// b" to show and store.
						final String result = results.toString().replace("[", "").replace("]", "");
						TextView tv = new TextView(getApplicationContext());
						tv.setTextColor(Color.LTGRAY);
						tv.setPadding(20, 0, 20,0);
						tv.setText(getString(R.string.train_list_description) + "\n\n" + result);
						AlertDialog.Builder builder = new AlertDialog.Builder(SpeechToTextListActivity.this);
						builder.setTitle(mTextList.get(mClickedLineNo).text);
						builder.setView(tv);
						builder.setPositiveButton(getApplicationContext().getString(R.string.label_confirm),  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContentValues values = new ContentValues();
								values.put("text", mTextList.get(mClickedLineNo).text);
								if( mTextList.get(mClickedLineNo).etc == null){
									values.put("etc", result);
								} else {
									// New phrases are appended after a comma, so "x" plus "a, b"
									// is stored as "x,a, b".
									values.put("etc", mTextList.get(mClickedLineNo).etc + "," + result);
								}
								replaceItem(mClickedLineNo, values);
							}
						});
						builder.setNegativeButton(getApplicationContext().getString(R.string.label_cancel), null);
						builder.create().show();
					}
					
				} else {
					// Normal mode first compares each result in order against row text, ignoring
					// spaces and case. The first hit paints one row and leaves both loops.
					for(TextRowModel model : mTextList){
						model.color = Color.LTGRAY;
					}
					
					main: for(String result : results){
						for(TextRowModel model : mTextList){
							if( result.trim().replace(" ", "").equalsIgnoreCase( model.text.trim().replace(" ", "")) ){
								model.color = Color.YELLOW;
								isMatched = true;
								break main;
							}
						}
					}
					
					if(isMatched == false){
						// The fallback searches trained phrases. With spaces removed and commas
						// added around both sides, etc "lamp on, light on" becomes
						// ",lampon,lighton," and the result "light on" becomes ",lighton,", so
						// only whole entries match, and this step keeps case.
						result1: for(String result : results){
							for(TextRowModel model : mTextList){
								if(model.etc != null){
									String etc = ( "," + model.etc.trim().replace(" ", "") + "," );
									if( etc.indexOf("," + result.trim().replace(" ", "") + ",") >= 0){
										model.color = Color.YELLOW;
										isMatched = true;
										break result1;
									}
								}
							}
						}
					}
					
					((TextViewAdapter) getListAdapter()).notifyDataSetChanged();
					
					if( isMatched == false){
						Toast.makeText(getApplicationContext(), getString(R.string.not_mached), Toast.LENGTH_SHORT).show();
					}
				}
				
				// Reset after every dismissal, whether in train mode or not.
				mTrainMode = false;
			}
		});

		TextView tv = (TextView)findViewById(R.id.microphone);
		tv.setVisibility(View.VISIBLE);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRecognizerDlg.show();
			}
		});

	}
	
	@Override
	public void setQuickAction(){
		super.setQuickAction();
		
		// Adds action id 6 for training to the parent's quick action. The listener below handles
		// ids 2, 3, 4 and 6.
		ActionItem trainingItem = new ActionItem(6, getString(R.string.train_item), getResources().getDrawable(R.drawable.ic_train));
		mEditItem.addActionItem(trainingItem);
		
		mEditItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
					case 2:
						// Offers the numbers 1 to 199 that no other row uses. The clicked row's
						// own number stays in the list, so if rows hold 1 and 3 and row 3 is
						// clicked, 3 is offered but 1 is not.
						ArrayList<String> itemNoList = new ArrayList<String>();
		
						for(int i = 1 ; i <= 199 ; i++){
							itemNoList.add(Integer.toString(i));
						}
		
						for(int i = 0 ; i < mTextList.size() ; i++){
							if( i != mClickedLineNo){
								int index = itemNoList.indexOf(Integer.toString(mTextList.get(i).itemNo));
								if( index >= 0){
									itemNoList.remove(index);
								}
							}
						}
		
						String[] values = new String[itemNoList.size()];
						itemNoList.toArray(values);
		
						dialogItemNo( itemNoList, values ).show();
						break;
					case 3:
						dialogText(mTextList.get(mClickedLineNo).text).show();
						break;
					case 4:
						deleteItem(mClickedLineNo);
						break;
					case 6:
						// Setting mTrainMode makes the next dismissal train the clicked row
						// instead of matching rows.
						mRecognizerDlg.show();
						mTrainMode = true;
						break;
					default:
						break;
				}
			}
		});

	}

	/**
	 * A tap on a row only shows a hint, and editing goes through the quick action.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Toast.makeText(getApplicationContext(), getString(R.string.stt_description), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
