package talmelia.pro.library.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.core.AppUtils;

/**
 * Bottom bar drawn as a filled white shape whose top edge dips into a circular notch centred on
 * the view's horizontal middle.
 */
public class CurvedBottomButtonsBar extends View {

    //canvas boundaries
    public int viewWidth;
    public int viewHeight;

    //arc radius
    double radius = AppUtils.dpToPx(40);
    //inset arc rect from the top
    public final int inset = 6;

    //angle of arc
    double angle = Math.PI/10; //18 degrees

    //draw from 2*arc bezier to the bottom of the canvas
    double sideOffset = radius*Math.sin(angle);
    /**
     * With a 100 px radius, sideOffset is about 30.9 and dropOffset about 95.1, so the arc starts
     * at (w/2 - 95.1, inset + 30.9).
     */
    double dropOffset = radius*Math.cos(angle);

    private Path path;
    private Paint paint;
    public CurvedBottomButtonsBar(Context context, AttributeSet attrs) {
        super(context, attrs);


        initialize();
    }

    private void initialize() {
        path = new Path();
        paint = new Paint();

        setBackgroundColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#ffffff"));

        paint.setShadowLayer(6.0f, 0.0f, 0.0f, Color.parseColor("#e8e8e8"));
        // Paint shadow layers on filled paths are not drawn by hardware rendering on all API
        // levels, so this view uses a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The path object is reused across draws, so it must be cleared first.
        path.reset();

        path.moveTo(0, inset);

        // t1 is where the tangent at the arc's start meets the top edge, radius/cos(angle) left of
        // centre, so the curve joins the arc without a kink.
        Point t1 = new Point((int) (viewWidth/2 -radius/Math.cos(angle)), inset);
        Point t2 = new Point((int)(t1.x - sideOffset), inset);
        path.lineTo(t2.x,t2.y);


        //t1 is a double bezier control point at the origin of the arc
        //t4 is the top left of the arc
        //t5 is the bottom right of the arc

        //draw to the side of the bottom of the canvas
        path.cubicTo(t1.x, t1.y,
                t1.x,t1.y,
                (int)(viewWidth/2 -dropOffset), (int)(inset+sideOffset));

        //draw an arc
        Point t4 = new Point((int)(viewWidth/2 -radius), (int)(inset-radius));
        Point t5 = new Point((int)(viewWidth/2 +radius), (int)(inset+radius));
        // The oval is the circle centred at (w/2, inset). The negative sweep runs from the left
        // start point through the bottom of the circle to the mirrored point on the right.
        path.arcTo(new RectF(t4.x, t4.y, t5.x, t5.y),
                180-(int)Math.toDegrees(angle), (int)Math.toDegrees(angle)*2-180);


        //draw from the bottom of the canvas to the 2nd bezier control point
        //set 2nd bezier control point
        Point t7 = new Point((int)(viewWidth/2 +radius/Math.cos(angle)), inset);

        //2nd bezier end point - the 2nd side of the bottom of the canvas
        Point t8 = new Point((int)(t7.x + sideOffset), inset);

        path.cubicTo(t7.x, t7.y,
                t7.x,t7.y,
                t8.x, t8.y);

        path.lineTo(viewWidth,inset);
        path.lineTo(viewWidth,viewHeight);
        path.lineTo(0,viewHeight);
        path.close();


        canvas.drawPath(path, paint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        // onDraw relies on these values, and they stay 0 until the first size change.
        viewWidth = getWidth();
        viewHeight = getHeight();

    }
}
