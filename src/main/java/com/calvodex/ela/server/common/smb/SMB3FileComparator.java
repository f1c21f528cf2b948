/*
 * Orders SMB directory entries newest first by last write time.
 */
package com.calvodex.ela.server.common.smb;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import java.util.Comparator;

public class SMB3FileComparator implements Comparator<FileIdBothDirectoryInformation> {
    @Override
    public int compare(FileIdBothDirectoryInformation o1, FileIdBothDirectoryInformation o2){
        Long time1=o1.getLastWriteTime().toEpochMillis();
        Long time2=o2.getLastWriteTime().toEpochMillis();
        // Compares the second entry against the first to sort in descending order. For example,
        // entries written at 2000 and 1000 ms sort as 2000 then 1000.
        return time2.compareTo(time1);
    }
}
