package com.calvodex.itsf.onpremise.smb;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import java.util.Comparator;

// Comparator to sort the FileIdBothDirectoryInformation object by last write time, newest first.
public class SMB3FileComparator implements Comparator<FileIdBothDirectoryInformation>
{

	@Override
	public int compare(FileIdBothDirectoryInformation o1, FileIdBothDirectoryInformation o2)
	{
		// Later write times sort first. Equal times compare as 0, so their relative order is left
		// to the sort.
		Long millis1 = o1.getLastWriteTime().toEpochMillis();
		Long millis2 = o2.getLastWriteTime().toEpochMillis();
		return millis2.compareTo(millis1);
	}

}
