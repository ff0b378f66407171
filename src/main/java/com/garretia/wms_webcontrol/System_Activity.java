package com.garretia.wms_webcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class System_Activity extends Activity implements ServiceConnection,
        View.OnClickListener
{
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or unbind.
     */
    private TCPClient_Service boundedTCPClientService = null;
    private boolean b_isBoundToTCPClientService = false;
    private BroadcastReceiver tcpClientBroadcastReceiver = null;

    // IP-Adresse - regular expression pattern (IPv4)
    private static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
    private static Pattern VALID_IPV4_PATTERN = null;

    // maximale Anzahl der Zeichen der IP-Adresse
    private static final int IP_ADDRESS_LENGTH_MAX = 15;

    // Flag, das BroadcastReceiver-Meldungen ignoriert, wenn
    // die Firmware des Webcontrols nicht kompatibel ist
    // (Default: Firmware kompatibel)
    private boolean b_isFirmwareCompatible = true;




    static
    {
        try {
            VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);
        }
        catch (PatternSyntaxException exception) {

        }
    }



    /**
     * Diese Methode wird einmalig nach dem Erzeugen des
     * Aktivitaets-Fensters aufgerufen
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate but before setContentView, so the layout is inflated with
        // this theme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.system);
        initSystemLocalizationStrings();
        initSystemScreenLayout();

        // Listener fuer den Such-Button der IP-Adresse setzen
        findViewById(R.id.btnIPSearch).setOnClickListener(this);

        // Event bei Keyboard-Taste 'Gedrueckt' festlegen
        useKeyboardDonePressedForTxtIPAddress();

        // die gespeicherte Infrastruktur laden
        ProjectPreferences.loadInfrastrukturFromPreferences(this);

        // Verbindung zum TCP-Client Service herstellen
        bindToTCPClientService();
        // The receiver is only created here. onResume registers it, and onResume always follows
        // onCreate, so registerReceiver never gets null. Broadcasts that arrive while the activity
        // is paused are not received.
        useTCPClientBroadcastReceiver();
    }



    /**
     * Diese Methode wird beim Zerstoeren des
     * Aktivitaets-Fensters aufgerufen
     */
    @Override
    public void onDestroy()
    {
        // Unbinding happens after super.onDestroy. The receiver was already unregistered in
        // onPause.
        super.onDestroy();

        // TCP-Client Service "abloesen"
        unbindFromTCPClientService();
    }



    private void initSystemLocalizationStrings()
    {
        // Den String "Suche Webcontrol" internationalisieren
        TextView tvStatus = findViewById(R.id.tvStatusSystem);
        tvStatus.setText(getResources().getString(R.string.suche_webcontrol));

        // Den String "Daten synchronisieren" internationalisieren
        tvStatus = findViewById(R.id.tvLadeProjekt);
        tvStatus.setText(getResources().getString(R.string.daten_synchronisieren));

        // Den String "Die aktuelle App Version ist nicht kompatibel..." internationalisieren
        tvStatus = findViewById(R.id.tvFirmwareNichtKompatibel);
        tvStatus.setText(getResources().getString(R.string.firmware_nicht_kompatibel));

        // Den String "Siehe Bedienungsanleitung" internationalisieren
        tvStatus = findViewById(R.id.tvHilfeSystem);
        tvStatus.setText(getResources().getString(R.string.siehe_bedienungsanleitung));
    }



    /**
     * Starting state: searching status shown, IP field and Search button disabled and grey, and
     * the incompatibility, help and sync messages hidden.
     */
    private void initSystemScreenLayout()
    {
        // Suchen-Status anzeigen
        findViewById(R.id.tvStatusSystem).setVisibility(View.VISIBLE);

        // EditText fuer IP-Adresse deaktivieren und grau anzeigen
        findViewById(R.id.txtIPAddressSystem).setEnabled(false);
        ((EditText) findViewById(R.id.txtIPAddressSystem)).setTextColor(Color.GRAY);

        // IP-Adresse auf 15 Charakter begrenzen
        ((EditText) findViewById(R.id.txtIPAddressSystem)).setFilters(new InputFilter[]{ new InputFilter.LengthFilter(IP_ADDRESS_LENGTH_MAX) });

        // Such-Button der IP-Adresse erst aktiv, wenn Keyboard geoeffnet wird
        findViewById(R.id.btnIPSearch).setEnabled(false);
        ((Button)findViewById(R.id.btnIPSearch)).setTextColor(Color.GRAY);

        // Nachricht, dass die Firmware des Webcontrols nicht kompatibel ist ausblenden
        findViewById(R.id.tvFirmwareNichtKompatibel).setVisibility(View.INVISIBLE);
        // Stays hidden until a firmware response fails the compatibility check.
        findViewById(R.id.tvHilfeSystem).setVisibility(View.INVISIBLE);

        // Nachricht, dass Projekt synchronisiert wird, ausblenden
        findViewById(R.id.tvLadeProjekt).setVisibility(View.INVISIBLE);

        // Default-IP-Adresse aus den Preferences laden (wenn vorhanden)
        String defaultIPAdresse = ProjectPreferences.getDefaultIPAdresse(this);

        // wurde eine Default-IP-Adresse gespeichert?
        // ja, dann anzeigen
        if(!defaultIPAdresse.isEmpty())
        {
            // Default-IP-Adressse im EditText-Feld anzeigen
            ((EditText)findViewById(R.id.txtIPAddressSystem)).setText(defaultIPAdresse);
        }

        String versionName = "";
        PackageInfo packageInfo = null;

        // Versionsnummer anhand des Namens des APK-Package lesen
        try {
            packageInfo = getPackageInfo();
        }
        catch (android.content.pm.PackageManager.NameNotFoundException nameNotFoundException) {
            // TODO: add to logging...
        }

        // When the package info cannot be read, the version label keeps its layout text.
        if(packageInfo != null) {
            // Versionsname ermitteln
            versionName = packageInfo.versionName;

            // Versionsnummer anzeigen
            TextView tvAppVersion = findViewById(R.id.tvAppversionSystem);
            tvAppVersion.setText(getResources().getString(R.string.app).concat(": ").concat(versionName));
        }




        // Data Privacy WebView initialisieren
        initWebViewDataPrivacy();
    }



    /**
     * initialisiert das 'WebView' mit der lokalen Data Privacy Statement Seite
     */
    private void initWebViewDataPrivacy()
    {
        // Web Settings zu Data Privacy
        WebView webViewDataPrivacy = findViewById(R.id.webViewDataPrivacy);
        WebSettings webSettingsDataPrivacy = webViewDataPrivacy.getSettings();
        webSettingsDataPrivacy.setJavaScriptEnabled(false);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettingsDataPrivacy.setBuiltInZoomControls(true);
        webSettingsDataPrivacy.setDisplayZoomControls(false);
        webSettingsDataPrivacy.setAllowFileAccess(true);
        webSettingsDataPrivacy.setAllowContentAccess(true);
        webSettingsDataPrivacy.setLoadWithOverviewMode(false);
        webSettingsDataPrivacy.setUseWideViewPort(false);

        // Only "de" has its own page. Every other language, "en" included, loads the English page.
        switch(Locale.getDefault().getLanguage())
        {
            case "de":         webViewDataPrivacy.loadUrl("file:///android_asset/data-privacy-statement/de.html");
                               break;

            case "en":         webViewDataPrivacy.loadUrl("file:///android_asset/data-privacy-statement/en.html");
                               break;

            default:           webViewDataPrivacy.loadUrl("file:///android_asset/data-privacy-statement/en.html");
        }
    }



    /**
     * Diese Methode wird beim Aktivieren des Fensters
     * aufgerufen
     */
    @Override
    public void onResume()
    {
        super.onResume();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TCPClient_Service.ACTION_CONNECTED);
        intentFilter.addAction(TCPClient_Service.ACTION_CONNECTION_FAILED);
        intentFilter.addAction(TCPClient_Service.ACTION_LADE_INFRASTRUKTUR);
        intentFilter.addAction(TCPClient_Service.ACTION_NEW_INFRASTRUKTUR);
        // These action names must match both the broadcasts the service sends and the switch in
        // the receiver. A new action needs an entry in both places.
        intentFilter.addAction(TCPClient_Service.ACTION_DATA_RECEIVED);

        // Registrierung des Broadcast-Handlers
        registerReceiver(tcpClientBroadcastReceiver, intentFilter);
    }



    @Override
    public void onPause()
    {
        // Unregisters the receiver that onResume registered, keeping each register and unregister
        // paired within one resume/pause cycle.
        unregisterReceiver(tcpClientBroadcastReceiver);
        super.onPause();
    }



    /**
     * Diese Methode wird beim Herstellen der Datenverbindung
     * zum TCP-Client Service aufgerufen
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast requires the service's local binder, so this only works for a service running
        // in the same process. A connection attempt starts as soon as the binding arrives. Manual
        // IP entry becomes available only through the failure broadcast.
        boundedTCPClientService = ((TCPClient_Service.LocalTCPClientBinder)service).getService();

        // Verbindungsaufbau bei Webcontrol-Port am Server 50000
        boundedTCPClientService.connectWithServer(TCPClient_Service.WEBCONTROL_HOST_NAME, TCPClient_Service.WEBCONTROL_PORT);
    }



    /**
     * Diese Methode wird beim Trennen der Datenverbindung
     * zum TCP-Client Service aufgerufen
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        boundedTCPClientService = null;
    }



    private void bindToTCPClientService()
    {
        Intent tcpClientService = new Intent(System_Activity.this, TCPClient_Service.class);
        b_isBoundToTCPClientService = bindService(tcpClientService, this, Context.BIND_AUTO_CREATE);
    }



    private void unbindFromTCPClientService()
    {
        // Unbinds whenever the binding was made, whether or not the service is connected now.
        if(b_isBoundToTCPClientService)
        {
            // Verbindung zum Service loesen
            unbindService(this);
            b_isBoundToTCPClientService = false;
            boundedTCPClientService = null;
        }
    }



    private void useTCPClientBroadcastReceiver()
    {
        tcpClientBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // BroadcastReceiver-Nachrichten des TCP-Client Service:
                // ==================================
                // - TCPClientConnected
                // - TCPClientConnectionFailed
                // - LadeInfrastruktur
                // - NewInfrastruktur
                // - TCPClientReceivedAction
                // ----------------------------------
                final String action = intent.getAction();

                switch(action)
                {
                    case TCPClient_Service.ACTION_CONNECTED:             handleTCPClientActionConnected();
                                                                         break;

                    case TCPClient_Service.ACTION_CONNECTION_FAILED:     handleTCPClientActionConnectionFailed();
                                                                         break;

                    case TCPClient_Service.ACTION_LADE_INFRASTRUKTUR:    handleTCPClientActionLadeInfrastruktur();
                                                                         break;

                    case TCPClient_Service.ACTION_NEW_INFRASTRUKTUR:     handleTCPClientActionNewInfrastruktur();
                                                                         break;

                    case TCPClient_Service.ACTION_DATA_RECEIVED:         handleTCPClientActionDataReceived(intent);
                                                                         break;
                }
            }
        };
    }



    /**
     * Each request is sent twice. The two handlers space the steps at 0, 200 and 400 ms, so the
     * firmware request goes first, then password-to-default, then the default password query. The
     * delayed lambdas read boundedTCPClientService when they run, not when they are posted, and
     * send nothing once it is gone.
     */
    private void handleTCPClientActionConnected()
    {
        // zur Vorsicht werden mehrfache Abfragen der Firmware an den Server geschickt
        boundedTCPClientService.sendFirmwareRequestToServer();
        boundedTCPClientService.sendFirmwareRequestToServer();

        // Handler fuer PasswortAendernToDefault-Kommando nach 200 msec starten
        final Handler requestPasswortAendernToDefaultToServerHandler = new Handler(Looper.getMainLooper());
        // Runs 200 ms after the firmware requests, on the main looper, so it is ordered with the
        // UI handling in this activity.
        requestPasswortAendernToDefaultToServerHandler.postDelayed(() -> {

            if(boundedTCPClientService == null) { return; }
            boundedTCPClientService.sendPasswordAendernToDefaultToServer();
            boundedTCPClientService.sendPasswordAendernToDefaultToServer();
        }, 200);

        // Handler fuer DefaultPasswortAbfrage-Kommando nach 400 msec starten
        final Handler requestDefaultPasswortAbfrageToServerHandler = new Handler(Looper.getMainLooper());
        // Runs at 400 ms, after the password-to-default command posted above.
        requestDefaultPasswortAbfrageToServerHandler.postDelayed(() -> {

            if(boundedTCPClientService == null) { return; }
            boundedTCPClientService.sendDefaultPasswordAbfrageToServer();
            boundedTCPClientService.sendDefaultPasswordAbfrageToServer();
        }, 400);


        // Status "Webcontrol gefunden" anzeigen
        final TextView tvSystemStatus = findViewById(R.id.tvStatusSystem);
        tvSystemStatus.setText(getResources().getString(R.string.webcontrol_gefunden));

        // EditText fuer IP-Adresse wieder deaktivieren
        findViewById(R.id.txtIPAddressSystem).setEnabled(false);

        // 'Suchen'-Button wieder deaktivieren
        findViewById(R.id.btnIPSearch).setEnabled(false);

        // Grau-Anzeige (Text) fuer IP-Adresse
        ((EditText)findViewById(R.id.txtIPAddressSystem)).setTextColor(Color.GRAY);

        // Grau-Anzeige (Text) fuer 'Suchen'-Button
        ((Button)findViewById(R.id.btnIPSearch)).setTextColor(Color.GRAY);

        // Die Tastatur wieder ausblenden
        hideKeyboardForIPAddress();
    }



    /**
     * Enables and reddens the field and button, the only way to reach manual entry from the
     * initial grey, disabled state.
     */
    private void handleTCPClientActionConnectionFailed()
    {
        // Suchen-Status wieder anzeigen
        final TextView tvSystemStatus = findViewById(R.id.tvStatusSystem);
        tvSystemStatus.setText(getResources().getString(R.string.keine_verbindung_zum_webcontrol));

        // EditText fuer IP-Adresse aktivieren
        findViewById(R.id.txtIPAddressSystem).setEnabled(true);

        // Rot-Anzeige (Text) fuer IP-Adresse
        ((EditText)findViewById(R.id.txtIPAddressSystem)).setTextColor(ContextCompat.getColor(this, R.color.garretia_red));

        // 'Suchen'-Button wieder aktivieren
        findViewById(R.id.btnIPSearch).setEnabled(true);

        // Rot-Anzeige (Text) fuer 'Suchen'-Button
        ((Button)findViewById(R.id.btnIPSearch)).setTextColor(ContextCompat.getColor(this, R.color.garretia_red));

        // Die Tastatur aktivieren
        showKeyboardForIPAddress();
    }



    private void handleTCPClientActionLadeInfrastruktur()
    {
        // Firmware-Version nicht kompatibel? Dann nichts anzeigen
        if(b_isFirmwareCompatible == false)
        {
            return;
        }


        // "Daten synchronisieren..." wird angezeigt
        findViewById(R.id.tvLadeProjekt).setVisibility(View.VISIBLE);
    }



    /**
     * NEW_TASK together with CLEAR_TASK removes this activity from the back stack, so Back from
     * the main menu does not return here.
     */
    private void handleTCPClientActionNewInfrastruktur()
    {
        // Firmware-Version nicht kompatibel? Dann nicht wechseln
        if(b_isFirmwareCompatible == false)
        {
            return;
        }


        // ------------------------------------------------------------------------------
        // Zurueck ins Hauptmenu zum ersten Tab...
        // ------------------------------------------------------------------------------
        // Anmerkung: die Parameter FLAG_ACTIVITY_NEW_TASK und FLAG_ACTIVITY_CLEAR_TASK
        //            entfernen alle Activities des Tasks und erzeugen
        //            TabBarController_FragmentActivity in einem neuen Task.

        // Android Klasse Intent erzeugen
        final Intent tabBarControllerFragmentActivityIntent = new Intent(this, TabBarController_FragmentActivity.class);

        // Start-Parameter setzen
        tabBarControllerFragmentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Hauptmenu starten
        startActivity(tabBarControllerFragmentActivityIntent);
    }



    /**
     * A missing "TCPClientResponseID" extra falls back to the LAST value. Only FIRMWARE_RESPONSE
     * is handled here, and every other response ID is dropped.
     */
    private void handleTCPClientActionDataReceived(final Intent intent)
    {
        // ID der Response ermitteln
        final Protocol_Defs.teBefehlID tcpClientResponseID = Protocol_Defs.teBefehlID.fromValue(intent.getIntExtra(TCPClient_Service.RESPONSE_ID,
                                                                                               Protocol_Defs.teBefehlID.LAST.getValue()));

        // Keine Firmeware-Abfrage Response ?
        if(tcpClientResponseID != Protocol_Defs.teBefehlID.FIRMWARE_RESPONSE)
        {
            // -->DONE
            return;
        }


        // Firmware-Version erfragt und aktualisiert
        String firmware = intent.getStringExtra(TCPClient_Service.FIRMWARE);

        String versionName = "";
        PackageInfo packageInfo = null;

        // Versionsnummer anhand des Namens des APK-Package lesen
        try {
            packageInfo = getPackageInfo();
        }
        catch (android.content.pm.PackageManager.NameNotFoundException nameNotFoundException) {
            // TODO: add to logging...
        }

        // Compatibility compares the sixth character of the firmware string (index 5) with the
        // first character of the app's versionName. For example, a firmware string whose index 5
        // is '4' matches versionName "4.1.0". If the package info cannot be read, the flag keeps
        // whatever value it had.
        if(packageInfo != null) {
            // Versionsname ermitteln
            versionName = packageInfo.versionName;


            // Hauptversion der Firmware (6. Zeichen) mit der App-Version vergleichen
            if(firmware.charAt(5) == versionName.charAt(0))
            {
                // nur wenn die Firmware der App entspricht wird verbunden
                b_isFirmwareCompatible = true;
            }
            else
            {
                // ignorieren, was nun von SPS/WEBCONTROL kommt
                b_isFirmwareCompatible = false;

                // Nachricht, dass die Firmware des WEBCONTROL-Servers nicht kompatibel ist und ein Update notwendig ist, anzeigen
                findViewById(R.id.tvFirmwareNichtKompatibel).setVisibility(View.VISIBLE);
                findViewById(R.id.tvHilfeSystem).setVisibility(View.VISIBLE);

                // Firmware-Version anzeigen
                TextView tvAppVersion = findViewById(R.id.tvFirmwareversion);
                tvAppVersion.setText(getResources().getString(R.string.firmware).concat(": ").concat(firmware));
            }
        }
    }



    /**
     * API 33 added the PackageInfoFlags overload. Older releases only have the int-flag form.
     */
    private PackageInfo getPackageInfo() throws android.content.pm.PackageManager.NameNotFoundException
    {
        PackageInfo packageInfo = null;

        // SDK >= 33 (Tiramisu)  =>>  new packageManager interface
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
        }
        // SDK < 33
        else {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }

        return packageInfo;
    }



    /**
     * Diese Methode wird beim Klick auf einen der Buttons aufgerufen
     * @param view Element, das geklickt wude
     */

    public void onClick(View view)
    {
        // Such-Button der IP-Adresse geklickt?
        if(view.equals(findViewById(R.id.btnIPSearch))) {
            // The typed address connects on the same port, 50000, as the automatic attempt.
            // Success raises TCPClientConnected, which locks the field and button again.
            EditText editText = findViewById(R.id.txtIPAddressSystem);
            String enteredIPAddress = editText.getText().toString();

            // IP-Adresse gueltig?
            if (isValidIPv4Address(enteredIPAddress)) {
                // IP-Adresse ist gueltig...

                // Tastatur ausblenden
                hideKeyboardForIPAddress();

                // und eine Verbindung zum Server mit der eingegebenen IP-Adresse aufbauen
                boundedTCPClientService.connectWithServer(enteredIPAddress, TCPClient_Service.WEBCONTROL_PORT);
            } else {
                // IP-Adresse ist nicht gueltig...
                final TextView tvSystemStatus = findViewById(R.id.tvStatusSystem);
                tvSystemStatus.setText(getResources().getString(R.string.format_ip_adresse_falsch));
            }
        }
    }



    private void showKeyboardForIPAddress()
    {
        // IP-Adresseingabe ueber die Telefon-Tastatur
        EditText editText = findViewById(R.id.txtIPAddressSystem);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);

        editText.requestFocus();

        // showSoftInput acts on the focused view, so it is deferred 200 ms after requestFocus.
        editText.postDelayed(() ->
        {
            // tastatur wieder einblenden
            final InputMethodManager inputMethodManager = (InputMethodManager)
                                                          getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }



    /**
     * Diese Methode blendet die Tastatur fuer die
     * Eingabe der IP-Adresse aus
     */
    private void hideKeyboardForIPAddress()
    {
        // Tastatur wieder ausblenden
        EditText editText = findViewById(R.id.txtIPAddressSystem);
        final InputMethodManager inputMethodManager = (InputMethodManager)
                                                       getSystemService(Context.INPUT_METHOD_SERVICE);

        // HIDE_IMPLICIT_ONLY hides a keyboard opened with SHOW_IMPLICIT, as in
        // showKeyboardForIPAddress. A keyboard the user opened explicitly stays visible.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }



    /**
     * Diese Methode prueft, ob es sich bei dem uebergebenen String um eine
     * gueltige IP-Adresse im IPv4-Format handelt
     * @param ipAddressString IP-Adresse
     * @return true, wenn es sich um eine gueltige IPv4-Adresse handelt
     */
    private boolean isValidIPv4Address(final String ipAddressString)
    {
        final Matcher matcher = VALID_IPV4_PATTERN.matcher(ipAddressString);
        return matcher.matches();
    }



    private void useKeyboardDonePressedForTxtIPAddress()
    {
        EditText editText = findViewById(R.id.txtIPAddressSystem);

        editText.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL is what an Enter key sends, so both the soft Done key and Enter go through
            // performClick and the same validation as a tap. Returning true consumes the key, and
            // any other action returns false for the default handling.
            if (v.equals(findViewById(R.id.txtIPAddressSystem))) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL) {
                    Button btnSearch = findViewById(R.id.btnIPSearch);

                    btnSearch.performClick();

                    return true;

                }
            }

            return false;
        });
    }
}
