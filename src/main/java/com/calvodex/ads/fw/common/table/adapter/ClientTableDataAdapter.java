package com.calvodex.ads.fw.common.table.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Source of the rows of one table request; the model selects columns, sorts, filters and pages
 * through it. Results are formatted in the adapter's locale, time zone and date format.
 */
public abstract class ClientTableDataAdapter {

    protected TableUniqueIdentifier tableIdentifier = null;
    protected Locale locale = null;
    protected TimeZone timeZone = null;
    protected String dateFormat = null;
    /**
     * Time range of time based tables, in milliseconds; -1 when not set.
     */
    protected long startTime = -1;
    protected long endTime = -1;

    public ClientTableDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat) throws BaseStatusCode {
        this.tableIdentifier = tableIdentifier;
        this.locale = locale;
        this.timeZone = timeZone;
        this.dateFormat = dateFormat;
    }

    public TableUniqueIdentifier getTableIdentifier() {
        return tableIdentifier;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * The number of rows the request matches, over all pages.
     */
    public abstract long getTotalCount() throws BaseStatusCode;
}
