/*
 * Draws a divider drawable under each visible RecyclerView child, spanning from the parent's left
 * padding to its right padding edge, just below the child's bottom margin. Drawing in onDrawOver
 * puts dividers on top of item content.
 */
package app.core;

import talmelia.pro.library.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;


public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Its intrinsic height sets each divider's thickness.
     */
    private Drawable divider;
    private boolean  showLastDivider = true;

    public DividerItemDecoration (Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.divider);
    }

    public DividerItemDecoration (Context context, boolean showLastItem) {
        divider = ContextCompat.getDrawable(context, R.drawable.divider);
        showLastDivider = showLastItem;
    }

    @Override
    public void onDrawOver (Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        // With showLastDivider false, the last child on screen is skipped, which is not always the
        // last adapter item.
        for (int i = 0; i < childCount - (showLastDivider ? 0 : 1); i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
