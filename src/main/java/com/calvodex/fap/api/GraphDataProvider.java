/*
 * Supplies the data model for a graph component by merging the stored options row for its
 * componentId into the caller's params. getDataModel changes and returns that same params object,
 * and sets the shared isDataAvailable flag once the model is non-empty.
 */
package com.calvodex.fap.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.framework.component.source.DspDomainManager;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GraphDataProvider implements ComponentDataProvider {
	
	Logger out=Logger.getLogger("ADSLogger");
	/**
	 * Only ever set to true, so once any call on this instance succeeds it stays true for later
	 * calls.
	 */
	private boolean isDataAvailable=false;//No I18N

	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request,JSONObject params ) {
		JSONObject dataModel=params;
		try{
			String domainName=dataModel.get("domainName").toString();
			String dbDomainName=DspDomainManager.getInstance().getDomainName(domainName);
			if(dbDomainName!=null){
				dataModel.put("domainName",domainName);
			}
			
			Long graphId = dataModel.getLong("componentId");//No I18N
			JSONObject graphDataModel=getDataModel(graphId);
			if(graphDataModel!=null){
				// Each column of the stored row overwrites the param of the same name; an empty
				// result leaves params as they were.
				Iterator e = graphDataModel.keys();
				while(e.hasNext()){
					String key=(String) e.next();
					dataModel.put(key,graphDataModel.get(key));
				}
			}
			
			if(!dataModel.has("duration")){//No I18N
				// With neither duration nor FIRST_GRAPH_DURATION present this throws, and the
				// catch logs it before the flag is set.
				dataModel.getLong("FIRST_GRAPH_DURATION");//No I18N
			}
			
			if(dataModel.length()>0){
				isDataAvailable=true;
			}
		}catch(Exception e){
		out.log(Level.INFO,"",e);//No I18N
		}
		return dataModel;
	}
	
	/**
	 * Returns an empty object if the query or row read fails, so the caller gets an object rather
	 * than null.
	 */
	private JSONObject getDataModel(Long id){
		JSONObject graphDataModel=new JSONObject();
		try{
			Criteria c=new Criteria(Column.getColumn("FAPGraphOptions","GRAPH_OPT_ID"), id, 0);//No I18N
			DataObject dO=CommonUtil.getPersistence().get("FAPGraphOptions", c);//No I18N
			Row graphRow=dO.getRow("FAPGraphOptions");//No I18N 
			List<String> columns=graphRow.getColumns();
			for(String col:columns){
				graphDataModel.put(col, graphRow.get(col));
			}
		}catch(Exception e){
		out.log(Level.INFO,"",e);//No I18N
		}
		return graphDataModel;
	}

}
