/*
 * Encodes and decodes the framed integer-array protocol used to talk to a WebControl device, and
 * keeps the session state of that exchange in static fields. Outgoing requests are built by the
 * befehl...Request methods, which fill a payload and hand it to createCommand; that prepends a
 * header of command code, rolling counter and payload length. Incoming frames are checked by
 * isValidProtocol and then dispatched by handleProtocol. Its handlers either feed the
 * Infrastruktur singleton or overwrite the shared lastBefehlResponse. loadInfrastruktur drives the
 * room-then-channel enumeration from flags those handlers raise, so it has to be called again
 * after each handled response.
 */
package com.garretia.wms_webcontrol;

import com.garretia.wms_webcontrol.Protocol_Defs.*;

import java.util.Arrays;

/**
 * Every member is static, so all protocol state is shared by the whole process, and
 * initProtocolData is the only way to start a session over.
 */
public final class Protocol {

    /**
     * Set by every password response that reaches its handler; only initProtocolData sets it back
     * to false.
     */
    private static boolean b_passwortCorrect = false;
    /**
     * Marks that the first room request has been produced, so loadInfrastruktur does not resend
     * room 0 while waiting for its answer.
     */
    private static boolean b_loadingStarted = false;
    /**
     * Set when the enumeration ends, or when the first password response reports the stored
     * project version and EUI; loadInfrastruktur returns 0 once it is true.
     */
    private static boolean b_infrastrukturLoaded = false;
    /**
     * One-shot flags raised by the room and channel response handlers and cleared by the next
     * loadInfrastruktur call that acts on them.
     */
    private static boolean b_receivedRoomResponse = false;
    /**
     * The room being enumerated, taken from the last room response, paired with
     * i_receivedKanalindexRaum below. That is the channel index most recently requested in that
     * room, and loadInfrastruktur advances it itself rather than reading it from channel
     * responses.
     */
    private static int i_receivedRaumindex = 0;
    private static boolean b_receivedKanalResponse = false;
    private static int i_receivedKanalindexRaum = 0;
    private static boolean b_dataIdentical = false;
    /**
     * b_passwortResponseReceived stays true after the first password response, so
     * b_firstTimePasswortCorrect can only be raised while that first one is handled; the handler
     * clears it again before returning.
     */
    private static boolean b_passwortResponseReceived = false;
    private static boolean b_firstTimePasswortCorrect = false;
    /**
     * A single mutable record that the response handlers overwrite field by field. Fields a
     * handler does not touch keep values from earlier responses, so e_responseID tells which
     * fields are current.
     */
    private static LastBefehlResponse lastBefehlResponse = new LastBefehlResponse();

    private static int i_befehlszaehler = 0; //zaehler muss zwischen 0 und 0xFF liegen

    //Prevent object construction outside of this class
    private Protocol() {
    }

    /**
     * Resets all session state, including a fresh lastBefehlResponse. After this the next loading
     * run starts at room 0, the next password response counts as the first, and the next frame
     * counter is 0. References obtained earlier from getLastBefehlResponse keep pointing at the
     * old object.
     */
    public static void initProtocolData() {
        b_passwortCorrect = false;
        b_loadingStarted = false;
        b_infrastrukturLoaded = false;
        b_receivedRoomResponse = false;
        i_receivedRaumindex = 0;
        b_receivedKanalResponse = false;
        i_receivedKanalindexRaum = 0;
        b_dataIdentical = false;
        b_passwortResponseReceived = false;
        b_firstTimePasswortCorrect = false;
        lastBefehlResponse = new LastBefehlResponse();

        i_befehlszaehler = 0;
    }

    //////////////////////////////////////////////////////////////////////
    // ############################################################### //
    // #################### Output für WebControl #################### //
    // ############################################################### //
    //////////////////////////////////////////////////////////////////////

    private static boolean loadBefehlHeader(int[] ba_buffer, int i_payloadLength) {
        // Writes the header only when the payload length is between 1 and PAYLOADLENGTH_MAX;
        // otherwise the buffer is left untouched and false is returned. The counter is consumed
        // only on success, so a rejected length does not advance it.
        boolean b_result = true;

        if ((i_payloadLength > 0) && (i_payloadLength <= Protocol_Defs.PAYLOADLENGTH_MAX)) {
            //Befehls-Header mit parametrisierten Werten füllen
            ba_buffer[0] = Protocol_Defs.BEFEHLSCODE;
            ba_buffer[1] = getBefehlszaehler();
            ba_buffer[2] = i_payloadLength;
        } else {
            b_result = false;
        }

        return b_result;
    }

    /**
     * Copies the first i_payloadLength payload entries right after the header and returns the
     * total frame length, for example BEFEHLHEADER_LENGTH + 3 for a three-entry payload. A return
     * of 0 means the length was rejected and nothing was written. ba_buffer must hold the whole
     * frame, or the copy throws ArrayIndexOutOfBoundsException.
     */
    private static int createCommand(int[] ba_buffer, int[] ba_payload, int i_payloadLength) {
        int i_result = 0;
        int i_index = 0;

        boolean b_headerIsOK = loadBefehlHeader(ba_buffer, i_payloadLength);
        if (b_headerIsOK) {
            for (i_index = 0; i_index < i_payloadLength; ++i_index) {
                ba_buffer[Protocol_Defs.BEFEHLHEADER_LENGTH + i_index] = ba_payload[i_index];
            }
            i_result = Protocol_Defs.BEFEHLHEADER_LENGTH + i_payloadLength;
        }

        return i_result;
    }

    /**
     * Returns the counter for the next frame and advances it. After initProtocolData the sequence
     * is 0, 1, ..., BEFEHLSZAEHLER_MAX, and then 1, 2, ... again. When the stored value has
     * reached the maximum, that maximum is returned and the stored value restarts at 1, so 0
     * appears once per session. The method is public, so an outside call also consumes a value.
     */
    public static int getBefehlszaehler() {
        int i_zaehlerstand = 0;

        if (i_befehlszaehler >= Protocol_Defs.BEFEHLSZAEHLER_MAX) {
            i_befehlszaehler = 1;
            i_zaehlerstand = Protocol_Defs.BEFEHLSZAEHLER_MAX;
        } else {
            i_zaehlerstand = i_befehlszaehler;
            i_befehlszaehler++;
        }

        return i_zaehlerstand;
    }

    /**
     * Frames a room query whose two-entry payload is the command ID followed by the room index;
     * loadInfrastruktur uses it to step through rooms.
     */
    private static int befehlRaumAbfragenRequest(int i_raumindex, int[] ba_buffer) {
        RaumAbfragenRequest request = new RaumAbfragenRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_raumindex = i_raumindex;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_raumindex;

        return createCommand(ba_buffer, ba_payload, 2);
    }

    /**
     * Frames a channel query with payload ID, room index and channel index; loadInfrastruktur uses
     * it to walk the channels of one room.
     */
    private static int befehlKanalAbfragenRequest(int i_raumindex, int i_kanalindex, int[] ba_buffer) {
        KanalAbfragenRequest request = new KanalAbfragenRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_raumindex = i_raumindex;
        request.i_kanalindex = i_kanalindex;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_raumindex;
        ba_payload[2] = request.i_kanalindex;

        return createCommand(ba_buffer, ba_payload, 3);
    }

    /**
     * The eight payload entries are ID, room, channel, function code, then the four arguments in
     * order. The function code passes through teFunktionscode and is written back with getValue().
     * The other values are stored as given, so keeping them in byte range is up to the caller.
     */
    public static int befehlKanalbedienungRequest(int i_raumindex, int i_kanalindex, int i_funktionscode, int i_arg1, int i_arg2, int i_arg3, int i_arg4, int[] ba_buffer) {
        KanalbedienungRequest request = new KanalbedienungRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_raumindex = i_raumindex;
        request.i_kanalindex = i_kanalindex;
        request.e_funktionscode = teFunktionscode.fromValue(i_funktionscode);
        request.i_arg1 = i_arg1;
        request.i_arg2 = i_arg2;
        request.i_arg3 = i_arg3;
        request.i_arg4 = i_arg4;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_raumindex;
        ba_payload[2] = request.i_kanalindex;
        ba_payload[3] = request.e_funktionscode.getValue();
        ba_payload[4] = request.i_arg1;
        ba_payload[5] = request.i_arg2;
        ba_payload[6] = request.i_arg3;
        ba_payload[7] = request.i_arg4;

        return createCommand(ba_buffer, ba_payload, 8);
    }

    /**
     * Three-entry payload: ID, room index, channel index; the answer is handled as
     * POSITION_RESPONSE.
     */
    public static int befehlPositionRequest(int i_raumindex, int i_kanalindex, int[] ba_buffer) {
        PositionRequest request = new PositionRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_raumindex = i_raumindex;
        request.i_kanalindex = i_kanalindex;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_raumindex;
        ba_payload[2] = request.i_kanalindex;

        return createCommand(ba_buffer, ba_payload, 3);
    }

    /**
     * Each password character is stored as its UTF-16 code unit from charAt, with no charset
     * encoding. A password longer than PAYLOADLENGTH_MAX - 2 returns 0 and writes nothing. An
     * empty one still yields a frame with a two-entry payload, and a null one throws at length().
     * The client type sent is always APP.
     */
    public static int befehlPasswortAbfrageRequest(String s_passwort, int[] ba_buffer) {
        PasswortAbfrageRequest request = new PasswortAbfrageRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];
        int i_index = 0;
        int i_passwortLength = 0;
        int i_result = 0;

        i_passwortLength = s_passwort.length();

        // Befehl-ID und Client-Typ belegen 2 der 26 Payload-Bytes
        if (i_passwortLength <= Protocol_Defs.PAYLOADLENGTH_MAX - 2) {
            //Payload der Request mit parametrisierten Werten füllen
            request.e_clientTyp = teClientTyp.APP;
            request.s_passwort = s_passwort;

            //Payload in richtiges Format bringen
            ba_payload[0] = request.i_befehlID;
            ba_payload[1] = request.e_clientTyp.getValue();
            for (i_index = 0; i_index < i_passwortLength; ++i_index) {
                ba_payload[2 + i_index] = request.s_passwort.charAt(i_index);
            }

            i_result = createCommand(ba_buffer, ba_payload, 2 + i_passwortLength);
        }

        return i_result;
    }

    /**
     * Same layout, length limit and 0 return as the password query (ID, client type APP, one entry
     * per character). Only the command ID, taken from PasswortAendernRequest, differs.
     */
    public static int befehlAppPasswortAendernRequest(String s_passwort, int[] ba_buffer) {
        PasswortAendernRequest request = new PasswortAendernRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];
        int i_index = 0;
        int i_passwortLength = 0;
        int i_result = 0;

        i_passwortLength = s_passwort.length();

        // Befehl-ID und Client-Typ belegen 2 der 26 Payload-Bytes
        if (i_passwortLength <= Protocol_Defs.PAYLOADLENGTH_MAX - 2) {
            //Payload der Request mit parametrisierten Werten füllen
            request.e_clientTyp = teClientTyp.APP;
            request.s_passwort = s_passwort;

            //Payload in richtiges Format bringen
            ba_payload[0] = request.i_befehlID;
            ba_payload[1] = request.e_clientTyp.getValue();
            for (i_index = 0; i_index < i_passwortLength; ++i_index) {
                ba_payload[2 + i_index] = request.s_passwort.charAt(i_index);
            }

            i_result = createCommand(ba_buffer, ba_payload, 2 + i_passwortLength);
        }

        return i_result;
    }

    public static int befehlAutomatikRequest(boolean b_on, int[] ba_buffer) {
        AutomatikRequest request = new AutomatikRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.b_on = b_on;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        // Boolean.compareTo(false) gives 1 for true and 0 for false, so the switch is sent as 1 or
        // 0.
        ba_payload[1] = Boolean.valueOf(request.b_on).compareTo(false);

        return createCommand(ba_buffer, ba_payload, 2);
    }

    public static int befehlStatusAutomatikenRequest(int i_raumindex, int i_kanalindex, int[] ba_buffer) {
        StatusAutomatikenRequest request = new StatusAutomatikenRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_raumindex = i_raumindex;
        request.i_kanalindex = i_kanalindex;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_raumindex;
        ba_payload[2] = request.i_kanalindex;

        return createCommand(ba_buffer, ba_payload, 3);
    }

    /**
     * The payload order is ID, room, channel, then the wind, regen, sonne and daemmerung GW
     * values; befehlGrenzwerteResponse reads the same order back.
     */
    public static int befehlGrenzwerteRequest(int i_raumindex, int i_kanalindex, int i_windGW, int i_regenGW, int i_sonneGW, int i_daemmerungGW, int[] ba_buffer) {
        GrenzwerteRequest request = new GrenzwerteRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_raumindex = i_raumindex;
        request.i_kanalindex = i_kanalindex;
        request.i_windGW = i_windGW;
        request.i_regenGW = i_regenGW;
        request.i_sonneGW = i_sonneGW;
        request.i_daemmerungGW = i_daemmerungGW;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_raumindex;
        ba_payload[2] = request.i_kanalindex;
        ba_payload[3] = request.i_windGW;
        ba_payload[4] = request.i_regenGW;
        ba_payload[5] = request.i_sonneGW;
        ba_payload[6] = request.i_daemmerungGW;

        return createCommand(ba_buffer, ba_payload, 7);
    }

    /**
     * e_pollingBefehl must not be null, because its getValue() is written as the fourth payload
     * entry.
     */
    public static int befehlPollingRequest(int i_raumindex, int i_kanalindex, tePollingBefehl e_pollingBefehl, int[] ba_buffer) {
        PollingRequest request = new PollingRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_raumindex = i_raumindex;
        request.i_kanalindex = i_kanalindex;
        request.e_pollingBefehl = e_pollingBefehl;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_raumindex;
        ba_payload[2] = request.i_kanalindex;
        ba_payload[3] = request.e_pollingBefehl.getValue();

        return createCommand(ba_buffer, ba_payload, 4);
    }

    /**
     * The payload is only the command ID, so the frame length is the header length plus 1.
     */
    public static int befehlFirmwareRequest(int[] ba_buffer) {
        FirmwareRequest request = new FirmwareRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;

        return createCommand(ba_buffer, ba_payload, 1);
    }

    /**
     * The version goes out as three entries after the ID, in high, middle, low order.
     */
    public static int befehlAppVersionRequest(int i_versionHigh, int i_versionMiddle, int i_versionLow, int[] ba_buffer) {
        AppVersionRequest request = new AppVersionRequest();
        int[] ba_payload = new int[Protocol_Defs.PAYLOADLENGTH_MAX];

        //Payload der Request mit parametrisierten Werten füllen
        request.i_version[0] = i_versionHigh;
        request.i_version[1] = i_versionMiddle;
        request.i_version[2] = i_versionLow;

        //Payload in richtiges Format bringen
        ba_payload[0] = request.i_befehlID;
        ba_payload[1] = request.i_version[0];
        ba_payload[2] = request.i_version[1];
        ba_payload[3] = request.i_version[2];

        return createCommand(ba_buffer, ba_payload, 4);
    }

    //////////////////////////////////////////////////////////////////////
    // ############################################################### //
    // ##################### Input von WebControl #################### //
    // ############################################################### //
    //////////////////////////////////////////////////////////////////////

    public static int isValidProtocol(int[] ba_buffer, int i_bufferfill, int i_lastZaehler, int[] i_currentZaehler) {
        // Checks a received frame without consuming it and returns its total length (payload plus
        // header), or 0 if it fails. Besides the code and length checks, it rejects a frame whose
        // counter equals i_lastZaehler as a repeat, and an ID outside the open range between the
        // FIRST and LAST sentinels. The one-element array i_currentZaehler returns the counter to
        // remember: the frame's own counter if the frame is valid, else i_lastZaehler unchanged.
        WebControlBefehl befehl = new WebControlBefehl();
        int i_befehlID = 0;
        int i_result = 0;

        if ((i_bufferfill >= Protocol_Defs.BEFEHLLAENGE_MIN_BYTES) && (ba_buffer.length >= Protocol_Defs.BEFEHLLAENGE_MIN_BYTES)) {
            befehl.i_befehlscode = ba_buffer[0];
            befehl.i_zaehler = ba_buffer[1];
            befehl.i_payloadLength = ba_buffer[2];
            i_befehlID = ba_buffer[3];

            // The fit check uses i_bufferfill, not ba_buffer.length, so stale entries past the
            // filled part never count as payload. Example: 10 filled entries and a declared length
            // of 5 pass when 5 <= 10 - BEFEHLHEADER_LENGTH.
            if ((befehl.i_befehlscode == Protocol_Defs.BEFEHLSCODE) && (befehl.i_zaehler != i_lastZaehler) && (befehl.i_payloadLength >= Protocol_Defs.PAYLOADLENGTH_MIN) && (befehl.i_payloadLength <= Protocol_Defs.PAYLOADLENGTH_MAX) && (befehl.i_payloadLength <= (i_bufferfill - Protocol_Defs.BEFEHLHEADER_LENGTH)) && (i_befehlID > teBefehlID.FIRST.getValue()) && (i_befehlID < teBefehlID.LAST.getValue())) {
                i_result = befehl.i_payloadLength + Protocol_Defs.BEFEHLHEADER_LENGTH;
            }
        }

        if (i_result > 0) {
            i_currentZaehler[0] = befehl.i_zaehler;
        } else {
            i_currentZaehler[0] = i_lastZaehler;
        }

        return i_result;
    }

    /**
     * Decodes a frame starting at index 0, runs the handler for its command ID and returns that
     * ID. It returns null for a null or too short buffer, an ID that teBefehlID does not map, or a
     * payload below the type's minimum. IDs without a case, such as request IDs, are returned with
     * no side effect. Handlers get the payload with the ID at index 0, so their field offsets
     * start at 1.
     */
    public static teBefehlID handleProtocol(int[] ba_buffer) {
        WebControlBefehl befehl = new WebControlBefehl();
        teBefehlID result = null;
        int i_minPayloadLength = 0;

        if ((ba_buffer == null) || (ba_buffer.length < Protocol_Defs.BEFEHLLAENGE_MIN_BYTES)) {
            return null;
        }

        befehl.i_payloadLength = ba_buffer[2];
        // The copy runs to the end of the array, not to the declared length, so it may hold
        // trailing entries; the name-reading handlers use i_payloadLength to stop.
        befehl.i_payload = Arrays.copyOfRange(ba_buffer, Protocol_Defs.BEFEHLHEADER_LENGTH, ba_buffer.length);

        result = teBefehlID.fromValue(befehl.i_payload[0]);

        if (result == null) {
            return result;
        }

        i_minPayloadLength = getMinPayloadLength(result);
        // Both checks are needed. The declared length must reach the type's minimum, and the copy
        // must really hold max(declared, minimum) entries, because fixed handlers index up to
        // minimum - 1 and name loops run to the declared length. Example: a channel response
        // declaring 10 needs 10 copied entries and yields a four-character name.
        if ((befehl.i_payloadLength < i_minPayloadLength) || (befehl.i_payload.length < Math.max(befehl.i_payloadLength, i_minPayloadLength))) {
            return null;
        }

        switch (result) {
            case RAUM_ABFRAGEN_RESPONSE:
                befehlRaumAbfragenResponse(befehl.i_payload, befehl.i_payloadLength);
                break;

            case KANAL_ABFRAGEN_RESPONSE:
                befehlKanalAbfragenResponse(befehl.i_payload, befehl.i_payloadLength);
                break;

            case KANALBEDIENUNG_RESPONSE:
                befehlKanalbedienungResponse(befehl.i_payload);
                break;

            case POSITION_RESPONSE:
                befehlPositionResponse(befehl.i_payload);
                break;

            case PASSWORT_ABFRAGE_RESPONSE:
                befehlPasswortAbfrageResponse(befehl.i_payload);
                break;

            case STATUS_AUTOMATIKEN_RESPONSE:
                befehlStatusAutomatikenResponse(befehl.i_payload);
                break;

            case GRENZWERTE_RESPONSE:
                befehlGrenzwerteResponse(befehl.i_payload);
                break;

            case AUTOMATIK_RESPONSE:
                befehlAutomatikResponse(befehl.i_payload);
                break;

            case POLLING_RESPONSE:
                befehlPollingResponse(befehl.i_payload);
                break;

            case WMS_STACK_BUSY:
                befehlWMSStackBusy(befehl.i_payload);
                break;

            case ERROR_MESSAGE:
                befehlErrorMessage(befehl.i_payload);
                break;

            case FIRMWARE_RESPONSE:
                befehlFirmwareResponse(befehl.i_payload);
                break;

            case APP_VERSION_RESPONSE:
                befehlAppVersionResponse();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * For responses other than FIRMWARE_RESPONSE and the two name-carrying ones, the minimum is
     * one more than the highest payload index the handler reads. For example, POSITION_RESPONSE
     * reads indices 1 to 7, giving 8. For the room and channel responses it is the offset where
     * the name starts, so a name may be empty. The default 1 covers only the ID entry.
     */
    private static int getMinPayloadLength(teBefehlID e_befehlID) {
        switch (e_befehlID) {
            case RAUM_ABFRAGEN_RESPONSE:
                return 2;
            case KANAL_ABFRAGEN_RESPONSE:
                return 6;
            case KANALBEDIENUNG_RESPONSE:
                return 4;
            case POSITION_RESPONSE:
                return 8;
            case PASSWORT_ABFRAGE_RESPONSE:
                return 7;
            case STATUS_AUTOMATIKEN_RESPONSE:
                return 12;
            case GRENZWERTE_RESPONSE:
                return 7;
            case AUTOMATIK_RESPONSE:
                return 2;
            case POLLING_RESPONSE:
                return 5;
            case WMS_STACK_BUSY:
                return 3;
            case ERROR_MESSAGE:
                return 3;
            case FIRMWARE_RESPONSE:
                return 12;
            default:
                return 1;
        }
    }

    /**
     * Stores the room under its index in Infrastruktur and raises b_receivedRoomResponse for
     * loadInfrastruktur. It also resets the channel index, because enumeration of that room starts
     * at channel 0. The name is the entries from payload index 2 up to the declared length, each
     * cast to char. A declared length of 6 gives four characters; a length of 2 gives an empty
     * name, which ends the room enumeration.
     */
    private static void befehlRaumAbfragenResponse(int[] ba_buffer, int i_payloadLength) {
        RaumAbfragenResponse response = new RaumAbfragenResponse();
        char[] ca_name = new char[i_payloadLength - 2];
        int i_index = 0;
        int i_index_raum = 1;

        response.i_raumindex = ba_buffer[i_index_raum];
        i_receivedRaumindex = response.i_raumindex;
        i_receivedKanalindexRaum = 0;
        b_receivedRoomResponse = true;

        for (i_index = 0; i_index < ca_name.length; ++i_index) {
            ca_name[i_index] = (char) ba_buffer[2 + i_index];
        }

        response.s_name = new String(ca_name);

        Infrastruktur.getInstance().addRoomAtIndex(response.i_raumindex, response.s_name);
    }

    /**
     * Reads the szene flag, product type and bedientyp from indices 3 to 5 and the name from index
     * 6 up to the declared length. Unlike the room handler, it leaves i_receivedRaumindex and
     * i_receivedKanalindexRaum alone. loadInfrastruktur looks the channel up by the indices it
     * requested, not by the ones carried here.
     */
    private static void befehlKanalAbfragenResponse(int[] ba_buffer, int i_payloadLength) {
        KanalAbfragenResponse response = new KanalAbfragenResponse();
        char[] ca_name = new char[i_payloadLength - 6];
        int i_index = 0;

        response.i_raumindex = ba_buffer[1];
        response.i_kanalindex = ba_buffer[2];
        response.b_isSzene = (ba_buffer[3] != 0) ? true : false;
        response.i_produkttyp = ba_buffer[4];
        response.e_bedientyp = Kanal.teBedientyp.fromValue(ba_buffer[5]);

        b_receivedKanalResponse = true;

        for (i_index = 0; i_index < ca_name.length; ++i_index) {
            ca_name[i_index] = (char) ba_buffer[6 + i_index];
        }

        response.s_name = new String(ca_name);

        Infrastruktur.getInstance().addKanalToRaum(response.i_raumindex, response.i_kanalindex, response.s_name, response.b_isSzene, response.i_produkttyp, response.e_bedientyp);
    }

    /**
     * Only lastBefehlResponse changes: the room, the channel and the feedback entry at index 3.
     */
    private static void befehlKanalbedienungResponse(int[] ba_buffer) {
        KanalbedienungResponse response = new KanalbedienungResponse();

        response.i_raumindex = ba_buffer[1];
        response.i_kanalindex = ba_buffer[2];
        response.i_feedback = ba_buffer[3];

        lastBefehlResponse.e_responseID = teBefehlID.KANALBEDIENUNG_RESPONSE;
        lastBefehlResponse.i_raumindex = response.i_raumindex;
        lastBefehlResponse.i_kanalindex = response.i_kanalindex;
        lastBefehlResponse.i_feedback = response.i_feedback;
    }

    /**
     * Copies the fahrt flag, position, winkel and the two Volant positions from indices 3 to 7
     * into lastBefehlResponse.
     */
    private static void befehlPositionResponse(int[] ba_buffer) {
        PositionResponse response = new PositionResponse();

        response.i_raumindex = ba_buffer[1];
        response.i_kanalindex = ba_buffer[2];
        response.b_fahrt = (ba_buffer[3] != 0) ? true : false;
        response.i_position = ba_buffer[4];
        response.i_winkel = ba_buffer[5];
        response.i_positionVolant1 = ba_buffer[6];
        response.i_positionVolant2 = ba_buffer[7];

        lastBefehlResponse.e_responseID = teBefehlID.POSITION_RESPONSE;
        lastBefehlResponse.i_raumindex = response.i_raumindex;
        lastBefehlResponse.i_kanalindex = response.i_kanalindex;
        lastBefehlResponse.b_fahrt = response.b_fahrt;
        lastBefehlResponse.i_position = response.i_position;
        lastBefehlResponse.i_winkel = response.i_winkel;
        lastBefehlResponse.i_positionVolant1 = response.i_positionVolant1;
        lastBefehlResponse.i_positionVolant2 = response.i_positionVolant2;
    }

    /**
     * Index 1 is not read. The project version is a little-endian 16-bit value from indices 2 and
     * 3, and the EUI a little-endian 24-bit value from indices 4 to 6. For example, 0x34 then 0x12
     * give version 0x1234. The long casts keep the shifted EUI parts in long arithmetic.
     */
    private static void befehlPasswortAbfrageResponse(int[] ba_buffer) {
        PasswortAbfrageResponse response = new PasswortAbfrageResponse();

        response.i_projectVersion = ba_buffer[2] + (ba_buffer[3] << 8);

        response.l_euiWebControl = ba_buffer[4] + ((long) ba_buffer[5] << 8) + ((long) ba_buffer[6] << 16);

        // Receiving this response at all counts as password confirmation; no payload field is
        // checked for it.
        b_passwortCorrect = true;

        // Raised only while no earlier password response has been handled, and cleared again
        // below, so the comparison that follows can succeed at most once per session.
        if (!b_passwortResponseReceived) {
            b_firstTimePasswortCorrect = true;
        }

        // A match with the stored version and EUI marks the data identical and the infrastructure
        // as loaded, so loadInfrastruktur sends no room queries. Because b_passwortCorrect was
        // just set, the else branch runs in every other case, including all later responses, and
        // stores the received values.
        if (b_firstTimePasswortCorrect && (response.i_projectVersion == Infrastruktur.getInstance().getProjectVersion()) && (response.l_euiWebControl == Infrastruktur.getInstance().getEUIWebControl())) {
            b_dataIdentical = true;
            b_infrastrukturLoaded = true;
        } else if (b_passwortCorrect) {
            Infrastruktur.getInstance().setProjectVersion(response.i_projectVersion);
            Infrastruktur.getInstance().setEUIWebControl(response.l_euiWebControl);
        }

        b_passwortResponseReceived = true;
        b_firstTimePasswortCorrect = false;
    }

    /**
     * Each of wind, regen, sonne and daemmerung is a pair of Verf flag and GW value at indices 3
     * to 10, followed by the komfort flag at index 11; any nonzero flag entry reads as true.
     */
    private static void befehlStatusAutomatikenResponse(int[] ba_buffer) {
        StatusAutomatikenResponse response = new StatusAutomatikenResponse();

        response.i_raumindex = ba_buffer[1];
        response.i_kanalindex = ba_buffer[2];
        response.b_windVerf = (ba_buffer[3] != 0) ? true : false;
        response.i_windGW = ba_buffer[4];
        response.b_regenVerf = (ba_buffer[5] != 0) ? true : false;
        response.i_regenGW = ba_buffer[6];
        response.b_sonneVerf = (ba_buffer[7] != 0) ? true : false;
        response.i_sonneGW = ba_buffer[8];
        response.b_daemmerungVerf = (ba_buffer[9] != 0) ? true : false;
        response.i_daemmerungGW = ba_buffer[10];
        response.b_komfortOnOff = (ba_buffer[11] != 0) ? true : false;

        lastBefehlResponse.e_responseID = teBefehlID.STATUS_AUTOMATIKEN_RESPONSE;
        lastBefehlResponse.i_raumindex = response.i_raumindex;
        lastBefehlResponse.i_kanalindex = response.i_kanalindex;
        lastBefehlResponse.b_windVerf = response.b_windVerf;
        lastBefehlResponse.i_windGW = response.i_windGW;
        lastBefehlResponse.b_regenVerf = response.b_regenVerf;
        lastBefehlResponse.i_regenGW = response.i_regenGW;
        lastBefehlResponse.b_sonneVerf = response.b_sonneVerf;
        lastBefehlResponse.i_sonneGW = response.i_sonneGW;
        lastBefehlResponse.b_daemmerungVerf = response.b_daemmerungVerf;
        lastBefehlResponse.i_daemmerungGW = response.i_daemmerungGW;
        lastBefehlResponse.b_komfortOnOff = response.b_komfortOnOff;
    }

    private static void befehlGrenzwerteResponse(int[] ba_buffer) {
        GrenzwerteResponse response = new GrenzwerteResponse();

        response.i_raumindex = ba_buffer[1];
        response.i_kanalindex = ba_buffer[2];
        response.i_windGW = ba_buffer[3];
        response.i_regenGW = ba_buffer[4];
        response.i_sonneGW = ba_buffer[5];
        response.i_daemmerungGW = ba_buffer[6];

        lastBefehlResponse.e_responseID = teBefehlID.GRENZWERTE_RESPONSE;
        lastBefehlResponse.i_raumindex = response.i_raumindex;
        lastBefehlResponse.i_kanalindex = response.i_kanalindex;
        lastBefehlResponse.i_windGW = response.i_windGW;
        lastBefehlResponse.i_regenGW = response.i_regenGW;
        lastBefehlResponse.i_sonneGW = response.i_sonneGW;
        lastBefehlResponse.i_daemmerungGW = response.i_daemmerungGW;
    }

    /**
     * Any nonzero entry at index 1 counts as on, matching the 1/0 encoding used by
     * befehlAutomatikRequest.
     */
    private static void befehlAutomatikResponse(int[] ba_buffer) {
        AutomatikResponse response = new AutomatikResponse();

        response.b_on = (ba_buffer[1] != 0) ? true : false;

        lastBefehlResponse.e_responseID = teBefehlID.AUTOMATIK_RESPONSE;
        lastBefehlResponse.b_on = response.b_on;
    }

    /**
     * The polling command and the feedback are kept only as the constants their enums' fromValue
     * returns, not as raw values.
     */
    private static void befehlPollingResponse(int[] ba_buffer) {
        PollingResponse response = new PollingResponse();

        response.i_raumindex = ba_buffer[1];
        response.i_kanalindex = ba_buffer[2];
        response.e_pollingBefehl = tePollingBefehl.fromValue(ba_buffer[3]);
        response.e_feedback = teWMSStackFeedback.fromValue(ba_buffer[4]);

        lastBefehlResponse.e_responseID = teBefehlID.POLLING_RESPONSE;
        lastBefehlResponse.i_raumindex = response.i_raumindex;
        lastBefehlResponse.i_kanalindex = response.i_kanalindex;
        lastBefehlResponse.e_pollingBefehl = response.e_pollingBefehl;
        lastBefehlResponse.e_feedback = response.e_feedback;
    }

    /**
     * Unlike the other handlers, it builds no response object: the command ID at index 1 and the
     * feedback at index 2 go straight into lastBefehlResponse.
     */
    private static void befehlWMSStackBusy(int[] ba_buffer) {
        lastBefehlResponse.e_responseID = teBefehlID.WMS_STACK_BUSY;
        lastBefehlResponse.e_befehlID = teBefehlID.fromValue(ba_buffer[1]);
        lastBefehlResponse.e_feedback = teWMSStackFeedback.fromValue(ba_buffer[2]);
    }

    /**
     * Records which command ID the error refers to, and the error code as a teProtocolErrorCode.
     */
    private static void befehlErrorMessage(int[] ba_buffer) {
        ErrorMessage response = new ErrorMessage();

        response.e_befehlID = teBefehlID.fromValue(ba_buffer[1]);
        response.e_errorCode = teProtocolErrorCode.fromValue(ba_buffer[2]);

        lastBefehlResponse.e_responseID = teBefehlID.ERROR_MESSAGE;
        lastBefehlResponse.e_befehlID = response.e_befehlID;
        lastBefehlResponse.e_errorCode = response.e_errorCode;
    }

    private static void befehlAppVersionResponse() {
    }

    /**
     * Copies FIRMWARE_LENGTH entries starting right after the ID into lastBefehlResponse, through
     * an intermediate FirmwareResponse.
     */
    private static void befehlFirmwareResponse(int[] ba_buffer) {
        FirmwareResponse response = new FirmwareResponse();
        int i_index = 0;
        
        for (i_index = 0; i_index < Protocol_Defs.FIRMWARE_LENGTH; ++i_index) {
            response.i_firmware[i_index] = ba_buffer[i_index+1];
        }

        lastBefehlResponse.e_responseID = teBefehlID.FIRMWARE_RESPONSE;

        for (i_index = 0; i_index < Protocol_Defs.FIRMWARE_LENGTH; ++i_index) {
            lastBefehlResponse.i_firmware[i_index] = response.i_firmware[i_index];
        }
    }

    /**
     * Writes the next room or channel request into ba_buffer and returns its frame length. It
     * returns 0 when nothing is due: loading has finished, or a request is out and its answer has
     * not yet been handled. Call it after each handleProtocol; each response flag is consumed by
     * one call, and the room flag wins if both are set. Example: named channels 0 and 1 in room 0
     * give requests room 0, then channels (0,0), (0,1) and (0,2); an unnamed (0,2) moves on to
     * room 1.
     */
    public static int loadInfrastruktur(int[] ba_buffer) {
        int i_result = 0;
        Raum raum = null;
        Kanal kanal = null;

        if (!b_infrastrukturLoaded) {
            if (!b_receivedRoomResponse && !b_receivedKanalResponse && !b_loadingStarted) { //Erster Abruf wurde noch nicht getroffen
                // Reached once per session, because b_loadingStarted blocks a second room 0
                // request while its answer is outstanding.
                i_result = befehlRaumAbfragenRequest(0, ba_buffer);
                b_loadingStarted = true;
            } else {
                if (b_receivedRoomResponse) {
                    b_receivedRoomResponse = false;

                    raum = Infrastruktur.getInstance().getRaumAtIndex(i_receivedRaumindex);

                    // A missing or unnamed room is taken as the end of the room list.
                    if ((raum == null) || (raum.getName().isEmpty())) {
                        b_infrastrukturLoaded = true;
                    } else {
                        i_result = befehlKanalAbfragenRequest(i_receivedRaumindex, 0, ba_buffer);
                        i_receivedKanalindexRaum = 0;
                    }
                } else if (b_receivedKanalResponse) {
                    b_receivedKanalResponse = false;

                    // The room is found by the index from the last room response; that room was
                    // non-null when its first channel query was built.
                    kanal = Infrastruktur.getInstance().getRaumAtIndex(i_receivedRaumindex).getKanalAtIndex(i_receivedKanalindexRaum);

                    // Channels of a room end at INDEX_KANAL_RAUM_MAX or at the first missing or
                    // unnamed channel; rooms end at INDEX_RAUM_MAX.
                    if ((i_receivedKanalindexRaum == Infrastruktur.INDEX_KANAL_RAUM_MAX) || (kanal == null) || (kanal.getName().isEmpty())) {
                        if (i_receivedRaumindex < Infrastruktur.INDEX_RAUM_MAX) {
                            i_result = befehlRaumAbfragenRequest(i_receivedRaumindex + 1, ba_buffer);
                        } else {
                            b_infrastrukturLoaded = true;
                        }
                    } else {
                        i_result = befehlKanalAbfragenRequest(i_receivedRaumindex, i_receivedKanalindexRaum + 1, ba_buffer);
                        // Advanced together with the request just built, so the next channel
                        // response is looked up at this new index.
                        i_receivedKanalindexRaum++;
                    }
                }
            }
        }

        return i_result;
    }

    public static boolean isInfrastrukturLoaded() {
        return b_infrastrukturLoaded;
    }

    public static boolean isPasswortCorrect() {
        return b_passwortCorrect;
    }

    public static boolean isDataIdentical() {
        return b_dataIdentical;
    }

    public static boolean passwortResponseReceived() {
        return b_passwortResponseReceived;
    }

    /**
     * Returns the live shared object, not a copy: later responses change it in place, and
     * initProtocolData replaces it.
     */
    public static LastBefehlResponse getLastBefehlResponse() {
        return lastBefehlResponse;
    }
}
