package common;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * View lookups, number input parsing, and pointing the user at a field that needs attention.
 */
public class ViewUtils2 {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Dialog dialog, int id) {
        return (T) dialog.findViewById(id);
    }

    /**
     * The direct child of group with the given id (e.g. the checked button of a RadioGroup), or
     * null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildById(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == id) {
                return (T) child;
            }
        }
        return null;
    }

    /**
     * The field's text as an integer, or def when it is empty or not a number.
     */
    public static Integer getInteger(TextView view, Integer def) {
        try {
            return Integer.valueOf(view.getText().toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The field's text as a decimal number, or def when it is empty or not a number.
     */
    public static Double getDouble(TextView view, Double def) {
        try {
            return Double.valueOf(view.getText().toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Moves focus to the view and blinks it three times, so the user sees which field to fix.
     */
    public static void highlight(View view) {
        view.requestFocus();
        Animation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(150);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(5);
        view.startAnimation(blink);
    }
}
