/*
 * Handles the periodic sync alarm. Each delivery requests a new sync, runs TimeSynchronizer on a
 * new thread and arms the next alarm with the same extras.
 */
package o;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

/** Allarme della sincronizzazione periodica: sincronizza di nuovo e si riprogramma
 * dopo "period" millisecondi con lo stesso "requestCode", così resta registrato fino al riavvio.
 */
public final class u1429 extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The request is committed before the thread starts, so the synchronizer finds
        // SYNC_REQUESTED set and does not return at once.
        new TimeSyncUtils(context).forceSynchronization();
        new Thread(new TimeSynchronizer(context)).start();

        // A missing extra reads as 0, which would arm the next alarm for the current moment and
        // with request code 0.
        long period = intent.getLongExtra("period", 0L);
        int requestCode = intent.getIntExtra("requestCode", 0);
        Intent next = new Intent(context, u1429.class);
        next.putExtra("period", period);
        next.putExtra("requestCode", requestCode);
        // The same component and request code give a PendingIntent that matches the earlier one,
        // so AlarmManager.set replaces that alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, next, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, pendingIntent);
    }
}
