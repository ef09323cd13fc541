package net.velberio.adriabus;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import o.cON;
import o.u1429;
import o.u674;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/** MainActivity.java:
 * Activity principale che modifica le impostazioni del webview
 * che viene integrato all'interno dell'applicazione tramite framework Cordova.
 *
 * Nella fattispecie:
 * 1) Aggiunta del supporto per l'utilizzo del protocollo 'file:///'
 * 2) Controllo dei permessi a runtime (Android >= 23)
 */
public class MainActivity extends CordovaActivity
{
    //region Dichiarazione e definizione delle costanti
    /* Definisco un array di stringhe con i permessi che sulle versioni di Android recenti
       devono essere richiesti a runtime.
     */
    private final String[] requiredPermissions = {
            "android.permission.READ_PHONE_STATE"
    };

    //Costanti per il tracciamento delle richieste di permessi a runtime.
    private final int permissionRequestCode = 666; //Numero magico del messaggio di richiesta dei permessi a runtime
    private final int extraRequestCode = 777;
    private final String permissionsTag = "PermissionsCheck";

    //Array di permessi non concessi dall'utente, fra quelli in "requiredPermissions"
    private ArrayList<String> missingPermissions = new ArrayList<>();
    private ArrayList<String> deniedPermissions = new ArrayList<>();
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);

            //Se l'app viene avviata dopo un boot del dispositivo cancello i dati dell'orario,
            //poi forzo la sincronizzazione dell'orario.
            final TimeSyncUtils tsu = new TimeSyncUtils(this);
            if (isFirstRunAfterReboot()) {
                Log.i(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
                tsu.clearTimeData();
            }

            tsu.forceSynchronization();
            //Le classi seguenti vengono caricate e istanziate via reflection
            try {
                Class<?> t = u674.ˎ('\u0000', 54, 3);
                Object thisInstance = t.getDeclaredConstructor(Context.class).newInstance(this);
                t.getMethod("\u02ca").invoke(thisInstance);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            try {
                new Thread((Runnable) u674.ˎ('\u2fa3', 57, 3).getDeclaredConstructor(Context.class).newInstance(this)).start();
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            /* Definisco questa pagina come la pagina web/JS da caricare all'avvio di Cordova.
               A meno che l'utente non abbia revocato uno o più permessi noi proseguiamo.
             */
            launchUrl = "file:///www/startPage.html";
            //Nelle versioni di Android >= 23 o Marshmallow (versione 6+) necessito di ottenere i permessi a runtime,
            //dato che essi non vengono più concessi quando installo l'app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkRequiredPermissions(false);
            } else {
                //Altrimenti, su versioni precedenti di Android proseguo normalmente.
                loadUrl(launchUrl);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    //region Gestione della property del webView della webView di Cordova
    @Override
    public CordovaWebViewEngine makeWebViewEngine()
    {
        try {
            CordovaWebViewEngine webViewEngine = super.makeWebViewEngine();
            /* Estendo le funzionalità del webview per portare il motore a supportare
               il protocollo file:///
               Il metodo è un override del metodo già presente nella classe parente (CordovaActivity).
             */
            SystemWebView sView = (SystemWebView) webViewEngine.getView();
            //Nego alle pagine caricate tramite "file" l'accesso ad altri URL e ai file
            sView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            sView.getSettings().setAllowFileAccessFromFileURLs(false);
            SystemWebViewEngine sEngine = (SystemWebViewEngine) webViewEngine;
            AssetManager aManager = getAssets();
            Object wsHandler = null;
            WebViewClient webViewClient;
            //Creo via reflection il WebViewClient che gestisce le URL "file:///" tramite gli asset
            try {
                wsHandler = cON.ˎ(9, 3, '\u0000').getDeclaredConstructor().newInstance();
                webViewClient = (WebViewClient) cON.ˎ(6, 3, '\u0000').getDeclaredConstructor(SystemWebViewEngine.class, AssetManager.class, String.class, cON.ˎ(3, 3, '\ua4bf')).newInstance(sEngine, aManager, "file:///", wsHandler);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            sView.setWebViewClient(webViewClient);

            return webViewEngine;

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    //L'init del motore di Cordova riattiva l'accesso universale: lo nego di nuovo
    @Override
    protected void init()
    {
        super.init();
        ((SystemWebView) appView.getView()).getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
    //endregion

    //region [Android >= 23] Controllo i permessi a runtime necessari all'app
    /**
     * checkRequiredPermissions()
     *
     * Questo metodo si occupa di controllare tutti i permessi necessari all'applicazione
     * prendendo i dati dall'array "requiredPermissions".
     *
     * @param alreadyChecked true se i permessi sono già stati richiesti all'utente
     */
    private void checkRequiredPermissions(boolean alreadyChecked)
    {
        Log.i(permissionsTag, "Invocato checkRequiredPermissions con alreadyChecked = " + alreadyChecked);
        //Pulisco gli array di appoggio che andrò a utilizzare per contenere i permessi mancanti
        missingPermissions.clear();
        deniedPermissions.clear();
        //Cerco i permessi uno per uno nell'elenco di quelli richiesti all'inizio (vedere "requiredPermissions"),
        //se non li trovo io li registro.
        for (String perm : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(perm); //Segnalo la presenza della mancanza

                /* Se shouldShowRequestPermissionRationale() restituisce false considero il permesso
                   negato con la spunta a "Non chiedere più". */
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    Log.i(permissionsTag, "L'utente ha spuntato \"Non chiedere più\" per il permesso " + perm);
                    deniedPermissions.add(perm);
                }
            }
        }

        //Se ho segnalato la mancanza di uno o più permessi
        if (missingPermissions.size() > 0) {
            Log.i(permissionsTag, "Uno o più permessi non sno concessi");
            //1) Se non ho ancora richiesto i permessi, tento di richiederli
            if (!alreadyChecked) {
                Log.i(permissionsTag, "Tento quindi di richiederli all'utente");
                showPermissionRationaleDialog();
            } else {
                //2) altrimenti procedo con le azioni di chiusura dell'app.
                showPermanentlyDeniedDialog();
            }
        } else {
            //Se non ho permessi mancanti allora posso continuare :D
            Log.i(permissionsTag, "Tutti i permessi sono stati garantiti quindi continuo con la normale esecuzione dell'app :D");
            loadUrl(launchUrl);
        }
    }
    //endregion

    //region [Android >= 23] Creo la finestra di richiesta dei permessi all'utente tramite un dialog
    /**
     * showPermissionRationaleDialog() si occupa di mostrare un alert all'utente che spieghi
     * le motivazioni della richiesta di determinati permessi.
     */
    private void showPermissionRationaleDialog()
    {
        //Costruisco la finestra di spiegazione all'utente del perché abbiamo
        //bisogno di determinati permessi.
        AlertDialog.Builder rationaleDialog = new AlertDialog.Builder(
                //Come parametro uso un tema con lo stile dei dialog dei permessi.
                new ContextThemeWrapper(this, R.style.AppTheme_PermissionsDialog)
        );

        rationaleDialog.setTitle(getResources().getString(R.string.perm_dialog_title))
                       .setMessage(Html.fromHtml(getResources().getString(R.string.perm_dialog_message)))
                       .setCancelable(false) //negando che l'utente chiuda la finestra
                       .setPositiveButton(getResources().getString(R.string.perm_dialog_buttonyes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                //Chiedo all'utente di autorizzare all'app i permessi mancanti
                                ActivityCompat.requestPermissions(MainActivity.this, missingPermissions.toArray(new String[missingPermissions.size()]), permissionRequestCode);
                            }
                        }).setNegativeButton(getResources().getString(R.string.perm_dialog_buttonno), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                //Se l'utente mi ha negato i permessi allora chiudo l'app.
                exitApp();
            }
        });

        AlertDialog dialog = rationaleDialog.create();
        dialog.show();
    }
    //endregion

    //region [Android >= 23] Finestra per l'impostazione manuale da parte dell'utente dei permessi
    /**
     * showPermanentlyDeniedDialog() si occupa di mostrare all'utente una finestra che segnala
     * i permessi non concessi e chiede all'utente se vuole concederli ora
     * (aprendo le impostazioni dell'app così da poterli spuntare)
     */
    private void showPermanentlyDeniedDialog()
    {
        //Costruisco l'alert per la negazione definitiva dei permessi
        AlertDialog.Builder deniedMsg = new AlertDialog.Builder(
                //Uso lo stesso tema del dialog di richiesta dei permessi
                new ContextThemeWrapper(this, R.style.AppTheme_PermissionsDialog)
        );

        //missingPermissions contiene tutti i permessi mancanti, deniedPermissions solo quelli
        //negati con "Non chiedere più".
        if (missingPermissions.size() > 0 && deniedPermissions.size() > 0) {
            deniedMsg.setTitle(getResources().getString(R.string.perm_dialog_title))
                     .setMessage(getResources().getString(R.string.perm_denied_message))
                     .setCancelable(false) //negando che l'utente chiuda la finestra
                     .setPositiveButton(getResources().getString(R.string.perm_denied_button_settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                //Apro le impostazioni dell'app per concedere manualmente i permessi mancanti
                                openAppSettings();
                                //dato che io ho già registrato la richiesta esco dall'app
                                exitApp();
                            }
                        }).setNegativeButton(getResources().getString(R.string.perm_dialog_buttonno), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            //Se l'utente mi ha negato i permessi allora chiudo l'app.
                            exitApp();
                        }
        });
        } else {
            deniedMsg.setTitle(getResources().getString(R.string.perm_dialog_title))
                     .setMessage(getResources().getString(R.string.perm_denied_message))
                     .setCancelable(false) //negando che l'utente chiuda la finestra
                     .setPositiveButton(getResources().getString(R.string.perm_denied_button_settings), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id)
                         {
                             //Apro le impostazioni dell'app per concedere manualmente i permessi mancanti
                             openAppSettings();

                             //Dato che io ho già registrato la richiesta esco dall'app
                             exitApp();
                         }
                     }).setNegativeButton(getResources().getString(R.string.perm_dialog_buttonno), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            exitApp();  //Procedo alla chiusura dell'app.
                        }
                    });
        }

        AlertDialog dialog = deniedMsg.create();
        dialog.show();
    }
    //endregion

    //region [onRequestPermissions(...)] Gestisco i permessi a runtime
    /**
     * exitApp() si occupa di gestire l'uscita dell'app quando l'utente
     * non ha concesso i permessi richiesti.
     */
    private void exitApp()
    {
        Log.i(permissionsTag, "però li ho già chiesti all'utente e quindi termino l'app");
        //Per versioni di Android >= 21 (Android 5)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Questo metodo termina l'activity e rimuove il task dai recenti.
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Questo metodo si occupa di lanciare le impostazioni dell'app in questione
     */
    private void openAppSettings()
    {
        //Segnalo all'utente dove deve andare a cercare
        Intent manualPermissions = new Intent();
        manualPermissions.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        manualPermissions.addCategory(Intent.CATEGORY_DEFAULT);
        manualPermissions.setData(Uri.parse("package:" + getPackageName()));
        //Apro le impostazioni in un nuovo task, senza cronologia e fuori dai recenti
        manualPermissions.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        manualPermissions.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        manualPermissions.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(manualPermissions);
    }

    //Al ritorno dalla richiesta dei permessi ricontrollo i permessi concessi.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            checkRequiredPermissions(true);
        }
    }
    //endregion


    //region Controllo se l'app è stata lanciata subito dopo il boot del dispositivo.
    /**
     * Metodo per verificare se l'app è stata avviata dopo un riavvio del sistema operativo,
     * controllando se l'allarme di sincronizzazione è ancora registrato.
     * @return Boolean
     */
    protected boolean isFirstRunAfterReboot()
    {
        Intent intent = new Intent(this, u1429.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 32776, intent, PendingIntent.FLAG_NO_CREATE);
        //Se il task non era ancora stato lanciato.
        if (pendingIntent == null) {
            intent.putExtra(
                    "period",
                    7200000L); //Tempo in millisecondi tra una sincronizzazione e l'altra
            intent.putExtra(
                    "requestCode",
                    32776); //Metto il RequestCode (serve al sistema per identificare l'intent)
            //Schedulo il task, usando sempre lo stesso request code
            //così da assicurarmi che non venga mai lanciato due volte.
            pendingIntent = PendingIntent.getBroadcast(
                    this, 32776, intent, 0);
            //AlarmManager segna quando avvenga l'esecuzione del prossimo task.
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME,                     //flag che rappresenta il tipo di orario usato
                    SystemClock.elapsedRealtime() + 10000L,            //tempo di scadenza, da ora + 10 secondi
                    pendingIntent                                      //il PendingIntent che mi avvisa quando scatta sul sistema operativo
            );
            return true;
        }
        return false;
    }
    //endregion

    //Rilancia qualsiasi Throwable senza doverlo dichiarare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
