/*
 * Shows categories as rows with a label and a check box, and a tap anywhere on a row flips the
 * box. Each flip is written straight back into that Category's checked field, so the list given to
 * the constructor also holds the selection the caller reads afterwards. Rows reuse recycled views
 * through a view holder kept in the view's tag.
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
import com.dalnonix.feedlyreader.app.database.model.Category;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  /**
   * Held by reference, not copied, and the click handler changes its elements in place.
   */
  private List<Category> categories;

  public CategoryAdapter(Context context, List<Category> categories) {
    this.inflater = LayoutInflater.from(context);
    this.categories = categories;
  }

  @Override
  public int getCount() {
    return categories.size();
  }

  @Override
  public Object getItem(int position) {
    return categories.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    final CategoryViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.dialog_listview_item, parent, false);
      holder = new CategoryViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (CategoryViewHolder) view.getTag();
    }
    final Category category = categories.get(position);
    holder.label.setText(category.label);
    holder.checkBox.setChecked(category.checked);
    // Set again on every bind because the listener captures this position's holder and category; a
    // recycled view would otherwise toggle the category of the row it showed before.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The box is read back after it is flipped, so checked matches what is drawn; for example,
        // an unchecked box becomes checked and checked is set to true.
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
        category.checked = holder.checkBox.isChecked();
      }
    });
    return view;
  }

  private class CategoryViewHolder {
    public TextView label;
    public CheckBox checkBox;

    public CategoryViewHolder(View view) {
      this.label = (TextView) view.findViewById(R.id.title);
      this.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
    }
  }
}
