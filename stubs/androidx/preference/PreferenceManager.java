/*
 * Stand-in for androidx.preference.PreferenceManager, which is not served here: TrustKit 1.1.3's
 * constructor calls this one member. A host app gets the real class from androidx.preference.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
