/*
 * Keeps in-memory copies of the ArchiveFormats table, indexed both by name and by ID, and of the
 * ArchiveFilesRepository table, held as format names grouped per host ID, and writes changes
 * through to the database. The constructor loads formats before the repository because the
 * repository loader turns stored format IDs into names through the ID map. A name lookup that
 * misses registers the name as a new custom format, persists it and reloads the format maps, so
 * later calls find it. Repository additions and deletions update the per-host set and then run the
 * matching insert or delete.
 */
package com.calvodex.ela.server.archive.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ArchiveFormatsManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveFormatsManager.class.getName());
    private static ArchiveFormatsManager instance = null;

    /**
     * Creates the shared instance on the first call; since the constructor runs both loads, that
     * first call performs the database queries.
     */
    public static ArchiveFormatsManager getInstance() {
        if (instance == null) {
            instance = new ArchiveFormatsManager();
        }
        return instance;
    }

    /**
     * Host ID to the set of format names stored for that host; a host key is removed once its set
     * becomes empty, so an absent host and a host with no formats are the same state.
     */
    private final Map<Long, Set<String>> archiveFilesRepositoryMap = new ConcurrentHashMap<Long, Set<String>>(); // No I18N
    /**
     * Both format maps hold the same ArchiveFormat objects and are filled together by
     * formatsMapInit.
     */
    private final Map<String, ArchiveFormat> formatNameArchiveFormatMapping = new ConcurrentHashMap<String, ArchiveFormat>(); // No I18N
    private final Map<Long, ArchiveFormat> formatIDArchiveFormatMapping = new ConcurrentHashMap<Long, ArchiveFormat>(); // No I18N

    public ArchiveFormatsManager() {
        formatsMapInit();
        archiveFilesRepositoryMapInit();
    }

    /**
     * Reads every format joined with its optional parser mapping and puts each into both maps. A
     * reload overwrites entries with the same name or ID but does not clear the maps first, so
     * entries that are no longer in the table stay cached.
     */
    public void formatsMapInit() {
        Long formatID;
        Long parserFormatID = null;
        String formatName;
        boolean syslogFormat;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ArchiveFormats")); // No I18N
            String[] formatIDColumn = {"ARCHIVE_FORMAT_ID"}; // No I18N
            selectQuery.addSelectColumn(Column.getColumn("ArchiveFormats", "*")); // No I18N
            selectQuery.addSelectColumn(Column.getColumn("ArchiveFormatsMapping", "*")); // No I18N
            // left join: formats without a parser mapping are kept
            selectQuery.addJoin(new Join("ArchiveFormats", "ArchiveFormatsMapping", formatIDColumn, formatIDColumn, 1)); // No I18N
            DataObject dob = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator<Row> itr = dob.getRows("ArchiveFormats"); // No I18N
            while (itr.hasNext()) {
                Row formatRow = itr.next();
                formatName = (String) formatRow.get("FORMAT_NAME"); // No I18N
                formatID = (Long) formatRow.get("ARCHIVE_FORMAT_ID"); // No I18N
                syslogFormat = (Boolean) formatRow.get("SYSLOG_FORMAT"); // No I18N
                // Reset on every row so a format without a mapping row does not inherit the
                // previous row's parser ID.
                parserFormatID = null;
                // Returns the mapping row joined to this format row, or null when the left join
                // found none.
                Row formatMappingRow = dob.getRow("ArchiveFormatsMapping", formatRow); // No I18N
                if (formatMappingRow != null) {
                    parserFormatID = (Long) formatMappingRow.get("PARSER_FORMAT_ID"); // No I18N
                }
                ArchiveFormat archFormat = new ArchiveFormat(formatID, formatName, (String) formatRow.get("FILE_NAME"), syslogFormat, parserFormatID); // No I18N
                formatNameArchiveFormatMapping.put(formatName, archFormat);
                formatIDArchiveFormatMapping.put(formatID, archFormat);
            }
        }
        catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Registers the name as a non-syslog custom format.
     */
    private void addCustomFormat(final String formatName) throws DataAccessException {
        addCustomFormat(formatName, false);
    }

    /**
     * Inserts a format row for a new name, or updates the syslog flag of an existing one. Adds a
     * parser mapping when the name has an en-US parser locale map ID, saves everything in one
     * update call and reloads the format maps. A new name gets FILE_NAME custom_ followed by the
     * current millisecond clock; a clock of 12345 gives custom_12345.
     */
    public void addCustomFormat(final String formatName, final boolean isSyslogType) throws DataAccessException {
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("ArchiveFormats", new Criteria(Column.getColumn("ArchiveFormats", "FORMAT_NAME"), formatName, 0)); // No I18N
        final Row archiveFormat;
        if (dataObject.isEmpty()) {
            archiveFormat = new Row("ArchiveFormats"); // No I18N
            archiveFormat.set("FORMAT_NAME", formatName); // No I18N
            archiveFormat.set("FILE_NAME", "custom_" + System.currentTimeMillis());
            archiveFormat.set("SYSLOG_FORMAT", isSyslogType); // No I18N
            // Fills the row's generated values so that ARCHIVE_FORMAT_ID, which is not set here,
            // can be read for the mapping row below.
            DataAccess.generateValues(archiveFormat); // No I18N
            dataObject.addRow(archiveFormat);
        } else {
            archiveFormat = dataObject.getRow("ArchiveFormats");
            archiveFormat.set( "SYSLOG_FORMAT", isSyslogType);
            dataObject.updateRow(archiveFormat);
        }
        long parserLocaleMapId = ClpUtils.getEnUSFormatLocaleMapId(formatName);
        // -1 means there is no matching parser format; in that case no mapping row is added and
        // the format's parser ID stays null after the reload.
        if (parserLocaleMapId != -1) {
            Row archiveMapping = new Row("ArchiveFormatsMapping");
            archiveMapping.set("ARCHIVE_FORMAT_ID", archiveFormat.get("ARCHIVE_FORMAT_ID"));
            archiveMapping.set("PARSER_FORMAT_ID", parserLocaleMapId);
            dataObject.addRow(archiveMapping);
        }
        PersistenceDBUtil.getPersistence().update(dataObject);
        // Reloads so that the name map holds the new or changed format, because callers look the
        // name up right after this returns.
        formatsMapInit();
    }

    /**
     * Groups each repository row's host ID with the name of its format. Rows are only added to
     * sets, so a second call on a filled map never removes anything.
     */
    public void archiveFilesRepositoryMapInit() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ArchiveFilesRepository"));
            selectQuery.addSelectColumn(Column.getColumn("ArchiveFilesRepository", "*"));
            DataObject dob = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator<Row> itr = dob.getRows("ArchiveFilesRepository");
            while (itr.hasNext()) {
                Row row = itr.next();
                Long hostID = (Long) row.get("HOST_ID");
                Long formatID = (Long) row.get("ARCHIVE_FORMAT_ID");
                String formatName = formatIDArchiveFormatMapping.get(formatID).getFormatName();
                if (archiveFilesRepositoryMap.containsKey(hostID)) {
                    archiveFilesRepositoryMap.get(hostID).add(formatName);
                }
                else {
                    Set<String> tempSet = new HashSet<String>();
                    tempSet.add(formatName);
                    archiveFilesRepositoryMap.put(hostID, tempSet);
                }
            }
        }
        catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Caches the host and format pair and inserts a database row only when the pair is not cached
     * yet, so repeated calls for the same pair cause no write. For example, if host 7 holds {A},
     * adding A does nothing, while adding B gives {A, B} and one insert.
     */
    public void addArchiveFilesToRepository(Long hostID, String hostName, String formatName) {
        if (archiveFilesRepositoryMap.containsKey(hostID)) {
            if (!archiveFilesRepositoryMap.get(hostID).contains(formatName)) {
                archiveFilesRepositoryMap.get(hostID).add(formatName);
                archiveFilesRepoDBAdd(hostID, hostName, formatName);
            }
        }
        else {
            Set<String> tempSet = new HashSet<String>();
            tempSet.add(formatName);
            archiveFilesRepositoryMap.put(hostID, tempSet);
            archiveFilesRepoDBAdd(hostID, hostName, formatName);
        }
    }

    /**
     * Creates the format first if the name is unknown, because the inserted row needs its
     * ARCHIVE_FORMAT_ID.
     */
    private void archiveFilesRepoDBAdd(Long hostID, String hostName, String formatName) {
        try {
            if(!formatNameArchiveFormatMapping.containsKey(formatName)){
                addCustomFormat(formatName);
            }
            Long formatID = formatNameArchiveFormatMapping.get(formatName).getFormatID();
            DataObject dob = PersistenceDBUtil.getPersistence().constructDataObject();
            Row row = new Row("ArchiveFilesRepository");
            row.set("HOST_ID", hostID);
            row.set("ARCHIVE_FORMAT_ID", formatID);
            dob.addRow(row);
            PersistenceDBUtil.getPersistence().add(dob);
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null formatName removes every format of the host, both in memory and in the database; a
     * name removes only that pair and drops the host key once its set is empty. Hosts not in the
     * cache are ignored, so no delete query runs for them.
     */
    public void deleteFromArchiveFilesRepo(Long hostID, String formatName) {
        if (archiveFilesRepositoryMap.containsKey(hostID)) {
            if (formatName == null) {
                archiveFilesRepositoryMap.remove(hostID);
                archiveFilesRepoDBDelete(hostID, formatName);
            }
            else if (archiveFilesRepositoryMap.get(hostID).contains(formatName)) {
                archiveFilesRepositoryMap.get(hostID).remove(formatName);
                archiveFilesRepoDBDelete(hostID, formatName);
                if (archiveFilesRepositoryMap.get(hostID).isEmpty()) {
                    archiveFilesRepositoryMap.remove(hostID);
                }
            }
        }
    }

    private void archiveFilesRepoDBDelete(Long hostID, String formatName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ArchiveFilesRepository", "HOST_ID"), hostID, 0); // No I18N
            if (formatName != null) {
                // Narrows the delete to one format by resolving the name to its ID through the
                // cached name map.
                crit = crit.and(new Criteria(Column.getColumn("ArchiveFilesRepository", "ARCHIVE_FORMAT_ID"), formatNameArchiveFormatMapping.get(formatName).getFormatID(), 0));
            }
            DeleteQuery del= new DeleteQueryImpl("ArchiveFilesRepository");
            del.setCriteria(crit);
            PersistenceDBUtil.getPersistence().delete(del);
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the storage file name, first registering an unknown name as a custom non-syslog
     * format. Returns null for a null name, or when registration failed and the name is still
     * unknown.
     */
    public String getFileName(String formatName) {
        if (formatName != null) {
            if(!formatNameArchiveFormatMapping.containsKey(formatName)) {
                try {
                    addCustomFormat(formatName);
                }
                catch (DataAccessException e) {
                    e.printStackTrace();
                }
            }
            if(formatNameArchiveFormatMapping.containsKey(formatName))
                return formatNameArchiveFormatMapping.get(formatName).getFileName();
        }
        return null;
    }

    /**
     * Uses the same lookup-with-registration as getFileName, and returns false for a null name or
     * for a name that could not be registered.
     */
    public boolean isSyslogFormat(String formatName) {
        if (formatName != null) {
            if(!formatNameArchiveFormatMapping.containsKey(formatName)) {
                try {
                    addCustomFormat(formatName);
                }
                catch (DataAccessException e) {
                    e.printStackTrace();
                }
            }
            if(formatNameArchiveFormatMapping.containsKey(formatName))
                return formatNameArchiveFormatMapping.get(formatName).isSyslogFormat();
        }
        return false;
    }

    /**
     * Returns the cached set itself, not a copy, so any change the caller makes alters the cache;
     * returns null for a host with no stored formats.
     */
    public Set<String> getFormatNameSet(Long hostID) {
        return archiveFilesRepositoryMap.get(hostID);
    }

    /**
     * Registers unknown names as custom formats before the lookup; returns null when the name is
     * null or when registration failed.
     */
    public ArchiveFormat getArchiveFormat(String formatName) {
        if (formatName != null) {
            if(!formatNameArchiveFormatMapping.containsKey(formatName)) {
                try {
                    addCustomFormat(formatName);
                }
                catch (DataAccessException e) {
                    e.printStackTrace();
                }
            }
            return formatNameArchiveFormatMapping.get(formatName);
        }
        return null;
    }

    /**
     * Only reads the cache and never creates a format; returns null for an unknown ID.
     */
    public ArchiveFormat getArchiveFormat(Long formatid) {
        return formatIDArchiveFormatMapping.get(formatid);
    }
}
