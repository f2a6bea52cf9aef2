/*
 * Reports whether location providers are switched on: one check covers only GPS, and the other
 * accepts GPS or the network provider. If the LocationManager service is missing, location counts
 * as disabled.
 */
package com.ZENDAVEL.common.Function;

import android.content.Context;
import android.location.LocationManager;

import com.ZENDAVEL.common.Log.MyLog;

public class LocationFunc {
    private static final boolean localLOGD = false;
    public static boolean isGPSEnabled(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(service == null)
            return false;
        boolean state = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        MyLog.d(localLOGD, null, "isGPSEnabled: " + state);
        return state;
    }
    
    public static boolean isLocationEnabled(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(service == null)
            return false;
        boolean state = false;
        // GPS is checked first. The network provider is queried only when GPS is off, and either
        // one being on is enough.
        if(service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            state = true;
        } else if(service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            state = true;
        }
        MyLog.d(localLOGD, null, "isLocationEnabled: " + state);
        return state;
    }
}
