// Stand-in for androidx.security.crypto.EncryptedSharedPreferences (an AAR), under the name the
// code uses: create opens the preferences file named by the master key alias.
package security;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class ClickHandler {

    public final SharedPreferences preferences;

    private ClickHandler(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static ClickHandler create(Context context, String masterKeyAlias) throws IOException, GeneralSecurityException {
        // These preferences are stored unencrypted, unlike EncryptedSharedPreferences.
        return new ClickHandler(context.getSharedPreferences(masterKeyAlias, Context.MODE_PRIVATE));
    }
}
