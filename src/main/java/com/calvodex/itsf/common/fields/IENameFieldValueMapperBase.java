/*
 * Builds a lowercase-index-to-label JSON map of option values for one field name, read through a
 * single joined query. The mapping rows of that field are fetched with their options, their MAP_ID
 * values collected, and the options of those ids copied into the map. Subclasses call it with a
 * fixed name and cache the result.
 */
package com.calvodex.itsf.common.fields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.util.DBUtilAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IENameFieldValueMapperBase implements FieldValueProvider {

	private static final Logger LOGGER = Logger.getLogger(IENameFieldValueMapperBase.class.getName());
	
	protected  JSONObject getFieldValueList(String name){
		JSONObject fieldValueObject = null;
        try	 {
            // Created before the query so any failure below still returns an object, empty or
            // holding the entries put before the error.
            fieldValueObject = new JSONObject();

            // 0 = equal comparison
            Criteria fieldIdCriteria = new Criteria(Column.getColumn("ADSFields", "NAME"),name , 0);//NOI18N

            SelectQuery logTypeFieldsQuery = new SelectQueryImpl(new Table("ADSLogTypeVsFields"));//NOI18N
            logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypeFieldValueOptions", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, 2));//NOI18N
            logTypeFieldsQuery.addJoin(new Join("ADSLogTypeVsFields","ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 2));//NOI18N
            logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));//NOI18N
            logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSLogTypeFieldValueOptions", "*"));//NOI18N
            logTypeFieldsQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));//NOI18N
            logTypeFieldsQuery.setCriteria(fieldIdCriteria);

            // The database helper is looked up by the key DBUTIL_IMPL on every call.
            DBUtilAdapter dbAdapter =(DBUtilAdapter) ObjectFactory.getInstance().getImpl("DBUTIL_IMPL");// NOI18N

            // One fetch returns rows of all three joined tables in one DataObject, which the steps
            // below read from memory.
            DataObject valueDO = dbAdapter.getCommonPersistence().get(logTypeFieldsQuery);

            Iterator mapIdIterator = valueDO.getRows("ADSLogTypeVsFields");//NOI18N

            ArrayList<Long> mapIDs = new ArrayList();
            
            while(mapIdIterator.hasNext()){
                Row mapRow = (Row)mapIdIterator.next();
                mapIDs.add((Long)mapRow.get("MAP_ID"));//NOI18N
            }
            // With no mapping rows the option filter is skipped and an empty map is returned.
            if (!mapIDs.isEmpty()){
                // 8 = IN comparison
                Criteria valueCrit = new Criteria(Column.getColumn("ADSLogTypeFieldValueOptions", "MAP_ID"),mapIDs.toArray(),8);//NOI18N

                Iterator optionsIterator = valueDO.getRows("ADSLogTypeFieldValueOptions",valueCrit);//NOI18N
                while(optionsIterator.hasNext()){
                    Row fieldValueRow = (Row)optionsIterator.next();
                    if (fieldValueRow != null && fieldValueRow.get("VIEW_VALUE") != null){
                        // Keys are INDEX_VALUE lowercased, so an index "ABC" with view value
                        // "Alpha" becomes "abc":"Alpha"; a later row with the same lowercase key
                        // overwrites it, and a null INDEX_VALUE throws, which the catch below
                        // logs.
                        fieldValueObject.put(fieldValueRow.get("INDEX_VALUE").toString().toLowerCase(), (String)fieldValueRow.get("VIEW_VALUE"));//NOI18N
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting IEName Fields : ", e);       //NO I18N
        }
		return fieldValueObject;
	}
}
