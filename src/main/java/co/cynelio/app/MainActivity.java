package co.cynelio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * registerPlugin must come before super.onCreate, because the bridge is built there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrar el plugin propio para que Capacitor lo vea.
        registerPlugin(RadioFondoPlugin.class);

        super.onCreate(savedInstanceState);
    }
}
