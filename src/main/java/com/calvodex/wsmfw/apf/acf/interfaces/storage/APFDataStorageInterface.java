/*
 * Declares three groups of calls over named stored data: single objects, containers and buckets,
 * each with write, read, existence and removal operations. Writes hand back an OutputStream that
 * the caller fills, and reads hand back bytes or InputStreams.
 */
package com.calvodex.wsmfw.apf.acf.interfaces.storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Storage for serialized action data. An object is a named blob; a container holds blobs keyed by
 * batch id; a bucket holds blobs keyed by name.
 */
public interface APFDataStorageInterface {

	OutputStream getOutputStream(String objectName) throws Exception;

	/**
	 * additionalParams carries extra settings for the write; the file implementation ignores them.
	 */
	OutputStream getOutputStream(String objectName, JSONObject additionalParams) throws Exception;

	byte[] readObject(String objectName) throws Exception;

	InputStream readInputStream(String objectName) throws Exception;

	boolean removeObject(String objectName) throws Exception;

	boolean doesObjectExist(String objectName) throws Exception;

	/**
	 * In the file implementation this gives the same answer as doesObjectExist.
	 */
	boolean hasObject(String objectName) throws Exception;

	void createContainer(String containerName) throws Exception;

	boolean hasContainer(String containerName) throws Exception;

	boolean removeContainer(String containerName) throws Exception;

	OutputStream addDataInContainer(String containerName, String batchId) throws Exception;

	/**
	 * Both add and update return a stream for the batch's blob; in the file implementation an
	 * update rewrites the entry in full.
	 */
	OutputStream updateDataInContainer(String containerName, String batchId) throws Exception;

	/**
	 * Gives one stream per blob in the container.
	 */
	List<InputStream> getAllDataFromContainer(String containerName) throws Exception;

	InputStream getDataFromContainer(String containerName, String dataKey) throws Exception;

	boolean removeDataFromContainer(String containerName, String dataKey) throws Exception;

	boolean createBucket(String bucketName) throws Exception;

	boolean isBucketExists(String bucketName) throws Exception;

	boolean removeBucket(String bucketName) throws Exception;

	OutputStream addDataInBucket(String bucketName, String key) throws Exception;

	List<String> getAllKeysFromBucket(String bucketName) throws Exception;

	InputStream getDataFromBucket(String bucketName, String key) throws Exception;

	boolean removeDataFromBucket(String bucketName, String key) throws Exception;

	boolean isDataExistsInBucket(String bucketName, String key) throws Exception;
}
