/*
 * Decides which log files, on disk or inside a ZIP, are selected by extension, non-zero size and
 * an optional date range. DateFileFilter adds these checks to the inherited name matching of
 * FileNameFilter. ZipFileDateFilter applies the same rules to each entry of an opened ZipFile and
 * collects the matches. Both hand the date check to LogsUploadUtil.isAllowedFromDateFilter, and
 * only when date filtering is enabled and both bounds are non-zero.
 */
package com.calvodex.adssp.server.util.file;

import com.calvodex.adssp.server.support.utils.LogsUploadUtil;
import com.zoho.framework.utils.FileNameFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;

public class FileFilter {

	public static class DateFileFilter extends FileNameFilter {

		private long startDate	= 0;
		private long endDate	= 0;
        /**
         * Defaults to true, so constructors that do not take dates never apply the date check.
         */
        private boolean ignoreDateFilter  = true;
		/**
		 * Extensions to accept, without the leading dot; null means any extension passes.
		 */
		private ArrayList<String> endsWith = null;

		public DateFileFilter(List<Pattern> includePatterns, List<Pattern> excludePatterns) {

			super(includePatterns, excludePatterns);
		}

		public DateFileFilter(String startsWith, String endsWith, long startDate, long endDate,boolean ignoreDateFilter) {

			super(startsWith, endsWith);
			this.startDate			=	startDate;
			this.endDate			=	endDate;
            this.ignoreDateFilter   =   ignoreDateFilter;
		}

		public DateFileFilter(String startsWith, String endsWith) {

			super(startsWith, endsWith);
		}
		
		public DateFileFilter(String startsWith, ArrayList<String> endsWith, long startDate, long endDate,boolean ignoreDateFilter) {

			super(startsWith, null);
			this.endsWith 	=	endsWith;
			this.startDate			=	startDate;
			this.endDate			=	endDate;
            this.ignoreDateFilter   =   ignoreDateFilter;
		}

		public DateFileFilter(boolean isDir) {

			super(isDir);
		}
		
		public String getExtension(String fileName){
			
			return FilenameUtils.getExtension(fileName);
		}

		@Override
		public boolean accept(File directory, String fileName) {

			// A file passes only if its extension is listed (or no list is set), the inherited
			// name check accepts it, and it is longer than zero bytes.
			boolean parentResult	=	(((endsWith == null)||(endsWith.contains(getExtension(fileName)))) && super.accept(directory, fileName) && ((new File(directory.toString()+File.separator+fileName)).length()>0));
            // The date check runs only for files that already passed, and only when filtering is
            // on and both bounds are set; otherwise the earlier result stands.
            return (parentResult && !ignoreDateFilter && startDate != 0 && endDate != 0) ? LogsUploadUtil.isAllowedFromDateFilter(fileName, startDate, endDate) : parentResult;
		}

	}
	
	public static class ZipFileDateFilter{

		ZipFile zipFile;
		long startDate	= 0;
		long endDate	= 0;
        boolean ignoreDateFilter  = true;
		/**
		 * Must be non-null, since isFileInZipToBeUploaded calls contains on it for every entry.
		 */
		private ArrayList<String> endsWith = null;

		public ZipFileDateFilter(ZipFile zipFile, ArrayList<String> endsWith, long startDate, long endDate, boolean ignoreDateFilter) {

			this.zipFile = zipFile;
			this.startDate			=	startDate;
			this.endDate			=	endDate;
            this.ignoreDateFilter   =   ignoreDateFilter;
			this.endsWith 			= 	endsWith;
		}
		
		/**
		 * Walks every entry of zipFile in order and returns the accepted ZipEntry objects
		 * themselves.
		 */
		public JSONArray getEntries(){
			
			JSONArray zipEntryArray = new JSONArray();

			for (Enumeration<? extends ZipEntry> enumeration = zipFile.entries(); enumeration.hasMoreElements();) {
				ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
				 if(isFileInZipToBeUploaded(zipEntry)){
		        	 zipEntryArray.put(zipEntry);
		         }	
			}
			
			return zipEntryArray;
		}
		
		public String getExtension(String fileName){
			
			return FilenameUtils.getExtension(fileName);
		}

		private boolean isFileInZipToBeUploaded(ZipEntry zipEntry) {

			// An entry whose size is unknown (getSize returns -1) or zero is rejected, as is one
			// whose extension is not listed.
			if(zipEntry == null || !(zipEntry.getSize() > 0 && endsWith.contains(getExtension(zipEntry.getName())))){
				return false;
			}
			
			// Any missing bound or an ignore flag accepts the entry without checking dates.
			return (ignoreDateFilter || startDate == 0 || endDate == 0)? true : LogsUploadUtil.isAllowedFromDateFilter(zipEntry.getName(), startDate, endDate);
		}
		
	}

}
