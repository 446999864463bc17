package co.cynelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Servicio de primer plano que mantiene vivo el audio del radio con la pantalla
 * apagada.
 *
 * Hace tres cosas:
 *  1) Mostrar una notificación fija, exigida por Android para los foreground
 *     services (por eso es persistente y no se puede deslizar para quitar).
 *  2) Pedir un lock de CPU parcial y el lock de Wi-Fi para que el sistema no
 *     "congele" la app ni corte la transmisión del radio.
 *  3) Tener VIGENCIA LIMITADA: a los 30 min sin renovación se apaga solo.
 */
public class RadioFondoService extends Service {

    public static final String EXTRA_TITULO = "titulo";
    public static final String EXTRA_TEXTO = "texto";

    private static final String CANAL = "radio_activo";
    /**
     * Shared by startForeground and renovar, so notify replaces the same foreground notification.
     */
    private static final int ID_AVISO = 7201;
    /** Tiempo sin renovación antes de apagarse solo (30 min). */
    private static final long VIGENCIA_MS = 30L * 60L * 1000L;

    /** Estado accesible para que el plugin sepa si el servicio está vivo. */
    static volatile boolean activo = false;
    /**
     * Published only after startForeground succeeds, so renovar never reaches a service that is
     * not in the foreground.
     */
    static volatile RadioFondoService instancia = null;

    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;

    /**
     * Main-looper handler, so the expiry runs on the main thread.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());
    private final Runnable vencer = new Runnable() {
        @Override
        public void run() {
            // Pasó la vigencia sin renovación: apagarse solo.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extras fall back to the defaults in aviso.
        String titulo = intent != null ? intent.getStringExtra(EXTRA_TITULO) : null;
        String texto = intent != null ? intent.getStringExtra(EXTRA_TEXTO) : null;
        try {
            Notification aviso = aviso(titulo, texto);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_AVISO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID_AVISO, aviso);
            }
        } catch (Exception e) {
            // Sin notificación de primer plano Android no deja mantenerlo vivo.
            stopSelf();
            // NOT_STICKY means the system will not recreate the service after killing it, so
            // iniciar must be called again.
            return START_NOT_STICKY;
        }
        instancia = this;
        activo = true;
        // Every start command reacquires the locks and restarts the 30-minute countdown.
        mantenerDespierto();
        programarVencimiento();
        return START_NOT_STICKY;
    }

    /**
     * Renueva la vigencia y actualiza el aviso sin volver a encenderlo. Returns false, touching
     * nothing, once onDestroy has run, so the caller starts the service again.
     */
    synchronized boolean renovar(String titulo, String texto) {
        if (instancia != this) return false;
        mantenerDespierto();
        programarVencimiento();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Failures are ignored here. The locks and the timer have already been renewed.
            if (nm != null) nm.notify(ID_AVISO, aviso(titulo, texto));
        } catch (Exception ignored) {
        }
        return true;
    }

    private void programarVencimiento() {
        // Removing first keeps only one pending expiry, so each renewal moves the deadline to now
        // plus 30 min.
        reloj.removeCallbacks(vencer);
        reloj.postDelayed(vencer, VIGENCIA_MS);
    }

    private Notification aviso(String titulo, String texto) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // Recreating an existing channel does not change its importance, so repeating this on
            // every update is harmless.
            NotificationChannel canal = new NotificationChannel(
                    CANAL, "Radio activo",
                    NotificationManager.IMPORTANCE_LOW); // silenciosa y discreta
            canal.setDescription("Aviso fijo mientras el radio suena con la pantalla apagada");
            canal.setShowBadge(false);
            nm.createNotificationChannel(canal);
        }

        // Al tocar el aviso se vuelve a la app.
        Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        if (abrir != null) {
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
            // required from Android 12.
            pi = PendingIntent.getActivity(this, 0, abrir,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_tracking)
                .setContentTitle(titulo == null || titulo.isEmpty() ? "Radio activo" : titulo)
                .setContentText(texto == null ? "" : texto)
                .setOngoing(true)            // persistente, no se puede borrar deslizando
                .setOnlyAlertOnce(true)      // no avisa con sonido en cada actualización
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    @SuppressWarnings({"deprecation", "BatteryLife"})
    private void mantenerDespierto() {
        try {
            if (cpu == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cynelio:radio");
                    // Not reference-counted, so repeated acquires do not stack and a single
                    // release frees the lock.
                    cpu.setReferenceCounted(false);
                }
            }
            if (cpu != null) {
                // 1,800,000 + 60,000 = 1,860,000 ms, so the lock outlives the timer by a minute
                // and still expires if the timer never fires.
                cpu.acquire(VIGENCIA_MS + 60_000); // por si el reloj se demora un poco
            }
            if (wifi == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm != null) {
                    wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "cynelio:radio");
                    wifi.setReferenceCounted(false);
                }
            }
            if (wifi != null && !wifi.isHeld()) wifi.acquire();
        } catch (Exception ignored) {
        }
    }

    private void soltar() {
        try {
            // The isHeld checks skip locks that are not held or have already timed out.
            if (cpu != null && cpu.isHeld()) cpu.release();
        } catch (Exception ignored) {
        }
        try {
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Si cierran la app desde recientes, apaga el radio.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public synchronized void onDestroy() {
        // Clearing the flags and the pending expiry first stops a stale stopSelf, and, under the
        // lock renovar takes, stops renovar from renewing a dying instance.
        activo = false;
        instancia = null;
        reloj.removeCallbacks(vencer);
        soltar();
        super.onDestroy();
    }
}
