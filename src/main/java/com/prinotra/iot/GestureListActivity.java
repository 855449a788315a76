/*
 * Lists the gestures stored by the gesture recognition service under the "Smart" set, and lets the
 * user add, renumber, replace, delete and retrain them while live recognition shows matches as
 * toasts. onResume binds the service, and onServiceConnected selects the data directory, starts
 * classification, registers the listener stub and fills mGestureList through initList. Tapping a
 * row's number stores its index in mClickedLineNo and opens the quick action menu, whose choice
 * sets mActionId and opens either the number picker or the text dialog, or deletes the row. In the
 * text dialog, Ready starts learn mode, onGestureLearned re-enables the buttons, and dismissing
 * either commits the row through insertItem or cancels the learned sample. onPause unregisters the
 * listener and unbinds, so the service is only used between resume and pause.
 */
package com.prinotra.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.gestures.GestureInfo;
import com.prinotra.gestures.IGestureRecognitionListener;
import com.prinotra.gestures.IGestureRecognitionService;
import com.prinotra.gestures.classifier.Distribution;
import com.prinotra.iot.util.CustomTitleBar;
import com.prinotra.quickaction.ActionItem;
import com.prinotra.quickaction.QuickAction;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GESTURE LIST 
 * 제스처를 등록삭제, 수정, 테스트하기 위한 화면 
 */
public class GestureListActivity extends ListActivity {
    CustomTitleBar mTitleBar;
    /**
     * The dialog most recently built by dialogText; onGestureLearned looks up its buttons and
     * fields, so it must be the dialog that is open while learning.
     */
    AlertDialog mDialog;
    /**
     * Alias for this activity, used as the context of the dialog builders inside the anonymous
     * listeners.
     */
    Activity mActivity;
    QuickAction mEditItem;
    
    /**
     * Rows shown by the adapter, one per stored gesture; each mutation is followed by a sort and
     * notifyDataSetChanged so the view matches the list.
     */
    ArrayList<TextRowModel> mGestureList;
    
    /**
     * Index into mGestureList of the row whose number was last tapped, or -1; replace resets it to
     * -1 after deleting that row.
     */
    int mClickedLineNo = -1;
    /**
     * Item number of the row being replaced or trained, captured when Ready is pressed and used as
     * the identifier for the new sample and the re-added row.
     */
    int mDeletedItemNo = -1;
    /**
     * Action chosen last: 1 from the title bar add button, otherwise the id of the quick action
     * item. dialogText and onGestureLearned read it, so it must be set before the dialog is built.
     */
    int mActionId = -1;
    /**
     * Set only by the Insert button; the dismiss listener uses it to tell a commit from a cancel.
     */
    boolean mDoInsert = false;
    /**
     * True once a sample has been learned in the currently open dialog; a later Ready or a cancel
     * then calls cancelGesture to drop it.
     */
    boolean mIsRecorded = false;
    
    /**
     * Null until onServiceConnected and again after onPause or a disconnect; the methods below
     * call it without a null check.
     */
    IGestureRecognitionService recognitionService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mTitleBar = new CustomTitleBar(this, R.layout.list_view);
        mTitleBar.setTitle(R.string.gesture);
        // The title bar's menu text acts as the add button.
        mTitleBar.getMenu().setText(getString(R.string.add_item));
        mTitleBar.getMenu().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item numbers run from 1 to 199, so adding is refused when getItemNo finds no
                // free number and returns 200.
                if(getItemNo() > 199) {
                    Toast.makeText(getApplicationContext(), getString(R.string.item_cant_add), Toast.LENGTH_SHORT).show();
                    
                } else {
                    // add item
                    mActionId = 1;
                    
                    mDialog = dialogText(null, null);
                    mDialog.show();
                }
            }
        });
        
        TextView setting = (TextView) findViewById(R.id.setting);
        setting.setVisibility(View.VISIBLE);
        setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                // The extra passes the preference key that onGestureRecognized later reads as the
                // distance threshold.
                intent.putExtra("Setting", getString(R.string.setting_gesture_distance));
                startActivity(intent);
            }
        });
        
        // The list must exist before the adapter is set, since getCount reads its size.
        mGestureList = new ArrayList<TextRowModel>();
        
        setListAdapter(new GestureViewAdapter(this));
        
        mActivity = this;
        // The action ids used are 2, 3, 4 and 6, and 1 is reserved for add.
        mEditItem = new QuickAction(this, QuickAction.VERTICAL);
        
        // Called once here, so each of the four items is added to the menu a single time.
        setQuickAction();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Binds by action name, limited to this app's package; BIND_AUTO_CREATE starts the service
        // if it is not running.
        Intent bindIntent = new Intent("com.prinotra.iot.gestures.GESTURE_RECOGNIZER");
        bindIntent.setPackage(getPackageName());
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // If the service has not connected yet, recognitionService is null and the resulting
        // exception is caught here, so unbindService still runs.
        try {
            recognitionService.unregisterListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        recognitionService = null;
        unbindService(serviceConnection);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A row tap only shows a hint; editing goes through the item number view, whose click
        // handler is in GestureViewAdapter.
        Toast.makeText(getApplicationContext(), getString(R.string.gesture_description), Toast.LENGTH_SHORT).show();
    }
    
    /* 단축 메뉴 설정 */
    public void setQuickAction() {
        // Only the first constructor argument matters to the code below: it comes back as actionId
        // in onItemClick.
        ActionItem changeItemNo = new ActionItem(2, getString(R.string.change_item_no), getResources().getDrawable(R.drawable.ic_edit));
        ActionItem replaceItem = new ActionItem(3, getString(R.string.replace_item), getResources().getDrawable(R.drawable.ic_replace));
        ActionItem deleteItem = new ActionItem(4, getString(R.string.delete_item), getResources().getDrawable(R.drawable.ic_delete));
        ActionItem trainingItem = new ActionItem(6, getString(R.string.train_item), getResources().getDrawable(R.drawable.ic_train));
        
        mEditItem.addActionItem(changeItemNo);
        mEditItem.addActionItem(replaceItem);
        mEditItem.addActionItem(deleteItem);
        mEditItem.addActionItem(trainingItem);
        
        mEditItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Stored before the switch because dialogText reads mActionId to decide whether
                // the fields are locked.
                mActionId = actionId;
                
                switch(actionId) {
                    case 2: // change item no
                        // Builds the choices "1" to "199" minus the numbers used by other rows,
                        // keeping the clicked row's own number so it can be preselected. Example:
                        // rows numbered 1, 3 and 5 with row 3 clicked give "2", "3", "4", "6" up
                        // to "199".
                        ArrayList<String> itemNoList = new ArrayList<String>();
                        for(int i = 1; i <= 199; i++)
                            itemNoList.add(Integer.toString(i));
                        
                        for(int i = 0; i < mGestureList.size(); i++) {
                            if(i != mClickedLineNo) {
                                int j = itemNoList.indexOf(Integer.toString(mGestureList.get(i).itemNo));
                                if(j >= 0)
                                    itemNoList.remove(j);
                            }
                        }
                        
                        String[] items = new String[itemNoList.size()];
                        itemNoList.toArray(items);
                        
                        dialogItemNo(itemNoList, items).show();
                        break;
                        
                    case 3: // replace
                        // Replace opens the dialog prefilled with the row's label and description;
                        // the old entry is only deleted when Ready is pressed.
                        mDialog = dialogText(mGestureList.get(mClickedLineNo).text, mGestureList.get(mClickedLineNo).etc);
                        mDialog.show();
                        break;
                        
                    case 4: // delete
                        // Deletes right away, with no confirmation dialog.
                        deleteItem(mClickedLineNo);
                        break;
                        
                    case 6: // training
                        // Training uses the same prefilled dialog, but with mActionId 6 the fields
                        // stay locked and the row is kept.
                        mDialog = dialogText(mGestureList.get(mClickedLineNo).text, mGestureList.get(mClickedLineNo).etc);
                        mDialog.show();
                        break;
                }
            }
        });
    }
    
    /* 설치된 제스처 리스트를 읽어서 리스트에 등록 */
    public void initList() {
        // Runs on each service connection; because mGestureList survives pause and resume, rows
        // whose number is already listed are skipped instead of added twice.
        List<GestureInfo> gestureInfoList = null;
        
        try {
            gestureInfoList = recognitionService.getGestureInfoList("Smart");
            
            for (GestureInfo gestureInfo : gestureInfoList) {
                try {
                    boolean isAlready = false;
                    
                    if (gestureInfo.identifier != null) {
                        for (TextRowModel textRowModel : mGestureList) {
                            // A null or non-numeric identifier makes parseInt throw
                            // NumberFormatException, which is swallowed below, so such gestures
                            // are never listed.
                            if (textRowModel.itemNo == Integer.parseInt(gestureInfo.identifier)) {
                                isAlready = true;
                                break;
                            }
                        }
                    }
                    
                    if (!isAlready) {
                        mGestureList.add(new TextRowModel(0, Integer.parseInt(gestureInfo.identifier), gestureInfo.label, null, gestureInfo.description));
                    }
                    
                } catch (NumberFormatException e) {
                }
            }
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /* 리스트에 아이템을 등록 */
    public void insertItem(int itemNo, ContentValues values) {
        // ContentValues.get returns null for a missing key, which becomes an empty string here.
        // Only the row is added locally; the sample was already stored by learn mode, and the
        // IDENTIFIER value is ignored in favour of itemNo.
        String text = values.get("LABEL:") == null ? "" : values.get("LABEL:").toString();
        String etc = values.get("DESCRIPTION:") == null ? "" : values.get("DESCRIPTION:").toString();
        
        mGestureList.add(new TextRowModel(0, itemNo, text, null, etc));        
        Collections.sort(mGestureList);
        ((GestureViewAdapter) getListAdapter()).notifyDataSetChanged();
        
        Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
    }
    
    /* 리스트에 , 결과감마 비교하기 위한 index 수정 */
    public void changeItemNo(int clickListNo, ContentValues values) {
        // The new number is checked to be numeric before the service is asked; a bad value only
        // shows the failure toast.
        String identifier = values.get("IDENTIFIER:") == null ? null : values.get("IDENTIFIER:").toString();
        
        if (identifier == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            
        } else {
            try {
                Integer.parseInt(identifier);
                
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
                return;
            }
            
            /* 제스처 인식시에 사용하는 index를 변경 */
            try {
                // The service renames the entry from the old number to the new one; the local row
                // changes only when it reports success, so list and storage stay in step.
                if (recognitionService.updateIdentifier("Smart", Integer.toString(mGestureList.get(clickListNo).itemNo), identifier)) {
                    mGestureList.get(clickListNo).itemNo = Integer.parseInt(identifier);
                    Collections.sort(mGestureList);
                    ((GestureViewAdapter) getListAdapter()).notifyDataSetChanged();
                    
                    Toast.makeText(getApplicationContext(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
                    
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
                }
                
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /* 리스트에서 아이템을 삭제 */
    public void deleteItem(int clickListNo) {
        try {
            // The service entry is removed first, and the local row only when that succeeds; on a
            // RemoteException the list is left unchanged.
            if (recognitionService.deleteByIdentifier("Smart", Integer.toString(mGestureList.get(clickListNo).itemNo))) {
                mGestureList.remove(clickListNo);
                Collections.sort(mGestureList);
                ((GestureViewAdapter) getListAdapter()).notifyDataSetChanged();
                
                Toast.makeText(getApplicationContext(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
                
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
            }
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /* 제스처 등록시 index에 따른 색인 */
    public int getItemNo() {
        // Proposes the next item number: 1 for an empty list, otherwise the last row's number plus
        // one. Example: rows 1, 2, 5 give 6.
        int itemNo = 1;
        
        if(mGestureList.size() > 0)
            itemNo = mGestureList.get(mGestureList.size() - 1).itemNo + 1;
        
        // If itemNo is same to 200 over.
        if(itemNo > 199) {
            
            // Recheck itemNo
            if(mGestureList.size() < 199)
                itemNo = 1;
            
            // When the last number is 199, the result becomes one past the last row whose number
            // equals its position plus one. Example: rows 1, 2, 4, 199 give 1, then 2, then 3;
            // rows 4 and 199 do not match. With all 199 numbers used the result is 200.
            for(int i = 0; i < mGestureList.size(); i++) {
                if(mGestureList.get(i).itemNo == i + 1)
                    itemNo = mGestureList.get(i).itemNo + 1;
            }
        }
        
        // Is itemNo could be over 200?
        return itemNo;
    }
    
    /* 선택된 제스처 아이템에 대한 수정 */
    public AlertDialog dialogItemNo(ArrayList<String> list, final String[] items) {        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.select_new_item_no));
        
        // The preselected index is the clicked row's number within the filtered list; AlertDialog
        // shows no checked item for -1.
        builder.setSingleChoiceItems(items, list.indexOf(Integer.toString(mGestureList.get(mClickedLineNo).itemNo)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ContentValues values = new ContentValues();
                values.put("IDENTIFIER:", items[item]);
                // Picking a number commits immediately through changeItemNo and closes the picker,
                // with no separate confirm button.
                changeItemNo(mClickedLineNo, values);
                
                dialog.dismiss();
            }
        });
        
        return builder.create();
    }
    
    /* 제스처 등록 다이어로그 */
    public AlertDialog dialogText(final String text, final String etc) {
        // Each new dialog starts with no pending insert and no learned sample, so flags from an
        // earlier dialog cannot carry over.
        mDoInsert = false;
        mIsRecorded = false;
        
        View textEntryView = mActivity.getLayoutInflater().inflate(R.layout.dialog_gesture, null);        
        
        final EditText editText = (EditText) textEntryView.findViewById(R.id.text);
        editText.setHint(getString(R.string.gesture_item_text));
        editText.setWidth(getWindowManager().getDefaultDisplay().getWidth());
        
        final EditText editEtc = (EditText) textEntryView.findViewById(R.id.etc);
        editEtc.setHint(getString(R.string.gesture_item_description));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        
        builder.setTitle(getString(R.string.add_item_info));
        builder.setView(textEntryView);
        
        // Training mode (Not edit text)
        if(mActionId == 6) {
            editText.setEnabled(false);
            editEtc.setEnabled(false);
        }
        
        final AlertDialog dialog = builder.create();
        // Touching outside dismisses, which runs the dismiss listener as a cancel because
        // mDoInsert stays false.
        dialog.setCanceledOnTouchOutside(true);
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Only a non-empty trimmed label is committed. Add and replace insert a row;
                // training (action 6) adds nothing, since its row was kept.
                if(mDoInsert) {
                    String editTextString = editText.getText().toString().trim();
                    String editEtcString = editEtc.getText().toString().trim();
                    
                    if(editTextString.length() > 0) {
                        ContentValues values = new ContentValues();
                        switch (mActionId) {
                            case 1: // add
                                values.put("LABEL:", editTextString);
                                // Both getItemNo calls run before the row is added, so they return
                                // the same number, which is the one given to the service when
                                // Ready was pressed, provided the list has not changed since.
                                values.put("IDENTIFIER:", Integer.toString(getItemNo()));
                                values.put("DESCRIPTION:", editEtcString);
                                insertItem(getItemNo(), values);
                                break;
                                
                            case 3: // replace
                                values.put("LABEL:", editTextString);
                                values.put("IDENTIFIER:", Integer.toString(mDeletedItemNo));
                                values.put("DESCRIPTION:", editEtcString);
                                insertItem(mDeletedItemNo, values);
                                break;
                        }
                    }
                    
                } else {
                    // Without Insert, a sample learned in this dialog is discarded from the
                    // service.
                    if(mIsRecorded) {
                        try {
                            recognitionService.cancelGesture("Smart");
                            
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                try {
                    // Runs on every dismiss, commit or cancel, so the service leaves learn mode
                    // even if no sample arrived.
                    recognitionService.stopLearnMode();
                    
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                // Releases the orientation lock set by Ready, also when the dialog is closed
                // before a sample was learned.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        
        final Button btnInsert = (Button) textEntryView.findViewById(R.id.btnInsert);
        btnInsert.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoInsert = true;
                dialog.dismiss();
            }
        });
        
        final Button btnReady = (Button) textEntryView.findViewById(R.id.btnReady);
        btnReady.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are locked while recording so the label sent to startLearnMode cannot
                // change under it.
                btnReady.requestFocus();
                editText.setEnabled(false);
                editEtc.setEnabled(false);
                
                // Do not change orientation
                switch(getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // Before Froyo only plain portrait or landscape can be requested; from Froyo
                    // on, the display rotation picks the normal or reverse variant so the screen
                    // stays as it is now.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        
                    } else {
                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        // In portrait, rotations of 90 or 180 are locked as reverse portrait and
                        // the others as portrait.
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                        break;
                        
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        
                    } else {
                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        // In landscape, rotations of 0 or 90 are locked as landscape and the
                        // others as reverse landscape.
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                    }
                    
                    break;
                }
                
                /* 제스처 녹화 시작 */
                try {
                    // A non-null text means replace or train. The old item number is kept in
                    // mDeletedItemNo so the new sample is learned under it. For replace, the old
                    // entry is deleted first and mClickedLineNo is reset to -1. For train, the row
                    // stays.
                    if(text != null) {
                        if(mClickedLineNo >= 0) {
                            mDeletedItemNo = mGestureList.get(mClickedLineNo).itemNo;
                            
                            // If training mode then skip delete.
                            if(mActionId != 6) {
                                deleteItem(mClickedLineNo);
                                mClickedLineNo = -1;
                            }
                        }
                        
                        // The service learns the sample under the old number. Example: retraining
                        // the row numbered 7 sets identifier "7" and keeps that row.
                        recognitionService.setIdentifier(Integer.toString(mDeletedItemNo));
                        
                    } else {
                        // For add, the identifier is the number getItemNo proposes now, the same
                        // value the dismiss listener later inserts.
                        recognitionService.setIdentifier(Integer.toString(getItemNo()));
                    }
                    
                    recognitionService.setDescription(editEtc.getText().toString());
                    recognitionService.startLearnMode("Smart", editText.getText().toString());
                    
                    // Both buttons stay disabled until onGestureLearned enables them again, so a
                    // sample must arrive before Insert can be pressed.
                    btnReady.setEnabled(false);
                    btnInsert.setEnabled(false);
                    
                    // A sample already learned in this dialog is cancelled after the new learn
                    // mode has started, so a second Ready replaces the first sample.
                    if(mIsRecorded)
                        recognitionService.cancelGesture("Smart");
                    
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        
        // Prefilled text puts the cursor at the end of each field.
        if(text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        
        if(etc != null) {
            editEtc.setText(etc);
            editEtc.setSelection(etc.length());
        }
        
        return dialog;
    }
    
    /**
     * Returns the live list, so callers see and change the same rows as the adapter.
     */
    public ArrayList<TextRowModel> getList() {
        return mGestureList;
    }
    
    // 제스처 인식 서비스 연결
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Converts the binder to the service interface; the calls below must follow, since
            // classification and the listener are set up again on each bind.
            recognitionService = IGestureRecognitionService.Stub.asInterface(service);
            try {
                // The data directory comes from the application object, which must be an
                // ApplicationROBOTIS for the cast to work.
                recognitionService.setActiveDir(((ApplicationROBOTIS)getApplicationContext()).DB);
                
                /* 제스처 인식 모드를 시작한다. */
                recognitionService.startClassificationMode("Smart");
                recognitionService.registerListener(IGestureRecognitionListener.Stub.asInterface(gestureListenerStub));
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            // The list is loaded even if setup threw a RemoteException; initList catches its own
            // remote failures.
            initList();
            
            Collections.sort(mGestureList);
            ((GestureViewAdapter) getListAdapter()).notifyDataSetChanged();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared on an unexpected disconnect.
            recognitionService = null;
        }
    };
    
    /**
     * Callback object handed to the service; its methods may run off the UI thread, so view work
     * is posted with runOnUiThread.
     */
    IBinder gestureListenerStub = new IGestureRecognitionListener.Stub() {
        @Override
        public void onGestureLearned(String gestureName) throws RemoteException {
            System.err.println(String.format("Gesture %s learned", gestureName));
            
            // Learn mode is stopped straight away on the calling thread, before the UI is updated.
            recognitionService.stopLearnMode();
            
            // Like recognition, this callback may arrive on a binder thread, so the dialog and the
            // orientation are changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            
                    // Looks up the controls through mDialog, the dialog in which Ready was
                    // pressed.
                    Button btnReady = (Button) mDialog.findViewById(R.id.btnReady);
                    Button btnInsert = (Button) mDialog.findViewById(R.id.btnInsert);
            
                    btnReady.setEnabled(true);
                    btnInsert.setEnabled(true);
            
                    EditText editText = (EditText) mDialog.findViewById(R.id.text);
                    EditText editEtc = (EditText) mDialog.findViewById(R.id.etc);
                    editText.setEnabled(true);
                    editEtc.setEnabled(true);
            
                    /* Change train mode */
                    if(mActionId == 6) {
                        editText.setEnabled(false);
                        editEtc.setEnabled(false);
                    }
            
                    // Marks that a sample now exists for this dialog, so cancelling or pressing
                    // Ready again discards it.
                    mIsRecorded = true;
            
                    MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.gesture_beep);
                    // Each beep's player is released once it has played.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // Releasing in the completion callback frees the player once the beep
                            // ends.
                            player.release();
                        }
                    });
                    mp.start();
                }
            });
        }
        
        @Override
        public void onTrainingSetDeleted(String trainingSet) throws RemoteException {
            System.err.println(String.format("Training set %s deleted", trainingSet));
        }
        
        @Override
        public void onGestureRecognized(final Distribution distribution) throws RemoteException {            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The best distance is truncated to an int and compared with the stored
                    // threshold, 15 by default. Example: 15.9 becomes 15 and is shown; 16.0 is
                    // not.
                    if((int) distribution.getBestDistance() <= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.setting_gesture_distance), 15)) {
                        Toast.makeText(GestureListActivity.this, String.format(getString(R.string.gesture_description_result), distribution.getBestIdentifier(), distribution.getBestLabel(), (int) distribution.getBestDistance()), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };
    
    /**
     * Binds mGestureList rows to two-line views and acts as the click listener for each row's item
     * number view.
     */
    class GestureViewAdapter extends BaseAdapter implements OnClickListener {
        private LayoutInflater mInflater;
        
        public GestureViewAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return mGestureList.size();
        }
        
        @Override
        public Object getItem(int position) {
            // Returns the position itself; rows are read directly from mGestureList.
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
            
            // Reuses a recycled row and its cached wrapper from the tag, inflating only when none
            // is given.
            if (row == null) {
                row = mInflater.inflate(R.layout.list_view_text_item_2_line, parent, false);
                wrapper = new TextRowWrapper((LinearLayout) row);
                row.setTag(wrapper);
                
            } else {
                wrapper = (TextRowWrapper) row.getTag();
            }
            
            TextRowModel textRow = mGestureList.get(position);
            wrapper.getItemNo().setText(Integer.toString(textRow.itemNo));
            // The position is stored on the number view so onClick can tell which row was tapped.
            wrapper.getItemNo().setTag(position);
            wrapper.getItemNo().setOnClickListener(this);
            wrapper.getItemNo().setTextColor(textRow.color);
            wrapper.getText().setText(textRow.text);
            wrapper.getText().setTextColor(textRow.color);
            wrapper.getEtc().setText(textRow.etc);
            wrapper.getEtc().setTextColor(Color.DKGRAY);
            
            return row;
        }
        
        @Override
        public void onClick(View v) {
            mEditItem.show(v);
            // The tag is the row position set in getView; it becomes mClickedLineNo, which the
            // menu actions read when an item is picked.
            mClickedLineNo = Integer.parseInt(v.getTag().toString());
        }
    }
}
