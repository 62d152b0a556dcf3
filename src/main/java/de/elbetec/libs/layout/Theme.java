/*
 * Holds one shared theme that loads CSS stylesheets and TTF fonts from app assets and applies a
 * named style's properties to Android views. loadStylesheet parses sheets and stores them by name.
 * useStylesheet picks the active sheet and clears the per-style cache, and getStyleValue,
 * getColorValue and apply all read through that cache, so a sheet must be selected first. apply
 * maps each property key to view calls, converting color strings with makeColor and widths with
 * getWidth, and swaps the view's background for a Background drawable when border properties need
 * one.
 */
package de.elbetec.libs.layout;

import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.layout.cssparser.Stylesheet;
import de.elbetec.libs.layout.drawable.Background;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Theme {

    private static final String TAG="theme:";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile Theme instance = null;
    /**
     * Active sheet chosen by useStylesheet; it is null until then, and getStyles throws
     * NullPointerException while it is null.
     */
    private Stylesheet stylesheet;
    /**
     * Parsed sheets keyed by the name given to loadStylesheet; loading the same name again
     * replaces the entry.
     */
    private Map<String, Stylesheet> stylesheets=new HashMap<>();
    /**
     * Property maps per style name for the active sheet only; useStylesheet replaces it with an
     * empty map so values from an earlier sheet are not served.
     */
    private Map<String, Map<String, String>> styleCache=new HashMap<>();
    /**
     * Typefaces keyed by the bare font name without folder or extension; only successful loads are
     * stored.
     */
    private  final Map<String, Typeface> fontsCache = new HashMap<>();




    /**
     * Uses the default asset folder, so loadFont("icons") reads themes/fonts/icons.ttf.
     */
    public void loadFont(String font) {
        loadFont(font, "themes/fonts/");
    }
    /**
     * Builds the asset path as basepath + font + ".ttf", so basepath needs its trailing slash. Any
     * failure, such as a missing asset, is printed and leaves the cache unchanged, which makes
     * getFont return null for that name.
     */
    public void loadFont(String font, String basepath) {
        try {
            Typeface customFont = Typeface.createFromAsset(CommonUtils.getApplicationUsingReflection().getAssets(), basepath + font + ".ttf");
            if (customFont != null) fontsCache.put(font, customFont);
        }
        catch (Exception e) { e.printStackTrace();
        }
    }

    /**
     * Throws once an instance exists, so only the first construction through getInstance succeeds.
     */
    private Theme() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * The unsynchronized check skips the lock after creation, and the second check inside the lock
     * stops two threads that both saw null from creating two instances.
     */
    public static Theme getInstance() {
        if (instance == null) {
            synchronized (Theme.class) {
                if (instance == null) {
                    instance = new Theme();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the active sheet for a style's properties once and serves later calls from styleCache;
     * containsKey is used, so a cached null result is reused as well.
     */
    private Map<String, String> getStyles(String style) {
        if (styleCache.containsKey(style)) return styleCache.get(style);
        Map<String, String> styles = stylesheet.getProperties(style);
        styleCache.put(style, styles);
        return styles;
    }

    /**
     * Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits; the result is true only
     * for UI_MODE_NIGHT_YES, and false for NO, UNDEFINED, any other value or any exception while
     * reading the configuration.
     */
    private boolean isDarkModeActive() {
        try {
            int nightModeFlags =
                    CommonUtils.getApplicationUsingReflection().getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    return true;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    return false;
            }
        }
        catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Turns a CSS-style color into a string Color.parseColor accepts: "transparent" becomes fully
     * transparent black, quotes are stripped, and short hex forms are widened by doubling each
     * digit. Other strings pass through unchanged, and a null color throws NullPointerException.
     */
    private String makeColor(String color) {

        if (color.equalsIgnoreCase("transparent")) return "#00000000";
        String properColor =  color.replaceAll("[\"']","");

        // Three-digit form: "#abc" becomes "#aabbcc".
        if (properColor.length() == 4 && properColor.startsWith("#")) {
            properColor = "#" +
                    repeat(properColor.substring(1,2),2) +
                    repeat(properColor.substring(2,3),2) +
                    repeat(properColor.substring(3,4),2);
        }
        else if (properColor.length() == 5 && properColor.startsWith("#")) {
            // Four-digit form: "#8abc" becomes "#88aabbcc", which parseColor reads with 88 as the
            // alpha byte.
            properColor = "#" +
                    repeat(properColor.substring(1,2),2) +
                    repeat(properColor.substring(2,3),2) +
                    repeat(properColor.substring(3,4),2) +
                    repeat(properColor.substring(4,5),2);
        }

        return properColor;
    }

    /**
     * Concatenates str repeats times; repeat("a", 2) gives "aa", and a count of zero gives an
     * empty string.
     */
    private static String repeat(String str, int repeats) {
        StringBuilder res = new StringBuilder(str.length() * repeats);
            while(repeats-- > 0) {
                res.append(str);
            }
        return res.toString();
    }


    /**
     * Tints an EditText's cursor and selection handles, choosing a path by API level: from Q the
     * public drawable getters are filtered, on P the cursor drawable is rebuilt and written into
     * the hidden editor by reflection, and below P only the three selection handles are rebuilt
     * and written into the editor. Exceptions are logged under TAG, which can leave the view
     * partly tinted.
     */
    private void setEditTextCursorColor(EditText editText, Integer color) {
        Object editor = null;
        try {
            Field textViewEditorField = TextView.class.getDeclaredField("mEditor");
            textViewEditorField.setAccessible(true);
            // The editor is read before the null check because the pre-P branch writes the handle
            // drawables into it.
            editor = textViewEditorField.get(editText);
            // A null color leaves the view untouched.
            if (color == null) return;
            // Keeps the color's RGB and forces the alpha to 0x28 for the selection highlight, so
            // 0xFFFF0000 becomes 0x28FF0000.
            editText.setHighlightColor(((0x28 << 24) | (color & 0x00FFFFFF)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BlendModeColorFilter filter = new  BlendModeColorFilter(color, BlendMode.SRC_ATOP);
                // mutate() gives this view its own drawable state, so the filter does not reach
                // other views that share the same drawable.
                editText.getTextCursorDrawable().mutate().setColorFilter(filter);
                editText.getTextSelectHandle().mutate().setColorFilter(filter);
                editText.getTextSelectHandleLeft().mutate().setColorFilter(filter);
                editText.getTextSelectHandleRight().mutate().setColorFilter(filter);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    Field cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
                    cursorDrawableResField.setAccessible(true);
                    // The cursor resource is loaded as a new drawable, tinted with SRC_ATOP and
                    // stored in the editor's mDrawableForCursor field; failures here are printed
                    // and swallowed, so the outer log is not reached.
                    int cursorDrawableRes = cursorDrawableResField.getInt(editText);

                    Field editorField = TextView.class.getDeclaredField("mEditor");
                    editorField.setAccessible(true);
                    Object editor1 = editorField.get(editText);

                    Drawable drawable = ContextCompat.getDrawable(editText.getContext(), cursorDrawableRes);
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    Field drawableCursor = editor1.getClass().getDeclaredField("mDrawableForCursor");
                    drawableCursor.setAccessible(true);
                    drawableCursor.set(editor1, drawable);
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
            else {
                // The arrays line up by index: each TextView handle resource field pairs with the
                // editor field that receives the tinted drawable.
                String[] handleResNames = {"mTextSelectHandleLeftRes", "mTextSelectHandleRightRes", "mTextSelectHandleRes"};
                String[] handleFieldNames = {"mSelectHandleLeft", "mSelectHandleRight", "mSelectHandleCenter"};
                Integer[] handleColors = {color, color, color};

                for (int i = 0; i < 3; i++) {
                    if (handleColors[i] != null) {
                        // Get text select handle drawable resource id
                        Field handleResField = TextView.class.getDeclaredField(handleResNames[i]);
                        handleResField.setAccessible(true);
                        int handleRes = handleResField.getInt(editText);

                        // Get text select handle drawable
                        Drawable drawable = ContextCompat.getDrawable(editText.getContext(), handleRes).mutate();
                        // SRC_IN keeps the handle's shape from its alpha and fills it with the
                        // color.
                        drawable.setColorFilter(handleColors[i], PorterDuff.Mode.SRC_IN);

                        // Set text select handle drawable
                        Field handleDrawableField = editor.getClass().getDeclaredField(handleFieldNames[i]);
                        handleDrawableField.setAccessible(true);
                        handleDrawableField.set(editor, drawable);
                    }
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG,"Error applying tint to "+e.getMessage());
        }


    }



    /**
     * Reads the raw value, normalizes it through makeColor and parses it; a missing key reaches
     * makeColor as null and throws NullPointerException, and a string parseColor cannot read
     * throws IllegalArgumentException.
     */
    public int getColorValue(String styleName,String key) {
        return Color.parseColor(makeColor(getStyleValue(styleName,key)));
    }

    /**
     * Returns the cached typeface or tries one load from the default font folder; null means that
     * load failed, and because failures are not cached, each later call for that name tries again.
     */
    public Typeface getFont(String name) {
        if (fontsCache.containsKey(name)) {
            return fontsCache.get(name);
        }
        else {
            loadFont(name);
            if (fontsCache.containsKey(name)) return fontsCache.get(name);
            else return null;
        }
    }


    /**
     * Returns the raw, unconverted value from the active sheet, or null when the key is absent.
     */
    public String getStyleValue(String styleName,String key) {
        return getStyles(styleName).get(key);
    }


    /**
     * "hairline" and "thin" map to LayoutUtils.hairline(); any other value is read as a dp number,
     * so "2" gives LayoutUtils.dp(2), while "2px" or "medium" gives 0.
     */
    public float getWidth(String style) {
        if (style.equals("hairline") || style.equals("thin")) return LayoutUtils.hairline();
        else try {
            return LayoutUtils.dp(Float.parseFloat(style));
        }
        catch (NumberFormatException e) { return 0; }
    }


    /**
     * Reads the asset as text and parses it under name; if the content is null nothing is stored.
     * The new sheet is not used until useStylesheet selects it.
     */
    public void loadStylesheet(String name,String filename) {
        String css = Filesystem.getAssetContent(filename);
        if (css != null) {
            Stylesheet sheet = new Stylesheet(css);
            stylesheets.put(name,sheet);
        }
    }


    /**
     * Clears the cache before switching so getStyles rebuilds property maps from the new sheet; an
     * unknown name sets the active sheet to null.
     */
    public void useStylesheet(String name) {
        styleCache=new HashMap<>();
        stylesheet=stylesheets.get(name);
    }


    /**
     * Applies every property of the named style in the map's iteration order. opacity, font-size
     * and border-radius throw NumberFormatException on non-numbers, while widths go through
     * getWidth and fall back to 0. Keys aimed at TextView or EditText are skipped for other views,
     * and unknown keys are only logged.
     */
    public void apply(View view, String style) {
        for (Map.Entry<String, String> it:getStyles(style).entrySet() ) {
            // If the background is already a Background, its color field is changed in place and
            // invalidate() requests the redraw that a field write does not trigger; otherwise
            // setBackgroundColor replaces the background.
            if (it.getKey().equals("background") || it.getKey().equals("background-color")) {
                String color = makeColor(it.getValue());
                Drawable oldBackground=view.getBackground();
                if (oldBackground instanceof Background) {
                    ((Background) oldBackground).backgroundColor=Color.parseColor(color);
                    view.invalidate();
                }
                else
                    view.setBackgroundColor(Color.parseColor(color));
            }
            else if (it.getKey().equals("opacity_locked")) {
                // Multiplies by 255, so an opacity of 1 gives 255, the top of the 0..255 alpha
                // range. This key needs an existing background, or it throws a
                // NullPointerException.
                int alpha = Math.round(Float.parseFloat(it.getValue()) * 255);
                view.getBackground().setAlpha(alpha);
            }
            else if (it.getKey().equals("border-radius")) {
                // The radius is in dp, so "8" becomes LayoutUtils.dp(8). A ColorDrawable
                // background becomes a Background that keeps its color, and any other background,
                // or none, is replaced by a fresh Background.
                float radius = LayoutUtils.dp(Float.parseFloat(it.getValue()));
                Drawable oldBackground=view.getBackground();
                if (oldBackground instanceof Background)
                    ((Background) oldBackground).borderRadius=radius;
                else if (oldBackground instanceof ColorDrawable) {
                    Background background = new Background();
                    background.backgroundColor = ((ColorDrawable) oldBackground).getColor();
                    background.borderRadius = radius;
                    view.setBackground(background);
                }
                else {
                    Background background = new Background();
                    background.borderRadius = radius;
                    view.setBackground(background);
                }
            }
            else if (it.getKey().equals("border-width")) {
                Drawable oldBackground=view.getBackground();
                // Same three background cases as border-radius, with the width taken from
                // getWidth.
                float width=getWidth(it.getValue());
                if (oldBackground instanceof Background)
                    ((Background) oldBackground).borderWidth=width;
                else if (oldBackground instanceof ColorDrawable) {
                    Background background = new Background();
                    background.backgroundColor = ((ColorDrawable) oldBackground).getColor();
                    background.borderWidth = width;
                    view.setBackground(background);
                }
                else {
                    Background background = new Background();
                    background.borderWidth = width;
                    view.setBackground(background);
                }
            }
            else if (it.getKey().equals("border-color")) {
                // Same three background cases; the color is parsed before the background is read,
                // so an unreadable color throws without changing the view.
                int color=Color.parseColor(makeColor(it.getValue()));
                Drawable oldBackground=view.getBackground();
                if (oldBackground instanceof Background)
                    ((Background) oldBackground).borderColor=color;
                else if (oldBackground instanceof ColorDrawable) {
                    Background background = new Background();
                    background.backgroundColor = ((ColorDrawable) oldBackground).getColor();
                    background.borderColor = color;
                    view.setBackground(background);
                }
                else {
                    Background background = new Background();
                    background.borderColor = color;
                    view.setBackground(background);
                }
            }
            else if (it.getKey().equals("border")) {
                String raw = it.getValue();
                // Splits on runs of spaces and needs exactly three parts, of which the middle one
                // is not read: "1 solid #000" sets width LayoutUtils.dp(1) and black, while a
                // value with two or four parts changes nothing.
                String[] parts = raw.split(" +");
                if (parts.length == 3) {
                    float width=getWidth(parts[0]);
                    int color = Color.parseColor(makeColor(parts[2]));
                    Drawable oldBackground=view.getBackground();
                    if (oldBackground instanceof Background) {
                        ((Background) oldBackground).borderColor=color;
                        ((Background) oldBackground).borderWidth=width;
                    }
                    else if (oldBackground instanceof ColorDrawable) {
                        Background background = new Background();
                        background.backgroundColor = ((ColorDrawable) oldBackground).getColor();
                        background.borderColor = color;
                        background.borderWidth = width;
                        view.setBackground(background);
                    }
                    else {
                        Background background = new Background();
                        background.borderColor = color;
                        background.borderWidth = width;
                        view.setBackground(background);
                    }
                }
            }

            else if (it.getKey().equals("color")) {
                String color = makeColor(it.getValue());
                if (view instanceof TextView)
                    ((TextView) view).setTextColor(Color.parseColor(color));
            }
            else if (it.getKey().equals("font-size")) {
                if (view instanceof TextView) {
                    // Converts the dp number to pixels and passes it as COMPLEX_UNIT_PX so it is
                    // not scaled again; "14" sets LayoutUtils.dp(14) pixels.
                    float size = LayoutUtils.dp(Float.parseFloat(it.getValue()));
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
            else if (it.getKey().equals("text-transform")) {
                if (view instanceof TextView) {
                    ((TextView) view).setAllCaps(true);
                }
            }
            else if (it.getKey().equals("font-family")) {
                if (view instanceof TextView) {
                    // When the font cannot be loaded, getFont returns null and that null is passed
                    // to setTypeface.
                    Typeface font = getFont(it.getValue());
                    ((TextView) view).setTypeface(font);
                }
            }
            else if (it.getKey().equals("content")) {
                if (view instanceof TextView) {
                    String text = it.getValue();
                    ((TextView) view).setText(text);
                }
            }
            else if (it.getKey().equals("text-align")) {

                if (view instanceof TextView) {
                    // Only center, left and right are recognized, and center sets horizontal
                    // centering only; other values leave the gravity as it was.
                    if (it.getValue().equals("center")) ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL);
                    else if (it.getValue().equals("left")) ((TextView) view).setGravity(Gravity.LEFT);
                    else if (it.getValue().equals("right")) ((TextView) view).setGravity(Gravity.RIGHT);
                }
            }
            else if (it.getKey().equals("opacity")) {
                // Sets the alpha of the whole view, unlike opacity_locked, which changes only the
                // background drawable.
                view.setAlpha(Float.parseFloat(it.getValue()));
            }
            else if (it.getKey().equals("placeholder-color")) {
                if (view instanceof EditText) {
                    String color = makeColor(it.getValue());
                    ((EditText) view).setHintTextColor(Color.parseColor(color));

                }
            }
            else if (it.getKey().equals("cursor-color")) {
                if (view instanceof EditText) {
                    int color = Color.parseColor(makeColor(it.getValue()));
                    // The effect depends on the API-level path taken in setEditTextCursorColor.
                    setEditTextCursorColor((EditText)view, color);
                }
            }

            else {
                // Unknown keys are logged and skipped, so the remaining properties are still
                // applied.
                Log.w(TAG,"unknown style: " + it.getKey() + " with value: "+ it.getValue());
            }
        }
    }


}
