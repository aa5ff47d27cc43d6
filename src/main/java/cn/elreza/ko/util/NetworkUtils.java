/*
 * Classifies the current connection into a type code or a display name. getNetworkType does the
 * detection, and isNetworkGood, hasNetwork and getNetworkName each call it and work from the code
 * it returns. Detection runs in a fixed priority: ethernet, then wifi, then mobile, then a PPPoE
 * probe through system properties. The first match wins.
 */
package cn.elreza.ko.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.elreza.ko.R;
import cn.elreza.ko.log.Logger;

public class NetworkUtils {
  private static final Logger LOG = Logger.getLogger(NetworkUtils.class);

  /**
   * hasNetwork relies on NONE being 0 and every other type being positive, so any new type must
   * stay above 0.
   */
  public static final int NETWORK_TYPE_NONE = 0;
  public static final int NETWORK_TYPE_ETHERNET = 1;
  public static final int NETWORK_TYPE_WIFI = 2;
  public static final int NETWORK_TYPE_2G = 3;
  public static final int NETWORK_TYPE_3G = 4;
  public static final int NETWORK_TYPE_4G = 5;
  public static final int NETWORK_TYPE_PPPOE = 6;


  /**
   * Wired, wifi and PPPoE count as good; every mobile generation does not.
   */
  public static boolean isNetworkGood(Context pContext) {
    int type = getNetworkType(pContext);
    return type == NETWORK_TYPE_WIFI || type == NETWORK_TYPE_ETHERNET //
        || type == NETWORK_TYPE_PPPOE;
  }

  public static boolean hasNetwork(Context pContext) {
    return getNetworkType(pContext) > NETWORK_TYPE_NONE;
  }

  ///
  /// 获取当前的网络名
  ///
  @SuppressLint("InlinedApi")
  public static String getNetworkName(Context pContext) {
    String netName = null;
    int type = getNetworkType(pContext);
    switch (type) {
      case NETWORK_TYPE_ETHERNET: {
        /// 获取以太网名
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
          ConnectivityManager cm = (ConnectivityManager) pContext
              .getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
          if (networkInfo != null && networkInfo.isConnected()) {
            netName = networkInfo.getTypeName();
          }
        }
        if (netName == null) {
          netName = pContext.getString(R.string.network_default_ethernet_name);
        }
      }
      break;

      case NETWORK_TYPE_WIFI: {
        /// 获取wifi名称
        WifiManager wifiManager = (WifiManager) pContext
            .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
          // Double quotes are removed from the SSID, so a name reported as "Home" is shown as
          // Home.
          netName = wifiInfo.getSSID().replace("\"", "");
        } else {
          netName = pContext.getString(R.string.network_default_wifi_name);
        }
      }
      break;

      case NETWORK_TYPE_2G: {
        netName = pContext.getString(R.string.network_default_2G_name);
      }
      break;

      case NETWORK_TYPE_3G: {
        netName = pContext.getString(R.string.network_default_3G_name);
      }
      break;

      case NETWORK_TYPE_4G: {
        netName = pContext.getString(R.string.network_default_4G_name);
      }
      break;
      case NETWORK_TYPE_PPPOE: {
        netName = pContext.getString(R.string.network_default_pppoe);
      }
      break;

      // Any unknown code falls through into the NONE case and shows the not-available text.
      default:
      case NETWORK_TYPE_NONE: {
        netName = pContext.getString(R.string.network_not_available);
      }
      break;

    }
    return netName;
  }

  ///
  /// 获取当前网络类型（包括以太网、wifi、PPPOE和2G,3G,4G数字移动网络）
  ///
  @SuppressLint("InlinedApi")
  public static int getNetworkType(Context pContext) {
    ConnectivityManager connectivityManager = (ConnectivityManager) pContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobileNetworkInfo = connectivityManager
        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    int type = NETWORK_TYPE_NONE;
    // Ethernet is checked first and returns at once, so a wired link wins even when wifi is also
    // connected.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      /// API 13以后才能判断以太网
      NetworkInfo ethernetNetworkInfo = connectivityManager
          .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
      if (ethernetNetworkInfo != null && ethernetNetworkInfo.isConnected()) {
        return NETWORK_TYPE_ETHERNET;
      }
    }

    // Wifi takes precedence over mobile when both report connected.
    if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
      type = NETWORK_TYPE_WIFI;
    } else if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
      TelephonyManager telephonyManager = (TelephonyManager) pContext
          .getSystemService(Context.TELEPHONY_SERVICE);
      int mobileNetType = telephonyManager.getNetworkType();
      // The telephony subtype sets the generation: the listed UMTS, EVDO, HSPA and EHRPD types are
      // 3G and LTE is 4G. Any other subtype, including unknown ones, is reported as 2G.
      switch (mobileNetType) {
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA: {
          type = NETWORK_TYPE_3G;
        }
        break;

        case TelephonyManager.NETWORK_TYPE_LTE: {
          type = NETWORK_TYPE_4G;
        }
        break;

        default: {
          type = NETWORK_TYPE_2G;
        }
        break;
      }
    } else {
      /// 可能是PPPOE
      String dns1 = DeviceUtils.getSystemProperty("dhcp.ppp0.dns1");
      String dns2 = DeviceUtils.getSystemProperty("dhcp.ppp0.dns2");
      String gateway = DeviceUtils.getSystemProperty("dhcp.ppp0.gateway");
      String ipaddress = DeviceUtils.getSystemProperty("dhcp.ppp0.ipaddress");
      String mask = DeviceUtils.getSystemProperty("dhcp.ppp0.mask");

      // PPPoE is assumed only when at least one DNS server and the gateway, address and mask all
      // hold usable addresses; otherwise the type stays NONE.
      if ((isActivityIPAddress(dns1) || isActivityIPAddress(dns2)) //
          && isActivityIPAddress(gateway) //
          && isActivityIPAddress(ipaddress) //
          && isActivityIPAddress(mask) //
          ) {
        type = NETWORK_TYPE_PPPOE;
      }
    }
    return type;
  }

  private static final boolean isActivityIPAddress(String ip) {
    if (ip != null && !"0.0.0.0".equals(ip) && FormatUtils.isIPAddress(ip)) {
      return true;
    }
    return false;
  }
}
