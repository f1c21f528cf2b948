/*
 * Decides which incoming file names, local or FTP, count as the expected successor of a previously
 * processed file. The constructor turns each DynamicPattern into a projected new name through
 * PatternUtils. When a handler class is named, it also builds and primes a PatternHandler and
 * stores it on the pattern for later comparisons. The File and FTPFile accept overloads pass the
 * bare name to accept(String), which checks it against the projections. When a projected name
 * holds backslash-separated folders, the constructor also derives the target folder and full path
 * that the getters expose.
 */
package com.calvodex.ela.server.common.io.file.pattern.filter;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.common.io.file.pattern.handler.PatternHandler;
import com.calvodex.ela.server.importlog.datasource.comparator.NaturalComparator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class DynamicFileNameFilter implements FilenameFilter, FTPFileFilter {

	private static final Logger LOGGER = Logger.getLogger(DynamicFileNameFilter.class.getName());
	private final String oldName;
	private final ArrayList<DynamicPattern> dynamicPatterns;
	/**
	 * Keyed by the DynamicPattern objects themselves, so the lookups in accept depend on those
	 * same instances staying in dynamicPatterns.
	 */
	private final HashMap<DynamicPattern, String> dynamicPatternToNewNameMap = new HashMap<>();
	private final HashMap<DynamicPattern, ArrayList<String>> dynamicPatternToStarPatternMap = new HashMap<>();
	private final Locale locale;

	/**
	 * Set once any projected name contains a backslash; the location fields below are overwritten
	 * by each such pattern, so the last one in the list wins.
	 */
	private boolean isDynamicPathFilter = false;
	private String newFileLocation = null;
	private String newFileName = null;
	private String newPath = null;
	private String fixedRealTimePathLocation = null;
	private String oldFileLocation = null;

	public boolean isDynamicPathFilter() {
		return isDynamicPathFilter;
	}

	public String getNewFileLocation() {
		return newFileLocation;
	}

	public String getNewFileName() {
		return newFileName;
	}
	
	public String getNewPath() {
		return newPath;
	}

	public DynamicFileNameFilter(String oldName, String filePath, ArrayList<DynamicPattern> patternArrayList, Locale locale) throws Exception {
		this.oldName = oldName;
		this.dynamicPatterns = patternArrayList;
		this.locale = locale;
		for (DynamicPattern dynamicPattern : patternArrayList) {
			String newName = PatternUtils.generateNewFileName(dynamicPattern, this.oldName, locale);
			String handlerClass = PatternUtils.getPatternHandler(dynamicPattern);
			if (handlerClass != null) {
                WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
				// Loads the handler named by the pattern, passing PatternHandler's class name as
				// the expected type before the instance is cast to it.
				whitelistedReflectionHandler.forName(handlerClass, PatternHandler.class.getName(), "");
				PatternHandler patternHandler = (PatternHandler) whitelistedReflectionHandler.newInstance();
				// Locale is set before resolvePattern and setRegexPattern because the date
				// handlers build SimpleDateFormat objects from it; setRegexPattern fills the
				// fileNamePattern and dateRegex that the handler's compare reads later in accept.
				patternHandler.setLocale(locale);
				patternHandler.resolvePattern(dynamicPattern, this.oldName);
				patternHandler.setRegexPattern(dynamicPattern);
				dynamicPattern.setPatternHandler(patternHandler);
			}
			dynamicPatternToNewNameMap.put(dynamicPattern, newName);
			if (newName.contains("\\")) {
				isDynamicPathFilter = true;
				// Example: filePath D:\logs\a\ splits into [D:, logs, a] and newName b\app.log
				// into [b, app.log]; the loop keeps 3 - (2 - 1) = 2 segments, so the fixed
				// location is D:\logs\.
				String[] locations = filePath.split("\\\\");
				String[] pattern_split = newName.split("\\\\");
				StringBuilder newLocation = new StringBuilder();
				for (int i=0; i < locations.length - (pattern_split.length - 1); i++) {
					newLocation.append(locations[i]);
					newLocation.append("\\");
				}
				fixedRealTimePathLocation = new String(newLocation);
				oldFileLocation = filePath + oldName;
				String fileName = pattern_split[pattern_split.length - 1];
				int len = 0;
				// Appends the leading segments up to the first one containing a dot, so the
				// projected name needs a dotted segment; for b\app.log this adds b, making newPath
				// D:\logs\b\.
				while (!pattern_split[len].contains(".")) {
					newLocation.append(pattern_split[len++]);
					newLocation.append("\\");
				}
				StringBuilder newFileLocation = new StringBuilder(newLocation);
				newFileLocation.append("\\");
				newFileLocation.append(fileName);
				// The separator appended just above doubles the trailing backslash, and this
				// replace collapses it, giving D:\logs\b\app.log.
				this.newFileLocation = newFileLocation.toString().replace("\\\\", "\\");
				newFileName = fileName;
				newPath = newLocation.toString();
			}
		}
	}

	@Override
	public boolean accept(File dir, String fileName) {
		return this.accept(fileName);
	}
	
	@Override
	public boolean accept(FTPFile ftpFile) {
		return this.accept(ftpFile.getName());
	}

	/**
	 * Returns the projected names in HashMap order rather than pattern order; two patterns with
	 * the same projection both contribute.
	 */
	public ArrayList<String> getProjectedFileNameList() {
		ArrayList<String> fileNameList = new ArrayList<>();
		if (dynamicPatternToNewNameMap != null && dynamicPatternToNewNameMap.size() > 0) {
			fileNameList.addAll(dynamicPatternToNewNameMap.values());
		}
		return fileNameList;
	}

	/**
	 * Tries the patterns in list order and returns on the first pass; for a pattern without a
	 * handler, only exact equality with its projected name passes.
	 */
	public boolean accept(String fileName) {
		for (DynamicPattern dynamicPattern : dynamicPatterns) {
			String newName = dynamicPatternToNewNameMap.get(dynamicPattern);
			PatternHandler patternHandler = dynamicPattern.getPatternHandler();
			if (patternHandler != null) {
				// With a handler, a compare result of 0 against the projected name passes, as does
				// a name that sorts strictly after oldName and strictly before the projected name.
				if (patternHandler.compare(dynamicPattern, fileName, newName) == 0 /* Say Date.compare */ ||
						(patternHandler.compare(dynamicPattern, fileName, oldName) > 0 && patternHandler.compare(dynamicPattern, fileName, newName) < 0) /* Say Increment.compare */) {
					LOGGER.log(Level.INFO, "IMPORT: File passed the Dynamic pattern: FileName -> {0}, oldName -> {1} , newName -> {2}", new Object[]{fileName, oldName, newName});
					return true;
				}
			} else if (fileName.equals(newName)) {
				LOGGER.log(Level.INFO, "IMPORT: File passed the Dynamic pattern: FileName -> {0}, oldName -> {1} , newName -> {2}", new Object[]{fileName, oldName, newName});
				return true;
			}
		}
		return false;
	}

    /**
     * Lower-cases all three names with the default locale, then accepts the current name if it
     * naturally equals the new one or lies strictly between the old and new ones; the old name
     * itself is rejected.
     */
    public boolean accept(String oldLocationName, String currentLocationName, String newLocationName) {
        oldLocationName = oldLocationName.toLowerCase();
        currentLocationName = currentLocationName.toLowerCase();
        newLocationName = newLocationName.toLowerCase();
        NaturalComparator naturalComparator = new NaturalComparator(locale);
        if (naturalComparator.compare(currentLocationName, newLocationName) == 0) {
            return true;
        } else {
            return naturalComparator.compare(currentLocationName, oldLocationName) > 0 && naturalComparator.compare(currentLocationName, newLocationName) < 0;
        }
    }

	public String getFixedRealTimePathLocation() {
		return fixedRealTimePathLocation;
	}

	public String getOldFileLocation() {
		return oldFileLocation;
	}
}
