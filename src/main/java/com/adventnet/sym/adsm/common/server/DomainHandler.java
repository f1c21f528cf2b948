package com.adventnet.sym.adsm.common.server;

/**
 * The older name of the domain configuration handler; it answers with the self-service part's
 * handler.
 */
public class DomainHandler extends com.calvodex.adssp.server.domain.DomainHandler {
}
