/*
 * Advertises this device and finds peers through DNS-SD network service discovery, using only the
 * service type _http._tcp. registerService publishes our name on the given port and keeps the name
 * NSD actually assigns. discoverServices looks for other services whose names carry the shared
 * prefix, resolves each one, and stores the latest resolved peer in chosenServiceInfo. Every
 * outcome is forwarded to the NsdListener, and each start call first tears down the listener it
 * had before.
 */
package com.velvavik.core.nsd

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.velvavik.core.UptodownCoreApplication

class NsdHelper(
    context: Context,
    private val nsdListener: NsdListener
) {

    companion object {
        /**
         * Only services whose names start with this are resolved as peers.
         */
        const val SERVICE_NAME_PREFIX = "utd_"
    }

    /**
     * Starts as the application-wide name and is replaced by the name NSD reports on registration,
     * which can differ when NSD renames to avoid a conflict. Both the peer filter and the resolve
     * filter compare against this name.
     */
    private var serviceName: String = UptodownCoreApplication.mServiceName
    private val nsdManager: NsdManager =
        context.getSystemService(Context.NSD_SERVICE) as NsdManager

    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var resolveListener: NsdManager.ResolveListener? = null
    private var registrationListener: NsdManager.RegistrationListener? = null

    /**
     * Holds the last peer resolved; a later resolution overwrites it, and it is cleared only when
     * that same peer is lost.
     */
    var chosenServiceInfo: NsdServiceInfo? = null
        private set

    private fun initializeDiscoveryListener() {
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                Log.d("Nsd_Helper", "Service discovery started")
                nsdListener.onDiscoveryStarted()
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Services of other types on the network are ignored, and so are our own service
                // and any name without the prefix.
                if (service.serviceType != "_http._tcp.") {
                    Log.d("Nsd_Helper", "Unknown Service Type: " + service.serviceType)
                } else if (isCandidateService(service.serviceName)) {
                    try {
                        // Creates a fresh resolve listener for each service, since NsdManager
                        // rejects a listener that is still in use. If resolveService still throws,
                        // the error is only logged and onServiceFound is reported anyway.
                        initializeResolveListener()
                        nsdManager.resolveService(service, resolveListener)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    nsdListener.onServiceFound()
                    Log.d("Nsd_Helper", "onServiceFound: $service ($serviceName)")
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                // Losing any service other than the chosen peer changes nothing.
                if (chosenServiceInfo?.serviceName == service.serviceName) {
                    Log.e("Nsd_Helper", "Service lost: $service")
                    chosenServiceInfo = null
                    nsdListener.onDiscoveryServiceLost()
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i("Nsd_Helper", "Discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("Nsd_Helper", "Discovery failed: Error code: $errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("Nsd_Helper", "Discovery failed: Error code: $errorCode")
            }
        }
    }

    private fun initializeRegistrationListener() {
        Log.d("Nsd_Helper", "initializeRegistrationListener")
        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                // Keeps the assigned name so our own advertisement is not taken for a peer.
                serviceName = info.serviceName
                Log.d("Nsd_Helper", "Service registered: $serviceName")
                nsdListener.onServiceRegistered()
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.d("Nsd_Helper", "Service registration failed: $errorCode")
                nsdListener.onRegistrationFailed()
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.d("Nsd_Helper", "Service unregistered: " + serviceInfo.serviceName)
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.d("Nsd_Helper", "Service unregistration failed: $errorCode")
            }
        }
    }

    // Another device's service: not our own name, but carrying our prefix
    private fun isCandidateService(candidate: String): Boolean {
        return candidate != serviceName && candidate.startsWith(SERVICE_NAME_PREFIX)
    }

    fun discoverServices() {
        // Stops any earlier discovery before the listener reference is replaced.
        stopDiscovery()
        initializeDiscoveryListener()
        try {
            nsdManager.discoverServices(
                "_http._tcp.",
                NsdManager.PROTOCOL_DNS_SD,
                discoveryListener
            )
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    fun initializeResolveListener() {
        Log.d("Nsd_Helper", "initializeResolveListener")
        resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e("Nsd_Helper", "Service Resolve failed: $errorCode")
                nsdListener.onResolveFailed()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // A resolved name equal to ours means our own service, so chosenServiceInfo stays
                // as it was.
                if (serviceInfo.serviceName == serviceName) {
                    Log.d("Nsd_Helper", "Service Resolved Ignored: Same Service Name.")
                    return
                }
                Log.d("Nsd_Helper", "Service Resolved Succeeded: $serviceInfo")
                chosenServiceInfo = serviceInfo
                nsdListener.onServiceResolved()
            }
        }
    }

    fun registerService(port: Int) {
        // Drops any earlier registration first, so registering again, for example on a new port,
        // does not leave the old advertisement behind.
        unregisterService()
        initializeRegistrationListener()
        val serviceInfo = NsdServiceInfo().apply {
            this.port = port
            // Uses the current serviceName, so a later registration reuses the name NSD assigned
            // the first time.
            this.serviceName = this@NsdHelper.serviceName
            this.serviceType = "_http._tcp."
        }
        try {
            nsdManager.registerService(
                serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopDiscovery() {
        discoveryListener?.also {
            try {
                nsdManager.stopServiceDiscovery(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared even if stopping threw, so a second call does nothing until discoverServices
            // runs again.
            discoveryListener = null
        }
    }

    fun unregisterService() {
        Log.d("Nsd_Helper", "unregisterService")
        registrationListener?.also {
            try {
                nsdManager.unregisterService(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared whatever the outcome, so repeated calls do nothing until registerService
            // runs again.
            registrationListener = null
        }
    }
}
