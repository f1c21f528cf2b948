/*
 * Bundles log-collector logs and dump files from server.home/logs into a single archive named
 * LogCollectorQuit followed by the current milliseconds and .zip, and prunes such archives.
 * zipCount lists the archives and writes their numeric suffixes into the shared static timestamp
 * array. deleteZip then picks the smallest value in that array and deletes the matching file, so
 * zipCount has to run before it. zipNow deletes .dmp files once they are added, while other
 * matching logs stay on disk. deleteAllFiles removes every file whose name starts with
 * LogCollectorQuit. All callers share one lazily created instance.
 */
package com.adventnet.sa.server.logcollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

public class ZipLogCollectorLogAfterQuit {

	private static final Logger LOGGER = Logger.getLogger(ZipLogCollectorLogAfterQuit.class.getName());

	/**
	 * Five slots, filled by zipCount in listing order and read by deleteZip; a slot keeps its
	 * value from an earlier call until it is overwritten.
	 */
	static long timestampForFileName[] = new long[5];

	private static ZipLogCollectorLogAfterQuit zipLogCollectorLogAfterQuit = null;
	
	/**
	 * A file is zipped if its name starts with any of these prefixes (case-sensitive) or ends in
	 * .dmp (any case).
	 */
	private static String[] filesToZip = {"SysEvtColLogs", "winLogs", "sysLogs", "parserLogs", "fimLogs", "eventlog"};

	public static ZipLogCollectorLogAfterQuit getInstance(){
		if(zipLogCollectorLogAfterQuit == null){
			zipLogCollectorLogAfterQuit = new ZipLogCollectorLogAfterQuit();
		}

		return zipLogCollectorLogAfterQuit;
	}

	public int zipCount(){

		File dir = new File(System.getProperty("server.home")+ File.separator + "logs");
		File[] zipFile = dir.listFiles(new FilenameFilter()
		{
			// A new filter is created on each call, so the slot index restarts at 0 every time
			// zipCount runs.
			int i =0;
			public boolean accept(File dir, String name)
			{
				if (name.startsWith("LogCollectorQuit") && name.toLowerCase().endsWith(".zip")){
					// remember the archive's timestamp so deleteZip can remove the oldest one
					timestampForFileName[i] = Long.parseLong(name.replace("LogCollectorQuit", "").replace(".zip", ""));
					i++;
					return true;
				}
				return false;
			}
		});

		return zipFile.length;

	}

	public void zipNow() {

		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		FileInputStream fis = null;
		try {
			
			// The millisecond value becomes the archive suffix, so later archives carry larger
			// numbers and deleteZip treats the smallest as the oldest.
			Long zipTime = System.currentTimeMillis();
			String temp = String.valueOf(zipTime);
			String filePath = "";
			File dir = new File(System.getProperty("server.home")+ File.separator + "logs");
			File[] outdmpFile = dir.listFiles(new FilenameFilter()
			{
				int i =0;
				public boolean accept(File dir, String name)
				{
					if (StringUtils.startsWithAny(name,filesToZip) || name.toLowerCase().endsWith(".dmp"))
						return true;
					return false;
				}
			});
			
			int length;
			byte[] buffer = new byte[2048];
			// The archive is created only when at least one file matches, so no empty zip is
			// written; with no match the loop below does nothing.
			if(outdmpFile.length > 0){
				fos = new FileOutputStream(System.getProperty("server.home") + File.separator + "logs" + File.separator + "LogCollectorQuit" + temp + ".zip");
				zos = new ZipOutputStream(fos);

			}
			for(int j=0; j < outdmpFile.length ;j++){
				filePath = String.valueOf(outdmpFile[j]);
				File file = new File(filePath);
				// Existence is checked again because a file can disappear between listing and
				// copying.
				if(file.exists()){
					fis = new FileInputStream(filePath);
					// Entries use the bare file name, so the archive has a flat layout.
					zos.putNextEntry(new ZipEntry(outdmpFile[j].getName()));
					// Copies in 2048-byte chunks until read signals end of stream.
					while((length = fis.read(buffer)) > 0){
						zos.write(buffer, 0, length);
					}
					zos.closeEntry();
					fis.close();
					// A dump file is deleted only after its entry has been fully written and
					// closed.
					if(filePath.toLowerCase().endsWith(".dmp")){
						file.delete();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{
				// The zip stream is closed before the file stream so the archive is finished
				// before the underlying file is closed.
				if(zos != null){
					zos.close();
				}
				if(fos != null){
					fos.close();
				}
				if(fis != null){
					fis.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	public void deleteZip(){

		// Takes the smallest recorded suffix. For example, {300, 100, 200, 500, 400} gives 100,
		// and LogCollectorQuit100.zip is removed.
		long min = timestampForFileName[0];
		for(int j=0; j<5; j++){
			if(timestampForFileName[j] <= min){
				min  = timestampForFileName[j];
			}
		}
		
		String str = String.valueOf(min);

		try{
			File file = new File(System.getProperty("server.home")+ File.separator + "logs"+ File.separator + "LogCollectorQuit"+str+".zip");
			// If no such file exists, nothing happens; the outcome of the delete is logged only at
			// FINE level.
			if(file.exists()){
				if(file.delete()){
					LOGGER.log(Level.FINE,file.getName() + " deleted");	
				}else{
					LOGGER.log(Level.FINE,file.getName() + " is not deleted");	
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void deleteAllFiles(){
		
		try {
			File directory = new File(System.getProperty("server.home") + File.separator + "logs" + File.separator);
			if(directory.exists()){
				for (File f : directory.listFiles()) {
					// This is a prefix match only, so any file starting with LogCollectorQuit is
					// deleted, whatever its extension.
					if(f.getName().startsWith("LogCollectorQuit")){
						LOGGER.log(Level.INFO, "LogCollector quit dump files are deleted:"+f.getName());
						f.delete();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
	}

}
