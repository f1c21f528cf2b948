/*
 * Prepares an import run and picks the parser format for its file. preProcess loads a source's
 * properties, first from the latest audit record and then from the cache, so that an interrupted
 * import can resume. identifyLogFormat samples the file's first lines and rewinds the reader, so
 * later reading starts where the sample began.
 */
package com.calvodex.itsf.common.logcollection.importlog.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.log.parser.format.ParserFormatIdentifier;
import com.calvodex.itsf.common.logcollection.importlog.cache.ImportLogCacheHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;
import com.calvodex.itsf.common.logcollection.importlog.details.ImportLogDetails;
import com.calvodex.itsf.common.logcollection.importlog.file.reader.ImportBufferedReader;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ImportLogManagerUtils
{
	private static final Logger LOGGER = Logger.getLogger(ImportLogManagerUtils.class.getName());

	public static DefaultImportLogProperties preProcess(Long importId) throws Exception
	{
		// Selects the configuration row whose SOURCE_ID equals importId.
		Criteria criteria = new Criteria(Column.getColumn("ITSImportSourceConfigurations", "SOURCE_ID"), importId, 0);

		DefaultImportLogProperties logProperties = ImportUtils.getLogPropertiesForImportSchedule(criteria);

		JSONObject cacheJson  = ImportLogCacheHandler.getImportLogDetailsCache(logProperties.getSourceId());

		ImportLogDetails importLogDetails = ImportUtils.getLatestAuditDetails(logProperties);

		// Audit values are applied first so that cached progress, when present, overrides them.
		logProperties.setHeaderLine(importLogDetails.getHeaderRow());
		logProperties.setLineCount(importLogDetails.getLineCount());
		logProperties.setRecordMarker(importLogDetails.getRecordMarker());
		logProperties.setAlreadyReadSize(importLogDetails.getAlreadyReadSize());
		logProperties.setContinuousImportDetails(importLogDetails.getContinuousImportDetails());

		// A missing readSize key counts as 0, which leaves the audit values in place.
		long readSize = Long.parseLong(cacheJson.optString("readSize","0"));

		// resume from the cached read position of an interrupted import
		if(readSize != 0 && !logProperties.isContinuousImport()){
			logProperties.setAlreadyReadSize(readSize);
			logProperties.setRecordMarker(cacheJson.getString("recordMarker"));
			logProperties.setCurrentLineCount(Long.valueOf(cacheJson.getString("totalLinesProcessed")));
			logProperties.setStatus(ImportStatus.CONTINUOUS_SCANNING.getStatusCode());
			logProperties.setContinuousImport(true);
		}

		return logProperties;
	}

	public static void identifyLogFormat(DefaultImportLogProperties logProperties, ImportBufferedReader bufferedReader) throws Exception
	{
		// Detection runs only when no format is set (id 0 or below), on a first scan, or when
		// custom field extraction is on.
		if ((logProperties.getLogFormatId() <= 0L) || logProperties.isFirstScan() || logProperties.isCustomFieldExtraction())
		{
			ArrayList<String> headerLines = new ArrayList<String>();
			bufferedReader.mark(ImportConstants.READ_AHEAD_LIMIT);
			String line;
			// Blank lines are skipped but still read. Up to MAX_CHECK_LINE + 1 non-empty lines are
			// kept, and reset must stay within READ_AHEAD_LIMIT of the mark.
			while (((line = bufferedReader.readLimitedImportLine()) != null) && (headerLines.size() <= ImportConstants.MAX_CHECK_LINE))
			{
				if (StringUtil.isNullOrEmpty(line))
				{
					continue;
				}

				headerLines.add(line);
			}

			bufferedReader.reset();

			long formatId = ParserFormatIdentifier.identifyAndGetFormatId(headerLines);

			LOGGER.info("IMPORT: Header Format id for file " + logProperties.getCompleteFilePath() + " is " + formatId);

			// The returned id -4 leads to a new format built from the sampled lines.
			if (formatId == -4L)
			{
				String fileName = logProperties.getFileName();
				// Removes every "IMPORT_" and a lowercase UUID followed by "_". For example,
				// "IMPORT_0a1b2c3d-0000-1111-2222-333344445555_app.log" becomes "app.log".
				fileName = fileName.replaceAll("(IMPORT_)", "");
				fileName = fileName.replaceAll("([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8}_)", "");

				// The name is the device display name with ":" changed to "-", then "_", then the
				// file name. Each part is cut to at most 90 characters.
				String formatName = StringUtil.truncate(logProperties.getLinkedDeviceDisplayName().replaceAll(":", "-"), 90).concat("_")
						.concat(StringUtil.truncate(fileName, 90));

				logProperties.setLogFormatId(ParserFormatIdentifier.createNewFormat(logProperties.getLogFormatId(), formatName, headerLines));

				return;
			}

			// A negative current id adopts the detected format as both log and supported format.
			if (logProperties.getLogFormatId() < 0L)
			{
				logProperties.setLogFormatId(formatId);
				logProperties.setSupportedFormatId(formatId);
			}
			else if ((formatId != logProperties.getLogFormatId()) && (!ITSFFormatUtil.isUserDefined(logProperties.getLogFormatId())))
			{
				if (logProperties.isCustomFieldExtraction())
				{
					logProperties.setLogFormatId(formatId);
				}
				else
				{
					logProperties.setSupportedFormatId(formatId);
				}
			}
		}
	}
}
