/*
 * Loads form definitions from the app's assets and runs their validation under the German
 * langpacks. Each test sets field values, calls validate, then checks the error codes stored on
 * fields and the German text getFirstNiceError gives for the first one. The load helper fills the
 * shared Translations instance before it builds the Form.
 */
package de.elbetec.libs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.elbetec.libs.common.filesystem.Filesystem;
import de.elbetec.libs.common.translations.Translations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

    // the shipped form asset, with the shipped langpacks for its error texts
    private static Form load(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // Each pack is loaded for "de" from translations/<pack>.xml, and only then is
        // currentLanguage set, so lookups hit these packs.
        for (String pack : new String[] {"general_de", "login_de", "chats_de"}) {
            Translations.getInstance().loadLangpack("de", "translations/" + pack + ".xml", context);
        }
        Translations.getInstance().currentLanguage = "de";
        return new Form(Filesystem.getAssetContent(context, "forms/" + name + ".xml"));
    }

    @Test
    public void loginNeedsAnEmailAndPassesWithOne() {
        Form login = load("login");
        login.setValue("password", "geheim1");
        login.validate();
        Field email = login.getField("email");
        // Only the password was set, so email carries the single code "empty".
        assertEquals(List.of("empty"), email.errors);
        assertEquals("Bitte E-Mail angeben.", email.getFirstNiceError());

        login.setValue("email", "anna@example.org");
        login.validate();
        assertTrue(login.isValid());
    }

    @Test
    public void registerRejectsAPasswordConfirmationThatDiffers() {
        Form register = load("register");
        // restored state arrives as Map<String, Object> (JSON.rawValue)
        Map<String, Object> values = new HashMap<>(Map.of("first_name", "Anna", "last_name", "Berg",
                "email", "anna@example.org", "password", "geheim1", "password_confirm", "geheim2"));
        // Password and confirmation differ (geheim1 vs geheim2), so the confirmation field alone
        // is expected in getErrorFields, with the code "equal".
        register.setValues(values);
        register.validate();
        Field confirm = register.getField("password_confirm");
        assertEquals(List.of(confirm), register.getErrorFields());
        assertEquals(List.of("equal"), confirm.errors);
        assertEquals("Die Passwörter stimmen nicht überein.", confirm.getFirstNiceError());
    }

    @Test
    public void exportRangeRejectsTomorrow() {
        Form export = load("duration_export");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the trailing L makes the
        // arithmetic long.
        long day = 24 * 3600 * 1000L;
        // Values are written as yyyyMMddHHmmss in the JVM's default zone, such as 20240305143000.
        // "from" lies a day back and passes, while "to" lies a day ahead and must get "future".
        export.setValue("from", format.format(new Date(System.currentTimeMillis() - day)));
        export.setValue("to", format.format(new Date(System.currentTimeMillis() + day)));
        export.validate();
        assertTrue(export.getField("from").isValid());
        assertEquals(List.of("future"), export.getField("to").errors);
        assertEquals("Das Datum darf nicht in der Zukunft liegen.", export.getField("to").getFirstNiceError());
    }
}
