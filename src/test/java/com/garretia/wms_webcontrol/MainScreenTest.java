/*
 * Drives the app's main screen end to end in Robolectric. Each test opens it through AppHost
 * against a WebControlStub holding a small project, clicks tabs, spinners, sliders and buttons,
 * then checks both the views and the stub's channel state. Static helpers find which drawable
 * resource a view shows, reach tab views by index, and wait on the send symbol's tag, which the
 * app sets to the drawable it shows. Some tests skip the network and broadcast answers straight to
 * the app as TCPClient_Service would. Tests change stub.answering, stub.taughtIn or channel fields
 * between steps, so the order of steps within each test matters.
 */
package com.garretia.wms_webcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen and the Bedienung tab against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHost {

    /**
     * Reads the drawable's resource id through the Robolectric shadow, so a picture is checked by
     * the resource it was created from, not by its pixels.
     */
    static int shownDrawable(TabBarController_FragmentActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Tabs are the tab bar's children in order: index 0 is Bedienung, 1 is the settings tab and 2
     * is the System tab, as the assertions in this class use them.
     */
    static View tab(TabBarController_FragmentActivity main, int index) {
        return ((LinearLayout) main.findViewById(R.id.tab_bar)).getChildAt(index);
    }

    static int tabIcon(TabBarController_FragmentActivity main, int index) {
        return shadowOf(((ImageView) tab(main, index).findViewById(R.id.ivTabBar)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until the position of the selected channel is shown (send symbol green). */
    static void waitForPosition(TabBarController_FragmentActivity main) {
        // The tag is checked for null before the cast, because unboxing a null tag would throw
        // instead of letting the wait go on.
        waitFor(() -> main.findViewById(R.id.ivWMSLedBedienung).getTag() != null
                && (Integer) main.findViewById(R.id.ivWMSLedBedienung).getTag() == R.drawable.sendesymbol_gruen, 8000);
    }

    /** Asserts that the button shows whole inside the window and its picture is not squeezed, so a user can tap it. */
    static void assertWhole(TabBarController_FragmentActivity main, int id) {
        ImageView button = main.findViewById(id);
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible, and a width of 0
        // means layout never gave the button a size.
        assertTrue(button.getWidth() > 0 && button.getGlobalVisibleRect(shown));
        // Comparing "WxH" strings checks both sizes at once and prints both on failure; a clipped
        // button has a smaller visible rectangle than its own size.
        assertEquals(button.getWidth() + "x" + button.getHeight(), shown.width() + "x" + shown.height());
        // The button must hold the picture's natural size plus its padding, or else the picture
        // gets scaled down.
        assertTrue(button.getWidth() >= button.getDrawable().getIntrinsicWidth() + button.getPaddingLeft() + button.getPaddingRight());
        assertTrue(button.getHeight() >= button.getDrawable().getIntrinsicHeight() + button.getPaddingTop() + button.getPaddingBottom());
    }

    static void select(TabBarController_FragmentActivity main, int spinner, int index) {
        ((Spinner) main.findViewById(spinner)).setSelection(index);
        // The 100 ms of looper and real time let the selection listener run and send its request.
        run(100);
    }

    @Test
    public void tabsSwitchLockAndShowTheBadge() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        ViewPager2 pager = main.findViewById(R.id.tab_content);

        // After the click, tab 1 is the current pager page and shows its active icon, while tab 0
        // falls back to its plain icon.
        tab(main, 1).performClick();
        run(100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.einstellungen_active, tabIcon(main, 1));
        assertEquals(R.drawable.bedienen, tabIcon(main, 0));
        tab(main, 2).performClick();
        run(100);
        assertEquals(2, pager.getCurrentItem());
        tab(main, 0).performClick();
        run(100);
        assertEquals(0, pager.getCurrentItem());

        // While a command runs all tabs are gray and a tap does nothing.
        stub.answering = false;
        // Because the stub no longer answers, Stop leaves a command pending, so the tabs stay
        // locked long enough to check them.
        main.findViewById(R.id.btnProductStop).performClick();
        run(50);
        assertEquals(R.drawable.system_disabled, tabIcon(main, 2));
        // The tap is ignored while the tabs are locked, so the pager stays on page 0.
        tab(main, 2).performClick();
        assertEquals(0, pager.getCurrentItem());

        // No answer after three resends: the wait ends and the System tab shows the badge.
        fastForward(() -> tab(main, 2).findViewById(R.id.tvBadge).getVisibility() == View.VISIBLE, 15000);
        // fastForward moved up to 15000 looper ms in 500 ms steps so the resend timeouts run out.
        // After that, Bedienung is active again and the room spinner is unlocked.
        assertEquals(View.VISIBLE, tab(main, 2).findViewById(R.id.tvBadge).getVisibility());
        assertEquals(R.drawable.bedienen_active, tabIcon(main, 0));
        assertTrue(main.findViewById(R.id.spinnerRaum).isEnabled());
        // A connect hides it again.
        stub.answering = true;
        // Pausing and resuming makes the app connect again, this time to an answering stub, and
        // that clears the badge.
        pauseAndResume(main);
        waitFor(() -> tab(main, 2).findViewById(R.id.tvBadge).getVisibility() == View.INVISIBLE, 5000);
    }

    @Test
    public void settingsTabIsInertWithoutProducts() throws Exception {
        // This project's only channel is a scene, so there is no product. The settings tab
        // therefore shows its disabled icon and ignores taps.
        startStub(String.join("\n", "version 1", "eui 5", "firmware WC.V 2.00.1", "room Flur", "channel Szene | szene"), "127.0.0.1");
        TabBarController_FragmentActivity main = openMainScreen();

        assertEquals(R.drawable.einstellungen_disabled, tabIcon(main, 1));
        tab(main, 1).performClick();
        run(100);
        assertEquals(0, ((ViewPager2) main.findViewById(R.id.tab_content)).getCurrentItem());
    }

    @Test
    public void spinnersListRoomsAndChannelsAndRememberTheChoice() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        Spinner rooms = main.findViewById(R.id.spinnerRaum);
        Spinner channels = main.findViewById(R.id.spinnerKanal);
        // PROJECT has two rooms. Wohnzimmer is selected first and has four channels, the scene
        // included.
        assertEquals(2, rooms.getCount());
        assertEquals("Kueche", rooms.getItemAtPosition(1));
        assertEquals(4, channels.getCount());

        // Selecting Kueche reloads the channel spinner with that room's four channels and selects
        // the first one, Licht.
        select(main, R.id.spinnerRaum, 1);
        assertEquals(4, channels.getCount());
        assertEquals("Licht", channels.getSelectedItem());
        select(main, R.id.spinnerKanal, 1);
        // Waiting for the position makes sure the choice of Dimmer has been taken up before the
        // app is closed.
        waitForPosition(main);

        // openMainScreen reuses the running stub, and launch closes the app first. So the
        // Kueche/Dimmer selection checked next must come from what the app kept across the
        // restart.
        TabBarController_FragmentActivity next = openMainScreen();
        run(200);
        assertEquals("Kueche", ((Spinner) next.findViewById(R.id.spinnerRaum)).getSelectedItem());
        assertEquals("Dimmer", ((Spinner) next.findViewById(R.id.spinnerKanal)).getSelectedItem());
    }

    @Test
    public void positionIsReadAndDrawnForTheProductType() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);

        // Raffstore: position 100 of 200 and tilt 127 (0 degrees)
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutProduktbedienung).getVisibility());
        // Position 100 in the 0..200 range shows as 50%, and tilt 127 is the zero point, shown as
        // 0°.
        assertEquals("50%", text(main, R.id.tvPositionWert));
        assertEquals("0°", text(main, R.id.tvNeigungWert));
        assertEquals(ContextCompat.getColor(main, R.color.text_color), ((TextView) main.findViewById(R.id.tvPositionWert)).getCurrentTextColor());
        // The front picture shows the position as a step, and the side picture shows the tilt.
        assertEquals(R.drawable.raffstore_frontal_5, shownDrawable(main, R.id.ivProduktRechts));
        assertEquals(R.drawable.raffstore_seitlich_4, shownDrawable(main, R.id.ivProduktLinks));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.seekBarPositionVolant).getVisibility());

        // Markise with volant: position and volant sliders, no tilt
        select(main, R.id.spinnerKanal, 1);
        // The Markise values 40 and 60 are shown halved: position 20% and volant 30%. Waiting on
        // the volant text makes sure the new channel's answer has arrived.
        waitFor(() -> text(main, R.id.tvPositionVolantWert).equals("30%"), 8000);
        assertEquals("20%", text(main, R.id.tvPositionWert));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.seekBarNeigung).getVisibility());
        assertEquals(R.drawable.markise_2, shownDrawable(main, R.id.ivProduktRechts));

        // A product on the move is asked again until it stands.
        stub.channel(0, 1).moveTo(180, 255, 255, System.currentTimeMillis());
        // The stub starts moving Markise toward 180 (90%). Switching away and back makes the app
        // read its position while it is still moving.
        select(main, R.id.spinnerKanal, 0);
        select(main, R.id.spinnerKanal, 1);
        // Both conditions must hold together: the target value is shown and the activity indicator
        // is hidden again.
        waitFor(() -> text(main, R.id.tvPositionWert).equals("90%") && main.findViewById(R.id.activityIndicatorBedienung).getVisibility() == View.INVISIBLE, 8000);
    }

    @Test
    public void playSendsTheSlidersAndShowsTheNewState() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);

        ((SeekBar) main.findViewById(R.id.seekBarPosition)).setProgress(20);
        ((SeekBar) main.findViewById(R.id.seekBarNeigung)).setProgress(20);
        // Slider 20 sends position 40, the percent doubled. Tilt slider 20 sends 67: 20 − 80 =
        // −60°, shifted by 127.
        main.findViewById(R.id.btnProductPlay).performClick();
        run(50);
        // While the command runs, the room spinner is disabled and the Bedienung tab shows its
        // disabled icon.
        assertFalse(main.findViewById(R.id.spinnerRaum).isEnabled());
        assertEquals(R.drawable.bedienen_disabled, tabIcon(main, 0));

        waitFor(() -> main.findViewById(R.id.spinnerRaum).isEnabled(), 5000);
        // After the command, the feedback icons match the Raffstore's sun 5 and wind 3 from
        // PROJECT, while rain 0 stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivSonneBedienung).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivWindBedienung).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivRegenBedienung).getVisibility());
        assertEquals(40, stub.channel(0, 0).position);
        assertEquals(67, stub.channel(0, 0).tilt);

        // A later read shows the new state: 40 of 200 is 20%, and 67 is −60°.
        waitFor(() -> text(main, R.id.tvPositionWert).equals("20%") && text(main, R.id.tvNeigungWert).equals("-60°"), 8000);

        // Ein and Aus switch a light.
        select(main, R.id.spinnerRaum, 1);
        waitForPosition(main);
        // The light channel Licht shows Ein and Aus buttons, and assertWhole checks that both fit
        // inside the window.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnProductEin).getVisibility());
        assertWhole(main, R.id.btnProductEin);
        assertWhole(main, R.id.btnProductAus);
        main.findViewById(R.id.btnProductEin).performClick();
        // Ein sets the stub's position to 200 and Aus sets it to 0. Each wait also waits for the
        // unlock, so the next click is not ignored.
        waitFor(() -> stub.channel(1, 0).position == 200 && main.findViewById(R.id.spinnerRaum).isEnabled(), 5000);
        main.findViewById(R.id.btnProductAus).performClick();
        waitFor(() -> stub.channel(1, 0).position == 0 && main.findViewById(R.id.spinnerRaum).isEnabled(), 5000);
    }

    @Test
    public void scenesAreRecordedAfterConfirmationAndPlayed() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        // Channel 3 is the scene Abendszene, so the scene buttons replace the product buttons and
        // the slider.
        select(main, R.id.spinnerKanal, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSzenePlay).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnProductPlay).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.seekBarPosition).getVisibility());
        assertWhole(main, R.id.btnSzenePlay);
        assertWhole(main, R.id.btnSzeneRecord);

        main.findViewById(R.id.btnSzeneRecord).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling the confirmation closes the dialog and sends nothing, so the stub holds no
        // scene.
        dialog.findViewById(R.id.btnTwoButtonDialogNegative).performClick();
        run(500);
        assertFalse(dialog.isShowing());
        assertNull(stub.channel(0, 3).scene);

        main.findViewById(R.id.btnSzeneRecord).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTwoButtonDialogPositive).performClick();
        // Confirming sends the record command, and the stub then holds a scene for the channel.
        waitFor(() -> main.findViewById(R.id.spinnerRaum).isEnabled() && stub.channel(0, 3).scene != null, 5000);

        stub.channel(0, 0).position = 0;
        main.findViewById(R.id.btnSzenePlay).performClick();
        waitFor(() -> main.findViewById(R.id.spinnerRaum).isEnabled(), 5000);
        // Playing the scene brings the Raffstore back to position 100, the value it had when the
        // scene was recorded, even though the stub had set it to 0 directly.
        assertEquals(100, stub.channel(0, 0).position);
    }

    @Test
    public void errorsEndTheWait() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);

        // A busy radio stack: the request is sent again.
        stub.channel(0, 0).position = 20;
        // A BUSY stack answer for POSITION_REQUEST makes the app send the request again. The
        // stub's position, set to 20 beforehand, then shows as 10%.
        app.sendBroadcast(answer(Protocol_Defs.teBefehlID.WMS_STACK_BUSY)
                .putExtra(TCPClient_Service.BEFEHL_ID, Protocol_Defs.teBefehlID.POSITION_REQUEST.getValue())
                .putExtra(TCPClient_Service.WMS_STACK_STATUS, Protocol_Defs.teWMSStackFeedback.BUSY.getValue()));
        waitFor(() -> text(main, R.id.tvPositionWert).equals("10%"), 5000);

        // A channel that does not answer: polling TIMEOUT turns the send symbol red.
        select(main, R.id.spinnerRaum, 1);
        // Kueche channel 2 is Fenster, marked silent in PROJECT, so its position request gets no
        // answer and polling ends in TIMEOUT.
        select(main, R.id.spinnerKanal, 2);
        waitFor(() -> Integer.valueOf(R.drawable.sendesymbol_rot).equals(main.findViewById(R.id.ivWMSLedBedienung).getTag()), 8000);
        assertTrue(main.findViewById(R.id.spinnerRaum).isEnabled());

        // Not taught in: the one-button dialog, and OK unlocks.
        stub.taughtIn = false;
        // With taughtIn false, the app shows the one-button dialog, and the room spinner stays
        // locked until the dialog closes.
        main.findViewById(R.id.btnProductStop).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.webcontrol_noch_nicht_eingelert), ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
        assertFalse(main.findViewById(R.id.spinnerRaum).isEnabled());
        dialog.findViewById(R.id.btnOneButtonDialog).performClick();
        assertTrue(main.findViewById(R.id.spinnerRaum).isEnabled());
        // The back key unlocks too.
        main.findViewById(R.id.btnProductStop).performClick();
        // The new dialog is told apart from the first by identity, because getLatestDialog keeps
        // returning the old one until the next appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        // The back key on the dialog unlocks the screen just as OK does.
        ShadowDialog.getLatestDialog().onBackPressed();
        run(50);
        assertTrue(main.findViewById(R.id.spinnerRaum).isEnabled());
    }

    /** A position answer for room 0, channel 0 (Raffstore) as the service broadcasts it. */
    private void positionAnswer(int position, int winkel) {
        // Sends the broadcast straight to the app without going through the stub, then run(20)
        // lets the receiver draw the result.
        app.sendBroadcast(answer(Protocol_Defs.teBefehlID.POSITION_RESPONSE)
                .putExtra(TCPClient_Service.RAUMINDEX, 0).putExtra(TCPClient_Service.KANALINDEX, 0)
                .putExtra(TCPClient_Service.POSITION, position).putExtra(TCPClient_Service.WINKEL, winkel));
        run(20);
    }

    @Test
    public void raffstorePicturesStepAtTheirBoundsAndTiltIsClamped() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        // Position bounds for the front picture: 10 still shows the frame picture and 12 the first
        // slat step, while 190 shows step 9 and 192 shows step 10.
        int[][] positions = {{10, R.drawable.raffstore_frontal_rahmen}, {12, R.drawable.raffstore_frontal_1},
                {190, R.drawable.raffstore_frontal_9}, {192, R.drawable.raffstore_frontal_10}};
        for (int[] step : positions) {
            positionAnswer(step[0], 127);
            assertEquals("position " + step[0], step[1], shownDrawable(main, R.id.ivProduktRechts));
        }
        // Tilt is given in degrees and sent as degrees plus 127. Each pair marks both sides of a
        // picture boundary; for example, −70 shows picture 7 and −69 shows picture 6.
        int[][] tilts = {{-70, R.drawable.raffstore_seitlich_7}, {-69, R.drawable.raffstore_seitlich_6},
                {-45, R.drawable.raffstore_seitlich_6}, {-44, R.drawable.raffstore_seitlich_5},
                {15, R.drawable.raffstore_seitlich_4}, {16, R.drawable.raffstore_seitlich_3},
                {70, R.drawable.raffstore_seitlich_2}, {71, R.drawable.raffstore_seitlich_1}};
        for (int[] step : tilts) {
            positionAnswer(100, step[0] + 127);
            assertEquals("tilt " + step[0], step[1], shownDrawable(main, R.id.ivProduktLinks));
        }

        // 95° is clamped to 80°, the slider's top value of 160, and −90° is clamped to −80°,
        // progress 0. The slider thus spans −80..80 with 80 as its middle.
        positionAnswer(100, 127 + 95);
        assertEquals("80°", text(main, R.id.tvNeigungWert));
        assertEquals(160, ((SeekBar) main.findViewById(R.id.seekBarNeigung)).getProgress());
        positionAnswer(100, 127 - 90);
        assertEquals("-80°", text(main, R.id.tvNeigungWert));
        assertEquals(0, ((SeekBar) main.findViewById(R.id.seekBarNeigung)).getProgress());
    }

    @Test
    public void feedbackIconsFollowTheirBits() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);

        // Sets bits 2, 3 and 5: 4 + 8 + 32 = 44.
        app.sendBroadcast(answer(Protocol_Defs.teBefehlID.KANALBEDIENUNG_RESPONSE)
                .putExtra(TCPClient_Service.RAUMINDEX, 0).putExtra(TCPClient_Service.KANALINDEX, 0)
                .putExtra(TCPClient_Service.FEEDBACK, (1 << 2) | (1 << 3) | (1 << 5)));
        run(20);
        // With these bits, sun and wind are hidden while rain and dusk are shown.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivSonneBedienung).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivWindBedienung).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivRegenBedienung).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivDaemmerungBedienung).getVisibility());
        // After 2000 ms the rain icon is hidden again, even though no new feedback arrived.
        run(2000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivRegenBedienung).getVisibility());
    }

    @Test
    public void playEncodesTheSlidersPerBedientyp() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);

        // Volantmarkise: position and volant doubled, tilt unused (255)
        select(main, R.id.spinnerKanal, 1);
        // Waiting for volant 30% makes sure the Markise's read has finished before the sliders are
        // set.
        waitFor(() -> text(main, R.id.tvPositionVolantWert).equals("30%"), 8000);
        ((SeekBar) main.findViewById(R.id.seekBarPosition)).setProgress(35);
        ((SeekBar) main.findViewById(R.id.seekBarPositionVolant)).setProgress(70);
        main.findViewById(R.id.btnProductPlay).performClick();
        // Sliders 35 and 70 arrive doubled, as 70 and 140. The Markise's tilt is sent as 255, the
        // unused value.
        waitFor(() -> stub.channel(0, 1).volant == 140, 5000);
        assertEquals(70, stub.channel(0, 1).position);
        assertEquals(255, stub.channel(0, 1).tilt);

        // Licht2 (dimmer): the position alone
        waitFor(() -> main.findViewById(R.id.spinnerRaum).isEnabled(), 5000);
        // Kueche channel 1 is Dimmer: its position 120 shows as 60%, and its label reads
        // Helligkeit instead of Position.
        select(main, R.id.spinnerRaum, 1);
        select(main, R.id.spinnerKanal, 1);
        waitFor(() -> text(main, R.id.tvPositionWert).equals("60%"), 8000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvHelligkeit).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tvPosition).getVisibility());
        ((SeekBar) main.findViewById(R.id.seekBarPosition)).setProgress(75);
        main.findViewById(R.id.btnProductPlay).performClick();
        // Slider 75 arrives as 150, and volant is sent as 255.
        waitFor(() -> stub.channel(1, 1).position == 150, 5000);
        assertEquals(255, stub.channel(1, 1).volant);
    }

    @Test
    public void unknownProductTypesFallBackToTheStandardTypeOfTheirBedientyp() throws Exception {
        // Of the Bedientyp values checked here, VOLANTMARKISE, LICHT2 and LICHT3 map to a product
        // type, while LICHT1 and TOTMANN give INVALID.
        assertEquals(Kanal.teProdukttyp.MARKISE_1_VOLANT, Kanal.getStandardProdukttypForBedientyp(Kanal.teBedientyp.VOLANTMARKISE));
        assertEquals(Kanal.teProdukttyp.LICHT_DIMMEN, Kanal.getStandardProdukttypForBedientyp(Kanal.teBedientyp.LICHT2));
        assertEquals(Kanal.teProdukttyp.LICHT_SCHALTEN, Kanal.getStandardProdukttypForBedientyp(Kanal.teBedientyp.LICHT3));
        assertEquals(Kanal.teProdukttyp.INVALID, Kanal.getStandardProdukttypForBedientyp(Kanal.teBedientyp.LICHT1));
        assertEquals(Kanal.teProdukttyp.INVALID, Kanal.getStandardProdukttypForBedientyp(Kanal.teBedientyp.TOTMANN));

        // Product type 30 is past LAST: the Rollladen picture of its Bedientyp is shown.
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        select(main, R.id.spinnerRaum, 1);
        // Kueche channel 3 is Neuheit, with product type 30 and Bedientyp 3. Its position 60 shows
        // as 30%.
        select(main, R.id.spinnerKanal, 3);
        waitFor(() -> text(main, R.id.tvPositionWert).equals("30%"), 8000);
        // The middle picture is taken from the Rollladen series that belongs to its Bedientyp.
        assertEquals(R.drawable.rolladen_3, shownDrawable(main, R.id.ivProduktMitte));
    }

    @Test
    public void aResultStaysTwoSecondsBeforeTheNextRequestShows() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        View led = main.findViewById(R.id.ivWMSLedBedienung);

        // With answers switched off, the request after the channel change stays pending, so only
        // the last result's display time decides the symbol.
        stub.answering = false;
        select(main, R.id.spinnerKanal, 2);
        run(1000);
        // 1000 ms later the green result of the last read is still shown. By 2500 ms it has been
        // replaced.
        assertEquals(R.drawable.sendesymbol_gruen, led.getTag());
        run(1500);
        assertNotEquals(R.drawable.sendesymbol_gruen, led.getTag());
    }

    @Test
    public void failedConnectionCheckOnResumeRestartsAtTheLauncher() throws Exception {
        TabBarController_FragmentActivity main = openMainScreen();
        waitForPosition(main);
        // Stopping the stub's HTTP server makes the connection check on resume fail.
        stub.http.stop(0);
        // The app ends its process after asking for the restart; the guard stops that exit.
        SecurityManager exitGuard = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Throwing from checkExit turns System.exit into a SecurityException that this
                // test can catch.
                throw new SecurityException("exit " + status);
            }

            // The empty check allows every other permission, including the reset to null in the
            // finally block.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        };
        System.setSecurityManager(exitGuard);
        try {
            pauseAndResume(main);
            // The condition never holds, so the loop runs until the exit throws. If no exit comes,
            // fail throws an AssertionError, which the catch does not take.
            waitFor(() -> false, 3000);
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The restart the app asked for names System_Activity, the activity launch starts.
        assertEquals(System_Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The ended process takes its connection along before the stand-in closes.
        closeApp();
    }
}
