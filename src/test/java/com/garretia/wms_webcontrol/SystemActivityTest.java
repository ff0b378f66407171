/*
 * Tests System_Activity, the launcher, through search, connection, firmware check and project
 * sync, using AppHost helpers to start a WebControlStub at a given address and launch the
 * activity. Each test drives the activity until tvStatusSystem shows a given string resource, then
 * checks the stored preferences, the enabled state of the fields or the next activity started. The
 * NSD test plays the network side through Robolectric's ShadowNsdManager. The sync test restarts
 * the process several times against one stub, changing the stub's rooms and version in between, to
 * see whether the app reads the project again.
 */
package com.garretia.wms_webcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;

/** Search, connect, handshake and sync, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest extends AppHost {

    /**
     * string is a resource id; its text is looked up on every poll and compared exactly with the
     * status view.
     */
    private static void waitForStatus(System_Activity activity, int string, long timeoutMs) {
        waitFor(() -> text(activity, R.id.tvStatusSystem).equals(activity.getString(string)), timeoutMs);
    }

    @Test
    public void connectsByHostName() throws Exception {
        startStub(PROJECT, "127.0.0.1");
        System_Activity activity = launch();

        waitForStatus(activity, R.string.webcontrol_gefunden, 5000);

        // Once connected, the address field is locked and the address is stored as the default for
        // later starts.
        assertFalse(activity.findViewById(R.id.txtIPAddressSystem).isEnabled());
        assertEquals("127.0.0.1", ProjectPreferences.getDefaultIPAdresse(app));
        // Closed before the password requests that follow the connect are due: they are dropped.
        closeApp();
        run(500);
    }

    @Test
    public void searchesByNsdWhenTheHostNameFails() throws Exception {
        // WEBCONTROL points at 127.0.0.1, where nothing listens; the network announces 127.0.0.3.
        startStub(PROJECT, "127.0.0.3");
        System_Activity activity = launch();
        // The shadow keeps the listeners the app registers, so the test can call them in place of
        // a real network.
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        // Waits up to 3 s for the app to start discovery for this service type.
        waitFor(() -> nsd.getDiscoveryListeners("_ipp._tcp") != null, 3000);

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("WebControl");
        found.setServiceType("_ipp._tcp");
        // run(50) gives the app time to react to the found service before the resolved answer is
        // delivered.
        nsd.getDiscoveryListeners("_ipp._tcp").get(0).onServiceFound(found);
        run(50);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("WebControl");
        resolved.setServiceType("_ipp._tcp");
        resolved.setHost(InetAddress.getByName("127.0.0.3"));
        nsd.getResolveListeners(resolved).get(0).onServiceResolved(resolved);

        waitForStatus(activity, R.string.webcontrol_gefunden, 3000);
        assertEquals("127.0.0.3", ProjectPreferences.getDefaultIPAdresse(app));
        // No Wi-Fi lock is still held once the search has ended.
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void withoutWebControlOffersTheAddressField() {
        // No startStub here, so nothing answers at the default address.
        System_Activity activity = launch();

        waitForStatus(activity, R.string.keine_verbindung_zum_webcontrol, 8000);

        // Once the address can be entered by hand, the field and the search button are both drawn
        // in garretia_red.
        int red = ContextCompat.getColor(activity, R.color.garretia_red);
        EditText field = activity.findViewById(R.id.txtIPAddressSystem);
        Button search = activity.findViewById(R.id.btnIPSearch);
        assertTrue(field.isEnabled() && search.isEnabled());
        assertEquals(red, field.getCurrentTextColor());
        assertEquals(red, search.getCurrentTextColor());
    }

    @Test
    public void typedAddressConnectsAndIsShownNextTime() throws Exception {
        System_Activity activity = launch();
        waitForStatus(activity, R.string.keine_verbindung_zum_webcontrol, 8000);
        EditText field = activity.findViewById(R.id.txtIPAddressSystem);

        // Only three parts: the format error is asserted right after the click, with no wait, so
        // this check runs before any connection attempt.
        field.setText("192.168.1");
        activity.findViewById(R.id.btnIPSearch).performClick();
        assertEquals(activity.getString(R.string.format_ip_adresse_falsch), text(activity, R.id.tvStatusSystem));

        // An address where nothing answers is reported as well, after the search has timed out.
        field.setText("127.0.0.5");
        activity.findViewById(R.id.btnIPSearch).performClick();
        waitForStatus(activity, R.string.keine_verbindung_zum_webcontrol, 3000);

        startStub(PROJECT, "127.0.0.4");
        field.setText("127.0.0.4");
        // The Done action of the keyboard starts the connection just as the button does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForStatus(activity, R.string.webcontrol_gefunden, 3000);
        assertFalse(field.isEnabled());

        System_Activity next = launch();
        // A new launch shows the last address that connected.
        assertEquals("127.0.0.4", text(next, R.id.txtIPAddressSystem));
    }

    @Test
    public void incompatibleFirmwareStopsOnThisScreen() throws Exception {
        // The replacement keeps the firmware at 11 characters, which the stub's constructor
        // requires.
        startStub(PROJECT.replace("WC.V 2.00.1", "WC.V 3.00.1"), "127.0.0.1");
        System_Activity activity = launch();

        waitFor(() -> activity.findViewById(R.id.tvFirmwareNichtKompatibel).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHilfeSystem).getVisibility());
        assertEquals("Firmware: WC.V 3.00.1", text(activity, R.id.tvFirmwareversion));

        waitFor(Protocol::isInfrastrukturLoaded, 5000);
        run(100);
        // The project is loaded, yet no activity was started: the incompatible firmware keeps the
        // app on this screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The WebControl ends the connection: the screen reports it.
        stub.close();
        waitForStatus(activity, R.string.keine_verbindung_zum_webcontrol, 3000);
    }

    @Test
    public void syncStoresRoomsAndReusesThemForTheSameProject() throws Exception {
        startStub(PROJECT, "127.0.0.1");
        System_Activity first = launch();
        // peek leaves the started intent in place, so getNextStartedActivity below can still read
        // its component.
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null, 10000);

        assertEquals(View.VISIBLE, first.findViewById(R.id.tvLadeProjekt).getVisibility());
        assertEquals(TabBarController_FragmentActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Expected project: 2 rooms; Wohnzimmer has 4 channels, the fourth a scene and the first a
        // Raffstore; room 1 has Fenster at index 2.
        assertEquals(2, Infrastruktur.getInstance().getRoomCount());
        Raum wohnzimmer = Infrastruktur.getInstance().getRaumAtIndex(0);
        assertEquals(4, wohnzimmer.getKanalCount());
        assertTrue(wohnzimmer.getKanalAtIndex(3).getIsSzene());
        assertEquals(Kanal.teBedientyp.RAFFSTORE, wohnzimmer.getKanalAtIndex(0).getBedientyp());
        assertEquals("Fenster", Infrastruktur.getInstance().getRaumAtIndex(1).getKanalAtIndex(2).getName());

        // Same version and EUI at the next start: the stored rooms are used, none is asked for.
        newProcess();
        // Had the app asked, it would now find no channels in room 1: the stub answers
        // KANAL_ABFRAGEN past the end of a room with an empty entry.
        stub.rooms.get(1).channels.clear();
        System_Activity second = launch();
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null, 10000);
        assertEquals(View.INVISIBLE, second.findViewById(R.id.tvLadeProjekt).getVisibility());
        // Still 4 channels: the rooms stored by the first run were used.
        assertEquals(4, Infrastruktur.getInstance().getRaumAtIndex(1).getKanalCount());

        // A new project version is read anew.
        newProcess();
        // The stub reports the version in two bytes of its PASSWORT_ABFRAGE answer, together with
        // the EUI, so 8 differs from the stored version.
        stub.version = 8;
        System_Activity third = launch();
        waitFor(() -> shadowOf(third).peekNextStartedActivity() != null, 10000);
        assertEquals(View.VISIBLE, third.findViewById(R.id.tvLadeProjekt).getVisibility());
        // 0 channels: this time the app read the cleared room from the stub.
        assertEquals(0, Infrastruktur.getInstance().getRaumAtIndex(1).getKanalCount());
    }

    @Test
    public void firstScreenShowsSearchVersionAndPrivacyPage() {
        System_Activity activity = launch();

        // Checked right after launch, while the search is still running.
        assertEquals(activity.getString(R.string.suche_webcontrol), text(activity, R.id.tvStatusSystem));
        assertFalse(activity.findViewById(R.id.txtIPAddressSystem).isEnabled());
        assertEquals("App: 2.2.0", text(activity, R.id.tvAppversionSystem));
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webViewDataPrivacy)).getLastLoadedUrl()
                .startsWith("file:///android_asset/data-privacy-statement/"));
    }
}
