/*
 * Lets the user pick a Raum and a Kanal from Infrastruktur in two spinners, shows the matching
 * product picture and controls, and talks to the bound TCPClient_Service. Each command is encoded
 * by Protocol into the shared i_sendBuffer, sent, and followed by a delayed polling request.
 * Replies arrive as broadcasts and are handled only while tab index 0 of the host activity is
 * selected. BUSY replies resend after a delay, a moving product is queried again, and a TIMEOUT or
 * error ends the procedure. A Kanalbedienung locks spinners and buttons until hideLockScreen, and
 * the LED icon turns white while waiting and green or red on a result.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for the three seekbars, the service binding, the six image buttons and
 * both spinners. Each callback below must therefore tell its sources apart, by view id or by
 * comparing the parent with the spinner views.
 */
public class Bedienung_Fragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
    ServiceConnection, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Broadcast by hideLockScreen on every call made while the view exists, whether or not a lock
     * was active.
     */
    public static final String ACTION_CLEAR_TAB_LOCK = "TabSperreAufheben";
    /**
     * Broadcast by showLockScreen only on the change from unlocked to locked, because it first
     * checks whether spinnerRaum is still enabled; a second lock request sends nothing.
     */
    public static final String ACTION_START_TAB_LOCK = "TabSperreStarten";

    /**
     * Inflated view of this fragment, and every view lookup goes through it. Only hideLockScreen
     * checks it for null, so all other methods assume onCreateView has already run.
     */
    private View fragmentView = null;

    /**
     * Created once in onCreateView, registered in onResume and unregistered in onPause, so replies
     * that arrive while the fragment is paused are never seen.
     */
    private BroadcastReceiver tcpClientBroadcastReceiver = null;
    /**
     * Filled asynchronously by onServiceConnected after bindService returns. It is null before
     * that and after a disconnect, and sendDataToServer then drops the data without error.
     */
    private TCPClient_Service boundedTCPClientService = null;
    /**
     * Holds the result of bindService, so unbindFromTCPClientService only unbinds a binding that
     * actually succeeded.
     */
    private boolean b_isBoundToTCPClientService = false;

    /**
     * Single outgoing buffer shared by every command. Each Protocol.befehl call overwrites it and
     * returns the byte count into i_sendLength. A delayed sendDataToServer reads the buffer when
     * it runs, so whatever command was built last by then is what gets sent.
     */
    private final int[] i_sendBuffer = new int[Protocol_Defs.BEFEHLLAENGE_MAX_BYTES];
    private int i_sendLength = 0;

    /**
     * Start values used by initSlider and the init-detail methods: the position sliders sit at 50
     * of 0..100 and the Neigung slider at 0.
     */
    private static final int SLIDER_POSITION_INIT = 50;
    private static final int SLIDER_NEIGUNG_INIT = 0;

    /**
     * Range of the position and volant sliders, shown with a percent sign. Only the maximum goes
     * into setMax, since the seekbar itself starts at 0.
     */
    private static final int SLIDER_POSITION_MIN = 0;
    private static final int SLIDER_POSITION_MAX = 100;

    /**
     * Signed Neigung range. The seekbar runs from 0 to MAX - MIN = 160, so its progress holds the
     * value minus MIN: progress 0 is -80, progress 80 is 0 and progress 160 is 80.
     */
    private static final int SLIDER_NEIGUNG_MIN = -80;
    private static final int SLIDER_NEIGUNG_MAX = 80;

    /**
     * Index into Infrastruktur and raumliste, where -1 means no Raum exists. The handle methods
     * ignore replies whose Raum index differs from it.
     */
    private int i_selectedRaumindex = -1;
    /**
     * Index into the selected Raum's Kanal list, -1 while none is chosen. onItemSelected sets it
     * to -1 on a Raum change, and it stays there until the Kanal spinner reports its row.
     */
    private int i_selectedKanalindex = -1;

    /**
     * Set by setLastSpinnerState when the stored Raum and Kanal still match by both index and
     * name. The next Raum spinner callback selects i_lastSelectedKanalindex once and then clears
     * the flag.
     */
    private boolean b_useLastSelectedKanalindex = false;
    private int i_lastSelectedKanalindex = 0;

    /**
     * True after a red or green result and false after a white request. While it is true,
     * showWMSLedWithColorRepeated drops deferred grey and white updates.
     */
    private boolean b_wmsFeedbackReceived = false;

    /**
     * raumliste and kanalliste are parallel: kanalliste.get(i) holds the Kanal names of the Raum
     * at raumliste.get(i). They are filled only while raumliste is empty, so they persist across
     * view recreation for as long as the fragment instance lives. The spinner adapters wrap these
     * lists directly.
     */
    private final List<String> raumliste = new ArrayList<>();
    private final ArrayList<ArrayList<String>> kanalliste = new ArrayList<>();
    /**
     * Replaced whenever the Raum changes, because each Raum has its own list of Kanal names.
     */
    private ArrayAdapter<String> adapterKanaele = null;

    /**
     * While true, sendPositionRequestForCurrentKanal sends nothing. A polling TIMEOUT or a
     * PANID_INVALID error clears it, and on TIMEOUT a previously true value leads to a fresh
     * position request.
     */
    private boolean b_isAutomatikProzedurAktiv = false;

    /**
     * Copy of the last Kanalbedienung command, written by
     * sendKanalbedienungRequestForCurrentKanal. repeatKanalbedienung uses it to resend the command
     * unchanged after a BUSY reply or a failed polling request.
     */
    private Protocol_Defs.teFunktionscode e_lastFunktionscode;
    private int i_lastArg1, i_lastArg2, i_lastArg3, i_lastArg4;

    /**
     * True from sending a Kanalbedienung until its response, a polling TIMEOUT or a PANID_INVALID
     * error. While it is set, position requests are suppressed so they do not interleave with the
     * command.
     */
    private boolean b_isKanalbedienungProzedurAktiv = false;

    /**
     * Lets the first Kanal spinner callback through even though its row equals the index that
     * initSpinners already set. Without it, the first Kanal would never trigger a position request
     * or store its preferences.
     */
    private boolean b_isInitialKanalSelection = true;

    /**
     * Step of the current exchange: POSITION or KANALBEDIENUNG right after a request, and the
     * matching POLLING value once the polling request has gone out. handleErrorCode uses it to
     * choose the retry, and the polling methods keep polling while it names their own polling
     * step.
     */
    private Protocol_Defs.teLastBefehl e_lastBefehl;
    /**
     * Request whose WMS stack reply is still awaited, or LAST when none is. It is set when a
     * position or Kanalbedienung request is sent and reset by handleWmsStackFeedback when the
     * matching reply arrives; until then the polling methods keep rechecking.
     */
    private Protocol_Defs.teBefehlID e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.LAST;
    /**
     * Time the LED last turned red or green, or the time initWMSLed ran. showWMSLedWithColor
     * compares it against WMS_LED_DELAY_MS so a result colour stays visible for at least that
     * long.
     */
    private long startTimeWMSLed;

    /*
    ###############
    #  Overrides  #
    ###############
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.bedienung, container, false);

        // The order matters. The layout and slider setup need fragmentView, and
        // setLastSpinnerState calls setSelection on the Raum spinner, so it needs the adapter that
        // initSpinners installs first.
        initBedienungScreenLayout();
        initSlider();
        initSpinners();
        setLastSpinnerState();

        // Only creates the receiver; registration happens later in onResume.
        useTCPClientBroadcastReceiver();

        useImageButtonClickListener();

        // Binding completes asynchronously through onServiceConnected, and boundedTCPClientService
        // stays null until then.
        bindToTCPClientService();

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // The binding made in onCreateView is released only here, so it lasts as long as the
        // fragment instance rather than its view.
        super.onDestroy();

        unbindFromTCPClientService();
    }

    /*
    #################
    #  Initialize   #
    #################
     */

    private void initBedienungScreenLayout() {

        // Sets startTimeWMSLed to now and asks for grey. On a fresh view the LED tag is null, so
        // the icon is hidden at once instead of being deferred.
        initWMSLed();

        // Starts with all four feedback icons hidden, since handleKanalbedienungResponse only ever
        // turns them on.
        clearFeedback();

        // Activity Indicator initial unsichtbar
        fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);

        // On a recreated view, i_selectedRaumindex keeps its old value, so the product area is
        // hidden here only while no Raum has been selected.
        if (i_selectedRaumindex == -1) {
            fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the ranges and start positions of the three sliders. It is also called from
     * callWhenBedienungAppears, so every resume resets the sliders to their start values.
     */
    private void initSlider() {
        VerticalSeekBar bar_Position
                = fragmentView.findViewById(R.id.seekBarPosition);
        VerticalSeekBar bar_Neigung
                = fragmentView.findViewById(R.id.seekBarNeigung);
        VerticalSeekBar bar_Position_Volant
                = fragmentView.findViewById(R.id.seekBarPositionVolant);

        // The position range is 0..100, so progress equals the percentage shown.
        bar_Position.setMax(SLIDER_POSITION_MAX);
        // Neigung gets a max of 80 - (-80) = 160, which maps the whole signed range onto
        // non-negative progress values.
        bar_Neigung.setMax(SLIDER_NEIGUNG_MAX - SLIDER_NEIGUNG_MIN);
        bar_Position_Volant.setMax(SLIDER_POSITION_MAX);

        // Listeners are attached before the start progress is set, so any change callbacks those
        // calls fire reach the text updaters.
        useSeekBarChangeListener();

        bar_Position.setProgressAndThumb(SLIDER_POSITION_INIT);
        // Progress is (-(-80)) + 0 = 80, which sliderNeigungChanged shows as 80 + (-80) = 0
        // degrees.
        bar_Neigung.setProgressAndThumb((-SLIDER_NEIGUNG_MIN) + SLIDER_NEIGUNG_INIT);
        bar_Position_Volant.setProgressAndThumb(SLIDER_POSITION_INIT);
    }

    /**
     * Builds the name lists once, installs the spinner adapters, and preselects the first Raum and
     * its first Kanal. With no Raum, both indices end up at -1 and no adapter is set.
     */
    private void initSpinners() {
        // Placeholder adapter over an empty list, replaced below when the first Raum has Kanal
        // entries.
        adapterKanaele = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                new ArrayList<>());

        // The Raum count is read fresh on every call, while the name lists are built only once.
        int i_maxRaeume = Infrastruktur.getInstance().getRoomCount();

        // Filling only an empty list stops a recreated view from appending the same names a second
        // time.
        if (raumliste.size() == 0) {
            Raum temp_raum;
            int i_maxKanaele;

            // Both lists grow in step, one Kanal name list per Raum, so kanalliste index i always
            // belongs to raumliste index i.
            for (int i_raeume = 0; i_raeume < i_maxRaeume; i_raeume++) {
                temp_raum = Infrastruktur.getInstance().getRaumAtIndex(i_raeume);
                raumliste.add(Infrastruktur.getInstance().getRaumAtIndex(i_raeume).getName());
                kanalliste.add(new ArrayList<>());

                i_maxKanaele = temp_raum.getKanalCount();

                for (int i_kanaele = 0; i_kanaele < i_maxKanaele; i_kanaele++) {
                    kanalliste.get(i_raeume).add(temp_raum.getKanalAtIndex(i_kanaele).getName());
                }
            }
        }

        Spinner spinnerRaum = fragmentView.findViewById(R.id.spinnerRaum);
        Spinner spinnerKanal = fragmentView.findViewById(R.id.spinnerKanal);

        ArrayAdapter<String> adapterRaeume;

        // With at least one Raum, the first one is selected. Its Kanal spinner gets an adapter
        // only if that Raum has Kanal entries; otherwise i_selectedKanalindex is -1.
        if (i_maxRaeume > 0) {
            i_selectedRaumindex = 0;

            adapterRaeume = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                    raumliste);
            adapterRaeume.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerRaum.setAdapter(adapterRaeume);
            spinnerRaum.setSelection(i_selectedRaumindex);

            if (kanalliste.get(i_selectedRaumindex).size() > 0) {
                i_selectedKanalindex = 0;

                adapterKanaele = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                        kanalliste.get(i_selectedRaumindex));
                adapterKanaele.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spinnerKanal.setAdapter(adapterKanaele);
            } else {
                // A first Raum without Kanal entries leaves the product area hidden until another
                // Raum is chosen.
                i_selectedKanalindex = -1;
            }
        } else {
            // With -1, onResume and showCorrectProductInitScreenForCurrentKanal keep the product
            // area hidden.
            i_selectedRaumindex = -1;
        }

        // Spinner selection callbacks arrive later, during layout, so the selections made above
        // still reach onItemSelected after these listeners are set.
        spinnerRaum.setOnItemSelectedListener(this);

        spinnerKanal.setOnItemSelectedListener(this);
    }

    private void initWMSLed() {
        startTimeWMSLed = System.currentTimeMillis();
        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);
    }

    /*
    #################
    #  Life Cycles  #
    #################
     */

    @Override
    public void onResume() {
        // Hides the product area again if there is still no Raum, registers the receiver for the
        // three service actions, and refreshes the screen and the position.
        super.onResume();

        if (i_selectedRaumindex == -1) {
            fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.INVISIBLE);
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(TCPClient_Service.ACTION_CONNECTION_FAILED);
        filter.addAction(TCPClient_Service.ACTION_RESPONSE_MISSED);
        filter.addAction(TCPClient_Service.ACTION_DATA_RECEIVED);

        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, and then no receiver is registered.
        if(activity != null) {
            activity.registerReceiver(tcpClientBroadcastReceiver, filter);
        }

        // Runs after registration, so the reply to the position request it may send can be
        // received.
        callWhenBedienungAppears();
    }

    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // Mirrors the registration in onResume, so replies are received only while the
            // fragment is resumed.
            activity.unregisterReceiver(tcpClientBroadcastReceiver);
        }

        super.onPause();
    }

    /**
     * Clears any leftover lock and busy indicator, rebuilds the control area for the current
     * Kanal, resets the sliders and, for a product Kanal, asks for its current position.
     */
    private void callWhenBedienungAppears() {
        hideLockScreen();
        fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);

        showCorrectProductInitScreenForCurrentKanal();
        initSlider();

        // No request is sent while no Kanal is selected or onServiceConnected has not yet run; the
        // Kanal spinner callback can still send one later.
        if ((i_selectedKanalindex != -1) && (boundedTCPClientService != null)) {
            Kanal temp_kanal = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                    .getKanalAtIndex(i_selectedKanalindex);
            // Scene Kanal entries and entries with an INVALID product type have no position to
            // query.
            if ((!temp_kanal.getIsSzene()) && (temp_kanal.getProdukttyp()
                    != Kanal.teProdukttyp.INVALID.getValue())) {
                sendPositionRequestForCurrentKanal();
            }
        }
    }

    /*
    ##########################
    #  Service Connections   #
    ##########################
     */

    @Override
    public void onServiceConnected(ComponentName className, IBinder mBinder) {
        // The cast expects the service's LocalTCPClientBinder, so this works only for a binder
        // from the same process.
        boundedTCPClientService = ((TCPClient_Service.LocalTCPClientBinder) mBinder)
                .getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Called when the service connection drops. b_isBoundToTCPClientService stays true, so
        // onDestroy still unbinds.
        boundedTCPClientService = null;
    }

    private void bindToTCPClientService() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // BIND_AUTO_CREATE starts the service if it is not running, and the returned boolean
            // decides whether unbinding is needed later.
            b_isBoundToTCPClientService = activity.bindService(new Intent(activity, TCPClient_Service.class),
                    this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds at most once, because the flag is cleared afterwards and a second call does nothing.
     */
    private void unbindFromTCPClientService() {
        if (b_isBoundToTCPClientService) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // If the activity is already gone, the unbind call is skipped but the flag and
                // service reference are still reset.
                activity.unbindService(this);
            }
            b_isBoundToTCPClientService = false;
            boundedTCPClientService = null;
        }
    }

    /*
    ####################
    #  Spinner Change  #
    ####################
     */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i_row, long id) {
        // Runs before the null-view check, so every selection callback refreshes the product
        // screen while the first Raum and first Kanal are selected.
        if ((i_selectedRaumindex == 0) && (i_selectedKanalindex == 0)) {
            showCorrectProductInitScreenForCurrentKanal();
        }

        // Apart from the refresh above, callbacks without a row view are ignored.
        if (view != null) {
            Spinner spinnerRaum = fragmentView.findViewById(R.id.spinnerRaum);
            Spinner spinnerKanal = fragmentView.findViewById(R.id.spinnerKanal);

            // Both spinners share this listener, so the source is found by comparing parent with
            // each spinner view.
            if (parent.equals(spinnerRaum)) {
                // Only a real Raum change rebuilds the Kanal list; a repeated report of the same
                // row goes to the else branch.
                if (i_selectedRaumindex != i_row) {
                    i_selectedRaumindex = i_row;

                    // Index and name are stored together, so setLastSpinnerState can later check
                    // that the index still names the same Raum.
                    ProjectPreferences.setDefaultRaumindex(getActivity(), i_selectedRaumindex);
                    ProjectPreferences.setDefaultRaumname(getActivity(), Infrastruktur
                            .getInstance().getRaumAtIndex(i_selectedRaumindex).getName());

                    adapterKanaele = new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
                            kanalliste.get(i_selectedRaumindex));
                    adapterKanaele.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinnerKanal.setAdapter(adapterKanaele);

                    // Setting -1 hides the product area until the Kanal spinner reports its row
                    // for the new list.
                    i_selectedKanalindex = -1;

                    if (kanalliste.get(i_selectedRaumindex).size() > 0) {
                        // Example: the stored Raum 1 and Kanal 2 match, so setLastSpinnerState
                        // selects Raum 1. This callback then installs Raum 1's list and selects
                        // Kanal 2 instead of 0, and clears the flag so later Raum changes start at
                        // 0.
                        if (b_useLastSelectedKanalindex) {
                            spinnerKanal.setSelection(i_lastSelectedKanalindex);
                            b_useLastSelectedKanalindex = false;
                        } else {
                            // Without a pending restore, a Raum change starts at the first Kanal.
                            spinnerKanal.setSelection(0);
                        }
                    }
                } else {
                    // The same Raum is reported again, as happens when the restored Raum is index
                    // 0, which initSpinners had already selected. The pending Kanal is still
                    // applied here, once.
                    if (b_useLastSelectedKanalindex) {
                        spinnerKanal.setSelection(i_lastSelectedKanalindex);
                        b_useLastSelectedKanalindex = false;
                    }
                }

                // Refreshes the controls; after a Raum change i_selectedKanalindex is -1, so this
                // hides the product area.
                showCorrectProductInitScreenForCurrentKanal();

                // Activity Indicator ausblenden
                fragmentView.findViewById(R.id.activityIndicatorBedienung)
                        .setVisibility(View.INVISIBLE);

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);
            } else if (parent.equals(spinnerKanal)) {
                // Handles a new row, or the very first Kanal callback even when its row equals the
                // preset index 0.
                if ((i_selectedKanalindex != i_row) || b_isInitialKanalSelection) {
                    b_isInitialKanalSelection = false;

                    i_selectedKanalindex = i_row;

                    // Stored as index plus name, like the Raum, so a later restore can verify
                    // both.
                    ProjectPreferences.setDefaultKanalindex(getActivity(), i_selectedKanalindex);
                    ProjectPreferences.setDefaultKanalname(getActivity(),
                            kanalliste.get(i_selectedRaumindex).get(i_selectedKanalindex));

                    showCorrectProductInitScreenForCurrentKanal();

                    Kanal temp_kanal = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                            .getKanalAtIndex(i_selectedKanalindex);
                    // Only product Kanal entries are queried; for scenes and INVALID types, the
                    // busy indicator and LED are reset instead.
                    if ((!temp_kanal.getIsSzene()) && (temp_kanal.getProdukttyp()
                            != Kanal.teProdukttyp.INVALID.getValue())) {
                        // The position reply later makes the product area visible and sets the
                        // sliders.
                        sendPositionRequestForCurrentKanal();
                    } else {
                        // Activity Indicator ausblenden
                        fragmentView.findViewById(R.id.activityIndicatorBedienung)
                                .setVisibility(View.INVISIBLE);

                        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);
                    }
                }
            }
        }
    }

    /**
     * Restores the Raum and Kanal stored in ProjectPreferences only when each stored index is in
     * range and still carries the stored name. This keeps a changed Infrastruktur from restoring a
     * different entry.
     */
    private void setLastSpinnerState() {
        // These values are written by the setDefault calls in onItemSelected.
        int lastDefaultRaumindex = ProjectPreferences.getDefaultRaumindex(getActivity());
        String lastDefaultRaumname = ProjectPreferences.getDefaultRaumname(getActivity());
        int lastDefaultKanalindex = ProjectPreferences.getDefaultKanalindex(getActivity());
        String lastDefaultKanalname = ProjectPreferences.getDefaultKanalname(getActivity());

        int i_maxRaumindex = Infrastruktur.getInstance().getRoomCount();

        String temp_raumname = "";
        String temp_kanalname = "";
        // Example: with 3 Raum entries and a stored index of 5, no compare name is read, the name
        // checks below fail and nothing is restored.
        if (lastDefaultRaumindex < i_maxRaumindex) {
            temp_raumname = Infrastruktur.getInstance().getRaumAtIndex(lastDefaultRaumindex).getName();

            int i_maxKanalindex = Infrastruktur.getInstance().getRaumAtIndex(lastDefaultRaumindex).getKanalCount();

            // The Kanal is checked only inside a valid Raum. A Kanal mismatch still lets the Raum
            // be restored, which then starts at its first Kanal.
            if (lastDefaultKanalindex < i_maxKanalindex) {
                temp_kanalname = Infrastruktur.getInstance().getRaumAtIndex(lastDefaultRaumindex)
                        .getKanalAtIndex(lastDefaultKanalindex).getName();
            }
        }

        if (!lastDefaultRaumname.isEmpty() && lastDefaultRaumname.equals(temp_raumname)) {
            if (!lastDefaultKanalname.isEmpty() && lastDefaultKanalname.equals(temp_kanalname)) {
                // Only the index is kept here. The Kanal is selected later, after the Raum spinner
                // callback has installed that Raum's list.
                b_useLastSelectedKanalindex = true;
                i_lastSelectedKanalindex = lastDefaultKanalindex;
            }

            ((Spinner) fragmentView.findViewById(R.id.spinnerRaum)).setSelection(lastDefaultRaumindex);
        }
    }

    /*
    ##########################
    #  TCPClient Connection  #
    ##########################
     */

    private void useTCPClientBroadcastReceiver() {
        // Routes service broadcasts to the handle methods. All of them are ignored unless tab
        // index 0 of the host activity is selected, so replies received while another tab is
        // showing leave this screen unchanged.
        tcpClientBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FragmentActivity activity = getActivity();
                // The host must be a TabBarController_FragmentActivity, or this cast throws; a
                // detached fragment counts as not selected.
                boolean b_isTabSelected = ((activity != null) && (((TabBarController_FragmentActivity) activity).getSelectedTabIndex() == 0));

                String temp_action = intent.getAction();

                if (b_isTabSelected) {
                    if (temp_action.equals(TCPClient_Service.ACTION_CONNECTION_FAILED)) {
                        handleTCPClientActionConnectionFailed();
                    } else if (temp_action.equals(TCPClient_Service.ACTION_RESPONSE_MISSED)) {
                        handleTCPClientActionResponseMissed();
                    } else if (temp_action.equals(TCPClient_Service.ACTION_DATA_RECEIVED)) {
                        // A missing id extra falls back to LAST, and an id that fromValue cannot
                        // map ends handling below.
                        int i_temp_responseID = intent.getIntExtra(TCPClient_Service.RESPONSE_ID,
                            Protocol_Defs.teBefehlID.LAST.getValue());

                        Protocol_Defs.teBefehlID e_temp_responseID =
                                Protocol_Defs.teBefehlID.fromValue(i_temp_responseID);

                        // Unknown ids are dropped here, before the switch statement, which cannot
                        // take null.
                        if (e_temp_responseID == null) {
                            return;
                        }

                        // Response kinds not listed here are ignored.
                        switch (e_temp_responseID) {
                            case KANALBEDIENUNG_RESPONSE: {
                                // Missing index extras default to -1, and missing feedback
                                // defaults to 0, which sets no icon.
                                int i_temp_raumindex = intent.getIntExtra(TCPClient_Service.RAUMINDEX, -1);
                                int i_temp_kanalindex = intent.getIntExtra(TCPClient_Service.KANALINDEX, -1);
                                int i_temp_feedback = intent.getIntExtra(TCPClient_Service.FEEDBACK, 0);

                                handleKanalbedienungResponse(i_temp_raumindex, i_temp_kanalindex, i_temp_feedback);
                                break;
                            }
                            case POSITION_RESPONSE: {
                                int i_temp_raumindex = intent.getIntExtra(TCPClient_Service.RAUMINDEX, -1);
                                int i_temp_kanalindex = intent.getIntExtra(TCPClient_Service.KANALINDEX, -1);

                                // Missing values default to false and to Protocol_Defs.INVALID,
                                // and every display step skips an INVALID value.
                                boolean b_temp_fahrt = intent.getBooleanExtra(TCPClient_Service.FAHRT, false);

                                int i_temp_position = intent.getIntExtra(TCPClient_Service.POSITION, Protocol_Defs.INVALID);
                                int i_temp_winkel = intent.getIntExtra(TCPClient_Service.WINKEL, Protocol_Defs.INVALID);
                                int i_temp_positionvolant_1 = intent.getIntExtra(TCPClient_Service.POS_VOL_1, Protocol_Defs.INVALID);

                                handlePositionResponse(i_temp_raumindex, i_temp_kanalindex,
                                        b_temp_fahrt, i_temp_position, i_temp_winkel,
                                        i_temp_positionvolant_1);
                                break;
                            }
                            case POLLING_RESPONSE: {
                                int i_temp_raumindex = intent.getIntExtra(TCPClient_Service.RAUMINDEX, -1);
                                int i_temp_kanalindex = intent.getIntExtra(TCPClient_Service.KANALINDEX, -1);
                                int i_temp_pollingbefehl = intent.getIntExtra(TCPClient_Service.POLLING_BEFEHL,
                                        Protocol_Defs.tePollingBefehl.LAST.getValue());
                                // A missing stack status is read as TIMEOUT, which ends the
                                // procedure in handlePollingResponse.
                                int i_temp_wmsstackfeedback = intent.getIntExtra(TCPClient_Service.WMS_STACK_STATUS,
                                        Protocol_Defs.teWMSStackFeedback.TIMEOUT.getValue());

                                handlePollingResponse(i_temp_raumindex, i_temp_kanalindex,
                                        Protocol_Defs.tePollingBefehl.fromValue(i_temp_pollingbefehl),
                                        Protocol_Defs.teWMSStackFeedback.fromValue(i_temp_wmsstackfeedback));
                                break;
                            }
                            case WMS_STACK_BUSY: {
                                // BEFEHL_ID names the request that this WMS stack status belongs
                                // to.
                                int i_temp_befehlID = intent.getIntExtra(TCPClient_Service.BEFEHL_ID,
                                        Protocol_Defs.teBefehlID.LAST.getValue());
                                int i_temp_wmsstackfeedback = intent.getIntExtra(TCPClient_Service.WMS_STACK_STATUS,
                                        Protocol_Defs.teWMSStackFeedback.TIMEOUT.getValue());

                                handleWmsStackFeedback(Protocol_Defs.teBefehlID.fromValue(i_temp_befehlID), Protocol_Defs.teWMSStackFeedback.fromValue(i_temp_wmsstackfeedback));
                                break;
                            }
                            case ERROR_MESSAGE: {
                                int i_temp_befehlID = intent.getIntExtra(TCPClient_Service.BEFEHL_ID,
                                        Protocol_Defs.teBefehlID.LAST.getValue());
                                // The error code comes with the id of the request it belongs to,
                                // and handleErrorCode decides on both.
                                int i_temp_errorcode = intent.getIntExtra(TCPClient_Service.ERROR_CODE,
                                        Protocol_Defs.teProtocolErrorCode.LAST.getValue());

                                handleErrorCode(Protocol_Defs.teBefehlID.fromValue(i_temp_befehlID), Protocol_Defs.teProtocolErrorCode.fromValue(i_temp_errorcode));
                                break;
                            }
                        }
                    }
                }
            }
        };
    }

    /*
    ##############################
    #  TCPClient Responses Handle  #
    ##############################
     */

    private void handleTCPClientActionConnectionFailed() {
        // Ends any wait after a failed connection: the busy indicator goes off, the LED turns grey
        // and the controls unlock.
        fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);

        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);

        hideLockScreen();
    }

    /**
     * Same reset as for a failed connection, here for a request that got no reply.
     */
    private void handleTCPClientActionResponseMissed() {
        // Activity Indicator ausblenden
        fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);

        showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);

        hideLockScreen();
    }

    /**
     * Shows the feedback icons for the selected Kanal, clears them after WMS_FEEDBACK_DELAY_MS,
     * and then either queries the new position or, for a scene, finishes with green. A reply for
     * another Kanal shows nothing but still ends the procedure and unlocks.
     */
    private void handleKanalbedienungResponse(int i_raumindex, int i_kanalindex, int i_feedback) {
        if ((i_raumindex == i_selectedRaumindex) && (i_kanalindex == i_selectedKanalindex)) {
            // Each teBedienungFeedback value is a bit position. For a value of 3 the mask is 1 <<
            // 3 = 8, and the icon shows when that bit is set in i_feedback.
            if ((i_feedback & (1 << (Protocol_Defs.teBedienungFeedback.PHOTO.getValue()))) != 0) {
                // Sonne
                fragmentView.findViewById(R.id.ivSonneBedienung).setVisibility(View.VISIBLE);
            }

            if ((i_feedback & (1 << (Protocol_Defs.teBedienungFeedback.WIND.getValue()))) != 0) {
                // Wind
                fragmentView.findViewById(R.id.ivWindBedienung).setVisibility(View.VISIBLE);
            }

            if ((i_feedback & (1 << (Protocol_Defs.teBedienungFeedback.REGEN.getValue()))) != 0) {
                // Regen
                fragmentView.findViewById(R.id.ivRegenBedienung).setVisibility(View.VISIBLE);
            }

            if ((i_feedback & (1 << (Protocol_Defs.teBedienungFeedback.DAEMMERUNG.getValue()))) != 0) {
                // Daemmerung
                fragmentView.findViewById(R.id.ivDaemmerungBedienung).setVisibility(View.VISIBLE);
            }

            // The icons are only switched on above; this delayed call hides all four again.
            new Handler(Looper.getMainLooper()).postDelayed(this::clearFeedback, WMSLedFeedback.WMS_FEEDBACK_DELAY_MS);

            Kanal temp_kanal = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                    .getKanalAtIndex(i_selectedKanalindex);
            // Scenes report no position, so they finish here with a green LED.
            if (!temp_kanal.getIsSzene()) {
                // The position is requested after POSITION_DELAY_AFTER_KANALB_MS. By then
                // b_isKanalbedienungProzedurAktiv has been cleared below, which
                // sendPositionRequestForCurrentKanal requires.
                new Handler(Looper.getMainLooper()).postDelayed(this::sendPositionRequestForCurrentKanal, Protocol_Defs.POSITION_DELAY_AFTER_KANALB_MS);
            } else {
                // Activity Indicator ausblenden
                fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.GREEN);
            }
        }

        // Cleared for every Kanalbedienung response, matching or not, so position requests are
        // allowed again.
        b_isKanalbedienungProzedurAktiv = false;

        hideLockScreen();
    }

    /**
     * While the product is still moving (b_fahrt), the position is queried again after
     * REPEATED_POLLING_DELAY_MS and the busy indicator stays on. Once it has stopped, the product
     * area shows the reported values and the LED turns green.
     */
    private void handlePositionResponse(int i_raumindex, int i_kanalindex, boolean b_fahrt, int i_position, int i_winkel, int i_positionvolant_1) {
        if ((i_raumindex == i_selectedRaumindex) && (i_kanalindex == i_selectedKanalindex)) {
            if (b_fahrt) {
                new Handler(Looper.getMainLooper()).postDelayed(this::sendPositionRequestForCurrentKanal, Protocol_Defs.REPEATED_POLLING_DELAY_MS);
            } else {
                // The product area becomes visible only once a stopped position is known.
                fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.VISIBLE);

                showProductScreenForCurrentKanal(i_position, i_winkel, i_positionvolant_1);

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.GREEN);

                // Activity Indicator ausblenden
                fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Acts only on the WMS stack status of a polling reply for the selected Kanal. BUSY resends
     * the same polling request after a delay, and TIMEOUT ends both procedures with a red LED; any
     * other status is not handled here.
     */
    private void handlePollingResponse(int i_raumindex, int i_kanalindex, Protocol_Defs.tePollingBefehl e_pollingbefehl, Protocol_Defs.teWMSStackFeedback e_wmsstackfeedback) {
        if ((i_raumindex == i_selectedRaumindex) && (i_kanalindex == i_selectedKanalindex)) {
            if (e_wmsstackfeedback == Protocol_Defs.teWMSStackFeedback.BUSY) {
                // The polling request is rebuilt into the shared buffer now, but sendDataToServer
                // reads the buffer only after REQUEST_DELAY_AFTER_BUSY_MS.
                i_sendLength = Protocol.befehlPollingRequest(i_raumindex, i_kanalindex, e_pollingbefehl, i_sendBuffer);
                if (i_sendLength > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::sendDataToServer, Protocol_Defs.REQUEST_DELAY_AFTER_BUSY_MS);
                }
            } else if (e_wmsstackfeedback == Protocol_Defs.teWMSStackFeedback.TIMEOUT) {
                // Captured before clearing, because sendPositionRequestForCurrentKanal refuses to
                // send while the flag is still true.
                boolean b_temp_isAutomatikProzedurAktiv = b_isAutomatikProzedurAktiv;

                // A timeout ends both procedures, which also lets position requests through again.
                b_isAutomatikProzedurAktiv = false;
                b_isKanalbedienungProzedurAktiv = false;

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.RED);

                hideLockScreen();

                // After a timeout in an automatic procedure, the current position is fetched again
                // for product Kanal entries; otherwise only the busy indicator is hidden.
                if (b_temp_isAutomatikProzedurAktiv && (i_selectedKanalindex != -1)) {
                    if (!Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                            .getKanalAtIndex(i_selectedKanalindex).getIsSzene() &&
                        (Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                            .getKanalAtIndex(i_selectedKanalindex).getProdukttyp()
                                != Kanal.teProdukttyp.INVALID.getValue())) {
                        sendPositionRequestForCurrentKanal();
                    } else {
                        fragmentView.findViewById(R.id.activityIndicatorBedienung)
                                .setVisibility(View.INVISIBLE);
                    }
                } else {
                    fragmentView.findViewById(R.id.activityIndicatorBedienung)
                            .setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Clears the wait marker when the WMS stack reply names the request being waited for, which
     * lets the pending polling method proceed. On BUSY the request itself is resent after
     * REQUEST_DELAY_AFTER_BUSY_MS. Other statuses need nothing here, because the polling methods
     * read them through Protocol.getLastBefehlResponse.
     */
    private void handleWmsStackFeedback(Protocol_Defs.teBefehlID e_befehlID, Protocol_Defs.teWMSStackFeedback e_wmsstackfeedback) {
        if (((e_befehlID == Protocol_Defs.teBefehlID.POSITION_REQUEST) && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.POSITION_REQUEST)) ||
            ((e_befehlID == Protocol_Defs.teBefehlID.KANALBEDIENUNG_REQUEST) && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.KANALBEDIENUNG_REQUEST))) {
            // Only the reply for the awaited request clears the marker; a reply for the other
            // request kind leaves it set.
            e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.LAST;
        }

        if (e_wmsstackfeedback == Protocol_Defs.teWMSStackFeedback.BUSY) {
            // Only the two request kinds this screen sends are retried, and other ids are ignored.
            switch (e_befehlID) {
            case POSITION_REQUEST: {
                new Handler(Looper.getMainLooper()).postDelayed(this::sendPositionRequestForCurrentKanal, Protocol_Defs.REQUEST_DELAY_AFTER_BUSY_MS);
                break;
            }
            case KANALBEDIENUNG_REQUEST: {
                // repeatKanalbedienung resends the stored function code and arguments, not
                // whatever the buffer currently holds.
                new Handler(Looper.getMainLooper()).postDelayed(this::repeatKanalbedienung, Protocol_Defs.REQUEST_DELAY_AFTER_BUSY_MS);
                break;
            }
            }
        }
    }

    /**
     * PANID_INVALID ends both procedures and shows a dialog; the lock and the busy indicator stay
     * until its button or the back key closes it. A failed polling request is retried after 500 ms by restarting
     * the step named in e_lastBefehl. Any other error just ends the wait.
     */
    private void handleErrorCode(Protocol_Defs.teBefehlID e_befehlID, Protocol_Defs.teProtocolErrorCode e_errorcode) {
        if (e_errorcode == Protocol_Defs.teProtocolErrorCode.PANID_INVALID) {
            b_isAutomatikProzedurAktiv = false;
            b_isKanalbedienungProzedurAktiv = false;

            Dialog infodialog = new Dialog(getActivity());
            infodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves the one_button_dialog layout as the only
            // visible shape.
            infodialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(fragmentView.getContext(), R.color.transparent)));
            infodialog.setContentView(R.layout.one_button_dialog);
            // Otherwise an outside touch would cancel the dialog and, through the cancel listener,
            // unlock as well.
            infodialog.setCanceledOnTouchOutside(false);

            ((TextView) infodialog.findViewById(R.id.tvDialogTitle)).setText(getResources().getText(R.string.wms_netz));
            ((TextView) infodialog.findViewById(R.id.tvDialogMessage)).setText(getResources().getText(R.string.webcontrol_noch_nicht_eingelert));

            infodialog.show();

            // The back key cancels the dialog; that unlocks as its button does.
            infodialog.setOnCancelListener(dialogInterface -> infodialog.findViewById(R.id.btnOneButtonDialog).callOnClick());

            // Releases the lock, busy indicator and LED left in place by the failed command, then
            // closes the dialog.
            infodialog.findViewById(R.id.btnOneButtonDialog).setOnClickListener(view -> {
                hideLockScreen();

                fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);

                infodialog.dismiss();
            });
        } else if (e_befehlID == Protocol_Defs.teBefehlID.POLLING_REQUEST) {
            // A POSITION_POLLING failure restarts from the position request. That resets
            // e_lastBefehl to POSITION and waits for the stack reply again, rather than only
            // repeating the poll.
            switch (e_lastBefehl) {
            case POSITION_POLLING: {
                new Handler(Looper.getMainLooper()).postDelayed(this::sendPositionRequestForCurrentKanal, 500);
                break;
            }
            case KANALBEDIENUNG_POLLING: {
                // The stored command is sent again from the start, so the lock and busy indicator
                // stay on through the retry.
                new Handler(Looper.getMainLooper()).postDelayed(this::repeatKanalbedienung, 500);
                break;
            }
            // A failed polling request while e_lastBefehl still names a plain request step gets no
            // retry.
            default: {
                hideLockScreen();

                fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);
                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);

                break;
            }
            }
        } else {
            hideLockScreen();

            fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.INVISIBLE);
            showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY);
        }
    }

    /**
     * Sends whatever i_sendBuffer holds at call time, so a delayed call sends the last command
     * built. Nothing happens while the service is not bound.
     */
    private void sendDataToServer() {
        if (boundedTCPClientService != null) {
            boundedTCPClientService.sendDataToServer(i_sendBuffer, i_sendLength);
        }
    }

    /*
    ################################
    #  Seekbar Positionen Handling #
    ################################
     */

    private void useSeekBarChangeListener() {
        // All three seekbars report to this fragment's onProgressChanged, which tells them apart
        // by id.
        VerticalSeekBar bar_Position = fragmentView.findViewById(R.id.seekBarPosition);
        VerticalSeekBar bar_Neigung = fragmentView.findViewById(R.id.seekBarNeigung);
        VerticalSeekBar bar_Position_Volant = fragmentView.findViewById(R.id.seekBarPositionVolant);

        bar_Position.setOnSeekBarChangeListener(this);
        bar_Neigung.setOnSeekBarChangeListener(this);
        bar_Position_Volant.setOnSeekBarChangeListener(this);
    }

    private void useImageButtonClickListener() {
        // All six buttons report to onClick, which tells them apart by id.
        fragmentView.findViewById(R.id.btnProductPlay).setOnClickListener(this);
        fragmentView.findViewById(R.id.btnProductStop).setOnClickListener(this);
        fragmentView.findViewById(R.id.btnProductEin).setOnClickListener(this);
        fragmentView.findViewById(R.id.btnProductAus).setOnClickListener(this);
        fragmentView.findViewById(R.id.btnSzenePlay).setOnClickListener(this);
        fragmentView.findViewById(R.id.btnSzeneRecord).setOnClickListener(this);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { /* Nothing to do */ }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and programmatic changes alike, since fromUser is not checked, and
        // each update writes the value in gray.
        switch (seekBar.getId()) {
            case R.id.seekBarNeigung:
                sliderNeigungChanged(seekBar.getProgress());
                break;
            case R.id.seekBarPosition:
                sliderPositionChanged(seekBar.getProgress());
                break;
            case R.id.seekBarPositionVolant:
                sliderPositionVolantChanged(seekBar.getProgress());
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { /* Nothing to do */ }

    /**
     * Shows the slider value with a percent sign, in gray. setScreenForNewPosition later switches
     * to text_color for values taken from a position reply.
     */
    private void sliderPositionChanged(int i_position) {
        ((TextView) fragmentView.findViewById(R.id.tvPositionWert)).setText(String.format(Locale.getDefault(), "%d", i_position).concat(Character.toString('\u0025')));
        ((TextView) fragmentView.findViewById(R.id.tvPositionWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.gray));
    }

    private void sliderNeigungChanged(int i_neigung) {
        // Converts progress back to the signed value: progress 30 gives 30 + (-80) = -50, shown as
        // -50 with a degree sign.
        i_neigung = i_neigung + SLIDER_NEIGUNG_MIN;

        ((TextView) fragmentView.findViewById(R.id.tvNeigungWert)).setText(String.format(Locale.getDefault(), "%d", i_neigung).concat(Character.toString('\u00B0')));
        ((TextView) fragmentView.findViewById(R.id.tvNeigungWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.gray));
    }

    /**
     * Same display as the position slider, here for the volant slider.
     */
    private void sliderPositionVolantChanged(int i_positionvolant) {
        ((TextView) fragmentView.findViewById(R.id.tvPositionVolantWert)).setText(String.format(Locale.getDefault(), "%d", i_positionvolant).concat(Character.toString('\u0025')));
        ((TextView) fragmentView.findViewById(R.id.tvPositionVolantWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.gray));
    }

    /*
    ################
    #  Helper Code #
    ################
     */

    private void clearFeedback() {
        // Hides all four feedback icons. It runs once at layout setup and is scheduled after each
        // Kanalbedienung response.
        ImageView ivWIND = fragmentView.findViewById(R.id.ivWindBedienung);
        ImageView ivRegen = fragmentView.findViewById(R.id.ivRegenBedienung);
        ImageView ivSonne = fragmentView.findViewById(R.id.ivSonneBedienung);
        ImageView ivDaemmerung = fragmentView.findViewById(R.id.ivDaemmerungBedienung);

        // Wind
        ivWIND.setVisibility(View.INVISIBLE);

        // Regen
        ivRegen.setVisibility(View.INVISIBLE);

        // Sonne
        ivSonne.setVisibility(View.INVISIBLE);

        // Dämmerung
        ivDaemmerung.setVisibility(View.INVISIBLE);
    }

    /**
     * The LED view's tag holds the id of the drawable on display, or null when hidden, and is the
     * only record of the current colour. Red and green are drawn at once and schedule grey after
     * WMS_LED_DELAY_MS. Grey and white wait while a red or green is younger than that delay.
     * Example: with a 1000 ms delay and green shown 300 ms ago, the request is reposted 700 ms
     * later through showWMSLedWithColorRepeated.
     */
    private void showWMSLedWithColor(@NonNull WMSLedFeedback.teWMSLedColor e_color) {
        boolean b_is_red = false;
        boolean b_is_green = false;
        long currentTime = System.currentTimeMillis();
        long difference = (currentTime - startTimeWMSLed);
        Object tag = fragmentView.findViewById(R.id.ivWMSLedBedienung).getTag();

        // A white tag matches neither id, so both flags stay false and white never delays another
        // colour.
        if (tag == null) {
            b_is_red = false;
            b_is_green = false;
        } else if (Integer.parseInt(tag.toString()) == R.drawable.sendesymbol_rot) {
            b_is_red = true;
            b_is_green = false;
        } else if (Integer.parseInt(tag.toString()) == R.drawable.sendesymbol_gruen) {
            b_is_red = false;
            b_is_green = true;
        }

        switch (e_color) {
        // Grau
        case EMPTY: {
            if ((difference < WMSLedFeedback.WMS_LED_DELAY_MS) && (b_is_red || b_is_green)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.EMPTY), (WMSLedFeedback.WMS_LED_DELAY_MS - difference));
            } else {
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setVisibility(View.INVISIBLE);
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setTag(null);
            }
            break;
        }
        // Weiss
        case WHITE: {
            // Cleared even when the white icon itself is deferred, so the deferred update is
            // dropped only if a result arrives first.
            b_wmsFeedbackReceived = false;

            if ((difference < WMSLedFeedback.WMS_LED_DELAY_MS) && (b_is_red || b_is_green)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.WHITE), (WMSLedFeedback.WMS_LED_DELAY_MS - difference));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivWMSLedBedienung)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_weiss));
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setTag(Integer.valueOf(R.drawable.sendesymbol_weiss));
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setVisibility(View.VISIBLE);
            }
            break;
        }
        // Rot
        case RED: {
            // Marks a result, so grey or white updates queued earlier are dropped in
            // showWMSLedWithColorRepeated.
            b_wmsFeedbackReceived = true;

            ((ImageView) fragmentView.findViewById(R.id.ivWMSLedBedienung)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_rot));
            fragmentView.findViewById(R.id.ivWMSLedBedienung).setTag(Integer.valueOf(R.drawable.sendesymbol_rot));
            fragmentView.findViewById(R.id.ivWMSLedBedienung).setVisibility(View.VISIBLE);

            // The grey is scheduled before startTimeWMSLed is reset. If another red or green
            // appears before it fires, this grey finds that colour too young and defers through
            // showWMSLedWithColorRepeated.
            new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY), WMSLedFeedback.WMS_LED_DELAY_MS);

            // Restarts the minimum display time for the colour just set.
            startTimeWMSLed = System.currentTimeMillis();

            break;
        }
        // Gruen
        case GREEN: {
            // Same steps as red, with the green drawable: mark the result, draw, schedule grey and
            // restart the timer.
            b_wmsFeedbackReceived = true;

            ((ImageView) fragmentView.findViewById(R.id.ivWMSLedBedienung)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_gruen));
            fragmentView.findViewById(R.id.ivWMSLedBedienung).setTag(Integer.valueOf(R.drawable.sendesymbol_gruen));
            fragmentView.findViewById(R.id.ivWMSLedBedienung).setVisibility(View.VISIBLE);

            new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.EMPTY), WMSLedFeedback.WMS_LED_DELAY_MS);

            startTimeWMSLed = System.currentTimeMillis();

            break;
        }
        }
    }

    /**
     * Target of deferred grey and white updates, and only those two colours are ever posted here.
     * It stops if the fragment is detached. It drops the update while b_wmsFeedbackReceived is
     * true, meaning a red or green has appeared with no white request since. Otherwise it applies
     * the same age check as showWMSLedWithColor and may defer again.
     */
    private void showWMSLedWithColorRepeated(@NonNull WMSLedFeedback.teWMSLedColor e_color) {
        FragmentActivity activity = getActivity();
        // The fragment may be detached by the time a delayed post runs, and then no view is
        // touched.
        if ((activity == null) || !isAdded()) {
            return;
        }

        boolean b_is_red = false;
        boolean b_is_green = false;
        long currentTime = System.currentTimeMillis();
        long difference = (currentTime - startTimeWMSLed);
        Object tag = fragmentView.findViewById(R.id.ivWMSLedBedienung).getTag();

        if (tag == null) {
            b_is_red = false;
            b_is_green = false;
        } else if (Integer.parseInt(tag.toString()) == R.drawable.sendesymbol_rot) {
            b_is_red = true;
            b_is_green = false;
        } else if (Integer.parseInt(tag.toString()) == R.drawable.sendesymbol_gruen) {
            b_is_red = false;
            b_is_green = true;
        }

        switch (e_color) {
        // Grau
        case EMPTY: {
            if (b_wmsFeedbackReceived) {
                break;
            }

            // If a new red or green appeared meanwhile, the remaining time is measured from its
            // start.
            if ((difference < WMSLedFeedback.WMS_LED_DELAY_MS) && (b_is_red || b_is_green)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.EMPTY), (WMSLedFeedback.WMS_LED_DELAY_MS - difference));
            } else {
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setVisibility(View.INVISIBLE);
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setTag(null);
            }
            break;
        }
        // Weiss
        case WHITE: {
            if (b_wmsFeedbackReceived) {
                break;
            }

            if ((difference < WMSLedFeedback.WMS_LED_DELAY_MS) && (b_is_red || b_is_green)) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> showWMSLedWithColorRepeated(WMSLedFeedback.teWMSLedColor.WHITE), (WMSLedFeedback.WMS_LED_DELAY_MS - difference));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivWMSLedBedienung)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sendesymbol_weiss));
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setTag(Integer.valueOf(R.drawable.sendesymbol_weiss));
                fragmentView.findViewById(R.id.ivWMSLedBedienung).setVisibility(View.VISIBLE);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Disables both spinners, dimmed to half alpha, and the six buttons while a Kanalbedienung
     * runs. The enabled state of spinnerRaum serves as the lock marker, so a second call, such as
     * one from repeatKanalbedienung, neither repeats the work nor broadcasts ACTION_START_TAB_LOCK
     * again.
     */
    private void showLockScreen() {
        if (fragmentView.findViewById(R.id.spinnerRaum).isEnabled()) {
            fragmentView.findViewById(R.id.spinnerRaum).setEnabled(false);
            fragmentView.findViewById(R.id.spinnerRaum).setAlpha(.5f);

            fragmentView.findViewById(R.id.spinnerKanal).setEnabled(false);
            fragmentView.findViewById(R.id.spinnerKanal).setAlpha(.5f);

            fragmentView.findViewById(R.id.btnProductPlay).setEnabled(false);
            fragmentView.findViewById(R.id.btnProductStop).setEnabled(false);
            fragmentView.findViewById(R.id.btnProductEin).setEnabled(false);
            fragmentView.findViewById(R.id.btnProductAus).setEnabled(false);
            fragmentView.findViewById(R.id.btnSzenePlay).setEnabled(false);
            fragmentView.findViewById(R.id.btnSzeneRecord).setEnabled(false);

            // An implicit broadcast with only the action set, so any receiver registered for that
            // action can react.
            Intent intent = new Intent();
            intent.setAction(ACTION_START_TAB_LOCK);

            FragmentActivity activity = getActivity();
            if(activity != null) {
                activity.sendBroadcast(intent);
            }
        }
    }

    private void hideLockScreen() {
        // Does nothing before onCreateView has set fragmentView; otherwise it enables everything
        // and always broadcasts ACTION_CLEAR_TAB_LOCK.
        if (fragmentView != null) {
            fragmentView.findViewById(R.id.spinnerRaum).setEnabled(true);
            fragmentView.findViewById(R.id.spinnerRaum).setAlpha(1f);

            fragmentView.findViewById(R.id.spinnerKanal).setEnabled(true);
            fragmentView.findViewById(R.id.spinnerKanal).setAlpha(1f);

            fragmentView.findViewById(R.id.btnProductPlay).setEnabled(true);
            fragmentView.findViewById(R.id.btnProductStop).setEnabled(true);
            fragmentView.findViewById(R.id.btnProductEin).setEnabled(true);
            fragmentView.findViewById(R.id.btnProductAus).setEnabled(true);
            fragmentView.findViewById(R.id.btnSzenePlay).setEnabled(true);
            fragmentView.findViewById(R.id.btnSzeneRecord).setEnabled(true);

            Intent intent = new Intent();
            intent.setAction(ACTION_CLEAR_TAB_LOCK);

            FragmentActivity activity = getActivity();
            if(activity != null) {
                activity.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { /* Nothing to do */ }

    /**
     * Read-only access to the current selection, where -1 means none.
     */
    public int getSelectedRaumindex() { return i_selectedRaumindex; }
    public int getSelectedKanalindex() { return i_selectedKanalindex; }

    @Override
    public void onClick(@NonNull View view) {
        // Only ImageButton views are handled, and this listener is set only on the six product and
        // scene buttons.
        if (view instanceof ImageButton) {
            switch (view.getId()) {
            case R.id.btnProductAus:
                handleBtnProductAusPressed();
                break;
            case R.id.btnProductEin:
                handleBtnProductEinPressed();
                break;
            case R.id.btnProductPlay:
                handleBtnProductPlayPressed();
                break;
            case R.id.btnProductStop:
                handleBtnProductStopPressed();
                break;
            case R.id.btnSzenePlay:
                handleBtnScenePlayPressed();
                break;
            case R.id.btnSzeneRecord:
                handleBtnSceneRecordPressed();
                break;
            }
        }
    }

    /**
     * Sends SOLL_SICHER with the slider values doubled: position progress 50 becomes argument 100.
     * RAFFSTORE adds the Neigung as its signed value plus 127, so progress 30 gives -50 + 127 =
     * 77. VOLANTMARKISE sends the doubled volant value as both the third and fourth argument.
     */
    private void handleBtnProductPlayPressed() {
        // Requires valid Raum and Kanal indices, as set by the spinner callbacks.
        Kanal.teBedientyp e_temp_bedientyp = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getBedientyp();

        // LICHT3 and any other unlisted Bedientyp fall to default and send nothing; LICHT3 is
        // operated through the Ein and Aus buttons instead.
        switch (e_temp_bedientyp) {
        case FENSTER:
        case ROLLLADEN:
        case MARKISE:
        case LICHT2: {
            int i_temp_arg1 = ((SeekBar) fragmentView.findViewById(R.id.seekBarPosition)).getProgress() * 2;

            sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.SOLL_SICHER, i_temp_arg1, Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID);
            break;
        }
        case RAFFSTORE: {
            int i_temp_arg1 = ((SeekBar) fragmentView.findViewById(R.id.seekBarPosition)).getProgress() * 2;
            // The offset of 127 is undone by the - 127 in showProductScreenForCurrentKanal, which
            // turns a reported Winkel back into the signed slider value.
            int i_temp_arg2 = (((SeekBar) fragmentView.findViewById(R.id.seekBarNeigung)).getProgress() + SLIDER_NEIGUNG_MIN) + 127;

            sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.SOLL_SICHER, i_temp_arg1, i_temp_arg2, Protocol_Defs.INVALID, Protocol_Defs.INVALID);
            break;
        }
        case VOLANTMARKISE: {
            int i_temp_arg1 = ((SeekBar) fragmentView.findViewById(R.id.seekBarPosition)).getProgress() * 2;
            // Doubling here is undone by the halving of reported volant values in
            // showProductScreenForCurrentKanal.
            int i_temp_argVolant = ((SeekBar) fragmentView.findViewById(R.id.seekBarPositionVolant)).getProgress() * 2;

            sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.SOLL_SICHER, i_temp_arg1, Protocol_Defs.INVALID, i_temp_argVolant, i_temp_argVolant);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Function codes that take no value carry Protocol_Defs.INVALID in all four argument slots.
     */
    private void handleBtnProductStopPressed() {
        sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.STOP,
                Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID);
    }

    /**
     * Runs the scene stored on the selected Kanal. Like every Kanalbedienung, it locks the
     * controls until the response arrives.
     */
    private void handleBtnScenePlayPressed() {
        sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.SZENE_AUSFUEHREN,
                Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID);
    }

    /**
     * Sends SZENE_LERNEN only from the positive button of a two-button dialog; the negative button
     * or the back key closes it without sending.
     */
    private void handleBtnSceneRecordPressed() {
        Dialog confirmdialog = new Dialog(getActivity());
        confirmdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmdialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(fragmentView.getContext(), R.color.transparent)));
        confirmdialog.setContentView(R.layout.two_button_dialog);
        // Outside touches do not close the dialog, so only one of its buttons or the back key can.
        confirmdialog.setCanceledOnTouchOutside(false);

        ((TextView) confirmdialog.findViewById(R.id.tvDialogTitle)).setText(getResources().getText(R.string.szene_lernen_frage));
        ((TextView) confirmdialog.findViewById(R.id.tvDialogMessage)).setText(getResources().getText(R.string.alte_szene_wird_ueberschrieben));

        confirmdialog.show();

        confirmdialog.findViewById(R.id.btnTwoButtonDialogNegative).setOnClickListener(view -> confirmdialog.dismiss());

        confirmdialog.findViewById(R.id.btnTwoButtonDialogPositive).setOnClickListener(view -> {
            sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.SZENE_LERNEN, Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID);
            confirmdialog.dismiss();
        });
    }

    /**
     * Ein and Aus buttons are shown only for the LICHT3 Bedientyp, so these two commands come from
     * that layout.
     */
    private void handleBtnProductEinPressed() {
        sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.EIN,
                Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID);
    }

    private void handleBtnProductAusPressed() {
        sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode.AUS,
                Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID, Protocol_Defs.INVALID);
    }

    /**
     * Shows or hides the position slider, its value text and the Play and Stop buttons. With
     * b_init true, the slider and text are reset to 50 and the label is tvHelligkeit for the
     * LICHT2 and LICHT3 Bedientyp, tvPosition otherwise. With b_init false, both labels are
     * hidden.
     */
    private void showPositionInitDetails(boolean b_init) {
        Kanal.teBedientyp e_temp_bedientyp = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getBedientyp();

        if (b_init && ((e_temp_bedientyp == Kanal.teBedientyp.LICHT2) || (e_temp_bedientyp == Kanal.teBedientyp.LICHT3))) {
            fragmentView.findViewById(R.id.tvPosition).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.tvHelligkeit).setVisibility(View.VISIBLE);
        } else if (b_init) {
            fragmentView.findViewById(R.id.tvPosition).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.tvHelligkeit).setVisibility(View.INVISIBLE);
        } else {
            fragmentView.findViewById(R.id.tvPosition).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.tvHelligkeit).setVisibility(View.INVISIBLE);
        }

        // The text is reset together with the slider, in gray like any value set on the slider.
        if (b_init) {
            ((VerticalSeekBar) fragmentView.findViewById(R.id.seekBarPosition)).setProgressAndThumb(SLIDER_POSITION_INIT);

            ((TextView) fragmentView.findViewById(R.id.tvPositionWert)).setText(String.format(Locale.getDefault(), "%d", SLIDER_POSITION_INIT).concat(Character.toString('\u0025')));
            ((TextView) fragmentView.findViewById(R.id.tvPositionWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.gray));

            // Play and Stop belong to the position controls, so they appear and disappear together
            // with the slider.
            fragmentView.findViewById(R.id.seekBarPosition).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.tvPositionWert).setVisibility(View.VISIBLE);

            fragmentView.findViewById(R.id.btnProductPlay).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.btnProductStop).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.seekBarPosition).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.tvPositionWert).setVisibility(View.INVISIBLE);

            fragmentView.findViewById(R.id.btnProductPlay).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.btnProductStop).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the Neigung controls. When shown, the slider goes to progress 80 and the text
     * to 0 with a degree sign.
     */
    private void showNeigungInitDetails(boolean b_init) {
        if (b_init) {
            ((VerticalSeekBar) fragmentView.findViewById(R.id.seekBarNeigung)).setProgressAndThumb((-SLIDER_NEIGUNG_MIN) + SLIDER_NEIGUNG_INIT);

            ((TextView) fragmentView.findViewById(R.id.tvNeigungWert)).setText(String.format(Locale.getDefault(), "%d", SLIDER_NEIGUNG_INIT).concat(Character.toString('\u00B0')));
            ((TextView) fragmentView.findViewById(R.id.tvNeigungWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.gray));

            fragmentView.findViewById(R.id.seekBarNeigung).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.tvNeigung).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.tvNeigungWert).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.seekBarNeigung).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.tvNeigung).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.tvNeigungWert).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the volant controls. When shown, the slider goes to progress 50 and the text
     * to 50 with a percent sign.
     */
    private void showPositionVolantInitDetails(boolean b_init) {
        if (b_init) {
            ((VerticalSeekBar) fragmentView.findViewById(R.id.seekBarPositionVolant)).setProgressAndThumb(SLIDER_POSITION_INIT);

            ((TextView) fragmentView.findViewById(R.id.tvPositionVolantWert)).setText(String.format(Locale.getDefault(), "%d", SLIDER_POSITION_INIT).concat(Character.toString('\u0025')));
            ((TextView) fragmentView.findViewById(R.id.tvPositionVolantWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.gray));

            fragmentView.findViewById(R.id.seekBarPositionVolant).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.tvPositionVolant).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.tvPositionVolantWert).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.seekBarPositionVolant).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.tvPositionVolant).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.tvPositionVolantWert).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shown only from the LICHT3 case of showCorrectProductInitScreenForCurrentKanal.
     */
    private void showEinAusInitDetails(boolean b_init) {
        if (b_init) {
            fragmentView.findViewById(R.id.btnProductEin).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.btnProductAus).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.btnProductEin).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.btnProductAus).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shown only from the scene branch of showCorrectProductInitScreenForCurrentKanal.
     */
    private void showSzeneInitDetails(boolean b_init) {
        if (b_init) {
            fragmentView.findViewById(R.id.btnSzenePlay).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.btnSzeneRecord).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.btnSzenePlay).setVisibility(View.INVISIBLE);
            fragmentView.findViewById(R.id.btnSzeneRecord).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decides what the product area shows, in this order: nothing without a Raum or Kanal, scene
     * controls for a scene Kanal, nothing for an INVALID product type, and otherwise a start
     * picture chosen by product type with controls chosen by Bedientyp. Pictures are assigned only
     * in the first switch; which of the three image views is visible is decided by the Bedientyp
     * switch.
     */
    private void showCorrectProductInitScreenForCurrentKanal() {
        Kanal.teProdukttyp e_temp_produkttyp = Kanal.teProdukttyp.INVALID;
        Kanal.teBedientyp e_temp_bedientyp = Kanal.teBedientyp.INVALID;

        if (i_selectedRaumindex == -1) {
            fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.INVISIBLE);
        } else if (i_selectedKanalindex == -1) {
            fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.INVISIBLE);
        } else if (Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getIsSzene()) {
            fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.VISIBLE);

            showPositionInitDetails(false);
            showNeigungInitDetails(false);
            showPositionVolantInitDetails(false);
            showEinAusInitDetails(false);

            fragmentView.findViewById(R.id.ivProduktLinks).setVisibility(View.INVISIBLE);

            fragmentView.findViewById(R.id.ivProduktRechts).setVisibility(View.INVISIBLE);

            ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.szene));
            fragmentView.findViewById(R.id.ivProduktMitte).setVisibility(View.VISIBLE);

            showSzeneInitDetails(true);
        } else if (Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getProdukttyp()
            == Kanal.teProdukttyp.INVALID.getValue()) {
            // Kein Produkttyp vorhanden
            fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.INVISIBLE);
        } else {
            // Produkttyp vorhanden
            fragmentView.findViewById(R.id.layoutProduktbedienung).setVisibility(View.VISIBLE);

            // Read as a raw int so that out-of-range values can be replaced before conversion.
            int i_temp_produkttyp = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getProdukttyp();
            e_temp_bedientyp = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex).getBedientyp();

            // Product type values at or beyond LAST are replaced by the standard type for the
            // Kanal's Bedientyp, so such a Kanal still gets a picture.
            if (i_temp_produkttyp >= Kanal.teProdukttyp.LAST.getValue()) {
                // Unbekannter Produkttyp: Standard-Produkttyp des Bedientyps verwenden
                i_temp_produkttyp = Kanal.getStandardProdukttypForBedientyp(e_temp_bedientyp).getValue();
            }

            e_temp_produkttyp = Kanal.teProdukttyp.fromValue(i_temp_produkttyp);
            // If fromValue finds no type, the method returns with the area already visible and
            // keeps whatever pictures and controls it showed before.
            if (e_temp_produkttyp == null) {
                return;
            }

            // Only sets drawables; the Bedientyp switch below decides which of the three image
            // views is visible.
            switch (e_temp_produkttyp) {
            case RAFFSTORE:
            case JALOUSIE_INNEN:
                // Raffstore seitlich
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_4));

                // Raffstore frontal
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_5));
                break;
            case ROLLLADEN:
                // Rolladenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_5));
                break;
            case MARKISE:
            case MARKISE_INT_WIND:
                // Markisenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_5));
                break;
            case MARKISE_1_VOLANT:
            case MARKISE_1_VOLANT_INT_WIND:
            case MARKISE_2_VOLANT:
            case MARKISE_2_VOLANT_INT_WIND:
                // Volantfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_5));

                // Markisenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_5));
                break;
            case WINTERGARTEN_MARKISE:
                // Wintergartenmarkisenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_5));
                break;
            case FASSADEN_MARKISE:
            case SENKRECHT_MARKISE:
                // Senkrecht-Fassadenmarkisenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_5));
                break;
            case FALLARM_MARKISE:
                // Fallarmmarkisenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_5));
                break;
            case MARKISOLETTE:
                // Markisolettenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_5));
                break;
            case FALTSTORE_INNEN:
                // Faltstorefestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_5));
                break;
            case ROLLO_INNEN:
                // Rollofestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_5));
                break;
            case VERTIKAL_JALOUSIE_INNEN:
                // Lamelle
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_5));

                // Vertikaljalousie
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_5));
                break;
            case FENSTER:
                // Fensterfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.dachfenster_3));
                break;
            case LICHT_SCHALTEN:
                // Licht
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_1));
                break;
            case LAST_SCHALTEN:
            case LAST_DIMMEN:
            case STECKDOSE_SCHALTEN:
                // Last
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.last));
                break;
            case LICHT_DIMMEN:
                // Licht
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_3));
                break;
            case VOLANT:
                // Volantfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_5));
                break;
            case SONNENSEGEL:
                // Sonnensegelfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_5));
                break;
            case PERGOLAMARKISE:
                // Markisenfestlegung
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_5));
                break;
            }

            // Product Kanal entries never show the scene buttons.
            showSzeneInitDetails(false);

            // LICHT3 gets only the Ein and Aus buttons. FENSTER, ROLLLADEN, MARKISE and LICHT2 get
            // the position slider with the middle picture. RAFFSTORE adds the Neigung slider and
            // VOLANTMARKISE the volant slider, both using the left and right pictures.
            switch (e_temp_bedientyp) {
            case LICHT3:
                showPositionInitDetails(false);
                showNeigungInitDetails(false);
                showPositionVolantInitDetails(false);
                showEinAusInitDetails(true);

                fragmentView.findViewById(R.id.ivProduktLinks).setVisibility(View.INVISIBLE);
                fragmentView.findViewById(R.id.ivProduktMitte).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.ivProduktRechts).setVisibility(View.INVISIBLE);
                break;
            case FENSTER:
            case ROLLLADEN:
            case MARKISE:
            case LICHT2:
                showPositionInitDetails(true);
                showNeigungInitDetails(false);
                showPositionVolantInitDetails(false);
                showEinAusInitDetails(false);

                fragmentView.findViewById(R.id.ivProduktLinks).setVisibility(View.INVISIBLE);
                fragmentView.findViewById(R.id.ivProduktMitte).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.ivProduktRechts).setVisibility(View.INVISIBLE);
                break;
            case RAFFSTORE:
                showPositionInitDetails(true);
                showNeigungInitDetails(true);
                showPositionVolantInitDetails(false);
                showEinAusInitDetails(false);

                fragmentView.findViewById(R.id.ivProduktLinks).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.ivProduktMitte).setVisibility(View.INVISIBLE);
                fragmentView.findViewById(R.id.ivProduktRechts).setVisibility(View.VISIBLE);
                break;
            case VOLANTMARKISE:
                showPositionInitDetails(true);
                showNeigungInitDetails(false);
                showPositionVolantInitDetails(true);
                showEinAusInitDetails(false);

                fragmentView.findViewById(R.id.ivProduktLinks).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.ivProduktMitte).setVisibility(View.INVISIBLE);
                fragmentView.findViewById(R.id.ivProduktRechts).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Turns raw reply values into display values, then updates the picture and sliders. Position
     * and volant are halved, and the Winkel is shifted by -127, reversing the encoding in
     * handleBtnProductPlayPressed. A raw position of 101 becomes 50 by integer division, and a raw
     * Winkel of 47 becomes -80. INVALID values pass through unchanged and are skipped by every
     * display step.
     */
    private void showProductScreenForCurrentKanal(int i_temp_position, int i_temp_winkel, int i_temp_positionvolant) {
        // Scenes and INVALID product types have no picture to update from a position.
        if (!Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                .getKanalAtIndex(i_selectedKanalindex).getIsSzene() &&
                (Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                        .getKanalAtIndex(i_selectedKanalindex).getProdukttyp()
                        != Kanal.teProdukttyp.INVALID.getValue())) {
            if (i_temp_position != Protocol_Defs.INVALID) {
                i_temp_position = i_temp_position / 2;
            }

            if (i_temp_winkel != Protocol_Defs.INVALID) {
                i_temp_winkel = i_temp_winkel - 127;
            }

            if (i_temp_positionvolant != Protocol_Defs.INVALID) {
                i_temp_positionvolant = i_temp_positionvolant / 2;
            }

            int i_temp_produkttyp = Infrastruktur.getInstance().getRaumAtIndex(i_selectedRaumindex)
                    .getKanalAtIndex(i_selectedKanalindex).getProdukttyp();
            Kanal.teBedientyp e_temp_bedientyp = Infrastruktur.getInstance()
                    .getRaumAtIndex(i_selectedRaumindex).getKanalAtIndex(i_selectedKanalindex)
                    .getBedientyp();

            // Uses the same fallback for unknown product types as
            // showCorrectProductInitScreenForCurrentKanal, so the position picture and start
            // screen agree.
            if (i_temp_produkttyp >= Kanal.teProdukttyp.LAST.getValue()) {
                // Unbekannter Produkttyp: Standard-Produkttyp des Bedientyps verwenden
                i_temp_produkttyp = Kanal.getStandardProdukttypForBedientyp(e_temp_bedientyp).getValue();
            }

            Kanal.teProdukttyp e_temp_produkttyp = Kanal.teProdukttyp.fromValue(i_temp_produkttyp);
            if (e_temp_produkttyp == null) {
                return;
            }

            // Chooses the picture by product type; types that share a picture set call the same
            // helper.
            switch (e_temp_produkttyp) {
            case RAFFSTORE:
                showRaffstorePositionNeigung(i_temp_position, i_temp_winkel);
                break;
            case JALOUSIE_INNEN:
                showJalousieInnenPositionNeigung(i_temp_position, i_temp_winkel);
                break;
            case ROLLLADEN:
                showRollladenPosition(i_temp_position);
                break;
            case MARKISE:
                showMarkisePosition(i_temp_position);
                break;
            case MARKISE_INT_WIND:
                showMarkiseIntWindPosition(i_temp_position);
                break;
            case MARKISE_1_VOLANT:
                showMarkisePositionEinVolant(i_temp_position, i_temp_positionvolant);
                break;
            case MARKISE_1_VOLANT_INT_WIND:
                showMarkisePositionEinVolantIntWind(i_temp_position, i_temp_positionvolant);
                break;
            case MARKISE_2_VOLANT:
                showMarkisePositionZweiVolant(i_temp_position, i_temp_positionvolant);
                break;
            case MARKISE_2_VOLANT_INT_WIND:
                showMarkisePositionZweiVolantIntWind(i_temp_position, i_temp_positionvolant);
                break;
            case WINTERGARTEN_MARKISE:
                showWintergartenMarkisePosition(i_temp_position);
                break;
            case FASSADEN_MARKISE:
                showFassadenMarkisePosition(i_temp_position);
                break;
            case SENKRECHT_MARKISE:
                showSenkrechtMarkisePosition(i_temp_position);
                break;
            case FALLARM_MARKISE:
                showFallarmMarkisePosition(i_temp_position);
                break;
            case MARKISOLETTE:
                showMarkisolettePosition(i_temp_position);
                break;
            case FALTSTORE_INNEN:
                showFaltstoreInnenPosition(i_temp_position);
                break;
            case ROLLO_INNEN:
                showRolloInnenPosition(i_temp_position);
                break;
            case VERTIKAL_JALOUSIE_INNEN:
                showVertikalJalousieInnenPositionNeigung(i_temp_position, i_temp_winkel);
                break;
            case FENSTER:
                showFensterPosition(i_temp_position);
                break;
            case LICHT_SCHALTEN:
                // On means a non-zero halved position; a raw value of 1 halves to 0 and shows as
                // off.
                showLichtSchaltenEin(i_temp_position != 0);
                break;
            case LAST_SCHALTEN:
                showLastSchaltenEin();
                break;
            case LAST_DIMMEN:
                showLastDimmenPosition();
                break;
            case STECKDOSE_SCHALTEN:
                showSteckdoseSchaltenEin(i_temp_position != 0);
                break;
            case LICHT_DIMMEN:
                showLichtDimmenPosition(i_temp_position);
                break;
            case VOLANT:
                showVolantPosition(i_temp_position);
                break;
            case SONNENSEGEL:
                showSonnensegelPosition(i_temp_position);
                break;
            case PERGOLAMARKISE:
                showPergolaMarkisePosition(i_temp_position);
                break;
            }

            // Sliders follow the Bedientyp, not the product type. LICHT3 updates the position
            // slider even though its start screen hides it.
            switch (e_temp_bedientyp) {
            case FENSTER:
            case ROLLLADEN:
            case MARKISE:
            case LICHT2:
            case LICHT3:
                setScreenForNewPosition(i_temp_position);
                break;
            case RAFFSTORE:
                setScreenForNewPosition(i_temp_position);
                setScreenForNewNeigung(i_temp_winkel);
                break;
            case VOLANTMARKISE:
                setScreenForNewPosition(i_temp_position);
                setScreenForNewVolantPosition(i_temp_positionvolant);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The right picture follows the position: up to 5 gives the rahmen picture, 6 to 15 frontal_1,
     * and so on in steps of 10 up to above 95 for frontal_10; 47 gives frontal_5. The left picture
     * follows the signed Winkel in seven bands, with higher angles giving lower numbers: -50 gives
     * seitlich_6, 0 gives seitlich_4 and 75 gives seitlich_1.
     */
    private void showRaffstorePositionNeigung(int i_temp_position, int i_temp_winkel) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 5) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_rahmen));
            } else if (i_temp_position <= 15) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_1));
            } else if (i_temp_position <= 25) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_2));
            } else if (i_temp_position <= 35) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_3));
            } else if (i_temp_position <= 45) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_4));
            } else if (i_temp_position <= 55) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_5));
            } else if (i_temp_position <= 65) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_6));
            } else if (i_temp_position <= 75) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_7));
            } else if (i_temp_position <= 85) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_8));
            } else if (i_temp_position <= 95) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_frontal_10));
            }
        }

        if (i_temp_winkel != Protocol_Defs.INVALID) {
            if (i_temp_winkel <= -70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_7));
            } else if (i_temp_winkel <= -45) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_6));
            } else if (i_temp_winkel <= -15) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_5));
            } else if (i_temp_winkel <= 15) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_4));
            } else if (i_temp_winkel <= 45) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_3));
            } else if (i_temp_winkel <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_2));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.raffstore_seitlich_1));
            }
        }
    }

    /**
     * Uses the same pictures and bands as Raffstore.
     */
    private void showJalousieInnenPositionNeigung(int i_temp_position, int i_temp_winkel) {
        showRaffstorePositionNeigung(i_temp_position, i_temp_winkel);
    }

    /**
     * Ten bands of 10 in the middle view: up to 10 gives rolladen_1 and above 90 gives
     * rolladen_10, so 55 gives rolladen_6. Values below 0 also fall into the first band.
     */
    private void showRollladenPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rolladen_10));
            }
        }
    }

    /**
     * Same banding as showRollladenPosition with the markise pictures: 90 gives markise_9 and 91
     * gives markise_10.
     */
    private void showMarkisePosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_10));
            }
        }
    }

    /**
     * The markise picture goes to the right view and the volant picture to the left, each in ten
     * bands of 10: position 35 gives markise_4 and volant 100 gives volant_10. An INVALID value
     * leaves its view unchanged.
     */
    private void showMarkisePositionEinVolant(int i_temp_position, int i_temp_positionvolant) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markise_10));
            }
        }

        if (i_temp_positionvolant != Protocol_Defs.INVALID) {
            if (i_temp_positionvolant <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_1));
            } else if (i_temp_positionvolant <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_2));
            } else if (i_temp_positionvolant <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_3));
            } else if (i_temp_positionvolant <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_4));
            } else if (i_temp_positionvolant <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_5));
            } else if (i_temp_positionvolant <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_6));
            } else if (i_temp_positionvolant <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_7));
            } else if (i_temp_positionvolant <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_8));
            } else if (i_temp_positionvolant <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_10));
            }
        }
    }

    /**
     * Uses the same pictures as the plain MARKISE type.
     */
    private void showMarkiseIntWindPosition(int i_temp_position) {
        showMarkisePosition(i_temp_position);
    }

    /**
     * Uses the same pictures as the one-volant type.
     */
    private void showMarkisePositionEinVolantIntWind(int i_temp_position, int i_temp_positionvolant) {
        showMarkisePositionEinVolant(i_temp_position, i_temp_positionvolant);
    }

    /**
     * Ten bands of 10 as for Rollladen: 20 gives wintergarten_markise_2, while 21 gives
     * wintergarten_markise_3.
     */
    private void showWintergartenMarkisePosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.wintergarten_markise_10));
            }
        }
    }

    /**
     * Shares the senkrecht_markise pictures.
     */
    private void showFassadenMarkisePosition(int i_temp_position) {
        showSenkrechtMarkisePosition(i_temp_position);
    }

    /**
     * Ten bands of 10: 0 gives fallarm_1 and 100 gives fallarm_10.
     */
    private void showFallarmMarkisePosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.fallarm_10));
            }
        }
    }

    /**
     * Ten bands of 10: 64 falls in the 61 to 70 band and gives senkrecht_markise_7.
     */
    private void showSenkrechtMarkisePosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.senkrecht_markise_10));
            }
        }
    }

    /**
     * Ten bands of 10: 10 gives markisolette_1 and 11 gives markisolette_2.
     */
    private void showMarkisolettePosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.markisolette_10));
            }
        }
    }

    /**
     * Ten bands of 10: 83 gives faltstore_9.
     */
    private void showFaltstoreInnenPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.faltstore_10));
            }
        }
    }

    /**
     * Ten bands of 10: 49 gives rollo_innen_5.
     */
    private void showRolloInnenPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.rollo_innen_10));
            }
        }
    }

    /**
     * The Winkel uses the same seven bands as Raffstore, but the position uses plain bands of 10
     * without a separate band up to 5, so 5 gives jalousie_vertikal_1. A Winkel of -70 gives
     * lamellen_vertikale_jalousie_7.
     */
    private void showVertikalJalousieInnenPositionNeigung(int i_temp_position, int i_temp_winkel) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktRechts)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.jalousie_vertikal_10));
            }
        }

        if (i_temp_winkel != Protocol_Defs.INVALID) {
            if (i_temp_winkel <= -70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_7));
            } else if (i_temp_winkel <= -45) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_6));
            } else if (i_temp_winkel <= -15) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_5));
            } else if (i_temp_winkel <= 15) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_4));
            } else if (i_temp_winkel <= 45) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_3));
            } else if (i_temp_winkel <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_2));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktLinks)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.lamellen_vertikale_jalousie_1));
            }
        }
    }

    /**
     * Six bands of 17 for the dachfenster pictures: up to 17 gives 1, 18 to 34 gives 2, and above
     * 85 gives 6, so 60 gives dachfenster_4.
     */
    private void showFensterPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 17) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.dachfenster_1));
            } else if (i_temp_position <= 34) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.dachfenster_2));
            } else if (i_temp_position <= 51) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.dachfenster_3));
            } else if (i_temp_position <= 68) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.dachfenster_4));
            } else if (i_temp_position <= 85) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.dachfenster_5));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.dachfenster_6));
            }
        }
    }

    /**
     * Shows licht_6 when on and licht_1 when off.
     */
    private void showLichtSchaltenEin(boolean b_on) {
        if (b_on) {
            ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_6));
        } else {
            ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_1));
        }
    }

    /**
     * Shows the same last picture whatever the state.
     */
    private void showLastSchaltenEin() {
        ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.last));
    }

    /**
     * Shows the same last picture; the position is not used.
     */
    private void showLastDimmenPosition() {
        ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.last));
    }

    /**
     * Six bands of 17 like showFensterPosition, with the licht pictures: 52 gives licht_4.
     */
    private void showLichtDimmenPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 17) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_1));
            } else if (i_temp_position <= 34) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_2));
            } else if (i_temp_position <= 51) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_3));
            } else if (i_temp_position <= 68) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_4));
            } else if (i_temp_position <= 85) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_5));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.licht_6));
            }
        }
    }

    private void showSteckdoseSchaltenEin(boolean b_on) {
        if (b_on) {
            ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.last));
        } else {
            ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.last));
        }
    }

    /**
     * Ten bands of 10 in the middle view: 45 gives volant_5.
     */
    private void showVolantPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.volant_10));
            }
        }
    }

    /**
     * The two-volant types use the one-volant pictures.
     */
    private void showMarkisePositionZweiVolant(int i_temp_position, int i_temp_positionvolant) {
        showMarkisePositionEinVolant(i_temp_position, i_temp_positionvolant);
    }

    /**
     * Passes through showMarkisePositionZweiVolant to the same one-volant pictures.
     */
    private void showMarkisePositionZweiVolantIntWind(int i_temp_position, int i_temp_positionvolant) {
        showMarkisePositionZweiVolant(i_temp_position, i_temp_positionvolant);
    }

    /**
     * Ten bands of 10: 99 gives sonnensegel_10.
     */
    private void showSonnensegelPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.sonnensegel_10));
            }
        }
    }

    /**
     * Ten bands of 10: 30 gives pergola_markise_3.
     */
    private void showPergolaMarkisePosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            if (i_temp_position <= 10) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_1));
            } else if (i_temp_position <= 20) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_2));
            } else if (i_temp_position <= 30) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_3));
            } else if (i_temp_position <= 40) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_4));
            } else if (i_temp_position <= 50) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_5));
            } else if (i_temp_position <= 60) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_6));
            } else if (i_temp_position <= 70) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_7));
            } else if (i_temp_position <= 80) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_8));
            } else if (i_temp_position <= 90) {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_9));
            } else {
                ((ImageView) fragmentView.findViewById(R.id.ivProduktMitte)).setImageDrawable(ContextCompat.getDrawable(fragmentView.getContext(), R.drawable.pergola_markise_10));
            }
        }
    }

    /**
     * Text and colour are set after the slider moves, so any gray text written by a change
     * callback is overwritten with text_color, which marks a reported value.
     */
    private void setScreenForNewPosition(int i_temp_position) {
        if (i_temp_position != Protocol_Defs.INVALID) {
            ((VerticalSeekBar) fragmentView.findViewById(R.id.seekBarPosition)).setProgressAndThumb(i_temp_position);

            ((TextView) fragmentView.findViewById(R.id.tvPositionWert)).setText(String.format(Locale.getDefault(), "%d", i_temp_position).concat(Character.toString('\u0025')));
            ((TextView) fragmentView.findViewById(R.id.tvPositionWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.text_color));
        }
    }

    /**
     * Clamps the Winkel to the slider's signed range before converting it to progress. A shifted
     * Winkel of 123 (raw 250) becomes 80 and progress 160; -127 (raw 0) becomes -80 and progress
     * 0.
     */
    private void setScreenForNewNeigung(int i_temp_winkel) {
        if (i_temp_winkel != Protocol_Defs.INVALID) {
            if (i_temp_winkel > SLIDER_NEIGUNG_MAX) {
                i_temp_winkel = SLIDER_NEIGUNG_MAX;
            } else if (i_temp_winkel < SLIDER_NEIGUNG_MIN) {
                i_temp_winkel = SLIDER_NEIGUNG_MIN;
            }

            ((VerticalSeekBar) fragmentView.findViewById(R.id.seekBarNeigung)).setProgressAndThumb(i_temp_winkel + (-SLIDER_NEIGUNG_MIN));

            ((TextView) fragmentView.findViewById(R.id.tvNeigungWert)).setText(String.format(Locale.getDefault(), "%d", i_temp_winkel).concat(Character.toString('\u00B0')));
            ((TextView) fragmentView.findViewById(R.id.tvNeigungWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.text_color));
        }
    }

    /**
     * Same as setScreenForNewPosition for the volant slider; the value stays in halved units.
     */
    private void setScreenForNewVolantPosition(int i_temp_positionvolant) {
        if (i_temp_positionvolant != Protocol_Defs.INVALID) {
            ((VerticalSeekBar) fragmentView.findViewById(R.id.seekBarPositionVolant)).setProgressAndThumb(i_temp_positionvolant);

            ((TextView) fragmentView.findViewById(R.id.tvPositionVolantWert)).setText(String.format(Locale.getDefault(), "%d", i_temp_positionvolant).concat(Character.toString('\u0025')));
            ((TextView) fragmentView.findViewById(R.id.tvPositionVolantWert)).setTextColor(ContextCompat.getColor(fragmentView.getContext(), R.color.text_color));
        }
    }

    /**
     * Sends a position request for the selected Kanal only when tab index 0 is selected and
     * neither procedure is active. It then marks the wait for the WMS stack reply, turns the LED
     * white and schedules the polling request after POLLING_DELAY_AFTER_REQUEST_MS. If Protocol
     * returns a length of zero, nothing is sent or shown.
     */
    private void sendPositionRequestForCurrentKanal() {
        TabBarController_FragmentActivity fragmentActivity = (TabBarController_FragmentActivity) getActivity();
        boolean b_isTabSelected = false;
        if (fragmentActivity != null) {
            b_isTabSelected = (fragmentActivity.getSelectedTabIndex() == 0);
        }

        // Called from spinner callbacks, resume, retries and moving-product repeats, and this gate
        // keeps all of them from overlapping a running Kanalbedienung.
        if (b_isTabSelected && !b_isAutomatikProzedurAktiv && !b_isKanalbedienungProzedurAktiv) {
            i_sendLength = Protocol.befehlPositionRequest(i_selectedRaumindex, i_selectedKanalindex, i_sendBuffer);
            if (i_sendLength > 0) {
                // Activity Indicator sichtbar
                fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.VISIBLE);

                sendDataToServer();

                // Replies reach the receiver on the main thread, which is busy running this
                // method, so these fields are set before any reply to this request is handled.
                e_lastBefehl = Protocol_Defs.teLastBefehl.POSITION;
                e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.POSITION_REQUEST;

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.WHITE);

                // The polling step waits for the stack's READY reply before it sends anything.
                new Handler(Looper.getMainLooper()).postDelayed(this::sendPositionPollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
            }
        }
    }

    /**
     * Second step of a position query: sends the POSITION polling request once the WMS stack has
     * reported READY for the position request, and keeps rechecking while that reply is
     * outstanding.
     */
    private void sendPositionPollingRequestForCurrentKanal() {
        Protocol_Defs.LastBefehlResponse temp_lastBefehlResponse = Protocol.getLastBefehlResponse();

        TabBarController_FragmentActivity fragmentActivity = (TabBarController_FragmentActivity) getActivity();
        boolean b_isTabSelected = false;
        if (fragmentActivity != null) {
            b_isTabSelected = (fragmentActivity.getSelectedTabIndex() == 0);
        }

        // Java binds && before ||, so polling goes out in two cases. The first is when tab 0 is
        // selected and Protocol's last response is a WMS_STACK_BUSY reply with READY for
        // POSITION_REQUEST whose wait marker is cleared. The second is whenever e_lastBefehl is
        // POSITION_POLLING, without any tab check.
        if (b_isTabSelected && (temp_lastBefehlResponse.e_responseID == Protocol_Defs.teBefehlID.WMS_STACK_BUSY)
                && (temp_lastBefehlResponse.e_befehlID == Protocol_Defs.teBefehlID.POSITION_REQUEST)
                && (temp_lastBefehlResponse.e_feedback == Protocol_Defs.teWMSStackFeedback.READY)
                && (e_waitingWMSStackFeedback != Protocol_Defs.teBefehlID.POSITION_REQUEST)
                || (e_lastBefehl == Protocol_Defs.teLastBefehl.POSITION_POLLING)) {
            i_sendLength = Protocol.befehlPollingRequest(i_selectedRaumindex, i_selectedKanalindex, Protocol_Defs.tePollingBefehl.POSITION, i_sendBuffer);

            if (i_sendLength > 0) {
                sendDataToServer();

                // Recording the polling step makes handleErrorCode retry from the position request
                // if this poll fails.
                e_lastBefehl = Protocol_Defs.teLastBefehl.POSITION_POLLING;
            }
        } else if (b_isTabSelected && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.POSITION_REQUEST)) {
            // Still waiting, so the check runs again after the same delay. With the marker cleared
            // and no READY, as after a BUSY reply that already scheduled a resend, the chain ends
            // here.
            new Handler(Looper.getMainLooper()).postDelayed(this::sendPositionPollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Sends a Kanalbedienung command for the selected Kanal when tab 0 is selected; unlike
     * position requests, it ignores the procedure flags. It locks the controls, stores the command
     * for repeatKanalbedienung, marks the wait, turns the LED white, schedules polling and marks
     * the procedure active. Position requests stay blocked until the response, a TIMEOUT or
     * PANID_INVALID.
     */
    private void sendKanalbedienungRequestForCurrentKanal(Protocol_Defs.teFunktionscode e_funktionscode, int i_arg1, int i_arg2, int i_arg3, int i_arg4) {
        TabBarController_FragmentActivity fragmentActivity = (TabBarController_FragmentActivity) getActivity();
        boolean b_isTabSelected = false;
        if (fragmentActivity != null) {
            b_isTabSelected = (fragmentActivity.getSelectedTabIndex() == 0);
        }

        if (b_isTabSelected) {
            // The function code travels as its int value, followed by the four arguments in order;
            // unused slots carry Protocol_Defs.INVALID.
            i_sendLength = Protocol.befehlKanalbedienungRequest(i_selectedRaumindex, i_selectedKanalindex, e_funktionscode.getValue(), i_arg1, i_arg2, i_arg3, i_arg4, i_sendBuffer);
            if (i_sendLength > 0) {
                // showLockScreen broadcasts only when not already locked, so a resend by
                // repeatKanalbedienung keeps a single lock.
                showLockScreen();

                // Activity Indicator sichtbar
                fragmentView.findViewById(R.id.activityIndicatorBedienung).setVisibility(View.VISIBLE);

                sendDataToServer();

                e_lastBefehl = Protocol_Defs.teLastBefehl.KANALBEDIENUNG;
                // Stored only after a successful build, so a failed build leaves the previous
                // command in place for repeats.
                this.e_lastFunktionscode = e_funktionscode;
                this.i_lastArg1 = i_arg1;
                this.i_lastArg2 = i_arg2;
                this.i_lastArg3 = i_arg3;
                this.i_lastArg4 = i_arg4;

                // handleWmsStackFeedback clears this when the stack reply for this request
                // arrives.
                e_waitingWMSStackFeedback = Protocol_Defs.teBefehlID.KANALBEDIENUNG_REQUEST;

                showWMSLedWithColor(WMSLedFeedback.teWMSLedColor.WHITE);

                // Polling is checked after POLLING_DELAY_AFTER_REQUEST_MS and repeats until the
                // stack reply is in.
                new Handler(Looper.getMainLooper()).postDelayed(this::sendKanalbedienungPollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);

                b_isKanalbedienungProzedurAktiv = true;
            }
        }
    }

    /**
     * Works like sendPositionPollingRequestForCurrentKanal for KANALBEDIENUNG_REQUEST, with the
     * same operator precedence, so the e_lastBefehl test alone is enough to send.
     */
    private void sendKanalbedienungPollingRequestForCurrentKanal() {
        Protocol_Defs.LastBefehlResponse temp_lastBefehlResponse = Protocol.getLastBefehlResponse();

        TabBarController_FragmentActivity fragmentActivity = (TabBarController_FragmentActivity) getActivity();
        boolean b_isTabSelected = false;
        if (fragmentActivity != null) {
            b_isTabSelected = (fragmentActivity.getSelectedTabIndex() == 0);
        }

        if (b_isTabSelected && (temp_lastBefehlResponse.e_responseID == Protocol_Defs.teBefehlID.WMS_STACK_BUSY)
                && (temp_lastBefehlResponse.e_befehlID == Protocol_Defs.teBefehlID.KANALBEDIENUNG_REQUEST)
                && (temp_lastBefehlResponse.e_feedback == Protocol_Defs.teWMSStackFeedback.READY)
                && (e_waitingWMSStackFeedback != Protocol_Defs.teBefehlID.KANALBEDIENUNG_REQUEST)
                || (e_lastBefehl == Protocol_Defs.teLastBefehl.KANALBEDIENUNG_POLLING)) {
            i_sendLength = Protocol.befehlPollingRequest(i_selectedRaumindex, i_selectedKanalindex, Protocol_Defs.tePollingBefehl.KANALBEDIENUNG, i_sendBuffer);
            if (i_sendLength > 0) {
                sendDataToServer();

                // Recording the polling step makes handleErrorCode retry through
                // repeatKanalbedienung if this poll fails.
                e_lastBefehl = Protocol_Defs.teLastBefehl.KANALBEDIENUNG_POLLING;
            }
        } else if (b_isTabSelected && (e_waitingWMSStackFeedback == Protocol_Defs.teBefehlID.KANALBEDIENUNG_REQUEST)) {
            // Still waiting for the stack reply, so the check runs again after the same delay.
            new Handler(Looper.getMainLooper()).postDelayed(this::sendKanalbedienungPollingRequestForCurrentKanal, Protocol_Defs.POLLING_DELAY_AFTER_REQUEST_MS);
        }
    }

    /**
     * Resends the stored Kanalbedienung after a BUSY reply or a failed polling request, but only
     * while tab 0 is selected.
     */
    private void repeatKanalbedienung() {
        FragmentActivity activity = getActivity();
        boolean b_isTabSelected = ((activity != null) && (((TabBarController_FragmentActivity) activity).getSelectedTabIndex() == 0));

        if (b_isTabSelected) {
            // Uses the stored function code and arguments, so the resent command matches the
            // original even if the sliders have moved since.
            sendKanalbedienungRequestForCurrentKanal(e_lastFunktionscode, i_lastArg1, i_lastArg2, i_lastArg3, i_lastArg4);
        }
    }
}
