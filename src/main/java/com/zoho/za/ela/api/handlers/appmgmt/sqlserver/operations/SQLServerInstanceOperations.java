/*
 * Keeps a SQL Server instance's audit setup on the server in step with local tables of predefined
 * event IDs, server audits, tracked columns, databases and tables, sending commands through
 * SQLServerQueryHandler. changeStatus seeds SQLServerEventidsList, runs sp_altermessage for each
 * predefined event ID and then records the flag. addColumn looks up the table's primary key,
 * checks each column and rejects duplicates. It then creates an update trigger that raises a
 * logged message with old and new values, and stores the trigger name; deleteColumn and
 * deleteTriggersForThisInstance drop those triggers again. getAllDatabases and getAllTables copy
 * the server's database and table names into local tables and remove stored names the server no
 * longer returns.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.operations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.query.SQLServerQueryHandler;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerProperties;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static and stateless apart from the two shared handles below, so callers pass an
 * instance ID, SQLServerProperties or a JSON object of connection fields on each call.
 */
public class SQLServerInstanceOperations {
        	
	//Getting Persistence Instance
	private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();

	//Getting Logger
	private static final Logger LOGGER = Logger.getLogger(SQLServerInstanceOperations.class.getName());
	
	/**
	 * Collects every EVENT_ID in SQLServerPredefinedEventids. addEventIDToTable and changeStatus
	 * both call it, so the rows seeded and the server commands sent cover the same set. On any
	 * failure the IDs gathered so far, possibly none, are returned after logging.
	 */
	public static List<Long> getPredefinedEventIDs(){
		
		List<Long> ret=new ArrayList<Long>();
		
		try {

			SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerPredefinedEventids"));

			sq.addSelectColumn(Column.getColumn("SQLServerPredefinedEventids", "*"));

			DataObject dob = PERSISTENCELITE.get(sq);

			Iterator<?> it = dob.getRows("SQLServerPredefinedEventids");

			while(it.hasNext()) {

				Row r = (Row) it.next();
				
				// Assumes the column holds a Long; a different type throws ClassCastException,
				// which the catch below turns into a partial list.
				Long eventId = (Long) r.get("EVENT_ID");

				ret.add(eventId);

			}

		}

		catch(Exception e) {

			LOGGER.log(Level.INFO,"",e);

		}
		
		return ret;
		
	}
	
	/**
	 * True as soon as any SQLServerEventidsList row exists for this SERVER_ID. A failed lookup
	 * yields false, so addEventIDToTable will then try to insert the rows again.
	 */
	public static boolean checkIfEventIdAdded(long instanceID) {
		
		boolean isInserted=false;
		
		try {

			SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerEventidsList"));

			sq.addSelectColumn(Column.getColumn("SQLServerEventidsList", "*"));

			Criteria crit = new Criteria(Column.getColumn("SQLServerEventidsList", "SERVER_ID"),instanceID,0);

			sq.setCriteria(crit);

			DataObject dob = PERSISTENCELITE.get(sq);

			if(!dob.isEmpty()) {

				isInserted=true;

			}

		}

		catch(Exception e) {

			LOGGER.log(Level.INFO,"",e);

		}
		
		return isInserted;
		
	}
	
	//Adding Event IDs to Table
	public static boolean addEventIDToTable(long instanceID) {
		
		// Any existing row counts as seeded, so an instance that already has rows gets no rows for
		// event IDs added to the predefined table later.
		boolean isAlreadyAdded=checkIfEventIdAdded(instanceID);
		
		if(isAlreadyAdded) {
			
			return true;
			
		}
		
		// Starts true so that an empty predefined list still reports success after adding an empty
		// data object.
		boolean isAdded=true;
		
		List<Long> eventIDs=getPredefinedEventIDs();

		try {

			DataObject dob = PERSISTENCELITE.constructDataObject();

			for(int i=0;i<eventIDs.size();i++) {

				Row r = new Row("SQLServerEventidsList");

				r.set("SERVER_ID",instanceID);

				r.set("EVENT_ID",eventIDs.get(i));

				// Rows start disabled; updateInTable sets IS_ENABLED once the server commands have
				// been sent.
				r.set("IS_ENABLED",false);

				dob.addRow(r);

			}

			// All rows go in one add call, so a failure inserts none of them and the method
			// returns false.
			PERSISTENCELITE.add(dob);

		}

		catch(Exception e) {

			isAdded=false;

			LOGGER.log(Level.INFO,"",e);

		}
		
		return isAdded;
		
	}
	
	//Changing Status in Table after EXEC
	public static void updateInTable(long instanceID,boolean flag,List<Long> eventID) {
		
		try {

			// Sets IS_ENABLED for the listed event IDs of this instance, then copies the same flag
			// into SQLServerDetails.IS_EVENTID_ENABLED. An exception in the first update skips the
			// second, and the error is only logged.
			Criteria crit = new Criteria(Column.getColumn("SQLServerEventidsList", "SERVER_ID"),instanceID,0);
			
			Criteria crit1=new Criteria(Column.getColumn("SQLServerEventidsList", "EVENT_ID"),eventID.toArray(new Long[eventID.size()]),8);
			
			DataBaseReqestProcessor.executeUpdateQuery("SQLServerEventidsList","IS_ENABLED",flag,crit.and(crit1),new boolean[]{true});
			
			DataBaseReqestProcessor.executeUpdateQuery("SQLServerDetails","IS_EVENTID_ENABLED",flag,new Criteria(new Column("SQLServerDetails", "SERVER_ID"),instanceID,0),new boolean[]{true});

		}
		
		catch(Exception e) {
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
	}
	
	/**
	 * Seeds the event rows, builds one sp_altermessage command per predefined ID, runs them and
	 * records the flag locally. It returns true in every case, because the results of
	 * addEventIDToTable and executeQueryList are not checked.
	 */
	public static boolean changeStatus(long instanceID,SQLServerProperties prop,boolean flag) {
		
		addEventIDToTable(instanceID);
		
		SQLServerQueryHandler queryHandler=new SQLServerQueryHandler(prop);
		
		List<String> queries=new ArrayList<String>();
		
		List<Long> predefinedEventIDList=getPredefinedEventIDs();
		
		// Suffix appended after each ID; for ID 1234 with flag true the command becomes "EXEC
		// sp_altermessage 1234,'WITH_LOG',TRUE;".
		String status=flag?",'WITH_LOG',TRUE;":",'WITH_LOG',FALSE;";
		
		for(int i=0;i<predefinedEventIDList.size();i++) {
			
			String query="EXEC sp_altermessage "+predefinedEventIDList.get(i)+status;
			
			queries.add(query);
			
		}
		
		queryHandler.executeQueryList(queries);
		
		// Runs even when the server commands fail, so the local flag can differ from the server's
		// state.
		updateInTable(instanceID,flag,predefinedEventIDList);
		
		return true;
		
	}

	
    /**
     * Returns true at once if a SQLServerAuditingDetails row already exists for the instance,
     * without contacting the server. Otherwise it creates a server audit that writes to the
     * application log and switches it on. It then creates an enabled audit specification for the
     * listed action groups. The specification refers to the audit by name, so the audit must be
     * created first.
     */
    public static boolean enableAudit(long serverid,SQLServerProperties prop) {
    	
    	boolean isEnabled=true;
    	
    	try {
    		
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerAuditingDetails"));

			sq.addSelectColumn(Column.getColumn("SQLServerAuditingDetails", "*"));

			sq.setCriteria(new Criteria(Column.getColumn("SQLServerAuditingDetails", "INSTANCE_ID"),serverid,0));

			DataObject dob = PERSISTENCELITE.get(sq);

			if(!dob.isEmpty()) {

				return true;

			}
    		
			SQLServerQueryHandler handler=new SQLServerQueryHandler(prop);
    		
    		// Random names with hyphens turned into underscores so they can serve as identifiers;
    		// "ab-cd" becomes "ab_cd".
    		String auditName=SQLServerUtils.getRandomString().replace("-", "_");
    		
    		String specName=SQLServerUtils.getRandomString().replace("-", "_");
    		
    		// QUEUE_DELAY is in milliseconds, so audit records may be buffered for up to one
    		// second before being written.
    		String auditQuery="CREATE SERVER AUDIT [$AUDIT] TO APPLICATION_LOG WITH ( QUEUE_DELAY = 1000);";
    		
    		auditQuery=auditQuery.replace("[$AUDIT]", auditName);
    		
    		String enableAudit="ALTER SERVER AUDIT [$AUDIT] WITH (STATE=ON);";
    		
    		enableAudit=enableAudit.replace("[$AUDIT]", auditName);
    		
    		String specs="CREATE SERVER AUDIT SPECIFICATION [$AUDITSPEC] FOR SERVER AUDIT [$AUDIT] ADD(FAILED_LOGIN_GROUP),ADD(SUCCESSFUL_LOGIN_GROUP),ADD(DATABASE_OBJECT_CHANGE_GROUP),ADD(DATABASE_PRINCIPAL_CHANGE_GROUP),ADD(SCHEMA_OBJECT_CHANGE_GROUP),ADD(SERVER_PRINCIPAL_CHANGE_GROUP),ADD(LOGIN_CHANGE_PASSWORD_GROUP),ADD(SERVER_STATE_CHANGE_GROUP),ADD(SCHEMA_OBJECT_ACCESS_GROUP),ADD(SERVER_ROLE_MEMBER_CHANGE_GROUP),ADD(DATABASE_ROLE_MEMBER_CHANGE_GROUP),ADD(DATABASE_CHANGE_GROUP) WITH (STATE = ON);";
    		
    		specs=specs.replace("[$AUDIT]", auditName);
    		
    		specs=specs.replace("[$AUDITSPEC]", specName);
    		
    		List<String> queries=new ArrayList<String>();
    		
    		queries.add(auditQuery);
    		
    		queries.add(enableAudit);
    		
    		queries.add(specs);
    		
    		isEnabled=handler.executeQueryList(queries);
    		
    		// The names are stored only when every command succeeded. After a failure no row is
    		// kept, so a later call generates new names, and anything created on the server in the
    		// meantime stays unrecorded.
    		if(isEnabled) {
    			
    			Row r=new Row("SQLServerAuditingDetails");
    			
    			r.set("INSTANCE_ID",serverid);
    			
    			r.set("SERVER_AUDIT_NAME",auditName);
    			
    			r.set("SERVER_AUDIT_SPECIFICATION_NAME",specName);
    			
    			r.set("IS_CREATED",true);
    			
    			DataObject dObj=PERSISTENCELITE.constructDataObject();
    			
    			dObj.addRow(r);
    			
    			PERSISTENCELITE.add(dObj);
    			
    		}
    		
    	}
    	
    	catch(Exception e) {
    		
    		LOGGER.log(Level.INFO,"",e);
    		
    		isEnabled=false;
    		
    	}
    	
    	return isEnabled;
    	
    }
    
    /**
     * Drops the audit objects whose names enableAudit stored. The specification is switched off
     * and dropped before the audit it refers to is switched off and dropped. With no stored row,
     * no command is sent and the result stays true.
     */
    public static boolean disableAudit(long serverid,SQLServerProperties prop) {
    	
    	boolean isDisabled=true;
    	
    	try {
    		
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerAuditingDetails"));

			sq.addSelectColumn(Column.getColumn("SQLServerAuditingDetails", "*"));

			Criteria crit=new Criteria(Column.getColumn("SQLServerAuditingDetails", "INSTANCE_ID"),serverid,0);
			
			sq.setCriteria(crit);

			DataObject dob = PERSISTENCELITE.get(sq);

			Iterator<?> it=dob.getRows("SQLServerAuditingDetails");
			
			if(it.hasNext()) {
				
				Row r=(Row)it.next();
				
				String auditName=(String)r.get("SERVER_AUDIT_NAME");
				
				String specName=(String)r.get("SERVER_AUDIT_SPECIFICATION_NAME");
				
				List<String> queries=new ArrayList<String>();
				
				String disableAuditSpec="ALTER SERVER AUDIT SPECIFICATION [$AUDITSPEC] WITH (STATE = OFF);";
				
				disableAuditSpec=disableAuditSpec.replace("[$AUDITSPEC]", specName);
				
				disableAuditSpec=disableAuditSpec.replace("[$AUDIT]", auditName);
				
				String disableAudit="ALTER SERVER AUDIT [$AUDIT] WITH (STATE=OFF);";
				
				disableAudit=disableAudit.replace("[$AUDIT]", auditName);
				
				String delAudit="DROP SERVER AUDIT [$AUDIT]";
				
				delAudit=delAudit.replace("[$AUDIT]", auditName);
				
				String delSpec="DROP SERVER AUDIT SPECIFICATION [$AUDITSPEC]";
				
				delSpec=delSpec.replace("[$AUDITSPEC]", specName);
				
				// Order of execution: disable spec, drop spec, disable audit, drop audit.
				queries.add(disableAuditSpec);
				
				queries.add(delSpec);
				
				queries.add(disableAudit);
				
				queries.add(delAudit);
				
				SQLServerQueryHandler handler=new SQLServerQueryHandler(prop);
				
				isDisabled=handler.executeQueryList(queries);
				
			}
			
			// The stored row is deleted whenever no exception occurred, even if executeQueryList
			// reported failure, so a failed drop leaves no local record of the names.
			PERSISTENCELITE.delete(crit);
			
    	}
    	
    	catch(Exception e) {
    		
    		LOGGER.log(Level.INFO,"",e);
    		
    		isDisabled=false;
    		
    	}
    	
    	return isDisabled;
    	
    }
    
    /**
     * Opens a connection from the AUTHENTICATION, USERNAME, PASSWORD and URL fields and runs QUERY
     * in the optional USE_DB database, returning each result row as a list of strings. On any
     * exception the list stays empty, which callers read as "nothing found".
     */
    public static List<List<String>> executeQuery(JSONObject details){
		
		List<List<String>> resp=new ArrayList<List<String>>();

		try{
			
			int auth=details.getInt("AUTHENTICATION");
			
			String username=details.optString("USERNAME", null);
			
			String password=details.optString("PASSWORD",null);
			
			String url=details.optString("URL",null);
			
			// With org.json, isNull is true both for a missing key and for JSON null, so either
			// case gives a null database.
			String database=details.isNull("USE_DB")?null:details.optString("USE_DB", null);
			
			String query=details.optString("QUERY",null);

			SQLServerQueryHandler handler=new SQLServerQueryHandler(auth,username,password,url);			

			resp = handler.executeQueryWithMultipleResults(database,query);

		}

		catch(Exception e){

			LOGGER.log(Level.INFO, "", e);

		}

		return resp;

	}
    
    /**
     * Looks up the primary key columns of TABLE_NAME in DATABASE_NAME. It writes USE_DB and QUERY
     * into the caller's own details object, which addColumn then reuses for the next queries. The
     * result's PRIMARY_KEY is the second field of the first row, the key column with the lowest
     * ordinal position, so for a composite key only that one column is returned.
     */
    public static JSONObject isPrimaryKeyPresent(JSONObject details){
    	
    	JSONObject ret=new JSONObject();
		
		try{
			
			String database=details.optString("DATABASE_NAME",null);
			
			String table=details.optString("TABLE_NAME", null);
			
			String query="SELECT KU.table_name as TABLENAME,column_name as PRIMARYKEYCOLUMN FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS TC INNER JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE AS KU ON TC.CONSTRAINT_TYPE = 'PRIMARY KEY' AND TC.CONSTRAINT_NAME = KU.CONSTRAINT_NAME AND KU.TABLE_NAME='[$TABLE]' AND KU.TABLE_SCHEMA='[$SCHEMA]' ORDER BY KU.TABLE_NAME, KU.ORDINAL_POSITION;";

			// SQLServerUtils.normalizeTableName fills the [$TABLE] and [$SCHEMA] placeholders from
			// the stored table name.
			query = SQLServerUtils.normalizeTableName(query,table);
			
			details.put("USE_DB",database);
			
			details.put("QUERY",query);
			
			List<List<String>> resp=executeQuery(details);
			
			// An empty result covers both "no primary key" and a failed query, because
			// executeQuery returns an empty list on error.
			if(resp.size()==0) {
				
				ret.put("IS_PRIMARY_KEY_PRESENT",false);
				
			}
			
			else {
				
				ret.put("IS_PRIMARY_KEY_PRESENT",true);
				
				ret.put("PRIMARY_KEY",resp.get(0).get(1));
				
			}

		}
		
		catch(Exception e){
			
			// Makes sure the flag is present even after an error, so addColumn's getBoolean on it
			// does not throw.
			try {
				
				ret.put("IS_PRIMARY_KEY_PRESENT",false);
				
			}
			
			catch(Exception e1) {
				
			}
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return ret;
		
	}
    
	/**
	 * Returns, as PK_POSITION, the ordinal position of the column named in COLUMN_NAME, which may
	 * or may not be the key column. Like isPrimaryKeyPresent, it overwrites USE_DB and QUERY in
	 * the caller's details.
	 */
	public static JSONObject getPrimaryKeyPosition(JSONObject details){

		JSONObject ret=new JSONObject();
		
		try{

			String database=details.optString("DATABASE_NAME",null);
			
			String table=details.optString("TABLE_NAME", null);
			
			String column=details.optString("COLUMN_NAME", null);

			String req = "select ORDINAL_POSITION from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='[$TABLE]' AND TABLE_SCHEMA='[$SCHEMA]' and COLUMN_NAME=N'[$COLUMN]';";
			req = SQLServerUtils.normalizeTableName(req, table);
			// Single quotes are doubled so the name stays inside the N'...' literal; O'Neil
			// becomes O''Neil. A missing COLUMN_NAME gives a NullPointerException, caught below as
			// "position not found".
			req = req.replace("[$COLUMN]", column.replace("'", "''"));

			String query=req;
			
			details.put("USE_DB",database);
			
			details.put("QUERY",query);
			
			List<List<String>> resp=executeQuery(details);
			
			if(resp.size()==0) {
				
				ret.put("IS_POSITION_FOUND",false);
				
			}
			
			else {
				
				ret.put("IS_POSITION_FOUND",true);
				
				ret.put("PK_POSITION",resp.get(0).get(0));
				
			}

		}

		catch(Exception e){
			
			try {
				
				ret.put("IS_POSITION_FOUND",false);
				
			}
			
			catch(Exception e1) {
				
			}

			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return ret;

	}
	
	/**
	 * True only if a SQLServerColumns row matches all of database, table, column and server ID. A
	 * lookup failure returns false, so addColumn goes on and creates the trigger.
	 */
	public static boolean checkIfDuplicateColumn(long instanceID,String database,String table,String column) {
		
		boolean isDuplicate=false;
		
		try {
			
			SelectQuery dup=new SelectQueryImpl(Table.getTable("SQLServerColumns"));
			
			dup.addSelectColumn(Column.getColumn("SQLServerColumns", "*"));
			
			Criteria crit1=new Criteria(Column.getColumn("SQLServerColumns","DATABASE_NAME"),database,0);
			
			Criteria crit2=new Criteria(Column.getColumn("SQLServerColumns","TABLE_NAME"),table,0);
			
			Criteria crit3=new Criteria(Column.getColumn("SQLServerColumns","COLUMN_NAME"),column,0);
			
			Criteria crit4=new Criteria(Column.getColumn("SQLServerColumns","SERVER_ID"),instanceID,0);
			
			dup.setCriteria(crit1.and(crit2.and(crit3.and(crit4))));
			
			DataObject dupo=PERSISTENCELITE.get(dup);
			
			if(!dupo.isEmpty()) {
				
				isDuplicate=true;
				
			}
		}
		
		catch(Exception e1) {
			
			LOGGER.log(Level.INFO,"",e1);
			
		}
		
		return isDuplicate;
		
	}
	
	/**
	 * Stores the tracked column together with its trigger name; deleteTriggersForColumnList later
	 * reads that name to drop the trigger.
	 */
	public static boolean addColumnToTable(long instanceID,String database,String table,String column,String triggerName) {
		
		boolean isColumnAdded=true;
		
		try {
			
			Row r=new Row("SQLServerColumns");
			
			r.set("SERVER_ID",instanceID);
			
			r.set("DATABASE_NAME",database);
			
			r.set("TABLE_NAME",table);
			
			r.set("COLUMN_NAME",column);
			
			r.set("TRIGGER_NAME",triggerName);
			
			DataObject dObj=PERSISTENCELITE.constructDataObject();
			
			dObj.addRow(r);
			
			PERSISTENCELITE.add(dObj);
			
		}
		
		catch(Exception e1) {
			
			isColumnAdded=false;
			
			LOGGER.log(Level.INFO,"",e1);
			
		}
		
		return isColumnAdded;
		
	}
	
	/**
	 * Builds a JSON message template describing the tracked column and creates an after-update
	 * trigger that raises it with logging. Returns IS_TRIGGER_ADDED plus TRIGGER_NAME on success.
	 * On an exception the returned object is empty, so addColumn's getBoolean throws and its catch
	 * reports the generic failure status.
	 */
	public static JSONObject addTriggerForColumn(JSONObject details) {
		
		JSONObject triggerDetails=new JSONObject();
		
    	try {
    		
    		int auth=details.getInt("AUTHENTICATION");
    		
    		String username=details.optString("USERNAME",null);
    		
    		String password=details.optString("PASSWORD", null);
    		
    		String database=details.optString("DATABASE_NAME", null);
    		
    		String table=details.optString("TABLE_NAME",null);
    		
    		String column=details.optString("COLUMN_NAME",null);
    		
    		String pk=details.optString("PK_NAME",null);
    		
    		String instance=details.optString("INSTANCE_NAME",null);
    		
    		// Backslashes in the instance name, as in HOST\SQLEXPRESS, become '#', giving
    		// HOST#SQLEXPRESS. The JSON message then carries no backslash, which would otherwise
    		// start an escape sequence.
    		instance=instance.replace("\\", "#");
    		
    		String url=details.optString("URL",null);
    		
    		// The four %s are raiserror format specifiers, filled in order from @old, @new,
    		// @domain and @user_name when the trigger fires.
    		String tableChanged="{\"HOSTID\":\"[$SERVERHOST_ID]\",\"APPID\":\"[$APPRESOURCE_ID]\",\"SERVERID\":\"[$SERVER_ID]\",\"INSTANCE\":\"[$INSTANCE]\",\"DATABASE\":\"[$DATABASE]\",\"TABLE\":\"[$TABLE]\",\"COLUMN\":\"[$COLUMN]\",\"OLD\":\"%s\",\"NEW\":\"%s\",\"DOMAIN\":\"%s\",\"USER\":\"%s\"}";

			tableChanged=tableChanged.replace("[$INSTANCE]",instance);

			// Quotes are doubled because the whole message is placed inside an N'...' literal in
			// the trigger body.
			tableChanged=tableChanged.replace("[$DATABASE]",database.replace("'", "''"));

			tableChanged=tableChanged.replace("[$TABLE]",table.replace("'", "''"));

			tableChanged=tableChanged.replace("[$COLUMN]",column.replace("'", "''"));
			
			tableChanged=tableChanged.replace("[$SERVER_ID]",Long.toString(details.getLong("SERVER_ID")));

			tableChanged=tableChanged.replace("[$APPRESOURCE_ID]",Long.toString(details.getLong("APPID")));

			tableChanged=tableChanged.replace("[$SERVERHOST_ID]",Long.toString(details.getLong("HOSTID")));

    		String triggerName=SQLServerUtils.getRandomString().replace("-", "_");
    		
    		String triggerTable=table;
    		
    		String triggerQuery = null;

			// When the tracked column is the primary key, inserted and deleted cannot be joined on
			// the key because its value changed. This branch therefore reads one value from each,
			// and a multi-row update reports only one pair. The other branch joins inserted and
			// deleted on the key and walks them with a cursor, raising one message for each row
			// whose value changed.
			if(pk.equalsIgnoreCase(column)){

				triggerQuery = "create trigger [$TRIGGER_NAME] on [$TRIGGER_TABLE] after update as if (update([[$TRIGGER_COLUMN]])) declare @domain varchar(100);"+
						"declare @user_name varchar(100);"+
						"declare @old varchar(100);"+
						"declare @new varchar(100);"+
						"declare @sid varbinary(100);"+
						"declare @user varchar(100);"+
						"select @user = suser_sname();"+
						"select @domain = SUBSTRING(@user,0,CHARINDEX('\\\\',@user));"+
						"select @user_name = SUBSTRING(@user,charindex('\\\\',@user)+1,len(@user)+1);"+
						"select @new = rtrim([[$PRIMARY_KEY]]) from inserted;"+
						"select @old = rtrim([[$PRIMARY_KEY]]) from deleted;"+
						"if(@new != @old) raiserror(N'[$TABLE_CHANGED]',10,1,@old,@new,@domain,@user_name) with log;";

				triggerQuery = triggerQuery.replace("[$TRIGGER_NAME]",triggerName);

			}

			else{

				triggerQuery = "create trigger [$TRIGGER_NAME] on [$TRIGGER_TABLE] after update as if (update([[$TRIGGER_COLUMN]])) "+
						"declare @setid cursor; "+
						"declare @domain varchar(100);"+
						"declare @user_name varchar(100);"+
						"declare @old varchar(100);"+
						"declare @new varchar(100);"+
						"declare @getid cursor;"+
						"declare @sid varbinary(100);"+
						"declare @user varchar(100);"+
						"select @user = suser_sname();"+
						"select @domain = SUBSTRING(@user,0,CHARINDEX('\\\\\\\\',@user));"+
						"select @user_name = SUBSTRING(@user,charindex('\\\\\\\\',@user)+1,len(@user)+1);"+
						"set @getid = cursor for select inserted.[[$TRIGGER_COLUMN]],deleted.[[$TRIGGER_COLUMN]] from inserted join deleted on inserted.[[$PRIMARY_KEY]]=deleted.[[$PRIMARY_KEY]] "+
						"open @getid fetch next from @getid into @new,@old "+
						"while @@fetch_status = 0 begin if(@new != @old)begin raiserror(N'[$TABLE_CHANGED]',10,1,@old,@new,@domain,@user_name) with log;end fetch next from @getid into @new,@old end";

				triggerQuery = triggerQuery.replace("[$TRIGGER_NAME]",triggerName);

			}

			// The table name is used as stored, already in bracketed [schema].[name] form as
			// getAllTables saves it.
			triggerQuery = triggerQuery.replace("[$TRIGGER_TABLE]",triggerTable);

			// The template writes [[$TRIGGER_COLUMN]], so replacing the inner token leaves one
			// bracket pair around the escaped name; column a]b becomes [a]]b].
			triggerQuery = triggerQuery.replace("[$TRIGGER_COLUMN]",escapeBracketedIdentifier(column));

			triggerQuery = triggerQuery.replace("[$PRIMARY_KEY]",escapeBracketedIdentifier(pk));

			// Done after the identifier replacements, so placeholder-like text inside the
			// database, table or column names carried by the message is not substituted again.
			triggerQuery = triggerQuery.replace("[$TABLE_CHANGED]",tableChanged);
    		
    		SQLServerQueryHandler handler=new SQLServerQueryHandler(auth,username,password,url);
    		
    		// The trigger is created in the column's own database, because the table name carries
    		// only schema and table.
    		boolean isTriggerAdded=handler.executeQueryWithNoResult(database,triggerQuery);

			if(!isTriggerAdded){

				triggerDetails.put("IS_TRIGGER_ADDED",false);

			}

			else{

				triggerDetails.put("IS_TRIGGER_ADDED",true);

				// The generated name is returned so the caller can store it and later drop the
				// trigger.
				triggerDetails.put("TRIGGER_NAME",triggerName);

			}

    	}
    	
    	catch(Exception e) {
    		
    		LOGGER.log(Level.INFO,"",e);
    		
    	}
    	
    	return triggerDetails;
    	
    }
    
	/**
	 * Doubles each ']' so the name can sit between square brackets as a delimited identifier.
	 */
	private static String escapeBracketedIdentifier(String name) {
		
		return name.replace("]", "]]");
		
	}
	
	/**
	 * Resolves the database and table names from their IDs, requires a primary key, then handles
	 * each listed column in turn. Each column goes through a position lookup, a duplicate check,
	 * trigger creation and storing the row. The first failing step returns its own status code,
	 * and columns handled before it keep their triggers and stored rows. Status 0 is returned only
	 * when every column succeeds.
	 */
	public static BaseStatusCode addColumn(JSONObject sqlConfig) {

		BaseStatusCode bs=null;
		
		JSONObject details=SQLServerUtils.getDetailsOfAnInstance(sqlConfig);

		try{
			
			long databaseID=sqlConfig.getLong("DATABASE_ID");
			
			String database=(String)SQLServerUtils.getName("SQLServerDatabases","DATABASE_NAME","DATABASE_ID", databaseID);
			
			long tableID=sqlConfig.getLong("TABLE_ID");
			
			String table=(String)SQLServerUtils.getName("SQLServerTables","TABLE_NAME","TABLE_ID", tableID);
			
			JSONArray columns=sqlConfig.getJSONArray("COLUMNS");
			
			details.put("DATABASE_NAME",database);
			
			details.put("TABLE_NAME",table);
			
			JSONObject pkJSON=isPrimaryKeyPresent(details);
			
			boolean isPrimaryKeyPresent=pkJSON.getBoolean("IS_PRIMARY_KEY_PRESENT");
			
			if(!isPrimaryKeyPresent) {
				
				return BaseStatusCode.getBaseStatusCode(463);
				
			}
			
			String pk=pkJSON.optString("PRIMARY_KEY",null);
			
			details.put("PK_NAME",pk);
			
			for(int i=0;i<columns.length();i++) {
				
				details.put("COLUMN_NAME",columns.optString(i,null));
				
				JSONObject pkPositionJSON=getPrimaryKeyPosition(details);
				
				boolean isPositionFound=pkPositionJSON.getBoolean("IS_POSITION_FOUND");
				
				if(!isPositionFound) {
					
					return BaseStatusCode.getBaseStatusCode(464);
					
				}
				
				details.put("PK_POSITION",pkPositionJSON.optString("PK_POSITION",null));
				
				// INSTANCE_ID is read as a string and parsed, so a non-numeric value throws and is
				// reported by the catch below.
				boolean isDuplicate=checkIfDuplicateColumn(Long.parseLong(sqlConfig.getString("INSTANCE_ID")),database,table,columns.optString(i,null));
				
				if(isDuplicate) {
					
					return BaseStatusCode.getBaseStatusCode(7938);
					
				}
				
				JSONObject triggerDetails=addTriggerForColumn(details);
				
				boolean isTriggerCreated=triggerDetails.getBoolean("IS_TRIGGER_ADDED");
				
				if(!isTriggerCreated) {
					
					return BaseStatusCode.getBaseStatusCode(465);
					
				}
				
				String triggerName=triggerDetails.optString("TRIGGER_NAME",null);
				
				// Overwritten on each pass, so after the loop sqlConfig holds the trigger name of
				// the last column.
				sqlConfig.put("TRIGGER_NAME",triggerName);
				
				boolean isColumnAdded=addColumnToTable(Long.parseLong(sqlConfig.getString("INSTANCE_ID")),database,table,columns.optString(i,null),triggerName);
				
				if(!isColumnAdded) {
					
					return BaseStatusCode.getBaseStatusCode(466);
					
				}
				
			}
			
			bs=BaseStatusCode.getBaseStatusCode(0);

		}

		catch(Exception e){

			LOGGER.log(Level.INFO,"",e);

			bs=BaseStatusCode.getBaseStatusCode(7429);

		}
		
		return bs;

	}

    
    /**
     * Drops one stored trigger, qualified by the schema that SQLServerUtils.getSchemaName takes
     * from the stored table name. It first looks the trigger up in sys.triggers and returns true
     * if it is absent, so a trigger already removed on the server does not block deleting the
     * column. Any exception returns false.
     */
    public static boolean deleteTriggers(JSONObject deleteDetails) {
    	
    	boolean isDeleted=false;
    	
    	try {
    		
    		int auth=deleteDetails.getInt("AUTHENTICATION");
    		
    		String username=deleteDetails.optString("USERNAME",null);
    		
    		String password=deleteDetails.optString("PASSWORD", null);
    		
    		String database=deleteDetails.optString("DATABASE_NAME", null);
    		
    		String triggerName=deleteDetails.optString("TRIGGER_NAME", null);

			String table=deleteDetails.optString("TABLE_NAME", null);

			String schemaname = SQLServerUtils.getSchemaName(table);

			String query;

			// Without a schema the trigger name is used unqualified; otherwise schema and name are
			// each bracketed.
			if (schemaname.length() == 0){
				query = " DROP TRIGGER "+triggerName+";";
			}

			else{

				query = " DROP TRIGGER [" + schemaname + "].["+triggerName+"]";

				query = query + ";";
			}
    		
    		String url=deleteDetails.optString("URL",null);
    		
    		SQLServerQueryHandler handler=new SQLServerQueryHandler(auth,username,password,url);
    		
    		List<List<String>> isTriggerPresent=handler.executeQueryWithMultipleResults(database,"SELECT * FROM sys.triggers WHERE name='[$TRIGGER_NAME]'".replace("[$TRIGGER_NAME]",triggerName));
    		
    		if(isTriggerPresent.size()==0) {
    			
    			return true;
    			
    		}
    		
    		isDeleted=handler.executeQueryWithNoResult(database,query);
    		
    	}
    	
    	catch(Exception e) {
    		
    		LOGGER.log(Level.INFO,"",e);
    		
    	}
    	
    	return isDeleted;
    	
    }
	
	/**
	 * For each stored column row, loads the connection details of its SERVER_ID and drops its
	 * trigger. The first failed drop returns false and leaves later triggers in place. The column
	 * rows themselves are not removed here; deleteColumn does that afterwards.
	 */
	public static boolean deleteTriggersForColumnList(List<Long> columnID){
		
		boolean isDeleted=true;
		
		try {
			
			SelectQuery sq=new SelectQueryImpl(Table.getTable("SQLServerColumns"));
			
			sq.addSelectColumn(Column.getColumn("SQLServerColumns", "*"));
			
			Criteria crit=new Criteria(Column.getColumn("SQLServerColumns","COLUMN_ID"),columnID.toArray(new Long[columnID.size()]),8);
			
			sq.setCriteria(crit);
			
			DataObject dob=PERSISTENCELITE.get(sq);
			
			Iterator<?> it=dob.getRows("SQLServerColumns");
			
			while(it.hasNext()) {
				
				Row r=(Row)it.next();
				
				String database=(String)r.get("DATABASE_NAME");
				
				String table=(String)r.get("TABLE_NAME");
				
				String trigger=(String)r.get("TRIGGER_NAME");
				
				Long instanceID=(Long)r.get("SERVER_ID");
				
				JSONObject deleteDetails=new JSONObject();
				
				JSONObject details=new JSONObject();
				
				details.put("INSTANCE_ID",instanceID);
				
				deleteDetails=SQLServerUtils.getDetailsOfAnInstance(details);
				
				deleteDetails.put("DATABASE_NAME",database);
				
				deleteDetails.put("TRIGGER_NAME",trigger);

				deleteDetails.put("TABLE_NAME",table);
				
				boolean isTriggerDeleted=deleteTriggers(deleteDetails);
				
				if(!isTriggerDeleted) {
					
					return false;
					
				}
				
			}
			
		}
		
		catch(Exception e) {
			
			LOGGER.log(Level.INFO,"",e);
			
			isDeleted=false;
			
		}
		
		return isDeleted;
		
	}

	
	/**
	 * Removes all listed column rows in one delete query; an exception returns false.
	 */
	public static boolean deleteColumnsFromTable(List<Long> columnID) {
		
		boolean isDeleted=true;
		
		try {
			
			DeleteQuery dq=new DeleteQueryImpl("SQLServerColumns");
			
			Criteria crit=new Criteria(Column.getColumn("SQLServerColumns", "COLUMN_ID"),columnID.toArray(new Long[columnID.size()]),8);
			
			dq.setCriteria(crit);
			
			PERSISTENCELITE.delete(dq);
			
		}
		
		catch(Exception e) {
			
			isDeleted=false;
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return isDeleted;
		
	}
	
	/**
	 * Triggers are dropped before the rows holding their names are deleted. If a drop fails, the
	 * rows remain and the deletion can be retried.
	 */
	public static BaseStatusCode deleteColumn(JSONObject details) {
		
		BaseStatusCode bs=null;
		
		try {

			JSONArray columnIDString=details.getJSONArray("COLUMN_ID");
			
			List<Long> columnID=new ArrayList<Long>();
			
			for(int i=0;i<columnIDString.length();i++) {
				
				columnID.add(columnIDString.getLong(i));
				
			}
			
			boolean areTriggersDeleted=deleteTriggersForColumnList(columnID);
			
			if(!areTriggersDeleted) {
				
				return BaseStatusCode.getBaseStatusCode(468);
				
			}
			
			boolean isColumnDeleted=deleteColumnsFromTable(columnID);
			
			if(!isColumnDeleted) {
				
				return BaseStatusCode.getBaseStatusCode(7429);
				
			}

			bs=BaseStatusCode.getBaseStatusCode(0);
			
		}
		
		catch(Exception e) {
			
			LOGGER.log(Level.INFO,"",e);

			bs=BaseStatusCode.getBaseStatusCode(7429);
			
		}
		
		return bs;
		
	}
	
	/**
	 * Collects one string field from each object in the array, or null where the field is missing.
	 * An element that is not an object throws, and the list gathered up to that point is returned.
	 */
	public static List<String> returnListFromJSONOArray(JSONArray inp,String key) {
		
		List<String> ret=new ArrayList<String>();
		
		try {
			
			for(int i=0;i<inp.length();i++) {
				
				ret.add(inp.getJSONObject(i).optString(key,null));
				
			}
			
		}
		
		catch(Exception e) {
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return ret;
		
	}
	
	/**
	 * Lists the server's databases in state 0, leaving out master, tempdb, model and msdb. Known
	 * names are removed from the stored list and their tables refreshed. New names are inserted
	 * and their tables fetched. Names left in the stored list are no longer on the server and are
	 * deleted. The IDs of the new databases are passed with SQLServerUtils.getQuerys' ID to
	 * addLastPointerForDatabase.
	 */
	public static BaseStatusCode getAllDatabases(JSONObject request){
		
		BaseStatusCode bs=null;
		
		long serverid=-1;
		
		try {
			
			JSONObject details=SQLServerUtils.getDetailsOfAnInstance(request);
			
			int authenticationType = details.getInt("AUTHENTICATION");

			String userName = details.optString("USERNAME",null);

			String password = details.optString("PASSWORD",null);

			String url= details.optString("URL",null);
			
			String query = "SELECT name FROM sys.databases WHERE name NOT IN ('master','tempdb','model','msdb') AND state=0;";

			SQLServerQueryHandler handler=new SQLServerQueryHandler(authenticationType,userName,password,url);

			List<List<String>> res=handler.executeQueryWithMultipleResults(null,query);

			serverid = details.getLong("SERVER_ID");

			List<String> databasesList = returnListFromJSONOArray(SQLServerUtils.getDatabases(serverid),"DATABASE_NAME");
			
			Long queryId=SQLServerUtils.getQuerys();

			List<Long> newDBs=new ArrayList<Long>();
			
			// A null result skips both the loop and the later deletion, so a failed listing does
			// not remove every stored database.
			for(int i=0;res!=null&&i<res.size();i++) {
				
				String dbname=res.get(i).get(0);
				
				if(databasesList.contains(dbname)) {
					
					databasesList.remove(dbname);
					
					getAllTables(getDatabaseID(serverid,dbname),dbname,details);
					
				}
				
				else {

					Row r = new Row("SQLServerDatabases");

					r.set("SERVER_ID",serverid);

					r.set("DATABASE_NAME",dbname);

					r.set("IS_ENABLED",true);

					DataObject dob = PERSISTENCELITE.constructDataObject();

					dob.addRow(r);

					PERSISTENCELITE.add(dob);
					
					// DATABASE_ID is read from the row after add, so the new ID is available for
					// the table fetch and the new-database list.
					long dbid=(Long)r.get("DATABASE_ID");
					
					newDBs.add(dbid);
					
					getAllTables(dbid,dbname,details);

				}
				
			}

			SQLServerUtils.addLastPointerForDatabase(queryId, newDBs);
			
			if(res!=null) {
				
				deleteNonRequiredEntries("SQLServerDatabases","SERVER_ID",serverid,"DATABASE_NAME",databasesList);
				
			}
			
			bs=BaseStatusCode.getBaseStatusCode(0);
			
		}
		
		catch(Exception e) {
			
			bs=BaseStatusCode.getBaseStatusCode(7429);
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return bs;
		
	}
	
	/**
	 * Returns the stored ID for this server and database name, or -1 when no row matches or the
	 * lookup fails.
	 */
	public static Long getDatabaseID(long serverid,String dbname) {
		
		long dbid=-1;
		
		try {
			
			SelectQuery sq=new SelectQueryImpl(Table.getTable("SQLServerDatabases"));
			
			sq.addSelectColumn(Column.getColumn("SQLServerDatabases", "*"));
			
			Criteria crit=new Criteria(Column.getColumn("SQLServerDatabases","SERVER_ID"),serverid,0);
			
			Criteria crit1=new Criteria(Column.getColumn("SQLServerDatabases","DATABASE_NAME"),dbname,0);
			
			Criteria baseCrit=crit.and(crit1);
			
			sq.setCriteria(baseCrit);
			
			DataObject dob=PERSISTENCELITE.get(sq);
			
			Iterator<?> it=dob.getRows("SQLServerDatabases");
			
			if(!dob.isEmpty()) {
				
				Row r=(Row)it.next();
				
				dbid=(Long)r.get("DATABASE_ID");
				
			}
			
		}
		
		catch(Exception e) {
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return dbid;
		
	}
	
	/**
	 * Syncs the stored table names of one database with the server. The query returns names as
	 * [schema].[name], the same form that is stored, so contains matches them exactly. New tables
	 * are added in one call, and stored names the server no longer returns are deleted. Returns
	 * false on any exception.
	 */
	public static boolean getAllTables(long databaseid,String databaseName,JSONObject details) {
		
		boolean isTableRetrieved=true;
		
		try {
			
			List<String> tablesList = returnListFromJSONOArray(SQLServerUtils.getTables(databaseid),"TABLE_NAME");
			
			int authenticationType = details.getInt("AUTHENTICATION");

			String userName = details.optString("USERNAME",null);

			String password = details.optString("PASSWORD",null);

			String url= details.optString("URL",null);
			
			SQLServerQueryHandler handler=new SQLServerQueryHandler(authenticationType,userName,password,url);
			
			String query = "SELECT '['+SCHEMA_NAME(schema_id)+'].['+name+']' FROM sys.tables;";

			List<List<String>> res=handler.executeQueryWithMultipleResults(databaseName,query);
			
			DataObject dob=PERSISTENCELITE.constructDataObject();
			
			for(int i=0;res!=null&&i<res.size();i++) {
				
				String tableName=res.get(i).get(0);
				
				if(tablesList.contains(tableName)) {
					
					tablesList.remove(tableName);
					
				}
				
				else {
					
					Row r=new Row("SQLServerTables");
					
					r.set("DATABASE_ID",databaseid);
					
					r.set("TABLE_NAME",tableName);
					
					r.set("IS_ENABLED",true);
					
					dob.addRow(r);
					
				}
				
			}
			
			PERSISTENCELITE.add(dob);
			
			// As in getAllDatabases, a null result leaves the stored tables untouched.
			if(res!=null) {
				
				deleteNonRequiredEntries("SQLServerTables","DATABASE_ID",databaseid,"TABLE_NAME",tablesList);
				
			}
			
		}
		
		catch(Exception e) {
			
			isTableRetrieved=false;
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return isTableRetrieved;
		
	}
	
	/**
	 * Deletes the given values in groups of ten, one query per group; 23 values give groups 0–9,
	 * 10–19 and 20–22. An empty list sends no query.
	 */
	public static void deleteNonRequiredEntries(String tablename,String primaryKeyName,long primaryKey,String nonRequiredColumnName,List<String> values) {
		
		int delSize=10;
		
		String[] delValues=values.toArray(new String[0]);
		
		int length=delValues.length;
		
		for(int i=0;i<length;i+=delSize) {
			
			int endIndex=Math.min(i+delSize, length);
			
			String[] temp=Arrays.copyOfRange(delValues,i,endIndex);
			
			deleteEntries(tablename,primaryKeyName,primaryKey,nonRequiredColumnName,temp);
			
		}
		
	}
	
	/**
	 * Deletes rows of the named table whose key column matches primaryKey and whose deleteColumn
	 * is among deleteValues. A failure is only logged, so deleteNonRequiredEntries goes on with
	 * the remaining groups.
	 */
	public static void deleteEntries(String tableName,String primaryKeyName,long primaryKey,String deleteColumn,String[] deleteValues) {
		
		try {
			
			DeleteQuery dq=new DeleteQueryImpl(tableName);
			
			Criteria crit=new Criteria(Column.getColumn(tableName, primaryKeyName),primaryKey,0);
			
			Criteria crit1=new Criteria(Column.getColumn(tableName, deleteColumn),deleteValues,8);
			
			Criteria baseCrit=crit.and(crit1);
			
			dq.setCriteria(baseCrit);
			
			PERSISTENCELITE.delete(dq);
			
		}
		
		catch(Exception e) {
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
	}
	
	/**
	 * Collects the COLUMN_IDs of every stored column belonging to any of the given server IDs and
	 * drops their triggers through deleteTriggersForColumnList. The column rows themselves stay.
	 * An exception returns false.
	 */
	public static boolean deleteTriggersForThisInstance(List<Long> values) {
		
		boolean isDeleted=false;
		
		try {
			
			List<Long> columnID=new ArrayList<Long>();
			
			SelectQuery sq=new SelectQueryImpl(Table.getTable("SQLServerColumns"));
			
			sq.addSelectColumn(Column.getColumn("SQLServerColumns", "*"));
			
			Criteria crit=new Criteria(Column.getColumn("SQLServerColumns", "SERVER_ID"),values.toArray(new Long[values.size()]),8);
			
			sq.setCriteria(crit);
			
			DataObject dob=PERSISTENCELITE.get(sq);
			
			Iterator<?> it=dob.getRows("SQLServerColumns");
			
			while(it.hasNext()) {
				
				Row r=(Row)it.next();
				
				Long columnId=(Long)r.get("COLUMN_ID");
				
				columnID.add(columnId);
				
			}
			
			isDeleted=deleteTriggersForColumnList(columnID);
			
		}
		
		catch(Exception e) {
			
			LOGGER.log(Level.INFO,"",e);
			
		}
		
		return isDeleted;
		
	}

}
