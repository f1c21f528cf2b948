/*
 * Serves host records as an encrypted XML document, filtered by a required slid and an optional
 * host ID. doGet builds two queries that start from Hosts and HostDetails. One reaches the
 * credentials table through the domain table, the other through the workgroup configuration, and
 * both get the same criteria. The rows of both are merged into one DataObject, converted to XML
 * under a "Details" root, encrypted and written to the response. doPost delegates to doGet, and
 * failures are only printed, never reported to the client.
 */
package com.adventnet.sa.agent.servlet;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostDataServlet extends HttpServlet {
    
	private static final Logger LOGGER = Logger.getLogger(HostDataServlet.class.getName());

	 public void doGet(HttpServletRequest request, HttpServletResponse response){
		 String slid = request.getParameter("slid");
		 String hostid = request.getParameter("hostid");
		 response.setContentType("text/xml");
		 
		
		try{
			DataObject result = null;
			SelectQueryImpl domainDevice = getDomainDeviceQuery();
			SelectQueryImpl otherDevice = getOtherDeviceQuery();
			
			// slid is required: a missing or non-numeric value makes Long.valueOf throw, the outer
			// catch prints it and no body is written.
			Criteria slidCriteria = new Criteria(Column.getColumn("HostDetails", "SLID"), Long.valueOf(slid) , 0);
			// With hostid the result narrows to one host within the slid; without it every host
			// under the slid is returned. The same Criteria objects are shared by both queries.
			if(hostid != null) {
				Criteria hostCriteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), Long.valueOf(hostid) , 0);
				domainDevice.setCriteria(hostCriteria.and(slidCriteria));
				otherDevice.setCriteria(hostCriteria.and(slidCriteria));
			}else{
			 domainDevice.setCriteria(slidCriteria);
			 otherDevice.setCriteria(slidCriteria);
			}
			
			// If the domain query fails, result stays null and nothing is sent; if only the second
			// query fails, result still holds the domain rows and those are sent.
			try {
				LOGGER.log(Level.FINE, "Domain Device Query : "+RelationalAPI.getInstance().getSelectSQL(domainDevice));
				LOGGER.log(Level.FINE, "Other Device Query : "+RelationalAPI.getInstance().getSelectSQL(otherDevice));
				result = DataAccess.get(domainDevice);
				result.append(DataAccess.get(otherDevice));
			} catch(Exception exp) {
				exp.printStackTrace();
			}
			
			// An empty merge also sends nothing, so the client gets a response with only the
			// text/xml content type set.
			if(result != null && !result.isEmpty()){
			    ByteArrayOutputStream os1 = new ByteArrayOutputStream();
	            Do2XmlConverter.transform(result, os1, "Details", true);
				// The instance is fetched before encrypting; its return value is not used.
				EnDecryptImplSingleton.getInstance();
				String encrypted = CryptoUtil.encrypt(os1.toString());
				// The cipher text is turned into bytes with the platform default charset, copied
				// into a buffer sized to exactly that length and streamed to the response.
				ByteArrayOutputStream os=new ByteArrayOutputStream(encrypted.getBytes().length); 
				os.write(encrypted.getBytes() , 0 , encrypted.getBytes().length);  
				os.writeTo(response.getOutputStream()); 
			}
		}catch(Exception e){
		    e.printStackTrace();
		}
	}
	
	 public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException{
		 doGet(request,response);
	 }
	 
	 /**
	  * Joins Hosts to HostDetails on HOST_ID, then to the domain table on DOMAIN_ID and on to the
	  * credentials table on CREDENTIAL_ID, selecting all columns.
	  */
	 private SelectQueryImpl getDomainDeviceQuery() {
		  SelectQueryImpl domainDevice = new SelectQueryImpl(Table.getTable("Hosts"));
			domainDevice.addSelectColumn(Column.getColumn(null, "*"));
			domainDevice.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, 2));
			domainDevice.addJoin(new Join("HostDetails", ADSDomainHandler.tableName, new String[] {"DOMAIN_ID"}, new String[] {"DOMAIN_ID"}, 2));
			domainDevice.addJoin(new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[] {"CREDENTIAL_ID"}, new String[] {"CREDENTIAL_ID"}, 1));
			  
		  return domainDevice;  
	  }
	 
	 /**
	  * Same shape as the domain query, but HostDetails is joined on WORKGROUP_ID to
	  * ELAWorkgroupConfiguration, whose CREDENTIAL_ID leads to the same credentials table.
	  */
	 private SelectQueryImpl getOtherDeviceQuery() {
		 SelectQueryImpl otherDevice = new SelectQueryImpl(Table.getTable("Hosts"));
			otherDevice.addSelectColumn(Column.getColumn(null, "*"));
			otherDevice.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, 2));
			otherDevice.addJoin(new Join("HostDetails", "ELAWorkgroupConfiguration", new String[] {"WORKGROUP_ID"}, new String[] {"WORKGROUP_ID"}, 1));
			otherDevice.addJoin(new Join("ELAWorkgroupConfiguration", ADSDomainHandler.credentialsTableName, new String[] {"CREDENTIAL_ID"}, new String[] {"CREDENTIAL_ID"}, 1));
		 
		 return otherDevice;
	 }
}
