/*
 * Reads classification data sources from RAClassifficationDataSource, and profile-to-source links
 * from RAClassDataSourceProfileMapping, through CommonUtil's persistence, turning rows into
 * FileScanSource objects. Lookups by name are cached for the life of the singleton, so a source
 * row changed after its name was first loaded is not seen again. SaveorUpdateScanResources writes
 * nothing through persistence itself. It only adds and deletes rows on the DataObject the caller
 * passes, so applying those changes is left to whoever owns that object.
 */
package com.calvodex.dsp.riskanalysis.classification.functions.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.classification.objects.FileScanSource;
import com.calvodex.dsp.riskanalysis.classification.objects.profiles.ClassificationProfile;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileScanResourceRepoImpl implements FileScanRepository {

    private static volatile FileScanRepository instance = null;
    /**
     * Maps a source name to the FileScanSource built for it by getFileScanSourceByName. Nothing in
     * this class removes entries.
     */
    private Map<String, FileScanSource> fileScanSourceMap = new HashMap<>();

    private FileScanResourceRepoImpl() {
    }

    public static FileScanRepository getInstance() {
        if (instance == null) {
            synchronized (FileScanResourceRepoImpl.class) {
                if (instance == null) {
                    instance = new FileScanResourceRepoImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Loads every source, then runs one mapping-table query per source for the pair (profile,
     * source). N sources cost N queries. Sources with no mapping keep the selected value they were
     * built with.
     */
    public List<FileScanSource> getScanSourceListsForProfile(long classProfileId) throws Exception {
        List<FileScanSource> fileScansourceLists = getScanSourceLists();
        Criteria c;

        for (FileScanSource fileScansource : fileScansourceLists) {

            c = new Criteria(Column.getColumn("RAClassDataSourceProfileMapping", "PROFILE_ID"),
                    classProfileId, 0);

            c = c.and(new Criteria(Column.getColumn("RAClassDataSourceProfileMapping", "CLASS_DATA_SOURCE_ID"),
                    fileScansource.getDatSourceId(), 0));
            DataObject dob = CommonUtil.getPersistence().get("RAClassDataSourceProfileMapping", c);
            // A single matching mapping row is enough to mark the source selected.
            if(dob.size("RAClassDataSourceProfileMapping")>0){
                fileScansource.setSelected(Boolean.TRUE);
            }
        }
        return fileScansourceLists;
    }

    /**
     * A cache hit returns the same object each time, so changes a caller makes to it, such as
     * setSelected, show up in later lookups of that name.
     */
    public FileScanSource getFileScanSourceByName(String sourceName) throws Exception {
        if (fileScanSourceMap.get(sourceName) != null) {
            return fileScanSourceMap.get(sourceName);
        } else {
            FileScanSource fileScanSource = new FileScanSource();
            Criteria c = new Criteria(Column.getColumn("RAClassifficationDataSource", "SOURCE_NAME"),
                    sourceName, 0);
            DataObject dob = CommonUtil.getPersistence().get("RAClassifficationDataSource", c);
            Row row = dob.getRow("RAClassifficationDataSource");

            fileScanSource.setDatSourceId((Long) row.get("CLASS_DATA_SOURCE_ID"));
            fileScanSource.setSourceName((String) row.get("SOURCE_NAME"));
            fileScanSource.setObject_name((String) row.get("SOURCE_DISPLAY_NAME"));
            // The entry is keyed by the requested name, which is also the value the query matched
            // on.
            fileScanSourceMap.put(sourceName, fileScanSource);
            return fileScanSource;
        }
    }

    /**
     * A null id applies no id filter, so every source row is listed.
     */
    public List<FileScanSource> getScanSourceLists() throws Exception {
        return getScanSourceLists(null);
    }

    public List<FileScanSource> getScanSourceLists(Object classProfId) throws Exception {

        List<FileScanSource> fileScansourceLists = new ArrayList<>();
        // A non-null id that is not a Long, such as an Integer 5, returns an empty list without
        // querying.
        if (classProfId != null && !(classProfId instanceof Long)) {
            return fileScansourceLists;
        }
        List<Row> rowList = getScanSourceListsRows(classProfId);
        for (Row row : rowList) {
            FileScanSource fileScanSource = new FileScanSource();
            fileScanSource.setDatSourceId((Long) row.get("CLASS_DATA_SOURCE_ID"));
            fileScanSource.setObject_name((String) row.get("SOURCE_DISPLAY_NAME"));
            fileScanSource.setSourceName((String) row.get("SOURCE_NAME"));
            fileScansourceLists.add(fileScanSource);
        }
        return fileScansourceLists;
    }

    /**
     * Returns raw rows under the same id rules as getScanSourceLists. The id is matched against
     * CLASS_DATA_SOURCE_ID.
     */
    public List<Row> getScanSourceListsRows(Object classProfId) throws Exception {

        List<Row> rowsList = new ArrayList<>();
        if (classProfId != null && !(classProfId instanceof Long)) {
            return rowsList;
        }
        // without an id, every row with a non-null id is selected
        Criteria c = new Criteria(Column.getColumn("RAClassifficationDataSource", "CLASS_DATA_SOURCE_ID"), null, 1);
        // With a Long id, the query narrows to the row whose CLASS_DATA_SOURCE_ID equals it.
        if (classProfId != null) {
            c = new Criteria(Column.getColumn("RAClassifficationDataSource", "CLASS_DATA_SOURCE_ID"), classProfId, 0);
        }
        DataObject dob = CommonUtil.getPersistence().get("RAClassifficationDataSource", c);
        Iterator<Row> iter = dob.getRows("RAClassifficationDataSource");

        while (iter.hasNext()) {
            rowsList.add(iter.next());
        }
        return rowsList;
    }

    public boolean SaveorUpdateScanResources(ClassificationProfile classificationProfile,DataObject dataObject) throws Exception {
        List<FileScanSource> fileScanSourceList=classificationProfile.getFileScansourceList();

        List<Row> rowsList=getScanSourceListsRows(classificationProfile.getProfile_id());
        for (Row row: rowsList){
            dataObject.deleteRow(row);
        }
        // Each selected source gets one mapping row linking its id to the profile id. Unselected
        // sources get none.
        for (FileScanSource fileScanSource:fileScanSourceList){
            if(fileScanSource.isSelected()){
                Row row=new Row("RAClassDataSourceProfileMapping");
                row.set("CLASS_DATA_SOURCE_ID",fileScanSource.getDatSourceId());
                row.set("PROFILE_ID",classificationProfile.getProfile_id());
                dataObject.addRow(row);
            }
        }
        // The result is always true, so exceptions are the only way failure is reported.
        return Boolean.TRUE;
    }

}
