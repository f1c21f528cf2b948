package com.adventnet.sym.adsm.common.server;

/**
 * The older name of the self-service exception: a failure whose message is a resource key.
 */
public class ADSSPException extends com.calvodex.adssp.server.exception.ADSSPException {

    public ADSSPException(String message) {
        super(message);
    }
}
