/*
 * Turns each user's rows from the UserResourceView and UserDashboardView tables into structures
 * for a dashboard page, through two static maps between the ids "1" to "6" stored in the database
 * and six graph names. getInstance fills both maps before returning the shared instance. Because
 * the constructor is private, the instance methods that read the maps run only after that.
 * getGraphListDBData converts names to stored ids, while getDashboardGraphsList reads ids back,
 * places the shown graphs in two columns and balances them.
 */
package com.adventnet.sa.webclient.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class SaHomeUtil
{
	private static boolean resourceAdded = false;
	private static final Logger LOGGER = Logger.getLogger(SaHomeUtil.class.getName());
	private static boolean reportScheduled = false;
	private static boolean isMssql = "mssql".equals(System.getProperty("DBType", "mysql"));
	private static String webProtocol = null;
	private static String fileSeperator = File.separator;
	private static SaHomeUtil util = null;
	/**
	 * Kept as exact inverses, since names are stored through one map and read back through the
	 * other.
	 */
	private static HashMap dashBoardGraphsNumStringMap = new HashMap();
	private static HashMap dashBoardGraphsStringNumMap = new HashMap();
	
	private SaHomeUtil()
	{

	}
	
	public static SaHomeUtil getInstance()
	{
		if(util == null)
			util = new SaHomeUtil();
		// Runs on every call; put overwrites the same six pairs, so repeated calls leave the maps
		// unchanged.
		setDashBoardGraphsDBMap();
		return util;
	}
	
	/**
	 * Returns the resource views of the given user, keyed by view name.
	 */
	public LinkedHashMap getGroupList(Long userId, String userType)
	{
		LinkedHashMap graphsList=new LinkedHashMap();
		HashMap cr = new HashMap();
		cr.put("USER_ID",userId);
		try
		{
			// If two rows share a VIEW_NAME, the later VIEW_ID replaces the earlier one while the
			// key keeps its first position; on failure the stack trace is printed and the entries
			// added so far are returned.
			ArrayList list = SaDBUtil.getInstance().fetchRowsAsList("UserResourceView",cr);
			for(int i=0;i<list.size();i++)
			{
				HashMap map = (HashMap)list.get(i); 
				graphsList.put(map.get("VIEW_NAME"),map.get("VIEW_ID"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return graphsList;
	}
	
	public static void setDashBoardGraphsDBMap()
	{
		dashBoardGraphsNumStringMap.put("1","All_Events");
		dashBoardGraphsNumStringMap.put("2","Important_Events");
		dashBoardGraphsNumStringMap.put("3","Security_Events");
		dashBoardGraphsNumStringMap.put("4","Alert_Events");
		dashBoardGraphsNumStringMap.put("5","Events_Category");
		dashBoardGraphsNumStringMap.put("6","Hourly_Log_Trend");
		
		dashBoardGraphsStringNumMap.put("All_Events","1");
		dashBoardGraphsStringNumMap.put("Important_Events","2");
		dashBoardGraphsStringNumMap.put("Security_Events","3");
		dashBoardGraphsStringNumMap.put("Alert_Events","4");
		dashBoardGraphsStringNumMap.put("Events_Category","5");
		dashBoardGraphsStringNumMap.put("Hourly_Log_Trend","6");
	}
	
	/**
	 * Converts a comma separated list of graph names into their comma separated numeric ids.
	 */
	public String getGraphListDBData(String graphList)
	{
		StringBuffer strBuf = new StringBuffer();
		StringTokenizer gtoken = new StringTokenizer(graphList,",");
		int count=1;
		int totalTokens =gtoken.countTokens();
		while(gtoken.hasMoreTokens())
		{
			strBuf.append(dashBoardGraphsStringNumMap.get(gtoken.nextToken()));
			// Adds a comma after each id but the last, so "All_Events,Alert_Events" gives "1,4".
			if(totalTokens!=1  && count < totalTokens)
			{
				strBuf.append(",");
			}
			count++;
		}
		return strBuf.toString();
	}
	
	/**
	 * Returns the dashboard graphs of the given user: the two column lists and the list of shown graphs.
	 */
	public ArrayList getDashboardGraphsList(Long userId)
	{
		ArrayList graphsList=new ArrayList(2);
		ArrayList gOrderList = new ArrayList();
		ArrayList colList1 = new ArrayList(6);
		ArrayList colList2 = new ArrayList(6);
		ArrayList gList = new ArrayList();
		ArrayList sortedColList = new ArrayList(6);
		HashMap cr = new HashMap();
		cr.put("USER_ID",userId);
		try
		{
			ArrayList list = SaDBUtil.getInstance().fetchRowsAsList("UserDashboardView",cr);
			// With no row for the user, the else branch supplies a fixed three-and-three layout
			// and leaves the shown list empty.
			if(list.size()!=0)
			{
				HashMap map = (HashMap)list.get(0);
				if(map!=null && map.size()>0)
				{
					String orderList = (String)map.get("VIEW_ORDER");
					String graphs = (String)map.get("VIEW_GRAPHS");
					// An empty or missing VIEW_GRAPHS means all six graphs are shown.
					if(graphs== null || graphs.equals(""))
					{
						gList.add("All_Events");
						gList.add("Important_Events");
						gList.add("Security_Events");
						gList.add("Alert_Events");
						gList.add("Events_Category");
						gList.add("Hourly_Log_Trend");
					}
					else
					{
						StringTokenizer gtoken = new StringTokenizer(graphs,",");
						while(gtoken.hasMoreTokens())
						{
							gList.add(dashBoardGraphsNumStringMap.get(gtoken.nextToken()));
						}
					}
					// VIEW_ORDER holds two columns split by a colon, each a comma separated id
					// list such as "1,3:4"; ids whose graph is not shown are dropped from the
					// columns.
					String[] colNameStr= orderList.split(":");
					int noOfCols = colNameStr.length;
					if(noOfCols!=0)
					{
						String col0Str = colNameStr[0];
						if(!col0Str.equals(""))
						{
							StringTokenizer token = new StringTokenizer(colNameStr[0],",");
							while(token.hasMoreTokens())
							{
								String fileName = token.nextToken();
								if(gList.contains(dashBoardGraphsNumStringMap.get(fileName)))
								{
									colList1.add(dashBoardGraphsNumStringMap.get(fileName));
									sortedColList.add(dashBoardGraphsNumStringMap.get(fileName));
								}
							}
						}
						if(noOfCols>1)
						{
							String col1Str = colNameStr[1];
							if(!col1Str.equals(""))
							{
								StringTokenizer token1 = new StringTokenizer(col1Str,",");
								while(token1.hasMoreTokens())
								{
									String fileName = token1.nextToken();
									if(gList.contains(dashBoardGraphsNumStringMap.get(fileName)))
									{
										colList2.add(dashBoardGraphsNumStringMap.get(fileName));
										sortedColList.add(dashBoardGraphsNumStringMap.get(fileName));
									}
								}
							}
						}
					}
					// Shown graphs that VIEW_ORDER did not place go, in shown order, to the
					// currently shorter column, with ties going to the first.
					int colSize = colList1.size()+colList2.size();
					if ( colSize < gList.size())
					{
						for (int i=0;i <gList.size();i++)
						{
							String fileName = (String)gList.get(i);
							if (!sortedColList.contains(fileName))
							{
								if (colList1.size() <= colList2.size())
								{
									colList1.add (fileName);
								}
								else
								{
									colList2.add(fileName);
								}
							}
						}
					}
					// Traced for VIEW_GRAPHS "1,2,4" and VIEW_ORDER "1,3:4": the columns start as
					// [All_Events] and [Alert_Events], and Important_Events joins the first on the
					// tie. The else loop then runs once with i = 1 and moves it across, ending
					// with [All_Events] and [Alert_Events, Important_Events].
					if ( colList1.size() < colList2.size())
					{
						for ( int i=colList1.size(); i<colList2.size(); i++)
						{
							colList1.add( (String)colList2.get(i));
							colList2.remove(i);
							if (colList1.size() == colList2.size())
							{
							}
						}
					}
					else
					{
						for ( int i=colList2.size(); i<colList1.size(); i++)
						{
							colList2.add( (String)colList1.get(i));
							colList1.remove(i);
							if (colList1.size() == colList2.size())
							{
							}
						}
					}
				}
			}
			else
			{
				colList1.add("All_Events");
				colList1.add("Important_Events");
				colList1.add("Security_Events");
				colList2.add("Alert_Events");
				colList2.add("Events_Category");
				colList2.add("Hourly_Log_Trend");
			}
			// The result is [[column1, column2], shownGraphs]; an exception caught before this
			// point leaves it empty.
			gOrderList.add(colList1);
			gOrderList.add(colList2);
			graphsList.add(gOrderList);
			graphsList.add(gList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return graphsList;
	}
}
