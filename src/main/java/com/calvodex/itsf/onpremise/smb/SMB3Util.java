/*
 * Static helpers over smbj DiskShare and Session that SMBObject calls with paths it has already
 * split. They answer type, existence and size queries, open a read stream, list a directory, and
 * enumerate shares through the SRVSVC RPC pipe. Directory listings return a LinkedHashMap from
 * name to directory flag in the order the server returns them, and share listings map each name to
 * true. Directory listings drop any name found in ImportConstants.FILE_EXCLUSION_LIST.
 */
package com.calvodex.itsf.onpremise.smb;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class SMB3Util
{

    /**
     * Defined as the negation of isDirectory, so any path that is not a directory counts as a
     * file.
     */
    public static boolean isFile(String filePath, DiskShare diskShare)
    {
        return !diskShare.getFileInformation(filePath).getStandardInformation().isDirectory();
    }

    public static boolean isDirectory(String filePath, DiskShare diskShare)
    {
        return diskShare.getFileInformation(filePath).getStandardInformation().isDirectory();
    }

    /**
     * Reports only whether the share connection is open; no path is checked.
     */
    public static boolean isExists(DiskShare diskShare)
    {
        return diskShare.isConnected();
    }

    public static Long getFileSize(DiskShare diskShare, String filepath)
    {
        // The end-of-file value is the size of the file's data in bytes.
        return diskShare.getFileInformation(filepath).getStandardInformation().getEndOfFile();
    }

    public static InputStream getInputStream(Session session, String sharedSource, String filePath)
    {
        // Connects a new DiskShare on every call, which this method never closes.
        DiskShare diskShare = (DiskShare) session.connectShare(sharedSource);
        return getInputStream(diskShare, filePath);
    }

    public static InputStream getInputStream(DiskShare diskShare, String filepath)
    {
        Set<SMB2ShareAccess> shareAccesses = new HashSet<SMB2ShareAccess>();
        // Opens with read access only, allows other clients every kind of share access meanwhile,
        // and FILE_OPEN fails rather than creating a missing file.
        return diskShare.openFile(filepath, EnumSet.of(AccessMask.GENERIC_READ), (Set<FileAttributes>) null, SMB2ShareAccess.ALL, 
                        SMB2CreateDisposition.FILE_OPEN, (Set<SMB2CreateOptions>) null).getInputStream();
    }

    public static boolean isFileExists(DiskShare diskShare, String filePath)
    {
        return diskShare.fileExists(filePath);
    }

    public static boolean isFolderExists(DiskShare diskShare, String filePath)
    {
        return diskShare.folderExists(filePath);
    }

    public static LinkedHashMap<String, Boolean> listDrives(Session session) throws IOException
    {
        LinkedHashMap<String, Boolean> driveList = new LinkedHashMap<>();
        final RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
        final ServerService serverService = new ServerService(transport);        
        final List<NetShareInfo1> shares = serverService.getShares1();
        for (final NetShareInfo1 share : shares)
        {
            // Every share returned by the server is included, and each value is always true.
            driveList.put(share.getNetName(), true);
        }
        return driveList;
    }

    public static LinkedHashMap<String, Boolean> listFiles(DiskShare diskShare, String path)
    {
        LinkedHashMap<String, Boolean> fileList = new LinkedHashMap<>();
        for (FileIdBothDirectoryInformation fileEntry : diskShare.list(path))
        {
            // The value is true when the entry carries the directory attribute.
            fileList.put(fileEntry.getFileName(), EnumWithValue.EnumUtils.isSet(fileEntry.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY));
        }
        // Removing keys through keySet drops the matching entries from the map itself.
        fileList.keySet().removeAll(ImportConstants.FILE_EXCLUSION_LIST);
        return fileList;
    }

    public static ArrayList<String> getSortedFileListBasedOnLastModifiedTime(DiskShare diskShare, String path)
    {
        ArrayList<String> fileList = new ArrayList<>();
        List<FileIdBothDirectoryInformation> smbfileList = diskShare.list(path);
        // Sorts newest first by last write time; entries with equal times keep their listing order
        // because List.sort is stable.
        smbfileList.sort(new SMB3FileComparator());
        for (FileIdBothDirectoryInformation fileEntry : smbfileList)
        {
            fileList.add(fileEntry.getFileName());
        }
        fileList.removeAll(ImportConstants.FILE_EXCLUSION_LIST);
        return fileList;
    }

    public static LinkedHashMap<String, Boolean> listDefaultShares(Session session) throws IOException
    {
        LinkedHashMap<String, Boolean> driveList = new LinkedHashMap<>();        
        final RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
        final ServerService serverService = new ServerService(transport);        
        final List<NetShareInfo1> shares = serverService.getShares1();
        for (final NetShareInfo1 share : shares)
        {
        	// Keeps only shares whose remark equals "Default Share", ignoring case.
        	if(share.getRemark().equalsIgnoreCase("Default Share"))
        	{
        		driveList.put(share.getNetName(), true);
        	}
        }
        return driveList;
    }
    
}
