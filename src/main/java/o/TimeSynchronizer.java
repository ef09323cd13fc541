package o;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

/** Il sincronizzatore: se è richiesta una sincronizzazione legge l'orario del server
 * dall'header Date della sua risposta e lo salva con l'elapsedRealtime della lettura.
 * Gira su un thread suo: Android non consente la rete sul thread principale.
 */
public final class TimeSynchronizer implements Runnable
{
    private static final String TAG = "TimeSync";
    private final Context context;

    public TimeSynchronizer(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        SharedPreferences preferences = context.getSharedPreferences(TimeSyncUtils.PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(TimeSyncUtils.SYNC_REQUESTED, false)) {
            return;
        }
        String serverUrl = preferences.getString(TimeSyncUtils.SERVER_URL, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            long serverTime;
            long elapsedRealtime;
            try {
                connection.getResponseCode(); //Si connette: un server non raggiungibile lancia IOException
                serverTime = connection.getDate();
                elapsedRealtime = SystemClock.elapsedRealtime();
            } finally {
                connection.disconnect();
            }
            if (serverTime == 0) {
                throw new IOException("Risposta senza header Date");
            }
            preferences.edit()
                    .putLong(TimeSyncUtils.SERVER_TIME, serverTime)
                    .putLong(TimeSyncUtils.ELAPSED_REALTIME, elapsedRealtime)
                    .remove(TimeSyncUtils.SYNC_REQUESTED)
                    .commit();
        } catch (IOException e) {
            Log.w(TAG, "Server dell'orario non raggiungibile: " + serverUrl, e);
        }
    }
}
