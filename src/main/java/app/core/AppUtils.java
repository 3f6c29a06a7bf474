package app.core;

import android.graphics.Typeface;

/**
 * The app's shared state: fonts, screen metrics, hosts and settings read by the screens.
 */
public class AppUtils {
    public static Typeface fontBrands;
    public static Typeface fontRegular;
    public static Typeface fontSolid;
    public static Typeface materialIcons;
    public static Typeface materialIconsOutlined;
    public static Typeface materialIconsRound;
    public static Typeface materialIconsSharp;
    public static Typeface materialIconsTwoTone;

    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int dpWidth;
    public static int dpHeight;
}
