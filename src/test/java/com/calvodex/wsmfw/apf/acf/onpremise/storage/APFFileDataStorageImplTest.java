/*
 * Keyed data is written into named containers through output streams and listed, read back or
 * removed. Single named objects are written and read outside containers. A name that climbs out of
 * the store is expected to be refused.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The store that queued action data is kept in between an event and its actions. */
public class APFFileDataStorageImplTest {

	@Test
	public void storedDataIsReadBackAndNamesCannotLeaveTheStore() throws Exception {
		// The store sits in a "store" subfolder, so an escaped "../escaped" would land in root,
		// where the last check looks.
		File root = Files.createTempDirectory("apfdata").toFile();
		APFFileDataStorageImpl storage = new APFFileDataStorageImpl(new File(root, "store"));

		// Each stream is closed by try-with-resources before the data is read. batch_2 is written
		// first, yet the keys are expected back as batch_1, batch_2.
		try (OutputStream out = storage.addDataInContainer("QUEUE_1", "batch_2")) {
			out.write("second".getBytes("UTF-8"));
		}
		try (OutputStream out = storage.addDataInContainer("QUEUE_1", "batch_1")) {
			out.write("first".getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("batch_1", "batch_2"), storage.getAllKeysFromBucket("QUEUE_1"));
		assertEquals(2, storage.getAllDataFromContainer("QUEUE_1").size());
		try (OutputStream out = storage.getOutputStream("ACTION_9")) {
			out.write(new byte[] { 1, 2 });
		}
		assertArrayEquals(new byte[] { 1, 2 }, storage.readObject("ACTION_9"));
		storage.removeDataFromContainer("QUEUE_1", "batch_1");
		assertFalse(storage.isDataExistsInBucket("QUEUE_1", "batch_1"));

		try {
			// "../escaped" must throw IOException.
			storage.getOutputStream("../escaped");
			fail("a name outside the store was accepted");
		} catch (IOException expected) {
			// refused
		}
		// The refused name must also leave no file behind.
		assertFalse(new File(root, "escaped").exists());
	}
}
