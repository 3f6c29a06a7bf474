/*
 * Sets the text font from the fontPath attribute, loading it from the app assets and caching it by
 * path in a static map that every instance shares, so each path is read from assets once per
 * process.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;



public class TypefaceTextView extends TextView {

    private static Map<String, Typeface> fontCache;

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (fontCache == null) {
            fontCache = new HashMap<String, Typeface>();
        }

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        if (typeArray != null) {
            String fontName = typeArray.getString(R.styleable.TypefaceTextView_fontPath);

            // Without the attribute the default typeface stays.
            if (fontName != null) {
                Typeface typeface;
                if (fontCache.containsKey(fontName)) {
                    typeface = fontCache.get(fontName);
                }
                else {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                    fontCache.put(fontName, typeface);
                }
                this.setTypeface(typeface);
            }
            // Styled attribute arrays are pooled, so this one is handed back once the font is
            // read.
            typeArray.recycle();
        }
    }
}
