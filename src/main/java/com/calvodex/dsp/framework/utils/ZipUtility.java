/*
 * Packs files into ZIP archives and extracts them again. The first createZipFile checks that the
 * directory is in an allowed place. It then gathers the files one level down in each subdirectory
 * through filenamesSubDirectories and writes them deflated, with UTF-8 names that carry their
 * parent folder. Afterwards it deletes those files and, on request, the subdirectories through
 * removeSubDirectories. The four-argument overload zips a directory's own files, leaving out those
 * whose names match a list. Password archiving and extraction go through SevenZipUtils via
 * createZipFiles and unZipFiles, and the methods share only the logger and the buffer size.
 */
package com.calvodex.dsp.framework.utils;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;

public class ZipUtility {

    /**
     * Shared by every method in the class for progress and error messages.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Used in bytes both as the copy buffer length and as the buffer size of each
     * BufferedInputStream that wraps a source file.
     */
    private static int archiveBufferSize = 8192;

    /**
     * Zips the files one level inside each subdirectory into directoryName/zipFileName.zip. A path
     * that fails the location check throws. If the path is not a directory nothing is written, yet
     * the finally block still runs and may remove subdirectories. Collected source files are
     * deleted in finally whether or not writing succeeded.
     */
    public static void createZipFile(String directoryName, String zipFileName, boolean isDirectoryRemove) throws Exception {
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipArchiveOutputStream out = null;
        List<File> files = null;
        File directory = null;
        FileInputStream fi = null;

        try {
            // Matches a backslash, a segment of word characters and a backslash. Next come three
            // letters with six digits, a backslash, and a dash-separated hour-minute-second group
            // ending in AM or PM, such as \reports\Abc123456\9-05-07-PM. Only backslash separators
            // can match.
            Pattern pattern = Pattern.compile("[\\\\]{1}[a-zA-Z0-9_]+[\\\\]{1}[A-Za-z]{3}\\d{6}[\\\\]{1}[0-1]?\\d-[0-5]?\\d-[0-5]?\\d-[APMapm]{2}");
            // The second allowed root, made canonical so the prefix test compares two resolved
            // paths.
            String tempDir = new File(System.getProperty("server.dir") + File.separator + "temp" + File.separator + "Log360Exports").getCanonicalPath();
            // Canonicalizing resolves ".." and relative parts before both checks, so the prefix
            // test sees the real location and not just the text given.
            directoryName = new File(directoryName).getCanonicalPath();
            // The path is rejected only when it fails both tests; matching the pattern or lying
            // under the temp root is each enough.
            if (!pattern.matcher(directoryName).find() && !directoryName.startsWith(tempDir)) {
                throw new Exception("Invalid path exception. Constructed path is not compatible -" + directoryName);
            }

            directory = new File(directoryName);
            if (directory.isDirectory()) {

                reportLogger.log(Level.INFO, "zipFileName is " + zipFileName);
                // The archive is placed inside the directory being zipped. It is not collected,
                // because only the contents of subdirectories are gathered.
                zipFileName = directory.getAbsolutePath() + java.io.File.separator + zipFileName + ".zip";

                files = filenamesSubDirectories(directoryName);

                // zipFileName comes from the caller and may hold separators or "..". The canonical
                // check keeps the archive inside the directory.
                String zipCanonicalPath = new File(zipFileName).getCanonicalPath();
                if (!zipCanonicalPath.startsWith(directory.getCanonicalPath())) {
                    throw new Exception("Invalid path exception. Constructed path is outside of the given path -" + zipCanonicalPath);
                }

                dest = new FileOutputStream(zipFileName);
                out = new ZipArchiveOutputStream(new BufferedOutputStream(dest));
                // UTF-8 entry names keep non-ASCII file names intact inside the archive.
                out.setEncoding("UTF-8");
                out.setMethod(ZipArchiveOutputStream.DEFLATED);

                byte data[] = new byte[archiveBufferSize];

                for(int i =0 ;i <files.size(); i++)
                {
                    String fileName =  files.get(i).getName();
                    String name=fileName;
                    // Splits at the last dot, so "a.b.txt" gives name "a.b" and extension ".txt".
                    int pos= name.lastIndexOf(".");
                    String extn=name.substring(pos);
                    name=name.substring(0,pos);

                    try{
                        // The entry name becomes base + "_" + the lowercased parent folder +
                        // extension. For example, "audit.csv" in folder "SRV1" becomes
                        // "audit_srv1.csv", so same-named files from different subdirectories get
                        // distinct entries. If this throws, the plain file name is kept.
                        fileName=name+"_"+files.get(i).getParentFile().getName().toLowerCase()+extn;
                    }catch(Exception ex){
                        reportLogger.info( "  exception while appending servername in Zip file  " + ex.getMessage());
                    }
                    reportLogger.log(Level.INFO, "ADDING  {0} To zip {1}", new Object[]{fileName, zipFileName});
                    fi = new FileInputStream(files.get(i));
                    origin = new BufferedInputStream(fi, archiveBufferSize);
                    ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
                    // ZipArchiveOutputStream.putArchiveEntry closes any entry still open, so
                    // entries are not closed one by one here and only the last one is closed in
                    // finally.
                    out.putArchiveEntry(entry);
                    int count;
                    // Copies in chunks of up to archiveBufferSize bytes until read returns -1 at
                    // end of file.
                    while ((count = origin.read(data, 0, archiveBufferSize)) != -1) {
                        out.write(data, 0, count);
                    }
                    try {
                        fi.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Streams are closed per file, so at most the last file's streams are still
                    // open when finally runs.
                    origin.close();
                }
            }
        }
        finally{
            // Each close sits in its own try so that one failure does not skip the remaining
            // cleanup.
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (origin != null) {
                    origin.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if(out!=null)
            {
                try {
                    // Closes the final entry before the archive is finished and the underlying
                    // stream is closed.
                    out.closeArchiveEntry();
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if(dest!=null)
            {
                try {
                    dest.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Deletes each collected source file even after an exception. The subdirectories
            // themselves remain unless isDirectoryRemove is set.
            if (files != null) {
                for(int i =0 ;i <files.size(); i++)
                {
                    files.get(i).delete();
                }
            }

            if (isDirectoryRemove) {
                removeSubDirectories(directoryName);
            }

        }
    }   

    /**
     * Deletes each immediate subdirectory of directoryName recursively through
     * FileUtils.deleteDirectory. Files directly in directoryName, including the archive, are kept.
     * Any failure is logged and swallowed, including a non-directory path for which list returns
     * null.
     */
    private static void removeSubDirectories(String directoryName) {
        try {
            File file = new File(directoryName);
            String[] directories = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });
            for (String directoryNametemp : directories) {
                FileUtils.deleteDirectory(new File(directoryName + File.separator + directoryNametemp));
            }            
        } catch (Exception ex) {
            reportLogger.log(Level.INFO, "Exception while deleting directory  " + directoryName + " \n  " + ex.getMessage());
        }
    }

    /**
     * Gathers, for each immediate subdirectory, every entry that listFiles returns, without
     * descending further, so a nested folder appears as an entry itself. Order follows the file
     * system listing.
     */
    private static List<File> filenamesSubDirectories(String storagePath) throws Exception {
        List<File> fileNamesList = new ArrayList<File>();
        File file = (new File(storagePath)).getCanonicalFile();
        String[] directories = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        for (String directoryName : directories) {
               file = (new File(storagePath + File.separator + directoryName)).getCanonicalFile();
               fileNamesList.addAll(Arrays.asList(file.listFiles()));
        }
        return fileNamesList;
    }
    
    /**
     * Zips the entries directly in directoryName. It skips any whose name, with underscores turned
     * into spaces, contains one of emptyFileList's strings from index 1 onward. Write errors are
     * printed and not rethrown. Afterwards each listed entry is deleted, and directory.delete()
     * succeeds only if the directory is then empty.
     */
    public static void createZipFile(String directoryName, String zipFileName, boolean isDirectoryRemove,ArrayList emptyFileList) throws Exception{
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        File directory = new File(directoryName);
        if(directory.isDirectory()){        
            zipFileName = directory.getAbsolutePath()+java.io.File.separator+zipFileName+".zip";
            // Listed before the archive is created just below, so the archive is neither zipped
            // nor removed by the deletion loop in finally.
            File[] files = directory.listFiles();
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipArchiveOutputStream out = new ZipArchiveOutputStream(new BufferedOutputStream(dest));
            FileInputStream fi = null;
            try {
                // The entry-name encoding comes from a resource bundle key, not a fixed charset.
                out.setEncoding(rb.getString("adap.ZipUtility.mail.ZipEncoding"));
                out.setMethod(ZipArchiveOutputStream.DEFLATED);

                byte data[] = new byte[archiveBufferSize];

                String temp = null;
                for(int i =0 ;i <files.length ; i++){
                    int zipsendflag =0 ;
                    // Underscores become spaces so that list strings written with spaces still
                    // match; "Failed_Logons.pdf" is compared as "Failed Logons.pdf".
                    temp = files[i].getName().replaceAll("_"," ");
                    for(int j=1;j<emptyFileList.size();j++){      
                        if(temp.indexOf((String)emptyFileList.get(j))!=-1 ) {
                            zipsendflag =1;                                   
                        }                               
                    }
                    if(zipsendflag==0){
                            String fileName = files[i].getName();
                                reportLogger.log(Level.INFO, "ADDING  {0} To zip {1}", new Object[]{fileName, zipFileName});
                                fi = new FileInputStream(files[i]);
                                origin = new BufferedInputStream(fi, archiveBufferSize);
                                ZipArchiveEntry entry = new ZipArchiveEntry(fileName);
                                out.putArchiveEntry(entry);
                                int count;
                                while ((count = origin.read(data, 0, archiveBufferSize)) != -1) {
                                    out.write(data, 0, count);
                                }
                                try {
                                    fi.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            origin.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fi != null) {
                        fi.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (origin != null) {
                        origin.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.closeArchiveEntry();
                        out.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (dest != null) {
                        dest.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                if(isDirectoryRemove){
                    directory.delete();
                }
             }
        }
    }
    
    /**
     * Archives one named file with a password: the exclusion list is empty and nothing is deleted
     * or removed afterwards.
     */
    public static int createZipFile(String storagePath,String zipFileName,String fileName,String password){
        ArrayList  includeFileList=new ArrayList();
        includeFileList.add(fileName);
        return createZipFiles(storagePath,zipFileName, new ArrayList(), includeFileList,password, false, false, false);
    }
        
    /**
     * This method creates the zip file for the files list in the given storagePath
     * @param storagePath
     * @param zipFileName
     * @param excludeFileList,includeFileList
     * @param password
     * @param isDirectoryRemove
     * @param isFilesDeleted 
     * @param deleteIncludedFiles 
     */
    public static int createZipFiles(String storagePath, String zipFileName, ArrayList  excludeFileList,ArrayList includeFileList,String password, boolean isDirectoryRemove,boolean isFilesDeleted, boolean deleteIncludedFiles) {
        int retVal=0;
        try
        {
            File zipFolder = new File(storagePath);
            String encAlgo= null;
            // The return code from SevenZipUtils is passed back unchanged. retVal stays 0 if an
            // exception is thrown before this call completes.
            retVal = SevenZipUtils.zip(zipFolder, zipFileName, zipFolder, false, false, includeFileList, excludeFileList, password,encAlgo);

            // isFilesDeleted takes precedence: it deletes every entry whose name does not contain
            // zipFileName + ".zip". Otherwise only files whose full path, folder + separator +
            // name, appears in includeFileList are deleted.
            if(isFilesDeleted || deleteIncludedFiles){
                File[] files = zipFolder.listFiles();
                for(int i =0 ;i <files.length ; i++){
                    String filename1 = files[i].getName();
                    if(isFilesDeleted){
                        if(!filename1.contains(zipFileName+".zip")){
                            files[i].delete();                      
                        }  
                    }else{
                        if(includeFileList.contains(zipFolder+File.separator+filename1)){
                            files[i].delete();
                        }
                    }            
                }
            }
            if(isDirectoryRemove==true)
            {
                // File.delete removes the folder only if it is empty by this point.
                zipFolder.delete();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * This method unzips the file with the given folder and fileName     
     * @param fileName
     * @param folderName
     * @param password 
     */
    public static int unZipFiles(String fileName,String folderName,String password) {
        // ret stays 0 when extraction throws, since the exception is logged rather than
        // propagated.
        int ret=0;
        try {
            reportLogger.info("Archived File Name " + fileName);
	    reportLogger.info("Unzipped Folder Name " + folderName);
            // The archive is expected to sit inside the folder it is extracted into.
            File zipFile = new File(folderName + File.separator + fileName);
            File destinationFolder = new File(folderName);            
            // Null include and exclude lists are passed straight through to SevenZipUtils.
            ret=unZipFiles(zipFile, destinationFolder, null, null, password);
            reportLogger.info("The File "+fileName+" unzipped successfully in "+ folderName);
         } catch (Exception ex) {
            reportLogger.info("Problem while unzipping the File "+fileName+ " in "+folderName+"\nError is "+ex.getMessage());
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * This method extracts the files from Zip  file in the given zipFile
     * @param zipFile
     * @param destinationFolder
     * @param excludeFileList, includeFileList
     * @param archivePassword 
     */
    public static int unZipFiles(File zipFile,File destinationFolder,List<String> includeFileList ,List<String> excludeFileList,String archivePassword ) throws IOException, InterruptedException {
        // A thin delegate; IO and interruption exceptions propagate to the caller, unlike the
        // String overload.
        return SevenZipUtils.unZip(zipFile, destinationFolder, includeFileList, excludeFileList, archivePassword);
    }
}
