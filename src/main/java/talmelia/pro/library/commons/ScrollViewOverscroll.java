/*
 * Passes each scroll-position change of this ScrollView to one optional OverscrollListener, with
 * the view and its new and old x and y offsets. setScrollViewListener replaces the listener, and
 * null stops the forwarding.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.core.OverscrollListener;

public class ScrollViewOverscroll extends ScrollView {

    private OverscrollListener scrollListener = null;

    public ScrollViewOverscroll(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollListener!=null){
            scrollListener.onOverscroll(this,x,y,oldx,oldy);
        }
    }

    public void setScrollViewListener(OverscrollListener scrollListener){
        this.scrollListener = scrollListener;
    }
}
