// Plain stand-in for Firebase Cloud Messaging's token Store: preferences holds the stored tokens.
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStore {

    public final SharedPreferences preferences;

    public TokenStore(Context context) {
        this.preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }
}
