/*
 * Checks that NetworkManager passes network changes to the subscriber methods of a registered
 * observer, filtered by each method's netType. Each test first builds the main activity, because
 * the app's start has to initialise the library before registerObserver is called. The test then
 * changes the active network through Robolectric's shadow of ConnectivityManager and idles the
 * main looper so the callbacks run. After each test the observer is unregistered and the ARouter
 * singleton is destroyed.
 */
package io.library.android.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.ui.MaterialMainActivity;

import io.library.android.net.annoation.NetStateListen;
import io.library.android.net.annoation.NetStateSubscribe;
import io.library.android.net.type.NetType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * An observer that records every call as "<subscriber> <type>" in heard, so a test can compare
     * the calls with a list.
     */
    @NetStateListen
    static class Watcher {
        final List<String> heard = new ArrayList<>();

        /**
         * Has no netType, so the test expects it to hear every change, including WIFI. It is
         * private, so it has to be reached by reflection.
         */
        @NetStateSubscribe
        private void onAnyNetwork(NetType type) {
            heard.add("any " + type);
        }

        /**
         * The test expects this method to hear NONE when the network goes away, but not WIFI.
         */
        @NetStateSubscribe(netType = NetType.MOBILE)
        void onMobileOnly(NetType type) {
            heard.add("mobile " + type);
        }
    }

    private ConnectivityManager cm;
    private Network network;
    private final Watcher watcher = new Watcher();

    @Before
    public void startApp() {
        // the app's start (BaseAppLifecyclesImpl) initialises the library with the Application
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetwork();
        NetworkManager.getDefault().registerObserver(watcher);
    }

    @After
    public void reset() {
        NetworkManager.getDefault().unregisterObserver(watcher);
        ARouter.getInstance().destroy();
    }

    @Test
    public void subscribersHearTheNetworkGoingAndWifiComingAsTheirTypeAllows() {
        // Wifi capabilities with internet are attached to the active network, so the manager sees
        // WIFI when the network comes back.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, wifi);

        shadowOf(cm).setDefaultNetworkActive(false);
        // The callbacks are posted to the main looper, so they only run when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Sorting makes the check independent of the order in which the two subscribers are
        // called.
        watcher.heard.sort(null);
        assertEquals(List.of("any NONE", "mobile NONE"), watcher.heard);

        watcher.heard.clear();
        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only onAnyNetwork hears WIFI; the MOBILE filter of onMobileOnly drops it.
        assertEquals(List.of("any WIFI"), watcher.heard);
    }

    @Test
    public void anUnregisteredObserverHearsNothing() {
        NetworkManager.getDefault().unregisterObserver(watcher);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(), watcher.heard);
    }
}
