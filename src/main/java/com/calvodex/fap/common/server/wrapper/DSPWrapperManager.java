/*
 * Reads and changes the JVM max heap setting in conf/wrapper.conf under the product.home
 * directory, falling back to server.home when product.home is unset. The value is parsed once when
 * the class loads and is kept in a static field. changeHeapSize rewrites the file and updates that
 * field only when the write reports success. Callers therefore see the value read at load or the
 * last value written through this class, not edits made to the file by other means.
 */
package com.calvodex.fap.common.server.wrapper;

import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.start.FileUtil;
import com.calvodex.start.MemoryConfg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSPWrapperManager {
	private static Logger logger = Logger.getLogger(DSPWrapperManager.class.getName());
	
	private static Integer maxHeapSize = getMaxHeapSizeFromWrapper();
	
	public static Integer getMaxHeapSize(){
		return maxHeapSize;
	}
	
	/**
	 * getMaxHeapSizeFromWrapper
	 * @return Max heap used from wrapper.conf
	 */
	private static Integer getMaxHeapSizeFromWrapper() {
		String productHome = System.getProperty("product.home");
		if (productHome == null) {
			productHome = System.getProperty("server.home");
		}
		String wrapperPath = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
		String containsStr = "wrapper.java.maxmemory";

		File wrapperFile = new File(wrapperPath);
		FileReader inputFileReader = null;
		// The method returns 1 when the file check fails, when no maxmemory line exists, or when
		// reading or parsing throws.
		Integer maxHeapSize = 1;
		if (FileUtil.isEveryThingOk(wrapperFile)) {
			try {
				inputFileReader = new FileReader(wrapperFile);
				BufferedReader reader = new BufferedReader(inputFileReader);
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Every matching line is parsed and the last one wins. The text after the
					// first '=' must be a bare integer: 'wrapper.java.maxmemory=2048' gives 2048,
					// while a trailing space makes parseInt throw and the method return 1.
					if (line.contains(containsStr)) {
						maxHeapSize = Integer.parseInt(line.substring(line.indexOf("=") + 1));
					}
				}
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception:", ex);
				ex.printStackTrace();
				return 1;
			} finally {
				try {
					if (null != inputFileReader) {
						inputFileReader.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return maxHeapSize;
	}
	
	/**
	 * updateMaxHeapSizeCache
	 * @param heapSize : Memory value in Mb to set in cache
	 */
	private static void updateMaxHeapSizeCache(Integer heapSize){
		maxHeapSize = heapSize;
		return;
	}
	
	/**
	 * changeHeapSize
	 * Change Function is to be used whenever heap size needs to be changed in wrapper.conf
	 * @param heapSizeMB : Proposed Heap Size to be updated into wrapper.conf
	 * @return boolean true if change heap Size is successful else false.
	 */
	public static boolean changeHeapSize(int heapSizeMB) {
		String architecture = CommonUtil.getArchitecture();
		boolean isHeapSizeChanged = false;
		// When the architecture string starts with 32, the file is left alone and false is
		// returned.
		if (architecture.startsWith("32")) {
			logger.log(Level.INFO, "HeapSize Won't update for 32bit product. It will cause issues.");
		} else {
			String productHome = System.getProperty("product.home");
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}
			String wrapperPath = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
			String containsStr = "wrapper.java.maxmemory";
			String replaceStr = "wrapper.java.maxmemory="+heapSizeMB;
			isHeapSizeChanged = MemoryConfg.changeMemConfg(wrapperPath, containsStr, replaceStr);
			
			if(isHeapSizeChanged){
				updateMaxHeapSizeCache(heapSizeMB);
				logger.log(Level.INFO, "Heap Size Updated Successfully");
			}
		}
		return isHeapSizeChanged;
	}
}
