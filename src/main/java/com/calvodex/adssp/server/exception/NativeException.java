package com.calvodex.adssp.server.exception;

/**
 * Failure of a directory operation, under the product's own package: severity, code, a resource
 * key as message, and the object (domain, controller or account) it belongs to. It is the older
 * library's NativeException.
 */
public class NativeException extends com.adventnet.sym.adsm.common.server.NativeException {

    public NativeException(String severity, String code, String message, String key) {
        super(severity, code, message, key);
    }
}
