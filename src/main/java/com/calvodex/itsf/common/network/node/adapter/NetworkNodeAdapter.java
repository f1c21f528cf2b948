package com.calvodex.itsf.common.network.node.adapter;

import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;

import java.net.InetAddress;

/**
 * Adapter for device-specific network node lookups.
 */
public interface NetworkNodeAdapter {

  /**
   * This method is used to get the local device information.
   */
  public NetworkNodeInfo getLocalDeviceInfo();

  /**
   * This method is used to normalize the host given by the user.</p> 
   * Implement it based on the condition which needed to be normalized in host name.</p>
   * Ex :Given host name is ends with world name -> need to remove world name.
   */
  public InetAddress normalizeHost(String host);
}
