package com.adventnet.sym.adsm.common.server.mobile;

/**
 * The older name of the mobile access utilities; it answers with the self-service part's.
 */
public class MobileUtil extends com.calvodex.adssp.server.mobile.MobileUtil {
}
