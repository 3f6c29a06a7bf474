package app.core;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.k_2;

public class FlingSnapHelper extends k_2 {

    public float flingRatio = 0.2f;
    public boolean snapToStart = true;

    public OrientationHelper horizontalHelper;
    public OrientationHelper verticalHelper;

    @Override
    public void b(RecyclerView recyclerView) {
        super.b(recyclerView);
    }

    @Override
    public int[] c(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.A()) {
            int s = distanceToEnd(targetView,getVerticalHelper(layoutManager));
            int p = distanceToStart(targetView,getVerticalHelper(layoutManager));
            out[0] = (Math.abs(s) >= Math.abs(p)) ? p : s ;
        } else {
            out[0] = 0;
        }
        if (layoutManager.B()) {
            int s = distanceToEnd(targetView,getHorizontalHelper(layoutManager));
            int p = distanceToStart(targetView,getHorizontalHelper(layoutManager));
            out[1] = (Math.abs(s) >= Math.abs(p)) ? p : s ;
        } else {
            out[1] = 0;
        }

        // Drop the second distance when it is larger than flingRatio of the screen width.
        if (Math.abs(out[1] ) > (int) (flingRatio * AppUtils.screenWidth)) {
            out[1] = 0;
        }

        return out;
    }

    @Override
    public View h(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            if (layoutManager.A()) {
                return findCenterView(layoutManager, getVerticalHelper(layoutManager));
            } else {
                return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
            }
        }

        return super.h(layoutManager);
    }

    private OrientationHelper getVerticalHelper( RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.a(layoutManager);
        }
        return verticalHelper;
    }


    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.c(layoutManager);
        }
        return horizontalHelper;
    }


    private View findCenterView( RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int position = ((LinearLayoutManager) layoutManager).l2();
            boolean lastEntry = ((LinearLayoutManager) layoutManager).m2() == layoutManager.n() - 1;
            if (position == RecyclerView.NO_POSITION || lastEntry) {
                return null;
            }
            View child = layoutManager.S(position);
            if (helper.d(child) >= helper.e(child) / 2 && helper.d(child) > 0) {
                return child;
            } else {
                if (((LinearLayoutManager) layoutManager).m2() == layoutManager.n() - 1) {
                    return null;
                } else {
                    return layoutManager.S(position + 1);
                }
            }
        }

        return super.h(layoutManager);
    }


    public int distanceToStart(View targetView, OrientationHelper helper) {
        if (snapToStart) {
            int value = helper.d(targetView) - helper.i();
            return value;
        }

        return Integer.MAX_VALUE;
    }


    public int distanceToEnd(View targetView,  OrientationHelper helper) {
        int value = helper.g(targetView) - helper.m();
        return value;
    }
}
