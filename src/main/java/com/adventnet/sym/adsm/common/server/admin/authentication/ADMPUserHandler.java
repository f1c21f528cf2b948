package com.adventnet.sym.adsm.common.server.admin.authentication;

/**
 * The older name of the product user handler; it answers with the self-service part's.
 */
public class ADMPUserHandler extends com.calvodex.adssp.server.authentication.ADSSPUserHandler {
}
