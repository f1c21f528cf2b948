/*
 * Ties an ObjectListener to the DataCollector contract, but only the listener side does work: the
 * DataCollector methods return null, false or a stored field, and stopCollection always throws.
 * The working path is the four-argument doAction, which takes the inactivity period from
 * getInactivePeriodInDays and passes it, with the domain, login ID, attribute list and listener,
 * to ADHandler.getInActiveUsers.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.constants.CollectionType;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.component.adobjects.ObjectListener;
import com.calvodex.dsp.framework.component.datatable.StorageType;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This is actually for inactive users on AD
 *
 */
public class NativeCollector extends ObjectListener implements DataCollector{

    /**
     * No code in this class assigns these three fields, so the getters return whatever a subclass
     * or other code in the package sets, or null.
     */
    protected Long collectorID;
    protected String tablePrefix;
    protected String displayName;
    @Override
    public CollectionType getCollectionType() {
        return null;
    }

    @Override
    public void stopCollection() throws Exception {
        throw new Exception();
    }

    @Override
    public Long getGenerationID() {
        return null;
    }

    @Override
    public Boolean process(ArrayList<Row> dataList, JSONObject metaData) {
        return null;
    }

    @Override
    public Long getCount() {
        return null;
    }

    @Override
    public Long getStatus() {
        return null;
    }

    @Override
    public Long collect(JSONObject jsonData,AnalysisReportView report) throws Exception {
        return null;
    }

    @Override
    public JSONObject collect(JSONObject jsonData) {
        return null;
    }

    @Override
    public Long getCollectorID() {
        return collectorID;

    }

    /**
     * The table name is the same string as the table prefix.
     */
    @Override
    public String getTableName() {
        return getTablePrefix();
    }

    @Override
    public String getTablePrefix() {
        return tablePrefix;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

	@Override
	public boolean isIncrementalScan() {
		return false;
	}
	
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	}
	
	@Override
	protected void doAction(JSONObject serverObject, NativeListener listener) throws Exception {
	}
	
	/**
	 * The period handed to ADHandler is whatever getInactivePeriodInDays returns, which is 0 here.
	 */
	@Override
	protected void doAction(Long domainID, Long loginId, ArrayList attributeList, NativeListener listener) throws Exception {
		 Long time = getInactivePeriodInDays();
		 ADHandler.getInActiveUsers(domainID, loginId, time, attributeList, listener);
	}

	/**
	 * Always yields 0, so every lookup goes out with an inactivity period of zero days.
	 */
	private Long getInactivePeriodInDays() {
        Long time=0l;
		return time;
	}
	
	@Override
	public StorageType getStorageType() {
		return null;
	}
	
	@Override
	public boolean getIsTableServerBased() {
		return false;
	}
}
