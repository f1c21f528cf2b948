package com.calvodex.ela.server.common.discovery.windows;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.discovery.windows.WindowsDiscovery;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * OnPremWindowsDiscovery.java <br>
 *
 * <p>
 * This Class used to Process Windows Discovery Request.
 * <p>
 * Depends on the Discovery Type (Domain , WorkGroup ) respective Discovery Path will be choosed.
 * </p>
 *
 */
public class OnPremWindowsDiscovery {
    private static final Logger LOGGER = Logger.getLogger(OnPremWindowsDiscovery.class.getName());

    // TO keep domain specific active full/delta process
    private static volatile Map<String, HashSet<Integer>> processingList = new HashMap<String, HashSet<Integer>>();
    private static final ReentrantLock ACCESS_LOCK = new ReentrantLock();

    /**
     * This Method Used to Start Windows Discovery Process.
     *
     * @param discoveryParameter Discovery Parameter Information
     * @throws Exception Windows Discovery Process
     */
    public static void startDiscovery(DiscoveryParameters discoveryParameter, WindowsDiscovery discoveryInstance) throws Exception {

        long time = System.currentTimeMillis();

        boolean isAlreadyRunning = isAlreadyRunning(discoveryParameter);

        // signalDiscoveryMainThread runs in finally, so the waiting main thread is released
        // whether the request is skipped as a duplicate, registered, or preActivity throws.
        try {
            if (!isAlreadyRunning) {
                addCurrentProcessOfDomain(discoveryParameter);
                discoveryInstance.preActivity();
            } else {
                LOGGER.info("Discovery Request for domain " + discoveryParameter.getDomainName() + "  is already in progress , Search Option : " + (discoveryParameter.getDiscoveryUniqueOption()));
                // A duplicate request returns here without postActivity or callBackCheck.
                return;
            }
        } finally {
            discoveryInstance.signalDiscoveryMainThread();
        }

        try {
            startWindowsDiscovery(discoveryParameter);

        } catch (Exception exp) {
            LOGGER.info("Exception in WindowsDiscovery  , details : " + exp.getMessage());
            throw exp;
        } finally {
            // The registration is cleared and postActivity runs even when discovery throws.
            // callBackCheck runs only on success, because the exception is rethrown.
            removeCurrentProcessOfDomain(discoveryParameter);
            discoveryInstance.postActivity();
        }

        discoveryInstance.callBackCheck();

        LOGGER.info("Time taken for Windows Device Discovery : " + (System.currentTimeMillis() - time));

    }

    /**
     * This Method Used to Check the Windows Discovery Process is already Running Or Not
     *
     * @param discoveryParameters Discovery Parameter Information
     * @return State of the Process (Running Or Not)
     */
    private static boolean isAlreadyRunning(DiscoveryParameters discoveryParameters) {
        boolean result = false;
        // The key is upper-cased so domain names that differ only in case share one entry. The
        // same rule must hold in the add and remove methods.
        String keyValyue = discoveryParameters.getDomainName().toUpperCase();

        ACCESS_LOCK.lock();

        try {
            if (processingList.containsKey(keyValyue)) {
                HashSet<Integer> list = processingList.get(keyValyue);
                if (list.contains(discoveryParameters.getDiscoveryUniqueOption())) {
                    result = true;
                }
            }
        } finally {
            ACCESS_LOCK.unlock();
        }

        return result;
    }

    /**
     * This Method Used to Add Currrent Windows Discovery Process to the processing List
     *
     * @param discoveryParameters Discovery Parameter Information
     */
    private static void addCurrentProcessOfDomain(DiscoveryParameters discoveryParameters) {
        String keyValyue = discoveryParameters.getDomainName().toUpperCase();

        ACCESS_LOCK.lock();

        try {
            HashSet<Integer> list = null;
            if (processingList.containsKey(keyValyue)) {
                list = processingList.get(keyValyue);
            } else {
                list = new HashSet<Integer>();
            }
            list.add(discoveryParameters.getDiscoveryUniqueOption());
            // The put stores a newly created set. For an existing set it only replaces the entry
            // with itself.
            processingList.put(keyValyue, list);
        } finally {
            ACCESS_LOCK.unlock();
        }
    }

    /**
     * This Method Used to Remove the Currrent Windows Discovery Process From to the processing List
     *
     * @param discoveryParameters Discovery Parameter Information
     */
    private static void removeCurrentProcessOfDomain(DiscoveryParameters discoveryParameters) {
        String keyValyue = discoveryParameters.getDomainName().toUpperCase();
        ACCESS_LOCK.lock();

        try {
            if (processingList.containsKey(keyValyue)) {
                HashSet<Integer> list = processingList.get(keyValyue);
                list.remove(discoveryParameters.getDiscoveryUniqueOption());
                // Empty sets are dropped, so the map holds only domains with an active run.
                if (list.isEmpty()) {
                    processingList.remove(keyValyue);
                }
            }
        } finally {
            ACCESS_LOCK.unlock();
        }
    }

    /**
     * This Method Used to Invoke the Suitable Discovery Mechanism Based on the Discovery Type
     *
     * @param discoveryParameter Discovery Parameter
     * @throws Exception          Exception During Discovery
     */
    private static void startWindowsDiscovery(DiscoveryParameters discoveryParameter) throws Exception {
        long time = System.currentTimeMillis();
        LOGGER.info("Windows Discovery started At :" + time);

        ADSADErrorHandler eHandler = DataCollector.getObjectsBasedOnFlag(discoveryParameter);


        // A null handler (workgroup, unknown type or missing domain details) leaves the status
        // holder untouched.
        if (eHandler != null) {
            Hashtable status = eHandler.getError(discoveryParameter.getDomainName());
            try {
                if (status != null) {
                    if (status.get("ERROR_CODE") != null) {
                        // ERROR_CODE is parsed as hexadecimal, e.g. "1F" becomes 31. A parse
                        // failure jumps to the catch below, which also skips setting the message.
                        BigInteger hexValue = new BigInteger(status.get("ERROR_CODE").toString(), 16);
                        discoveryParameter.getStatusHolder().setStatusCode(hexValue.longValue());
                    }
                    if (status.get("ERROR_MESSAGE") != null) {
                        discoveryParameter.getStatusHolder().setStatusMessage(status.get("ERROR_MESSAGE").toString());
                    }
                }
            } catch (Exception exp) {
                LOGGER.info("Unable to get Error information , details " + exp.getMessage());
            }
        }
        LOGGER.info("Time taken for Device Discovery (Dump data not included):" + (System.currentTimeMillis() - time) + " Search option " + discoveryParameter.getDiscoveryUniqueOption());
    }
}
