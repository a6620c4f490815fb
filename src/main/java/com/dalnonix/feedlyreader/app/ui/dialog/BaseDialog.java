/*
 * Shared base for the app's alert dialogs. It defines two themes, three horizontal text
 * placements, and one palette per theme that holds ARGB hex strings for the title, content and
 * list items. toGravity maps the placement enum onto Android's gravity flags, and subclasses
 * combine the result with a vertical flag.
 */
package com.dalnonix.feedlyreader.app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Base of ThemedDialog and ListDialog: the theme, the text placement and the default text colours
 * of each theme.
 */
public abstract class BaseDialog extends AlertDialog {

    public enum Theme {
        LIGHT, DARK
    }

    public enum Gravity {
        LEFT, CENTER, RIGHT
    }

    public enum LightPalette {
        TITLE("#DE000000"), CONTENT("#8A000000"), ITEM("#DE000000");

        public final String color;

        LightPalette(String color) {
            this.color = color;
        }
    }

    public enum DarkPalette {
        TITLE("#FFFFFFFF"), CONTENT("#B3FFFFFF"), ITEM("#FFFFFFFF");

        public final String color;

        DarkPalette(String color) {
            this.color = color;
        }
    }

    protected BaseDialog(Context context) {
        super(context);
    }

    /**
     * The horizontal android.view.Gravity flag; callers add the vertical one.
     */
    static int toGravity(Gravity gravity) {
        // LEFT falls to the default branch; a null argument throws NullPointerException in the
        // switch.
        switch (gravity) {
            case CENTER:
                return android.view.Gravity.CENTER_HORIZONTAL;
            case RIGHT:
                return android.view.Gravity.RIGHT;
            default:
                return android.view.Gravity.LEFT;
        }
    }
}
