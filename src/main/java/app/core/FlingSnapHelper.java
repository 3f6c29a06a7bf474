/*
 * A LinearSnapHelper for RecyclerView that snaps to the first visible item and computes per-axis
 * offsets from its edges. findSnapView picks the target through findCenterView, and
 * calculateDistanceToFinalSnap returns the scroll distance that SnapHelper applies to it. The
 * orientation helpers are created lazily and cached in public fields, so they stay bound to the
 * first layout manager passed in. Horizontal snaps longer than flingRatio of AppUtils.screenWidth
 * are cancelled.
 */
package app.core;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

public class FlingSnapHelper extends LinearSnapHelper {

    /**
     * A ratio of 0.2 on a 1080 px wide screen allows horizontal snaps of up to 216 px.
     */
    public float flingRatio = 0.2f;
    /**
     * When this is false, distanceToStart returns Integer.MAX_VALUE, so the comparisons below pick
     * distanceToEnd.
     */
    public boolean snapToStart = true;

    public OrientationHelper horizontalHelper;
    public OrientationHelper verticalHelper;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollVertically()) {
            int s = distanceToEnd(targetView,getVerticalHelper(layoutManager));
            int p = distanceToStart(targetView,getVerticalHelper(layoutManager));
            // Takes the offset with the smaller magnitude and prefers p on ties. s measures the
            // decorated start from the start padding, and p measures the decorated end from the
            // end padding. For example, s = -30 and p = 500 gives -30.
            out[1] = (Math.abs(s) >= Math.abs(p)) ? p : s ;
        } else {
            out[1] = 0;
        }
        if (layoutManager.canScrollHorizontally()) {
            int s = distanceToEnd(targetView,getHorizontalHelper(layoutManager));
            int p = distanceToStart(targetView,getHorizontalHelper(layoutManager));
            out[0] = (Math.abs(s) >= Math.abs(p)) ? p : s ;
        } else {
            out[0] = 0;
        }

        // Drop the horizontal distance when it is larger than flingRatio of the screen width.
        if (Math.abs(out[0] ) > (int) (flingRatio * AppUtils.screenWidth)) {
            out[0] = 0;
        }

        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Both orientations go through findCenterView only for LinearLayoutManager, and other
        // managers fall back to the parent's choice.
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.canScrollVertically()) {
                return findCenterView(layoutManager, getVerticalHelper(layoutManager));
            } else {
                return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
            }
        }

        return super.findSnapView(layoutManager);
    }

    private OrientationHelper getVerticalHelper( RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }


    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }


    /**
     * Returns null, meaning no snap, when nothing is visible or the last item is fully shown, so
     * the list can rest at its end. Otherwise it keeps the first visible item while at least half
     * of it is on screen. For example, a 400 px item whose decorated end is 250 is kept, while one
     * ending at 150 yields the next position.
     */
    private View findCenterView( RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            boolean lastEntry = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
            if (position == RecyclerView.NO_POSITION || lastEntry) {
                return null;
            }
            View child = layoutManager.findViewByPosition(position);
            if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) {
                return child;
            } else {
                if (((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    return null;
                } else {
                    return layoutManager.findViewByPosition(position + 1);
                }
            }
        }

        return super.findSnapView(layoutManager);
    }


    public int distanceToStart(View targetView, OrientationHelper helper) {
        if (snapToStart) {
            int value = helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
            return value;
        }

        return Integer.MAX_VALUE;
    }


    public int distanceToEnd(View targetView,  OrientationHelper helper) {
        int value = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        return value;
    }
}
