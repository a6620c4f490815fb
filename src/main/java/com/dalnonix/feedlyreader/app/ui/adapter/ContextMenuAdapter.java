/*
 * Backs a context-menu list in which each row is a label with an icon drawn to its left. Icons and
 * labels are parallel lists matched by index, and the row count comes from the icon list.
 */
package com.dalnonix.feedlyreader.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.R;

import java.util.List;

public class ContextMenuAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  private List<Integer> icons;
  private List<String> labels;

  public ContextMenuAdapter(Context context, List<Integer> icons, List<String> labels) {
    this.inflater = LayoutInflater.from(context);
    this.icons = icons;
    this.labels = labels;
  }

  @Override
  public int getCount() {
    // Sized by icons alone, so labels needs at least as many entries for labels.get(position) to
    // succeed.
    return icons.size();
  }

  @Override
  public Object getItem(int position) {
    return labels.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    ContextMenuViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.dialog_listview_context_menu_item, viewGroup, false);
      holder = new ContextMenuViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (ContextMenuViewHolder) view.getTag();
    }
    holder.label.setText(labels.get(position));
    // The icon resource id goes in the left slot; the zeros mean no drawable on the other three
    // sides.
    holder.label.setCompoundDrawablesWithIntrinsicBounds(icons.get(position).intValue(), 0, 0, 0);
    return view;
  }

  private class ContextMenuViewHolder {
    public TextView label;

    public ContextMenuViewHolder(View view) {
      this.label = (TextView) view.findViewById(R.id.title);
    }
  }
}
