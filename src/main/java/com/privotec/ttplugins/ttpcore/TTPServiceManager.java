/*
 * Builds the service registry. It puts the core services under their own classes, puts each extra
 * service object under every interface it or its superclasses implement, then builds analytics and
 * cross promotion from their configuration sections, passing them the map. Both core and extra
 * services are in the map before TTPAnalyticsImpl and TTPCrossPromotionImpl are constructed.
 * TTPAnalyticsImpl puts itself under Analytics, while cross promotion is put under CrossPromotion
 * here after it is built.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.analytics.TTPAnalyticsImpl;
import com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionImpl;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

// The start: the host's activity creates it with the configuration and the services of other modules.
public class TTPServiceManager {
    private static final String TAG = "TTPServiceManager";
    /**
     * Reported by getTTPVersion, which TTPAnalyticsImpl.getPsdkVersion returns.
     */
    private static final String TTP_VERSION = "1.0.0";

    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        public <T> T getService(Class<T> serviceClass) {
            // The lookup needs the exact class as key, and a missing key gives null, since
            // cast(null) returns null. A service is found by an interface only if it was put under
            // that interface.
            return serviceClass.cast(mServices.get(serviceClass));
        }

        public void put(Class<?> serviceClass, Object service) {
            // A second put for the same class replaces the first. Two extra services implementing
            // the same interface leave the later one in the map.
            mServices.put(serviceClass, service);
        }

        // under every interface the service implements, its super-interfaces included.
        void putUnderInterfaces(Class<?> type, Object service) {
            // getInterfaces lists only directly declared interfaces, hence the recursion into each
            // interface and superclass. The service's own concrete class is not used as a key
            // here.
            for (Class<?> serviceInterface : type.getInterfaces()) {
                put(serviceInterface, service);
                putUnderInterfaces(serviceInterface, service);
            }
            // Interfaces and Object have no superclass, which ends the recursion.
            if (type.getSuperclass() != null) {
                putUnderInterfaces(type.getSuperclass(), service);
            }
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();

    public TTPServiceManager(Activity activity, JSONObject configuration, Object... services) {
        Log.d(TAG, "TTPServiceManager: starting version " + TTP_VERSION);
        // A null configuration becomes an empty one, and getConfiguration returns an empty section
        // for a missing name, so the two constructors below always get a non-null JSONObject.
        TTPConfiguration ttpConfiguration = new TTPConfiguration(configuration);
        TTPSessionMgr sessionMgr;
        mServiceMap.put(TTPAppInfo.class, new TTPAppInfo(activity));
        mServiceMap.put(TTPConfiguration.class, ttpConfiguration);
        // Assigned inline so the same session manager can be passed to the lifecycle manager on
        // the next line.
        mServiceMap.put(TTPSessionMgr.class, sessionMgr = new TTPSessionMgr(activity));
        mServiceMap.put(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(sessionMgr));
        mServiceMap.put(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        for (Object service : services) {
            mServiceMap.putUnderInterfaces(service.getClass(), service);
        }
        // Not stored, because the constructor puts the instance into mServiceMap itself.
        new TTPAnalyticsImpl(mServiceMap, ttpConfiguration.getConfiguration("analytics"));
        mServiceMap.put(CrossPromotion.class, new TTPCrossPromotionImpl(mServiceMap, ttpConfiguration.getConfiguration("crossPromotion")));
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    public static String getTTPVersion() {
        return TTP_VERSION;
    }
}
