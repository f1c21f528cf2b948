package com.adventnet.la.filetransfer;

/**
 * Gives the transfer of archive files of a location type (SysArchivedFiles.LOCATION_TYPE:
 * local, remote share or cloud). Files of every type are reached by their path the same way.
 */
public class ArchiveFileTransferFactory {

    private static final ArchiveFileTransfer TRANSFER = new ArchiveFileTransfer();

    public static ArchiveFileTransfer getFileTransferObject(Long locationType) {
        return TRANSFER;
    }
}
