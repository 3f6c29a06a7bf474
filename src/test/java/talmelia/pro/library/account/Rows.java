/*
 * Drives the conversation list's RecyclerView as a user would. count reads the adapter's size, and
 * row lays the list out at a fixed 480×800 and returns one row's view. text reads a TextView
 * inside a row, and swipe replays a horizontal drag over a row as touch events, then runs the main
 * looper.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.R;

/** The conversation list's rows as a user sees and drags them (RecyclerView stays out of the test class). */
final class Rows {
    private Rows() {
    }

    static int count(Activity messages) {
        RecyclerView list = messages.findViewById(R.id.listView);
        // A list that has no adapter yet counts as empty instead of failing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static View row(Activity messages, int position) {
        RecyclerView list = messages.findViewById(R.id.listView);
        // The exact measure and layout make the RecyclerView bind holders. Only positions that fit
        // within the 800-pixel height have a holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drag across a row, as ItemTouchHelper reads it. */
    static void swipe(Activity messages, int position, boolean toStart) {
        RecyclerView list = messages.findViewById(R.id.listView);
        View row = row(messages, position);
        // The row's top is relative to the list, which matches the coordinates of the events
        // dispatched to the list.
        float y = row.getTop() + row.getHeight() / 2f;
        // Each drag spans 400 px of the 480-px width, either toward the start (400→0) or toward
        // the end (40→460).
        float from = toStart ? 400 : 40, to = toStart ? 0 : 460;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves run 10 ms apart. For toStart, step 3 lands at x = 400 + (0 −
            // 400)·3/10 = 280.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
        User.idle();
    }

}
