/*
 * Builds an alert-style dialog from the dialog_custom layout, with a title, content text, up to
 * three buttons and an optional custom view. The builder collects texts and styling. The private
 * constructor copies them into arrays indexed by slot (0 title, 1 content, 2 confirm, 3 cancel, 4
 * neutral), then runs its setup in a fixed order: find views, fill texts, choose side-by-side or
 * stacked buttons, attach click listeners, apply colors. Clicks report through
 * ThemedDialogCallback; confirm and cancel also dismiss.
 */
package com.dalnonix.feedlyreader.app.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnonix.feedlyreader.app.R;

public class ThemedDialog extends BaseDialog {

    /**
     * Title and confirm text are required through the constructors; every other text defaults to
     * empty, which hides its view. Colors default to 0, meaning the theme palette is used.
     */
    public static class ThemedDialogBuilder {
        private final Context context;
        private final String title;
        private final String confirmText;
        private String cancelText = "";
        private String neutralText = "";
        private String content = "";
        private int confirmColor = 0;
        private int cancelColor = 0;
        private int neutralColor = 0;
        private int titleColor = 0;
        private int contentColor = 0;

        Typeface typeface;

        private int titleSize = 22;
        private int contentSize = 18;
        private int buttonSize = 14;
        private boolean darkTheme = false;
        private boolean stackButtons = false;
        private Gravity titleGravity = Gravity.LEFT;
        private Gravity contentGravity = Gravity.LEFT;
        private Gravity buttonGravity = Gravity.RIGHT;

        private Drawable buttonBackground;

        /**
         * Resource overload: the title and confirm ids are resolved to strings right away.
         */
        public ThemedDialogBuilder(Context context, int title, int confirmText) {
            this.context = context;
            this.title = context.getString(title);
            this.confirmText = context.getString(confirmText);
            // One typeface is loaded from the app's assets and applied to the title, the content
            // and every button.
            this.typeface = Typeface.createFromAsset(context.getResources().getAssets(), "Roboto-Medium.ttf");
        }

        public ThemedDialogBuilder(Context context, String title, String confirmText) {
            this.context = context;
            this.title = title;
            this.confirmText = confirmText;
            this.typeface = Typeface.createFromAsset(context.getResources().getAssets(), "Roboto-Medium.ttf");
        }

        public ThemedDialogBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        public ThemedDialogBuilder setCancelText(String cancel) {
            this.cancelText = cancel;
            return this;
        }

        public ThemedDialogBuilder setCancelTextRes(int cancel) {
            this.cancelText = context.getString(cancel);
            return this;
        }

        /**
         * Takes a string resource id, unlike setCancelText, which takes the text itself.
         */
        public ThemedDialogBuilder setNeutralText(int neutralText) {
            this.neutralText = context.getString(neutralText);
            return this;
        }

        /**
         * Chooses both the AppCompat base theme and the palette used for default title and content
         * colors.
         */
        public ThemedDialogBuilder setDarkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        public ThemedDialog build() {
            return new ThemedDialog(this);
        }
    }

    private View contentView;
    // 0 title, 1 content, 2 confirm, 3 cancel, 4 neutral, 5 custom view container
    private View[] buttonViews = new View[6];
    /**
     * Slot 0 is the side-by-side bar and slot 1 the stacked bar; only one is visible after
     * updateButtonLayout.
     */
    private RelativeLayout[] buttonBars = new RelativeLayout[2];
    /**
     * Uses the same slots as buttonViews 0 to 4; an empty string hides the matching view.
     */
    private String[] buttonTexts = {"", "", "", "", ""};
    private Theme theme = Theme.LIGHT;
    private Context context;
    private View customView;

    private ThemedDialogCallback callback;
    private int titleColor;
    private int contentColor;
    /**
     * Text sizes in sp, indexed by the same slots as buttonTexts.
     */
    private int[] textSizes = new int[5];
    private Gravity titleGravity = Gravity.LEFT;
    private Gravity contentGravity = Gravity.LEFT;
    private Gravity buttonGravity = Gravity.RIGHT;
    private final boolean stackButtons;
    private Typeface typeface;
    Drawable buttonBackground;

    private ThemedDialog(ThemedDialogBuilder builder) {
        // The builder's dark flag picks the dark or light AppCompat theme for the wrapped context.
        super(new ContextThemeWrapper(builder.context, builder.darkTheme ? R.style.Theme_AppCompat : R.style.Theme_AppCompat_Light));
        this.context = builder.context;
        this.theme = builder.darkTheme ? Theme.DARK : Theme.LIGHT;
        this.buttonTexts[0] = builder.title;
        this.buttonTexts[1] = builder.content;
        this.buttonTexts[2] = builder.confirmText;
        this.buttonTexts[3] = builder.cancelText;
        this.buttonTexts[4] = builder.neutralText;
        this.textSizes[2] = builder.buttonSize;
        this.titleColor = builder.titleColor;
        this.contentColor = builder.contentColor;
        this.titleGravity = builder.titleGravity;
        this.textSizes[0] = builder.titleSize;
        this.textSizes[1] = builder.contentSize;
        // Cancel and neutral reuse the confirm button size.
        this.textSizes[3] = this.textSizes[2];
        this.textSizes[4] = this.textSizes[2];
        this.contentGravity = builder.contentGravity;
        this.buttonGravity = builder.buttonGravity;
        this.typeface = builder.typeface;
        this.stackButtons = builder.stackButtons;
        this.buttonBackground = builder.buttonBackground;
        // initContentView must run first to find the views, and texts are set before
        // updateButtonLayout because it measures them. Listeners are attached only after slots 2
        // to 4 point at the visible bar, so clicks reach the buttons the user sees.
        initContentView();
        updateButtons(buttonViews, buttonTexts);
        updateButtonLayout();
        setupListeners();
        applyColors();

        // Touching outside dismisses the dialog without calling any callback method.
        setCanceledOnTouchOutside(true);
    }

    private void initContentView() {
        // Inflated without a parent; both button bars exist in this tree, and slots 2 to 4 start
        // on the side-by-side set.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        buttonViews[0] = contentView.findViewById(R.id.dialog_custom_title);
        buttonViews[1] = contentView.findViewById(R.id.dialog_custom_content);
        buttonViews[2] = contentView.findViewById(R.id.dialog_custom_confirm);
        buttonViews[3] = contentView.findViewById(R.id.dialog_custom_cancel);
        buttonViews[4] = contentView.findViewById(R.id.dialog_custom_new);
        buttonViews[5] = contentView.findViewById(R.id.dialog_custom_view);

        buttonBars[0] = (RelativeLayout) contentView.findViewById(R.id.dialog_custom_alongside_buttons);
        buttonBars[1] = (RelativeLayout) contentView.findViewById(R.id.dialog_custom_stacked_buttons);

        // Both bars get the same horizontal gravity, combined with vertical centering.
        buttonBars[0].setGravity(toGravity(buttonGravity) | android.view.Gravity.CENTER_VERTICAL);
        buttonBars[1].setGravity(toGravity(buttonGravity) | android.view.Gravity.CENTER_VERTICAL);

        ((TextView) buttonViews[0]).setGravity(toGravity(titleGravity) | android.view.Gravity.CENTER_VERTICAL);
        ((TextView) buttonViews[1]).setGravity(toGravity(contentGravity) | android.view.Gravity.CENTER_VERTICAL);

        // Hands the inflated tree to the base dialog as its content.
        super.setView(contentView);
    }

    private void setupListeners() {
        buttonViews[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPositive();
                }
                // The callback runs before dismiss; with a null callback the dialog still
                // dismisses.
                dismiss();
            }
        });
        buttonViews[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onNegative();
                }
                dismiss();
            }
        });
        buttonViews[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neutral only notifies; the dialog stays open.
                if (callback != null) {
                    callback.onNeutral();
                }
            }
        });
    }

    private void updateButtonLayout() {
        // Stacks when a measured label is wider than 56dp. At density 2.0 the limit is 112 px, so
        // a label measuring 130 px switches to the stacked bar. Labels are measured uppercased,
        // since updateButtons has already set them.
        boolean stack =
                ((Button) buttonViews[2]).getPaint().measureText(((Button) buttonViews[2]).getText().toString()) > dpToPx(56) ||
                        ((Button) buttonViews[2]).getPaint().measureText(((Button) buttonViews[3]).getText().toString()) > dpToPx(56) ||
                        ((Button) buttonViews[3]).getPaint().measureText(((Button) buttonViews[4]).getText().toString()) > dpToPx(56);
        buttonBars[0].setVisibility(stack ? View.GONE : View.VISIBLE);
        buttonBars[1].setVisibility(stack ? View.VISIBLE : View.GONE);
        useStackedButtons(stack);
    }

    private void useStackedButtons(boolean stacked) {
        // Re-points slots 2 to 4 at the chosen bar's buttons and reapplies texts, sizes and
        // visibility to them, because the buttons filled earlier belong to the side-by-side bar.
        buttonViews[2] = contentView.findViewById(stacked ? R.id.dialog_custom_confirm_stacked : R.id.dialog_custom_confirm);
        buttonViews[3] = contentView.findViewById(stacked ? R.id.dialog_custom_cancel_stacked : R.id.dialog_custom_cancel);
        buttonViews[4] = contentView.findViewById(stacked ? R.id.dialog_custom_new_stacked : R.id.dialog_custom_new);
        updateButtons(buttonViews, buttonTexts);
    }

    private float dpToPx(float dp) {
        // Scales by display density: 56dp at density 1.5 gives 84 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Works on slots 0 to 4, which have texts; slot 5, the custom view container, is never touched
     * here.
     */
    private void updateButtons(View[] buttonViews, String[] buttonTexts) {
        for (int i = 0; i < buttonTexts.length; i++) {
            // Identity lookup; when the class's own arrays are passed in, slot i maps to itself.
            int btnIndex = indexOfButton(buttonViews[i]);
            // For example, the default cancel text "" leaves the cancel button GONE.
            this.buttonViews[btnIndex].setVisibility(buttonTexts[i].equals("") ? View.GONE : View.VISIBLE);
            this.buttonTexts[btnIndex] = buttonTexts[i];
            // indexes 2 to 4 are buttons
            if (btnIndex / 2 > 0) {
                // Slots 2 to 4 give a quotient of 1 or 2 while 0 and 1 give 0; button labels are
                // shown uppercased, so "Cancel" reads "CANCEL".
                Button button = (Button) this.buttonViews[btnIndex];
                button.setText(this.buttonTexts[btnIndex].toUpperCase());
                button.setTypeface(typeface);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[btnIndex]);
            } else {
                // Title and content keep their text as given.
                TextView view = (TextView) this.buttonViews[btnIndex];
                view.setText(this.buttonTexts[btnIndex]);
                view.setTypeface(typeface);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[btnIndex]);
            }
        }
        // Moves confirm to the first child of cancel's container, placing it before the other
        // buttons.
        if (stackButtons) {
            ((ViewGroup) this.buttonViews[3].getParent()).removeView(this.buttonViews[2]);
            ((ViewGroup) this.buttonViews[3].getParent()).addView(this.buttonViews[2], 0);
        }
    }

    /**
     * Compares by reference and returns 0, the title slot, when the view is not in the array.
     */
    private int indexOfButton(View v) {
        for (int i = 0; i < buttonViews.length; i++) {
            if (buttonViews[i] == v) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A nonzero override wins; 0 falls back to the palette entry for the current theme, parsed
     * from its color string.
     */
    private void applyColors() {
        ((TextView) buttonViews[0]).setTextColor(
                titleColor != 0 ? titleColor :
                        theme == Theme.LIGHT ?
                                Color.parseColor(LightPalette.TITLE.color) :
                                Color.parseColor(DarkPalette.TITLE.color));

        ((TextView) buttonViews[1]).setTextColor(
                contentColor != 0 ? contentColor :
                        theme == Theme.LIGHT ?
                                Color.parseColor(LightPalette.CONTENT.color) :
                                Color.parseColor(DarkPalette.CONTENT.color));
        // Only the confirm button takes the custom background.
        if (buttonBackground != null) {
            buttonViews[2].setBackgroundDrawable(buttonBackground);
        }
    }

    /**
     * Confirm calls onPositive, cancel calls onNegative, and neutral calls onNeutral.
     */
    public interface ThemedDialogCallback {
        void onPositive();

        void onNegative();

        void onNeutral();
    }

    /**
     * May be called after construction, since the listeners read the field at click time; with
     * null, confirm and cancel only dismiss and neutral does nothing.
     */
    public ThemedDialog setCallback(ThemedDialogCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Replaces any earlier custom view in the container slot, so only one is shown at a time;
     * returns this for chaining.
     */
    public ThemedDialog setCustomView(View view) {
        if (customView != null) {
            ((FrameLayout) buttonViews[5]).removeView(customView);
        }
        customView = view;
        ((FrameLayout) buttonViews[5]).addView(view);
        return this;
    }
}
