/*
 * Hosts a three-tab screen (Bedienung, Einstellungen, System) in which a bar of custom tab views
 * drives a ViewPager2 with swiping turned off, so the page changes only through onClick. onCreate
 * builds the tabs, binds to TCPClient_Service and creates three broadcast receivers; onResume
 * registers them and onPause unregisters them. Broadcasts from the two fragments lock and unlock
 * the tab bar. TCP client broadcasts show or hide an error badge on the System tab, or restart
 * into System_Activity and end the process when a check started in onResume fails. The
 * Einstellungen tab is clickable only if at least one channel in Infrastruktur qualifies.
 */
package com.garretia.wms_webcontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class TabBarController_FragmentActivity extends FragmentActivity implements View.OnClickListener, ServiceConnection {
    /**
     * These indices are at once the child positions in the tab_bar LinearLayout and the page
     * positions in fragmentList and the ViewPager2, so the order in which initTabBarLayout adds
     * tab views and fragments must match them.
     */
    private static final int TAB_INDEX_BEDIENUNG    = 0;
    private static final int TAB_INDEX_EINSTELLUNGEN = 1;
    private static final int TAB_INDEX_SYSTEM       = 2;

    private ViewPager2 viewPager;

    /**
     * Filled once in initTabBarLayout; the adapter hands out these same instances, which lets
     * onClick cast the entries and call the Bedienung and Einstellungen fragments directly.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();

    /**
     * Starts at 0, matching the Bedienung page shown first, and is changed only in onClick.
     */
    private int i_selectedTabIndex;

    /**
     * Set by handleStartTabLock and cleared by handleClearTabLock; while it is true, onClick
     * ignores every click.
     */
    private boolean b_allTabsLocked = false;
    /**
     * Computed once in initTabBarLayout from the Infrastruktur data; it decides both the look of
     * the Einstellungen tab and whether that tab gets a click listener.
     */
    private boolean b_isEinstellungenUsable = false;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts are
     * handled only while the activity is resumed.
     */
    private BroadcastReceiver tcpClientBroadcastReceiver = null;
    private BroadcastReceiver bedienungBroadcastReceiver = null;
    private BroadcastReceiver einstellungenBroadcastReceiver = null;

    /**
     * Set in onServiceConnected and null before that, after onServiceDisconnected and after
     * unbinding; onResume runs its checks only when it is non-null.
     */
    protected TCPClient_Service boundedTCPClientService = null;
    /**
     * Holds the result of bindService, so that unbindService is called only when the binding was
     * made.
     */
    private boolean b_isBoundToTCPClientService = false;

    /**
     * Filled with the service's server address in onServiceConnected; empty until then.
     */
    protected String s_webcontrolIPAddress = "";

    /**
     * Marks a pending connection check from onResume: a later ACTION_CONNECTION_FAILED restarts
     * the app, and only ACTION_CONNECTED clears the flag.
     */
    private boolean b_onResumeConnectionCheck = false;
    /**
     * Marks the one-second window after onResume's send-buffer check during which
     * ACTION_BROKEN_SOCKET restarts the app.
     */
    private boolean b_onResumeSocketCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is built first so that the tab views exist before any receiver handler looks
        // them up by index.
        initTabBarLayout();

        bindToTCPClientService();

        // The receivers are only created here; registering them is left to onResume.
        useTCPClientBroadcastReceiver();
        useBedienungBroadcastReceiver();
        useEinstellungenBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds whenever onCreate made the binding, even if the service never connected.
        unbindFromTCPClientService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each registration here is paired with an unregistration in onPause.
        IntentFilter tcpClientIntentFilter = new IntentFilter();
        IntentFilter einstellungenIntentFilter = new IntentFilter();
        IntentFilter bedienungIntentFilter = new IntentFilter();

        tcpClientIntentFilter.addAction(TCPClient_Service.ACTION_CONNECTED);
        tcpClientIntentFilter.addAction(TCPClient_Service.ACTION_CONNECTION_FAILED);
        tcpClientIntentFilter.addAction(TCPClient_Service.ACTION_BROKEN_SOCKET);
        tcpClientIntentFilter.addAction(TCPClient_Service.ACTION_RESPONSE_MISSED);
        registerReceiver(tcpClientBroadcastReceiver, tcpClientIntentFilter);

        einstellungenIntentFilter.addAction(Einstellungen_Fragment.ACTION_START_TAB_LOCK);
        einstellungenIntentFilter.addAction(Einstellungen_Fragment.ACTION_CLEAR_TAB_LOCK);
        registerReceiver(einstellungenBroadcastReceiver, einstellungenIntentFilter);

        bedienungIntentFilter.addAction(Bedienung_Fragment.ACTION_START_TAB_LOCK);
        bedienungIntentFilter.addAction(Bedienung_Fragment.ACTION_CLEAR_TAB_LOCK);
        registerReceiver(bedienungBroadcastReceiver, bedienungIntentFilter);

        // Trigger Verbindungscheck- onResume
        if (this.boundedTCPClientService != null) {
            // The flags are set before the service calls, so a failure broadcast delivered
            // afterwards is treated as the result of this onResume check.
            this.b_onResumeConnectionCheck = true;
            boundedTCPClientService.validateSocketConnection();
            // Trigger SocketErrorCheck- onResume
            this.b_onResumeSocketCheck = true;
            boundedTCPClientService.validateSendBuffer();
            final Handler handler = new Handler(Looper.getMainLooper());
            // Clears the socket flag after 1000 ms, so a broken-socket broadcast arriving later is
            // ignored; the connection flag has no such timeout.
            handler.postDelayed(() -> {b_onResumeSocketCheck = false;}, 1000L);
        }
    }

    @Override
    public void onPause() {
        // Unregisters the three receivers that onResume registered, before the superclass pause
        // runs.
        unregisterReceiver(tcpClientBroadcastReceiver);
        unregisterReceiver(einstellungenBroadcastReceiver);
        unregisterReceiver(bedienungBroadcastReceiver);

        super.onPause();
    }

    /**
     * Scans rooms and their channels in order and stops at the first channel that has a non-empty
     * name, is not a scene and has a product type other than INVALID. With no rooms, or no such
     * channel, the flag stays false. Example: if room 0 holds only scenes and channel 0 of room 1
     * qualifies, the scan ends there with true.
     */
    private void isEinstellungenUsable() {
        int i_raumCount = Infrastruktur.getInstance().getRoomCount();
        b_isEinstellungenUsable = false;

        for (int i = 0; i < i_raumCount; i++) {
            Raum raum = Infrastruktur.getInstance().getRaumAtIndex(i);
            int i_kanalCount = raum.getKanalCount();

            for(int k = 0; k < i_kanalCount; k++) {
                Kanal kanal = raum.getKanalAtIndex(k);
                if((!kanal.getName().isEmpty()) && (!kanal.getIsSzene()) && (kanal.getProdukttyp() != Kanal.teProdukttyp.INVALID.getValue())) {
                    b_isEinstellungenUsable = true;
                    break;
                }
            }
            if (b_isEinstellungenUsable) {
                break;
            }
        }
    }

    private void initTabBarLayout() {
        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(R.style.AppTheme);

        setContentView(R.layout.tab_content);

        // Tab anlegen
        View vBedienung = createTabViewBedienung();
        // Tabs are appended in the order Bedienung, Einstellungen, System; onClick turns a clicked
        // view into a tab index through indexOfChild, so this order defines the indices.
        LinearLayout llTabBar = findViewById(R.id.tab_bar);
        llTabBar.addView(vBedienung);
        vBedienung.setOnClickListener(this);


        // Must run before createTabViewEinstellungen, which picks the tab's colour and icon from
        // the flag.
        isEinstellungenUsable();

        // Tab anlegen
        View vEinstellungen =  createTabViewEinstellungen();
        ((LinearLayout) findViewById(R.id.tab_bar)).addView(vEinstellungen);


        // When the flag is false, the Einstellungen tab gets no listener, so clicks on it never
        // reach onClick.
        if (b_isEinstellungenUsable) {
            // Listener binden
            vEinstellungen.setOnClickListener(this);
        }

        // Tab anlegen
        View vSystem = createTabViewSystem();
        ((LinearLayout) findViewById(R.id.tab_bar)).addView(vSystem);

        // Listener binden
        vSystem.setOnClickListener(this);

        // Views hinzufügen
        this.fragmentList.add(TAB_INDEX_BEDIENUNG, new Bedienung_Fragment());
        // Adding at indices 0, 1, 2 in turn to the empty list is the same as appending, which
        // keeps positions equal to the TAB_INDEX constants.
        this.fragmentList.add(TAB_INDEX_EINSTELLUNGEN, new Einstellungen_Fragment());
        this.fragmentList.add(TAB_INDEX_SYSTEM, new System2_Fragment());

        // Adapter setzen
        TabBarControllerPageAdapter tabBarControllerPageAdapter = new TabBarControllerPageAdapter(this);
        // The adapter serves fragmentList, so the page count is the size of that list.
        this.viewPager = findViewById(R.id.tab_content);
        this.viewPager.setAdapter(tabBarControllerPageAdapter);
        // Swipe deaktivieren
        this.viewPager.setUserInputEnabled(false);

        // Zeige die Ansicht für die erste Page
        this.viewPager.setCurrentItem(TAB_INDEX_BEDIENUNG);
    }

    /**
     * The tab is inflated with tab_bar as parent for its layout parameters but not attached; the
     * caller adds it. Bedienung starts in the selected colours because it is the first page shown.
     */
    private View createTabViewBedienung() {
        // Tab View laden
        View tabView = getLayoutInflater().inflate(R.layout.tab_view, findViewById(R.id.tab_bar), false);

        // TextView setzen
        TextView tvTabBarTitle = tabView.findViewById(R.id.tvTabBarTitle);
        ImageView ivTabBar = tabView.findViewById(R.id.ivTabBar);

        String str_Title = getResources().getString(R.string.bedienung);
        tvTabBarTitle.setText(str_Title);
        tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.tab_select_color));
        ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bedienen_active));

        return tabView;
    }

    /**
     * Starts unselected; when Einstellungen is unusable it gets the gray text and the disabled
     * icon instead of the normal ones.
     */
    private View createTabViewEinstellungen(){
        // Tab View laden
        View tabView = getLayoutInflater().inflate(R.layout.tab_view, findViewById(R.id.tab_bar), false);

        // TextView setzen
        TextView tvTabBarTitle = tabView.findViewById(R.id.tvTabBarTitle);
        ImageView ivTabBar = tabView.findViewById(R.id.ivTabBar);

        String str_Title = getResources().getString(R.string.einstellungen);
        tvTabBarTitle.setText(str_Title);

        if (b_isEinstellungenUsable) {
            tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.text_color));
            ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.einstellungen));
        }
        else {
            tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.gray));
            ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.einstellungen_disabled));
        }

        return tabView;
    }

    /**
     * Starts in the unselected colours, like Einstellungen when usable.
     */
    private View createTabViewSystem() {
        // Tab View laden
        View tabView = getLayoutInflater().inflate(R.layout.tab_view, findViewById(R.id.tab_bar), false);

        // TextView setzen
        TextView tvTabBarTitle = tabView.findViewById(R.id.tvTabBarTitle);
        ImageView ivTabBar = tabView.findViewById(R.id.ivTabBar);

        String str_Title = getResources().getString(R.string.system);
        tvTabBarTitle.setText(str_Title);
        tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.text_color));
        ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.system));

        return tabView;
    }

    /**
     * Adapter, der die Fragmente der Tabs liefert.
     */
    private class TabBarControllerPageAdapter extends FragmentStateAdapter {
        public TabBarControllerPageAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        /**
         * Returns the prebuilt fragment at that position instead of creating a new one, so the
         * page shares its instance with fragmentList.
         */
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return fragmentList.size();
        }
    }

    /**
     * A click turns into a tab index through the view's position in tab_bar. Only when that index
     * differs from the selected one does the method show the new page, give the new tab its active
     * look and then give the old tab its normal look. A click on the tab already selected changes
     * nothing.
     */
    @Override
    public void onClick(View v) {
        // Tabbar gesperrt?
        if (!b_allTabsLocked) {
            boolean bIsChanged = false;
            int i_tabIndex;

            // Altes TabView Objekt zum Speichern
            int i_oldTabIndex = this.i_selectedTabIndex;

            // Durchsuche alle Buttons
            LinearLayout llTabBar = findViewById(R.id.tab_bar);
            i_tabIndex = llTabBar.indexOfChild(v);

            // Hat sich der Index geändert?
            if (i_tabIndex != this.i_selectedTabIndex) {
                bIsChanged = true;
                this.i_selectedTabIndex = i_tabIndex;
            }

            // Wurde ein neuer Tab gedrückt?
                if (bIsChanged) {
                    switch (this.i_selectedTabIndex) {
                        case TAB_INDEX_BEDIENUNG: {
                            // Selektiertes Tab setzen
                            View vCurView = llTabBar.getChildAt(TAB_INDEX_BEDIENUNG);
                            this.viewPager.setCurrentItem(TAB_INDEX_BEDIENUNG);

                            ImageView ivTabBar = vCurView.findViewById(R.id.ivTabBar);
                            ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bedienen_active));
                            TextView tvTabBarTitle = vCurView.findViewById(R.id.tvTabBarTitle);
                            tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.tab_select_color));
                        }
                        break;
                        case TAB_INDEX_EINSTELLUNGEN: {
                            if (b_isEinstellungenUsable) {
                                // Before the Einstellungen page is shown, it receives the room and
                                // channel currently selected in Bedienung, so it opens on the same
                                // element.
                                int i_RaumIndex = ((Bedienung_Fragment) fragmentList.get(TAB_INDEX_BEDIENUNG)).getSelectedRaumindex();
                                int i_KanalIndex = ((Bedienung_Fragment) fragmentList.get(TAB_INDEX_BEDIENUNG)).getSelectedKanalindex();
                                ((Einstellungen_Fragment) fragmentList.get(TAB_INDEX_EINSTELLUNGEN)).setSelectedElements(i_RaumIndex, i_KanalIndex);

                                // Selektiertes Tab setzen
                                View vCurView = llTabBar.getChildAt(TAB_INDEX_EINSTELLUNGEN);
                                this.viewPager.setCurrentItem(TAB_INDEX_EINSTELLUNGEN);

                                ImageView ivTabBar = vCurView.findViewById(R.id.ivTabBar);
                                ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.einstellungen_active));
                                TextView tvTabBarTitle = vCurView.findViewById(R.id.tvTabBarTitle);
                                tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.tab_select_color));
                            }
                        }
                        break;
                        case TAB_INDEX_SYSTEM: {
                            // Selektiertes Tab setzen
                            View vCurView = llTabBar.getChildAt(TAB_INDEX_SYSTEM);
                            this.viewPager.setCurrentItem(TAB_INDEX_SYSTEM);

                            ImageView ivTabBar = vCurView.findViewById(R.id.ivTabBar);
                            ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.system_active));
                            TextView tvTabBarTitle = vCurView.findViewById(R.id.tvTabBarTitle);
                            tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.tab_select_color));
                        }
                        break;
                    }

                    // Reset Altes Tab TabView
                    switch (i_oldTabIndex) {
                        case TAB_INDEX_BEDIENUNG: {
                            View vOldView = llTabBar.getChildAt(TAB_INDEX_BEDIENUNG);
                            ImageView ivTabBar = vOldView.findViewById(R.id.ivTabBar);
                            ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bedienen));
                            TextView tvTabBarTitle = vOldView.findViewById(R.id.tvTabBarTitle);
                            tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                        }
                        break;
                        case TAB_INDEX_EINSTELLUNGEN: {
                            View vOldView = llTabBar.getChildAt(TAB_INDEX_EINSTELLUNGEN);
                            ImageView ivTabBar = vOldView.findViewById(R.id.ivTabBar);
                            // When Einstellungen is unusable the old tab is left unchanged,
                            // keeping its disabled look.
                            if (b_isEinstellungenUsable) {
                                ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.einstellungen));
                                TextView tvTabBarTitle = vOldView.findViewById(R.id.tvTabBarTitle);
                                tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                            }

                        }
                        break;
                        case TAB_INDEX_SYSTEM: {
                            View vOldView = llTabBar.getChildAt(TAB_INDEX_SYSTEM);
                            ImageView ivTabBar = vOldView.findViewById(R.id.ivTabBar);
                            ivTabBar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.system));
                            TextView tvTabBarTitle = vOldView.findViewById(R.id.tvTabBarTitle);
                            tvTabBarTitle.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                        }
                        break;
                    }
                }
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The cast works because the binding comes from bindToTCPClientService, which binds to the
        // local TCPClient_Service.
        this.boundedTCPClientService = ((TCPClient_Service.LocalTCPClientBinder) binder).getService();
        this.s_webcontrolIPAddress = boundedTCPClientService.getServerIPAddress();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.boundedTCPClientService = null;
    }

    private void bindToTCPClientService() {
        Intent intent = new Intent(this, TCPClient_Service.class);
        // BIND_AUTO_CREATE creates the service if it is not running; a false result means no
        // binding exists and onDestroy will not unbind.
        b_isBoundToTCPClientService = bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    private void unbindFromTCPClientService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
        // guards the call.
        if (this.b_isBoundToTCPClientService) {
            unbindService(this);
            this.b_isBoundToTCPClientService = false;
            this.boundedTCPClientService = null;
        }
    }

    private void useTCPClientBroadcastReceiver() {
        this.tcpClientBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The filter registered in onResume admits only these four actions; any other
                // value falls through the default.
                switch(action) {
                    case TCPClient_Service.ACTION_CONNECTED:
                        handleTCPClientActionConnected();
                        break;

                    case TCPClient_Service.ACTION_CONNECTION_FAILED:
                        handleTCPClientActionConnectionFailed();
                        break;

                    case TCPClient_Service.ACTION_BROKEN_SOCKET:
                        handleTCPClientActionBrokenSocket();
                        break;

                    case TCPClient_Service.ACTION_RESPONSE_MISSED:
                        handleTCPClientActionResponseMissed();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * A successful connection ends any pending onResume check and hides the System tab's error
     * badge.
     */
    private void handleTCPClientActionConnected(){
        if (this.b_onResumeConnectionCheck) {
            this.b_onResumeConnectionCheck = false;
        }
        ((LinearLayout) findViewById(R.id.tab_bar)).getChildAt(TAB_INDEX_SYSTEM).findViewById(R.id.tvBadge).setVisibility(View.INVISIBLE);
    }

    /**
     * If the failure answers onResume's check, the app restarts and this method never reaches the
     * badge line; otherwise it only shows the badge on the System tab.
     */
    private void handleTCPClientActionConnectionFailed(){
        // falls OnResume-Verbindungstest negativ, erfolgt ein Neustart der- System_Activity
        if (this.b_onResumeConnectionCheck) {
            // makeRestartActivityTask builds an intent that clears the task and starts
            // System_Activity as its root; the process is ended only after the start request has
            // been issued.
            this.startActivity(Intent.makeRestartActivityTask(new Intent(TabBarController_FragmentActivity.this, System_Activity.class).getComponent()));
            Runtime.getRuntime().exit(0);
        }
        ((LinearLayout) findViewById(R.id.tab_bar)).getChildAt(TAB_INDEX_SYSTEM).findViewById(R.id.tvBadge).setVisibility(View.VISIBLE);

    }

    /**
     * Reacts only within the one-second window opened in onResume; a broken socket reported at any
     * other time is ignored here.
     */
    private void handleTCPClientActionBrokenSocket(){
        // falls OnResume-Socket-Test negativ, erfolgt ein Neustart der- System_Activity
        if (this.b_onResumeSocketCheck) {
            this.startActivity(Intent.makeRestartActivityTask(new Intent(TabBarController_FragmentActivity.this, System_Activity.class).getComponent()));
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * The badge stays visible until an ACTION_CONNECTED broadcast hides it.
     */
    private void handleTCPClientActionResponseMissed(){
        // Bei jeder gesendeten Antwort die innerhalb des Timeouts nicht komplett empfangen wurde wird das
        // Badge angezeigt.
        ((LinearLayout) findViewById(R.id.tab_bar)).getChildAt(TAB_INDEX_SYSTEM).findViewById(R.id.tvBadge).setVisibility(View.VISIBLE);
    }

    /**
     * Both fragments' receivers call the same two handlers, so either fragment can lock the tab
     * bar and a clear from either fragment unlocks it.
     */
    private void useBedienungBroadcastReceiver() {

        this.bedienungBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(Bedienung_Fragment.ACTION_START_TAB_LOCK)) {
                    handleStartTabLock();
                } else if (action.equals(Bedienung_Fragment.ACTION_CLEAR_TAB_LOCK)) {
                    handleClearTabLock();
                }
            }
        };
    }

    private void useEinstellungenBroadcastReceiver() {

        this.einstellungenBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(Einstellungen_Fragment.ACTION_START_TAB_LOCK)) {
                    handleStartTabLock();
                } else if (action.equals(Einstellungen_Fragment.ACTION_CLEAR_TAB_LOCK)) {
                    handleClearTabLock();
                }
            }
        };
    }

    /**
     * Grays out all three tabs, including the selected one, and blocks onClick until
     * handleClearTabLock runs.
     */
    private void handleStartTabLock() {

        this.b_allTabsLocked = true;

        LinearLayout llTabBar = findViewById(R.id.tab_bar);
        View vOldViewBedienung = llTabBar.getChildAt(TAB_INDEX_BEDIENUNG);
        View vOldViewEinstellungen = llTabBar.getChildAt(TAB_INDEX_EINSTELLUNGEN);
        View vOldViewSystem = llTabBar.getChildAt(TAB_INDEX_SYSTEM);

        ImageView iGrayIconBedienung = vOldViewBedienung.findViewById(R.id.ivTabBar);
        iGrayIconBedienung.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bedienen_disabled));
        TextView tvGrayLabelBedienung = vOldViewBedienung.findViewById(R.id.tvTabBarTitle);
        tvGrayLabelBedienung.setTextColor(ContextCompat.getColor(this, R.color.gray));

        ImageView iGrayIconEinstellungen = vOldViewEinstellungen.findViewById(R.id.ivTabBar);
        iGrayIconEinstellungen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.einstellungen_disabled));
        TextView tvGrayLabelEinstellungen = vOldViewEinstellungen.findViewById(R.id.tvTabBarTitle);
        tvGrayLabelEinstellungen.setTextColor(ContextCompat.getColor(this, R.color.gray));

        ImageView iGrayIconSystem = vOldViewSystem.findViewById(R.id.ivTabBar);
        iGrayIconSystem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.system_disabled));
        TextView tvGrayLabelSystem = vOldViewSystem.findViewById(R.id.tvTabBarTitle);
        tvGrayLabelSystem.setTextColor(ContextCompat.getColor(this, R.color.gray));
    }

    /**
     * Restores the tab looks from the ViewPager2's current page rather than from
     * i_selectedTabIndex; the two agree because only onClick changes the page.
     */
    private void handleClearTabLock() {

        int i_TabIndex_handle = viewPager.getCurrentItem();

        LinearLayout llTabBar = findViewById(R.id.tab_bar);
        View vNewViewBedienung = llTabBar.getChildAt(TAB_INDEX_BEDIENUNG);
        View vNewViewSystem = llTabBar.getChildAt(TAB_INDEX_SYSTEM);

        if (i_TabIndex_handle == TAB_INDEX_BEDIENUNG) {
            ImageView iRegulIconBedienung = vNewViewBedienung.findViewById(R.id.ivTabBar);
            iRegulIconBedienung.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bedienen_active));
            TextView tvRegulLabelBedienung = vNewViewBedienung.findViewById(R.id.tvTabBarTitle);
            tvRegulLabelBedienung.setTextColor(ContextCompat.getColor(this, R.color.tab_select_color));

        } else {
            ImageView iRegulIconBedienung = vNewViewBedienung.findViewById(R.id.ivTabBar);
            iRegulIconBedienung.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bedienen));
            TextView tvRegulLabelBedienung = vNewViewBedienung.findViewById(R.id.tvTabBarTitle);
            tvRegulLabelBedienung.setTextColor(ContextCompat.getColor(this, R.color.text_color));
        }

        // When Einstellungen is unusable, its tab keeps the disabled look set by
        // handleStartTabLock, which matches how it looked before the lock.
        if (b_isEinstellungenUsable) {
            View vNewViewEinstellungen = llTabBar.getChildAt(TAB_INDEX_EINSTELLUNGEN);

            if (i_TabIndex_handle == TAB_INDEX_EINSTELLUNGEN) {
                ImageView iRegulIconEinstellungen = vNewViewEinstellungen.findViewById(R.id.ivTabBar);
                iRegulIconEinstellungen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.einstellungen_active));
                TextView tvRegulLabelEinstellungen = vNewViewEinstellungen.findViewById(R.id.tvTabBarTitle);
                tvRegulLabelEinstellungen.setTextColor(ContextCompat.getColor(this, R.color.tab_select_color));

            } else {
                ImageView iRegulIconEinstellungen = vNewViewEinstellungen.findViewById(R.id.ivTabBar);
                iRegulIconEinstellungen.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.einstellungen));
                TextView tvRegulLabelEinstellungen = vNewViewEinstellungen.findViewById(R.id.tvTabBarTitle);
                tvRegulLabelEinstellungen.setTextColor(ContextCompat.getColor(this, R.color.text_color));
            }
        }

        ImageView iRegulIconSystem = vNewViewSystem.findViewById(R.id.ivTabBar);
        iRegulIconSystem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.system));
        TextView tvRegulLabelSystem = vNewViewSystem.findViewById(R.id.tvTabBarTitle);
        tvRegulLabelSystem.setTextColor(ContextCompat.getColor(this, R.color.text_color));

        // Cleared only after the tab looks have been restored, so clicks are accepted again from
        // here on.
        this.b_allTabsLocked = false;
    }

    /**
     * Exposes the tab index last chosen through onClick; 0 until a different tab is clicked.
     */
    public int getSelectedTabIndex(){
        return i_selectedTabIndex;
    }
}
