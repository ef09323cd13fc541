package o;

import android.content.Context;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import org.apache.cordova.ConfigXmlParser;

/** Carica le impostazioni della sincronizzazione dell'orario da res/xml/config.xml
 * nelle SharedPreferences, dove il sincronizzatore le legge da qualsiasi thread e dall'allarme.
 */
public final class TimeSyncConfigLoader
{
    private final Context context;

    public TimeSyncConfigLoader(Context context)
    {
        this.context = context;
    }

    //MainActivity chiama questo metodo via reflection, con il suo nome
    public void ˊ()
    {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        context.getSharedPreferences(TimeSyncUtils.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(TimeSyncUtils.SERVER_URL, parser.getPreferences().getString("TimeSyncServer", null))
                .commit();
    }
}
