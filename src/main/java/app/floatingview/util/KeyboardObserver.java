/*
 * Listens to every global layout of an activity's decor view. It turns the part of the window
 * below the visible frame into shown and hidden callbacks.
 */
package app.floatingview.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard covers part of an activity's window.
 */
public class KeyboardObserver {

    public interface KeyboardHeightListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }

    /**
     * A keyboard counts as shown while it covers more than a quarter of the window. The listener
     * hears only changes.
     */
    public static void observe(Activity activity, final KeyboardHeightListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Holds the last height reported. Because it starts at 0, layouts without a keyboard
            // stay silent until a keyboard first appears.
            public int keyboardHeight = 0;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                decorView.getWindowVisibleDisplayFrame(visible);
                int windowHeight = decorView.getRootView().getHeight();
                int covered = windowHeight - visible.bottom;
                // Example: a 2000 px window with a visible bottom of 1200 gives 800, which is over
                // 500, so the height is 800. A bottom of 1900 leaves 100, which is taken as 0.
                int height = covered > windowHeight / 4 ? covered : 0;
                if (height == keyboardHeight) {
                    return;
                }
                keyboardHeight = height;
                if (height > 0) {
                    listener.onKeyboardShown(height);
                } else {
                    // The hidden callback always receives 0 here.
                    listener.onKeyboardHidden(height);
                }
            }
        });
    }
}
