/*
 * Parses a small stylesheet and checks getProperties for compound names. Rules matching parts of
 * the name merge, with later and more specific rules overriding earlier ones. Unmatched or empty
 * names give an empty map.
 */
package de.elbetec.libs.layout.cssparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class StylesheetTest {

    @Test
    public void compoundNameMergesItsRulesMoreSpecificAndLaterWinning() {
        Stylesheet sheet = new Stylesheet("/* buttons */ button { font-size: 15; }\n"
                + "button.green_label { color: #FFFFFF; font-family: RobotoCondensed-Bold; }\n"
                + ".hover { color: #000000; }\n"
                + "button.green_label.hover { color: #E8F5E9; }\n"
                + "button.green_label { font-size: 16 }\n"
                + "dotbar.dot, .alert { background: #CCCCCC; }");
        // Map equality ignores key order here. Font-size 16 from the later rule beats 15, and
        // #E8F5E9 from the three-part rule beats #FFFFFF and #000000.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("font-size", "16");
        expected.put("color", "#E8F5E9");
        expected.put("font-family", "RobotoCondensed-Bold");
        assertEquals(expected, sheet.getProperties("button.green_label.hover"));
        // a space separates like a dot, a leading dot names no element
        assertEquals("#CCCCCC", sheet.getProperties("dotbar dot").get("background"));
        assertEquals("#CCCCCC", sheet.getProperties(".alert").get("background"));
        assertTrue(sheet.getProperties("label").isEmpty());
        assertTrue(sheet.getProperties("").isEmpty());
    }
}
