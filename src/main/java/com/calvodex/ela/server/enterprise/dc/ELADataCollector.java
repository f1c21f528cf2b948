/*
 * Handles the central-archive exchange with a collector. processCentralArchive reads the
 * collector's reply and checks each listed archive file under the local archive folder by
 * comparing CRC32 checksums. It marks the matching SysArchivedFiles rows as local and records
 * their AFIDs as a compact range string. setCentralArchiveParams and addSSHParams then put the SSH
 * settings, the collector ID and the received-file report into the outgoing request parameters,
 * and resetScpVariables clears that report once it has been sent. The static enable flag is
 * written by setCentralArchiveParams and read by addSSHParams, so the former must run first in
 * each cycle.
 */
package com.calvodex.ela.server.enterprise.dc;

import HTTPClient.Codecs;
import HTTPClient.NVPair;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.filetransfer.ArchiveFileTransfer;
import com.adventnet.la.filetransfer.ArchiveFileTransferFactory;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.EnterpriseException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.json.JSONObject;

public class ELADataCollector extends DataCollector {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ELADataCollector.class.getName());

	/**
	 * Static, so one value is shared by every collector instance, and the last
	 * setCentralArchiveParams call sets it for all of them.
	 */
	private static boolean isCentralArchiveEnabled = false;
	
	public ELADataCollector( Row details)
	{
		super(details);
	}

	/**
	 * Reads the reply until end of stream, and touches no files unless a line reported the
	 * transfer complete. Any failure, including a malformed JSON line or an AFID with no entry in
	 * the checksum object, is rethrown as EnterpriseException.
	 */
	protected void processCentralArchive(BufferedReader br, String end) throws EnterpriseException {
		try {
			// CentralArchive SCP Params
			boolean isScpfileTransferComplete = false;
			JSONObject successArchives = new JSONObject();
			ArrayList<String> afidList = new ArrayList<String>();

			ArrayList<Long> successAfidList = new ArrayList<Long>();
			String line = null;
			while ((line = br.readLine()) != null) {
				LOGGER.log(Level.FINE, line);
				// The flag is true only when the text after the first '=' is exactly "true", as in
				// "isScpfileTransferComplete=true"; this check runs before the end-marker and JSON
				// checks.
				if (line.indexOf("isScpfileTransferComplete") != -1) {
					isScpfileTransferComplete = "true".equals(line.substring(line.indexOf("=") + 1));
					continue;
				} else if (line.equals(end)) {
					// The end marker only flags the license manager for update, and reading
					// continues to the end of the stream.
					updateLicenseManager = true;
					continue;
				} else if (!"".equals(line)) {
					// Each other non-empty line is a JSON object keyed by AFID, with the
					// collector's checksum as the value; successArchives keeps the latest object
					// while afidList gathers the keys of all of them.
					successArchives = new JSONObject(line);
					Iterator iterator = successArchives.keys();
					while (iterator.hasNext()) {
						String key = iterator.next().toString();
						afidList.add(key);
					}
				}
			}
			LOGGER.log(Level.INFO, "SCP File Transfer Status <-> {0}", isScpfileTransferComplete);
			if (isScpfileTransferComplete) {
				// Processing Files Received
				LOGGER.log(Level.FINE, "Files received in AS process started");
				LOGGER.log(Level.INFO, "AFIDs to process <-> {0}", afidList);
				// The default archive root sits under server.home and is replaced by
				// ARCHIVE_LOCATION when an SSH configuration row exists; the collector ID is then
				// appended, so /data/arc with collector 7 gives /data/arc/7.
				String archiveHome = System.getProperty("server.home") + File.separator + "archive";
				SelectQuery sshQuery = new SelectQueryImpl(Table.getTable("CentralizedArchiveSSHConfigurations"));
				sshQuery.addSelectColumn(Column.getColumn("CentralizedArchiveSSHConfigurations", "*"));
				DataObject sshConfigDO = PersistenceDBUtil.getPersistence().get(sshQuery);

				if (!sshConfigDO.isEmpty()) {
					Row sshRow = sshConfigDO.getFirstRow("CentralizedArchiveSSHConfigurations");
					archiveHome = (String) sshRow.get("ARCHIVE_LOCATION");
				}
				archiveHome = archiveHome + File.separator + collectorID;
				LOGGER.log(Level.FINE, "AdminServer archiveHome <-> {0}", archiveHome);

				Table sysArchived = Table.getTable("SysArchivedFiles");
				Column afidCol = Column.getColumn("SysArchivedFiles", "AFID");
				SelectQuery selectQuery = new SelectQueryImpl(sysArchived);
				selectQuery.setCriteria(new Criteria(afidCol, afidList.toArray(), 8));
				// Rows come back ordered by AFID, so successAfidList is filled in that order,
				// which convertToRange needs in order to join runs.
				selectQuery.addSortColumn(new SortColumn(afidCol, true));
				selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
				DataObject archiveDO = DataAccess.get(selectQuery);
				Iterator archiveItr = archiveDO.getRows("SysArchivedFiles");
				while (archiveItr.hasNext()) {
					Row archiveRow = (Row) archiveItr.next();
					Long afid = (Long) archiveRow.get("AFID");
					Long status = (Long) archiveRow.get("STATUS");
					String fileName = (String) archiveRow.get("FILE_NAME");
					Long locationType = (Long) archiveRow.get("LOCATION_TYPE");
					int fileStatus = (Integer) archiveRow.get("FILE_STATUS");
					LOGGER.log(Level.INFO, "{0} fileName before", fileName);
					ArchiveFileTransfer archiveFileTransfer = ArchiveFileTransferFactory.getFileTransferObject(locationType);
					// The stored name is mapped through the transfer handler for its location type
					// and placed under this collector's archive folder.
					fileName = archiveHome + File.separator + archiveFileTransfer.getFileName(fileName);
					LOGGER.log(Level.INFO, "{0} fileName after", fileName);
					Long checkSumInMS = successArchives.getLong(afid.toString());
					// A missing file is only logged, which leaves its row unchanged and keeps it
					// out of the received report.
					if (new File(fileName).exists()) {
						Long checkSumInAS = calculateChecksum(fileName);
						LOGGER.log(Level.INFO, "FileName <-> {0} CheckSumInMS <-> {1} CheckSumInAS <-> {2}", new Object[]{fileName, checkSumInMS, checkSumInAS});
						// On a checksum match the row is pointed at the local copy and its status
						// fields are rewritten; a file status of 8, 9 or 5 becomes 0, and other
						// file statuses are kept. On a mismatch the row is left alone.
						if (checkSumInMS.longValue() == checkSumInAS.longValue()) {
							archiveRow.set("FILE_NAME", fileName);
							archiveRow.set("STATUS", 10);
							archiveRow.set("LOCATION_TYPE", ArchiveConstants.ArchiveZipLocation.LOCAL.getValue());
							if (fileStatus == 8 || fileStatus == 9 || fileStatus == 5) {
								archiveRow.set("FILE_STATUS", 0);
							}
							archiveDO.updateRow(archiveRow);
							successAfidList.add(afid);
						}
					} else {
						LOGGER.log(Level.INFO, "{0} is not found", fileName);
					}
				}

				// Row changes up to here are only in memory; they are written in one update, and
				// reported, only if at least one file matched.
				if (!successAfidList.isEmpty()) {
					DataAccess.update(archiveDO);
					// For example, AFIDs 1, 2, 3 and 5 become "1-3,5", which addSSHParams then
					// sends along with filesReceived.
					successAFIDs = convertToRange(successAfidList);
					filesReceived = true;
					LOGGER.log(Level.INFO, "Successfully transfered archives <-> {0}", successArchives);
				} else {
					LOGGER.log(Level.INFO, "File Mismatched in Sync or Failed in CheckSum <-> {0}", successArchives);
					// With no match, filesReceived is cleared, so addSSHParams sends no
					// received-file report this cycle.
					filesReceived = false;
				}
			}
			LOGGER.log(Level.INFO, "Files received in AS process completed");
		} catch (Exception ioExp) {
			ioExp.printStackTrace();
			throw new EnterpriseException("Error while processing response from Collector", ioExp);
		}
	}

	/**
	 * Reads the enable flag on every call. When it is enabled, adds to params the SSH user name,
	 * the Base64-encoded password and the port from the first configuration row, if there is one,
	 * plus the collector ID. Errors are logged and swallowed, and because addAll runs last, none
	 * of these parameters are added on failure.
	 */
	protected void setCentralArchiveParams() {
		try {
			isCentralArchiveEnabled = DistributedSystemUtil.AdminServerUtil.isCentralArchiveEnabled();
			if (isCentralArchiveEnabled) {
				// CentralizedArchiveSSHConfigurations
				List<NVPair> sshServerParams = new ArrayList<NVPair>();
				SelectQuery sshQuery = new SelectQueryImpl(Table.getTable("CentralizedArchiveSSHConfigurations"));
				sshQuery.addSelectColumn(Column.getColumn("CentralizedArchiveSSHConfigurations", "*"));
				DataObject sshConfigDO = PersistenceDBUtil.getPersistence().get(sshQuery);
				if (!sshConfigDO.isEmpty()) {
					Row sshRow = sshConfigDO.getFirstRow("CentralizedArchiveSSHConfigurations");
					sshServerParams.add(new NVPair("sshUserName", (String) sshRow.get("SSH_USERNAME")));
					sshServerParams.add(new NVPair("sshPassword", Codecs.base64Encode((String) sshRow.get("SSH_PASSWORD"))));
					sshServerParams.add(new NVPair("sshPort", String.valueOf(sshRow.get("SSH_PORT"))));
				}
				sshServerParams.add(new NVPair("CID", String.valueOf(collectorID)));
				params.addAll(sshServerParams);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while setting Central Archive params <-> {0}", e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns url unchanged and only appends parameters. When files were received it also sets
	 * resetAfterTransfer, so the next resetScpVariables call clears the report.
	 */
	protected String addSSHParams(String url) {
		if (isCentralArchiveEnabled) {
			// CentralArchive SCP Params
			params.add(new NVPair("isCentralArchiveEnabled", String.valueOf(isCentralArchiveEnabled)));
			if (filesReceived) {
				params.add(new NVPair("filesReceived", String.valueOf(filesReceived)));
				params.add(new NVPair("successAFIDs", successAFIDs));
				resetAfterTransfer = true;
			}
		}
		return url;
	}

	/**
	 * Clears the received-file report only if addSSHParams has sent it, then clears the flag, so a
	 * report is kept until it has gone out once.
	 */
	protected void resetScpVariables() {
		if (resetAfterTransfer) {
			LOGGER.log(Level.FINE, "Resetting SCP Variables");
			filesReceived = false;
			successAFIDs = "";
		}
		resetAfterTransfer = false;
	}

	/**
	 * Computes the CRC32 of the whole file by reading it byte by byte through the checked stream.
	 * Returns null when the path does not match the whitelisted paths or when reading fails.
	 */
	private Long calculateChecksum(String fileName) {
		Long checksum = null;
		if (com.calvodex.ads.fw.common.security.SecurityFileUtil.isFilePathMatched(fileName, com.calvodex.ela.server.archive.config.Container.getWhitelistedPaths())) {
			FileInputStream file = null;
			BufferedInputStream in = null;


			try {
				file = new FileInputStream(fileName);
				CheckedInputStream check = new CheckedInputStream(file, new CRC32());
				in = new BufferedInputStream(check);
				int ch = 0;
				do {
					ch = in.read();
				} while (ch != (-1));

				checksum = check.getChecksum().getValue();
				LOGGER.log(Level.FINE, "Checksum for file <> {0} is <-> {1}", new Object[]{fileName, checksum});
			} catch (FileNotFoundException e) {
				LOGGER.log(Level.SEVERE, "File not found while calculating checksum for the file" + fileName + " <-> {0}", checksum);
				e.printStackTrace();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "IO Exception while calculating checksum for the file" + fileName + " <-> {0}", checksum);
				e.printStackTrace();
			} finally {
				// The file stream is closed first and then the buffered wrapper; an error here is
				// only logged, and the computed checksum is still returned.
				try {
					if (file != null) {
						file.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while clossing IO Strams, while calculating checksum for the file" + fileName + " <-> {0}", checksum);
				}

			}
		}
		return checksum;
	}

	/**
	 * Builds a comma separated list of AFIDs from the sorted list, joining consecutive ids as "start-end".
	 */
	private String convertToRange(ArrayList<Long> successArchives) {
		long rangeStart = 0l;
		long increment = 1;
		String archiveRangeString = "";

		// Expects a non-empty list in ascending order; a single AFID is returned as it is, so [7]
		// gives "7".
		if (successArchives.size() == 1) {
			archiveRangeString = successArchives.get(0).toString();
			LOGGER.finer("Range of successArchives :::: " + archiveRangeString);
			return archiveRangeString;
		} else {
			// rangeStart and increment describe the current run, which covers rangeStart to
			// rangeStart + increment - 1. Tracing [1,2,3,5]: increment grows to 3, then 5 breaks
			// the run and writes "1-3,", and because 5 is the last element it also writes "5,".
			for (int index = 0; index < successArchives.size(); index++) {
				long item = successArchives.get(index);
				if (index == 0) {
					rangeStart = item;
					increment = 1l;
				} else if (rangeStart + increment == item) {
					increment++;
					// A run that reaches the last element is closed here, since no later break
					// would write it; [4,5] gives "4-5,".
					if (index == successArchives.size() - 1) {
						archiveRangeString += rangeStart + "-" + item + ",";
					}
				} else {
					if (increment > 1) {
						archiveRangeString += rangeStart + "-" + (rangeStart + increment - 1) + ",";
					} else {
						archiveRangeString += rangeStart + ",";
					}
					if (index == successArchives.size() - 1) {
						archiveRangeString += item + ",";
					}
					rangeStart = item;
					increment = 1l;
				}
			}
		}
		// Drops the trailing comma that every written segment leaves.
		archiveRangeString = archiveRangeString.substring(0, archiveRangeString.length() - 1);
		LOGGER.info("Range of successArchives :::: " + archiveRangeString);
		return archiveRangeString;
	}
}
