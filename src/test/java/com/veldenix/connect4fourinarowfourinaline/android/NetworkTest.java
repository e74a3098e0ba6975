/*
 * Switches the phone's connectivity off and on and checks what the game sees. Observers registered
 * through the service bridge receive availability changes, each no more often than the spacing it
 * gave. AndroidLauncher.isNetworkAvailable answers from the running observer, or from the system
 * once that observer is stopped in the background.
 */
package com.veldenix.connect4fourinarowfourinaline.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ads.ServiceManager;
import app.constants.AppBridge;
import com.veldenix.shared.corebridge.NetConnectionObserverInfo;
import device.Phone;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone's connectivity as the game's observers and its network checks see it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NetworkTest {

    @Test
    public void observersHearChangesAtMostAsOftenAsTheyAsked() {
        Phone phone = Phone.launch(null);
        try {
            // As the online dialog (every change) and the lobby (spaced out) register.
            List<Boolean> dialog = new CopyOnWriteArrayList<>();
            List<Boolean> lobby = new CopyOnWriteArrayList<>();
            AppBridge bridge = ServiceManager.getInstance().serviceApi;
            bridge.registerNetworkObserver(new NetConnectionObserverInfo<>("dialog", false, 0, dialog::add));
            // Both observers first receive the current state, true. The dialog, with spacing 0,
            // then hears every change. The lobby, with 60, hears the drop to false but not the
            // quick return to true.
            bridge.registerNetworkObserver(new NetConnectionObserverInfo<>("lobby", false, 60, lobby::add));
            phone.waitSeconds(0.3);
            phone.network(false);
            phone.network(true);
            phone.waitSeconds(0.3);
            assertEquals(List.of(true, false, true), dialog);
            assertEquals(List.of(true, false), lobby);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void availabilityComesFromTheObserverOrElseFromTheConnectivityManager() {
        Phone phone = Phone.launch(null);
        try {
            AndroidLauncher launcher = (AndroidLauncher) phone.activity();
            phone.network(false);
            assertFalse(launcher.isNetworkAvailable());
            // In the background the observer is stopped; its last answer no longer counts.
            phone.home();
            phone.network(true);
            // If the stopped observer's last answer, false, still counted, this would fail.
            assertTrue(launcher.isNetworkAvailable());
        } finally {
            phone.stop();
        }
    }
}
