/*
 * Checks the protocol layer without any UI: building request frames and the command counter,
 * validating and parsing received frames, the room/channel scan driven by loadInfrastruktur and
 * handleProtocol, Infrastruktur's limits on added rooms and channels, and storage through
 * ProjectPreferences. Protocol and Infrastruktur keep static state across calls, so each test
 * starts from AppHost.newProcess. Within a test, the order of calls is the scenario itself.
 */
package com.garretia.wms_webcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules beneath connect and sync: frames, parsing, the scan, Infrastruktur and its storage. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    /**
     * The shared singleton every test reads. newProcess resets its contents before each test.
     */
    private final Infrastruktur infrastruktur = Infrastruktur.getInstance();

    @Before
    public void newSession() {
        // Clears rooms, version and EUI and resets Protocol's data, as a new process would have
        // them.
        AppHost.newProcess();
    }

    /** A received frame: 144, counter, payload length, payload. */
    private static int[] frame(int... payload) {
        // Builds a received frame with the fixed counter 7, so the validation checks can compare
        // against it.
        int[] frame = new int[payload.length + 3];
        frame[0] = 144;
        frame[1] = 7;
        frame[2] = payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }

    /**
     * Puts each character of the name after the head bytes as one value, then wraps the result in
     * a frame.
     */
    private static int[] named(int[] head, String name) {
        int[] payload = Arrays.copyOf(head, head.length + name.length());
        for (int i = 0; i < name.length(); i++) {
            payload[head.length + i] = name.charAt(i);
        }
        return frame(payload);
    }

    @Test
    public void framesCarryHeaderCounterAndLengthLimits() {
        int[] buffer = new int[29];
        // The firmware request is 3 header bytes plus one ID byte, carrying counter 0 in a new
        // session.
        assertEquals(4, Protocol.befehlFirmwareRequest(buffer));
        assertArrayEquals(new int[]{144, 0, 1, 65}, Arrays.copyOf(buffer, 4));

        // The counter runs to 254, then starts again at 1.
        for (int i = 1; i < 253; i++) {
            // These 252 calls leave the counter where the next call returns 253.
            Protocol.getBefehlszaehler();
        }
        assertEquals(253, Protocol.getBefehlszaehler());
        assertEquals(254, Protocol.getBefehlszaehler());
        assertEquals(1, Protocol.getBefehlszaehler());

        // Passwords: 24 characters fill the 26-byte payload, 25 are refused.
        assertEquals(29, Protocol.befehlPasswortAbfrageRequest("123456789012345678901234", buffer));
        int[] untouched = buffer.clone();
        assertEquals(0, Protocol.befehlAppPasswortAendernRequest("1234567890123456789012345", buffer));
        assertArrayEquals(untouched, buffer);

        // A request carries the request ID, not that of its response.
        assertEquals(7, Protocol.befehlAppVersionRequest(2, 2, 0, buffer));
        assertEquals(Protocol_Defs.teBefehlID.APP_VERSION_REQUEST.getValue(), buffer[3]);
    }

    @Test
    public void receivedFramesAreCheckedBeforeUse() {
        int[] counter = new int[1];
        int[] position = frame(36, 0, 0, 0, 100, 127, 255, 255);

        // The frame is 11 ints long. With last counter 6 it is accepted: its length is returned
        // and counter[0] takes its counter, 7.
        assertEquals(11, Protocol.isValidProtocol(position, 11, 6, counter));
        assertEquals(7, counter[0]);
        // the same counter twice: a repeat, dropped
        assertEquals(0, Protocol.isValidProtocol(position, 11, 7, counter));
        assertEquals(7, counter[0]);
        // not all of the declared payload received yet
        assertEquals(0, Protocol.isValidProtocol(position, 10, 6, counter));
        // payload length 0 and 27, a wrong start byte, an ID outside FIRST..LAST
        assertEquals(0, Protocol.isValidProtocol(new int[]{144, 1, 0, 36, 0}, 5, 6, counter));
        // A declared payload length of 0 is refused, and so is 27.
        assertEquals(0, Protocol.isValidProtocol(frame(new int[27]), 30, 6, counter));
        // 145 in place of 144 fails the start-byte check.
        assertEquals(0, Protocol.isValidProtocol(new int[]{145, 1, 1, 65}, 4, 6, counter));
        assertEquals(0, Protocol.isValidProtocol(frame(73), 4, 6, counter));
    }

    @Test
    public void responsesShorterThanTheirFieldsAreDroppedAndNumbersAreLittleEndian() {
        // Two frames give null: a position frame one byte short, and a frame that declares 8
        // payload bytes but carries 3. A bare ID 74 frame gives null too.
        assertNull(Protocol.handleProtocol(frame(36, 0, 0, 0, 100, 127, 255)));
        assertNull(Protocol.handleProtocol(new int[]{144, 1, 8, 36, 0, 0}));
        assertNull(Protocol.handleProtocol(frame(74)));

        assertEquals(Protocol_Defs.teBefehlID.PASSWORT_ABFRAGE_RESPONSE,
                Protocol.handleProtocol(frame(40, 1, 0x34, 0x12, 0x01, 0x02, 0x03)));
        assertEquals(0x1234, infrastruktur.getProjectVersion());
        assertEquals(0x030201, infrastruktur.getEUIWebControl());
        assertTrue(Protocol.isPasswortCorrect());

        // The same version and EUI in the first answer of a session: the stored rooms are kept.
        Protocol.initProtocolData();
        // After the session is reinitialized, the same answer matches the stored version and EUI,
        // so the rooms count as identical and loaded.
        Protocol.handleProtocol(frame(40, 1, 0x34, 0x12, 0x01, 0x02, 0x03));
        assertTrue(Protocol.isDataIdentical() && Protocol.isInfrastrukturLoaded());
    }

    @Test
    public void scanAsksRoomThenItsChannelsUntilAnEmptyName() {
        int[] buffer = new int[29];
        // The first request asks for room 0 in 5 bytes (ID 3, index 0). A second call while that
        // answer is pending sends nothing and returns 0.
        assertEquals(5, Protocol.loadInfrastruktur(buffer));
        assertArrayEquals(new int[]{3, 0}, Arrays.copyOfRange(buffer, 3, 5));
        assertEquals(0, Protocol.loadInfrastruktur(buffer));

        Protocol.handleProtocol(named(new int[]{4, 0}, "Bad"));
        // The room answer moves the scan on to channel 0 of room 0 with ID 13, in 6 bytes.
        assertEquals(6, Protocol.loadInfrastruktur(buffer));
        assertArrayEquals(new int[]{13, 0, 0}, Arrays.copyOfRange(buffer, 3, 6));
        Protocol.handleProtocol(named(new int[]{14, 0, 0, 0, 2, 3}, "Rollo"));
        Protocol.loadInfrastruktur(buffer);
        assertArrayEquals(new int[]{13, 0, 1}, Arrays.copyOfRange(buffer, 3, 6));
        // an empty channel name ends the room: the next room is asked for
        Protocol.handleProtocol(frame(14, 0, 1, 0, 255, 255));
        Protocol.loadInfrastruktur(buffer);
        assertArrayEquals(new int[]{3, 1}, Arrays.copyOfRange(buffer, 3, 5));
        // an empty room name ends the scan
        Protocol.handleProtocol(frame(4, 1));
        assertEquals(0, Protocol.loadInfrastruktur(buffer));
        assertTrue(Protocol.isInfrastrukturLoaded());
        // Only Bad was added, and its channel's Bedientyp byte 3 became ROLLLADEN.
        assertEquals(1, infrastruktur.getRoomCount());
        assertEquals("Rollo", infrastruktur.getRaumAtIndex(0).getKanalAtIndex(0).getName());
        assertEquals(Kanal.teBedientyp.ROLLLADEN, infrastruktur.getRaumAtIndex(0).getKanalAtIndex(0).getBedientyp());
    }

    @Test
    public void scanEndsARoomAfterTenChannels() {
        int[] buffer = new int[29];
        Protocol.loadInfrastruktur(buffer);
        Protocol.handleProtocol(named(new int[]{4, 0}, "Halle"));
        // After 10 answered channels, the eleventh request asks for room 1 instead of channel 10.
        for (int channel = 0; channel < 10; channel++) {
            Protocol.loadInfrastruktur(buffer);
            assertArrayEquals(new int[]{13, 0, channel}, Arrays.copyOfRange(buffer, 3, 6));
            Protocol.handleProtocol(named(new int[]{14, 0, channel, 0, 2, 3}, "K" + channel));
        }
        Protocol.loadInfrastruktur(buffer);
        assertArrayEquals(new int[]{3, 1}, Arrays.copyOfRange(buffer, 3, 5));
    }

    @Test
    public void roomsAndChannelsAreOnlyAppendedWithinTheirLimits() {
        // Three room additions are refused: index 1 without a room 0, an empty name, and a
        // 21-character name.
        infrastruktur.addRoomAtIndex(1, "Zu weit");
        infrastruktur.addRoomAtIndex(0, "");
        infrastruktur.addRoomAtIndex(0, "Einundzwanzig Zeichen");
        assertEquals(0, infrastruktur.getRoomCount());
        infrastruktur.addRoomAtIndex(0, "Bad");
        assertEquals(1, infrastruktur.getRoomCount());

        // Three channel additions are refused: an index that leaves a gap, a null Bedientyp, and
        // an empty name.
        infrastruktur.addKanalToRaum(0, 1, "Luecke", false, 2, Kanal.teBedientyp.ROLLLADEN);
        infrastruktur.addKanalToRaum(0, 0, "Ohne Typ", false, 2, null);
        infrastruktur.addKanalToRaum(0, 0, "", false, 2, Kanal.teBedientyp.ROLLLADEN);
        assertEquals(0, infrastruktur.getRaumAtIndex(0).getKanalCount());
        infrastruktur.addKanalToRaum(0, 0, "Rollo", false, 2, Kanal.teBedientyp.ROLLLADEN);
        assertEquals(1, infrastruktur.getRaumAtIndex(0).getKanalCount());
        // A room index past the end returns null.
        assertNull(infrastruktur.getRaumAtIndex(1));
    }

    @Test
    public void preferencesStoreAndLoadTheRoomsVersionAndEui() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Loading with nothing stored leaves no rooms and keeps the EUI that newProcess set.
        ProjectPreferences.loadInfrastrukturFromPreferences(context);
        assertEquals(0, infrastruktur.getRoomCount());
        assertEquals(16777215L, infrastruktur.getEUIWebControl());

        infrastruktur.addRoomAtIndex(0, "Bad");
        infrastruktur.addKanalToRaum(0, 0, "Szene", true, 255, Kanal.teBedientyp.INVALID);
        infrastruktur.addKanalToRaum(0, 1, "Licht", false, 16, Kanal.teBedientyp.LICHT3);
        infrastruktur.setProjectVersion(9);
        infrastruktur.setEUIWebControl(0x123456);
        ProjectPreferences.storeInfrastrukturToPreferences(context);

        // newSession clears the static state, so the values checked next can only come from the
        // preferences.
        newSession();
        ProjectPreferences.loadInfrastrukturFromPreferences(context);
        assertEquals(1, infrastruktur.getRoomCount());
        Raum bad = infrastruktur.getRaumAtIndex(0);
        assertTrue(bad.getKanalAtIndex(0).getIsSzene());
        assertEquals(16, bad.getKanalAtIndex(1).getProdukttyp());
        assertEquals(Kanal.teBedientyp.LICHT3, bad.getKanalAtIndex(1).getBedientyp());
        assertEquals(9, infrastruktur.getProjectVersion());
        assertEquals(0x123456, infrastruktur.getEUIWebControl());
    }
}
