package com.calvodex.ela.webclient.ember.servlet.data.table.model.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.common.client.structure.ClientTableStructure;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.OperationNotSupportedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Export source of a database-backed client table, read in blocks of 5000 rows.
 * <p>
 * Subclasses narrow the rows through {@link #getDefaultCriteria} and order them through
 * {@link #getDefaultSortColumn}. The
 * columns are the exportable ones of the table's column definition; the request's selected and
 * sort columns are applied as for the on-screen table. At most EC_pdfDirect rows (20000 when
 * unset) are exported.
 */
public class BaseDBTableDataSource implements BaseTableDataSource {

    private static final Logger LOGGER = Logger.getLogger(BaseDBTableDataSource.class.getName());

    private static final int ROW_BLOCK_LIMIT = 5000;
    private static final long DEFAULT_MAX_EXPORT = 20000L;

    private final List<Map.Entry<String, String>> structure;
    private final ClinetDBTableDataAdapter emberTableAdapter;

    /**
     * The export source named by the table's EXPORT_HANDLER_CLASS property. A class with a
     * constructor taking an {@link EmberTableRequestHandler} is a database source; one taking the
     * index table request handler is built through {@link BaseIndexTableDataSource}.
     *
     * @throws OperationNotSupportedException when the table names no export class
     * @throws BaseStatusCode 7427 when the class cannot be built
     */
    public static BaseTableDataSource getDataSource(JSONObject requestJSON) throws BaseStatusCode, OperationNotSupportedException {
        EmberTableRequestHandler handler = new EmberTableRequestHandler(requestJSON, ResourceBundleMgr.getInstance().getServerLocale());
        TableUniqueIdentifier tableIdentifier = handler.getTableIdentifier();
        JSONObject tableDetails = ClientTableStructure.getTableProperties(tableIdentifier);
        String handlerClass = tableDetails.optString("EXPORT_HANDLER_CLASS", null);
        if (handlerClass == null) {
            throw new OperationNotSupportedException("Export operation not supported for table : " + (tableIdentifier == null ? null : tableIdentifier.getUniqueId()));
        }
        Class<?> sourceClass;
        try {
            sourceClass = Class.forName(handlerClass);
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.WARNING, "Export class " + handlerClass + " not found", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        if (BaseIndexTableDataSource.class.isAssignableFrom(sourceClass)) {
            return BaseIndexTableDataSource.getDataSource(requestJSON);
        }
        try {
            Constructor<?> constructor = sourceClass.getConstructor(EmberTableRequestHandler.class);
            return (BaseTableDataSource) constructor.newInstance(handler);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to build export source " + handlerClass, e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    public BaseDBTableDataSource(EmberTableRequestHandler handler) throws BaseStatusCode, JSONException {
        TableUniqueIdentifier tableIdentifier = handler.getTableIdentifier();
        this.structure = BaseIndexTableDataSource.formatStructure(ClientTableStructure.getColumnDefinition(tableIdentifier));
        JSONObject properties = ClientTableStructure.getTableProperties(tableIdentifier);
        TimeZone timeZone = (TimeZone) handler.getOptObject("TIME_ZONE", TimeZone.getDefault());
        String dateFormat = handler.getOptString("dateFormat", DateFormatUtil.getDisplayDateformat());
        emberTableAdapter = new ClinetDBTableDataAdapter(tableIdentifier, ResourceBundleMgr.getInstance().getServerLocale(), timeZone, properties.optInt("TABLE_TYPE", 1), dateFormat);
        Map<String, ArrayList<Column>> columns = handler.getAllSQLColumns();
        if (columns != null) {
            if (columns.get("original_columns") != null) {
                emberTableAdapter.addSelectColumn(columns.get("original_columns"));
            }
            if (columns.get("pseudo_columns") != null) {
                emberTableAdapter.addDummyColumns(columns.get("pseudo_columns"));
            }
        }
        emberTableAdapter.addSortColumn(handler.getSQLSortColumns());
        SortColumn sortColumn = getDefaultSortColumn(emberTableAdapter, handler);
        if (sortColumn != null) {
            emberTableAdapter.addSortColumn(sortColumn);
        }
        Criteria criteria = getDefaultCriteria(emberTableAdapter, handler);
        if (criteria != null) {
            emberTableAdapter.addCriteria(criteria);
        }
    }

    @Override
    public List<Map.Entry<String, String>> getStructure() {
        return structure;
    }

    @Override
    public TableRowExportIterator<JSONArray> iterator() {
        final long maxAllowed = getMaxExportCount();
        final long total = Math.min(emberTableAdapter.getTotalCount(), maxAllowed);
        return new TableRowExportIterator<JSONArray>() {
            private long countExported = 0;
            private boolean exhausted = false;

            @Override
            public boolean hasNext() {
                return !exhausted && countExported < total;
            }

            @Override
            public JSONArray next() {
                int limit = (int) Math.min(ROW_BLOCK_LIMIT, total - countExported);
                JSONArray rows = null;
                try {
                    rows = emberTableAdapter.page(limit, (int) countExported + 1);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to read export rows", e);
                }
                if (rows == null || rows.length() == 0) {
                    exhausted = true;
                    return new JSONArray();
                }
                countExported += rows.length();
                return rows;
            }

            @Override
            public long getCountExported() {
                return countExported;
            }

            @Override
            public long getTotalCount() {
                return total;
            }
        };
    }

    private static long getMaxExportCount() {
        try {
            Object value = ProductConfigurationManager.getProductConfiguration("EC_pdfDirect");
            return value == null ? DEFAULT_MAX_EXPORT : Long.parseLong(value.toString().trim());
        } catch (Exception e) {
            return DEFAULT_MAX_EXPORT;
        }
    }

    /** Criteria the exported rows must meet; null for all rows. */
    protected Criteria getDefaultCriteria(ClinetDBTableDataAdapter emberTableAdapter, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return null;
    }

    /** Order after the request's sort columns; null for none. */
    protected SortColumn getDefaultSortColumn(ClinetDBTableDataAdapter emberTableAdapter, EmberTableRequestHandler requestHandler) throws BaseStatusCode {
        return null;
    }
}
