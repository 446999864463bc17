package co.cynelio.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Puente con las herramientas del teléfono para el radio.
 *
 * Este plugin solo arranca/para el servicio de primer plano que mantiene vivo
 * el radio y abre la ventana del sistema para poder usarlo sin restricciones
 * de batería.
 */
@CapacitorPlugin(name = "RadioFondo")
public class RadioFondoPlugin extends Plugin {

    /** ¿La app está excluida de la optimización de batería? */
    private boolean sinRestriccion() {
        // Any failure while asking the system counts as restricted, so estado never throws.
        try {
            PowerManager pm = (PowerManager)
                    getContext().getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    private JSObject estadoActual(boolean activo) {
        JSObject r = new JSObject();
        r.put("activo", activo);
        r.put("sinRestriccion", sinRestriccion());
        return r;
    }

    @PluginMethod
    public void estado(PluginCall call) {
        // Reads the service's own flag, which is set after it enters the foreground and cleared in
        // onDestroy.
        call.resolve(estadoActual(RadioFondoService.activo));
    }

    @PluginMethod
    public void iniciar(PluginCall call) {
        String titulo = call.getString("titulo", "Radio activo");
        String texto = call.getString("texto", "");
        try {
            // A running instance is renewed in place instead of receiving another start command;
            // one destroyed since it was read here gets a start command like no instance at all.
            RadioFondoService svc = RadioFondoService.instancia;
            if (svc != null && svc.renovar(titulo, texto)) {
                // Ya corre: solo se renovó su contador (el radio sigue sonando).
            } else {
                Intent intent = new Intent(getContext(), RadioFondoService.class);
                intent.putExtra(RadioFondoService.EXTRA_TITULO, titulo);
                intent.putExtra(RadioFondoService.EXTRA_TEXTO, texto);
                // The service must call startForeground soon after this, which onStartCommand does
                // first.
                ContextCompat.startForegroundService(getContext(), intent);
            }
            // Reports active once the start request is sent; later estado calls reflect the
            // service's real state.
            call.resolve(estadoActual(true));
        } catch (Exception e) {
            call.reject("No se pudo encender el radio en segundo plano: " + e.getMessage());
        }
    }

    @PluginMethod
    public void detener(PluginCall call) {
        try {
            // Stopping a service that is not running is harmless, so errors are ignored and the
            // call always resolves inactive.
            getContext().stopService(new Intent(getContext(), RadioFondoService.class));
        } catch (Exception ignored) {
        }
        call.resolve(estadoActual(false));
    }

    /**
     * Abre la ventana del sistema para que permita a la app funcionar sin
     * restricción de batería. Si el sistema bloquea esa ventanita, se abre el
     * ajuste general.
     */
    @PluginMethod
    public void bateria(PluginCall call) {
        try {
            // The package URI targets this app in the system dialog. NEW_TASK lets the launch work
            // from a non-activity context.
            Intent i = new Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            // Ventanita bloqueada: ir al ajuste general.
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ex) {
                call.reject("No se pudo abrir la configuración de batería");
                return;
            }
        }
        // Reached when either screen opened; it says nothing about what the user chose.
        call.resolve();
    }
}
