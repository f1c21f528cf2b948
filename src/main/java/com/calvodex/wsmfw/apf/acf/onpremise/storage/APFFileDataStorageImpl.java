/*
 * Maps each storage call onto files and folders under one root directory. Objects are files
 * directly in the root, and container and bucket entries are files inside a named subfolder, so
 * the bucket calls reuse the container ones. Every name passes through resolve before the disk is
 * touched, and every write creates missing parent folders first. A read of a missing entry gives
 * null, false or an empty list, except readInputStream, which throws.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.storage;

import com.calvodex.wsmfw.apf.acf.interfaces.storage.APFDataStorageInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * On-premise storage (APF_DATA_STORAGE_IMPL): every object is a file under
 * ${server.home}/apfdata; containers and buckets are folders there. Names may not leave that
 * folder.
 */
public class APFFileDataStorageImpl implements APFDataStorageInterface {

	/**
	 * Every resolved path starts here. The folder is made on the first write or on a
	 * createContainer or createBucket call.
	 */
	private final File root;

	public APFFileDataStorageImpl() {
		// Without the server.home system property, the root is apfdata under the working directory
		// ".".
		this(new File(System.getProperty("server.home", "."), "apfdata"));
	}

	public APFFileDataStorageImpl(File root) {
		this.root = root;
	}

	/**
	 * Each name must be one non-empty path segment: null, empty, or any name holding "..", "/" or
	 * "\" raises IOException, so "a..b" is refused too. Names are appended in order, so ("c",
	 * "b1") gives root/c/b1.
	 */
	private File resolve(String... names) throws IOException {
		File file = root;
		for (String name : names) {
			if (name == null || name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\")) {
				throw new IOException("Invalid storage name :: " + name);
			}
			file = new File(file, name);
		}
		return file;
	}

	/**
	 * Making the parent folders lets a container or bucket entry be written without an earlier
	 * createContainer. FileOutputStream truncates an existing file, so each write replaces the
	 * whole entry.
	 */
	private static OutputStream openForWrite(File file) throws IOException {
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}

	@Override
	public OutputStream getOutputStream(String objectName) throws Exception {
		return openForWrite(resolve(objectName));
	}

	@Override
	public OutputStream getOutputStream(String objectName, JSONObject additionalParams) throws Exception {
		// additionalParams is not used by this storage.
		return getOutputStream(objectName);
	}

	/**
	 * A missing object gives null, which callers read as "nothing stored".
	 */
	@Override
	public byte[] readObject(String objectName) throws Exception {
		File file = resolve(objectName);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	@Override
	public InputStream readInputStream(String objectName) throws Exception {
		File file = resolve(objectName);
		if (!file.isFile()) {
			// Unlike readObject, a missing object raises FileNotFoundException here.
			throw new FileNotFoundException(objectName);
		}
		return new FileInputStream(file);
	}

	@Override
	public boolean removeObject(String objectName) throws Exception {
		// deleteIfExists gives false when the file is absent, so removing twice is not an error.
		return Files.deleteIfExists(resolve(objectName).toPath());
	}

	@Override
	public boolean doesObjectExist(String objectName) throws Exception {
		// isFile is checked, so a container folder of the same name does not count as an object.
		return resolve(objectName).isFile();
	}

	@Override
	public boolean hasObject(String objectName) throws Exception {
		return doesObjectExist(objectName);
	}

	@Override
	public void createContainer(String containerName) throws Exception {
		// A repeat call changes nothing, since mkdirs leaves an existing folder as it is.
		resolve(containerName).mkdirs();
	}

	@Override
	public boolean hasContainer(String containerName) throws Exception {
		return resolve(containerName).isDirectory();
	}

	@Override
	public boolean removeContainer(String containerName) throws Exception {
		File dir = resolve(containerName);
		if (!dir.isDirectory()) {
			return false;
		}
		// deleteDirectory removes the folder together with all its entries.
		FileUtils.deleteDirectory(dir);
		return true;
	}

	@Override
	public OutputStream addDataInContainer(String containerName, String batchId) throws Exception {
		return openForWrite(resolve(containerName, batchId));
	}

	@Override
	public OutputStream updateDataInContainer(String containerName, String batchId) throws Exception {
		return openForWrite(resolve(containerName, batchId));
	}

	/**
	 * Streams come in name order; the caller closes them.
	 */
	@Override
	public List<InputStream> getAllDataFromContainer(String containerName) throws Exception {
		List<InputStream> streams = new ArrayList<>();
		// listFiles gives null when the folder does not exist, which leaves the list empty;
		// File::isFile skips subfolders.
		File[] files = resolve(containerName).listFiles(File::isFile);
		if (files != null) {
			// Files compare by path text, so batch ids "10" and "9" come back as 10, then 9.
			Arrays.sort(files);
			for (File file : files) {
				streams.add(new FileInputStream(file));
			}
		}
		return streams;
	}

	@Override
	public InputStream getDataFromContainer(String containerName, String dataKey) throws Exception {
		File file = resolve(containerName, dataKey);
		// A missing entry gives null rather than an exception.
		return file.isFile() ? new FileInputStream(file) : null;
	}

	@Override
	public boolean removeDataFromContainer(String containerName, String dataKey) throws Exception {
		return Files.deleteIfExists(resolve(containerName, dataKey).toPath());
	}

	@Override
	public boolean createBucket(String bucketName) throws Exception {
		File dir = resolve(bucketName);
		// True when the folder already exists or was just made; false only when mkdirs fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	@Override
	public boolean isBucketExists(String bucketName) throws Exception {
		// Buckets and containers share one folder layout, so a bucket and a container of the same
		// name are the same folder.
		return hasContainer(bucketName);
	}

	@Override
	public boolean removeBucket(String bucketName) throws Exception {
		return removeContainer(bucketName);
	}

	@Override
	public OutputStream addDataInBucket(String bucketName, String key) throws Exception {
		return addDataInContainer(bucketName, key);
	}

	@Override
	public List<String> getAllKeysFromBucket(String bucketName) throws Exception {
		List<String> keys = new ArrayList<>();
		File[] files = resolve(bucketName).listFiles(File::isFile);
		if (files != null) {
			for (File file : files) {
				keys.add(file.getName());
			}
		}
		// Sorted in natural String order, since listFiles gives no fixed order.
		keys.sort(null);
		return keys;
	}

	@Override
	public InputStream getDataFromBucket(String bucketName, String key) throws Exception {
		return getDataFromContainer(bucketName, key);
	}

	@Override
	public boolean removeDataFromBucket(String bucketName, String key) throws Exception {
		return removeDataFromContainer(bucketName, key);
	}

	@Override
	public boolean isDataExistsInBucket(String bucketName, String key) throws Exception {
		// True only for a regular file, not for a subfolder of that name.
		return resolve(bucketName, key).isFile();
	}
}
