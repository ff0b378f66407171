/*
 * Bound Android service that keeps one TCP connection to the WEBCONTROL device on port 50000 and
 * turns its traffic into app-wide broadcasts. connectWithServer starts a connect thread. If the
 * name cannot be reached in time, a one-time Bonjour search supplies an address through a
 * registered receiver, and timers bound both waits. Once connected, a receive thread hands each
 * read to handleReceivedData, which splits it into frames through Protocol, broadcasts their
 * values and then drives infrastructure loading. Outgoing commands are hex-encoded, written from
 * short-lived threads and resent after a main-looper timeout until a valid frame arrives. The
 * socket, reader and writer are shared fields that several threads set, test and clear.
 */
package com.garretia.wms_webcontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Results of connecting, sending and receiving reach clients as broadcasts that carry the ACTION_
 * constants and the extra keys declared below.
 */
public class TCPClient_Service extends Service{

    /**
     * The same binder is returned for every bind, so all bound clients share this one service
     * instance and its single connection.
     */
    private final IBinder localTCPClientBinder = new LocalTCPClientBinder();

    // Server Daten:
    private Socket clientSocket = null;
    /**
     * Both wrap the socket streams in ISO-8859-1, so each byte maps to one char from 0 to 255 and
     * back. disconnectFromServer nulls them, which also ends the receive loop.
     */
    private BufferedReader receiveBuffer = null;
    private BufferedWriter sendBuffer = null;

        // Erzeuge Binder:
        public class LocalTCPClientBinder extends Binder {
            /**
             * Gives a bound client direct access to this service instance, so it can call the
             * connect and send methods.
             */
            public TCPClient_Service getService(){
                return TCPClient_Service.this;
            }
        }

    /**
     * Cleared after the first call to hostnameNotFound, so Bonjour discovery is started at most
     * once per service instance.
     */
    private boolean b_firstConnectionError = true;

    /**
     * Created only when discovery starts in hostnameNotFound. Its resolved addresses arrive
     * through bonjourClientBroadcastReceiver, which calls connectWithServer.
     */
    private BonjourClient bonjourClient = null;
    private BroadcastReceiver bonjourClientBroadcastReceiver = null;
        /**
         * Sent after a successful connect and after a passing HTTP check in
         * validateSocketConnection. ACTION_CONNECTION_FAILED covers the failing forms of both, and
         * also the end of a Bonjour search that found nothing usable in time.
         */
        public static final String ACTION_CONNECTED = "TCPClientConnected";
        public static final String ACTION_CONNECTION_FAILED = "TCPClientConnectionFailed";

    /**
     * Every handled response goes out under this action. The RESPONSE_ID extra holds the
     * teBefehlID value and decides which of the keys below are filled.
     */
    public static final String ACTION_DATA_RECEIVED = "TCPClientReceivedAction";
        /**
         * Keys for the extras of ACTION_DATA_RECEIVED; each response type in handleReceivedData
         * fills only its own subset of them.
         */
        public static final String BEFEHL_ID = "TCPClientBefehlID";
        public static final String RESPONSE_ID = "TCPClientResponseID";
        public static final String POS_VOL_1 = "TCPClientPosVol_1";
        public static final String POS_VOL_2 = "TCPClientPosVol_2";
        public static final String RAUMINDEX = "TCPClientRaumindex";
        public static final String KANALINDEX = "TCPClientKanalindex";
        public static final String POLLING_BEFEHL = "TCPClientPollingBefehl";
        public static final String ERROR_CODE = "TCPClientErrorCode";
        public static final String FEEDBACK = "TCPClientFeedback";
        public static final String WMS_STACK_STATUS = "TCPClientWMSStackStatus";
        public static final String ON_OFF = "TCPClientOnOff";
        public static final String KOMFORT_ON_OFF = "TCPClientKomfortOn";
        public static final String FIRMWARE = "TCPClientFirmware";
        public static final String FAHRT = "TCPClientFahrt";
        public static final String POSITION = "TCPClientPosition";
        public static final String WINKEL = "TCPClientWinkel";
        public static final String WIND_VERF = "TCPClientWindVerfuegbar";
        public static final String WIND_GW = "TCPClientWindGrenzwert";
        public static final String REGEN_VERF = "TCPClientRegenVerfuegbar";
        public static final String REGEN_GW = "TCPClientRegenGrenzwert";
        public static final String SONNE_VERF = "TCPClientSonneVerfuegbar";
        public static final String SONNE_GW = "TCPClientSonneGrenzwert";
        public static final String DAEMMERUNG_VERF = "TCPClientDaemmerungVerfuegbar";
        public static final String DAEMMERUNG_GW = "TCPClientDaemmerungGrenzwert";

    /**
     * Sent when the test write in validateSendBuffer throws.
     */
    public static final String ACTION_BROKEN_SOCKET = "TCPClientBrokenSocket";
    /**
     * Sent both when the device data already matches and when a load of the infrastructure
     * completes.
     */
    public static final String ACTION_NEW_INFRASTRUKTUR = "NewInfrastruktur";
    public static final String ACTION_WRONG_PASSWORD = "PasswortFalsch";
    public static final String ACTION_LADE_INFRASTRUKTUR = "LadeInfrastruktur";
    public static final String ACTION_RESPONSE_MISSED = "AntwortFehlt";

    /**
     * Only the most recent connect runnable stays valid; older ones are invalidated before a new
     * one starts.
     */
    private ConnectWithServer serverConnectionThread = null;

    public static final String WEBCONTROL_HOST_NAME = "WEBCONTROL";
    public static final int WEBCONTROL_PORT = 50000;
    /**
     * Makes only the first connect attempt of this service instance arm the hostname timer.
     */
    private boolean b_firstHostnameSearch = true;
    /**
     * The name lookup and connect get one second before the discovery path starts; the discovery
     * then gets three seconds before failure is broadcast.
     */
    private static final int SEARCH_HOSTNAME_TIME_MAX_MS = 1000;
    private static final int SEARCH_SERVICE_TIME_MAX_MS = 3000;
    private Timer searchHostnameTimer = null;
    private Timer searchServiceTimer = null;

    /**
     * Set the first time Protocol reports identical data with a correct password. Nothing in this
     * class sets it back, so that ACTION_NEW_INFRASTRUKTUR goes out once per service instance.
     */
    private boolean b_dataSynchronized = false;

    private boolean b_loadingInfrastrukturStarted = false; // wird 1x gesetzt beim Start des Infrastruktur-Ladens

    /**
     * Copy of the last command written, with its length below, kept so the retry runnable can
     * resend it. resetRetryValues zeroes both.
     */
    private final int[] i_sendBufferRetry = new int[Protocol_Defs.BEFEHLLAENGE_MAX_BYTES];
    private int i_sendLengthRetry;
    /**
     * With three retries and 3000 ms per wait, a command that gets no answer is resent three
     * times, and ACTION_RESPONSE_MISSED follows about 12 seconds after the first write.
     */
    private static final int RESPONSE_RETRY_MAX = 3;
    private int i_retryCounter;
    private static final int RESPONSE_TIME_MAX_MS = 3000;
    /**
     * Retry timeouts run on the main thread, while the sends they trigger run on new worker
     * threads.
     */
    private final Handler retryTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable retryRunnable;

    /**
     * Set when a write fails with exactly SocketException. Once it is set,
     * validateSocketConnection reports failure without trying HTTP.
     */
    private boolean b_brokenSocket = false;
    /**
     * Controls whether handleReceivedData reports error frames. It is set when an error frame is
     * dropped and cleared by any valid non-error frame.
     */
    private boolean b_errorFritzBox3272 = false;

    // Service wird aktiv --------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        // BroadcastReceiver zum Empfang des vom BonjourClient gefundenen Host-Namen anlegen (Android >= 4.1):
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Guards against a second registration. The receiver object is built first because
            // registerReceiver needs the instance.
            if (bonjourClientBroadcastReceiver == null){
                useBonjourClientBroadcastReceiver();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BonjourClient.ACTION_SERVICE_RESOLVED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside
                    // this app.
                    registerReceiver(bonjourClientBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                }
                else {
                    // Below API 33 the receiver takes broadcasts only from senders that hold this
                    // app's own signature permission (AndroidManifest.xml).
                    registerReceiver(bonjourClientBroadcastReceiver, intentFilter, getPackageName().concat(".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"), null);
                }
            }
        }
    }

    // Service wird gebunden -----------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) { return localTCPClientBinder; }

    // Service wird beendet ------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnecting first ends the receive thread and invalidates any pending connect
        // runnable.
        disconnectFromServer();

        // schließe BonjourClient:
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Stops discovery so that a late resolution no longer reaches connectWithServer.
            if(bonjourClient != null){ bonjourClient.stopServiceDiscovery(); }

            // Releases the receiver that onCreate registered.
            if(bonjourClientBroadcastReceiver != null){ unregisterReceiver(bonjourClientBroadcastReceiver); }
        }
    }

    // Prüfe ob Verbindung besteht
    public boolean getIsConnected(){

        // The field is nulled on disconnect. This matters because Socket.isConnected alone stays
        // true after a socket was closed.
        if(clientSocket != null){ return clientSocket.isConnected(); }
        else{ return false; }
    }

    // Prüft per HTTP-Anfrage an den Server, ob die Verbindung noch besteht
    public void validateSocketConnection(){

        // A socket already marked broken is reported as failed at once, on the caller's thread,
        // without a network check.
        if(getIsConnected() && !b_brokenSocket){

            // The HTTP probe is network access, so it runs in its own thread and reports only by
            // broadcast.
            new Thread(() -> {
                boolean b_valid = false;
                try {
                    // Asks the web server on the same host as the TCP socket. The address comes
                    // from getServerIPAddress, which is filled while the socket is connected.
                    URL url = new URL("http://".concat(getServerIPAddress()));

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Only the connect wait is limited, to 500 ms. Any exception, including a
                    // timeout, leaves b_valid false.
                    connection.setConnectTimeout(500);

                    int code = connection.getResponseCode();

                    // Only status 200 counts; any other code, such as a redirect or a server
                    // error, is reported as failed.
                    if (code == HttpURLConnection.HTTP_OK){ b_valid = true; }

                } catch (Exception ignored) {
                } finally {
                    Intent intent = new Intent();

                    // Because this sits in finally, exactly one broadcast goes out whether the
                    // probe returned or threw.
                    if (!b_valid){ intent.setAction(ACTION_CONNECTION_FAILED); }
                    else{ intent.setAction(ACTION_CONNECTED); }
                    sendBroadcast(intent);
                }
            }).start();
        }
        else{
            Intent intent = new Intent();
            intent.setAction(ACTION_CONNECTION_FAILED);
            sendBroadcast(intent);
        }
    }

    // Prüft durch Testschreiben, ob der Sendepuffer noch nutzbar ist
    public void validateSendBuffer(){

        // Writes a short text to the server on a worker thread. A failing write is the only thing
        // it reports; a successful one sends no broadcast.
        new Thread(() -> {

            if (sendBuffer != null){
                try {
                    String testString = "Test";
                    sendBuffer.write(testString, 0, testString.length());
                    sendBuffer.flush();
                }
                catch (Exception e){

                    // The class must match exactly, so subclasses of SocketException set no flag
                    // but still trigger the broadcast below.
                    if (e.getClass() == SocketException.class){
                        b_brokenSocket = true;
                    }

                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROKEN_SOCKET);
                    sendBroadcast(intent);
                }
            }

        }).start();
    }

    // Verbinde mit Server/WEBCONTROL (startet neuen Thread) ---------------------------------------
    public void connectWithServer(String s_ipAdresseHostname, int i_port){

        // Ignored while a socket is connected, so a second call cannot replace a working
        // connection.
        if(!getIsConnected()){

            // Sicherung dass es nur einen ConnectionThread gibt:
            if(serverConnectionThread != null){
                // The old runnable may still be blocked in lookup or connect. Invalidating it
                // keeps its later failure from starting the discovery path.
                serverConnectionThread.invalidateServerConnection();
            }

            serverConnectionThread = new ConnectWithServer(s_ipAdresseHostname, i_port);
            // Each attempt gets a fresh thread because name lookup and connect block.
            new Thread(serverConnectionThread).start();
        }
    }

    // Verbindungsthread zum Server/WEBCONTROL:
    private class ConnectWithServer implements Runnable{

    /**
     * The target is either the WEBCONTROL name passed by a client or an address resolved by
     * Bonjour.
     */
    String s_serverIPAddressHostname;
    int i_serverPort;
    /**
     * Cleared from other threads through invalidateServerConnection. It is checked before
     * connecting and again in the failure path.
     */
    boolean b_isValid;
        // Konstruktor
        private ConnectWithServer(String s_ipAdresseHostname, int i_port){
            s_serverIPAddressHostname = s_ipAdresseHostname;
            i_serverPort = i_port;
            b_isValid = true;
        }

        // Invalidiere WebControlConnection, wenn bereits ein neuer ConnectionThread angelegt wurde
        private void invalidateServerConnection(){
        b_isValid = false;
        }

        // Thread run Methode:
        @Override
        public void run(){

            // A runnable invalidated before its thread ran does nothing at all.
            if(b_isValid){

            // Erzeuge Socket, BufferedReader und BufferedWriter:
                try{

                    // starte HostnameTimer:
                    if(b_firstHostnameSearch){
                        // The timer calls hostnameNotFound after one second, in case the lookup or
                        // connect below takes longer than that.
                        startHostnameTimer();
                        b_firstHostnameSearch = false;
                    }

                    // Given the WEBCONTROL name, this may block on a name lookup. A literal
                    // address from Bonjour is parsed without a lookup.
                    InetAddress inetAddress = InetAddress.getByName(s_serverIPAddressHostname);
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, i_serverPort);

                    clientSocket = new Socket();
                    // Waits at most 500 ms for the connection; a timeout throws and lands in the
                    // catch below.
                    clientSocket.connect(inetSocketAddress, 500);

                    receiveBuffer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "ISO-8859-1"));
                    sendBuffer = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "ISO-8859-1" ));  // ISO-8859-1: jedes Zeichen 0..255 wird als ein Byte gesendet

                    //  Verbindung erfolgreich -> lösche Timer:
                    stopHostnameTimer();
                    // Stopping the service timer here keeps a connect reached through Bonjour from
                    // being reported as failed afterwards.
                    stopServiceTimer();

                    // Protokoll zurücksetzen:
                    Protocol.initProtocolData();

                    // IP Adresse in Preferences sichern:
                    ProjectPreferences.setDefaultIPAdresse(getApplicationContext(), inetAddress.getHostAddress());

                    // Empfang-Thread erzeugen und starten:
                    new Thread(new receiveDataFromServer()).start();

                    // BroadCastmeldung erzeugen:
                    Intent intent = new Intent();
                    // Clients hear of the connection only after the reader, writer and receive
                    // thread exist, so a send made in reaction to this broadcast finds sendBuffer
                    // set.
                    intent.setAction(ACTION_CONNECTED);
                    sendBroadcast(intent);

                    // Retry-Werte reseten:
                    resetRetryValues();
                }
                catch (Exception e){

                    // A failure within the first second cancels the timer, so hostnameNotFound is
                    // not reached twice for one attempt.
                    stopHostnameTimer();

                    // Skipped while a Bonjour search runs, because that search's timer reports the
                    // failure. Also skipped for invalidated runnables, so a stale attempt cannot
                    // start a second search.
                    if (b_isValid && (searchServiceTimer == null)){
                        hostnameNotFound();
                    }
                }
            }
        }
    }

    /**
     * Reached from the connect thread or from the hostname timer thread. Example: the first
     * failure on API 16 or newer starts discovery and sends no failure broadcast yet. A second
     * failure, or the first one on an older device, broadcasts ACTION_CONNECTION_FAILED right
     * away.
     */
    private void hostnameNotFound(){

        // Also invalidates the running connect runnable. A lookup still in progress when the timer
        // fires therefore cannot report a second time.
        disconnectFromServer(); // -> lösche Verbindungsdaten

        boolean bSearchService = false;

        // Service Discovery nur beim ersten Verbindungsfehler:
        if (b_firstConnectionError) {

            // keine Standardisierte Namenssuche im Netzwerk  für Android < 4.1:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                // Its results arrive through the receiver that onCreate registered.
                bonjourClient = new BonjourClient();

                // Starte Host-Namenssuche im Netzwerk:
                bonjourClient.initServiceSearch(getApplicationContext());
                bonjourClient.startServiceDiscovery();

                // While this timer is pending, searchServiceTimer is non-null, which keeps failed
                // connect attempts to resolved addresses quiet.
                startServiceTimer();

                bSearchService = true;
            }
        }
        else{
            bSearchService = false;
        }

        if (!bSearchService){ // nur, wenn Suche nicht gestartet wurde

            Intent intent = new Intent();
            intent.setAction(ACTION_CONNECTION_FAILED);
            sendBroadcast(intent);
        }

        // Cleared after the first pass, so later calls only broadcast failure.
        b_firstConnectionError = false;
    }

    // Trennt Verbindung zum Server ----------------------------------------------------------------
    private void disconnectFromServer(){

        // Keeps a pending connect runnable from taking its failure path later.
        if(serverConnectionThread != null){ serverConnectionThread.invalidateServerConnection(); } // Thread unwirksam machen

        try {
            // Closing the socket first also makes a read blocked in the receive thread return or
            // throw. A null field throws NullPointerException, which the empty catch absorbs, and
            // finally still clears all three fields.
            clientSocket.close();
            receiveBuffer.close();
            sendBuffer.close();

        } catch (Exception ignored) {
        } finally {
            // Null fields are the shared sign of no connection: getIsConnected tests clientSocket,
            // the receive loop tests receiveBuffer and sendDataToServer tests sendBuffer.
            clientSocket = null;
            receiveBuffer = null;
            sendBuffer = null;
        }

    }

    // Timer zum Timeout in TimerTask:
    private void startHostnameTimer(){ // sollte kein Server innerhalb 1 Sekunde antworten, dann nicht vorhanden!

        // Cancels any earlier timer so only one is armed.
        stopHostnameTimer();

        searchHostnameTimer = new Timer();
        searchHostnameTimer.schedule(new TimerTask() { // Anonyme Threadklasse
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the main thread.
                hostnameNotFound();
            }
        }, SEARCH_HOSTNAME_TIME_MAX_MS);
    }

    // Timer zum Timeout in TimerTask:
    private void stopHostnameTimer(){

        if(searchHostnameTimer != null){
            searchHostnameTimer.cancel();
            searchHostnameTimer = null;
        }
   }

    // Timer zum Timeout in TimerTask:
    private void startServiceTimer(){
        stopServiceTimer();
        searchServiceTimer = new Timer();
        searchServiceTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Clears the fired timer, so a later failed connect is reported again.
                stopServiceTimer();

                // Service Discovery beenden:
                if(bonjourClient != null){
                    // Stops the search so that no further resolved address starts a connect.
                    bonjourClient.stopServiceDiscovery();
                }

                // Verbindungsversuch wird als fehlerhaft gemeldet:
                Intent intent = new Intent();
                intent.setAction(TCPClient_Service.ACTION_CONNECTION_FAILED);
                sendBroadcast(intent);

            }
        }, SEARCH_SERVICE_TIME_MAX_MS);
    }

    // Timer zum Timeout in TimerTask:
    private void stopServiceTimer(){

        if(searchServiceTimer != null){
            searchServiceTimer.cancel();
            searchServiceTimer = null;
        }
    }
    //----------------------------------------------------------------------------------------------

    // Sende Daten zum Server in eigenem Thread ----------------------------------------------------
    public void sendDataToServer(final int[] i_sendBuffer, final int i_length){

        // Returns at once; the write happens on a new thread. Each element of i_sendBuffer holds
        // one byte value from 0 to 255, and only the first i_length elements are sent.
        Thread sendDataThread = new Thread(() -> {

            int i_bufferIndex;
            String s_sendToWebcontrol = "";
            String s_convertedHexaDecimal;

            // Nothing is written when there is no connection, when the length is zero or negative,
            // or when it exceeds the array.
            if((sendBuffer != null) && i_length > 0 && (i_sendBuffer.length >= i_length)){

                try{
                        for(i_bufferIndex = 0; i_bufferIndex < i_length; i_bufferIndex++) {

                            // Each value becomes hex text. For example, {0x2A, 0x05} gives "2a"
                            // and "5"; the second is padded to "05", so the string becomes "2a05".
                            s_convertedHexaDecimal = Integer.toHexString(i_sendBuffer[i_bufferIndex]);

                            if(s_convertedHexaDecimal.length() == 1){ s_convertedHexaDecimal = "0".concat(s_convertedHexaDecimal); } // Ersatz führende Null !

                            s_sendToWebcontrol = s_sendToWebcontrol.concat(s_convertedHexaDecimal);
                        }

                        // convertHexToByte turns "2a05" back into the chars 42 and 5, and the
                        // ISO-8859-1 writer then sends each of them as one byte.
                        s_sendToWebcontrol = convertHexToByte(s_sendToWebcontrol);
                        sendBuffer.write(s_sendToWebcontrol, 0, s_sendToWebcontrol.length());
                        sendBuffer.flush();

                        //------------------ Retry-Warteroutine -----------------------------------------
                        // Befehl für Retry-Funktion zwischenspeichern und Timer bis zum Timeout starten:

                        int i_retryBufferIndex;
                        // The copy is taken only after a successful write, so a failed write
                        // starts no retry timer.
                        i_sendLengthRetry = i_length;

                        i_retryBufferIndex = 0;
                        while (i_retryBufferIndex < i_length){
                            // When the retry runnable resends i_sendBufferRetry itself, this
                            // copies the array onto itself and leaves it unchanged.
                            i_sendBufferRetry[i_retryBufferIndex] = i_sendBuffer[i_retryBufferIndex];
                            i_retryBufferIndex++;
                        }

                        // Every write, a resend included, restarts the 3000 ms wait for an answer.
                        startResponseTimer();
                        //-------------------------------------------------------------------------------

                }
                catch (Exception e){

                    if (e.getClass() == SocketException.class){
                        b_brokenSocket = true;
                    }

                    // Reports the failure through validateSocketConnection. With the broken flag
                    // set, that is ACTION_CONNECTION_FAILED without an HTTP check.
                    validateSocketConnection();
                }

            }

        });

        sendDataThread.start();
    }

    // Empfangen Daten vom Server ------------------------------------------------------------------
    private class receiveDataFromServer implements Runnable{

    /**
     * The read asks for at most length - 1 chars, so at most 1023 chars are taken per call.
     */
    char[] c_receiveBuffer = new char[1024];
    /**
     * One-element array used as an out parameter, so isValidProtocol can hand back the counter of
     * the frame it accepted. It starts at 255.
     */
    int[] i_currentZaehler = new int[]{Protocol_Defs.INVALID};
    /**
     * Set to 0 when read throws, so a read error takes the same branch as end of stream.
     */
    int i_receiveLength;

        @Override
        public void run() {

            // The loop ends once disconnectFromServer nulls receiveBuffer. A read exception or end
            // of stream (-1) on a socket that is still open means the server ended the connection:
            // it is disconnected and reported as failed.
            while (receiveBuffer != null) {

                // Empfange Daten:
                try { i_receiveLength = receiveBuffer.read(c_receiveBuffer, 0, c_receiveBuffer.length - 1); }
                catch(Exception e){ i_receiveLength = 0; }

                if(i_receiveLength > 0){
                    // Parsing runs on this receive thread, so every data broadcast and every
                    // infrastructure request it triggers starts here.
                    handleReceivedData(c_receiveBuffer, i_receiveLength, Protocol_Defs.INVALID, i_currentZaehler);
                }
                else {
                    // A local copy is needed because another thread can null the field between the
                    // check and the call.
                    Socket socket = clientSocket;
                    // A socket that disconnectFromServer already closed is not reported a second
                    // time.
                    if((socket != null) && !socket.isClosed()){
                        disconnectFromServer();
                        // clientSocket was just cleared, so getIsConnected is false here and this
                        // call broadcasts ACTION_CONNECTION_FAILED directly.
                        validateSocketConnection();
                    }
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    // Daten vom Server verarbeiten und (erst) nach Protokollbereinigung Broadcastintent senden -----
    private void handleReceivedData(char[] c_receiveBuffer, int i_receiveLength, int i_lastZaehler, int[] i_currentZaehler){

        // Parses one read as a run of frames. i_receiveLength counts the chars not yet consumed.
        // Each pass checks the rest with Protocol.isValidProtocol, which returns how many chars
        // the frame used, then handles the frame and broadcasts it. Example: a read of 40 chars
        // whose first frame uses 12 leaves 28, so the next pass copies indexes 12 to 39. Parsing
        // stops when fewer than BEFEHLLAENGE_MIN_BYTES remain, when a check fails or when an error
        // frame is suppressed.
        int i_loopCounter = 0;
        boolean b_continueParsing = true;

        Protocol_Defs.LastBefehlResponse response;

        // in int-Array umwandeln:
        int i_stringBufferMaxSize = i_receiveLength;
        int[] i_buffer = new int[i_stringBufferMaxSize];
        int i_bufferIndex = 0;

        while (i_bufferIndex < i_stringBufferMaxSize){
            // Chars from the ISO-8859-1 reader lie between 0 and 255, so each int holds one
            // received byte.
            i_buffer[i_bufferIndex] = c_receiveBuffer[i_bufferIndex];
            i_bufferIndex++;
        }

        // Daten verarbeiten (i_receiveLength = noch nicht verarbeitete Restmenge):
        while(b_continueParsing && i_receiveLength >= Protocol_Defs.BEFEHLLAENGE_MIN_BYTES){ // i_receiveLength muss mindestens 4 lang sein //

            // The rest starts at the total minus the remaining count, so the copy always runs to
            // the end of the read.
            int[] i_data = Arrays.copyOfRange(i_buffer, i_stringBufferMaxSize - i_receiveLength, i_stringBufferMaxSize); // Restmenge

            int i_validCharacters = 0;

            // Lange Antwort (> 29 Zeichen):
            if (i_receiveLength > Protocol_Defs.BEFEHLLAENGE_MAX_BYTES){
                // A longer rest is checked over only BEFEHLLAENGE_MAX_BYTES chars; chars past the
                // frame are left for later passes.
                i_validCharacters = Protocol.isValidProtocol(i_data, Protocol_Defs.BEFEHLLAENGE_MAX_BYTES, i_lastZaehler, i_currentZaehler); // Protokollprüfung
            }
            // Normale Antwort:
            else {
                i_validCharacters = Protocol.isValidProtocol(i_data, i_receiveLength, i_lastZaehler, i_currentZaehler); // Protokollprüfung
            }

            // A zero result discards the rest of this read.
            if(i_validCharacters > 0){ // Protokollzeichen gültig !

                // Any valid frame counts as the answer to the pending command and cancels its
                // retry timer.
                resetRetryValues(); // Lösche alte Retry Werte

                // gültiges Protokoll für den nächsten Durchlauf übernehmen:
                i_lastZaehler = i_currentZaehler[0];

                // i_lastZaehler now holds what the previous check handed back through
                // i_currentZaehler[0]. The first message of each read is checked against the
                // caller's value.
                Protocol_Defs.teBefehlID responseID = Protocol.handleProtocol(i_data);

                // Any non-error frame turns reporting of error frames back on.
                if (responseID != Protocol_Defs.teBefehlID.ERROR_MESSAGE){ // kein Fehler:
                    b_errorFritzBox3272 = false;
                }

                response = Protocol.getLastBefehlResponse();
                Intent intent;

                switch (responseID) {

                    // Automatiken (Wind, Sonne, Regen, Dämmerung, Komfort):
                    case STATUS_AUTOMATIKEN_RESPONSE:

                        // Each case broadcasts only when the stored last response carries the same
                        // ID that handleProtocol just returned, so fields belonging to a different
                        // response are not sent.
                        if(response.e_responseID == Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_RESPONSE){
                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_RESPONSE.getValue());
                            intent.putExtra(RAUMINDEX, response.i_raumindex);
                            intent.putExtra(KANALINDEX, response.i_kanalindex);
                            intent.putExtra(WIND_VERF, response.b_windVerf);
                            intent.putExtra(WIND_GW, response.i_windGW);
                            intent.putExtra(REGEN_VERF, response.b_regenVerf);
                            intent.putExtra(REGEN_GW, response.i_regenGW);
                            intent.putExtra(SONNE_VERF, response.b_sonneVerf);
                            intent.putExtra(SONNE_GW, response.i_sonneGW);
                            intent.putExtra(DAEMMERUNG_VERF, response.b_daemmerungVerf);
                            intent.putExtra(DAEMMERUNG_GW, response.i_daemmerungGW);
                            intent.putExtra(KOMFORT_ON_OFF, response.b_komfortOnOff);

                            sendBroadcast(intent);
                        }

                        break;

                    // Grenzwerte:
                    case GRENZWERTE_RESPONSE:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.GRENZWERTE_RESPONSE){
                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.GRENZWERTE_RESPONSE.getValue());
                            intent.putExtra(RAUMINDEX, response.i_raumindex);
                            intent.putExtra(KANALINDEX, response.i_kanalindex);

                            intent.putExtra(WIND_GW, response.i_windGW);
                            intent.putExtra(REGEN_GW, response.i_regenGW);
                            intent.putExtra(SONNE_GW, response.i_sonneGW);
                            intent.putExtra(DAEMMERUNG_GW, response.i_daemmerungGW);

                            sendBroadcast(intent);
                        }

                        break;

                    // WMS-Stack:
                    case KANALBEDIENUNG_RESPONSE:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.KANALBEDIENUNG_RESPONSE){
                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.KANALBEDIENUNG_RESPONSE.getValue());
                            intent.putExtra(RAUMINDEX, response.i_raumindex);
                            intent.putExtra(KANALINDEX, response.i_kanalindex);

                            intent.putExtra(FEEDBACK, response.i_feedback);

                            sendBroadcast(intent);
                        }

                        break;

                    case POSITION_RESPONSE:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.POSITION_RESPONSE){
                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.POSITION_RESPONSE.getValue());
                            intent.putExtra(RAUMINDEX, response.i_raumindex);
                            intent.putExtra(KANALINDEX, response.i_kanalindex);

                            intent.putExtra(FAHRT, response.b_fahrt);
                            intent.putExtra(POSITION, response.i_position);
                            intent.putExtra(WINKEL, response.i_winkel);

                            intent.putExtra(POS_VOL_1, response.i_positionVolant1);
                            intent.putExtra(POS_VOL_2, response.i_positionVolant2);

                            sendBroadcast(intent);
                        }

                        break;

                    case POLLING_RESPONSE:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.POLLING_RESPONSE){

                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.POLLING_RESPONSE.getValue());
                            intent.putExtra(RAUMINDEX, response.i_raumindex);
                            intent.putExtra(KANALINDEX, response.i_kanalindex);

                            // Both enums are sent as their getValue codes, and receivers compare
                            // those codes.
                            intent.putExtra(POLLING_BEFEHL, response.e_pollingBefehl.getValue());
                            intent.putExtra(WMS_STACK_STATUS, response.e_feedback.getValue());

                            sendBroadcast(intent);
                        }

                        break;

                    case WMS_STACK_BUSY:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.WMS_STACK_BUSY){

                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.WMS_STACK_BUSY.getValue());
                            // This broadcast carries a command ID and a stack status but no room
                            // or channel index.
                            intent.putExtra(BEFEHL_ID, response.e_befehlID.getValue());

                            intent.putExtra(WMS_STACK_STATUS, response.e_feedback.getValue());

                            sendBroadcast(intent);
                        }

                        break;

                    // Automatiken global:
                    case AUTOMATIK_RESPONSE:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.AUTOMATIK_RESPONSE){
                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.AUTOMATIK_RESPONSE.getValue());
                            intent.putExtra(ON_OFF, response.b_on);

                            sendBroadcast(intent);
                        }

                        break;

                    case ERROR_MESSAGE:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.ERROR_MESSAGE){

                            // Fehlermeldung nur melden, wenn sie als erste in der Nachricht steht und keine vorherige unterdrückt wurde:
                            if ((i_loopCounter == 0) && !b_errorFritzBox3272){

                                intent = new Intent();
                                intent.setAction(ACTION_DATA_RECEIVED);

                                intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.ERROR_MESSAGE.getValue());

                                intent.putExtra(BEFEHL_ID, response.e_befehlID.getValue());
                                intent.putExtra(ERROR_CODE, response.e_errorCode.getValue());

                                sendBroadcast(intent);
                            }
                            else{
                                // This is the suppressed case: an error frame that is not first in
                                // this read, or one that follows an earlier suppressed error.
                                // Example: a read with a POSITION_RESPONSE and then an
                                // ERROR_MESSAGE broadcasts the position, drops the error, sets the
                                // flag and stops. A next read that starts with an error is dropped
                                // too, until a non-error frame clears the flag.
                                b_errorFritzBox3272 = true;
                                // The rest of this read is discarded as well.
                                b_continueParsing = false;
                            }
                        }

                        break;

                    case FIRMWARE_RESPONSE:

                        // Geräteversion:

                        if(response.e_responseID == Protocol_Defs.teBefehlID.FIRMWARE_RESPONSE){

                            // Builds the version text one char per int from the first
                            // FIRMWARE_LENGTH values.
                            String s_firmware = "";
                            for(int i = 0; i < Protocol_Defs.FIRMWARE_LENGTH; i++){
                                 s_firmware = s_firmware.concat(String.valueOf((char) response.i_firmware[i] ));
                            }

                            intent = new Intent();
                            intent.setAction(ACTION_DATA_RECEIVED);

                            intent.putExtra(RESPONSE_ID, Protocol_Defs.teBefehlID.FIRMWARE_RESPONSE.getValue());
                            intent.putExtra(FIRMWARE, s_firmware);

                            sendBroadcast(intent);
                        }

                        break;

                    // -----------------------------------------------------------------------------------------------------------//

                    default: break;
                }

                // Moves the start of the rest past the frame just used.
                i_receiveLength = i_receiveLength - i_validCharacters; // Umspeicherung der Restmenge

                // The counter rises only while chars remain, so it is 0 exactly for the first
                // frame of a read.
                if (i_receiveLength > 0){
                    i_loopCounter++;
                }
            }
            else{ // Protokollprüfung fehlgeschlagen //
                // Without a valid frame the start of the next one is unknown, so the rest of the
                // read is dropped.
                b_continueParsing = false;
            }

            // Prüfe nach jeder Nachricht, ob Infrastruktur geladen werden muss:
            loadInfrastrukturIfNeeded();
        }
    }
    //----------------------------------------------------------------------------------------------

    // Lade Infrastruktur Update -------------------------------------------------------------------
    /*** note: Algorithm is used after every message is parsed!!! ***/
    private void loadInfrastrukturIfNeeded() {

        // Called after every parse pass, so each answer from the device can trigger the next load
        // request. Its branches cover data already identical, data still to load and a wrong
        // password; the first two also need a correct password.
        if (Protocol.isDataIdentical() && !b_dataSynchronized && Protocol.isPasswortCorrect()){ // Daten identisch -> nur Broadcast senden

            b_dataSynchronized = true;

            Intent intent = new Intent();
            intent.setAction(ACTION_NEW_INFRASTRUKTUR);

            sendBroadcast(intent);
        }
        else if (!Protocol.isDataIdentical() && !Protocol.isInfrastrukturLoaded() && Protocol.isPasswortCorrect()) {

            // While the data differs and loading is unfinished, each call sends the next request
            // from Protocol, so the download advances by one request for each answer received.
            int[] i_databuffer = new int[Protocol_Defs.BEFEHLLAENGE_MAX_BYTES];
            int i_length;

            // On the first load pass, clients are told that loading has begun and the stored
            // infrastructure is cleared before new data arrives.
            if (!b_loadingInfrastrukturStarted){

                Intent intent = new Intent();
                intent.setAction(ACTION_LADE_INFRASTRUKTUR);
                sendBroadcast(intent);

                Infrastruktur.getInstance().deleteInfrastruktur();
                b_loadingInfrastrukturStarted = true;
            }

            // A zero length sends nothing on this pass.
            i_length = Protocol.loadInfrastruktur(i_databuffer);

            if( i_length > 0 ){
                sendDataToServer(i_databuffer, i_length);
            }

            // Loading can finish inside Protocol.loadInfrastruktur. This check right after it
            // stores the data and broadcasts in the same call; later calls then skip this branch.
            if(Protocol.isInfrastrukturLoaded()){

                // Speicherung der Infrastruktur in den SharedPreferences
                ProjectPreferences.storeInfrastrukturToPreferences(this);

                Intent intent = new Intent();
                intent.setAction(ACTION_NEW_INFRASTRUKTUR);
                sendBroadcast(intent);
            }
        }
        else if (!Protocol.isPasswortCorrect()){ // falsches Passwort

            // nur, wenn bereits eine Antwort auf die Passwortabfrage empfangen wurde:
            if(Protocol.passwortResponseReceived()){
                // Sent on every pass while the password is wrong and its answer has arrived, so
                // one read with several frames can broadcast it more than once.
                Intent intent = new Intent();
                intent.setAction(ACTION_WRONG_PASSWORD);
                sendBroadcast(intent);
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    // Wandle Hex-String in Zeichen-String um ------------------------------------------------------
    private String convertHexToByte(String s_sendBuffer){

        // Turns each pair of hex digits into one char; for example, "2a05" becomes the chars 42
        // and 5. An odd length returns an empty string. A pair that is not hex makes parseInt
        // throw, and sendDataToServer's catch then handles it like a failed write.
        int i_stringIndex;
        String s_convertedByte;

        s_convertedByte = "";

        if((s_sendBuffer.length() % 2) == 0){

            i_stringIndex = 0;
            while (i_stringIndex < (s_sendBuffer.length()-1)){ // z.B. bei i = 0 -> substring (0,2)

                int i_bytesize = Integer.parseInt(s_sendBuffer.substring(i_stringIndex, i_stringIndex + 2), 16);
                s_convertedByte = s_convertedByte.concat(Character.toString((char) i_bytesize)); // Hexa(2) -> char(1)

                // Inkrementieren:
                i_stringIndex = i_stringIndex + 2;
            }
        }

        return s_convertedByte;
    }
    //-----------------------------------------------------------------------------------------

    // Frage IP Adresse ab -------------------------------------------------------------------------
    public String getServerIPAddress(){

        // InetAddress.toString gives the host name, a slash and the numeric address, or only the
        // slash and the address when no name is known, so the part after the slash is the numeric
        // address.
        if(getIsConnected()){
            String s_address;
            s_address = clientSocket.getInetAddress().toString();
            s_address = s_address.substring(s_address.indexOf('/') + 1);
            return s_address;
        }

        // Empty when not connected; validateSocketConnection calls this only after checking the
        // connection.
        return "";
    }
    //-----------------------------------------------------------------------------------------

    // BonjourClient BroadcastReceiver -> verbindet mit dem vom BonjourClient gefundenen Host ---
    private void useBonjourClientBroadcastReceiver(){

        // Built and registered in onCreate for BonjourClient.ACTION_SERVICE_RESOLVED.
        bonjourClientBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // onReceive runs on the main thread; connectWithServer only starts a thread, so it
                // does not block there.
                if(intent.getAction().equals(BonjourClient.ACTION_SERVICE_RESOLVED)){

                    // The resolved address goes into the connect path in place of the WEBCONTROL
                    // name. connectWithServer ignores it while a socket is connected.
                    String s_hostName = intent.getStringExtra(BonjourClient.SERVICE_IP_ADDRESS);

                    // versuche Verbindung zum, vom BonjourClient gefundenen Host aufzubauen:
                    connectWithServer(s_hostName, TCPClient_Service.WEBCONTROL_PORT);
                }

            }
        };
    }
    //----------------------------------------------------------------------------------------

    // Protokolldaten:
    // Sende Passwortabfrage zum Server/WEBCONTROL -----------------------------------------------
    public void sendDefaultPasswordAbfrageToServer(){

        // Protocol fills the buffer and returns the length it used; a zero length sends nothing.
        int[] i_databuffer = new int[Protocol_Defs.BEFEHLLAENGE_MAX_BYTES];
        int i_length;

        // sendPasswordAendernToDefaultToServer uses the same default password.
        String s_webcontrolPasswort = "5858";

        i_length = Protocol.befehlPasswortAbfrageRequest(s_webcontrolPasswort, i_databuffer);

        if(i_length > 0){
            sendDataToServer(i_databuffer, i_length);
        }
    }
    //----------------------------------------------------------------------------------------

    // Sende Standardpasswort als neues Passwort zum Server/WEBCONTROL ---------------------------
    public void sendPasswordAendernToDefaultToServer(){

        int[] i_databuffer = new int[Protocol_Defs.BEFEHLLAENGE_MAX_BYTES];
        int i_length;

        String s_webcontrolPasswort = "5858";

        i_length = Protocol.befehlAppPasswortAendernRequest(s_webcontrolPasswort, i_databuffer);

        if( i_length > 0 ){
            sendDataToServer(i_databuffer, i_length);
        }
    }
    //----------------------------------------------------------------------------------------

    // Sende Geräteabfrage:
    public void sendFirmwareRequestToServer(){

        // The pattern is the same: Protocol encodes the request, and only a positive length is
        // sent.
        int[] i_databuffer = new int[Protocol_Defs.BEFEHLLAENGE_MAX_BYTES]; // Befehlspuffer anlegen
        int i_length;

        i_length = Protocol.befehlFirmwareRequest(i_databuffer);

        if( i_length > 0 ){
            sendDataToServer(i_databuffer, i_length);
        }
    }
    //----------------------------------------------------------------------------------------

    // Sendewiederholung ---------------------------------------------------------------------------
    private void resetRetryValues(){

        // Called on every valid frame and after each successful connect. Zeroing the counter gives
        // the next command its full three resends, and removing the callback drops a pending
        // timeout.
        int i_resetCounter;

        i_retryCounter = 0;
        i_sendLengthRetry = 0;

        i_resetCounter = 0;
        while(i_resetCounter < Protocol_Defs.BEFEHLLAENGE_MAX_BYTES){
            i_sendBufferRetry[i_resetCounter] = 0;
            i_resetCounter++;
        }

        if(retryRunnable != null){
            retryTimerHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * Replaces any pending timeout with a new one. i_retryCounter is not reset here, so it keeps
     * counting across resends until resetRetryValues runs.
     */
    private void startResponseTimer(){

     // Stoppe laufenden Timeout, bevor ein neuer gestartet wird:
        if(retryRunnable != null){
           retryTimerHandler.removeCallbacks(retryRunnable);
        }

        // Erzeuge wiederholte Timerfunktion:
        retryRunnable = () -> {

            if(i_retryCounter < RESPONSE_RETRY_MAX){

                // aktuellen Befehlszähler übernehmen:
                int i_stampendCounter = Protocol.getBefehlszaehler();
                // Index 1 of the stored command is set to the counter Protocol holds now, so the
                // resend carries that value instead of the one first sent.
                i_sendBufferRetry[1] = i_stampendCounter;

                // Wiederholung der Sendung:
                sendDataToServer(i_sendBufferRetry, i_sendLengthRetry);

                // Inkrementierung des Retrycounter:
                i_retryCounter = i_retryCounter + 1;
            }
            else{

                // Keine Antwort auf Befehl nach allen Wiederholungen:
                Intent intent = new Intent();
                // Sent on the fourth timeout, after three resends got no valid frame. This branch
                // posts nothing new, so the command is given up.
                intent.setAction(ACTION_RESPONSE_MISSED);

                sendBroadcast(intent);
            }
        };

        // Timehandler starten:
        retryTimerHandler.postDelayed(retryRunnable, RESPONSE_TIME_MAX_MS);
    }
}
