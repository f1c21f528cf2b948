/*
 * Event log report model built on the framework Reports class. Construction decides whether the
 * report's JSON criteria are Windows criteria and converts that JSON into a criteria string. It
 * then sets up the fields for a summary view or a summary report and loads the resource bundle of
 * the user whose credential is on the current thread. Everything else is state that callers set
 * and read: host and app ids, time and day filters, sorting, dashboard flags, compliance URL and
 * session id.
 */
package com.calvodex.ela.server.adsreports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.Reports;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ela.server.adsreports.query.ReportsQueryBuilder;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;

import java.util.Collection;

import org.elasticsearch.search.sort.SortOrder;

public class ELAReports extends Reports<ReportsFieldConverter>
{
    /**
     * Grows only through addCriteria, which nests each addition in parentheses.
     */
    private String reportCriteria;
    private String timeFilter;
    private String dayFilter[];
    private Collection<?> hostIds;
    private Collection<?> appIds;
    protected String sortField;
    protected SortOrder sortOrder;
    private String complianceRedirectionURL;
    private boolean isDashbaordRequest;
    private boolean isEmbedDashboardReq = false;
    /**
     * Defaults to true until setWaitForUnarchive changes it.
     */
    private boolean waitForUnarchive=true;
    private ADSResourceBundle i18n;
    private boolean isWindows = false;
    private String sessionId;

    public ELAReports(Long reportId) throws Exception
    {
        super(reportId);
        init();
    }
    public ELAReports(Long reportId,Long viewTabId) throws Exception
    {
        super(reportId,viewTabId);
        init();
    }
    public ELAReports(Long reportId, String viewType) throws Exception
    {
        super(reportId, viewType);
        init();
    }

    /**
     * Every constructor runs this after super. setWindows comes first because the criteria
     * conversion is given isWindows(). A non-null viewType takes precedence over reportType, and
     * only "SUMMARY" and "summary" trigger any setup. With no credential on the thread it throws
     * NullPointerException after the criteria and fields are already set.
     */
    private void init() throws Exception
    {
        setWindows(ReportsQueryBuilder.isWindowsCriteria(jsonCriteria,
                ELAReportsUtil.isreportIDMitreReport(reportId)));
        addCriteria(" AND ", ReportsQueryBuilder.convertReportJSONToCriteria(jsonCriteria, isWindows()));

        if(viewType != null)
        {
            switch (viewType)
            {
                case "SUMMARY":
                summaryView();
                break;
            }
        }
        else
        {
            switch (reportType)
            {
                case "summary":
                    summaryReport();
            }
        }
        Credential credential = AuthUtil.getUserCredential();
        if( credential == null)
        {
            throw new NullPointerException("Credential is not set in Thread Local(AuthUtil.CredentialStack)");
        }
        this.i18n = I18N.getInstance().getBundle(credential.getUserId());
    }
    /**
     * Runs the inherited view setup, then replaces dataFields with the fields for viewTabId.
     */
    @Override
    protected void summaryView() throws Exception
    {
        super.summaryView();
        dataFields = FieldsUtil.getDataFieldsWithDataRep(viewTabId);
    }
    @Override
    protected void summaryReport() throws Exception
    {
        super.summaryReport();
        dataFields = FieldsUtil.getDataFieldsWithDataRep(viewTabId);
    }

    public String getReportCriteria()
    {
        return reportCriteria;
    }

    /**
     * Calls with a null logic or criteria are ignored, and blank existing criteria are simply
     * replaced. Otherwise the old and new parts are joined and wrapped: "a" plus " AND " and "b"
     * gives "(a AND b)", then " OR " and "c" gives "((a AND b) OR c)". The logic string is
     * inserted verbatim, so it carries its own spaces.
     */
    public void addCriteria(String logic, String criteria)
    {
        if(criteria != null && logic != null)
        {
            if(reportCriteria != null && !reportCriteria.trim().isEmpty())
            {
                reportCriteria = "("+reportCriteria + logic + criteria+")";
            }
            else
            {
                reportCriteria = criteria;
            }
        }
    }

    public void setHostIds(Collection<?> hostIds)
    {
        this.hostIds = hostIds;
    }

    public Collection<?> getHostIds()
    {
        return hostIds;
    }

    public void setAppIds(Collection<?> appIds)
    {
        this.appIds = appIds;
    }

    public Collection<?> getAppIds()
    {
        return appIds;
    }
    public String getTimeFilter()
    {
        return timeFilter;
    }
    public void setTimeFilter(String timeFilter)
    {
        this.timeFilter = timeFilter;
    }
    public String[] getDayFilter()
    {
        return dayFilter;
    }
    public void setDayFilter(String[] dayFilter)
    {
        this.dayFilter = dayFilter;
    }
    public void setComplianceRedirectionURL(String url)
    {
        complianceRedirectionURL = url;
    }
    public String getComplianceRedirectionURL()
    {
        return complianceRedirectionURL;
    }
    public void setISDashboardRequest(boolean isDashboardRequest)
    {
        isDashbaordRequest = isDashboardRequest;
    }
    public boolean getISDashboardRequest()
    {
        return isDashbaordRequest;
    }
    public void setWaitForUnarchive(boolean waitForUnarchive)
    {
        this.waitForUnarchive = waitForUnarchive;
    }
    public boolean isWaitForUnarchive()
    {
        return this.waitForUnarchive;
    }
    public void setSortValues(String sortField, SortOrder sortOrder)
    {
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }
    public String getSortField()
    {
        return this.sortField;
    }
    public SortOrder getSortOrder()
    {
        return this.sortOrder;
    }
    public boolean isWindows()
    {
        return isWindows;
    }
    public void setWindows(boolean windows)
    {
        isWindows = windows;
    }
    public void setEmbedDashboardRequest( boolean isEmbedDashboardReq)
    {
        this.isEmbedDashboardReq = isEmbedDashboardReq;
    }
    public boolean isEmbedDashboardRequest()
    {
        return isEmbedDashboardReq;
    }
    public ADSResourceBundle getI18n()
    {
        return i18n;
    }

    public void setSessionID(String sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
     * When no id has been set, "session" is stored and returned, so later calls return that same
     * value.
     */
    public String getSessionID()
    {
        if(this.sessionId == null)
        {
            this.sessionId = "session";
        }
        return sessionId;
    }


}
