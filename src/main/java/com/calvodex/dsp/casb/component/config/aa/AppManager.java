/*
 * Keeps a list of domains in the source table whose name the constructor receives, and runs a
 * review workflow that fills it. The public two-argument reviewDomains records a review id in
 * CASBDomainsReviewList and caches a short label for it. It then starts ReviewDomainsThreadJob.
 * The three-argument reviewDomains stages the domains in CASBDomainsReview with a resolved IP and
 * threat-feed reputation and categories, and moves the status from running to completed or
 * failure. addToDB copies staged rows into the source table, clears the review and restarts
 * MapDBGeneratorThreadJob, while directReview writes enriched rows straight into the source table.
 * Review ids are millisecond timestamps, and the label cache under "CasbReviewDomains" is keyed
 * "reviewId_type".
 */
package com.calvodex.dsp.casb.component.config.aa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.component.mapdb.MapDBGenerator;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.ThreatAnlyticsEnum;
import com.calvodex.dsp.casb.deploy.common.threadjob.appmanager.MapDBGeneratorThreadJob;
import com.calvodex.dsp.casb.deploy.common.threadjob.appmanager.ReviewDomainsThreadJob;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpAppManagerUtilBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreadJobBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ThreadJobManager;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppManager {

    protected static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final Long CV_ID = 600301l;
    public static final Integer BASE_REPUTATION = 60;
    /**
     * Sentinel compared with the feed's REPUTATION value; when they match, the REPUTATION column
     * is left unset rather than storing -1.
     */
    public static final Integer UNKNOWN_REPUTATION = -1;
    /**
     * Sentinel for PRIMARY_CATEGORY in the same way; its string form "-1" is also the CATEGORIES
     * value given to staged domains that carry no feed data.
     */
    public static final Integer UNKNOWN_CATEGORY = -1;
    

    /**
     * Destination of reviewed rows, the table name handed to every MapDB job this instance starts,
     * and the argument to suggestEnvDomains.
     */
    String sourceTableName = "";

    public AppManager(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    /**
     * Deletes one row per list element, matching each element against tableName's UNIQUE_ID. It
     * then regenerates the MapDB output for sourceTableName, not for tableName. An empty list
     * deletes nothing but still starts the job.
     */
    public void deleteEntry(String tableName, JSONArray list) throws Exception {
        LOGGER.info("Casb - deleteEntry - " + tableName + " - " + list);
        Criteria deleteCrit;
        for (int i = 0; i < list.length(); i++) {
            deleteCrit = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), list.get(i), 0);
            DBUtils.getPersistence().delete(deleteCrit);
        }
        // Same three job keys as addToDB and createAaAbSyncThreadJob use: target table, the
        // current time in milliseconds as version, and the caller's zuid.
        HashMap<String, String> jobInfo = new HashMap<>();
        jobInfo.put("table_name", sourceTableName);
        jobInfo.put("version", String.valueOf(System.currentTimeMillis()));
        jobInfo.put("zuid", String.valueOf(((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getCurrentZuid()));
        AdapterThreadJobBase job = ThreadJobManager.createNewJob(MapDBGeneratorThreadJob.getInstance());
        job.doJob(jobInfo);
    }

    public abstract String envDomainsCrit();

    /**
     * Returns the review id, which is the current time in milliseconds, as a string. Newlines are
     * stripped so the comma-separated input is one line. The list row and cache label are written
     * before the job starts, so the review is listed as queued at once and the job's status
     * updates have a row to change.
     */
    public String reviewDomains(String domain_ips,String type) throws Exception {
        String review_type = type;
        Long reviewId = System.currentTimeMillis();
        String domainIps = domain_ips.replace("\n","");
        HashMap<String, String> jobInfo = new HashMap<>();
        jobInfo.put("domain_Ips", domainIps);
        jobInfo.put("reviewId", reviewId.toString());
        jobInfo.put("review_type", review_type);
        jobInfo.put("zuid", String.valueOf(((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getCurrentZuid()));
        createNewDomainsReviewList(reviewId,review_type);
        createNewDomainNameToCacheList(reviewId,review_type,domainIps);
        AdapterThreadJobBase job = ThreadJobManager.createNewJob(ReviewDomainsThreadJob.getInstance());
        job.doJob(jobInfo);
        return String.valueOf(reviewId);
    }
    
    /**
     * Reads the whole map, changes it and puts it back, so two reviews saving at the same moment
     * can overwrite each other's labels.
     */
    private void createNewDomainNameToCacheList(Long reviewId, String review_type, String domainIps) {
        Map<String, String> casbReviewDomainNames = (Map<String, String>) CacheHandler.get("CasbReviewDomains");
        if(casbReviewDomainNames == null){
            casbReviewDomainNames = new HashMap();
        }
        // Labels are capped at 25 characters. A 30-character input keeps its first 22 characters
        // plus "...", giving 25, and an input of 25 or fewer characters is kept whole.
        domainIps = domainIps.length() <= 25 ? domainIps : domainIps.substring(0, 22) + "...";
        casbReviewDomainNames.put(reviewId+"_"+review_type,domainIps);
        CacheHandler.put("CasbReviewDomains", casbReviewDomainNames);
    }

    /**
     * Does a blocking DNS lookup and returns the address text. It returns "" when the host is
     * unknown, without logging, or when any other error occurs, which is logged.
     */
    private String getIPFromHost(String hostName) {

        try {
            return InetAddress.getByName(hostName).getHostAddress();
        } catch (UnknownHostException e) {
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return "";
    }

    /**
     * Status is stored as an i18n message key. A failed insert is only logged, so the caller goes
     * on and starts the job even without a list row.
     */
    private void createNewDomainsReviewList(Long reviewID,String review_type) {
        
        Row row = new Row("CASBDomainsReviewList");
        row.set("REVIEW_ID", reviewID);
        row.set("REVIEW_TYPE", review_type);
        row.set("REVIEW_STATUS", "dsp.webgateway.config.application_edit.running_in_queue");
        DataObject dObj = new WritableDataObject();
        try {
            dObj.addRow(row);
            DBUtils.getPersistence().update(dObj);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /**
     * Updates every list row with this REVIEW_ID. FAILURE_REASON is written only when reason is
     * non-null, so a null reason leaves that column as it was. Errors are logged and swallowed.
     */
    private void updateDomainsReviewListStatus(Long reviewId, String status, String reason) {
        try {
            UpdateQuery query = new UpdateQueryImpl("CASBDomainsReviewList");
            Criteria crit = new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_ID"), reviewId, 0);
            query.setCriteria(crit);
            query.setUpdateColumn("REVIEW_STATUS", status);
            if (reason != null) {
                query.setUpdateColumn("FAILURE_REASON", reason);
            }
            DBUtils.PersistenceUpdate(DBUtils.getPersistence(),query);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }


    /**
     * Any exception in the body, including the "No new domains" one, ends in the failure status
     * with the exception message as reason. The method itself never throws.
     */
    public void reviewDomains(String domain_ips, Long reviewId, String review_type) {
        LOGGER.info("Casb - reviewDomains - Start - " + sourceTableName + " - " + reviewId + " - " + domain_ips);
        try {
            updateDomainsReviewListStatus(reviewId, "dsp.webgateway.config.application_edit.running", null);
            // The literal inputs "default" and "env" are keywords, replaced by suggested domain
            // lists unless ZcpUtils.isZcp() holds; elsewhere they are treated as ordinary domain
            // text.
            if (domain_ips.equals("default") && !ZcpUtils.isZcp()) {
                domain_ips = ((AdapterCpAppManagerUtilBase) ImplSwitcher.getInstance(AdapterCpAppManagerUtilBase.class))
                        .suggestDefaultDomains(review_type);
            } else if (domain_ips.equals("env") && !ZcpUtils.isZcp()) {
                domain_ips = ((AdapterCpAppManagerUtilBase) ImplSwitcher.getInstance(AdapterCpAppManagerUtilBase.class))
                        .suggestEnvDomains(sourceTableName);
            }
            // An empty string here, including an empty suggestion list, becomes the failure reason
            // "No new domains".
            if(domain_ips.isEmpty()){
                throw new Exception("No new domains");
            }
            // Normalises then de-duplicates; for example "A.com, b.com,a.com" becomes
            // "a.com,b.com,a.com" and then the set {a.com, b.com}. Set order is not the input
            // order.
            domain_ips = domain_ips.toLowerCase().replace(" ", "");
            StringTokenizer tokens = new StringTokenizer(domain_ips, ",");
            Set<String> domains = new HashSet<String>();
            while (tokens.hasMoreTokens()) {
                domains.add(tokens.nextToken());
            }
            Criteria tempCrit;
            // All rows go into one in-memory object, written with a single add after the loop.
            // That object is also searched by SERVICE_NAME so the same name, whether raw or
            // trimmed by the feed, is staged only once per review.
            DataObject dob = new WritableDataObject();
            Iterator<Row> ite;
            for (String domain : domains) {
                JSONObject threatData = new JSONObject();
                if (domain.equals("")) {
                    continue;
                }
                Row row = new Row("CASBDomainsReview");
                row.set("REVIEW_ID", reviewId);
                row.set("SERVICE_NAME", domain);
                // Every staged raw row starts with CATEGORIES "-1" and no reputation or primary
                // category; only the feed-based row below carries those values.
                row.set("SERVICE_IP", getIPFromHost(domain));
                row.set("CATEGORIES", UNKNOWN_CATEGORY.toString());
                threatData = ((AdapterThreatFeedsBase)ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getThreatDataFor(domain);
                tempCrit = new Criteria(Column.getColumn("CASBDomainsReview", "SERVICE_NAME"), domain, 0);
                ite = dob.getRows("CASBDomainsReview", tempCrit);
                if (!ite.hasNext()) {
                    if(!threatData.getBoolean(ThreatAnlyticsEnum.IS_FOUND_DATA.name())){
                        dob.addRow(row);
                    }
                    else if(!threatData.get(ThreatAnlyticsEnum.TRIMMED_URL.name()).toString().equals(domain)){
                        dob.addRow(row);
                    }
                } else {
                    LOGGER.log(Level.INFO, "Casb - reviewDomains - Start - {0} - reviewID - {1} - skipped domain - {2}", new Object[]{sourceTableName, String.valueOf(reviewId),domain});
                }                
                // When the feed has data, a second row keyed by the trimmed URL holds the IP of
                // that URL, the reputation and categories, again skipped if that name is already
                // staged.
                if (threatData.getBoolean(ThreatAnlyticsEnum.IS_FOUND_DATA.name())) {
                    Row row1 = new Row("CASBDomainsReview");
                    row1.set("REVIEW_ID", reviewId);
                    row1.set("SERVICE_NAME", threatData.get(ThreatAnlyticsEnum.TRIMMED_URL.name()).toString());
                    row1.set("SERVICE_IP", getIPFromHost(threatData.get(ThreatAnlyticsEnum.TRIMMED_URL.name()).toString()));
                    if(threatData.getInt(ThreatAnlyticsEnum.REPUTATION.name()) != UNKNOWN_REPUTATION){
                        row1.set("REPUTATION", threatData.getInt(ThreatAnlyticsEnum.REPUTATION.name()));
                    }
                    if(threatData.getInt(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name()) != UNKNOWN_CATEGORY){
                        row1.set("PRIMARY_CATEGORY", threatData.getInt(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name()));
                    }
                    row1.set("CATEGORIES",threatData.get(ThreatAnlyticsEnum.CATEGORIES.name()).toString());
                    tempCrit = new Criteria(Column.getColumn("CASBDomainsReview", "SERVICE_NAME"), threatData.get(ThreatAnlyticsEnum.TRIMMED_URL.name()), 0);
                    ite = dob.getRows("CASBDomainsReview", tempCrit);
                    if (!ite.hasNext()) {
                        dob.addRow(row1);
                    }
                    else{
                        LOGGER.log(Level.INFO, "Casb - reviewDomains - Start - {0} - reviewID - {1} - skipped domain - threatData.get(ThreatAnlyticsEnum.TRIMMED_URL.name())- {2}", new Object[]{sourceTableName, String.valueOf(reviewId),threatData.get(ThreatAnlyticsEnum.TRIMMED_URL.name())});
                    }
                }                
            }
            // One add for the whole batch, so an exception here rolls into the catch below and no
            // completed status is written.
            DBUtils.getPersistence().add(dob);
            updateDomainsReviewListStatus(reviewId, "dsp.webgateway.config.application_edit.completed", null);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            String msg = ex.getMessage();
            msg = (String) CasbCommonUtils.defaultIfNull("", msg);
            // A database unique-key violation message is replaced by the localised
            // duplicate-entries text before it is saved as the failure reason; any other message
            // is stored as it is, and a null message becomes "".
            if (msg.contains("duplicate key value violates unique constraint")) {
                AdapterI18NBase rb = I18NUtils.getInstance();
                msg = CasbMessages.dupEntries(rb);
            }
            updateDomainsReviewListStatus(reviewId, "dsp.webgateway.config.application_edit.failure", msg);
        }
        LOGGER.info("Casb - reviewDomains - End - " + sourceTableName + " - " + reviewId + " - " + domain_ips);
    }

    // Move to main table after review
    public void addToDB(String id,String type) throws Exception {
        // Pages through the staged rows 100 at a time, with a Range start of 1, 101, 201 and so
        // on. For each page it copies the five data columns into new sourceTableName rows, deletes
        // existing rows with the same names, then adds the copies. The loop stops only after a
        // page comes back with no rows. type must match the value given when the review started,
        // or the cached label is not removed.
        LOGGER.info("Casb - addToDB - Start - " + id);
        Long reviewId = Long.parseLong(id);
        SelectQuery sq;
        boolean isFinished = false;
        int i = 1;
        while (!isFinished) {
            int index = 0;
            // Sized to the page size of 100 in the Range below, so index cannot pass the array's
            // end.
            String selectedArr[] = new String[100];
            sq = new SelectQueryImpl(Table.getTable("CASBDomainsReview"));
            sq.setCriteria(new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewId, 0));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setRange(new Range(i, 100));
            DataObject fsObj = DBUtils.getPersistence().get(sq);
            
            DataObject dob = new WritableDataObject();
            Iterator rowIterator = fsObj.getRows("CASBDomainsReview");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                selectedArr[index++] = row.get("SERVICE_NAME").toString();
                Row addRow = new Row(sourceTableName);
                addRow.set("SERVICE_NAME", row.get("SERVICE_NAME"));
                addRow.set("SERVICE_IP", row.get("SERVICE_IP"));
                addRow.set("REPUTATION", row.get("REPUTATION"));
                addRow.set("PRIMARY_CATEGORY", row.get("PRIMARY_CATEGORY"));
                addRow.set("CATEGORIES",row.get("CATEGORIES"));
                dob.addRow(addRow);
            }
            // Trims the collected names to the rows actually read on this page.
            String[] deleteArr = new String[index];
            for(int j=0;j<index;j++){
                deleteArr[j] = selectedArr[j];
            }
            // Deleting by name before adding makes a reviewed domain replace its existing entry in
            // the source table instead of sitting beside it.
            Criteria deleteCrit = new Criteria(Column.getColumn(sourceTableName, "SERVICE_NAME"), deleteArr, 8);
            DBUtils.getPersistence().delete(deleteCrit);
            DBUtils.getPersistence().add(dob);
            isFinished = fsObj.isEmpty();
            i += 100;
        }
        // Staging and list rows are removed through getPersistenceLite, unlike the reads and
        // writes above; the MapDB job starts only after they and the cache label are gone.
        Criteria deleteCrit = new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewId, 0);
        DBUtils.getPersistenceLite().delete(deleteCrit);
        deleteCrit = new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_ID"), reviewId, 0);
        DBUtils.getPersistenceLite().delete(deleteCrit);
        deleteDomainNamesFromCacheList(reviewId, type);
        HashMap<String, String> jobInfo = new HashMap<>();
        jobInfo.put("table_name", sourceTableName);
        jobInfo.put("version", String.valueOf(System.currentTimeMillis()));
        jobInfo.put("zuid", String.valueOf(((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getCurrentZuid()));
        AdapterThreadJobBase job = ThreadJobManager.createNewJob(MapDBGeneratorThreadJob.getInstance());
        job.doJob(jobInfo);
        LOGGER.info("Casb - addToDB - End - " + id);
    }

    /**
     * Does nothing when the map is absent. Removing a key that is not present leaves the map
     * unchanged, though it is still stored back.
     */
    private void deleteDomainNamesFromCacheList(Long reviewId,String type) {
        Map<String, String> casbReviewDomainNames = (Map<String, String>) CacheHandler.get("CasbReviewDomains");
        if(casbReviewDomainNames != null){
            casbReviewDomainNames.remove(reviewId+"_"+type);
            CacheHandler.put("CasbReviewDomains", casbReviewDomainNames);
        }
    }

    /**
     * Removes reviews older than 48 hours: 48 * 60 * 60 * 1000 = 172,800,000 ms, which fits in int
     * arithmetic before the Long subtraction. Because review ids are creation times in
     * milliseconds, REVIEW_ID is compared directly with that cutoff in both tables. Errors are
     * logged, not thrown.
     */
    public static void deleteOldReviewData() {
        try {
            Long deleteTime = System.currentTimeMillis() - 48 * 60 * 60 * 1000;
            LOGGER.info("Casb - deleteOldReviewData - Start :: deleteTime " + deleteTime);
            Criteria deleteCrit;
            Column reviewIdColumn = Column.getColumn("CASBDomainsReview", "REVIEW_ID");
            deleteCrit = new Criteria(reviewIdColumn, deleteTime, 7);
            DBUtils.getPersistence().delete(deleteCrit);

            reviewIdColumn = Column.getColumn("CASBDomainsReviewList", "REVIEW_ID");
            deleteCrit = new Criteria(reviewIdColumn, deleteTime, 7);
            DBUtils.getPersistence().delete(deleteCrit);
            LOGGER.info("Casb - deleteOldReviewData - End");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /**
     * Passes the review id as the string it received, where the other queries pass a Long. Every
     * matching row is loaded only to test that at least one exists.
     */
    public static Boolean isEntriesPresent(String reviewId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CASBDomainsReview"));
        sq.setCriteria(new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewId, 0));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject fsObj = DBUtils.getPersistence().get(sq);
        return !fsObj.isEmpty();
    }

    /**
     * Takes the newest timestamp encoded in the names of MapDB files under appServicesMapDb with
     * this prefix. When no such file exists, updateTime stays 0. It then generates the files at
     * once in the calling thread, using the current time as version, and returns that time.
     */
    public static Long getUpdateTime(String prefix, String sourceTableName) throws Exception {
        Long updateTime = 0l;
        Long fileUpdateTime;        
        AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
        ArrayList<String> files = fileStore.getFiles(CasbPath.appServicesMapDb, prefix);
        for (String fileName : files) {
            fileUpdateTime = AppManager.getFileTime(fileName);
            updateTime = updateTime < fileUpdateTime ? fileUpdateTime : updateTime;
        }
        if (updateTime == 0l) {
            updateTime = System.currentTimeMillis();
            MapDBGenerator runnable = new MapDBGenerator(sourceTableName, String.valueOf(updateTime));
            runnable.doTask();
        }
        return updateTime;
    }

    /**
     * Parses the part of the name between the first "_" and the next ".". For example
     * "prefix_12345.db" gives 12345. A name with no "_", or with a non-numeric part there, throws,
     * and "a_b_123.db" fails because it yields "b".
     */
    public static Long getFileTime(String fileName) throws Exception {
        String trimmedName = fileName.split("_")[1];
        Long fileUpdateTime = Long.parseLong(trimmedName.split("\\.")[0]);
        return fileUpdateTime;
    }

    /**
     * Falls back to the review id itself when there is no cached label, for example after the
     * cache was cleared, and returns "" if reading the cache throws.
     */
    public static String getReviewDomainListFromCache(String key,String reviewID) {
        try {
            Map<String, String> domainNamesList = (Map<String, String>) CacheHandler.get("CasbReviewDomains");
            if (domainNamesList == null || !domainNamesList.containsKey(key)) {
                return reviewID;
            }
            return domainNamesList.get(key);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return "";
    }

    /**
     * Lists every review of this type, sorted on REVIEW_ID with the ascending flag false. Because
     * the id is a timestamp, the same value yields the displayed time. The label comes from the
     * cache, keyed the same way createNewDomainNameToCacheList stored it.
     */
    public JSONArray showOpenReviews(String type) throws Exception {
        JSONArray returnJson = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CASBDomainsReviewList"));
        Criteria crit = new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_TYPE"), type, 0);
        sq.setCriteria(crit);
        SortColumn sortColumn = new SortColumn("CASBDomainsReviewList", "REVIEW_ID", false);
        sq.addSortColumn(sortColumn);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = DBUtils.getPersistence().get(sq);
        Iterator iter = dObj.getRows("CASBDomainsReviewList");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            JSONObject jsonObject = new JSONObject();
            String reviewID = row.get("REVIEW_ID").toString();
            jsonObject.put("reviewId", reviewID);
            String key = row.get("REVIEW_ID")+"_"+type;
            jsonObject.put("reviewApps", AppManager.getReviewDomainListFromCache(key, reviewID));
            jsonObject.put("time", CasbCommonUtils.convertToDateStr((Long) row.get("REVIEW_ID")));
            jsonObject.put("status", row.get("REVIEW_STATUS"));
            jsonObject.put("failure_reason", row.get("FAILURE_REASON"));
            returnJson.put(jsonObject);
        }
        return returnJson;
    }

    /**
     * Removes the staged rows first, then the list row for the same id; a non-numeric id throws
     * before anything is deleted.
     */
    public void deleteOpenReview(String id) throws Exception {
        Long reviewId = Long.parseLong(id);
        Criteria deleteCrit = new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewId, 0);
        DBUtils.getPersistence().delete(deleteCrit);
        deleteCrit = new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_ID"), reviewId, 0);
        DBUtils.getPersistence().delete(deleteCrit);
    }

    /**
     * Every review still in the running state is set to failure with reason "-". Reviews still
     * queued keep their status, and errors are logged, not thrown.
     */
    public static void setRunningReviewsAsFailed() {
        try {
            UpdateQuery query = new UpdateQueryImpl("CASBDomainsReviewList");
            Criteria crit = new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_STATUS"), "dsp.webgateway.config.application_edit.running", 0);
            query.setCriteria(crit);
            query.setUpdateColumn("REVIEW_STATUS", "dsp.webgateway.config.application_edit.failure");
            query.setUpdateColumn("FAILURE_REASON", "-");
            DBUtils.PersistenceUpdate(DBUtils.getPersistence(),query);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /**
     * Starts one MapDB job for each of the two service tables. The 100 ms sleep keeps their
     * version values at least that far apart.
     */
    public static void createAaAbSyncThreadJob() throws Exception {
        String[] sourceTablesList = new String[]{"CASBAuthorizedServices", "CASBBannedServices"};
        for (String tableName : sourceTablesList) {
            AdapterThreadJobBase job = ThreadJobManager.createNewJob(MapDBGeneratorThreadJob.getInstance());
            HashMap<String, String> jobInfo = new HashMap<>();
            jobInfo.put("table_name", tableName);
            jobInfo.put("version", String.valueOf(System.currentTimeMillis()));
            jobInfo.put("zuid", String.valueOf(((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getCurrentZuid()));
            job.doJob(jobInfo);
            Thread.sleep(100);
        }
    }

    //to fill domain name in main table
    public void directReview(JSONArray domain_ips) throws Exception {
        // Writes enriched rows straight into sourceTableName with no staging and no
        // de-duplication, so a name repeated in the input gives two rows. The names are first
        // removed from both the authorised and banned tables, and unlike addToDB no MapDB job is
        // started here.
        LOGGER.log(Level.INFO, "Casb - directReview - Start - {0} - {1}", new Object[]{sourceTableName, domain_ips.length()});
        DataObject dob = new WritableDataObject();
        for (int i = 0; i < domain_ips.length(); i++) {
            String domain = domain_ips.getString(i);
            Row newRow = getReviewedRow(domain);
            dob.addRow(newRow);
        }
        deleteExistingDomains(domain_ips);
        DBUtils.getPersistence().add(dob);
        LOGGER.log(Level.INFO, "Casb - directReview - end - {0} - {1}", new Object[]{sourceTableName, domain_ips.length()});

    }

    /**
     * Uses the same enrichment as the staged feed row but keyed by the domain as given. When the
     * feed finds nothing, REPUTATION, PRIMARY_CATEGORY and CATEGORIES all stay unset instead of
     * CATEGORIES being "-1".
     */
    private Row getReviewedRow(String domain) throws Exception {

        Row newRow = new Row(sourceTableName);
        newRow.set("SERVICE_NAME", domain);
        newRow.set("SERVICE_IP", getIPFromHost(domain).toString());
        JSONObject threatData = ((AdapterThreatFeedsBase)ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getThreatDataFor(domain);
        if (threatData.getBoolean(ThreatAnlyticsEnum.IS_FOUND_DATA.name())) {
            if(threatData.getInt(ThreatAnlyticsEnum.REPUTATION.name()) != UNKNOWN_REPUTATION){
                newRow.set("REPUTATION", threatData.getInt(ThreatAnlyticsEnum.REPUTATION.name()));
            }
            if(threatData.getInt(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name()) != UNKNOWN_CATEGORY){
                newRow.set("PRIMARY_CATEGORY", threatData.getInt(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name()));
            }
            newRow.set("CATEGORIES", threatData.get(ThreatAnlyticsEnum.CATEGORIES.name()).toString());
        }
        return newRow;
    }

    /**
     * Deletes the given names from both service tables whatever sourceTableName is, so adding a
     * domain to one list takes it off the other. Any non-string element makes toArray throw
     * ArrayStoreException before anything is deleted.
     */
    public void deleteExistingDomains(JSONArray domain_ips) throws Exception {
        List<Object> domainList = domain_ips.toList();
        String[] strArr = domainList.toArray(new String[0]);
        Criteria authDelCrit = new Criteria(Column.getColumn("CASBAuthorizedServices", "SERVICE_NAME"), strArr, 8);
        Criteria banDelCrit = new Criteria(Column.getColumn("CASBBannedServices", "SERVICE_NAME"), strArr, 8);
        DBUtils.getPersistence().delete(authDelCrit);
        DBUtils.getPersistence().delete(banDelCrit);
    }

  

}
