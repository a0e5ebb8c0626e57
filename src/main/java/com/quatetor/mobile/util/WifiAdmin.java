/*
 * Wraps WifiManager to scan, switch on and join Wi-Fi networks by SSID and optional password.
 * connectWifi() builds a fresh configuration, removing any saved network with the same SSID, and
 * adds it. enableNetwork2() then disables the current network and enables the new one while
 * disabling the others. Scan results come back only when Wi-Fi is on.
 */
package com.quatetor.mobile.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WifiAdmin {
  private WifiManager wifiManager;
  private final String tag = "WifiAdmin";
  
  public WifiAdmin(Context context) {
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }
  
  /**
   * Every bitset is cleared so only the flags set below apply. SSID and passphrase are wrapped in
   * double quotes as WifiManager expects, so Home becomes "\"Home\"".
   */
  private WifiConfiguration createWifiConfig(String ssid, String pws,
                                             boolean isHasPws) {
    Log.i(tag, "getWifiConfig() ssid=" + ssid + ", pws=***, isHasPws=" + isHasPws);
    WifiConfiguration wifiConfig = new WifiConfiguration();
    wifiConfig.allowedAuthAlgorithms.clear();
    wifiConfig.allowedGroupCiphers.clear();
    wifiConfig.allowedKeyManagement.clear();
    wifiConfig.allowedPairwiseCiphers.clear();
    wifiConfig.allowedProtocols.clear();
    wifiConfig.SSID = "\"" + ssid + "\"";
    
    // The old saved entry for this SSID is removed, so the configuration added next replaces it.
    WifiConfiguration tempConfig = findConfiguredNetwork(ssid);
    if (tempConfig != null) {
      wifiManager.removeNetwork(tempConfig.networkId);
    }
    // With a password, the network is WPA-PSK with both TKIP and CCMP allowed, and hiddenSSID lets
    // it join networks that do not broadcast their name. Without one, it is an open network with
    // no key management.
    if (isHasPws) {
      wifiConfig.preSharedKey = "\"" + pws + "\"";
      wifiConfig.hiddenSSID = true;
      wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
      wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

      //for CCMP
      wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      wifiConfig.status = WifiConfiguration.Status.ENABLED;
    } else {
      wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }
    return wifiConfig;
  }
  
  private boolean isWifiEnabled() {
    return wifiManager != null && wifiManager.isWifiEnabled();
  }
  
  public boolean connectWifi(String ssid, String password) {
    // A null or empty password selects an open network.
    boolean noPwd = TextUtils.isEmpty(password);
    String pwd = noPwd ? "" : password;
    boolean isHasPws = !noPwd;
    WifiConfiguration config = createWifiConfig(ssid, pwd, isHasPws);
    Log.i(tag, "connectWifiPws() ssid=" + ssid + ", pws=***, priority=" + config.priority);
    // addNetwork returns the new id but leaves it unset on the passed configuration
    config.networkId = wifiManager.addNetwork(config);
    return enableNetwork2(config);
  }
  
  public void disableNetwork(int netId) {
    wifiManager.disableNetwork(netId);
  }
  
  public boolean enableNetwork2(WifiConfiguration config) {
    // getNetworkId() is -1 when nothing is connected, and then there is nothing to disable.
    int alreadyConnectedNetworkId = wifiManager.getConnectionInfo().getNetworkId();
    Log.i(tag, "enableNetwork() config.networkId=" + config.networkId +
        ", alreadyConnectedNetworkId=" + alreadyConnectedNetworkId);
    if (alreadyConnectedNetworkId != -1) {
      disableNetwork(alreadyConnectedNetworkId);
    }
    Log.d(tag, "enableNetwork() before call mWifiManager.enableNetwork()");
    // Passing true disables all other saved networks, so the device attempts only this one. An id
    // of -1 from a failed addNetwork returns false here.
    boolean rst = wifiManager.enableNetwork(config.networkId, true);
    Log.d(tag, "enableNetwork() after call mWifiManager.enableNetwork()");
    return rst;
  }
  
  
  /**
   * Returns a new list, empty when the manager is missing or Wi-Fi is off.
   */
  public List<ScanResult> getWifiList2() {
    List<ScanResult> resultList = new ArrayList<ScanResult>();
    if (wifiManager != null) {
      if (isWifiEnabled()) {
        resultList.addAll(wifiManager.getScanResults());
      }
    }
    Log.i(tag, "getWifiList() resultList.size()=" + resultList.size());
    return resultList;
  }
  
  public int getWifiState() {
    return wifiManager.getWifiState();
  }
  
  public WifiConfiguration findConfiguredNetwork(String SSID) {
    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    if (configuredNetworks == null) {
      return null;
    }
    WifiConfiguration tempConfig = null;
    for (WifiConfiguration config : configuredNetworks) {
      // Saved configurations store SSIDs quoted, so both forms are compared. The first match wins,
      // and null means no match or no list available.
      if (config.SSID.equals(SSID) || config.SSID.equals("\"" + SSID + "\"")) {
        tempConfig = config;
        break;
      }
    }
    return tempConfig;
  }
  
  
  public void openWifi() {
    if (wifiManager != null) {
      // Only switches Wi-Fi on, never off.
      if (!isWifiEnabled()) {
        wifiManager.setWifiEnabled(true);
      }
    }
  }
  
  public void reconnectWifi() {
    Log.i(tag, "reconnect() ...");
    // Disconnecting first makes reconnect() set up the association again even when already
    // connected.
    wifiManager.disconnect();
    wifiManager.reconnect();
  }
  
}
