/*
 * Recomputes an ownership risk score for each account in RAOwnershipAccountDetails. A new run
 * first stops and waits for any walk in progress. It then refreshes entity totals from the Lucene
 * search utility and user counts from the database, and only then pages through the account table.
 * Scores depend on totalEntities, so updateGeneralStats must run before performOwnershipAnalysis.
 * The two volatile flags pass stop requests between the requesting thread and the walking thread.
 */
package com.calvodex.dsp.riskanalysis.analyzer.ownership;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.datasearch.RADataSearchLuceneUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OwnershipAnalysisHandler {

	public static final Integer LOCAL_OBJECT			=	Integer.valueOf(0);
	public static final Integer AD_OBJECT				=	Integer.valueOf(1);
	public static final Integer O365_OBJECT				=	Integer.valueOf(2);

	private static OwnershipAnalysisHandler instance=null;

	private OwnershipAnalysisHandler()
	{

	}

	public static OwnershipAnalysisHandler getInstance()
	{
		if(instance==null)
		{
			instance=new OwnershipAnalysisHandler();
		}

		return instance;
	}

	private volatile boolean isRunning=false;
	private volatile boolean isStopReceived=false;

	/**
	 * Entity totals refreshed by updateGeneralStats; totalEntities is the divisor for each owner's
	 * share in getOwnershipRiskScore.
	 */
	Long totalEntities=0L;
	Long totalEntitiesInFileServer=0L;
	Long totalEntitiesInOneDrive=0L;

	Integer totalUsers=0;
	Integer totalViolatedUsers=0;
	Integer totalUsersAvgRiskScore=0;

	/**
	 * If a walk is running, it raises the stop flag and polls every two seconds until the walk
	 * clears isRunning, so the new walk starts only after the old one ends.
	 */
	public void initiateNewOwnershipAnalysis()
	{
		if(isRunning)
		{
			isStopReceived=true;
		}
		while(isRunning)
		{
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateGeneralStats();
		performOwnershipAnalysis();
	}

	private void updateGeneralStats() {
		try {
			totalEntities = 0L;
			totalEntitiesInOneDrive = 0L;
			// Each map describes one data source: the file-server entry's count is taken as it is,
			// every other source is added into the OneDrive total, and all are summed into
			// totalEntities.
			ArrayList<HashMap<String, Long>> resultList = RADataSearchLuceneUtil.getEntitiesCount(false);
			for (HashMap<String, Long> sourceDetails : resultList) {
				Long entityCount = sourceDetails.get("ENTITY_COUNT");
				Long avgRiskScore = sourceDetails.get("AVG_RISK_SCORE");
				totalEntities =totalEntities+ entityCount;
				Integer dataSource = sourceDetails.get("DATA_SOURCE").intValue();
				if (dataSource == RAConstants.DataSource.FILE_SERVER_SHARE) {
					totalEntitiesInFileServer = entityCount;
				} else {
					totalEntitiesInOneDrive = totalEntitiesInOneDrive + entityCount;
				}
			}
			updateUsersCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateUsersCount() {
		try {
			Table baseTable = Table.getTable("RAOwnershipAccountDetails");
			SelectQuery sq=new SelectQueryImpl(baseTable);
			Criteria searchCriteria =new Criteria(Column.getColumn("RAOwnershipAccountDetails", "RISK_SCORE"),0,5);
			sq.setCriteria(searchCriteria);
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			totalViolatedUsers=QueryUtil.getCount(sq);
			
			SelectQuery sq2=new SelectQueryImpl(Table.getTable("RAOwnershipAccountDetails"));
			sq2.addSelectColumn(Column.getColumn("RAOwnershipAccountDetails", "RISK_SCORE").average());
			totalUsersAvgRiskScore=QueryUtil.getCount(sq2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void performOwnershipAnalysis() {
		isRunning=true;
		// Pages start at 1 and hold five rows sorted by ACCOUNT_ID, so the second page starts at
		// 6.
		Integer startValue=1;
		Integer noOfRecords=5;
		Table baseTable = Table.getTable("RAOwnershipAccountDetails");
		SelectQuery sq=new SelectQueryImpl(baseTable);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.addSortColumn(new SortColumn("RAOwnershipAccountDetails","ACCOUNT_ID",true));
		Range rangeObj=null;
		DataObject dataObj=null;
		Row accountRow=null;
		String accountName=null; Integer accountSource=null; Integer riskScore=null;
		Iterator iter=null;
		while(true) {
			rangeObj=new Range(startValue, noOfRecords);
			sq.setRange(rangeObj);
			int recordsCount=0;
			boolean stopped=false;
			try {
				dataObj=CommonUtil.getPersistence().get(sq);

				iter=dataObj.getRows("RAOwnershipAccountDetails");
				while(iter.hasNext())
				{
					recordsCount++;
					accountRow=(Row)iter.next();
					accountName=(String)accountRow.get("DISPLAY_NAME");
					accountSource=(Integer)accountRow.get("ACCOUNT_SOURCE");

					// A nonzero score is written to the row; a zero score removes the row from the
					// iterator and the data object, so the account leaves the table.
					riskScore=getOwnershipRiskScore(accountName,accountSource);
					if(riskScore!=0)
					{
						//updating the risk score
						accountRow.set("RISK_SCORE", riskScore);
						dataObj.updateRow(accountRow);
					}
					else
					{
						iter.remove();
						dataObj.deleteRowIgnoreFK(accountRow);
					}
					// Checked after each row and cleared here so the next run does not see it;
					// rows already handled are still saved by the update below.
					if(isStopReceived)
					{
						isStopReceived=false;
						stopped=true;
						break;
					}
				}
				CommonUtil.getPersistence().update(dataObj);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The walk ends and clears isRunning when a page yields no rows or a stop was seen; an
			// exception is only printed, and the loop goes on if some rows were read.
			if(recordsCount==0 || stopped)
			{
				isRunning=false;
				break;
			}
			startValue=startValue+noOfRecords;
		}
	}

	/**
	 * Adds a band from the owner's average file risk (below 20 gives 2, below 40 gives 6, below 60
	 * gives 15, else 30) to 0.4 of the owner's percentage of all entities, capped at 99. Example:
	 * average 45 with 200 of 1000 files gives 15 + (int)(20*0.4) = 23.
	 */
	private Integer getOwnershipRiskScore(String accountName, Integer accountSource) {
		Integer riskScore=0;

		try
		{
			HashMap<String,Long> ownerData = RADataSearchLuceneUtil.getConsolidatedOwnerDetails(accountName);
			Long filesCount=ownerData.get("TOTAL_FILES");
			Long totalRiskScore=ownerData.get("TOTAL_RISK_SCORE");
			Long avg=ownerData.get("AVG_RISK_SCORE");
			if(avg!=0)
			{
				if(avg<20)
				{
					riskScore=riskScore+2;
				}else if(avg<40)
				{
					riskScore=riskScore+6;
				}else if(avg<60)
				{
					riskScore=riskScore+15;
				}else
				{
					riskScore=riskScore+30;
				}
			}
			// Skipped when no entities are known, avoiding a division by zero.
			if(totalEntities!=0)
			{
				//users with high number of documents
				int ownerEntitiesProportion=(int)(filesCount*100/totalEntities);
				riskScore=riskScore+(int)(ownerEntitiesProportion*0.4);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(riskScore>99)
		{
			riskScore=99;
		}
		return riskScore;
	}
}
