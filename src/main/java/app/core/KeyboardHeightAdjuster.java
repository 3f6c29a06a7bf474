package app.core;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Adjusts the height of an activity's content view to the part of the window
 * that stays visible while the soft keyboard is shown.
 * <p>
 * Usage sample (in an Activity's onCreate method):
 * KeyboardHeightAdjuster.attach(this);
 */
public class KeyboardHeightAdjuster {

    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentLayoutParams;
    private View contentView;

    private KeyboardHeightAdjuster(Activity activityContext) {
        FrameLayout content = activityContext.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    public static void attach(Activity activityContext) {
        new KeyboardHeightAdjuster(activityContext);
    }

    //Return the height of the visible window frame
    private int computeVisibleHeight() {
        Rect contentRectangle = new Rect();
        contentView.getWindowVisibleDisplayFrame(contentRectangle);
        return contentRectangle.bottom - contentRectangle.top;
    }

    //Check whether the visible size changed
    private void adjustContentHeight() {
        int visibleHeight = computeVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {
            int rootViewHeight = contentView.getRootView().getHeight();
            int keypadHeight = rootViewHeight - visibleHeight;
            if (keypadHeight > (rootViewHeight / 4)) {
                //keyboard covers more than a quarter of the screen: assume it is visible
                contentLayoutParams.height = rootViewHeight - keypadHeight;
            } else {
                //otherwise assume the keyboard is hidden
                contentLayoutParams.height = rootViewHeight;
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }
}
