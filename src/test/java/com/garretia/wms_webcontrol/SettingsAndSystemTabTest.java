/*
 * Tests the Einstellungen and System tabs of the main screen against a WebControlStub served by
 * AppHost, whose unshown helpers open the screen, wait on conditions and run the looper. Settings
 * tests open tab 1 after Bedienung has its position, then check what the app shows and what the
 * stub's state holds once a request has made the round trip. Some tests change the stub's fields
 * (automatik, taughtIn, answering, its HTTP listener) to trigger the app's error paths. The last
 * test broadcasts a status answer straight to the app so it can use values the stub would reject.
 */
package com.garretia.wms_webcontrol;

import static com.garretia.wms_webcontrol.MainScreenTest.shownDrawable;
import static com.garretia.wms_webcontrol.MainScreenTest.tab;
import static com.garretia.wms_webcontrol.MainScreenTest.waitForPosition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.WebControlStub;

/** The Einstellungen and System tabs against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSystemTabTest extends AppHost {

    /**
     * findViewById is generic, so the SeekBar type is inferred from the return type; an id of
     * another view type fails with a ClassCastException here.
     */
    private static SeekBar slider(TabBarController_FragmentActivity main, int id) {
        return main.findViewById(id);
    }

    /** Opens Einstellungen for the channel selected in Bedienung and waits for its status. */
    private TabBarController_FragmentActivity openSettings() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        // Tab index 1 is Einstellungen and index 2 is System, as the other tests use them.
        tab(main, 1).performClick();
        // The null check comes first because the settings views exist only once the tab switch has
        // taken effect; an empty status text means the automatics status has not arrived yet.
        // Waits up to 8 s.
        waitFor(() -> main.findViewById(R.id.tvStatusAutomatiken) != null
                && !text(main, R.id.tvStatusAutomatiken).isEmpty(), 8000);
        return main;
    }

    @Test
    public void statusOfTheAutomaticsIsShown() throws Exception {
        TabBarController_FragmentActivity main = openSettings();

        // Room 0, channel 0 of the served project; the later test reads the same channel as
        // stub.channel(0, 0).
        assertEquals("Wohnzimmer", text(main, R.id.tvRaumname));
        assertEquals("Raffstore", text(main, R.id.tvKanalname));
        assertEquals(main.getString(R.string.ein), text(main, R.id.tvStatusAutomatiken));
        assertEquals(3, slider(main, R.id.seekBarWind).getProgress());
        assertEquals(5, slider(main, R.id.seekBarSonne).getProgress());
        assertEquals(2, slider(main, R.id.seekBarDaemmerung).getProgress());
        assertTrue(slider(main, R.id.seekBarWind).isEnabled());
        assertTrue(slider(main, R.id.seekBarRegen).isEnabled());
        assertTrue(slider(main, R.id.seekBarSonne).isEnabled());
        // The Regen slider is enabled while its feedback reads aus: whether an automatic exists
        // and whether it is active are shown separately.
        assertEquals(main.getString(R.string.aus), text(main, R.id.tvRegenFeedback));
        assertTrue(main.findViewById(R.id.tvRegenFeedback).isShown());
        assertTrue(main.findViewById(R.id.seekBarSonne).isShown());
    }

    @Test
    public void releasingASliderSendsAllFourThresholds() throws Exception {
        TabBarController_FragmentActivity main = openSettings();
        SeekBar sonne = slider(main, R.id.seekBarSonne);

        sonne.setProgress(8);
        slider(main, R.id.seekBarRegen).setProgress(4);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to act
        // as the finger leaving the thumb, which is what sends the thresholds.
        shadowOf(sonne).getOnSeekBarChangeListener().onStopTrackingTouch(sonne);
        run(50);
        // The slider stays locked while the request is pending and is enabled again when it
        // completes, which is the next wait.
        assertFalse(sonne.isEnabled());

        waitFor(() -> sonne.isEnabled(), 5000);
        WebControlStub.Channel raffstore = stub.channel(0, 0);
        assertEquals(8, raffstore.limit[WebControlStub.SONNE]);
        assertEquals(4, raffstore.limit[WebControlStub.REGEN]);
        // Only Sonne and Regen were moved, yet the stub's storeLimits writes every received value
        // into each limit that is not 255, so Wind still reading 3 shows the unchanged threshold
        // was sent along.
        assertEquals(3, raffstore.limit[WebControlStub.WIND]);
        // The stub's feedback sets the Regen bit for any limit from 1 to 9, whatever the global
        // switch, so Regen 4 turns the feedback to ein.
        assertEquals(main.getString(R.string.ein), text(main, R.id.tvRegenFeedback));
        assertEquals(8, sonne.getProgress());
    }

    @Test
    public void automaticsSwitchShowsGreenOrRedAndReadsTheStatusAgain() throws Exception {
        TabBarController_FragmentActivity main = openSettings();

        main.findViewById(R.id.btnAutomatikAus).performClick();
        waitFor(() -> main.findViewById(R.id.ivSonneEinstellungen).getVisibility() == View.VISIBLE, 5000);
        // The stub sets automatik from the first byte of the AUTOMATIK request, so false means the
        // app sent the off value.
        assertFalse(stub.automatik);
        assertEquals(R.drawable.sonnenautomatik_rot, shownDrawable(main, R.id.ivSonneEinstellungen));
        assertEquals(R.drawable.daemmerungsautomatik_rot, shownDrawable(main, R.id.ivDaemmerungEinstellungen));
        // The status text turns to aus only after the status is read again, later than the icons.
        waitFor(() -> text(main, R.id.tvStatusAutomatiken).equals(main.getString(R.string.aus)), 5000);

        main.findViewById(R.id.btnAutomatikEin).performClick();
        waitFor(() -> text(main, R.id.tvStatusAutomatiken).equals(main.getString(R.string.ein)), 5000);
        assertTrue(stub.automatik);
        assertEquals(R.drawable.sonnenautomatik_gruen, shownDrawable(main, R.id.ivSonneEinstellungen));
        // After 2100 ms the icon is hidden again, so it shows for less than that.
        run(2100);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivSonneEinstellungen).getVisibility());

        // Not taught in: the one-button dialog, and the back key unlocks as OK does.
        stub.taughtIn = false;
        // With taughtIn false, the stub's radioError answers every radio request, AUTOMATIK
        // included, with E_PANID_INVALID.
        main.findViewById(R.id.btnAutomatikAus).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        // Both switch buttons stay locked while the dialog is open.
        assertFalse(main.findViewById(R.id.btnAutomatikEin).isEnabled());
        ShadowDialog.getLatestDialog().onBackPressed();
        run(50);
        assertTrue(main.findViewById(R.id.btnAutomatikEin).isEnabled());
    }

    @Test
    public void systemTabShowsAddressVersionPrivacyPageAndProblems() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        // Stops only the stub's HTTP listener on port 80; the TCP connection stays up, which leads
        // to the connection-problems text and the badge on the System tab.
        stub.http.stop(0);

        tab(main, 2).performClick();
        waitFor(() -> main.findViewById(R.id.tvIPnfoSystem2) != null
                && main.findViewById(R.id.tvIPnfoSystem2).getVisibility() == View.VISIBLE, 5000);
        assertEquals("127.0.0.1", ((EditText) main.findViewById(R.id.txtIPAddressSystem2)).getText().toString());
        assertEquals("App: 2.2.0", text(main, R.id.tvAppversionSystem2));
        assertTrue(shadowOf((WebView) main.findViewById(R.id.tab_content).findViewById(R.id.webViewDataPrivacy))
                .getLastLoadedUrl().startsWith("file:///android_asset/data-privacy-statement/"));
        assertEquals(main.getString(R.string.verbindungsprobleme_webcontrol), text(main, R.id.tvIPnfoSystem2));
        assertEquals(View.VISIBLE, tab(main, 2).findViewById(R.id.tvBadge).getVisibility());

        // A request left without an answer shows the general notice.
        stub.answering = false;
        // Leaving the tab and coming back makes the System tab send a request again; with
        // answering false the stub reads it and sends nothing.
        tab(main, 0).performClick();
        run(50);
        tab(main, 2).performClick();
        run(500);
        // Waits up to 15 s for the unanswered request to end in the general notice.
        fastForward(() -> main.findViewById(R.id.tvIPnfoSystem2) != null && text(main, R.id.tvIPnfoSystem2).equals(main.getString(R.string.es_ist_ein_problem_aufgetreten)), 15000);
        assertEquals(main.getString(R.string.es_ist_ein_problem_aufgetreten), text(main, R.id.tvIPnfoSystem2));
    }

    @Test
    public void thresholdsAboveNineShowAsNineAnd255AsNotPresent() throws Exception {
        TabBarController_FragmentActivity main = openSettings();

        // Sent as a broadcast, not through the stub, because the stub's storeLimits rejects values
        // above 9. Wind 12 is expected as 9. Regen has its present flag true but value 255, and it
        // is expected at 0 and disabled, so 255 overrides the flag. Sonne 12 with the flag true
        // gives 9 and stays enabled.
        app.sendBroadcast(answer(Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_RESPONSE)
                .putExtra(TCPClient_Service.RAUMINDEX, 0).putExtra(TCPClient_Service.KANALINDEX, 0)
                .putExtra(TCPClient_Service.WIND_GW, 12)
                .putExtra(TCPClient_Service.REGEN_VERF, true).putExtra(TCPClient_Service.REGEN_GW, 255)
                .putExtra(TCPClient_Service.SONNE_VERF, true).putExtra(TCPClient_Service.SONNE_GW, 12)
                .putExtra(TCPClient_Service.DAEMMERUNG_VERF, true).putExtra(TCPClient_Service.DAEMMERUNG_GW, 255));
        // Gives the receiver time to apply the answer before the asserts.
        run(20);

        assertEquals(9, slider(main, R.id.seekBarWind).getProgress());
        assertEquals(9, slider(main, R.id.seekBarSonne).getProgress());
        assertTrue(slider(main, R.id.seekBarSonne).isEnabled());
        assertEquals(0, slider(main, R.id.seekBarRegen).getProgress());
        assertFalse(slider(main, R.id.seekBarRegen).isEnabled());
        assertEquals(main.getString(R.string.aus), text(main, R.id.tvRegenFeedback));
        assertEquals(0, slider(main, R.id.seekBarDaemmerung).getProgress());
        assertFalse(slider(main, R.id.seekBarDaemmerung).isEnabled());
    }
}
