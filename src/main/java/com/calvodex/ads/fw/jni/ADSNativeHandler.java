package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java side of the product's Windows native library (Active Directory queries, domain
 * authentication, file copy to remote shares, and the native cipher used by agents).
 * <p>
 * The library is loaded once when the class initializes. If it cannot be loaded (for example on a
 * non-Windows server) the class still initializes and every call throws an
 * {@link IllegalStateException}, which callers' {@code catch (Exception)} blocks handle like any
 * other failure.
 */
public class ADSNativeHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSNativeHandler.class.getName());

    /** System.loadLibrary maps this name to ADSNativeHandler.dll on Windows. */
    private static final String LIBRARY_NAME = "ADSNativeHandler"; //No I18N

    private static boolean isLibLoaded = false;

    static {
        try {
            System.loadLibrary(LIBRARY_NAME);
            isLibLoaded = true;
        } catch (Throwable t) {
            LOGGER.log(Level.FINE, "Unable to load native library " + LIBRARY_NAME, t); //No I18N
        }
    }

    private static native void nativeGetObjects(Properties domainDetails, String ouDN, ArrayList<String> attributes, String query, Object listener, ADSADErrorHandler errorHandler);

    private static native ArrayList<?> nativeGetObjectsWithOutListener(Properties domainDetails, String ouDN, ArrayList<?> attributes, String query);

    private static native ArrayList<?> nativeGetDCName(String domainName);

    private static native Properties nativeDomainUserADAuth(String dcName, String domainName, String userName, String password, String authType);

    private static native void nativeCopyFile(String sourcePath, String destinationPath, String machineName, String userName, String password, boolean isAppend);

    private native String nativeGetDecryptedText(int[] encryptedBytes, String key);

    private native String nativeGetDecryptedTextRSA(String cipherText, String keySalt, byte mode);

    private native String nativeGetEncryptedTextRSA(String data, String key, int type);

    private native String[] nativeGetRSAKeyPair();

    public static boolean isLibraryLoaded() {
        return isLibLoaded;
    }

    private static void checkLoaded() {
        if (!isLibLoaded) {
            throw new IllegalStateException("Native library " + LIBRARY_NAME + " is not loaded"); //No I18N
        }
    }

    /**
     * Searches the directory below {@code ouDN} with the LDAP {@code query}; every object found is
     * handed to {@code listener}. Failures are recorded in the returned handler rather than thrown.
     */
    public static ADSADErrorHandler getObjects(Properties domainDetails, String ouDN, ArrayList<String> attributes, String query, Object listener) {
        checkLoaded();
        ADSADErrorHandler errorHandler = new ADSADErrorHandler();
        nativeGetObjects(domainDetails, ouDN, attributes, query, listener, errorHandler);
        return errorHandler;
    }

    /**
     * Same search as {@link #getObjects}, returning the objects: one Properties per object, each
     * attribute name mapped to an ArrayList of its values.
     */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String ouDN, ArrayList<?> attributes, String query) {
        checkLoaded();
        ArrayList<?> result = nativeGetObjectsWithOutListener(domainDetails, ouDN, attributes, query);
        return result == null ? new ArrayList<Object>() : result;
    }

    /**
     * Domain controllers of the domain, each a Properties holding NAME and/or DNSNAME.
     */
    public static ArrayList<?> GetDCName(String domainName) {
        checkLoaded();
        return nativeGetDCName(domainName);
    }

    /**
     * Checks a domain user's password against Active Directory. The result's "Status" property holds
     * the i18n key of the outcome.
     */
    public static Properties DomainUserADAuth(String dcName, String domainName, String userName, String password, String authType) {
        checkLoaded();
        return nativeDomainUserADAuth(dcName, domainName, userName, password, authType);
    }

    /**
     * Copies a local file to a (remote share) path, logging on to {@code machineName} with the given
     * credentials when they are not null; appends when {@code isAppend} is true.
     */
    public static void copyFile(String sourcePath, String destinationPath, String machineName, String userName, String password, boolean isAppend) {
        checkLoaded();
        nativeCopyFile(sourcePath, destinationPath, machineName, userName, password, isAppend);
    }

    public String getDecryptedText(int[] encryptedBytes, String key) {
        checkLoaded();
        return nativeGetDecryptedText(encryptedBytes, key);
    }

    public String getDecryptedTextRSA(String cipherText, String keySalt, byte mode) {
        checkLoaded();
        return nativeGetDecryptedTextRSA(cipherText, keySalt, mode);
    }

    public String getEncryptedTextRSA(String data, String key, int type) {
        checkLoaded();
        return nativeGetEncryptedTextRSA(data, key, type);
    }

    /**
     * @return {private key, public key}
     */
    public String[] getRSAKeyPair() {
        checkLoaded();
        return nativeGetRSAKeyPair();
    }
}
