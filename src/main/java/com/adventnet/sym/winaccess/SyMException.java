package com.adventnet.sym.winaccess;

/**
 * Failure of a Windows remote access call (agent installation, remote service control).
 */
public class SyMException extends Exception {

    public SyMException(String message) {
        super(message);
    }
}
