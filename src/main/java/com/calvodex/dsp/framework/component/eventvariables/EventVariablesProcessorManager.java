/*
 * Builds, once when the class loads, a lookup from an event column name to the processor that
 * fills that column from incoming event data, using every row of the DspEventRuleVariableMapping
 * table. Callers then use processEventVariables, which finds the processor for a column and hands
 * it whichever JSON object, the event first and then the metadata, holds the processor's event
 * key. The processor map is static and shared, and nothing in this class adds to it after loading.
 */
package com.calvodex.dsp.framework.component.eventvariables;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventVariablesProcessorManager {

	/**
	 * Keyed by the row's COLUMN_VALUE; if two rows share a value, the one read later replaces the
	 * earlier.
	 */
	private static HashMap<String, DefaultEventVariableProcessor> eventVariableProcessors = new HashMap<String, DefaultEventVariableProcessor>();
	
	private static Logger logger = Logger.getLogger(EventVariablesProcessorManager.class.getName());;
	
	static{
		
		logger.info("Event Variable initialising started");
		
		try {

			DataObject dObj = CommonUtil.getPersistence().get("DspEventRuleVariableMapping", (Criteria) null);
			
			Iterator<Row> iterator = dObj.getRows("DspEventRuleVariableMapping");
			
			while(iterator.hasNext()){
				
				// Each row has its own try block, so a row that fails to load is skipped and the
				// rest still load.
				try{
					
					Row row = iterator.next();

					Hashtable<String, String> eventKey = new Hashtable<String, String>();
					
					DefaultEventVariableProcessor evtProcessor = null;
					
					if(row.get("TRANSFORMER_CLASS") != null ){

						Class<?> caller = Class.forName((String) row.get("TRANSFORMER_CLASS"));

						// The first public constructor returned by reflection is called with the
						// row as its only argument, so a transformer class is expected to expose a
						// public constructor taking a Row.
						Constructor constructor = caller.getConstructors()[0];

						evtProcessor = (DefaultEventVariableProcessor) constructor.newInstance(row);
						
					}else{
						evtProcessor = new DefaultEventVariableProcessor(row);
					}
					
					logger.info((String) row.get("COLUMN_VALUE") + "   "+ evtProcessor.eventKey);
					
					eventVariableProcessors.put((String) row.get("COLUMN_VALUE"), evtProcessor);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			logger.fine("Event Variable initialised");

		} catch (Exception ex) {
			// An error here leaves the map empty or holding only the rows read so far, and nothing
			// reloads it later.
			logger.log(Level.SEVERE, "Error initialising evt variables restart required", ex);
		}
	}
	
	public static boolean processEventVariables(Row eventRow, String column_name, JSONObject eventObject, JSONObject metaData){
		
		boolean status = false;
		
		try{

			// Returns false when no processor is mapped for the column, when neither JSON object
			// has its key, or when processing throws.
			if(eventVariableProcessors.containsKey(column_name)){

				DefaultEventVariableProcessor evtProcessor = eventVariableProcessors.get(column_name);
				
				if(eventObject.has(evtProcessor.eventKey)){
					
					status = evtProcessor.processEventVariables(eventRow, eventObject);
				}else if(metaData.has(evtProcessor.eventKey)){
					
					status = evtProcessor.processEventVariables(eventRow, metaData);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return status;

	}
}
