/*
 * Stateless helpers over smbj: file metadata queries, read-only input streams, directory listings
 * and share enumeration. Share enumeration uses the SRVSVC RPC service over an authenticated
 * Session. Paths passed with a DiskShare are relative to that share. Listing methods remove any
 * name in ImportConstants.FILE_EXCLUSION_LIST.
 */
package com.calvodex.ela.server.common.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.calvodex.ela.server.importlog.ImportConstants;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class SMB3Util {
    /**
     * Takes the path before the share, the reverse of most helpers here. Each call sends its own
     * file-information request.
     */
    public static boolean isFile(String filePath, DiskShare diskShare) {
        return !diskShare.getFileInformation(filePath).getStandardInformation().isDirectory();
    }

    public static boolean isDirectory(String filePath, DiskShare diskShare) {
        return diskShare.getFileInformation(filePath).getStandardInformation().isDirectory();
    }

    /**
     * Reports only whether the share is still connected and checks no path.
     */
    public static boolean isExists(DiskShare diskShare) {
        return diskShare.isConnected();
    }

    public static Long getFileSize(DiskShare diskShare,String filepath) {
        // End-of-file position, which is the file size in bytes.
        return diskShare.getFileInformation(filepath).getStandardInformation().getEndOfFile();

    }
    public static Long getLastModifiedTime(DiskShare diskShare,String filepath) {
        return diskShare.getFileInformation(filepath).getBasicInformation().getLastWriteTime().toEpochMillis();
    }

    public static InputStream getInputStream(Session session,String sharedSource,String filePath) {
        // Connects the share again on every call. The new DiskShare is not kept or closed here.
        DiskShare diskShare=(DiskShare)session.connectShare(sharedSource);
        return SMB3Util.getInputStream(diskShare,filePath);
    }

    public static InputStream getInputStream(DiskShare diskShare,String filepath) {
        Set<AccessMask> accessMasks=new HashSet<>();
        // Opens the file for reading only. ALL share access lets other handles read, write or
        // delete at the same time, and FILE_OPEN fails instead of creating a missing file.
        com.hierynomus.smbj.share.File file = diskShare.openFile(filepath, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
        return file.getInputStream();
    }

    public static boolean isFileExists(DiskShare diskShare,String filePath)
    {
        return diskShare.fileExists(filePath);
    }

    public static boolean isFolderExists(DiskShare diskShare,String filePath)
    {
        return diskShare.folderExists(filePath);
    }

    public static LinkedHashMap<String,Boolean> listDrives(Session session) throws IOException {
        LinkedHashMap<String,Boolean> driveList=new LinkedHashMap();
        // Opens the server service RPC transport on the session and reads level-1 share info for
        // every share the server exposes.
        RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
        ServerService serverService = new ServerService(transport);
        List<NetShareInfo1> shares = serverService.getShares1();
        for(NetShareInfo1 share: shares){
            // Every share maps to true so callers treat it as a folder. Duplicate names collapse
            // into one key.
            driveList.put(share.getNetName(),true);
        }
        return driveList;

    }

    public static LinkedHashMap<String,Boolean> listFiles(DiskShare diskShare,String path){
        LinkedHashMap<String,Boolean> fileList=new LinkedHashMap();
        for (FileIdBothDirectoryInformation fileEntry : diskShare.list(path)) {
            // Marks an entry as a directory when its attribute bits include
            // FILE_ATTRIBUTE_DIRECTORY.
            fileList.put(fileEntry.getFileName(), EnumWithValue.EnumUtils.isSet(fileEntry.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY));
        }
        fileList.keySet().removeAll(ImportConstants.FILE_EXCLUSION_LIST);
        return fileList;
    }

    public static ArrayList getSortedFileListBasedOnLastModifiedTime(DiskShare diskShare,String path){
        ArrayList<String> fileList=new ArrayList<>();
        List<FileIdBothDirectoryInformation> smbfileList=diskShare.list(path);
        // Sorts the listing in place, newest first, before extracting the names.
        Collections.sort(smbfileList,new SMB3FileComparator());
        for (FileIdBothDirectoryInformation fileEntry : smbfileList) {
            fileList.add(fileEntry.getFileName());
        }
        // removeAll keeps the relative order, so the result stays newest first after the
        // exclusions.
        fileList.removeAll(ImportConstants.FILE_EXCLUSION_LIST);
        return fileList;
    }

    public static LinkedHashMap<String,Boolean> listDefaultShares(Session session) throws IOException {
        LinkedHashMap<String,Boolean> driveList=new LinkedHashMap();

        RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
        ServerService serverService = new ServerService(transport);
        List<NetShareInfo1> shares = serverService.getShares1();
        for(NetShareInfo1 share:shares){
            // Keeps only shares whose remark is "Default Share", ignoring case.
            if(share.getRemark().equalsIgnoreCase("Default Share")){
                driveList.put(share.getNetName(),true);
            }
        }
        return  driveList;
    }
}
