/*
 * Lets the user pick one of twenty colour themes and maps the saved choice to a style resource.
 * showThemePicker shows round colour swatches in a grid inside a ThemedDialog. Tapping one saves
 * its grid position under "ui_theme" and recreates the activity. That saved position is the shared
 * key: getThemeResource turns it back into a style through a switch whose case numbers follow the
 * order of the swatch colours, and isDarkTheme is built on that lookup.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.ui.dialog.ThemedDialog;

public class ThemeUtils {

    public static void showThemePicker(final Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        GridView gridView = (GridView) inflater.inflate(R.layout.dialog_themes, null);
        // Order matters here. Each colour's index is the value saved on tap and must match the
        // case for the same hue in getThemeResource. For example, indigo at index 4 saves "4",
        // which maps to AppTheme_Indigo.
        final int[] themeColors = {R.color.red, R.color.pink, R.color.purple, R.color.deep_purple,
                R.color.indigo, R.color.blue, R.color.light_blue, R.color.cyan,
                R.color.teal, R.color.green, R.color.light_green, R.color.lime,
                R.color.orange, R.color.deep_orange, R.color.brown,
                R.color.grey, R.color.bluegrey, R.color.black,
                R.color.dark, R.color.night};

        // Each swatch is an anti-aliased circle 56dp across. Bounds and intrinsic width and height
        // are all set to that pixel size, so the ImageView sizes it the same way.
        final int size = DisplayUtils.dpToPx(activity, 56.0F);
        final ShapeDrawable[] drawables = new ShapeDrawable[themeColors.length];
        for (int i = 0; i < themeColors.length; i++) {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
            Paint paint = shapeDrawable.getPaint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(activity.getResources().getColor(themeColors[i]));
            shapeDrawable.setBounds(0, 0, size, size);
            shapeDrawable.setIntrinsicWidth(size);
            shapeDrawable.setIntrinsicHeight(size);
            drawables[i] = shapeDrawable;
        }


        // Adapter over the prebuilt drawables. Positions and ids are the array indices, which the
        // click listener saves as the theme value.
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return drawables.length;
            }

            @Override
            public Object getItem(int i) {
                return drawables[i];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                ViewHolder holder;
                // Reuses convertView when one is given, reading its ImageView from the holder
                // stored in its tag; a new ImageView and holder are made only when there is
                // nothing to reuse.
                if (null == convertView) {
                    view = new ImageView(activity);
                    holder = new ViewHolder((ImageView) view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.imageView.setImageDrawable(drawables[position]);
                return view;
            }

            class ViewHolder {
                ImageView imageView;

                public ViewHolder(ImageView imageView) {
                    this.imageView = imageView;
                }
            }
        });

        // The theme is written with commit before the restart, so the new value is already stored
        // when the activity starts again.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThemeUtils.saveTheme(activity, position);
                restartActivity(activity);
            }
        });
        // The content string is empty; the grid is attached as the custom view, and the dialog
        // follows the current dark setting.
        final ThemedDialog dialog = new ThemedDialog.ThemedDialogBuilder(activity, activity.getString(R.string.themes), "")
                .setDarkTheme(isDarkTheme(activity))
                .build();

        dialog.setCustomView(gridView);
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {
                // Only the negative button dismisses here; the positive and neutral callbacks do
                // nothing.
                dialog.dismiss();
            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    public static boolean isDarkTheme(Context context) {
        // True only for the Dark and Night styles, that is saved values 18 and 19. The preference
        // is read and parsed twice.
        return getThemeResource(context) == R.style.AppTheme_Dark || getThemeResource(context) == R.style.AppTheme_Night;
    }

    public static void saveTheme(Context context, int theme) {
        // Stored as a decimal string, which getThemeResource reads back with Integer.parseInt.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ui_theme", String.valueOf(theme)).commit();
    }

    /**
     * A missing preference defaults to "0", which gives AppTheme_Red. A number with no case keeps
     * the AppTheme default, and a non-numeric string makes parseInt throw NumberFormatException.
     */
    public static int getThemeResource(Context context) {
        int style = R.style.AppTheme;
        switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("ui_theme", "0"))) {
            case 0:
                style = R.style.AppTheme_Red;
                break;
            case 1:
                style = R.style.AppTheme_Pink;
                break;
            case 2:
                style = R.style.AppTheme_Purple;
                break;
            case 3:
                style = R.style.AppTheme_Deep_Purple;
                break;
            case 4:
                style = R.style.AppTheme_Indigo;
                break;
            case 5:
                style = R.style.AppTheme_Blue;
                break;
            case 6:
                style = R.style.AppTheme_Light_Blue;
                break;
            case 7:
                style = R.style.AppTheme_Cyan;
                break;
            case 8:
                style = R.style.AppTheme_Teal;
                break;
            case 9:
                style = R.style.AppTheme_Green;
                break;
            case 10:
                style = R.style.AppTheme_Light_Green;
                break;
            case 11:
                style = R.style.AppTheme_Lime;
                break;
            case 12:
                style = R.style.AppTheme_Orange;
                break;
            case 13:
                style = R.style.AppTheme_Deep_Orange;
                break;
            case 14:
                style = R.style.AppTheme_Brown;
                break;

            case 16:
                style = R.style.AppTheme_BlueGrey;
                break;
            case 17:
                style = R.style.AppTheme_Black;
                break;
            case 18:
                style = R.style.AppTheme_Dark;
                break;
            case 19:
                style = R.style.AppTheme_Night;
                break;
        }
        return style;
    }

    public static void restartActivity(Activity activity) {
        // The zero transitions before finish and after startActivity suppress the exit and enter
        // animations, so the theme change shows as an in-place reload.
        activity.overridePendingTransition(0, 0);
        // Reusing getIntent keeps the original action and extras; is_reload marks the relaunch.
        Intent intent = activity.getIntent();
        intent.putExtra("is_reload", true);
        activity.finish();
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
