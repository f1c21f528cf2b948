package com.calvodex.itsf.common.io.file;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.io.IOUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * File Handler provide File System related operations(Create File, Delete Files, Copy File etc..)
 */
public class FileHandler {

    /**
     * Supported file compress types. Currently Supports ZIP
     */
    public static enum CompressType {

        ZIP;
    }

    private static final Logger LOGGER = Logger.getLogger(FileHandler.class.getName());

    /**
     * Create New File at given path
     * 
     * @param filepath
     * @throws IOException
     */
    public static void createNewFile(String filepath) throws IOException {
        createNewFile(new File(filepath));        
    }

    /**
     * Create New File at given path
     * 
     * @param file
     * @throws IOException
     */
    public static void createNewFile(File file) throws IOException {
        file.createNewFile();
    }

    /**
     * provide temp file name for the given input file path. 
     *
     * @param absolutePath
     * @return
     */
    public static String getTempFilePath(String absolutePath) {
        String extension = FileHandler.getFileExtension(absolutePath);
        String fileName = FileHandler.getFileNamewithoutExtension(absolutePath);
        return fileName + "_" + System.nanoTime() + "." + extension;
    }

    /**
     * Get Given File is belongs to Which extension
     * 
     * @param absolutePath
     * @return
     */
    public static String getFileExtension(String absolutePath) {
        int index = FileHandler.indexOfExtension(absolutePath);
        String extension = index == -1 ? "" : absolutePath.substring(index + 1);
        return extension;
    }

    /**
     * Get File name without extension(i.e (UpdateMgr.jar will return UpdateMgr)
     * 
     * @param fileNameInput
     * @return
     */
    public static String getFileNamewithoutExtension(String fileNameInput) {
        int index = FileHandler.indexOfExtension(fileNameInput);
        String fileName = index == -1 ? fileNameInput : fileNameInput.substring(0, index);
        return fileName;
    }

    /**
     * provide position Extension index, Return -1 if Extension Not Exists
     * 
     * @param filename
     * @return
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf('.');
        int lastSeparator = filename.lastIndexOf(File.separator);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * Copy Files From Source to Destination Folder
     * 
     * @param source
     * @param dest
     * @return boolean - True - Success or False - Failed
     */
    public static boolean copyFile(File source, File dest) {
        boolean result = true;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (IOException exp) {
            result = false;
            LOGGER.info("Exception in copy file, Details : " + exp.getMessage());
        } finally {
            IOUtil.closeIOStream(is, os);
        }
        return result;
    }

    /**
     * Copy Directory from Source To dest[Even if Dest is Not exists , Create New One]
     * 
     * @param source
     * @param dest
     * @throws IOException
     */
    public static void copyDirectory(File source, File dest) throws IOException {
        if (source.isDirectory() && source.exists()) {
            if (!dest.exists()) {
                dest.mkdir();
            }
            String[] files = source.list();
            for (String file : files) {
                // Recursive Copy Directory
                FileHandler.copyDirectory(new File(source, file), new File(dest, file));
            }
        } else {
            FileHandler.copyFile(source, dest);
        }
    }

    /**
     * Delete File in given path
     * 
     * @param file
     * @return 
     */

    public static boolean deleteFile(String file) {
        return deleteFile(new File(file));
    }

    /**
     * Delete only File is Exists. It wont through exception them logged and returned
     * 
     * @param file
     * @return 
     */
    public static boolean deleteFile(File file) {
        boolean result = true;
        if (file.exists()) {
            LOGGER.log(Level.FINE, "Removing Unwanted File : {0}", file.getAbsolutePath());
            FileHandler.deleteIndividualFile(file);
            return true;
        } else {
            LOGGER.log(Level.FINE, "File Not Exists : {0} ", file.getAbsolutePath());
            result = false;
        }
        return result;
    }

    /**
     * Delete Individual Files.
     * 
     * @param file
     * @return
     */
    private static boolean deleteIndividualFile(File file) {
        boolean result = true;
        try {
            file.delete();
        } catch (Exception exp) {
            LOGGER.info("Delete File throws follwing exception Exception : " + exp.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Delete All Files Which is inside the given path
     * 
     * @param file
     * @return 
     */
    public static boolean deleteFiles(File file) {
        boolean result = true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File slcFile : files) {
                result = !deleteFiles(slcFile) ? false : result;
            }
            deleteIndividualFile(file);
        } else {

            result = !deleteIndividualFile(file) ? false : result;
        }
        return result;
    }

    /**
     * Delete each of the given files (a directory with all it holds)
     * 
     * @param files
     * @return false when any of them could not be deleted
     */
    public static boolean deleteFiles(ArrayList<File> files) {
        boolean result = true;
        for (File file : files) {
            result = !deleteFiles(file) ? false : result;
        }
        return result;
    }

    /**
     * Rename File
     * 
     * @param source
     * @param dest
     * @return
     */
    public static boolean renameFile(File source, File dest) {
        boolean result = false;
        if (source.exists() && !dest.exists()) {
            result = source.renameTo(dest);
        }
        return result;
    }

    /**
     * Store Java Object into File
     * 
     * @param dataContainer
     * @param file
     * @return 
     */
    public static boolean storeObjectInFIle(Object dataContainer, File file) {
        FileOutputStream fout = null;
        ObjectOutputStream out = null;
        try {
            fout = new FileOutputStream(file);
            out = new ObjectOutputStream(fout);
            out.writeObject(dataContainer);
            out.flush();
        } catch (Exception e) {
            return false;
        } finally {
            try {

                if (fout != null) {
                    fout.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        out = null;
        fout = null;
        return true;
    }

    /**
     * Read File Which is in given path, And Provide it as properties
     * 
     * @param filepath
     * @return
     * @throws BaseStatusCode
     */
    public static Properties filetoProperties(String filepath) throws BaseStatusCode {
        return fileToProperties(new File(filepath));
    }

    /**
     * Read File Convert it to Property Object
     * 
     * @param file
     * @return
     */
    public static Properties fileToProperties(File file) {
        Properties eProps = new Properties();
        FileInputStream fIStream = null;
        try {
            if (file.exists()) {
                fIStream = new FileInputStream(file);
                eProps.load(fIStream);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        } finally {
            IOUtil.closeIOStream(fIStream, null);
        }
        return eProps;
    }

    /**
     * Store Given Properties Object to file
     * 
     * @param properties
     * @param file
     * @return
     */
    public static Properties propertiesToFile(Properties properties, File file) {
        if (file.exists()) {

            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(file);
                properties.store(fout, null);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
            } finally {
                IOUtil.closeIOStream(null, fout);
            }
        } else {
            LOGGER.info("File not exists : " + file.getAbsolutePath());
        }
        return properties;
    }

    /**
     * Read Object from File
     * 
     * @param file
     * @return
     */
    public static Object readObjectFromFile(File file) {
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        Object fromFIle = null;
        try {
            fin = new FileInputStream(file);
            oin = new ObjectInputStream(fin);
            fromFIle = oin.readObject();
        } catch (Exception e) {

        } finally {
            try {
                if (oin != null) {
                    oin.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ee) {
                LOGGER.log(Level.SEVERE, ee.getMessage(), ee);
            }
        }
        return fromFIle;
    }

    /**
     * Zip The Given Files
     * 
     * @param sourceFiles
     * @param type
     * @param targetFile
     * @param password
     * @return boolean
     */
    public static boolean compressFiles(String[] sourceFiles, CompressType type, String targetFile, String password) {
        ArrayList<File> zipFileIncludeList = new ArrayList<File>();
        for (String fileName : sourceFiles) {
            zipFileIncludeList.add(new File(fileName));
        }
        return compressFiles(zipFileIncludeList, type, targetFile, password);
    }

    /**
     * Zip The given File List
     * 
     * @param sourceFiles - which files Need to zip
     * @param type - File compression type 
     * @param targetFile - ZIP File name
     * @param password - Password For ZIP FIle
     * @return Zip Status
     */
    public static boolean compressFiles(ArrayList<File> sourceFiles, CompressType type, String targetFile, String password) {
        switch (type) {
            case ZIP:
                return compressToZip(sourceFiles, targetFile, password);
        }
        return false;
    }

    /**
     * Zip The given File List
     * 
     * @param zipFileIncludeList - which files Need to zip
     * @param targetFile - ZIP File name
     * @param password - Password For ZIP FIle
     * @return Zip Status
     */
    private static boolean compressToZip(ArrayList<File> zipFileIncludeList, String targetFile, String password) {
        boolean returnValue = false;
        try {
            ZipParameters zipParameters = new ZipParameters();
            ZipFile zipFileObject;
            if (password != null && !password.trim().isEmpty()) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                zipFileObject = new ZipFile(targetFile, password.toCharArray());
            } else {
                zipFileObject = new ZipFile(targetFile);
            }
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipFileObject.addFiles(zipFileIncludeList, zipParameters);
            returnValue = true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while creating zip file with password : {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return returnValue;
    }

    /**
     * Zip the List of given files and return byte[]
     * 
     * @param directory
     * @param files
     * @return
     * @throws IOException
     */
    public static byte[] zipFiles(final java.io.File directory, final String[] files) throws IOException {
        ByteArrayOutputStream byteArrayOS = null;
        ZipOutputStream zipOS = null;
        try {
            byteArrayOS = new ByteArrayOutputStream();
            zipOS = new ZipOutputStream(byteArrayOS);
            FileInputStream fileIS = null;
            BufferedInputStream bufferedIS = null;
            byte[] bytes = new byte[2048];
            try {
                for (String fileName : files) {
                    fileIS = new FileInputStream(directory.getPath() + File.separator + fileName);
                    bufferedIS = new BufferedInputStream(fileIS);
                    zipOS.putNextEntry(new ZipEntry(fileName));
                    int bytesRead;
                    while ((bytesRead = bufferedIS.read(bytes)) != -1) {
                        zipOS.write(bytes, 0, bytesRead);
                    }
                    zipOS.closeEntry();
                    IOUtil.closeIOStream(bufferedIS, null);
                    IOUtil.closeIOStream(fileIS, null);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            } finally {
                IOUtil.closeIOStream(bufferedIS, null);
                IOUtil.closeIOStream(fileIS, null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            zipOS.flush();
            byteArrayOS.flush();
            zipOS.close();
            byteArrayOS.close();
        }
        return byteArrayOS.toByteArray();
    }

}
