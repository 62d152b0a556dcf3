// Stand-in for androidx.security.crypto.MasterKeys (an AAR), under the name the code uses: there is
// no Android key store here, so the alias is only a name.
package security;

public class ItemClickListener {

    public static String getMasterKeyAlias() {
        return "master_key";
    }
}
