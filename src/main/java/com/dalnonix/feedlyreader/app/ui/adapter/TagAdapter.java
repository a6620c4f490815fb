/*
 * Shows tags as checkable list rows, binding each label and checked flag and writing every tap
 * back into the Tag object, so the caller reads the selection from the same list it passed in.
 * Rows are recycled through a RowHolder stored in the view's tag.
 */
package com.dalnonix.feedlyreader.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.database.model.Tag;

import java.util.List;

public class TagAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Tag> tags;

	public TagAdapter(Context context, List<Tag> tags) {
		this.inflater = LayoutInflater.from(context);
		this.tags = tags;
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	public Tag getTagAt(int position) {
		return tags.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getTagAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		RowHolder holder = null;
		// A fresh row is inflated and tagged with its holder; a recycled row reuses the holder
		// stored in its tag.
		if(v == null) {
			v = inflater.inflate(R.layout.dialog_listview_item, parent, false);
			holder = new RowHolder(v);
			v.setTag(holder);
		} else {
			holder = (RowHolder) v.getTag();
		}

		final Tag tag = tags.get(position);

		holder.title.setText(tag.label);
		holder.checkBox.setChecked(tag.checked);

		final RowHolder rowHolder = holder;
		// The listener is replaced on every bind so a recycled row toggles the tag it currently
		// shows, not the one it first showed.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox is toggled first and its new state copied into the model.
				rowHolder.checkBox.setChecked(!rowHolder.checkBox.isChecked());
				tag.checked = rowHolder.checkBox.isChecked();
			}
		});

		return v;
	}

	public class RowHolder {
		public TextView title;
		public CheckBox checkBox;

		public RowHolder(View view) {
			title = (TextView) view.findViewById(R.id.title);
			checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		}
	}
}
