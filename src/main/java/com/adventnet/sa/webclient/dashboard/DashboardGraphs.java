/*
 * Maps each dashboard chart to a name and supplies JFreeChart with its tooltips and click-through
 * links. Every constant returns its chart name from getgraphName. The static block runs once after
 * all constants exist and loads those names into a lookup map, which getDashGraphs hands out. The
 * base three-argument generateToolTip returns null, so each constant overrides it: most delegate
 * to the shared four-argument form that prints category[count], while LOGTREND and FIMOVERVIEW
 * build their own text. Only ALERTS and SECURITYOVERVIEW build URLs; every other category or pie
 * URL is null.
 */
package com.adventnet.sa.webclient.dashboard;

import com.adventnet.sa.webclient.util.SaDBUtil;
import com.adventnet.sa.webclient.util.SaUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;

public enum DashboardGraphs implements CategoryToolTipGenerator,
        CategoryURLGenerator, PieURLGenerator
{
    ALLEVENTS
            {
                public String getgraphName()
                {
                    return "AllEventsOverview";
                }

                // Delegates to the shared formatter; defaultImpl is passed as null and that method
                // never reads it.
                public String generateToolTip(CategoryDataset dataset, int key, int index)
                {
                    String value = this.generateToolTip(dataset, key, index,null);
                    return value;
                }
            },
    ALERTS
            {
                public String getgraphName()
                {
                    return "AlertCountOverview";
                }

                public String generateToolTip(CategoryDataset dataset, int key, int index)
                {
                    String value = this.generateToolTip(dataset, key, index,null);
                    return value;
                }
                @Override
                public String generateURL(CategoryDataset categoryDataset, int series, int category)
                {
                    // Fixed query for the alert-profile page; it ends in '&' so the parameters
                    // appended below join it directly.
                    String baseLink = "index2.do?url=alertAudit&next=showAlertProfile&completeData=true&PAGE_NUMBER=1&uniqueId=&tab=alert&applyTimeCriteria=true&";
                    StringBuilder buffer = new StringBuilder(baseLink);
                    
                    Map notifIdNameMap = null;
					try {
						// Fetches NotificationType rows with an empty filter, grouped by
						// NOTIFNAME; on any exception the trace is printed and the map stays null.
						notifIdNameMap = SaDBUtil.getInstance().fetchRowsBasedOnOtherColumn("NotificationType", new HashMap(), "NOTIFNAME");
					} catch (Exception e) {

						e.printStackTrace();
					}
					
                    // The clicked bar's column key is the notification name, used both as the
                    // lookup key and as notiConfName.
                    String seriesName = ((String)categoryDataset.getColumnKey(category));

                    Number numValue = categoryDataset.getValue(series, category);
                    // longValue drops any fraction, so a cell value of 7.9 is sent as
                    // SACountSet=7.
                    long seriesValue = numValue.longValue();
                    String notifId = null;
                    // Only the first row found for the name supplies NOTIFID; if the map is empty
                    // notifId stays null and StringBuilder writes it as the text null.
                    if (!notifIdNameMap.isEmpty())
                    {
	                    List actList = (List)notifIdNameMap.get(seriesName);
	                    if(!actList.isEmpty())
	                    {
		                    Map actMap = (Map)actList.get(0);
		                    Long actVal = (Long) actMap.get("NOTIFID");
		                    notifId = actVal.toString();
	                    }
	                }
                    String rbbName = "Severity_Table";
                    buffer.append("RBBNAME=");
                    buffer.append(rbbName);
                    buffer.append("&notiConfName=");
                    buffer.append(seriesName);
                    buffer.append("&value=");
                    buffer.append(notifId);
                    buffer.append("&SACountSet=");
                    buffer.append(seriesValue);
                    // For column Failover with value 7 and NOTIFID 12 the link ends in
                    // RBBNAME=Severity_Table&notiConfName=Failover&value=12&SACountSet=7.
                    return buffer.toString();
                }
            },
    IMPORTANTEVENTS
            {
                public String getgraphName()
                {
                    return "ImportantEventsOverview_All";
                }

                public String generateToolTip(CategoryDataset dataset, int key, int index)
                {
                    String value = this.generateToolTip(dataset, key, index,null);
                    return value;
                }
            },
    EVENTCATEGORY
            {
                public String getgraphName()
                {
                    return "EventsCategoryOverview";
                }

                public String generateToolTip(CategoryDataset dataset, int key, int index)
                {
                    String value = this.generateToolTip(dataset, key, index,null);
                    return value;
                }
            },
    SECURITYOVERVIEW
            {
                public String getgraphName()
                {
                    return "SecurityEventsOverview";
                }

                public String generateToolTip(CategoryDataset dataset, int key, int index)
                {
                    String value = this.generateToolTip(dataset, key, index,null);
                    return value;
                }
                @Override
                public String generateURL(CategoryDataset categoryDataset, int series, int category)
                 {
                	 // The group list is read once per URL and appended unchanged as
                	 // selectedGroups.
                	 String selGroups = SaUtil.getAllGroups();
                     String baseLink = "index2.do?url=sys_report&rtype=comp&COMNAME=SecurityEvents&isGroupview=true&tab=homeTab&applyTimeCriteria=true&";
                     StringBuilder buffer = new StringBuilder(baseLink);
                     String seriesName = ((String)categoryDataset.getColumnKey(category));

                     Number numValue = categoryDataset.getValue(series, category);
                     long seriesValue = numValue.longValue();
                     String rbbName = "Severity_Table";
                     try
                     {
                    	 // The column key is URL-encoded as UTF-8, so 'Logon Failure' goes out as
                    	 // Logon+Failure; every Java platform must support UTF-8, and on the
                    	 // exception the unencoded name is kept.
                    	 seriesName=URLEncoder.encode(seriesName, "utf-8");
                     }
                     catch(UnsupportedEncodingException uExp)
                	{
                		uExp.printStackTrace();
                     }
                     // The same encoded name fills series, value and selectedCompGroups, while
                     // fromDash is always true.
                     buffer.append("RBBNAME=");
                     buffer.append(rbbName);
                     buffer.append("&series=");
                     buffer.append(seriesName);
                     buffer.append("&value=");
                     buffer.append(seriesName);
                     buffer.append("&fromDash=");
                     buffer.append("true");
                     buffer.append("&selectedCompGroups=");
                     buffer.append(seriesName);
                     buffer.append("&SACountSet=");
                     buffer.append(seriesValue);
                     buffer.append("&selectedGroups=");
                     buffer.append(selGroups);
                     return buffer.toString();
                }
            },
	LOGTREND {
		public String getgraphName() {
			return "AllHourlyTrendOverview";
		}

		public String generateToolTip(CategoryDataset dataset, int key, int index) {
			// Appends hr to the column key, so key 13 with value 42 reads 13hr[42].
			String seriesName = ((String) dataset.getColumnKey(index));

			Number numValue = dataset.getValue(key, index);
			long seriesValue = numValue.longValue();
			String value = seriesName + "hr[" + seriesValue + "]";
			return value;
		}
        // Trend bars get no link.
        @Override
        public String generateURL(CategoryDataset categoryDataset, int series, int category)
        {
           return null;
        }
	},
    FIMOVERVIEW
	{
		public String getgraphName()
		{
			return "FIMEventsOverview";
		}

		public String generateToolTip(CategoryDataset dataset, int key, int index) {
			String seriesName = ((String) dataset.getColumnKey(index));

			Number numValue = dataset.getValue(key, index);
			long seriesValue = numValue.longValue();
			// Key Modified with value 5 gives Modified(5), using parentheses instead of the
			// default brackets.
			String value = seriesName + "(" + seriesValue + ")";
			return value;
		}
        @Override
        public String generateURL(CategoryDataset categoryDataset, int series, int category)
        {
           return null;
        }
	};

    /**
     * Reads the column (category) key at index and the value in row key of that column; the row
     * key itself is not shown. Column Logon with value 12 gives Logon[12], the value truncated to
     * a long. The column key must be a String or the cast fails.
     */
    public String generateToolTip(CategoryDataset dataset, int key, int index,
                                  String defaultImpl)
    {
        String seriesName = ((String)dataset.getColumnKey(index));

        Number numValue = dataset.getValue(key, index);
        long seriesValue = numValue.longValue();
        String value = seriesName + "[" + seriesValue + "]";
        return value;
    }

    /**
     * Default for constants that give no category link; null means no URL is built here.
     */
    public String generateURL(CategoryDataset dataset, int series, int category)
    {
        return null;
    }

    public String generateURL(PieDataset dataset, Comparable key,
                              int index)
    {
        return null;
    }

    /**
     * All seven constants override this, either delegating to the four-argument form or formatting
     * their own text.
     */
    public String generateToolTip(CategoryDataset dataset, int key, int index)
    {
        return null;
    }

    /**
     * Each name doubles as the constant's key in rbbvsgraph, so names must stay distinct or a
     * later constant replaces an earlier one.
     */
    public abstract String getgraphName();

    private static Map<String, DashboardGraphs> rbbvsgraph = new HashMap<String, DashboardGraphs>();

    /**
     * Enum static initialisers run after all constants are created, so values() is complete when
     * the map is filled.
     */
    static
    {
        setDashboardMap();
    }

    private static void setDashboardMap()
    {

        for (DashboardGraphs graphs : DashboardGraphs.values())
        {

            rbbvsgraph.put(graphs.getgraphName(), graphs);

        }

    }

    /**
     * Returns the shared map itself as a raw Map, so any change a caller makes affects every later
     * lookup.
     */
    public static Map getDashGraphs()
    {

        return rbbvsgraph;
    }

}
