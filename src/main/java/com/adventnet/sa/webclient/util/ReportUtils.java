/*
 * Static helpers used around report generation and scheduling. Free physical memory and JVM heap
 * are measured in whole megabytes (or gigabytes) and compared against caller-given limits.
 * TaskDetails and the report scheduling tables are read to find report IDs by criteria and to find
 * scheduled reports whose schedule time has arrived. Other helpers read the build type from a
 * properties file, size a report's newest output file, and recognize requests from a particular
 * product on the admin server.
 */
package com.adventnet.sa.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.license.ProductsAndComponents;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class ReportUtils {
    private static final Logger LOGGER = Logger.getLogger(ReportUtils.class.getName());

    /**
     * Cast to the com.sun interface to reach getFreePhysicalMemorySize, which the standard
     * interface lacks.
     */
    private static OperatingSystemMXBean bean = (OperatingSystemMXBean)
            ManagementFactory.getOperatingSystemMXBean();
    private static final String MODULENAME = "EventLogAnalyzer";

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private ReportUtils() {
        throw new AssertionError();
    }

    public static long getRamSizeinMB() {
        long ramFreeSize = bean.getFreePhysicalMemorySize() / (1024 * 1024);
        LOGGER.log(Level.INFO,"RAM Free Memory Size in MB<->{0}",ramFreeSize);
        return ramFreeSize;
    }

    public static long getRamSizeinGB() {
        // Integer division truncates, e.g. 1,600 MB free gives 1 GB.
        long ramFreeSize = bean.getFreePhysicalMemorySize() / (1024 * 1024 * 1024);
        LOGGER.log(Level.INFO,"RAM Free Memory Size in GB<->{0}",ramFreeSize);
        return ramFreeSize;
    }

    public static long getAvailableHeapinMB() {
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memBean.getHeapMemoryUsage();
        // Each figure is truncated to MB before subtracting, e.g. max 2048 and used 1536 give 512.
        long usedMemory = heap.getUsed() / (1024 * 1024);
        long maxMemory = heap.getMax() / (1024 * 1024);
        long availableHeap = maxMemory - usedMemory;
        return availableHeap;
    }

    public static long getmaxHeapinMB() {
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memBean.getHeapMemoryUsage();
        long maxMemory = heap.getMax() / (1024 * 1024);
        return maxMemory;
    }

    public static boolean isRAMMemoryAvailable(int limit) {
        long ramFreeSize = getRamSizeinMB();
        // The limit is inclusive: free memory equal to the limit passes.
        if (ramFreeSize >= limit) {
            return true;
        }
        return false;
    }

    public static boolean isServerJvmMemoryAvailable(int limit) {
        long availableHeap = getAvailableHeapinMB();
        // Percentage of the maximum heap still free, e.g. 512 * 100 / 2048 = 25, so limits up to
        // 25 pass.
        long availableHeapinPercentage = (availableHeap * 100) / getmaxHeapinMB();
        LOGGER.log(Level.INFO,"Server JVM HEAP Free Memory percentage<->{0}",availableHeapinPercentage);
        if (availableHeapinPercentage >= limit) {
            return true;
        }
        return false;
    }


    public static DataObject getTaskDetailsDO() throws DataAccessException {
        Table t = new Table("TaskDetails");
        SelectQueryImpl sql = new SelectQueryImpl(t);

        Column c2 = new Column("TaskDetails", "REPORTID");
        // Loads the whole TaskDetails table; callers filter the rows in memory.
        sql.addSelectColumn(new Column("TaskDetails", "*"));
        DataObject dao = DataAccess.get(sql);
        return dao;
    }

    /**
     * This method is to get a List of Report IDs for the specified criteria of Reports.
     *
     * @throws DataAccessException see @DataAccessException
     */
    public static List getReportIdsForCriteria(String[] criteria) throws DataAccessException {
        List reportIds = new ArrayList();
        DataObject dobj = getTaskDetailsDO();
        // Keeps rows whose REPORT_CRITERIA is any of the given values; the contains check keeps
        // each report ID once, in first-seen order.
        Iterator ditr = dobj.getRows("TaskDetails", new Criteria(new Column("TaskDetails", "REPORT_CRITERIA"), criteria, QueryConstants.IN));
        while (ditr.hasNext()) {
            Row taskRow = (Row) ditr.next();
            Long reportId = (Long) taskRow.get("REPORTID");
            if (!reportIds.contains(reportId)) {
                reportIds.add(reportId);
            }
        }
        return reportIds;
    }

    public static boolean isNumeric(String[] strarray) {
        try {
            // True only if every string parses as a long; an empty array gives true, and a null
            // element throws NumberFormatException and gives false.
            for (String str : strarray) {
                Long l = Long.parseLong(str);
            }
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static List getCurrentlyScheduledReports() {
        // Because MODULENAME is fixed to EventLogAnalyzer, the task name is always
        // SysLogReportWorkFlow.
        String taskName = MODULENAME.equals("EventLogAnalyzer") ? "SysLogReportWorkFlow" : "ReportWorkFlow";

        List list = new ArrayList();
        try {
            java.util.List ttableNames = new ArrayList();
            ttableNames.add("TaskEngine_Task");
            ttableNames.add("Scheduled_Task");
            ttableNames.add("Task_Input");
            ttableNames.add("ReportTaskInput");
            boolean[] boolArray = {false, false, false, false};

            Criteria crit = new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
            // One query across the four tables, filtered on the workflow task name.
            SelectQuery sql = QueryConstructor.get(ttableNames, boolArray, crit);
            DataObject result = DataAccess.get(sql);

            if (result.containsTable("ReportTaskInput")) {
                Iterator iter = result.getRows("ReportTaskInput");

                while (iter.hasNext()) {
                    Row reportRow = (Row) iter.next();
                    Object reportId = reportRow.get("REPORTID");

                    // A Row holding only INSTANCE_ID serves as the template that finds the
                    // matching Task_Input row in the fetched result.
                    Row taskInput = new Row("Task_Input");
                    taskInput.set("INSTANCE_ID", reportRow.get("INSTANCE_ID"));
                    taskInput = result.getRow("Task_Input", taskInput);

                    long scheduleTime = -1;
                    Timestamp tstmp = (Timestamp) taskInput.get("SCHEDULE_TIME");
                    if (tstmp != null) {
                        scheduleTime = tstmp.getTime();
                    }

                    // -1 marks a missing schedule time; only reports whose time has already passed
                    // are counted, e.g. a time one minute ago counts and one an hour ahead does
                    // not.
                    if (scheduleTime != -1 && scheduleTime <= System.currentTimeMillis()) {
                        list.add(reportId);
                        LOGGER.log(Level.INFO," HURRAHHHHHHHHHHH===" + reportId + " is currently scheduling ==");
                    }
                }
            }
        } catch (Exception ee) {
            // Any failure is printed, and the IDs collected up to that point are still returned.
            ee.printStackTrace();
        }
        return list;
    }

    public static int getCurrentlyScheduledReportsCount() {
        // Runs the full scheduled-report query on each call.
        return getCurrentlyScheduledReports().size();
    }

    public static String getBuildType() {
        // Reads build.properties from the troubleshooting folder under the server.home system
        // property.
        String buildFile = System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties";
        FileInputStream fi = null;
        Properties buildProp = new Properties();
        try {
            fi = new FileInputStream(new File(buildFile));
            buildProp.load(fi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        String buildtype = (String) buildProp.get("buildtype");
        // The buildtype value is returned with surrounding whitespace removed.
        return buildtype.trim();
    }

    public static long getlastReportSize(long reportID) {

        String location = System.getProperty("server.home") + File.separator + "server" + File.separator + "reports" + File.separator;
        long size = 0;
        // Each report's output lives in a folder named by its report ID under server/reports.
        File f = new File(location + File.separator + reportID);
        try {
            if (f.exists()) {
                File[] files = f.listFiles();
                if (files.length > 0) {
                    // newest file first
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });
                    List list = Arrays.asList(files);
                    File lastUpdatedFile = (File) list.get(0);
                    // Truncated to whole MB, so files under 1 MB report 0, the same as a missing
                    // or empty folder.
                    size = lastUpdatedFile.length() / (1024 * 1024);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }
    public static boolean isLog360Request(HttpServletRequest request){
        // True only on the admin server, when PRODUCT_NAME matches the ProductsAndComponents
        // product name ignoring case, and when the servlet path does not start with /servlet/; a
        // missing parameter makes equalsIgnoreCase return false.
        return ServerDetailsBean.getInstance().isAdminServer()
                && ProductsAndComponents.LOG360.getProductName().equalsIgnoreCase(request.getParameter("PRODUCT_NAME"))
                && !request.getServletPath().startsWith("/servlet/");
    }
}
