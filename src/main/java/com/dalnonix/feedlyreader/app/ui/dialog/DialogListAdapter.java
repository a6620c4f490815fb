/*
 * Array adapter for the string rows of ListDialog. It styles every row from ListDialog's static
 * text size, gravity, typeface and color each time the row is bound, so later changes to those
 * statics reach rows bound afterwards.
 */
package com.dalnonix.feedlyreader.app.ui.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;

class DialogListAdapter extends ArrayAdapter<String> {

    private String[] items;
    private int layoutId;

    DialogListAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.layoutId = textViewResourceId;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; a new row is inflated without a parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.item_dialog_list_item);
        textView.setText(items[position]);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ListDialog.textSize);
        textView.setGravity(ListDialog.toGravity(ListDialog.itemGravity) | android.view.Gravity.CENTER_VERTICAL);
        textView.setTypeface(ListDialog.typeface);
        // A failure setting the color is logged, and the row is still returned.
        try {
            textView.setTextColor(ListDialog.itemColor);
        } catch (Exception e) {
            LogUtils.logErrorWithException("CustomListAdapter", e.getMessage(), e);
        }

        return convertView;
    }
}
