/*
 * Lists archived data-engine blocks for a paged, sorted and searchable table, and computes
 * per-state counts and per-location sizes for them. The constructor splits the given repositories
 * into names and controller repository objects, and reads a system parameter that decides whether
 * blocks with no known location are shown. getTableBlocks first takes fresh snapshots of the
 * archiver's load and unload queues. It then fetches a page of block metadata, filters or relabels
 * rows by the requested type against those queues, and attaches counts from getCountMap, which
 * shifts queued blocks into the processing count. getArchiveLocationsWiseSize relies on
 * getArchiveLocationsTotalSize to refill the location size map, which comes from ArchiveBase and
 * is changed in place.
 */
package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.impl;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.base.ArchiveBase;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.engine.DspDEArchiver;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others.ArchiveConstants;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others.ArchiveHelper;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveEmberUtil;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.util.ArchiveUtil;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FAPPersUtil;
import com.calvodex.dsp.framework.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEArchiveImpl
{

    private static final Logger LOGGER = Logger.getLogger( "DataEngineLogger" );

    /**
     * Snapshots of the archiver's queues, taken by initLoadUnloadQueues. getCountMap and its
     * helpers iterate them, so getTableBlocks must have run at least once on this instance before
     * getCountMap is called directly.
     */
    private Queue<String> loadQueue;
    private Queue<String> unLoadQueue;
    /**
     * Location path to summed raw size in bytes. The map is taken from the ArchiveBase instance
     * and is zeroed and refilled in place by getArchiveLocationsTotalSize.
     */
    private final HashMap<String, Long> allLocationsList;
    /**
     * Parallel to ctrlRepositoriesList: index i holds a repository name, and the same index there
     * holds its controller object, which may be null. getCountMap depends on this alignment.
     */
    private final JSONArray repositoriesList;
    private final JSONArray ctrlRepositoriesList;
    /**
     * Block-name search term captured by getDEBlockEmberSearchText and reset to null at the start
     * of each getTableBlocks call, so the counts follow the file-name filter of the current
     * request only.
     */
    private String fileSearchString;
    private boolean showDeletedFiles = true;

    public DEArchiveImpl( JSONArray repositories )
    {

        allLocationsList = ArchiveBase.getInstance().getAllLocationsList();

        JSONObject allList = ArchiveHelper.getCtrlRepoList( repositories );

        repositoriesList = allList.getJSONArray( "repoList" );

        ctrlRepositoriesList = allList.getJSONArray( "ctrlList" );
        String showDeletedFiles = FAPPersUtil.getSyMParameter( "DE_SHOW_DELETED_FILES" );
        // A missing parameter or any value other than "true" (in any case) hides blocks whose
        // location cannot be found.
        if (showDeletedFiles == null || !showDeletedFiles.equalsIgnoreCase( "true" ))
        {
            this.showDeletedFiles = false;
        }

    }

    public HashMap<String, Object> getTableBlocks( JSONObject clientInput ) throws Exception
    {
        // Must come first, so that queue membership reflects the moment of this request and a
        // previous request's block-name filter is not applied to the counts.
        initLoadUnloadQueues();
        HashMap<String, Object> blocksData = new HashMap<>();
        ArrayList<HashMap<String, Object>> tableData = new ArrayList<>();
        ArrayList<HashMap<String, Object>> processList = new ArrayList<>();
        int type = clientInput.getInt( "TYPE" );
        JSONObject timeMap = ArchiveEmberUtil.getTimeMap( clientInput );
        String searchText = null;
        // org.json throws if SEARCH_OBJ is absent; an empty object means no user filter.
        if (clientInput.getJSONObject( "SEARCH_OBJ" ).length() > 0)
        {
            searchText = getDEBlockEmberSearchText( clientInput.getJSONObject( "SEARCH_OBJ" ) );
        }
        JSONObject sortData = ArchiveEmberUtil.getSortData( clientInput );
        String sortColumnName = sortData.getString( "sortColumnName" );
        JSONObject pageCriteria = ArchiveEmberUtil.getPageCriteria( clientInput );
        JSONObject nodesResponseObj;

        // Types 1 and 4 fetch without a state condition and sort rows out in the loop below. Types
        // 2 and 3 prefix the state condition from getDEBlockMetaSearchText(type), joined with AND
        // to any user filter.
        if (type == 1 || type == 4) {
            nodesResponseObj = DE.DR().nodeActions().fetchDRBlocksMetaInfo(repositoriesList, timeMap.getLong("FROM"), timeMap.getLong("TO"), pageCriteria.getInt("startValue"), pageCriteria.getInt("rangeValue"), ArchiveHelper.getCorrectDESortColumn(sortColumnName), sortData.getString("sortOrder"), searchText != null && searchText.length() > 0 ? searchText : null, false);
        } else {
            nodesResponseObj = DE.DR().nodeActions().fetchDRBlocksMetaInfo(repositoriesList, timeMap.getLong("FROM"), timeMap.getLong("TO"), pageCriteria.getInt("startValue"), pageCriteria.getInt("rangeValue"), ArchiveHelper.getCorrectDESortColumn(sortColumnName), sortData.getString("sortOrder"), ArchiveHelper.getDEBlockMetaSearchText(type) + (searchText != null && searchText.length() > 0 ? " AND " + searchText : ""), false);
        }

        JSONArray rowList = nodesResponseObj.getJSONArray( "dr_blocks_meta" );
        for (int i = 0; i < rowList.length(); i++)
        {
            JSONObject rowObj = rowList.getJSONObject( i );
            String state = rowObj.getString( "state" );
            // Version 1 blocks carry a .zip suffix and others .gz. Queue entries are compared
            // against this suffixed name, so the suffix must match exactly.
            String blockName = rowObj.optString( "block_name" ) + ((rowObj.getInt( "version" ) == 1) ? ".zip" : ".gz");

            // Type 1 shows every block. Queued blocks, and blocks already in FROZEN__TO_DEFROST,
            // are labelled FROZEN__TO_DEFROST. When sorting by ARCHIVE_STATE these rows are held
            // back in processList and appended after the rest, so they come last whatever the sort
            // order.
            if (type == 1)
            {
                if (!loadQueue.contains( blockName ) && !unLoadQueue.contains( blockName ) && !state.equalsIgnoreCase( "FROZEN__TO_DEFROST" ))
                {
                    putRowObject( tableData, rowObj, state );
                }
                else if (sortColumnName.equalsIgnoreCase( "ARCHIVE_STATE" ))
                {
                    putRowObject( processList, rowObj, "FROZEN__TO_DEFROST" );
                }
                else
                {
                    putRowObject( tableData, rowObj, "FROZEN__TO_DEFROST" );
                }
            }
            else if (type == 2)
            {
                // Type 2 leaves out blocks waiting in the unload queue, and type 3 leaves out
                // blocks waiting in the load queue, because getCountMap counts those as processing
                // instead.
                if (!unLoadQueue.contains( blockName ))
                {
                    putRowObject( tableData, rowObj, state );
                }
            }
            else if (type == 3)
            {
                if (!loadQueue.contains( blockName ))
                {
                    putRowObject( tableData, rowObj, state );
                }
            }
            else
            {
                // Any other type lists only in-process rows: those already stored as
                // FROZEN__TO_DEFROST, plus queued blocks relabelled to that state. Unqueued blocks
                // in other states are dropped.
                if (state.equalsIgnoreCase( "FROZEN__TO_DEFROST" ))
                {
                    putRowObject( tableData, rowObj, state );
                }
                else
                {
                    if (loadQueue.contains( blockName ) || unLoadQueue.contains( blockName ))
                    {
                        putRowObject( tableData, rowObj, "FROZEN__TO_DEFROST" );
                    }
                }
            }
        }

        if (type == 1 && sortColumnName.equalsIgnoreCase( "ARCHIVE_STATE" ) && processList.size() > 0)
        {
            tableData.addAll( processList );
        }

        blocksData.put( "tableData", tableData );
        // fileSearchString is passed instead of the full filter, so the counts narrow only by
        // block name, not by other searched columns.
        blocksData.put( "tableCount", getCountMap( timeMap, fileSearchString ) );
        return blocksData;
    }

    /**
     * Stored counts come from the three state conditions over the repositories that have a
     * controller object. A queued block still has its stored state, so pending unloads are moved
     * from loaded to processing and pending loads from unloaded to processing. Example: stored 10,
     * 6 and 1, with 2 loads and 3 unloads queued, gives loaded 7, unloaded 4 and processing 6. If
     * a fetch throws, counts not yet assigned stay 0.
     */
    public JSONObject getCountMap( JSONObject timeMap, String searchText )
    {
        int loadedCount = 0;
        int unLoadedCount = 0;
        int processingCount = 0;
        int loadSize = 0;
        int unLoadSize = 0;
        ArrayList<CtlrDataRepository> repoObjList = new ArrayList<>();
        for (int i = 0; i < repositoriesList.length(); i++)
        {
            String repoName = repositoriesList.getString( i );
            CtlrDataRepository ctrlRepo = (CtlrDataRepository) ctrlRepositoriesList.get( i );
            if (ctrlRepo != null)
            {
                repoObjList.add( ctrlRepo );
                loadSize += getLoadQueueSize( repoName, searchText );
                unLoadSize += getUnLoadQueueSize( repoName, searchText );
            }
        }
        try
        {
            // The term is inserted into the LIKE pattern as is. When it comes from
            // getDEBlockEmberSearchText it has been through EscapeUtil.escSplCharsAsSQLForLike and
            // lowercased, which matches LOWER(block_name).
            String searchCondition = (searchText != null && searchText.length() > 0) ? (" AND LOWER(block_name)  LIKE '%" + searchText + "%'") : "";
            loadedCount = DE.DR().nodeActions().fetchDRBlocksCount( repoObjList, timeMap.getLong( "FROM" ), timeMap.getLong( "TO" ), false, ArchiveHelper.getDEBlockMetaSearchText( 2 ) + searchCondition ) - unLoadSize;
            unLoadedCount = DE.DR().nodeActions().fetchDRBlocksCount( repoObjList, timeMap.getLong( "FROM" ), timeMap.getLong( "TO" ), false, ArchiveHelper.getDEBlockMetaSearchText( 3 ) + searchCondition ) - loadSize;
            processingCount = DE.DR().nodeActions().fetchDRBlocksCount( repoObjList, timeMap.getLong( "FROM" ), timeMap.getLong( "TO" ), false, ArchiveHelper.getDEBlockMetaSearchText( 4 ) + searchCondition ) + loadSize + unLoadSize;
        }
        catch (Exception e)
        {
            LOGGER.log( Level.SEVERE, "Exception while getCountMap : ", e );
        }
        JSONObject countObj = new JSONObject();
        countObj.put( "loadedCount", loadedCount );
        countObj.put( "unLoadedCount", unLoadedCount );
        countObj.put( "processingCount", processingCount );
        // The queue adjustments cancel out, so allCount equals the sum of the three stored counts,
        // 17 in the example above.
        countObj.put( "allCount", countObj.getInt( "loadedCount" ) + countObj.getInt( "unLoadedCount" ) + countObj.getInt( "processingCount" ) );
        return countObj;
    }

    public String getArchiveLocationsTotalSize()
    {
        // Zeroing first keeps repeated calls from adding onto earlier totals. Keys are kept, so a
        // location with no blocks reports 0.
        allLocationsList.replaceAll( ( s, v ) -> 0L );

        for (int i = 0; i < ctrlRepositoriesList.length(); i++)
        {
            try
            {
                CtlrDataRepository ctrlRepo = (CtlrDataRepository) ctrlRepositoriesList.get( i );
                if (ctrlRepo != null)
                {
                    // The page size is the two state totals plus two, so a single fetch asks for
                    // every loaded or unloaded block in the ArchiveConstants date range.
                    int frozenCount = ArchiveHelper.getTotalCount( ctrlRepo, 3 ) + 1;
                    int defrostCount = ArchiveHelper.getTotalCount( ctrlRepo, 2 ) + 1;
                    // OR of the two state conditions, so blocks in the processing state are not
                    // counted toward location sizes.
                    String searchText = ArchiveHelper.getDEBlockMetaSearchText( 2 ) + " OR " + ArchiveHelper.getDEBlockMetaSearchText( 3 );
                    JSONObject nodesResponseObj = DE.DR().nodeActions().fetchDRBlocksMetaInfo( ctrlRepo, ArchiveConstants.START_DATE, ArchiveConstants.END_DATE, 0, frozenCount + defrostCount, "RANGE_FROM", "DESC", searchText, false );
                    JSONArray rowList = nodesResponseObj.getJSONArray( "dr_blocks_meta" );
                    for (int j = 0; j < rowList.length(); j++)
                    {
                        JSONObject rowObj = rowList.getJSONObject( j );
                        String blockName = rowObj.optString( "block_name" ) + ((rowObj.getInt( "version" ) == 1) ? ".zip" : ".gz");
                        String location = ArchiveBase.getInstance().getLocationForBlock( blockName, false );
                        // Only locations already present as keys are summed; blocks at locations
                        // that are not keys are skipped.
                        if (location != null && allLocationsList.containsKey( location ))
                        {
                            long size = allLocationsList.get( location ) + rowObj.optLong( "raw_size", 0L );
                            allLocationsList.put( location, size );
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.log( Level.SEVERE, "Exception while getArchiveLocationSize ", e );
            }
        }
        long totalSize = allLocationsList.values().stream().mapToLong( Long::longValue ).sum();
        return FileUtil.getReadableSize( totalSize );
    }

    public JSONObject getArchiveLocationsWiseSize() throws Exception
    {
        // Called only to refill allLocationsList; the readable total it returns is discarded.
        getArchiveLocationsTotalSize();
        JSONObject locationDetails = new JSONObject();
        // A copy, so the merging and removal below leave the shared map unchanged.
        HashMap<String, Long> locationList = new HashMap<>( allLocationsList );
        String defaultLocation = ArchiveHelper.getDefaultArchiveLocation();
        // The bare default location's size is folded into default/dataengine when that key exists,
        // and the bare key is removed in every case. Example: default 100 and default/dataengine
        // 50 become a single default/dataengine entry of 150.
        if (locationList.containsKey( defaultLocation ))
        {
            if (locationList.containsKey( defaultLocation + File.separator + "dataengine" ))
            {
                long size = locationList.get( defaultLocation ) + locationList.get( defaultLocation + File.separator + "dataengine" );
                locationList.put( defaultLocation + File.separator + "dataengine", size );
            }
            locationList.remove( defaultLocation );
        }
        ArrayList<HashMap<String, Object>> finalLocationList = new ArrayList<>( locationList.size() + 1 );
        ArrayList<HashMap<String, Object>> deletedLocationList = new ArrayList<>();
        // The location that matches the current configuration (ignoring case) goes to
        // currentLocation with a readable size and is left out of historicalLocations.
        String currentArchiveLocation = ArchiveUtil.getArchiveConfig().get( "LOCATION" ) + File.separator + "dataengine";
        for (String location : locationList.keySet())
        {
            HashMap<String, Object> eachLocation = new HashMap<>( 2 );
            long size = locationList.get( location );
            String locationWithOutLastWord = ArchiveHelper.removeLastDEWord( location );
            eachLocation.put( "location", locationWithOutLastWord );
            if (location.equalsIgnoreCase( currentArchiveLocation ))
            {
                eachLocation.put( "size", FileUtil.getReadableSize( size ) );
                locationDetails.put( "currentLocation", eachLocation );
            }
            else
            {
                // The size stays a Long here so the sort below can compare it, and is turned into
                // readable text after sorting.
                eachLocation.put( "size", size );
                // Zero-size locations are kept only if the folder, or its path without the last
                // word, still exists on disk. Otherwise they are marked with " *" and size "-",
                // listed after all others, and isDeletedFolders is set.
                if (size > 0)
                {
                    finalLocationList.add( eachLocation );
                }
                else
                {
                    if (new File( location ).exists())
                    {
                        finalLocationList.add( eachLocation );
                    }
                    else
                    {
                        if (new File( locationWithOutLastWord ).exists())
                        {
                            finalLocationList.add( eachLocation );
                        }
                        else
                        {
                            locationWithOutLastWord = locationWithOutLastWord + " *";
                            eachLocation.put( "location", locationWithOutLastWord );
                            eachLocation.put( "size", "-" );
                            deletedLocationList.add( eachLocation );
                        }
                    }
                }
            }
        }

        // Largest first by raw bytes. The cast holds because entries with "-" sizes are in
        // deletedLocationList, not here.
        finalLocationList.sort( ( map1, map2 ) ->
        {
            Long value1 = (Long) map1.get( "size" );
            Long value2 = (Long) map2.get( "size" );
            return value2.compareTo( value1 );
        } );
        for (int i = 0; i < finalLocationList.size(); i++)
        {
            HashMap<String, Object> eachLocation = finalLocationList.get( i );
            eachLocation.put( "size", FileUtil.getReadableSize( (Long) eachLocation.get( "size" ) ) );
            finalLocationList.set( i, eachLocation );
        }

        if (deletedLocationList.size() > 0)
        {
            finalLocationList.addAll( deletedLocationList );
            locationDetails.put( "isDeletedFolders", true );
        }

        locationDetails.put( "historicalLocations", finalLocationList );
        return locationDetails;
    }

    /**
     * Queues are read from the DspDEArchiver singleton on every call, so each request sees the
     * queues as they are at that moment.
     */
    private void initLoadUnloadQueues()
    {
        loadQueue = DspDEArchiver.getInstance().getLoadQueue();
        unLoadQueue = DspDEArchiver.getInstance().getUnloadQueue();
        fileSearchString = null;
    }

    /**
     * Builds one LOWER(column) LIKE '%term%' clause per key, joined with AND, with each key mapped
     * through getCorrectDESortColumn. Each value is escaped, cut from its first dot onward,
     * lowercased and trimmed, so "AuditLog.gz" searches for "auditlog". Returns null for a null or
     * empty object.
     */
    private String getDEBlockEmberSearchText( JSONObject searchObj )
    {
        if (searchObj != null && searchObj.length() > 0)
        {
            ArrayList<String> searchList = new ArrayList<>();
            Iterator<String> searchKeys = searchObj.keys();
            while (searchKeys.hasNext())
            {
                String searchKey = searchKeys.next();
                String correctCol = ArchiveHelper.getCorrectDESortColumn( searchKey );
                String searchText = ((EscapeUtil.escSplCharsAsSQLForLike(searchObj.getString(searchKey)))).replaceAll("[.](.*)$", "").toLowerCase().trim();
                String text = "LOWER(" + correctCol + ") LIKE '%" + searchText + "%'";
                searchList.add( text );

                // Remembered for getCountMap. If several keys map to block_name, the last one
                // iterated wins.
                if (correctCol.equalsIgnoreCase( "block_name" ))
                {
                    fileSearchString = searchText;
                }
            }
            return String.join( " AND ", searchList );
        }
        return null;
    }

    private void putRowObject( ArrayList<HashMap<String, Object>> blocksData, JSONObject rowObj, String state )
    {
        String blockName = rowObj.optString( "block_name" ) + ((rowObj.getInt( "version" ) == 1) ? ".zip" : ".gz");
        String location = ArchiveBase.getInstance().getLocationForBlock( blockName, true );

        // Without a location, the row is dropped unless showDeletedFiles is set, in which case
        // LOCATION carries this fixed placeholder string.
        if (location == null)
        {
            if (!showDeletedFiles)
            {
                return;
            }
            location = "dsp.framework.archive.no_location";
        }

        HashMap<String, Object> blockData = new HashMap<>();

        blockData.put( "ARCHIVE_FILE_NAME", blockName );
        blockData.put( "LOCATION", location );
        blockData.put( "ARCHIVE_STATE", state );
        blockData.put( "START_TIME", rowObj.getLong( "range_from" ) );
        blockData.put( "END_TIME", rowObj.getLong( "range_to" ) );
        // A missing size is reported as 0, but a missing range_from or range_to makes getLong
        // throw and aborts the whole page.
        blockData.put( "TABLE_SIZE", rowObj.optLong( "size", 0 ) );
        blocksData.add( blockData );
    }


    /**
     * Counts load-queue names that contain the repository name as a literal, case-insensitive
     * substring and, when a term is given, also contain the term. Pattern.quote stops regex
     * characters in either string from being interpreted. A name containing two repository names
     * is counted once for each.
     */
    private int getLoadQueueSize( String repoName, String searchText )
    {
        int size = 0;
        for (String blockName : loadQueue)
        {
            boolean isExists = Pattern.compile( Pattern.quote( repoName ), Pattern.CASE_INSENSITIVE ).matcher( blockName ).find();
            if (isExists)
            {
                if (searchText != null && searchText.length() > 0)
                {
                    isExists = Pattern.compile( Pattern.quote( searchText ), Pattern.CASE_INSENSITIVE ).matcher( blockName ).find();
                    if (isExists)
                    {
                        size++;
                    }
                }
                else
                {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Same matching as getLoadQueueSize, applied to the unload queue.
     */
    private int getUnLoadQueueSize( String repoName, String searchText )
    {
        int size = 0;
        for (String blockName : unLoadQueue)
        {
            boolean isExists = Pattern.compile( Pattern.quote( repoName ), Pattern.CASE_INSENSITIVE ).matcher( blockName ).find();
            if (isExists)
            {
                if (searchText != null && searchText.length() > 0)
                {
                    isExists = Pattern.compile( Pattern.quote( searchText ), Pattern.CASE_INSENSITIVE ).matcher( blockName ).find();
                    if (isExists)
                    {
                        size++;
                    }
                }
                else
                {
                    size++;
                }
            }
        }
        return size;
    }
}
