package o;

import android.content.Context;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import org.apache.cordova.ConfigXmlParser;

/** Carica le impostazioni della sincronizzazione dell'orario da res/xml/config.xml
 * nelle SharedPreferences, dove il sincronizzatore le legge da qualsiasi thread e dall'allarme.
 */
public final class u675
{
    private final Context ˋ;

    public u675(Context context)
    {
        ˋ = context;
    }

    public void ˊ()
    {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(ˋ);
        ˋ.getSharedPreferences(TimeSyncUtils.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(TimeSyncUtils.SERVER_URL, parser.getPreferences().getString("TimeSyncServer", null))
                .commit();
    }
}
