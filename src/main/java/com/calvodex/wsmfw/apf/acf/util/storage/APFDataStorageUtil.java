/*
 * Static facade over a storage implementation fetched from ObjectFactory under
 * APF_DATA_STORAGE_IMPL: each public method obtains it through getStorageImpl and forwards its
 * arguments to the matching interface method. Operations fall into three groups: named objects,
 * containers with entries keyed by batch id or data key, and buckets with entries keyed by key.
 * Most methods catch any exception, log it at SEVERE and return null or false, so such a result
 * may mean a real negative answer or a failure. hasObject and isDataExistsInBucket let exceptions
 * propagate, and readInputStream with throwErrorIfNotPresent set wraps them in APFException. No
 * state is kept between calls apart from the logger.
 */
package com.calvodex.wsmfw.apf.acf.util.storage;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFDataStorageInterface;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFDataStorageUtil {

    private static final Logger LOGGER = Logger.getLogger(APFDataStorageUtil.class.getName());

    /**
     * Fetched anew on every call rather than cached here; if the registered object is not an
     * APFDataStorageInterface, the cast throws ClassCastException, which each calling method
     * handles like any other failure.
     */
    private static APFDataStorageInterface getStorageImpl() throws Exception {
        return (APFDataStorageInterface)ObjectFactory.getInstance().getImpl("APF_DATA_STORAGE_IMPL");
    }

    /**
     * Returns the implementation's stream as is, or null if obtaining the implementation or the
     * stream throws; the failure is only logged, so callers must check for null.
     */
    public static OutputStream getOutputStream(String objectName) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.getOutputStream(objectName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting output stream :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same as the one-argument overload, but additionalParams is passed through untouched; which
     * keys it may hold is decided by the implementation.
     */
    public static OutputStream getOutputStream(String objectName, JSONObject additionalParams) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.getOutputStream(objectName, additionalParams);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting output stream :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the whole object as bytes via readObject; a null from here cannot be told apart from a
     * null returned by readObject itself.
     */
    public static byte[] getData(String objectName) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.readObject(objectName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reading a data :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Delegates to removeObject; false is returned both when the implementation reports false and
     * when it throws.
     */
    public static boolean removeData(String objectName) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.removeObject(objectName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing action data :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Swallows exceptions and answers false; use hasObject instead when a failure must be told
     * apart from absence.
     */
    public static boolean doesObjectExist(String objectName) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.doesObjectExist(objectName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking a object presence :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Passing false makes the two-argument overload log and return null instead of raising
     * APFException.
     */
    public static InputStream readInputStream(String objectName) {
        try {
            return readInputStream(objectName, false);
        } catch(Exception e) {
            // Exception will not be thrown
            return null;
        }
    }

    /**
     * When throwErrorIfNotPresent is true, every exception is rethrown as APFException naming
     * objectName with the cause attached, including a failure to obtain the implementation, not
     * only a missing object; when false it is logged and null is returned.
     */
    public static InputStream readInputStream(String objectName, boolean throwErrorIfNotPresent) throws APFException {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.readInputStream(objectName);
        } catch(Exception e) {
            if(throwErrorIfNotPresent) {
                throw new APFException("Unable to read file :: " + objectName, e);
            } else  {
                LOGGER.log(Level.SEVERE, "Exception occurred while reading file - " + objectName + " :: " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns nothing, so a failed creation shows only in the log; hasContainer gives the only
     * check afterwards.
     */
    public static void createContainer(String containerName){
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            storageImpl.createContainer(containerName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating a container :: " + e.getMessage(), e);
        }
    }

    public static boolean hasContainer(String containerName){
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.hasContainer(containerName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking a container :: " + e.getMessage(), e);
        }
        return false;
    }

    public static boolean removeContainer(String containerName){
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.removeContainer(containerName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing a container :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Passes containerName and batchId through and returns the implementation's stream, or null if
     * anything throws; updateDataInContainer below behaves the same way.
     */
    public static OutputStream addDataInContainer(String containerName, String batchId){
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.addDataInContainer(containerName, batchId);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding data in a container :: " + e.getMessage(), e);
        }
        return null;
    }

    public static OutputStream updateDataInContainer(String containerName, String batchId) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.updateDataInContainer(containerName, batchId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating data in a container :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Any exception becomes a null list rather than an empty one, so callers must test for null
     * before iterating.
     */
    public static List<InputStream> getAllDataFromContainer(String containerName){
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.getAllDataFromContainer(containerName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting all from a container :: " + e.getMessage(), e);
        }
        return null;
    }

    public static InputStream getDataFromContainer(String containerName, String dataKey) {
        try{
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.getDataFromContainer(containerName, dataKey);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting data from a container :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the implementation's answer, or false after logging when it throws.
     */
    public static boolean removeDataFromContainer(String containerName, String dataKey) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.removeDataFromContainer(containerName, dataKey);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing data from a container :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Unlike doesObjectExist, every exception, including a failure to obtain the implementation,
     * reaches the caller instead of being turned into false.
     */
    public static boolean hasObject(String objectName) throws Exception {
        APFDataStorageInterface storageImpl = getStorageImpl();
        return storageImpl.hasObject(objectName);
    }

    /**
     * The bucket methods mirror the container ones: the implementation's result is passed through,
     * and any exception becomes false or null after logging.
     */
    public static boolean createBucket(String bucketName) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.createBucket(bucketName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating a bucket :: " + e.getMessage(), e);
        }
        return false;
    }

    public static boolean isBucketExists(String bucketName) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.isBucketExists(bucketName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking a bucket :: " + e.getMessage(), e);
        }
        return false;
    }

    public static boolean removeBucket(String bucketName) {
        try{
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.removeBucket(bucketName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing a bucket :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns the implementation's stream for key in bucketName, or null on failure.
     */
    public static OutputStream addDataInBucket(String bucketName, String key) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.addDataInBucket(bucketName, key);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding data in a container :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * A null list means the listing threw; callers must handle it separately from an empty list.
     */
    public static List<String> getAllKeysFromBucket(String bucketName) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.getAllKeysFromBucket(bucketName);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting all keys from a bucket :: " + e.getMessage(), e);
        }
        return null;
    }

    public static InputStream getDataFromBucket(String bucketName, String key) {
        try{
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.getDataFromBucket(bucketName, key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting data from a bucket :: " + e.getMessage(), e);
        }
        return null;
    }

    public static boolean removeDataFromBucket(String bucketName, String key) {
        try {
            APFDataStorageInterface storageImpl = getStorageImpl();
            return storageImpl.removeDataFromBucket(bucketName, key);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing data from a bucket :: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Propagates exceptions and does no logging, like hasObject, so callers must handle Exception
     * themselves.
     */
    public static boolean isDataExistsInBucket(String bucketName, String key) throws Exception {
        APFDataStorageInterface storageImpl = getStorageImpl();
        return storageImpl.isDataExistsInBucket(bucketName, key);
    }

}
