/*
 * Lists the activities described by a list of ResolveInfo entries, each row showing the app's
 * label with its icon centered above it. Label and icon are loaded through the Activity's
 * PackageManager on every bind, and the label is kept to one line and cut off with an ellipsis.
 */
package com.dalnonix.feedlyreader.app.ui.adapter;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.dialog.DisplayUtils;

import java.util.List;

public class ResolveInfoAdapter extends BaseAdapter {

  private Activity activity;
  private List<ResolveInfo> resolveInfos;
  private LayoutInflater inflater;

  public ResolveInfoAdapter(Activity activity, List<ResolveInfo> resolveInfos) {
    this.activity = activity;
    this.resolveInfos = resolveInfos;
    this.inflater = LayoutInflater.from(activity);
  }

  @Override
  public int getCount() {
    // A null list reads as empty.
    return resolveInfos != null ? resolveInfos.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return resolveInfos.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    ResolveViewHolder holder;
    if (view == null) {
      // Built from the platform's simple list item layout, whose text view has the id text1.
      view = inflater.inflate(android.R.layout.simple_list_item_1, null);
      holder = new ResolveViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (ResolveViewHolder) view.getTag();
    }
    ResolveInfo resolveInfo = resolveInfos.get(position);
    // A null entry leaves the recycled view showing whatever it held before.
    if (resolveInfo != null) {
      holder.label.setText(resolveInfo.loadLabel(activity.getPackageManager()));
      // Both sizes are converted from dp to pixels for the screen's density; the icon is drawn as
      // a 32dp square whatever its own size.
      int iconSize = DisplayUtils.dpToPx(activity, 32.0F);
      int padding = DisplayUtils.dpToPx(activity, 8.0F);
      Drawable drawable = resolveInfo.loadIcon(activity.getPackageManager());
      // setCompoundDrawables uses the bounds set here rather than the drawable's intrinsic size,
      // so without them the icon would not appear.
      drawable.setBounds(0, 0, iconSize, iconSize);
      holder.label.setCompoundDrawablePadding(padding);
      // The second argument is the top slot, so the icon sits above the centered text.
      holder.label.setCompoundDrawables(null, drawable, null, null);
      holder.label.setGravity(Gravity.CENTER);
      holder.label.setPadding(0, padding, 0, padding);
    }
    return view;
  }

  private class ResolveViewHolder {
    public TextView label;

    private ResolveViewHolder(View view) {
      this.label = (TextView) view.findViewById(android.R.id.text1);
      // Set once when the holder is made, since these settings stay with the view when it is
      // reused.
      this.label.setSingleLine(true);
      this.label.setEllipsize(TextUtils.TruncateAt.END);
    }
  }
}
