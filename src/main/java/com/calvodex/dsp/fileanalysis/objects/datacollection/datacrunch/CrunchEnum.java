/*
 * Lists the crunch jobs with their per-crunch flags and resolves each crunch's numeric ID and
 * collector dependencies from the database. Each constant's constructor looks up crunchID from its
 * DataCrunchTable pattern. Once all constants exist, the static block indexes them by crunchID and
 * adds a CollectorTypeEnum to collectorType for every CrunchMapping row. Those sets are filled
 * only during class initialization, so they reflect the table as it stood at that moment.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.objects.datacollection.CollectorTypeEnum;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.stream.Stream;

public enum CrunchEnum {
    /**
     * The flags are, in order, usesSize, dependantOnDuplicateCrunch and initiatedByScan;
     * DUPLICATE_FILES_CRUNCH, for example, sets only initiatedByScan.
     */
    JUNK_FILES_CRUNCH("DataCrunchTable:CRUNCH_ID:1", true, true, true),
    SECURITY_PERMISSION_CRUNCH("DataCrunchTable:CRUNCH_ID:3", true, false, true),
    FILE_TYPE_CRUNCH("DataCrunchTable:CRUNCH_ID:6", true, true, true),
    FILE_CREATION_CRUNCH("DataCrunchTable:CRUNCH_ID:7", true, true, true),
    DUPLICATE_FILES_CRUNCH("DataCrunchTable:CRUNCH_ID:8", false, false, true),
    ACCESS_CONTROL_CRUNCH("DataCrunchTable:CRUNCH_ID:9", false, false, true),
    SHARE_SIZE_CRUNCH("DataCrunchTable:CRUNCH_ID:10", true, false, true),
    FOLDER_SUMMARY_CRUNCH("DataCrunchTable:CRUNCH_ID:11", false, true, false);

    public final String crunchUVHPattern;
    public final long crunchID;
    public final boolean usesSize;
    public final boolean dependantOnDuplicateCrunch;
    public final boolean initiatedByScan;
    /**
     * A mutable set that is empty after construction and filled by the static block.
     */
    public final HashSet<CollectorTypeEnum> collectorType;

    static {
        // If two constants resolve to the same crunchID, the later one replaces the earlier one in
        // this map.
        HashMap<Long, CrunchEnum> crunchMap = new HashMap<>();
        for (CrunchEnum crunch : CrunchEnum.values()) {
            crunchMap.put(crunch.crunchID, crunch);
        }
        SelectQuery crunchMapQuery = new SelectQueryImpl(Table.getTable("CrunchMapping"));
        crunchMapQuery.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dObj = CommonUtil.getPersistence().get(crunchMapQuery);
            if (!dObj.isEmpty()) {
                Iterator<Row> iterator = dObj.getRows("CrunchMapping");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    long crunchID = (long) row.get("CRUNCH_ID");
                    long collectorID = (long) row.get("DEPENDENT_COLLECTION_SCHEDULE");
                    // A CRUNCH_ID with no matching constant makes get return null and throws; the
                    // catch prints the exception, and the remaining rows are not applied.
                    crunchMap.get(crunchID).collectorType.add(CollectorTypeEnum.getCollectorEnumByCollID(collectorID));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The usesSizeOnDisk argument is stored in usesSize.
     */
    CrunchEnum(String crunchUVHPattern, boolean usesSizeOnDisk, boolean dependantOnDuplicateCrunch, boolean initiatedByScan) {
        this.crunchUVHPattern = crunchUVHPattern;
        crunchID = DBObjectUtil.getUVHValues("DataCrunchTable", crunchUVHPattern);
        this.usesSize = usesSizeOnDisk;
        this.dependantOnDuplicateCrunch = dependantOnDuplicateCrunch;
        this.initiatedByScan = initiatedByScan;
        collectorType = new HashSet<>();
    }

    /**
     * Returns a new stream over all constants in declaration order.
     */
    public static Stream<CrunchEnum> stream() {
        return Stream.of(CrunchEnum.values());
    }
}
