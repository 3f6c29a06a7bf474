/*
 * A TextView that narrows its measured width to its longest wrapped line. After the normal
 * measure, if the text spans several lines and the width was not fixed exactly, it finds the
 * widest line in the layout and adds the compound paddings. When that total is narrower, it
 * measures again using it as an AT_MOST limit, which removes leftover width that wrapping would
 * otherwise keep.
 */
package app.core;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

public final class WrapWidthTextView extends AppCompatTextView {
    public WrapWidthTextView(Context context) {
        // Uses the platform textViewStyle as the default style attribute.
        this(context, null, android.R.attr.textViewStyle);
    }

    public WrapWidthTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Wrap the width to the longest line of text.
        int lineCount = getLayout().getLineCount();

        // Single-line text, or an EXACTLY width spec, keeps the first measurement. getLayout is
        // usable here because the first super.onMeasure built it.
        if (lineCount > 1 && (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)) {
            Iterable lineRange = RangesKt.until(0, lineCount);
            final Layout layout = getLayout();
            float maxLineWidth;
            Iterator it = lineRange.iterator();
            if (!it.hasNext()) throw new NoSuchElementException();
            IntIterator left = (IntIterator) it;
            float currentMax = layout.getLineWidth(left.nextInt());
            while (it.hasNext()) {
                currentMax = Math.max(currentMax, layout.getLineWidth(left.nextInt()));
            }
            maxLineWidth = currentMax;


            final int horizontalPadding = getCompoundPaddingLeft() + getCompoundPaddingRight();
            // For example, a widest line of 180.3 px with paddings of 16 gives 181 + 16 = 197, and
            // the view is re-measured only if 197 is below the first measured width.
            final int width = (int) ((float) Math.ceil(maxLineWidth)) + horizontalPadding;
            if (width < getMeasuredWidth()) {
                final int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec2, heightMeasureSpec);
            }
        }
    }
}
