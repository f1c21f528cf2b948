/*
 * Abstract hook to refresh a notification for a zoid, given an untyped payload.
 */
package com.calvodex.dsp.casb.zcp.impl.base;

public abstract class AdapterCpNotificationBase {

    public abstract void  refreshCPNotification(Long zoid, Object object);

}
