/*
 * Holds process-wide mail server and SMS settings read from the database. getInstance creates the
 * single instance lazily under a lock, and init loads both groups. The update methods can be
 * called again to reload, and the getters return only what the last load stored.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifierSettings {
	
	private static final Logger LOGGER = Logger.getLogger(NotifierSettings.class.getName());	
	/**
	 * Keys are overwritten on each reload but never cleared, so a reload that finds no mail row
	 * keeps the previous values.
	 */
	private Map<String, String> mailServerSettings = new HashMap<String, String>();
	private String smsPort = null;
	/**
	 * Default used until updateSmsServerSettings reads the baudRate system property.
	 */
	private int baudRate = 9600;
	private static NotifierSettings instance = null;
	
	private NotifierSettings(){
		
	}
	
	public static synchronized NotifierSettings getInstance(){
		if(instance==null){
			instance = new NotifierSettings();
		}
		return instance;
	}
	
	public void init(){
		updateMailServerSettings();
		updateSmsServerSettings();
	}

	public void updateMailServerSettings(){
		try {					
		   Row r = null;
		   Table table = new Table("ADSConnectionSecurity");		
		    SelectQueryImpl sql = new SelectQueryImpl(table);
		          sql.addSelectColumn(new Column("ADSConnectionSecurity", "*"));
		          sql.addSelectColumn(new Column("ADSMailSettings", "*"));
		          // Joins each mail settings row to its connection security row on
		          // CONNECTION_SECURITY_ID; only the first ADSMailSettings row is used.
		          sql.addJoin(new Join(new Table("ADSConnectionSecurity"),new Table("ADSMailSettings"),new String[] {"CONNECTION_SECURITY_ID"},new String[] {"CONNECTION_SECURITY_ID"},1));
			    DataObject doo = DataAccess.get(sql);
		    r = (Row)doo.getRow("ADSMailSettings");		    
		    if(r!=null)
		    {
		    mailServerSettings.put("SMTPSERVER", (String) (r.get("SERVER_NAME")));
		    mailServerSettings.put("PORT", ((String) r.get("PORT")).toString());
		    mailServerSettings.put("USERNAME", (String) r.get("USER_NAME"));
		    mailServerSettings.put("PASSWORD", (String) r.get("PASSWORD"));
		    // Authentication is on only when both a user name and a password are stored; either
		    // one being null gives false.
		    boolean is_auth = ((((String)r.get("USER_NAME"))==null) || (((String)r.get("PASSWORD"))==null)) ? false : true;
		     mailServerSettings.put("AUTHENTICATE", String.valueOf(is_auth));
		    Long connectionid = ((Long) (r.get("CONNECTION_SECURITY_ID")));
		    // Reads the security NAME for the mail row's CONNECTION_SECURITY_ID from the same
		    // DataObject, without another query.
		    String tls = (String)doo.getValue("ADSConnectionSecurity", "NAME", new Criteria(new Column("ADSConnectionSecurity", "CONNECTION_SECURITY_ID"), connectionid, 0));
		    mailServerSettings.put("TLS", tls);
		    mailServerSettings.put("FROM", (String) r.get("FROM_MAIL_ID"));
		    }		    
		}
		catch (Exception e) {
			// A failure is only printed, and entries put before it stay in the map.
			e.printStackTrace();
		}
	}
	
	
 /**
  * Returns the live map, so callers see later reloads and share any changes they make to it.
  */
 public Map<String,String> getMailServerSettings(){
		return mailServerSettings;
	}

	public void updateSmsServerSettings(){
	      // Parsed outside the try block, so a non-numeric baudRate property propagates as
	      // NumberFormatException and the SMS port is not reloaded.
	      baudRate = Integer.parseInt( System.getProperty("baudRate", "9600"));   
	        try {		     
		      SelectQuery query=new SelectQueryImpl(new Table("SmsServerSettings"));
		      query.addSelectColumn(new Column("SmsServerSettings", "*"));
		        // Only the settings row whose TYPE is SYSLOG is read; if there is none, smsPort
		        // keeps its previous value.
		        query.setCriteria(new Criteria( new Column("SmsServerSettings", "TYPE"), "SYSLOG",  0));
		    DataObject doo = DataAccess.get(query);
			Row r = null;
	         r = doo.getRow("SmsServerSettings"); 
            if(r != null)
            {  
               smsPort = ((String) r.get("PORT"));
            }
            LOGGER.log(Level.INFO,"Sms Settings : {0}",smsPort);
	   	    
		}
		catch (DataAccessException dae) {
		dae.printStackTrace();
	  	}
	}
		
	public String getSmsServerPort(){
	    return smsPort;
	}
	
	public int getSmsBaudRate(){	
	   return baudRate;
	}

}
