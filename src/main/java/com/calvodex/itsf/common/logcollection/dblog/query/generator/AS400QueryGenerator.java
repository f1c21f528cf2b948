/*
 * Builds an AS400 SELECT statement from a DBQuery and a log configuration. getSelectQuery joins
 * the column list, the FROM part and the criteria text. The FROM part is a TABLE(base(...)) call
 * when the query has parameter values and falls back to table joins otherwise. Date-incrementer
 * parameters become timestamps: START_TIME comes from a stored incrementer value, seeded on first
 * use from the host's last message time, while END_TIME is the current time in the host's zone.
 * The DBQuery is only read here.
 */
package com.calvodex.itsf.common.logcollection.dblog.query.generator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.logcollection.dblog.configuration.DBLogConfiguration;
import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;
import com.calvodex.itsf.common.logcollection.dblog.mapper.DBQuery;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.LogCriteria;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.LogTableJoin;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.ParamValues;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.SelectColumn;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AS400QueryGenerator implements QueryGenerator {

    private static final Logger LOGGER = Logger.getLogger(AS400QueryGenerator.class.getName());
    /**
     * Source of every query piece: select columns, parameter values, criteria, joins and the base
     * table.
     */
    private final DBQuery dbQuery;
    private long queryLimit;

    public AS400QueryGenerator(DBQuery dbQuery) {
        this.dbQuery = dbQuery;
        this.queryLimit = 100000L;
    }

    /**
     * With parameters the result reads SELECT c1,c2 FROM TABLE(BASE( A rel 'v1' , B rel 'v2'))x
     * followed by the criteria text.
     */
    @Override
    public String getSelectQuery(DBLogConfiguration configuration) {

        StringBuilder query = new StringBuilder();

        query.append("SELECT");

        query.append(' ');

        query.append(getSelectColumnString());

        query.append(' ');

        query.append("FROM");

        query.append(' ');

        query.append(formAS400Query(configuration));

        // The x follows the FROM part with no space, so after TABLE(...) it serves as the
        // correlation name of the table result.
        query.append('x');

        query.append(' ');

        query.append(getIncrementers());

        LOGGER.info("Query Generated" + query);

        return query.toString();
    }

    //building the from part, either enclosed within TABLE() or from the table joins
    private String formAS400Query(DBLogConfiguration configuration) {

        //query built through TABLE() which can be used with query parameters
        String queryFormed = formAS400QueryWithParams(configuration);
        //for normal queries without param values
        if (queryFormed.equals("")) {
            return formAS400QueryWithoutParams();
        }
        return queryFormed;
    }

    //forming the query to be executed through TABLE()
    private String formAS400QueryWithParams(DBLogConfiguration configuration) {

        // queryString holds only the parameters, kept apart from the TABLE(base( prefix so the
        // prefix can be dropped when no parameter exists.
        StringBuilder queryString = new StringBuilder("");
        StringBuilder criteriaFormat = new StringBuilder("TABLE");

        criteriaFormat.append("(");

        criteriaFormat.append(getSelectTableString());

        criteriaFormat.append("(");

        Iterator<ParamValues> as400ParamListIterator = dbQuery.getParamValues().iterator();
        while (as400ParamListIterator.hasNext()) {

            queryString.append(getAS400ParamValues(as400ParamListIterator.next(), configuration));

            // Each parameter already starts with its own space, so items read ...'v1' ,
            // END_TIME... between them.
            if (as400ParamListIterator.hasNext()) {

                queryString.append(' ');

                queryString.append(',');

            }
        }

        //if no parameter values on select query
        if (queryString.toString().equals("")) {
            // Only reached with an empty parameter list: getAS400ParamValues always emits a
            // leading space, so even a parameter with an empty value makes queryString non-empty.
            return "";
        }

        // One closer for the base function's argument list, one for TABLE(.
        queryString.append(")");
        queryString.append(")");

        return criteriaFormat.append(queryString).toString();
    }

    //forming the query without parameters
    private String formAS400QueryWithoutParams() {

        String query;

        query = getTableJoins();

        if (query.equals("")) {
            getSelectTableString();
        }

        return query;
    }

    //builds a single "alias relation value" parameter of the TABLE() call
    private String getAS400ParamValues(ParamValues paramList, DBLogConfiguration configuration) {
        // Alias and relation go in by their string form; only the value part is quoted, by
        // getParamValue.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(' ');
        stringBuilder.append(paramList.getAlias());
        stringBuilder.append(' ');
        stringBuilder.append(paramList.getCriteriaRelation());
        stringBuilder.append(' ');
        stringBuilder.append(getParamValue(paramList, configuration));

        return stringBuilder.toString();
    }

    //using a timestamp as the value if a date incrementer is enabled for the param value
    private String getParamValue(ParamValues paramList, DBLogConfiguration configuration) {
        String paramValue = "";

        // The && keeps the type from being read unless the parameter is an incrementer; non-date
        // incrementers and plain parameters use their stored value.
        if (paramList.getIncrementer() && paramList.getIncrementerType().equals(SQLConstants.LogCollectionIncrementerType.DATE.getValue())) {
            paramValue = getTimeStamp(paramList, configuration);
        } else{
            paramValue = paramList.getValue();
        }

        // Both branches are quoted here, so getTimeStamp returns bare text, and an empty string
        // from a failed lookup goes through the same quoting.
        return StringUtil.addSingleQuotes(paramValue);
    }

    //checking the last data collection and updating the stored incrementer value with the current timestamp
    private String getTimeStamp(ParamValues paramValue, DBLogConfiguration configuration) {
        String timeStamp = "";
        // Callers append 000 to give six fractional digits, the microsecond form of a DB2
        // timestamp. Until a zone is set below, the JVM default zone is used.
        DateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");//2021-05-19-11.30.05.000
        // Only START_TIME and END_TIME get timestamps; any other alias returns the empty string.
        if (paramValue.getAlias().equals("START_TIME")) {
            try {
                long hostId = DBLogUtil.getDeviceIdFromInstrumentId(configuration.getInstrumentId());
                DataObject dataObject = ITSFDBUtil.getDataObject("HostDetails");
                Criteria criteria = new Criteria(new Column("HostDetails", "HOST_ID"), hostId, 0);
                Row row = dataObject.getRow("HostDetails", criteria);
                String timeZone = (String)row.get("TIMEZONE");
                Calendar cl = Calendar.getInstance();
                // A non-empty stored value is returned unchanged. This method writes the stored
                // value only when it is empty, so the first run is seeded from the host and later
                // runs get the saved value unless something else updates it.
                timeStamp = DBLogUtil.getParamValue(paramValue.getParamId(), configuration.getConfigurationID());
                if (StringUtil.isNullOrEmpty(timeStamp)) {
                    if (!StringUtil.isNullOrEmpty(timeZone)) {
    					// Uses the second space-separated token as a ZoneId, e.g. GMT Europe/Paris
    					// gives Europe/Paris; a single-token value throws and lands in the catch.
    					timeZone = timeZone.split(" ")[1];
    					TimeZone tz = TimeZone.getTimeZone(ZoneId.of(timeZone));
                                            dt1.setTimeZone(tz);
                                        }
                    // LAST_MSG_TIME is read as a string of epoch milliseconds; a missing row or
                    // non-numeric value also ends in the catch.
                    long lastMsgTime = Long.parseLong((String)row.get("LAST_MSG_TIME"));
                    cl.setTimeInMillis(lastMsgTime);
                    timeStamp = dt1.format(cl.getTime()) + "000";
                    LOGGER.info("the last message time is GENERATED time ->" + timeStamp);
                    cl.setTimeInMillis(System.currentTimeMillis());
                    // Saves the current time, in the same format and zone, as the next START_TIME,
                    // so the following collection starts about where this one's END_TIME is taken;
                    // DateFormat.format accepts the millisecond Long directly.
                    DBLogUtil.saveOrUpdateCurrentIncrementerValue(paramValue.getParamId(), configuration.getConfigurationID(), dt1.format(cl.getTimeInMillis()) + "000");
                }
                return timeStamp;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting timestamp for as400 query generation" + e);
                // Returns whatever timeStamp held at the failure, which can still be the empty
                // stored value rather than a fresh time.
                return timeStamp;
            }
        } else if(paramValue.getAlias().equals("END_TIME")) {
            try {
            	 long hostId = DBLogUtil.getDeviceIdFromInstrumentId(configuration.getInstrumentId());
                 Calendar cl = Calendar.getInstance();
                 // END_TIME is never stored; it is the current time, zoned like START_TIME but
                 // with the zone read through DBLogUtil.getTimeZone instead of the HostDetails
                 // row.
                 String timeZone = DBLogUtil.getTimeZone(hostId);
                 if (!StringUtil.isNullOrEmpty(timeZone)) {
				timeZone = timeZone.split(" ")[1];
				TimeZone tz = TimeZone.getTimeZone(ZoneId.of(timeZone));
				dt1.setTimeZone(tz);
                    }
                 cl.setTimeInMillis(System.currentTimeMillis());
                 timeStamp = dt1.format(cl.getTime()) + "000";

             	return timeStamp;
			} catch (Exception e) {
				// timeStamp is set only just before the return, so a failure here yields the empty
				// string.
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
        }

        return timeStamp;
    }


    /**
     * Comma-separated bare column names in list order, skipping columns whose type is open; a null
     * column list gives an empty string, which getSelectQuery still places after SELECT.
     */
    @Override
    public String getSelectColumnString() {
        StringBuilder selectColumnString = new StringBuilder("");
        ArrayList<String> selectedColumns = new ArrayList<>();
        if (dbQuery.getSelectColumns() != null) {
            Iterator<SelectColumn> iterator = dbQuery.getSelectColumns().iterator();
            while (iterator.hasNext()) {

                SelectColumn selectColumn = iterator.next();

                if (selectColumn.getType() != null && selectColumn.getType().equals("open")) {//this is to filter data collection return types
                    continue;
                }
                if (!selectColumnString.toString().equals("")) {//separator before every column but the first
                    selectColumnString.append(',');
                }
                selectColumnString.append(selectColumn.getColumn());
                selectedColumns.add(selectColumn.getQualifiedColumnName());
            }
        }
        return selectColumnString.toString();
    }

    /**
     * Collects ordinary criteria first, then GROUP BY, then ORDER BY text, whatever their order in
     * the list; a null criteria list gives the empty string.
     */
    @Override
    public String getIncrementers() {
        StringBuilder groupBy = new StringBuilder("");
        StringBuilder orderBy = new StringBuilder("");
        StringBuilder criteriaString = new StringBuilder("");

        if (dbQuery.getCriterias() != null) {

            Iterator<LogCriteria> criteriaIterator = dbQuery.getCriterias().iterator();

            if (criteriaIterator == null) {
                return "";
            }

            while (criteriaIterator.hasNext()) {
                LogCriteria logCriteria = criteriaIterator.next();


                // GROUPBY and ORDERBY entries use only the column name; their value is ignored and
                // they add no WHERE text.
                if (logCriteria.getCriteriaRelation() == SQLConstants.CriteriaRelation.GROUPBY) {
                    groupBy.append("GROUP BY");
                    groupBy.append(' ');
                    groupBy.append(logCriteria.getColumn());
                    groupBy.append(' ');
                    continue;
                }

                if (logCriteria.getCriteriaRelation() == SQLConstants.CriteriaRelation.ORDERBY) {
                    orderBy.append("ORDER BY");
                    orderBy.append(' ');
                    orderBy.append(logCriteria.getColumn());
                    orderBy.append(' ');
                    continue;
                }

                criteriaString.append("WHERE");
                criteriaString.append(getIncrementalPointer(logCriteria));
                if (criteriaIterator.hasNext()) {
                    criteriaString.append(' ');
                    criteriaString.append("AND");
                }
            }
        }
        // groupBy.append(orderBy) puts ORDER BY after GROUP BY, e.g. ...GROUP BY HOST ORDER BY TS
        // with a trailing space.
        return criteriaString.append(groupBy.append(orderBy)).toString();
    }

    //to get the comparison part of the criteria
    public String getIncrementalPointer(LogCriteria logCriteria) {
        // Yields a leading space, then column, relation and value, so it can follow WHERE
        // directly. The value is inserted raw, unlike parameter values, so it must already be
        // valid SQL text such as a quoted literal. The bare column is used, not
        // getQualifiedColumnName.
        StringBuilder criteriaString = new StringBuilder();

        String columnName = logCriteria.getColumn();
        criteriaString.append(' ');
        criteriaString.append(columnName);
        criteriaString.append(' ');
        criteriaString.append(logCriteria.getCriteriaRelation());
        criteriaString.append(' ');
        criteriaString.append(logCriteria.getValue());

        return criteriaString.toString();
    }

    /**
     * The relation constants ON and EQUALS are appended by their string form with no spaces added,
     * so any spacing must come from that form. No joins gives the empty string, which
     * formAS400QueryWithoutParams tests for.
     */
    @Override
    public String getTableJoins() {

        Iterator<LogTableJoin> iterator = dbQuery.getJoins().iterator();

        StringBuilder tableJoin = new StringBuilder();

        while (iterator.hasNext()) {

            LogTableJoin logTableJoin = iterator.next();

            tableJoin.append(logTableJoin.getLeftTable());

            tableJoin.append(' ');

            tableJoin.append(logTableJoin.getJoinType());

            tableJoin.append(' ');

            tableJoin.append(logTableJoin.getRightTable());

            tableJoin.append(SQLConstants.CriteriaRelation.ON);

            tableJoin.append(logTableJoin.getLeftColumn());

            tableJoin.append(SQLConstants.CriteriaRelation.EQUALS);

            tableJoin.append(logTableJoin.getRightTable());

        }

        return tableJoin.toString();
    }

    /**
     * Inside TABLE(...) this name is called as the function that takes the parameters.
     */
    @Override
    public String getSelectTableString() {
        return dbQuery.getBaseTable();
    }
}
