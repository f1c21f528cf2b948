/*
 * Packs a directory or single file into a maximum-compression ZIP archive and can then delete the
 * directory's original files. addtoZip builds an instance, sets the source and target paths and
 * calls zip(), which opens the shared output stream that the recursive zipFiles walk writes one
 * entry per file into. Because the fields hold state between calls, zip() must set strSubstring
 * and open the stream before zipFiles runs. compressFiles is a separate static helper that streams
 * files into a caller-supplied ZipOutputStream.
 */
package com.calvodex.adssp.server.util;

import com.calvodex.ads.fw.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
	
	private static final Logger LOGGER = Logger.getLogger(ZipUtility.class.getName());
	/**
	 * Opened by zip() and used by every zipFiles call; it is null until zip() runs.
	 */
	ZipOutputStream cpZipOutputStream = null;
	/**
	 * strSubstring stays empty for a single-file source, which makes zipFiles name entries by bare
	 * file name instead of by relative path.
	 */
	String strSource = "", strTarget = "", strSubstring = "";

	public static void addtoZip(String dir, String fName, boolean isDeleteFiles) {
		File directory = new File(dir);
		// The listing is taken before zip() writes the archive, so an archive newly created by
		// this call is not in the list that is deleted.
		File[] files = directory.listFiles();
		ZipUtility udZipUtility = new ZipUtility();
		udZipUtility.strSource = dir;
		// The archive is written inside the source directory, so the directory walk would meet the
		// archive itself.
		udZipUtility.strTarget = dir + File.separator + fName;
		udZipUtility.zip(); // creates new compress file
		if ((files != null) && isDeleteFiles) {
			for (File file : files) {
				try {
					FileUtil.deleteFile(file);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, " :: Exception in deleting files :: " + e.getMessage(), e);
				}
			}
		}
	}

	private void zip() {
		try {
			File cpFile = new File(strSource);
			// A path that is neither a file nor a directory is logged and nothing is created.
			if (!cpFile.isFile()) {
				if (!cpFile.isDirectory()) {
					LOGGER.log(Level.INFO, "\nSource file/directory Not Found!");
					return;
				}
			}
			if (cpFile.isDirectory()) {
				strSubstring = strSource;
			}
			cpZipOutputStream = new ZipOutputStream(new FileOutputStream(strTarget));
			cpZipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
			zipFiles(cpFile);
			cpZipOutputStream.finish();
			cpZipOutputStream.close();
			LOGGER.log(Level.INFO, "\n Finished creating zip file " + strTarget + " from source " + strSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void zipFiles(File cpFile) {
		String strAbsPath;
		String strZipEntryName;
		if (cpFile.isDirectory()) {
			File[] fList = cpFile.listFiles();
			for (int i = 0; i < fList.length; i++) {
				zipFiles(fList[i]);
			}
		} else {
			FileInputStream cpFileInputStream = null;
			try {
				strAbsPath = cpFile.getAbsolutePath();
				strZipEntryName = "";
				if (!strSubstring.equals("")) {
					// Strips the source's absolute path plus its separator, so for source /logs
					// and file /logs/a/b.txt the entry is a/b.txt.
					strZipEntryName = strAbsPath.substring(new File(strSource).getAbsolutePath().length() + 1,
							strAbsPath.length());
				} else {
					strZipEntryName = cpFile.getName();
				}

				// Skips the archive being written, whose entry name matches the end of the target
				// path.
				if (!strTarget.endsWith(strZipEntryName)) {
					// The whole file is read into one array sized by its length before it is
					// written as a single entry.
					byte[] b = new byte[(int) cpFile.length()];
					cpFileInputStream = new FileInputStream(cpFile);
					cpFileInputStream.read(b, 0, (int) cpFile.length());

					ZipEntry cpZipEntry = new ZipEntry(strZipEntryName);
					cpZipOutputStream.putNextEntry(cpZipEntry);
					cpZipOutputStream.write(b, 0, (int) cpFile.length());
					cpZipOutputStream.closeEntry();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cpFileInputStream != null) {
					try {
						cpFileInputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Adds each file under the entry name currentDir/name, recursing into subdirectories with a
	 * longer prefix, so with currentDir logs a file x.txt in subdirectory a becomes logs/a/x.txt.
	 * Errors while copying are logged and not rethrown; the caller owns zout and must finish and
	 * close it.
	 */
	public static void compressFiles(String currentDir, ZipOutputStream zout, File[] files) throws Exception {
		FileInputStream fin=null;
        try {
        byte[] buffer = new byte[4096]; // Create a buffer for copying
            ZipEntry ze = null;

            for (File fi : files) {

                if (fi.isDirectory()) {
                    compressFiles(currentDir + "/" + fi.getName(), zout, fi.listFiles());
                } else {

                    ze = new ZipEntry(currentDir + "/" + fi.getName());
                    
                    fin = new FileInputStream(fi.getPath());
                    zout.putNextEntry(ze);

                    // Read the content of the file and write it to zip output stream
                    int length;
                    // Copies in 4096-byte chunks, so file size does not set memory use.
                    while ((length = fin.read(buffer)) > 0) {
                        zout.write(buffer, 0, length);
                    }

                    zout.flush(); // It is a best practice to flush before closing the streams and entry.

                    zout.closeEntry(); // Its ok to close the entity since we are going to reopen for other file
                    fin.close();       // For same reason, close the input stream
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "\n ZipUtiltiy::compressFiles - Exception  ", ex);
        }finally{
              if (fin != null){
                  fin.close();
              }
        }
    }

}
