/*
 * Answers connectivity questions using ConnectivityManager, WifiManager and Java's
 * NetworkInterface list: whether a network is connected, which IPv4 address the device has, and
 * whether a given address belongs to it. The address methods share one scan rule: they take an
 * address only if it is not loopback and passes InetAddressUtils.isIPv4Address, so IPv6 addresses
 * are never returned. getIPAddress builds on getWiFiIPAddress. isIPAddrExist runs the same scan
 * but compares each candidate instead of stopping at the first one.
 */
package com.ZENDAVEL.common.Function;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ZENDAVEL.common.Log.MyLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkFunc {
    private static final boolean localLOGD = false;

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Only the active network is checked, and any connected type returns true. The type name
        // is read only for the debug log.
        if(networkInfo != null && networkInfo.isConnected()) {
            final String host = networkInfo.getTypeName();            
            MyLog.d(localLOGD, NetworkFunc.class, "networkInfo.getTypeName(): "+host);
            return true;
        }
        return false;
    }
    
    public static boolean isInternetConnected(Context context, boolean compareTypeEthernet) {
        boolean connected = false;
        try {
            // With compareTypeEthernet false, the check falls back to the active network.
            // Otherwise Ethernet is queried first, and Wi-Fi only when Ethernet is absent or not
            // connected; other types such as mobile data give false.
            if(!compareTypeEthernet) {
                return isInternetConnected(context);
            } else {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if(networkInfo != null && networkInfo.isConnected()) {
                    final String host = networkInfo.getTypeName();            
                    MyLog.d(localLOGD, NetworkFunc.class, "networkInfo.getTypeName(): "+host);
                    connected = true;
                } else {
                    networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if(networkInfo != null && networkInfo.isConnected()) {
                        final String host = networkInfo.getTypeName();            
                        MyLog.d(localLOGD, NetworkFunc.class, "networkInfo.getTypeName(): "+host);
                        connected = true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception from the service lookups is printed and leaves connected false, so a
            // failure reads as disconnected.
            e.printStackTrace();
        }
        return connected;
    }
    
    public static String getWiFiIPAddress(Context context) {
        String ipAddr = null;

        //Any non-loopback IPv4 interface
        try {
            // The interface scan runs first and returns the first matching address of any
            // interface, whatever its type. The WifiManager path below is reached only when no
            // address matches or enumeration throws a SocketException, which is swallowed.
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String tmp = inetAddress.getHostAddress().toString();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(tmp)) {
                        ipAddr = tmp;
                        MyLog.d(localLOGD, NetworkFunc.class, "Ethernet ipAddr: "+ipAddr);
                        return ipAddr;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        
        //WiFi
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(wm == null || !wm.isWifiEnabled()) {
            return null;
        }
        
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if(wifiInfo == null)
            return null;
        
        int ip = wifiInfo.getIpAddress();
        // A zero address is treated as none and yields null.
        if(ip == 0)
            return null;
        
        // getIpAddress keeps the first octet in the lowest byte, so the bytes are read from low to
        // high; for example, 0x0101A8C0 becomes 192.168.1.1. Masking each shifted value with 0xFF
        // keeps the sign bits of the arithmetic shift out of the octet.
        ipAddr = (ip & 0xFF) + "." +
                ((ip >> 8 ) & 0xFF) + "." +
                ((ip >> 16 ) & 0xFF) + "." +
                (ip >> 24 & 0xFF) ;
        
        MyLog.d(localLOGD, NetworkFunc.class, "WiFi ipAddr: "+ipAddr);
        
        return ipAddr;
    }

    public static String getIPAddress(Context context, boolean connectWiFiOnly) {
        String ipAddr = getWiFiIPAddress(context);

        // When connectWiFiOnly is false and getWiFiIPAddress gave nothing, the interfaces are
        // scanned again with the same test, returning the first match or null. Otherwise the Wi-Fi
        // result, which may be null, is returned as is.
        if(!connectWiFiOnly && ipAddr == null) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    if(intf == null)
                        continue;
                    
                   
                    MyLog.d(localLOGD, NetworkFunc.class, "intf.getDisplayName: "+intf.getDisplayName());

                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        String tmp = inetAddress.getHostAddress().toString();
                        if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(tmp)) {
                            MyLog.d(localLOGD, NetworkFunc.class, "ipAddr: "+inetAddress.getHostAddress().toString());
                            return inetAddress.getHostAddress().toString();
                        }
                    }

                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }
            return null;
        } else {
            return ipAddr;
        }
    }
    public static boolean isIPAddrExist(Context context, final String ipAddr) {
        // Null or empty input is rejected up front, so it never matches.
        if(ipAddr == null || ipAddr.length() <= 0)
            return false;
        String ipAddrTmp = null;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if(intf == null)
                    continue;
                
               
                MyLog.d(localLOGD, NetworkFunc.class, "intf.getDisplayName: "+intf.getDisplayName());

                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String tmp = inetAddress.getHostAddress().toString();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(tmp)) {
                        ipAddrTmp = inetAddress.getHostAddress().toString();
                        MyLog.d(localLOGD, NetworkFunc.class, "ipAddr: "+ipAddrTmp);
                        
                        if(inetAddress.getHostAddress().toString().equalsIgnoreCase(ipAddr))
                                return true;
                    }
                }
            }
        } catch (SocketException ex) {
            // A SocketException during enumeration is printed, and the method then reports false.
            ex.printStackTrace();
        }
        return false;
        }
}
