/*
 * Shows a fixed list of setting rows, each an icon and a title taken from a Setting entry. The
 * list is an ImmutableList, so its size and order stay as given for the adapter's life.
 */
package com.dalnonix.feedlyreader.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.model.Setting;

public class SettingAdapter extends BaseAdapter {

  private LayoutInflater inflater;
  private ImmutableList<Setting> settings;

  public SettingAdapter(Context context, ImmutableList<Setting> settings) {
    this.inflater = LayoutInflater.from(context);
    this.settings = settings;
  }

  @Override
  public int getCount() {
    return settings.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the position itself, boxed as an Integer, not the Setting at that position.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    SettingViewHolder holder;
    if (view == null) {
      view = inflater.inflate(R.layout.fragment_setting_item, viewGroup, false);
      holder = new SettingViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (SettingViewHolder) view.getTag();
    }
    // Both icon and title are rewritten on each bind, so a reused row does not show an older
    // setting.
    final Setting setting = settings.get(position);
    // setting.icon is used as a drawable resource id.
    holder.icon.setImageResource(setting.icon);
    holder.title.setText(setting.title);
    return view;
  }

  public class SettingViewHolder {
    public ImageView icon;
    public TextView title;

    public SettingViewHolder(View view) {
      this.icon = (ImageView) view.findViewById(R.id.icon);
      this.title = (TextView) view.findViewById(R.id.title);
    }
  }
}
