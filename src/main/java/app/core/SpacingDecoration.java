package app.core;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the items of a list or grid apart: a gap of the given size below every item and between
 * the columns, and the same gap above the first row.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int columns;

    public SpacingDecoration(int spacing, int columns) {
        this.spacing = spacing;
        this.columns = columns < 1 ? 1 : columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;
        int column = position % columns;
        outRect.left = column * spacing / columns;
        outRect.right = spacing - (column + 1) * spacing / columns;
        outRect.top = position < columns ? spacing : 0;
        outRect.bottom = spacing;
    }
}
