/*
 * Adds no members to ELANativeListner; DataCollector casts discovery listeners to this type before
 * handing them to native fetches.
 */
package com.calvodex.ela.server.common.discovery.listener;

import com.calvodex.ela.server.common.jni.listner.ELANativeListner;

public interface ObjectDiscoveryListener extends ELANativeListner {

}
