/*
 * Builds a list-only dialog. The Builder collects a title, the items and a dark-theme flag, and
 * the private constructor resolves colors and typeface, inflates a layout holding a title view and
 * a ListView, and wires item clicks. A tap reports the position, the whole array and the tapped
 * string to an optional OnItemSelectedListener, then dismisses the dialog. Theme, item color, text
 * size, typeface and item gravity are static fields, so each construction overwrites them for the
 * whole class.
 */
package com.dalnonix.feedlyreader.app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.R;

public class ListDialog extends BaseDialog{
	
    /**
     * Receives the tapped index together with the full array and items[position], so callers need
     * not index the array themselves.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position, String[] items, String item);
    }
    
	/**
	 * This and the static fields below are shared by every ListDialog instance, and each
	 * constructor call overwrites them with the latest builder's values.
	 */
	static Theme theme = Theme.LIGHT;
    static int itemColor;
    static int textSize;
    static Typeface typeface;
    static Gravity itemGravity;

    private View dialogView;
    private final Context context;
    private TextView titleView;
    private ListView listView;

    private final String[] items;

    private final String title;
    private final Gravity titleGravity;
    private final int titleColor;
    private final int titleSize;
    
    private DialogListAdapter adapter;

    private OnItemSelectedListener itemClickListener;
    
    
    private ListDialog(Builder builder) {
        // The dark flag picks the AppCompat base theme that wraps the caller's context, so the
        // dialog's widgets get dark or light styling.
        super(new ContextThemeWrapper(builder.context, 
        		builder.darkTheme ? R.style.Theme_AppCompat : R.style.Theme_AppCompat_Light));

        context = builder.context;
        theme = builder.darkTheme ? Theme.DARK : Theme.LIGHT;
        title = builder.title;
        items = builder.items;
        // A builder color of 0 means unset and falls back to the palette TITLE color for the
        // chosen theme. theme is assigned just above, so this check sees the new value.
        titleColor = builder.titleColor != 0 ? builder.titleColor 
        		: theme == Theme.DARK ? Color.parseColor(DarkPalette.TITLE.color) : Color.parseColor(LightPalette.TITLE.color);
        itemColor = builder.itemColor != 0 ? builder.itemColor
        		: theme == Theme.DARK ? Color.parseColor(DarkPalette.ITEM.color) : Color.parseColor(LightPalette.ITEM.color);
        titleGravity = builder.titleGravity;
        itemGravity = builder.itemGravity;
        titleSize = builder.titleSize;
        textSize = builder.textSize;
        // With no builder typeface, Roboto-Medium.ttf is loaded from the app assets on every
        // construction.
        typeface = builder.typeface == null ? Typeface.createFromAsset(getContext().getResources().getAssets(), "Roboto-Medium.ttf") : builder.typeface;

        // Views must exist before listeners and title styling are applied, because both use views
        // found in initViews.
        initViews();
        initListeners();

        applyTitleStyle();

        // Touching outside the dialog closes it without calling the item listener.
        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        // Inflated with a null parent because the dialog hosts the view through setView rather
        // than through a container.
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_list_custom, null);

        titleView = (TextView) dialogView.findViewById(R.id.dialog_list_custom_title);
        listView = (ListView) dialogView.findViewById(R.id.dialog_list_custom_list);
        
        // The adapter gets the same items array that the click handler indexes, so a list position
        // maps directly to an array index.
        adapter = new DialogListAdapter(context,
                R.layout.item_dialog_list, items);
        listView.setAdapter(adapter);
        super.setView(dialogView);
    }

    private void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
            		int position, long id) {
                if (itemClickListener != null) {
                	itemClickListener.onItemSelected(position, items, items[position]);
                }

                // Dismisses after every tap, whether or not a listener is set.
                dismiss();
            }
        });
    }

    /**
     * Returns this for chaining. The null guard skips styling when the layout has no view with the
     * title id.
     */
    private ListDialog applyTitleStyle() {
        if (titleView != null){
            titleView.setText(title);
            titleView.setTextColor(titleColor);
            // Size is in scaled pixels, so the builder default of 22 becomes 22sp.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            titleView.setTypeface(typeface);
            // Horizontal alignment comes from toGravity on the enum and is combined with vertical
            // centering.
            titleView.setGravity(toGravity(titleGravity) | android.view.Gravity.CENTER_VERTICAL);
        }
        return this;
    }

    @Override
    public ListView getListView() {
        return this.listView;
    }

    /**
     * Can be set after build(), because the click handler reads the field at tap time.
     */
    public ListDialog setItemClickListener(OnItemSelectedListener listener) {
        itemClickListener = listener;
        return this;
    }

    /**
     * Title and items are required at construction. The defaults are left gravity, a 22sp title,
     * 18sp items, the light theme, and colors of 0, which fall back to palette defaults.
     */
    public static class Builder {
        private final Context context;
        private final String title;
        private final String items[];

        private Gravity titleGravity = Gravity.LEFT;
        private Gravity itemGravity = Gravity.LEFT;

        private Typeface typeface;

        private int titleColor = 0;
        private int itemColor = 0;

        private int titleSize = 22;
        private int textSize = 18;

        private boolean darkTheme = false;
       
        public Builder(Context context,String title,String items[]) {
            this.context = context;
            this.title = title;
            this.items = items;
        }

        public Builder setDarkTheme(boolean theme) {
            darkTheme = theme;
            return this;
        }
        
        /**
         * Each call constructs a new dialog, which re-inflates its views and rewrites the static
         * style fields.
         */
        public ListDialog build() {
            return new ListDialog(this);
        }
    }
}
