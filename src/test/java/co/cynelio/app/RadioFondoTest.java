/*
 * Drives the RadioFondo plugin the way the web layer does: a JSON message is posted to the
 * bridge's androidBridge interface, and the reply is parsed from the last JavaScript evaluated in
 * the WebView. Android's side is played by hand. After an "iniciar" call, arrancar takes the
 * queued start intent and builds RadioFondoService from it, and esperar advances the main looper's
 * clock so the service's timers fire. Each test gets a fresh bridge, and any service it built is
 * destroyed afterwards. Wake lock, Wi-Fi lock and notification state are read back through
 * Robolectric shadows.
 */
package co.cynelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Each job as the web layer runs it: a message into MainActivity's bridge, the reply read back from the WebView. */
@RunWith(RobolectricTestRunner.class)
public class RadioFondoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Bridge bridge;
    private ServiceController<RadioFondoService> servicio;
    /**
     * Counts calls so each one gets its own callbackId, starting at "1".
     */
    private int llamadas;

    @Before
    public void abrir() {
        bridge = MainActivityTest.abrir();
    }

    @After
    public void cerrar() {
        // Stays null in tests that never build the service.
        if (servicio != null) servicio.destroy();
    }

    /** Sends a call as the web layer does and returns the bridge's reply. */
    private JSONObject llamar(String metodo, String opciones) throws Exception {
        String id = String.valueOf(++llamadas);
        // The bridge registers this object as a JavaScript interface on the WebView, and posting
        // to it is how a web call enters.
        MessageHandler puente = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // opciones is spliced in raw, so it must be JSON object text such as "{}".
        puente.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"RadioFondo\",\"methodName\":\""
                + metodo + "\",\"options\":" + opciones + "}");
        // Plugin calls run on the looper thread named CapacitorPlugins. That looper is idled first
        // so the call runs, and the main looper after it so the reply that gets posted there is
        // evaluated.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is a JavaScript call wrapping the JSON, so for text like f({...}) the cut
        // between the first '(' and the last ')' keeps {...}.
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // Confirms the last evaluated script answers this call rather than an earlier one.
        assertEquals(id, r.getString("callbackId"));
        return r;
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject r = llamar(metodo, opciones);
        // The whole reply is the failure message, so a rejection shows its error.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    /** Android's part: creates the requested service and hands it its start command. */
    private RadioFondoService arrancar() {
        // Taking the intent removes it from the queue, so a later null from getNextStartedService
        // means no new start was requested.
        Intent inicio = shadowOf(app).getNextStartedService();
        servicio = Robolectric.buildService(RadioFondoService.class, inicio).create().startCommand(0, 1);
        return servicio.get();
    }

    private void esperar(long minutos) {
        // Runs every main-looper task that falls due within the given span, including the
        // service's timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutos));
    }

    private int locksWifi() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    private Notification aviso() {
        // 7201 is the id the service uses for its foreground notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7201);
    }

    @Test
    public void iniciarEnciendeElServicioConSuAvisoYSusLocks() throws Exception {
        // iniciar replies activo true before the service exists. The intent is only peeked here so
        // arrancar can still take it.
        assertTrue(datos("iniciar", "{\"titulo\":\"Radio Uno\",\"texto\":\"En vivo\"}").getBoolean("activo"));
        Intent inicio = shadowOf(app).peekNextStartedService();
        assertEquals(RadioFondoService.class.getName(), inicio.getComponent().getClassName());
        assertEquals("En vivo", inicio.getStringExtra(RadioFondoService.EXTRA_TEXTO));

        RadioFondoService s = arrancar();
        assertEquals(7201, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("radio_activo", n.getChannelId());
        assertEquals(R.drawable.ic_tracking, n.getSmallIcon().getResId());
        assertEquals("Radio Uno", titulo(n));
        assertEquals("En vivo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, locksWifi());
    }

    @Test
    public void sinTituloOConTituloVacioElAvisoDiceRadioActivo() throws Exception {
        datos("iniciar", "{}");
        arrancar();
        assertEquals("Radio activo", titulo(aviso()));
        // This call reaches the already running service, so the empty title replaces "Radio
        // activo" with the same fallback.
        datos("iniciar", "{\"titulo\":\"\"}");
        assertEquals("Radio activo", titulo(aviso()));
    }

    @Test
    public void iniciarConElServicioCorriendoLoRenuevaSinOtroArranque() throws Exception {
        datos("iniciar", "{\"titulo\":\"Uno\"}");
        RadioFondoService s = arrancar();
        // Renewing at minute 20 restarts the 30-minute limit. After 29 more minutes (49 in total)
        // the service still runs, and after 2 more (51) it has stopped, so the stop came at minute
        // 50.
        esperar(20);
        assertTrue(datos("iniciar", "{\"titulo\":\"Dos\"}").getBoolean("activo"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Dos", titulo(aviso()));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, locksWifi());
        esperar(29);
        assertFalse(shadowOf(s).isStoppedBySelf());
        esperar(2);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void renovarUnServicioYaDestruidoNoRetomaLocksNiDejaAviso() throws Exception {
        datos("iniciar", "{}");
        RadioFondoService s = arrancar();
        servicio.destroy();
        // The instance that iniciar read on its own thread just before onDestroy ran on the main one.
        assertFalse(s.renovar("Uno", ""));
        // renovar returning false must leave no wake lock, no Wi-Fi lock and no notification
        // behind.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, locksWifi());
        assertNull(aviso());
    }

    @Test
    public void estadoSigueLaBanderaDelServicioYLaExencionDeBateria() throws Exception {
        // Before any start, both flags are false.
        JSONObject antes = datos("estado", "{}");
        assertFalse(antes.getBoolean("activo"));
        assertFalse(antes.getBoolean("sinRestriccion"));
        datos("iniciar", "{}");
        arrancar();
        // The exemption is granted after the start, so estado must read it on each call.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        JSONObject despues = datos("estado", "{}");
        assertTrue(despues.getBoolean("activo"));
        assertTrue(despues.getBoolean("sinRestriccion"));
    }

    @Test
    public void detenerParaElServicioYSueltaLosLocks() throws Exception {
        // Without a service, detener still succeeds with activo false. The next line discards any
        // stop request it queued, so the later check sees only the running service's one.
        assertFalse(datos("detener", "{}").getBoolean("activo"));
        shadowOf(app).getNextStoppedService();
        datos("iniciar", "{}");
        arrancar();
        assertFalse(datos("detener", "{}").getBoolean("activo"));
        assertEquals(RadioFondoService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so the controller destroys the service here,
        // which is when instancia is cleared and the locks are released.
        servicio.destroy();
        assertFalse(datos("estado", "{}").getBoolean("activo"));
        assertNull(RadioFondoService.instancia);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, locksWifi());
    }

    @Test
    public void bateriaPideIgnorarLaOptimizacionParaEstaApp() throws Exception {
        assertTrue(llamar("bateria", "{}").getBoolean("success"));
        Intent pedido = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.getAction());
        // The request targets this app through a package: URI.
        assertEquals("package:co.cynelio.app", pedido.getDataString());
    }

    @Test
    public void bateriaCaeAlAjusteGeneralYSinNingunoRechaza() throws Exception {
        // With activity checking on, an intent no activity resolves fails to start. bateria then
        // rejects, and after a resolver is added for the general settings screen, it succeeds with
        // that intent.
        shadowOf(app).checkActivities(true);
        JSONObject r = llamar("bateria", "{}");
        assertFalse(r.getBoolean("success"));
        assertEquals("No se pudo abrir la configuración de batería", r.getJSONObject("error").getString("message"));

        Intent general = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ResolveInfo ajustes = new ResolveInfo();
        ajustes.activityInfo = new ActivityInfo();
        ajustes.activityInfo.packageName = "com.android.settings";
        ajustes.activityInfo.name = "Ajustes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(general, ajustes);
        assertTrue(llamar("bateria", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void treintaMinutosSinRenovarElServicioSeApaga() throws Exception {
        datos("iniciar", "{}");
        RadioFondoService s = arrancar();
        // Exactly 30 minutes without renewal is enough to stop the service.
        esperar(30);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void cerrarLaAppDesdeRecientesApagaElServicio() throws Exception {
        datos("iniciar", "{}");
        RadioFondoService s = arrancar();
        // Called directly, as the system does when the task is swiped away.
        s.onTaskRemoved(new Intent());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void sinPrimerPlanoElServicioSeApagaYNoVuelve() throws Exception {
        datos("iniciar", "{}");
        Intent inicio = shadowOf(app).getNextStartedService();
        // Only created, so startForeground can be made to throw before the start command arrives.
        servicio = Robolectric.buildService(RadioFondoService.class, inicio).create();
        RadioFondoService s = servicio.get();
        shadowOf(s).setThrowInStartForeground(new IllegalStateException("sin permiso"));
        // When going foreground fails, the service returns START_NOT_STICKY, stops itself and
        // clears instancia, so estado reports it inactive.
        assertEquals(Service.START_NOT_STICKY, s.onStartCommand(inicio, 0, 1));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(datos("estado", "{}").getBoolean("activo"));
        assertNull(RadioFondoService.instancia);
    }

    private static String titulo(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
