package net.velberio.plugins.TimeSync;

import android.content.Context;
import android.content.SharedPreferences;

/** TimeSyncUtils.java:
 * Dati dell'orario salvati nelle SharedPreferences dell'app: l'orario del server e il valore
 * di SystemClock.elapsedRealtime() al momento in cui è stato letto, più la richiesta di sincronizzazione.
 */
public class TimeSyncUtils
{
    public static final String PREFERENCES = "TimeSync";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_TIME = "serverTime";
    public static final String ELAPSED_REALTIME = "elapsedRealtime";
    public static final String SYNC_REQUESTED = "syncRequested";

    private final SharedPreferences preferences;

    public TimeSyncUtils(Context context)
    {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    //Cancella l'orario del server salvato
    public void clearTimeData()
    {
        preferences.edit().remove(SERVER_TIME).remove(ELAPSED_REALTIME).commit();
    }

    //Registra la richiesta, che il sincronizzatore cancella una volta salvato l'orario del server
    public void forceSynchronization()
    {
        preferences.edit().putBoolean(SYNC_REQUESTED, true).commit();
    }
}
