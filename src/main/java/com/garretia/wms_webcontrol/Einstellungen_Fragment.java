/*
 * Runs a settings screen for one selected room and channel. The screen shows whether the automatic
 * mode is on, plus four threshold sliders for wind, rain, sun and dusk, and it exchanges commands
 * with a bound TCPClient_Service. Each outgoing command follows one pattern: encode it into the
 * shared i_sendBuffer through Protocol, send it, set e_lastBefehl and e_waitingWMSStackFeedback,
 * show the white send symbol, and schedule a polling step that sends a polling request once the
 * stack reports READY. Replies arrive through the receiver registered in onResume, which acts only
 * while the host's tab index 1 is selected. It dispatches by response ID to handlers that apply
 * values, recolour the send symbol and release the lock taken by showLockScreen.
 */
package com.garretia.wms_webcontrol;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * One instance serves as the slider listener, the click listener for both automatic buttons and
 * the service connection, so every callback lands in the methods below.
 */
public class Einstellungen_Fragment extends Fragment implements SeekBar.OnSeekBarChangeListener, ServiceConnection, View.OnClickListener {

    /**
     * Action strings of the broadcasts that showLockScreen and hideLockScreen send through the
     * parent activity.
     */
    public static final String ACTION_START_TAB_LOCK = "TabSperreStarten";
    public static final String ACTION_CLEAR_TAB_LOCK = "TabSperreAufheben";

    /**
     * Root of the inflated layout. Every view lookup goes through it, so it must be assigned in
     * onCreateView before any handler or timer runs.
     */
    private View fragmentView = null;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver tcpClientBroadcastReceiver = null;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. While it is null,
     * sendDataToServer sends nothing.
     */
    private TCPClient_Service boundedTCPClientService = null;
    /**
     * Return value of bindService. It guards unbindFromTCPClientService so that unbind follows
     * only a bind that succeeded.
     */
    private boolean b_isBoundToTCPClientService = false;

    /**
     * Single output buffer shared by all send methods. Each one encodes into it and stores the
     * length in i_sendLength. A delayed sendDataToServer reads the buffer when it fires, so it
     * sends whatever was encoded last.
     */
    private final int[] i_sendBuffer = new int[Protocol_Defs.BEFEHLLAENGE_MAX_BYTES];
    private int i_sendLength;

    /**
     * Last command sent, either a request or its polling follow-up. The polling steps check it to
     * keep polling, and handleErrorCode uses it to choose which request to resend.
     */
    private Protocol_Defs.teLastBefehl e_lastBefehl;
    /**
     * Request still waiting for its first stack busy or ready message; LAST means none is waiting.
     * Each send method sets it, and handleWMSStackBusy resets it when the matching ID arrives. The
     * polling steps use that reset as the sign that feedback has come.
     */
    private Protocol_Defs.teBefehlID e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.LAST;

    /**
     * Set when the symbol turns RED or GREEN and cleared by WHITE. Pending delayed WHITE or EMPTY
     * retries give up once it is true.
     */
    private boolean b_wmsFeedbackReceived = false;
    /**
     * Time the symbol last turned red or green, or the time the screen was set up. Red and green
     * stay on screen for at least WMS_LED_DELAY_MS from this moment.
     */
    private long startTimeWMSLed;
    /**
     * State requested by the last sendAutomatikRequest. Busy and error retries read it when they
     * run and send the same value again.
     */
    private boolean b_komfortAutomatikOn;

    /**
     * Whether each slider may be used when no command is pending. The sliderXCanBeUsed methods
     * write these flags, and hideLockScreen re-applies them.
     */
    private boolean b_isSliderWindUsable;
    private boolean b_isSliderRegenUsable;
    private boolean b_isSliderSonneUsable;
    private boolean b_isSliderDaemmerungUsable;

    /**
     * Written by setSelectedElements; -1 means nothing is selected, and channel requests are then
     * skipped. Replies that carry another room or channel are dropped by comparing against these
     * two values.
     */
    private int i_selectedRaumindex = -1;
    private int i_selectedKanalindex = -1;

    /**
     * fragmentView must be assigned first, because the screen setup and the listener wiring below
     * all look up views through it.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.einstellungen, container, false);

        initEinstellungenScreenLayout();

        useTCPClientBroadcastReceiver();
        useSeekBarChangeListener();
        useImageButtonClickListener();

        // Binding completes asynchronously in onServiceConnected. Until then sendDataToServer
        // sends nothing, including the status request that onResume may issue.
        bindToTCPClientService();

        return fragmentView;
    }

    /**
     * Unbinds whenever the bind made in onCreateView succeeded, even if the service never
     * connected.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();

        unbindFromTCPClientService();
    }

    /**
     * Puts the screen in its start state. The send symbol, the feedback icons and the spinner are
     * hidden, the wind and rain panels are hidden, and the sun and dusk panels are visible until
     * callWhenEinstellungenAppears or a reply changes them.
     */
    private void initEinstellungenScreenLayout () {
        initWMSLed();

        clearFeedback();

        // Ladebalken
        fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);

        // Wind
        fragmentView.findViewById(R.id.layoutGrenzwertWind).setVisibility(View.INVISIBLE);

        // Regen
        fragmentView.findViewById(R.id.layoutGrenzwertRegen).setVisibility(View.INVISIBLE);

        // Sonne
        fragmentView.findViewById(R.id.layoutGrenzwertSonne).setVisibility(View.VISIBLE);

        // Daemmerung
        fragmentView.findViewById(R.id.layoutGrenzwertDaemmerung).setVisibility(View.VISIBLE);
    }

    /**
     * Sets the timer to now before hiding the symbol. Because the view has no tag yet, the EMPTY
     * branch hides the symbol at once instead of waiting.
     */
    private void initWMSLed () {
        startTimeWMSLed = System.currentTimeMillis();

        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);
    }

    /**
     * Registers the receiver on every resume, paired with the unregister in onPause, then
     * refreshes the screen. The refresh may send a status request.
     */
    @Override
    public void onResume () {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TCPClient_Service.ACTION_CONNECTION_FAILED);
        intentFilter.addAction(TCPClient_Service.ACTION_RESPONSE_MISSED);
        intentFilter.addAction(TCPClient_Service.ACTION_DATA_RECEIVED);

        // Without an attached activity no receiver is registered, so no broadcasts reach this
        // screen until the next resume.
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.registerReceiver(tcpClientBroadcastReceiver, intentFilter);
        }

        callWhenEinstellungenAppears();
    }

    /**
     * Ends the broadcast delivery started in onResume before the fragment pauses.
     */
    @Override
    public void onPause () {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.unregisterReceiver(tcpClientBroadcastReceiver);
        }

        super.onPause();
    }

    /**
     * Only stores the indices; either one may be -1. Names and the status request follow on the
     * next onResume, through callWhenEinstellungenAppears.
     */
    public void setSelectedElements (int i_raumindex, int i_kanalindex) {
        i_selectedRaumindex = i_raumindex;
        i_selectedKanalindex = i_kanalindex;
    }

    /**
     * Refreshes the screen for the current selection. Room and channel names are shown for the
     * indices that are set. The status panel and the request are used only for a full selection of
     * a non-scene channel whose product type is not INVALID. Example: room 2 with channel -1 shows
     * the room name, blanks the channel name, hides the status panel and sends nothing.
     */
    private void callWhenEinstellungenAppears () {

        // Wenn der Status Automatikenwert noch nicht vom Funkstick angefordert wurde, werden Steuerelemente nicht gezeigt (ausser Namen)
        // Wenn der Wert bereits vom Funkstick angefordert wurde, werden die Steuerelemente gezeigt, jedoch werden Buttons bzw. Slider erst beim Erhalt des Antworttelegramms freigegeben
        fragmentView.findViewById(R.id.layoutStatusAutomatik).setVisibility(View.INVISIBLE);

        // Sonne/Daemmerung-Feedback erst mit dem Antworttelegramm anzeigen
        fragmentView.findViewById(R.id.ivSonneEinstellungen).setVisibility(View.INVISIBLE);
        fragmentView.findViewById(R.id.ivDaemmerungEinstellungen).setVisibility(View.INVISIBLE);

        // Raum- und Kanalnamen
        if (i_selectedRaumindex >= 0) {
            ((TextView)fragmentView.findViewById(R.id.tvRaumname)).setText(Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getName());
            // The channel name is read only inside the room branch, because looking it up needs a
            // valid room index as well.
            if (i_selectedKanalindex >= 0) {
                ((TextView)fragmentView.findViewById(R.id.tvKanalname)).setText(Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getName());
            } else {
                ((TextView)fragmentView.findViewById(R.id.tvKanalname)).setText("");
            }
        } else {
            ((TextView)fragmentView.findViewById(R.id.tvRaumname)).setText("");
            ((TextView)fragmentView.findViewById(R.id.tvKanalname)).setText("");
        }

        // Four cases, checked in order: no full selection, a scene, a channel with a known product
        // type, and INVALID product type. Only the third shows the status panel and sends a
        // request.
        if ((i_selectedRaumindex < 0) || (i_selectedKanalindex < 0)) {
            fragmentView.findViewById(R.id.layoutStatusAutomatik).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);
        } else if (Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getIsSzene()) {
            fragmentView.findViewById(R.id.layoutStatusAutomatik).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);
        } else if (Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getProdukttyp() != Kanal.teProdukttyp.INVALID.getValue()) {

            ((TextView)fragmentView.findViewById(R.id.tvStatusAutomatiken)).setText("");
            ((TextView)fragmentView.findViewById(R.id.tvRegenFeedback)).setText("");

            // Wind
            fragmentView.findViewById(R.id.layoutGrenzwertWind).setVisibility(View.INVISIBLE);

            // Regen
            fragmentView.findViewById(R.id.layoutGrenzwertRegen).setVisibility(View.INVISIBLE);

            // Sonne
            fragmentView.findViewById(R.id.layoutGrenzwertSonne).setVisibility(View.INVISIBLE);

            // Daemmerung
            fragmentView.findViewById(R.id.layoutGrenzwertDaemmerung).setVisibility(View.INVISIBLE);

            // The spinner stays on until a status reply, a connection failure, a missed response
            // or an error hides it.
            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.VISIBLE);

            // This visibility also matters later: handleAutomatikResponse re-reads the status only
            // when this panel is visible.
            fragmentView.findViewById(R.id.layoutStatusAutomatik).setVisibility(View.VISIBLE);

            sendStatusAutomatikenRequestForCurrentKanal();
        } else {
            fragmentView.findViewById(R.id.layoutStatusAutomatik).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The binder is cast to the service's local binder class, so this works only for the
     * in-process service bound in bindToTCPClientService.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        TCPClient_Service.LocalTCPClientBinder tcpClientBinder = (TCPClient_Service.LocalTCPClientBinder) iBinder;

        boundedTCPClientService = tcpClientBinder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // From here on sendDataToServer sends nothing until onServiceConnected runs again.
        boundedTCPClientService = null;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. The return value is stored so that onDestroy
     * unbinds only a bind that succeeded.
     */
    private void bindToTCPClientService () {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {

            Intent i = new Intent(parentActivity, TCPClient_Service.class);

            b_isBoundToTCPClientService = parentActivity.bindService(i, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Both fields are cleared even when no activity is attached, so a second call does nothing.
     */
    private void unbindFromTCPClientService () {
        if (b_isBoundToTCPClientService) {
            FragmentActivity parentActivity = getActivity();
            if (parentActivity != null) {
                parentActivity.unbindService(this);
            }

            b_isBoundToTCPClientService = false;
            boundedTCPClientService = null;
        }
    }

    /**
     * Creates the receiver but does not register it; onResume does that. All three actions are
     * ignored unless the parent activity's selected tab index is 1.
     */
    private void useTCPClientBroadcastReceiver () {
        tcpClientBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                boolean b_fragmentIsSelected = false;

                FragmentActivity parentActiviy = getActivity();
                // The cast assumes the host activity is a TabBarController_FragmentActivity.
                if ((null != parentActiviy) && (((TabBarController_FragmentActivity) parentActiviy).getSelectedTabIndex() == 1)) {
                    b_fragmentIsSelected = true;
                }

                String action = intent.getAction();
                if (b_fragmentIsSelected) {

                    if (action.equals(TCPClient_Service.ACTION_CONNECTION_FAILED)) {
                        handleTCPClientActionConnectionFailed();
                    } else if (action.equals(TCPClient_Service.ACTION_RESPONSE_MISSED)) {
                        handleTCPClientActionResponseMissed();
                    } else if (action.equals(TCPClient_Service.ACTION_DATA_RECEIVED)) {
                        // A missing RESPONSE_ID falls back to LAST. A null result from fromValue
                        // ends handling here, before the switch.
                        Protocol_Defs.teBefehlID e_responseID = Protocol_Defs.teBefehlID.fromValue(intent.getIntExtra(TCPClient_Service.RESPONSE_ID, Protocol_Defs.teBefehlID.LAST.getValue()));

                        if (e_responseID == null) {
                            return;
                        }

                        switch (e_responseID) {
                            // Status reply: the spinner stops and the symbol turns green here,
                            // before the selection check inside the handler. A reply for another
                            // channel therefore still changes them. Missing extras default to 0 or
                            // false.
                            case STATUS_AUTOMATIKEN_RESPONSE:
                                fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);
                                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.GREEN);

                                int i_raumindex = intent.getIntExtra(TCPClient_Service.RAUMINDEX, 0);
                                int i_kanalindex = intent.getIntExtra(TCPClient_Service.KANALINDEX, 0);
                                int i_windGrenzwert = intent.getIntExtra(TCPClient_Service.WIND_GW, 0);
                                boolean b_regenVerfuegbar = intent.getBooleanExtra(TCPClient_Service.REGEN_VERF, false);
                                int i_regenGrenzwert = intent.getIntExtra(TCPClient_Service.REGEN_GW, 0);
                                boolean b_sonneVerfuegbar = intent.getBooleanExtra(TCPClient_Service.SONNE_VERF, false);
                                int i_sonneGrenzwert = intent.getIntExtra(TCPClient_Service.SONNE_GW, 0);
                                boolean b_daemmerungVerfuegbar = intent.getBooleanExtra(TCPClient_Service.DAEMMERUNG_VERF, false);
                                int i_daemmerungGrenzwert = intent.getIntExtra(TCPClient_Service.DAEMMERUNG_GW, 0);
                                boolean b_komfortOn = intent.getBooleanExtra(TCPClient_Service.KOMFORT_ON_OFF, false);

                                handleStatusAutomatikResponse(i_raumindex, i_kanalindex, i_windGrenzwert, b_regenVerfuegbar,i_regenGrenzwert,
                                               b_sonneVerfuegbar, i_sonneGrenzwert, b_daemmerungVerfuegbar, i_daemmerungGrenzwert, b_komfortOn);
                                break;
                            // Threshold reply: it carries only the four values, so the
                            // availability flags and slider usability are left unchanged.
                            case GRENZWERTE_RESPONSE:
                                fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);
                                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.GREEN);

                                i_raumindex = intent.getIntExtra(TCPClient_Service.RAUMINDEX, 0);
                                i_kanalindex = intent.getIntExtra(TCPClient_Service.KANALINDEX, 0);
                                i_windGrenzwert = intent.getIntExtra(TCPClient_Service.WIND_GW, 0);
                                i_regenGrenzwert = intent.getIntExtra(TCPClient_Service.REGEN_GW, 0);
                                i_sonneGrenzwert = intent.getIntExtra(TCPClient_Service.SONNE_GW, 0);
                                i_daemmerungGrenzwert = intent.getIntExtra(TCPClient_Service.DAEMMERUNG_GW, 0);

                                handleGrenzwerteResponse(i_raumindex, i_kanalindex, i_windGrenzwert, i_regenGrenzwert, i_sonneGrenzwert, i_daemmerungGrenzwert);
                                break;
                            // The automatic reply reads ON_OFF rather than KOMFORT_ON_OFF. It
                            // carries no room or channel, so no selection filter applies.
                            case AUTOMATIK_RESPONSE:
                                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.GREEN);

                                b_komfortOn = intent.getBooleanExtra(TCPClient_Service.ON_OFF, false);

                                handleAutomatikResponse(b_komfortOn);
                                break;
                            // Missing extras default to WINKEN and TIMEOUT. handlePollingResponse
                            // decides whether to retry, fail or re-read.
                            case POLLING_RESPONSE:
                                i_raumindex = intent.getIntExtra(TCPClient_Service.RAUMINDEX, 0);
                                i_kanalindex = intent.getIntExtra(TCPClient_Service.KANALINDEX, 0);
                                int i_pollingBefehl = intent.getIntExtra(TCPClient_Service.POLLING_BEFEHL, Protocol_Defs.tePollingBefehl.WINKEN.getValue());
                                int i_wmsStackFeedback = intent.getIntExtra(TCPClient_Service.WMS_STACK_STATUS, Protocol_Defs.teWMSStackFeedback.TIMEOUT.getValue());

                                handlePollingResponse(i_raumindex, i_kanalindex, Protocol_Defs.tePollingBefehl.fromValue(i_pollingBefehl), Protocol_Defs.teWMSStackFeedback.fromValue(i_wmsStackFeedback));
                                break;
                            // Busy or ready message from the radio stack about one request.
                            // Missing values default to LAST and TIMEOUT.
                            case WMS_STACK_BUSY:
                                int i_befehlID = intent.getIntExtra(TCPClient_Service.BEFEHL_ID, Protocol_Defs.teBefehlID.LAST.getValue());
                                i_wmsStackFeedback = intent.getIntExtra(TCPClient_Service.WMS_STACK_STATUS, Protocol_Defs.teWMSStackFeedback.TIMEOUT.getValue());

                                handleWMSStackBusy(Protocol_Defs.teBefehlID.fromValue(i_befehlID), Protocol_Defs.teWMSStackFeedback.fromValue(i_wmsStackFeedback));
                                break;
                            // The ID of the command that failed and the protocol error code go on
                            // to handleErrorCode.
                            case ERROR_MESSAGE:
                                i_befehlID = intent.getIntExtra(TCPClient_Service.BEFEHL_ID, Protocol_Defs.teBefehlID.LAST.getValue());
                                int i_errorCode = intent.getIntExtra(TCPClient_Service.ERROR_CODE, Protocol_Defs.teProtocolErrorCode.LAST.getValue());

                                handleErrorCode(Protocol_Defs.teBefehlID.fromValue(i_befehlID), Protocol_Defs.teProtocolErrorCode.fromValue(i_errorCode));
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        };
    }

    /**
     * A failed connection ends the pending command: the spinner goes off, the symbol is cleared
     * once any remaining red or green time is over, and the controls are unlocked. No retry is
     * scheduled.
     */
    private void handleTCPClientActionConnectionFailed () {
        fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);

        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);

        hideLockScreen();
    }

    /**
     * Gives the same reaction as a failed connection when the service reports that no response
     * arrived.
     */
    private void handleTCPClientActionResponseMissed () {
        fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);

        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);

        hideLockScreen();
    }

    /**
     * Applies a status reply for the selected channel. A threshold above GRENZWERT_MAX is clamped
     * to it unless it equals INVALID. INVALID sets the slider to 0 and makes it unusable.
     * Otherwise the slider shows the value and takes its usability from the matching availability
     * flag; wind has no flag and is usable whenever its value is valid. Example: a sun value above
     * GRENZWERT_MAX that is not INVALID, with b_sonneVerfuegbar false, shows GRENZWERT_MAX on a
     * disabled slider.
     */
    private void handleStatusAutomatikResponse (int i_responseRaumindex, int i_responseKanalindex, int i_windGrenzwert, boolean b_regenVerfuegbar, int i_regenGrenzwert,
                                                boolean b_sonneVerfuegbar, int i_sonneGrenzwert, boolean b_daemmerungVerfuegbar, int i_daemmerungGrenzwert, boolean b_komfortOn) {
        // A reply for another room or channel changes no slider or text, and the lock is left as
        // it is.
        if ((i_responseRaumindex != i_selectedRaumindex) || (i_responseKanalindex != i_selectedKanalindex)) {
            return;
        }

        // Status (an oder aus)
        if (b_komfortOn) {
            ((TextView) fragmentView.findViewById(R.id.tvStatusAutomatiken)).setText(getResources().getString(R.string.ein));
        } else {
            ((TextView) fragmentView.findViewById(R.id.tvStatusAutomatiken)).setText(getResources().getString(R.string.aus));
        }

        // Wind
        if (i_windGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
            // INVALID is tested inside the clamp so that an INVALID marker above GRENZWERT_MAX is
            // not clamped and still reaches the check below.
            if (i_windGrenzwert != Protocol_Defs.INVALID) {
                i_windGrenzwert = Protocol_Defs.GRENZWERT_MAX;
            }
        }

        SeekBar s_windGrenzwert = fragmentView.findViewById(R.id.seekBarWind);

        if (i_windGrenzwert != Protocol_Defs.INVALID) {
            // setProgress does not trigger onStopTrackingTouch, so applying a reply sends no new
            // threshold request.
            s_windGrenzwert.setProgress(i_windGrenzwert);

            sliderWindCanBeUsed(true);
        } else {
            s_windGrenzwert.setProgress(0);

            sliderWindCanBeUsed(false);
        }

        // Regen
        if (i_regenGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
            if (i_regenGrenzwert != Protocol_Defs.INVALID) {
                i_regenGrenzwert = Protocol_Defs.GRENZWERT_MAX;
            }
        }

        // Availability only greys the rain text. The on or off wording comes from the value: above
        // 0 and not INVALID reads on. Example: a value of 0 reads off even when rain is available.
        if (b_regenVerfuegbar) {
            ((TextView) fragmentView.findViewById(R.id.tvRegenFeedback)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.text_color));
        } else {
            ((TextView) fragmentView.findViewById(R.id.tvRegenFeedback)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.gray));
        }
        if ((i_regenGrenzwert > 0) &&  (i_regenGrenzwert != Protocol_Defs.INVALID)) {
            ((TextView) fragmentView.findViewById(R.id.tvRegenFeedback)).setText(getResources().getString(R.string.ein));
        } else {
            ((TextView) fragmentView.findViewById(R.id.tvRegenFeedback)).setText(getResources().getString(R.string.aus));
        }

        SeekBar s_regenGrenzwert = fragmentView.findViewById(R.id.seekBarRegen);
        if (i_regenGrenzwert != Protocol_Defs.INVALID) {
            s_regenGrenzwert.setProgress(i_regenGrenzwert);

            sliderRegenCanBeUsed(b_regenVerfuegbar);
        } else {
            s_regenGrenzwert.setProgress(0);

            sliderRegenCanBeUsed(false);
        }

        // Sonne
        if (i_sonneGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
            if (i_sonneGrenzwert != Protocol_Defs.INVALID) {
                i_sonneGrenzwert = Protocol_Defs.GRENZWERT_MAX;
            }
        }

        SeekBar s_sonneGrenzwert = fragmentView.findViewById(R.id.seekBarSonne);
        if (i_sonneGrenzwert != Protocol_Defs.INVALID) {
            s_sonneGrenzwert.setProgress(i_sonneGrenzwert);

            sliderSonneCanBeUsed(b_sonneVerfuegbar);
        } else {
            s_sonneGrenzwert.setProgress(0);

            sliderSonneCanBeUsed(false);
        }

        // Daemmerung
        if (i_daemmerungGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
            if (i_daemmerungGrenzwert != Protocol_Defs.INVALID) {
                i_daemmerungGrenzwert = Protocol_Defs.GRENZWERT_MAX;
            }
        }

        SeekBar s_daemmerungGrenzwert = fragmentView.findViewById(R.id.seekBarDaemmerung);
        if (i_daemmerungGrenzwert != Protocol_Defs.INVALID) {
            s_daemmerungGrenzwert.setProgress(i_daemmerungGrenzwert);

            sliderDaemmerungCanBeUsed(b_daemmerungVerfuegbar);
        } else {
            s_daemmerungGrenzwert.setProgress(0);

            sliderDaemmerungCanBeUsed(false);
        }

        // The rain panel is not made visible here. This class only ever sets it INVISIBLE.
        fragmentView.findViewById(R.id.layoutGrenzwertSonne).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.layoutGrenzwertDaemmerung).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.layoutGrenzwertWind).setVisibility(View.VISIBLE);

        // hideLockScreen re-enables the sliders from the flags that the sliderXCanBeUsed calls
        // above just set. Those calls must therefore come first.
        hideLockScreen();
    }

    /**
     * Applies the thresholds returned after a threshold change. Unlike the status reply, values
     * are clamped to GRENZWERT_MAX with no INVALID check, and slider usability is not touched.
     * hideLockScreen then re-enables the sliders that were usable before the lock.
     */
    private void handleGrenzwerteResponse (int i_responseRaumindex, int i_responseKanalindex, int i_windGrenzwert, int i_regenGrenzwert, int i_sonneGrenzwert, int i_daemmerungGrenzwert) {
        if ((i_responseRaumindex != i_selectedRaumindex) || (i_responseKanalindex != i_selectedKanalindex)) {
            return;
        }

        // Wind
        if (i_windGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
            i_windGrenzwert = Protocol_Defs.GRENZWERT_MAX;
        }

        SeekBar s_windGrenzwert = fragmentView.findViewById(R.id.seekBarWind);
        s_windGrenzwert.setProgress(i_windGrenzwert);

        // Regen
        if (i_regenGrenzwert > 0) {
            ((TextView) fragmentView.findViewById(R.id.tvRegenFeedback)).setText(getResources().getString(R.string.ein));
            if (i_regenGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
                i_regenGrenzwert = Protocol_Defs.GRENZWERT_MAX;
            }
        } else {
            ((TextView) fragmentView.findViewById(R.id.tvRegenFeedback)).setText(getResources().getString(R.string.aus));
        }

        SeekBar s_regenGrenzwert = fragmentView.findViewById(R.id.seekBarRegen);
        s_regenGrenzwert.setProgress(i_regenGrenzwert);

        // Sonne
        if (i_sonneGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
            i_sonneGrenzwert = Protocol_Defs.GRENZWERT_MAX;
        }

        SeekBar s_sonneGrenzwert = fragmentView.findViewById(R.id.seekBarSonne);
        s_sonneGrenzwert.setProgress(i_sonneGrenzwert);

        // Daemmerung
        if (i_daemmerungGrenzwert > Protocol_Defs.GRENZWERT_MAX) {
            i_daemmerungGrenzwert = Protocol_Defs.GRENZWERT_MAX;
        }

        SeekBar s_daemmerungGrenzwert = fragmentView.findViewById(R.id.seekBarDaemmerung);
        s_daemmerungGrenzwert.setProgress(i_daemmerungGrenzwert);

        hideLockScreen();
    }

    /**
     * Shows green or red sun and dusk icons for the new automatic state and hides them after
     * WMS_FEEDBACK_DELAY_MS. If the status panel is visible, it then re-reads the status.
     * Otherwise it releases the lock here, because no further request follows.
     */
    private void handleAutomatikResponse (boolean b_komfortOn) {

        ImageView iv_sonne = fragmentView.findViewById(R.id.ivSonneEinstellungen);
        ImageView iv_daemmerung = fragmentView.findViewById(R.id.ivDaemmerungEinstellungen);

        if (b_komfortOn) {
            iv_sonne.setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnenautomatik_gruen));
            iv_daemmerung.setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.daemmerungsautomatik_gruen));
        } else {
            iv_sonne.setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnenautomatik_rot));
            iv_daemmerung.setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.daemmerungsautomatik_rot));
        }

        iv_sonne.setVisibility(View.VISIBLE);
        iv_daemmerung.setVisibility(View.VISIBLE);

        new Handler(Looper.getMainLooper()).postDelayed(this::clearFeedback, WMSLedFeedback.WMS_FEEDBACK_DELAY_MS);

        // While the status panel is visible the lock stays on. The status request is sent instead,
        // and hideLockScreen in the status reply handler releases the lock.
        if (fragmentView.findViewById(R.id.layoutStatusAutomatik).getVisibility() == View.VISIBLE) {
            sendStatusAutomatikenRequestForCurrentKanal();

            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.VISIBLE);
        } else {
            hideLockScreen();

            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reacts to the stack state in a polling reply. A reply for another channel is dropped unless
     * it polls AUTOMATIK, which is not tied to a channel. BUSY re-encodes the same polling request
     * for the reply's room and channel and sends it after REQUEST_DELAY_AFTER_BUSY_MS. TIMEOUT
     * shows red, stops the spinner and unlocks. Any other feedback value leaves the screen
     * unchanged.
     */
    private void handlePollingResponse (int i_responseRaumIndex, int i_responseKanalIndex, Protocol_Defs.tePollingBefehl e_pollingBefehl, Protocol_Defs.teWMSStackFeedback e_wmsStackFeedback) {
        if (((i_responseRaumIndex != i_selectedRaumindex) || (i_responseKanalIndex != i_selectedKanalindex)) && (e_pollingBefehl != Protocol_Defs.tePollingBefehl.AUTOMATIK)) {
            return;
        }

        if (e_wmsStackFeedback == Protocol_Defs.teWMSStackFeedback.BUSY) {
            i_sendLength = Protocol.befehlPollingRequest(i_responseRaumIndex, i_responseKanalIndex, e_pollingBefehl, i_sendBuffer);
            if (i_sendLength > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(this::sendDataToServer, Protocol_Defs.REQUEST_DELAY_AFTER_BUSY_MS);
            }
        } else if (e_wmsStackFeedback == Protocol_Defs.teWMSStackFeedback.TIMEOUT) {
            showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.RED);

            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);

            hideLockScreen();

            // After a timeout on an automatic or threshold command, the status is read again so
            // that the text and sliders follow the device. The controls stay unlocked while the
            // spinner runs again.
            if ((e_pollingBefehl == Protocol_Defs.tePollingBefehl.AUTOMATIK) || (e_pollingBefehl == Protocol_Defs.tePollingBefehl.GRENZWERTE)) {
                sendStatusAutomatikenRequestForCurrentKanal();

                fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * First clears e_waitingWMSStackFeedback when the message belongs to the request being waited
     * for; the polling steps read that as the sign that feedback arrived. If the stack reports
     * BUSY, the same kind of request is sent again after REQUEST_DELAY_AFTER_BUSY_MS, and that
     * resend sets the waiting marker again. Other feedback values only update the waiting state.
     */
    private void handleWMSStackBusy (Protocol_Defs.teBefehlID _e_responseBefehlID, Protocol_Defs.teWMSStackFeedback _e_wmsStackFeedback) {
        if (((_e_responseBefehlID == Protocol_Defs.teBefehlID.GRENZWERTE_REQUEST) && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.GRENZWERTE_REQUEST)) ||
                ((_e_responseBefehlID == Protocol_Defs.teBefehlID.AUTOMATIK_REQUEST) && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.AUTOMATIK_REQUEST)) ||
                ((_e_responseBefehlID == Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_REQUEST) && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_REQUEST))) {
            e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.LAST;
        }

        if (_e_wmsStackFeedback == Protocol_Defs.teWMSStackFeedback.BUSY) {
            switch (_e_responseBefehlID) {
                case AUTOMATIK_REQUEST:
                    // The lambda reads b_komfortAutomatikOn when it runs, so the resend uses the
                    // state requested last.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> sendAutomatikRequest(b_komfortAutomatikOn), Protocol_Defs.REQUEST_DELAY_AFTER_BUSY_MS);
                    break;
                case GRENZWERTE_REQUEST:
                    new Handler(Looper.getMainLooper()).postDelayed(this::sendGrenzwerteRequestForCurrentKanal, Protocol_Defs.REQUEST_DELAY_AFTER_BUSY_MS);
                    break;
                case STATUS_AUTOMATIKEN_REQUEST:
                    new Handler(Looper.getMainLooper()).postDelayed(this::sendStatusAutomatikenRequestForCurrentKanal, Protocol_Defs.REQUEST_DELAY_AFTER_BUSY_MS);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * PANID_INVALID opens a one-button dialog and unlocks when OK or the back key closes it. Other
     * errors on a polling command resend the request named by e_lastBefehl after 500 ms. Any other
     * error unlocks at once and clears the symbol.
     */
    private void handleErrorCode (Protocol_Defs.teBefehlID _e_errorBefehlID, Protocol_Defs.teProtocolErrorCode _e_errorCode) {

        if (_e_errorCode == Protocol_Defs.teProtocolErrorCode.PANID_INVALID) {

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(fragmentView.getContext(), R.color.transparent)));
            dialog.setContentView(R.layout.one_button_dialog);
            // Touching outside does not close the dialog, so it closes only through the OK button
            // or the cancel listener below.
            dialog.setCanceledOnTouchOutside(false);

            TextView tv_title = dialog.findViewById(R.id.tvDialogTitle);
            tv_title.setText(getResources().getText(R.string.wms_netz));

            TextView tv_message = dialog.findViewById(R.id.tvDialogMessage);
            tv_message.setText(getResources().getText(R.string.webcontrol_noch_nicht_eingelert));

            dialog.show();

            Button btn_ok = dialog.findViewById(R.id.btnOneButtonDialog);
            // The back key cancels the dialog; that unlocks as OK does.
            dialog.setOnCancelListener(dialogInterface -> btn_ok.callOnClick());
            // dismiss does not fire the cancel listener, so the unlock runs once, whichever way
            // the dialog closes.
            btn_ok.setOnClickListener(view -> {
                hideLockScreen();

                fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);

                dialog.dismiss();
            });
        } else {
            // Only errors on a polling request are retried. The retry repeats the original
            // request, which starts its own polling again. Any other e_lastBefehl value, such as a
            // request that has not reached its polling step, unlocks instead.
            if (_e_errorBefehlID == Protocol_Defs.teBefehlID.POLLING_REQUEST) {

                switch (e_lastBefehl) {
                    case STATUS_AUTOMATIK_POLLING:
                        new Handler(Looper.getMainLooper()).postDelayed(this::sendStatusAutomatikenRequestForCurrentKanal, 500);
                        break;
                    case GRENZWERTE_POLLING:
                        new Handler(Looper.getMainLooper()).postDelayed(this::sendGrenzwerteRequestForCurrentKanal, 500);
                        break;
                    case AUTOMATIK_POLLING:
                        new Handler(Looper.getMainLooper()).postDelayed(() -> sendAutomatikRequest(b_komfortAutomatikOn), 500);
                        break;
                    default:
                        hideLockScreen();

                        fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);

                        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);
                        break;
                }
            } else {
                hideLockScreen();
                fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.INVISIBLE);
                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);
            }
        }
    }

    /**
     * Hands the shared buffer and its current length to the service. With no connected service,
     * nothing is sent and no error is raised.
     */
    private void sendDataToServer () {
        if (boundedTCPClientService != null) {
            boundedTCPClientService.sendDataToServer(i_sendBuffer, i_sendLength);
        }
    }

    /**
     * All four sliders share this fragment as their listener, and onStopTrackingTouch tells them
     * apart by view ID.
     */
    private void useSeekBarChangeListener () {
        ((SeekBar)fragmentView.findViewById(R.id.seekBarWind)).setOnSeekBarChangeListener(this);
        ((SeekBar)fragmentView.findViewById(R.id.seekBarRegen)).setOnSeekBarChangeListener(this);
        ((SeekBar)fragmentView.findViewById(R.id.seekBarSonne)).setOnSeekBarChangeListener(this);
        ((SeekBar)fragmentView.findViewById(R.id.seekBarDaemmerung)).setOnSeekBarChangeListener(this);
    }

    /**
     * Both buttons share onClick, which compares the clicked view with each button.
     */
    private void useImageButtonClickListener () {
        fragmentView.findViewById(R.id.btnAutomatikEin).setOnClickListener(this);
        fragmentView.findViewById(R.id.btnAutomatikAus).setOnClickListener(this);
    }

    /**
     * Progress is acted on only when the finger lifts, in onStopTrackingTouch. A drag therefore
     * sends one request, not one per step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // nicht benötigt
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nicht benötigt
    }

    /**
     * Whichever slider was released, one threshold request carries all four current positions.
     * Example: moving wind to 40 sends wind 40 together with the unchanged rain, sun and dusk
     * positions.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int i_seekbarID = seekBar.getId();

        switch (i_seekbarID) {
            case R.id.seekBarWind:
                sliderWindChanged();
                break;
            case R.id.seekBarRegen:
                sliderRegenChanged();
                break;
            case R.id.seekBarSonne:
                sliderSonneChanged();
                break;
            case R.id.seekBarDaemmerung:
                sliderDaemmerungChanged();
                break;
            default:
                break;
        }
    }

    /**
     * The four slider handlers are identical; each only sends the full threshold set for the
     * selected channel.
     */
    private void sliderWindChanged () {
        sendGrenzwerteRequestForCurrentKanal();
    }

    private void sliderRegenChanged () {
        sendGrenzwerteRequestForCurrentKanal();
    }

    private void sliderSonneChanged () {
        sendGrenzwerteRequestForCurrentKanal();
    }

    private void sliderDaemmerungChanged () {
        sendGrenzwerteRequestForCurrentKanal();
    }

    /**
     * Sets both the view's enabled state and the stored flag. hideLockScreen re-applies these
     * flags, so they decide which sliders come back after a lock.
     */
    private void sliderWindCanBeUsed (boolean b_isUsable) {
        fragmentView.findViewById(R.id.seekBarWind).setEnabled(b_isUsable);

        b_isSliderWindUsable = b_isUsable;
    }

    private void sliderRegenCanBeUsed (boolean b_isUsable) {
        fragmentView.findViewById(R.id.seekBarRegen).setEnabled(b_isUsable);

        b_isSliderRegenUsable = b_isUsable;
    }

    private void sliderSonneCanBeUsed (boolean b_isUsable) {
        fragmentView.findViewById(R.id.seekBarSonne).setEnabled(b_isUsable);

        b_isSliderSonneUsable = b_isUsable;
    }

    private void sliderDaemmerungCanBeUsed (boolean b_isUsable) {
        fragmentView.findViewById(R.id.seekBarDaemmerung).setEnabled(b_isUsable);

        b_isSliderDaemmerungUsable = b_isUsable;
    }

    /**
     * Hides the sun and dusk icons. It runs at setup and WMS_FEEDBACK_DELAY_MS after an automatic
     * reply.
     */
    private void clearFeedback () {
        ImageView iv_sonne = fragmentView.findViewById(R.id.ivSonneEinstellungen);
        ImageView iv_daemmerung = fragmentView.findViewById(R.id.ivDaemmerungEinstellungen);

        iv_sonne.setVisibility(View.INVISIBLE);
        iv_daemmerung.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the send symbol, with a minimum display time for red and green. The current colour is
     * read from the view tag. RED and GREEN show at once, restart the timer and schedule EMPTY
     * after WMS_LED_DELAY_MS. WHITE and EMPTY apply at once when the symbol is neither red nor
     * green or the delay has passed. Otherwise they are retried through
     * showWMSLedWithColorRepeated when the delay runs out.
     */
    private void showWMSLedWithColor (WMSLedFeedback.teWMSLedColor e_wmsLedColor) {
        long elapsedTime = System.currentTimeMillis() - startTimeWMSLed;

        boolean b_ledIsRed = false;
        boolean b_ledIsGreen = false;
        // The tag holds the Integer drawable ID set below, or null. toString and parseInt turn it
        // back into that ID. A null tag means the symbol was hidden or never set.
        Object redTag = fragmentView.findViewById(R.id.ivWMSLedEinstellungen).getTag();

        if (redTag != null) {
            if (Integer.parseInt(redTag.toString()) == R.drawable.sendesymbol_rot) {
                b_ledIsRed = true;
            } else if (Integer.parseInt(redTag.toString()) == R.drawable.sendesymbol_gruen) {
                b_ledIsGreen = true;
            }
        }

        switch (e_wmsLedColor) {
            case WHITE:
                // Clearing the flag lets the delayed WHITE and EMPTY retries run for this new
                // command.
                b_wmsFeedbackReceived = false;

                // Example with a delay of 1000 ms: GREEN is set at 0 ms, and WHITE is requested at
                // 300 ms. WHITE is scheduled for 700 ms later, so it appears at 1000 ms unless a
                // new red or green arrives first.
                if ((elapsedTime >= WMSLedFeedback.WMS_LED_DELAY_MS) || ((b_ledIsRed == false) && (b_ledIsGreen == false))) {
                    ((ImageView)fragmentView.findViewById(R.id.ivWMSLedEinstellungen)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_weiss));
                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setTag(R.drawable.sendesymbol_weiss);

                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setVisibility(View.VISIBLE);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.WHITE), (WMSLedFeedback.WMS_LED_DELAY_MS - elapsedTime));
                }
                break;
            case RED:
                b_wmsFeedbackReceived = true;

                ((ImageView)fragmentView.findViewById(R.id.ivWMSLedEinstellungen)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_rot));
                fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setTag(R.drawable.sendesymbol_rot);

                fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setVisibility(View.VISIBLE);

                new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY), WMSLedFeedback.WMS_LED_DELAY_MS);

                startTimeWMSLed = System.currentTimeMillis();
                break;
            case GREEN:
                b_wmsFeedbackReceived = true;

                ((ImageView)fragmentView.findViewById(R.id.ivWMSLedEinstellungen)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_gruen));
                fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setTag(R.drawable.sendesymbol_gruen);

                fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setVisibility(View.VISIBLE);

                new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY), WMSLedFeedback.WMS_LED_DELAY_MS);

                startTimeWMSLed = System.currentTimeMillis();
                break;
            case EMPTY:
                // EMPTY hides the symbol only when no red or green is showing, or when its minimum
                // time has passed.
                if ((elapsedTime >= WMSLedFeedback.WMS_LED_DELAY_MS) || ((b_ledIsRed == false) && (b_ledIsGreen == false))) {
                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setVisibility(View.INVISIBLE);
                    // Clearing the tag marks the symbol as neither red nor green for the next
                    // call.
                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setTag(null);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.EMPTY), (WMSLedFeedback.WMS_LED_DELAY_MS - elapsedTime));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delayed retry of WHITE or EMPTY from showWMSLedWithColor. It stops as soon as
     * b_wmsFeedbackReceived is true, so a red or green result shown after the retry was scheduled
     * is not replaced. Otherwise it repeats the timing test and may schedule itself again. Unlike
     * the direct call, WHITE here does not clear the flag.
     */
    private void showWMSLedWithColorRepeated (WMSLedFeedback.teWMSLedColor e_wmsLedColor) {
        long elapsedTime = System.currentTimeMillis() - startTimeWMSLed;

        boolean b_ledIsRed = false;
        boolean b_ledIsGreen = false;
        Object redTag = fragmentView.findViewById(R.id.ivWMSLedEinstellungen).getTag();

        if (redTag != null) {
            if (Integer.parseInt(redTag.toString()) == R.drawable.sendesymbol_rot) {
                b_ledIsRed = true;
            } else if (Integer.parseInt(redTag.toString()) == R.drawable.sendesymbol_gruen) {
                b_ledIsGreen = true;
            }
        }

        switch (e_wmsLedColor) {
            case WHITE:
                if (b_wmsFeedbackReceived) {
                    return;
                }

                if ((elapsedTime >= WMSLedFeedback.WMS_LED_DELAY_MS) || ((b_ledIsRed == false) && (b_ledIsGreen == false))) {
                    ((ImageView) fragmentView.findViewById(R.id.ivWMSLedEinstellungen)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_weiss));
                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setTag(R.drawable.sendesymbol_weiss);

                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setVisibility(View.VISIBLE);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.WHITE), (WMSLedFeedback.WMS_LED_DELAY_MS - elapsedTime));
                }
                break;
            case EMPTY:
                if (b_wmsFeedbackReceived) {
                    return;
                }

                if ((elapsedTime >= WMSLedFeedback.WMS_LED_DELAY_MS) || ((b_ledIsRed == false) && (b_ledIsGreen == false))) {
                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setVisibility(View.INVISIBLE);
                    fragmentView.findViewById(R.id.ivWMSLedEinstellungen).setTag(null);
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.EMPTY), (WMSLedFeedback.WMS_LED_DELAY_MS - elapsedTime));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts the tab lock and disables all sliders and both buttons. The disabling calls also
     * write the usable flags, so the four flags are saved before and restored after them.
     * hideLockScreen can then enable exactly the sliders that were usable before.
     */
    private void showLockScreen () {
        Intent sperreAktivierenIntent = new Intent();
        sperreAktivierenIntent.setAction(ACTION_START_TAB_LOCK);
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.sendBroadcast(sperreAktivierenIntent);
        }

        boolean b_isWindUsable = b_isSliderWindUsable;
        boolean b_isRegenUsable = b_isSliderRegenUsable;
        boolean b_isSonneUsable = b_isSliderSonneUsable;
        boolean b_isDaemmerungUsable = b_isSliderDaemmerungUsable;

        sliderWindCanBeUsed(false);
        sliderRegenCanBeUsed(false);
        sliderSonneCanBeUsed(false);
        sliderDaemmerungCanBeUsed(false);

        b_isSliderWindUsable = b_isWindUsable;
        b_isSliderRegenUsable = b_isRegenUsable;
        b_isSliderSonneUsable = b_isSonneUsable;
        b_isSliderDaemmerungUsable = b_isDaemmerungUsable;

        fragmentView.findViewById(R.id.btnAutomatikEin).setEnabled(false);
        fragmentView.findViewById(R.id.btnAutomatikAus).setEnabled(false);
    }

    /**
     * Broadcasts the unlock and re-applies each slider's stored usability. Both buttons are
     * enabled again in every case.
     */
    private void hideLockScreen () {
        Intent sperreAufhebenIntent = new Intent();
        sperreAufhebenIntent.setAction(ACTION_CLEAR_TAB_LOCK);
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.sendBroadcast(sperreAufhebenIntent);
        }

        sliderWindCanBeUsed(b_isSliderWindUsable);
        sliderRegenCanBeUsed(b_isSliderRegenUsable);
        sliderSonneCanBeUsed(b_isSliderSonneUsable);
        sliderDaemmerungCanBeUsed(b_isSliderDaemmerungUsable);

        fragmentView.findViewById(R.id.btnAutomatikEin).setEnabled(true);
        fragmentView.findViewById(R.id.btnAutomatikAus).setEnabled(true);
    }

    /**
     * Starts a status read for the selected channel, only while tab index 1 is selected and both
     * indices are set. Unlike the threshold and automatic requests, it does not lock the controls.
     * After sending, it marks STATUS_AUTOMATIKEN_REQUEST as waiting and schedules the polling step
     * after POLLING_DELAY_AFTER_REQUEST_MS.
     */
    private void sendStatusAutomatikenRequestForCurrentKanal () {

        boolean b_fragmentIsSelected = true;
        FragmentActivity parentActiviy = getActivity();
        if ((null == parentActiviy) || (((TabBarController_FragmentActivity) parentActiviy).getSelectedTabIndex() != 1)) {
            b_fragmentIsSelected = false;
        }

        if (!b_fragmentIsSelected) {
            return;
        }

        // Without a full selection nothing is encoded, and i_sendLength keeps its previous value.
        if ((i_selectedRaumindex == -1) || (i_selectedKanalindex == -1)) {
            return;
        }

        i_sendLength = Protocol.befehlStatusAutomatikenRequest(i_selectedRaumindex, i_selectedKanalindex, i_sendBuffer);
        // A length of 0 or less means Protocol built no command, so nothing is sent, marked or
        // scheduled.
        if (i_sendLength > 0) {
            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.VISIBLE);

            sendDataToServer();

            // The markers are set after the send. Broadcasts and posted callbacks all run on the
            // main thread, so no stack message can be handled between the send and these lines.
            e_lastBefehl = Protocol_Defs.teLastBefehl.STATUS_AUTOMATIK;
            e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_REQUEST;

            showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.WHITE);

            new Handler(Looper.getMainLooper()).postDelayed(this::sendStatusAutomatikenPollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Polling step of a status read, run on a timer. It sends a STATUS_AUTOMATIKEN polling request
     * in two cases: Protocol's last response is a stack message for STATUS_AUTOMATIKEN_REQUEST
     * with READY and the waiting marker is already cleared, or a polling request was the last
     * command. If neither holds and the request is still waiting, it checks again after
     * POLLING_DELAY_AFTER_REQUEST_MS; otherwise it stops.
     */
    private void sendStatusAutomatikenPollingRequestForCurrentKanal () {

        Protocol_Defs.LastBefehlResponse statusAutomatikenPollingResponse = Protocol.getLastBefehlResponse();
        boolean b_busyReceived = false;
        boolean b_fragmentIsSelected = true;

        FragmentActivity parentActiviy = getActivity();
        if ((null == parentActiviy) || (((TabBarController_FragmentActivity) parentActiviy).getSelectedTabIndex() != 1)) {
            b_fragmentIsSelected = false;
        }

        // Example: right after sending, the marker still equals STATUS_AUTOMATIKEN_REQUEST, so
        // this test fails and the step reschedules. After READY clears the marker, the next run
        // passes. If BUSY came instead, the marker is cleared but the feedback is not READY, so
        // this chain ends and the busy retry starts a new one.
        if (b_fragmentIsSelected && (statusAutomatikenPollingResponse.e_responseID == Protocol_Defs.teBefehlID.WMS_STACK_BUSY) && (statusAutomatikenPollingResponse.e_befehlID == Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_REQUEST) && (statusAutomatikenPollingResponse.e_feedback == Protocol_Defs.teWMSStackFeedback.READY) && (e_waitingWMSStackFeedback != Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_REQUEST)) {
            b_busyReceived = true;
        } else if (e_lastBefehl == Protocol_Defs.teLastBefehl.STATUS_AUTOMATIK_POLLING) {
            // ein bereits laufendes Polling wird auch ohne ausgewaehlten Tab fortgesetzt
            b_busyReceived = true;
        }

        if (b_busyReceived) {
            // The selection may have been cleared since the request was sent. In that case no
            // polling request is encoded.
            if ((i_selectedRaumindex == -1) || (i_selectedKanalindex == -1)) {
                return;
            }

            i_sendLength = Protocol.befehlPollingRequest(i_selectedRaumindex, i_selectedKanalindex, Protocol_Defs.tePollingBefehl.STATUS_AUTOMATIKEN, i_sendBuffer);
            if (i_sendLength > 0) {
                sendDataToServer();

                // Recording the polling step lets handleErrorCode resend the status request if
                // this polling request fails.
                e_lastBefehl = Protocol_Defs.teLastBefehl.STATUS_AUTOMATIK_POLLING;
            }
        } else if (b_fragmentIsSelected && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.STATUS_AUTOMATIKEN_REQUEST)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::sendStatusAutomatikenPollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Sends all four slider positions as a threshold request for the selected channel. It locks
     * the controls until a reply, error or failure unlocks them, then starts polling the same way
     * as the status read.
     */
    private void sendGrenzwerteRequestForCurrentKanal () {
        boolean b_fragmentIsSelected = true;
        FragmentActivity parentActiviy = getActivity();
        if ((null == parentActiviy) || (((TabBarController_FragmentActivity) parentActiviy).getSelectedTabIndex() != 1)) {
            b_fragmentIsSelected = false;
        }

        if (!b_fragmentIsSelected) {
            return;
        }

        if ((i_selectedRaumindex == -1) || (i_selectedKanalindex == -1)) {
            return;
        }

        int i_windSliderProgress = ((SeekBar)fragmentView.findViewById(R.id.seekBarWind)).getProgress();
        int i_regenSliderProgress = ((SeekBar)fragmentView.findViewById(R.id.seekBarRegen)).getProgress();
        int i_sonneSliderProgress = ((SeekBar)fragmentView.findViewById(R.id.seekBarSonne)).getProgress();
        int i_daemmerungSliderProgress = ((SeekBar)fragmentView.findViewById(R.id.seekBarDaemmerung)).getProgress();

        i_sendLength = Protocol.befehlGrenzwerteRequest(i_selectedRaumindex, i_selectedKanalindex, i_windSliderProgress, i_regenSliderProgress, i_sonneSliderProgress, i_daemmerungSliderProgress, i_sendBuffer);
        if (i_sendLength > 0) {
            // Locking comes after encoding, so a command that cannot be encoded leaves the
            // controls usable.
            showLockScreen();

            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.VISIBLE);

            sendDataToServer();

            e_lastBefehl = Protocol_Defs.teLastBefehl.GRENZWERTE;
            e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.GRENZWERTE_REQUEST;

            showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.WHITE);

            new Handler(Looper.getMainLooper()).postDelayed(this::sendGrenzwertePollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Polling step for a threshold change. It uses the same test as the status polling step, keyed
     * to GRENZWERTE_REQUEST and the GRENZWERTE polling command.
     */
    private void sendGrenzwertePollingRequestForCurrentKanal () {

        Protocol_Defs.LastBefehlResponse grenzwertePollingResponse = Protocol.getLastBefehlResponse();
        boolean b_busyReceived = false;
        boolean b_fragmentIsSelected = true;

        FragmentActivity parentActiviy = getActivity();
        if ((null == parentActiviy) || (((TabBarController_FragmentActivity) parentActiviy).getSelectedTabIndex() != 1)) {
            b_fragmentIsSelected = false;
        }

        if (b_fragmentIsSelected && (grenzwertePollingResponse.e_responseID == Protocol_Defs.teBefehlID.WMS_STACK_BUSY) && (grenzwertePollingResponse.e_befehlID == Protocol_Defs.teBefehlID.GRENZWERTE_REQUEST) && (grenzwertePollingResponse.e_feedback == Protocol_Defs.teWMSStackFeedback.READY) && (e_waitingWMSStackFeedback != Protocol_Defs.teBefehlID.GRENZWERTE_REQUEST)) {
            b_busyReceived = true;
        } else if (e_lastBefehl == Protocol_Defs.teLastBefehl.GRENZWERTE_POLLING) {
            b_busyReceived = true;
        }

        if (b_busyReceived) {
            if ((i_selectedRaumindex == -1) || (i_selectedKanalindex == -1)) {
                return;
            }

            i_sendLength = Protocol.befehlPollingRequest(i_selectedRaumindex, i_selectedKanalindex, Protocol_Defs.tePollingBefehl.GRENZWERTE, i_sendBuffer);
            if (i_sendLength > 0) {
                sendDataToServer();

                e_lastBefehl = Protocol_Defs.teLastBefehl.GRENZWERTE_POLLING;
            }
        } else if (b_fragmentIsSelected && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.GRENZWERTE_REQUEST)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::sendGrenzwertePollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Switches the automatic mode on or off. It needs no selected channel but runs only while tab
     * index 1 is shown. The requested state is stored so that busy and error retries send the same
     * value.
     */
    private void sendAutomatikRequest (boolean b_komfortOn) {
        boolean b_fragmentIsSelected = true;
        FragmentActivity parentActiviy = getActivity();
        if ((null == parentActiviy) || (((TabBarController_FragmentActivity) parentActiviy).getSelectedTabIndex() != 1)) {
            b_fragmentIsSelected = false;
        }

        if (!b_fragmentIsSelected) {
            return;
        }

        i_sendLength = Protocol.befehlAutomatikRequest(b_komfortOn, i_sendBuffer);
        if (i_sendLength > 0) {
            showLockScreen();

            fragmentView.findViewById(R.id.activityIndicatorEinstellungen).setVisibility(View.VISIBLE);

            sendDataToServer();

            e_lastBefehl = Protocol_Defs.teLastBefehl.AUTOMATIK;
            e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.AUTOMATIK_REQUEST;

            b_komfortAutomatikOn = b_komfortOn;

            showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.WHITE);

            new Handler(Looper.getMainLooper()).postDelayed(this::sendAutomatikPollingRequest, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Polling step for the automatic switch, with the same test as the other polling steps. Its
     * polling request always uses room 0 and channel 0, and handlePollingResponse accepts
     * AUTOMATIK replies regardless of the selection.
     */
    private void sendAutomatikPollingRequest () {

        Protocol_Defs.LastBefehlResponse automatikPollingResponse = Protocol.getLastBefehlResponse();
        boolean b_busyReceived = false;
        boolean b_fragmentIsSelected = true;

        FragmentActivity parentActiviy = getActivity();
        if ((null == parentActiviy) || (((TabBarController_FragmentActivity) parentActiviy).getSelectedTabIndex() != 1)) {
            b_fragmentIsSelected = false;
        }

        if (b_fragmentIsSelected && (automatikPollingResponse.e_responseID == Protocol_Defs.teBefehlID.WMS_STACK_BUSY) && (automatikPollingResponse.e_befehlID == Protocol_Defs.teBefehlID.AUTOMATIK_REQUEST) && (automatikPollingResponse.e_feedback == Protocol_Defs.teWMSStackFeedback.READY) && (e_waitingWMSStackFeedback != Protocol_Defs.teBefehlID.AUTOMATIK_REQUEST)) {
            b_busyReceived = true;
        } else if (e_lastBefehl == Protocol_Defs.teLastBefehl.AUTOMATIK_POLLING) {
            b_busyReceived = true;
        }

        if (b_busyReceived) {
            i_sendLength = Protocol.befehlPollingRequest(0, 0, Protocol_Defs.tePollingBefehl.AUTOMATIK, i_sendBuffer);
            if (i_sendLength > 0) {
                sendDataToServer();

                e_lastBefehl = Protocol_Defs.teLastBefehl.AUTOMATIK_POLLING;
            }
        } else if (b_fragmentIsSelected && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.AUTOMATIK_REQUEST)) {
            new Handler(Looper.getMainLooper()).postDelayed(this::sendAutomatikPollingRequest, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Only ImageButton clicks are handled, each compared with the buttons looked up again from
     * fragmentView. btnAutomatikEin requests true and btnAutomatikAus requests false.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof ImageButton) {
            if (view.equals(fragmentView.findViewById(R.id.btnAutomatikEin))) {
                sendAutomatikRequest(true);
            } else if (view.equals(fragmentView.findViewById(R.id.btnAutomatikAus))) {
                sendAutomatikRequest(false);
            }
        }
    }
}
