/*
 * Finds a service named "WebControl" on the local network with Android network service discovery
 * and broadcasts its host address. After initServiceSearch, startServiceDiscovery holds a
 * multicast lock and browses "_ipp._tcp". The NsdManager callbacks then drive the sequence: a
 * matching find stops discovery, the stop callback starts a resolve, and the resolve result is
 * sent as an Intent. Two flags carry state across these callbacks, and the lock is released when
 * the sequence ends on any path.
 */
package com.garretia.wms_webcontrol;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

public final class BonjourClient implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
    /**
     * Intent action of the broadcast sent from onServiceResolved; the resolved address is in the
     * SERVICE_IP_ADDRESS extra.
     */
    public static final String ACTION_SERVICE_RESOLVED = "NSDManagerServiceResolved";
    private static final String SERVICE_NAME_WEBCONTROL = "WebControl";
    private static final String SERVICE_TYPE_TCP_IP = "_ipp._tcp";
    public static final String SERVICE_IP_ADDRESS = "Service-IP-Address";
    private Context context = null;
    private NsdManager nsdManager = null;
    private WifiManager.MulticastLock multicastLock = null;
    /**
     * Set only by onDiscoveryStarted and cleared by onDiscoveryStopped, so stopServiceDiscovery
     * requests a stop only after discovery has really started.
     */
    private boolean b_isServiceDiscoveryActive = false;
    /**
     * Set when the WebControl service is found and cleared once it is resolved; onDiscoveryStopped
     * reads it to choose between resolving and releasing the lock.
     */
    private boolean b_isWebConServiceWaitingForResolve = false;

    /**
     * Must run before startServiceDiscovery, which does nothing while nsdManager is null; the
     * context is kept for the Wi-Fi lookup and the broadcast.
     */
    public void initServiceSearch(Context context) {
        this.context = context;
        this.nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
    }

    public void startServiceDiscovery() {
        if (this.nsdManager != null) {
            WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // Only one lock is ever created and acquired, so the single release when discovery
                // or resolving ends balances it even if discovery is started again.
                if (this.multicastLock == null) {
                    this.multicastLock = wifiManager.createMulticastLock("multicastLock");
                    if (this.multicastLock != null) {
                        // With reference counting, each acquire needs exactly one release, which
                        // releaseMulticastLock provides.
                        this.multicastLock.setReferenceCounted(true);
                        this.multicastLock.acquire();
                    }
                }
            }
            // Callbacks come back to this object; if no WifiManager is available, discovery still
            // starts without a lock.
            this.nsdManager.discoverServices(SERVICE_TYPE_TCP_IP, NsdManager.PROTOCOL_DNS_SD, this);
        }
    }

    public void stopServiceDiscovery() {
        if (this.nsdManager != null && this.b_isServiceDiscoveryActive) {
            this.nsdManager.stopServiceDiscovery(this);
        }
    }

    @Override
    // android.net.nsd.NsdManager.DiscoveryListener
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        stopServiceDiscovery();
    }

    @Override
    // android.net.nsd.NsdManager.DiscoveryListener
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // A failed start is not followed by onDiscoveryStopped, so the lock is released here.
        releaseMulticastLock();
    }

    @Override
    // android.net.nsd.NsdManager.DiscoveryListener
    public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
        if (nsdServiceInfo.getServiceName().equals(SERVICE_NAME_WEBCONTROL)) {
            this.b_isWebConServiceWaitingForResolve = true;
            // Resolving is not started here but in onDiscoveryStopped, so it only begins once
            // discovery has ended.
            this.nsdManager.stopServiceDiscovery(this);
        }
    }

    @Override
    // android.net.nsd.NsdManager.DiscoveryListener
    public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
    }

    @Override
    // android.net.nsd.NsdManager.DiscoveryListener
    public void onDiscoveryStopped(String serviceType) {
        this.b_isServiceDiscoveryActive = false;
        // On the resolve path the multicast lock stays held until resolving ends; otherwise it is
        // released here.
        if (this.b_isWebConServiceWaitingForResolve) {
            // The service to resolve is rebuilt from the fixed name and type; the found
            // NsdServiceInfo is not kept.
            NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
            nsdServiceInfo.setServiceName(SERVICE_NAME_WEBCONTROL);
            nsdServiceInfo.setServiceType(SERVICE_TYPE_TCP_IP);
            this.nsdManager.resolveService(nsdServiceInfo, this);
            return;
        }
        releaseMulticastLock();
    }

    @Override
    // android.net.nsd.NsdManager.DiscoveryListener
    public void onDiscoveryStarted(String serviceType) {
        this.b_isServiceDiscoveryActive = true;
    }

    @Override
    // android.net.nsd.NsdManager.ResolveListener
    public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        // The waiting flag stays set, so a later onDiscoveryStopped would start another resolve.
        releaseMulticastLock();
    }

    @Override
    // android.net.nsd.NsdManager.ResolveListener
    public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
        // The lock is released first because nothing more is received after a resolve.
        releaseMulticastLock();
        String serviceName = nsdServiceInfo.getServiceName();
        String inetAddress = nsdServiceInfo.getHost().toString();
        // InetAddress.toString() starts with "/"
        String hostAddress = inetAddress.substring(1, inetAddress.length());
        if (serviceName.equals(SERVICE_NAME_WEBCONTROL)) {
            // Clearing the flag makes a later onDiscoveryStopped release the lock instead of
            // resolving again.
            this.b_isWebConServiceWaitingForResolve = false;
            Intent intent = new Intent();
            intent.setAction(ACTION_SERVICE_RESOLVED);
            intent.putExtra(SERVICE_IP_ADDRESS, hostAddress);
            this.context.getApplicationContext().sendBroadcast(intent);
        }
    }

    /** Ends the multicast lock once discovery or resolving is over. */
    private void releaseMulticastLock() {
        if (this.multicastLock != null) {
            this.multicastLock.release();
            // Nulling the field lets the next startServiceDiscovery create and acquire a new lock.
            this.multicastLock = null;
        }
    }
}
