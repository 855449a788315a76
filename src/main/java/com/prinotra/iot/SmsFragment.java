/*
 * Shows one database table as an editable list, chosen by the fragment's content string: the
 * "phone" table when it equals CONTENT[0], otherwise the "text" table. On view creation every row
 * is loaded into mTextList, sorted, and drawn by the inner adapter. Tapping a row's number label
 * opens a quick-action popup and records that row's position in mClickedLineNo. The popup and
 * dialog handlers then use that position in changeItemNo, replaceItem or deleteItem. Each of those
 * writes to SQLite first and updates the in-memory list and adapter only after the database
 * reports a changed row.
 */
package com.prinotra.iot;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.iot.db.DBHelper;
import com.prinotra.quickaction.ActionItem;
import com.prinotra.quickaction.QuickAction;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Any database exception in the load, insert, update or delete paths shows an error toast and
 * finishes the hosting activity rather than leaving the list half-updated.
 */
public final class SmsFragment extends Fragment {
    /**
     * Must be assigned before onCreateView or dialogText runs, because both read CONTENT[0] to
     * decide between the phone table and the text table.
     */
    public static String[] CONTENT;

    private static final String KEY_CONTENT = "TestFragment:Content";

    private ArrayList<TextRowModel> mTextList;
    /**
     * Position in mTextList of the row whose number label was last tapped; -1 until the first tap,
     * and every quick action and edit dialog operates on this index.
     */
    private int mClickedLineNo = -1;

    private TextViewAdapter mAdapter;

    private String mContent = "???";

    // quick action
    private QuickAction mEditItem;
    private TextView mEmptyView;

    /**
     * These names are filled in by onCreateView and are used in every query, update and
     * ContentValues key, so they must be set before any data method is called.
     */
    private String mTableName;
    private String mColumnId;
    private String mColumnItemNo;
    private String mColumnValue;
    private String mColumnType;
    private String mColumnEtc;

    /**
     * The content string passed here selects the backing table and is also preserved across
     * recreation through onSaveInstanceState.
     */
    public static SmsFragment newInstance(String content) {
        SmsFragment fragment = new SmsFragment();
        fragment.mContent = content;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored value overrides whatever newInstance set, so a recreated fragment keeps
        // showing the same table.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }

        // The popup is built once per fragment and is reused for every row; only mClickedLineNo
        // changes between taps.
        mEditItem = new QuickAction(getActivity(), 2);
        setQuickAction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAdapter = new TextViewAdapter(getActivity());

        mTextList = new ArrayList<>();

        // Both tables share the id, item number, type and etc column names and differ only in the
        // table name and the value column.
        if (mContent.equals(CONTENT[0])) {
            mTableName = "phone";
            mColumnId = "_id";
            mColumnItemNo = "item_no";
            mColumnValue = "phone_no";
            mColumnType = "type";
            mColumnEtc = "etc";
        } else {
            mTableName = "text";
            mColumnId = "_id";
            mColumnItemNo = "item_no";
            mColumnValue = "text";
            mColumnType = "type";
            mColumnEtc = "etc";
        }

        // The list is created just above, so this reload starts from an empty list each time the
        // view is rebuilt.
        initList();
        Collections.sort(mTextList);

        LinearLayout media = new LinearLayout(getActivity());
        media.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Tapping the row body only shows a hint toast; editing is reached through the number
        // label's click listener set in the adapter.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Toast.makeText(getActivity(), getString(R.string.sms_description), Toast.LENGTH_SHORT).show();
            }
        };

        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.list_view, null);

        ListView aListview = (ListView) contentView.findViewById(android.R.id.list);
        aListview.setAdapter(mAdapter);

        aListview.setOnItemClickListener(itemClickListener);

        // The empty view starts visible and is hidden here when rows exist; afterwards the
        // adapter's notifyDataSetChanged keeps it in step.
        mEmptyView = (TextView) contentView.findViewById(android.R.id.empty);
        if (mTextList.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
        }

        media.addView(contentView);

        return media;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    /**
     * Action ids 2, 3 and 4 registered here are the same ids the switch below dispatches on, so
     * the two must change together.
     */
    private void setQuickAction() {
        ActionItem editItem = new ActionItem(2, getString(R.string.change_item_no), getResources().getDrawable(R.drawable.ic_edit));
        ActionItem replaceItem = new ActionItem(3, getString(R.string.replace_item), getResources().getDrawable(R.drawable.ic_replace));
        ActionItem deleteItem = new ActionItem(4, getString(R.string.delete_item), getResources().getDrawable(R.drawable.ic_delete));

        mEditItem.addActionItem(editItem);
        mEditItem.addActionItem(replaceItem);
        mEditItem.addActionItem(deleteItem);

        mEditItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case 2:
                        // offer every item number from 1 to 199 not taken by another row
                        ArrayList<String> itemNoList = new ArrayList<>();
                        for (int i = 1; i <= 199; i++) {
                            itemNoList.add(Integer.toString(i));
                        }

                        // The clicked row's own number is left in the list, so it can be
                        // preselected in the dialog. For example, with rows numbered 3 and 7 and
                        // the second row clicked, only "3" is removed and "7" stays selectable.
                        for (int i = 0; i < mTextList.size(); i++) {
                            if (i != mClickedLineNo) {
                                int index = itemNoList.indexOf(Integer.toString(mTextList.get(i).itemNo));
                                if (index >= 0) {
                                    itemNoList.remove(index);
                                }
                            }
                        }

                        final String[] items = new String[itemNoList.size()];
                        itemNoList.toArray(items);
                        dialogItemNo(itemNoList, items).show();

                        break;
                    case 3:
                        // Passing the current text, rather than null, makes the dialog replace
                        // this row instead of inserting a new one.
                        dialogText(mTextList.get(mClickedLineNo).text).show();
                        break;
                    case 4:
                        deleteItem(mClickedLineNo);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Reads every row of the selected table and appends it to mTextList; it does not clear the
     * list first.
     */
    public void initList() {
        try {
            SQLiteDatabase db = new DBHelper(getActivity().getApplicationContext()).getReadableDB();

            String selection = null;    // The WHERE clause
            String[] whereArgs = null;  // The values for the WHERE clause
            String groupBy = null;      // don't group the rows
            String having = null;       // don't filter by row groups
            // Rows arrive ordered by item number; onCreateView still sorts the list afterwards
            // using the row model's own ordering.
            String order = mColumnItemNo + " ASC";  // The sort order

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(mTableName);
            // With SQLiteQueryBuilder, an empty projection selects every column, which the
            // getColumnIndex lookups below rely on.
            String[] columns = {};  // all
            Cursor cursor = queryBuilder.query(db, columns, selection, whereArgs, groupBy, having, order);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    mTextList.add(new TextRowModel(
                            cursor.getInt(cursor.getColumnIndex(mColumnId)),
                            cursor.getInt(cursor.getColumnIndex(mColumnItemNo)),
                            cursor.getString(cursor.getColumnIndex(mColumnValue)),
                            cursor.getString(cursor.getColumnIndex(mColumnType)),
                            cursor.getString(cursor.getColumnIndex(mColumnEtc))
                    ));
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Returns 0 instead of failing when called before onCreateView has created the list.
     */
    public int size() {
        return (mTextList != null) ? mTextList.size() : 0;
    }

    public TextRowModel getTextRowModel(int i) {
        return mTextList.get(i);
    }

    /**
     * Picks an item number for a new row: one past the last row's number, or, once that passes
     * 199, a reused low number. For rows numbered 1, 2 and 5 the result is 6.
     */
    public int getItemNo() {
        int itemNo = 1;
        if (mTextList.size() > 0) {
            itemNo = mTextList.get(mTextList.size() - 1).itemNo + 1;
        }

        // Trace for rows numbered 1, 2 and 199: the first guess is 200. Fewer than 199 rows resets
        // it to 1. The loop then matches index 0 to number 1 and index 1 to number 2, giving 3.
        // When all 199 numbers are taken, the size check fails and the loop leaves 200.
        if (itemNo > 199) {
            if (mTextList.size() < 199) {
                itemNo = 1;
            }

            for (int i = 0; i < mTextList.size(); i++) {
                if (mTextList.get(i).itemNo == i + 1) {
                    itemNo = mTextList.get(i).itemNo + 1;
                }
            }
        }
        return itemNo;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Expects values to hold both the item number and the value column; a missing item number
     * fails on unboxing and ends in the catch block.
     */
    public void insertItem(ContentValues values) {
        try {
            int itemNo = values.getAsInteger(mColumnItemNo);
            String text = values.getAsString(mColumnValue);

            SQLiteDatabase db = new DBHelper(getActivity().getApplicationContext()).getWritableDB();
            db.beginTransaction();
            // SQLiteDatabase.insert returns -1 on failure, which the rowNo check below treats as
            // not added.
            long rowNo = db.insert(mTableName, null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (rowNo >= 0) {
                // The new row id from SQLite becomes the model id used by later update and delete
                // where-clauses; type and etc stay null in memory.
                mTextList.add(new TextRowModel((int) rowNo, itemNo, text, null, null));

                Collections.sort(mTextList);

                // This adapter call also re-shows or hides the empty view, so inserting the first
                // row hides the empty message.
                mAdapter.notifyDataSetChanged();

                Toast.makeText(getActivity(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Updates the row at this list position by its database id, then mirrors the new item number
     * in memory and re-sorts, so the row's position can change.
     */
    public void changeItemNo(int position, ContentValues values) {
        try {
            SQLiteDatabase db = new DBHelper(getActivity().getApplicationContext()).getWritableDB();
            db.beginTransaction();
            // The id is an int taken from the loaded model, so it is concatenated directly rather
            // than passed as a where argument.
            String whereClause = mColumnId + "=" + mTextList.get(position).id;
            long count = db.update(mTableName, values, whereClause, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (count > 0) {
                // The dialog stores the number as a string, so it is read back with toString and
                // parsed instead of with getAsInteger.
                mTextList.get(position).itemNo = Integer.parseInt(values
                        .get(mColumnItemNo).toString());

                Collections.sort(mTextList);

                mAdapter.notifyDataSetChanged();

                Toast.makeText(getActivity(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Same update path as changeItemNo, but it copies the new value-column text into the model
     * instead of the item number.
     */
    public void replaceItem(int position, ContentValues values) {
        try {
            SQLiteDatabase db = new DBHelper(getActivity().getApplicationContext()).getWritableDB();
            db.beginTransaction();
            String whereClause = mColumnId + "=" + mTextList.get(position).id;
            long count = db.update(mTableName, values, whereClause, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if (count > 0) {
                mTextList.get(position).text = values
                        .get(mColumnValue).toString();

                Collections.sort(mTextList);

                mAdapter.notifyDataSetChanged();

                Toast.makeText(getActivity(), getString(R.string.item_added), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.item_isnt_added), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * The row is removed from memory only when SQLite reports at least one deleted row, keeping
     * the list and the table in step.
     */
    public void deleteItem(int position) {
        try {
            SQLiteDatabase db = new DBHelper(getActivity().getApplicationContext()).getWritableDB();
            db.beginTransaction();
            String whereClause = mColumnId + "=" + mTextList.get(position).id;
            long count = db.delete(mTableName, whereClause, null);
            db.setTransactionSuccessful();
            db.endTransaction();

            if (count > 0) {
                mTextList.remove(position);

                Collections.sort(mTextList);

                mAdapter.notifyDataSetChanged();

                Toast.makeText(getActivity(), getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.item_isnt_deleted), Toast.LENGTH_SHORT).show();
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_db), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Lists the free item numbers from the quick action and writes the picked one to the row at
     * mClickedLineNo.
     */
    public AlertDialog dialogItemNo(final ArrayList<String> itemNoList, final String[] items) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_new_item_no));
        // Preselects the row's current number. If it is not in the list, indexOf gives -1 and
        // nothing starts checked.
        builder.setSingleChoiceItems(items, itemNoList.indexOf(Integer.toString(mTextList.get(mClickedLineNo).itemNo)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Toast.makeText(getActivity(), items[item], Toast.LENGTH_SHORT).show();
                ContentValues values = new ContentValues();
                // The choice is written as the displayed string, for example "42", which
                // changeItemNo later parses back into an int.
                values.put(mColumnItemNo, items[item]);

                changeItemNo(mClickedLineNo, values);

                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * A null oldText makes the dialog insert a new row using getItemNo; a non-null oldText
     * replaces the text of the row at mClickedLineNo.
     */
    public AlertDialog dialogText(final String oldText) { // if argument is null, it will create a new item.
        View customLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_edittext, null);

        final EditText editText = (EditText) customLayout.findViewById(R.id.text);
        editText.setWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());

        // The phone table gets a phone-number keyboard; the text table keeps the layout's default
        // input type.
        if (mContent.equals(CONTENT[0])) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (oldText != null) {
            editText.setText(oldText);
            editText.setSelection(oldText.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.add_text_item));
        builder.setView(customLayout);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Saving happens on any dismissal, including the Enter key, tapping outside or back, as
        // long as the trimmed text is not empty.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String text = editText.getText().toString().trim();

                if (text.length() > 0) {
                    ContentValues values = new ContentValues();

                    if (oldText != null) {
                        values.put(mColumnValue, text.toString());
                        replaceItem(mClickedLineNo, values);
                    } else {
                        values.put(mColumnItemNo, getItemNo());
                        values.put(mColumnValue, text.toString());
                        insertItem(values);
                    }
                }
            }
        });

        // Only the key-up of Enter closes the dialog and is consumed; the key-down and all other
        // keys return false and reach the EditText.
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode) {    // If the enter button is pressed, close the dialog
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dialog.dismiss();
                        return true;
                    }
                }

                return false;
            }
        });

        return dialog;
    }

    /**
     * Draws each row's number and text from mTextList and routes taps on the number label to the
     * shared quick-action popup.
     */
    private class TextViewAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;

        public TextViewAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mTextList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a model; no shown code reads it.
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

            // A recycled row reuses the TextRowWrapper kept in its tag, so the child views are
            // looked up only once per inflated row.
            if (row == null) {
                row = mInflater.inflate(R.layout.list_view_text_item, parent, false);
                wrapper = new TextRowWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (TextRowWrapper) row.getTag();
            }

            TextRowModel rowModel = mTextList.get(position);
            wrapper.getItemNo().setText(Integer.toString(rowModel.itemNo));
            // The position is stored on the number label so onClick can recover which row was
            // tapped; it is rewritten on every bind because rows are recycled.
            wrapper.getItemNo().setTag(Integer.valueOf(position));
            wrapper.getItemNo().setOnClickListener(this);

            wrapper.getText().setText(rowModel.text);
            wrapper.getText().setTextColor(rowModel.color);

            return row;
        }

        /**
         * Every data change in this fragment goes through here, which keeps the empty view in step
         * with isEmpty.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // If the data list is empty,
            // show view empty on the listview
            if (this.isEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            mEditItem.show(v);
            // Parses the position saved in the label's tag by getView; the popup's handlers read
            // it only later, when the user picks an action.
            mClickedLineNo = Integer.parseInt(v.getTag().toString());
        }
    }

}
