// Part of the Slidr stand-in: the frame around an activity's content that follows a swipe,
// draws the scrim behind it, and closes or springs back on release.
package com.r0adkll.slidr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

class SliderPanel extends FrameLayout implements SlidrInterface {
    static final int STATE_IDLE = 0;
    static final int STATE_DRAGGING = 1;
    static final int STATE_SETTLING = 2;

    interface OnClosedListener {
        void onClosed();
    }

    private final View content;
    private final SlidrConfig config;
    private final int touchSlop;
    private OnClosedListener onClosedListener;
    private VelocityTracker velocityTracker;
    private boolean locked;
    private boolean dragging;
    private boolean closed;
    private float downX;
    private float downY;
    /** Offset of the content along the swipe's axis, in pixels (sign gives the direction). */
    private float offset;

    SliderPanel(Context context, View content, SlidrConfig config) {
        super(context);
        this.content = content;
        this.config = config;
        float sensitivity = config.getSensitivity() > 0 ? config.getSensitivity() : 1f;
        touchSlop = (int) (ViewConfiguration.get(context).getScaledTouchSlop() / sensitivity);
        setWillNotDraw(false);
    }

    void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    @Override
    public void lock() {
        // Locking only sets the flag here, so a drag in progress stops where it is and a running
        // settle goes on. Slidr's lock also aborts its drag helper first.
        locked = true;
    }

    @Override
    public void unlock() {
        locked = false;
    }

    private boolean isVertical() {
        SlidrPosition p = config.getPosition();
        return p == SlidrPosition.TOP || p == SlidrPosition.BOTTOM || p == SlidrPosition.VERTICAL;
    }

    private int size() {
        return isVertical() ? getHeight() : getWidth();
    }

    /** Keeps a drag offset to the directions the position allows. */
    private float clamp(float d) {
        int size = size();
        switch (config.getPosition()) {
            case LEFT:
            case TOP:
                return Math.max(0, Math.min(size, d));
            case RIGHT:
            case BOTTOM:
                return Math.max(-size, Math.min(0, d));
            default:
                return Math.max(-size, Math.min(size, d));
        }
    }

    private boolean startsAtEdge(float x, float y) {
        if (!config.isEdgeOnly()) return true;
        float edge = config.getEdgeSize() * size();
        float along = isVertical() ? y : x;
        switch (config.getPosition()) {
            case LEFT:
            case TOP:
                return along <= edge;
            case RIGHT:
            case BOTTOM:
                return along >= size() - edge;
            default:
                return along <= edge || along >= size() - edge;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked || closed) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!startsAtEdge(downX, downY)) return false;
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                float along = isVertical() ? dy : dx;
                float across = isVertical() ? dx : dy;
                if (Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across) && clamp(along) != 0) {
                    startDrag(ev);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
        SlidrListener listener = config.getListener();
        if (listener != null) listener.onSlideStateChanged(STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked || closed) return false;
        if (!dragging) {
            // Touches that reach the panel itself (no child took them) may start a swipe too.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                return startsAtEdge(downX, downY);
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && onInterceptTouchEvent(ev)) {
                return true;
            }
            return ev.getActionMasked() != MotionEvent.ACTION_UP;
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float along = isVertical() ? ev.getY() - downY : ev.getX() - downX;
                setOffset(clamp(along));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // An ACTION_CANCEL always springs back here. ViewDragHelper, which Slidr uses,
                // releases a cancelled drag with zero velocity, so a drag past the distance
                // threshold can still close.
                velocityTracker.computeCurrentVelocity(10);
                float velocity = isVertical() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                float density = getResources().getDisplayMetrics().density;
                boolean fling = offset != 0 && Math.signum(velocity) == Math.signum(offset)
                        && Math.abs(velocity) / density > config.getVelocityThreshold();
                boolean far = size() > 0 && Math.abs(offset) / size() > config.getDistanceThreshold();
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && (fling || far)) {
                    settle(Math.signum(offset) * size(), true);
                } else {
                    settle(0, false);
                }
                return true;
            default:
                return true;
        }
    }

    private void setOffset(float value) {
        offset = value;
        if (isVertical()) {
            content.setTranslationY(offset);
        } else {
            content.setTranslationX(offset);
        }
        invalidate();
        SlidrListener listener = config.getListener();
        if (listener != null && size() > 0) listener.onSlideChange(Math.abs(offset) / size());
    }

    private void settle(float target, final boolean close) {
        final SlidrListener listener = config.getListener();
        if (listener != null) listener.onSlideStateChanged(STATE_SETTLING);
        ValueAnimator animator = ValueAnimator.ofFloat(offset, target);
        // The settle always lasts 200 ms here. ViewDragHelper's settle takes longer for a longer
        // distance left and less time for a faster release.
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onSlideStateChanged(STATE_IDLE);
                if (close) {
                    closed = true;
                    boolean handled = listener != null && listener.onSlideClosed();
                    if (!handled && onClosedListener != null) onClosedListener.onClosed();
                } else if (listener != null) {
                    listener.onSlideOpened();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (offset != 0 && size() > 0) {
            float percent = Math.abs(offset) / size();
            float alpha = config.getScrimStartAlpha()
                    + (config.getScrimEndAlpha() - config.getScrimStartAlpha()) * percent;
            int color = config.getScrimColor();
            int scrim = Color.argb((int) (Color.alpha(color) * Math.max(0f, Math.min(1f, alpha))),
                    Color.red(color), Color.green(color), Color.blue(color));
            canvas.save();
            if (isVertical()) {
                if (offset > 0) canvas.clipRect(0, 0, getWidth(), offset);
                else canvas.clipRect(0, getHeight() + offset, getWidth(), getHeight());
            } else {
                if (offset > 0) canvas.clipRect(0, 0, offset, getHeight());
                else canvas.clipRect(getWidth() + offset, 0, getWidth(), getHeight());
            }
            canvas.drawColor(scrim);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }
}
