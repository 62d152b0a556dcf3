/*
 * Loads theme_light.css into the Theme singleton under the name light and selects it. It then
 * checks that style names applied to a YTextView and a YButton reach the Android views. On the
 * label that means text colour, typeface, size in dp and all caps; on the button it means the
 * colours and sizes of its Background drawable.
 */
package de.elbetec.libs.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import de.elbetec.libs.layout.drawable.Background;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void stylesFromTheSheetColourAndFontALabelAndFrameAButton() {
        Context ctx = RuntimeEnvironment.getApplication();
        Theme theme = Theme.getInstance();
        theme.loadStylesheet("light", "theme_light.css");
        theme.useStylesheet("light");

        YTextView label = new YTextView(ctx);
        label.applyStyles("button.green_label.hover");
        TextView text = label.getTextView();
        assertEquals(Color.parseColor("#E8F5E9"), text.getCurrentTextColor());
        assertNotNull(theme.getFont("RobotoCondensed-Bold"));
        // assertSame demands the very Typeface object the theme hands out, so repeated getFont
        // calls must return one cached instance.
        assertSame(theme.getFont("RobotoCondensed-Bold"), text.getTypeface());
        assertEquals(LayoutUtils.dp(15), text.getTextSize(), 0.01);
        assertTrue(text.isAllCaps());

        YButton button = new YButton(ctx);
        button.applyStyles("button.greenborder");
        Background background = (Background) button.view.getBackground();
        assertEquals(Color.WHITE, background.backgroundColor);
        assertEquals(Color.parseColor("#2E7D32"), background.borderColor);
        assertEquals(LayoutUtils.dp(2), background.borderWidth, 0.01);
        assertEquals(LayoutUtils.dp(4), background.borderRadius, 0.01);
    }
}
