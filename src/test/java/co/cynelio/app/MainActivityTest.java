/*
 * Checks that launching MainActivity builds a Capacitor bridge with the RadioFondo plugin
 * registered and its notification icon packaged; abrir is also the shared setup for
 * RadioFondoTest.
 */
package co.cynelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Builds MainActivity as the launcher does, with the WebView that a device has installed. */
    static Bridge abrir() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Registers a WebView package with Robolectric before the activity is built, so code that
        // reads the current WebView package during setup finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @Test
    public void elArranqueCreaElPuenteConRadioFondo() {
        Bridge bridge = abrir();
        assertTrue(bridge.getPlugin("RadioFondo").getInstance() instanceof RadioFondoPlugin);
        // The service's notification uses this drawable as its small icon, as RadioFondoTest
        // checks.
        assertEquals("ic_tracking",
                bridge.getContext().getResources().getResourceEntryName(R.drawable.ic_tracking));
    }
}
