/*
 * Shared request helpers: a lazily created singleton reads request bodies (gunzipping them when
 * the COMPRESSED header says so), decodes hex byte strings into UTF-8 text and copies JSON objects
 * into Properties. It also holds one jsoncallback value for every caller.
 */
package com.calvodex.fap.api;

import com.calvodex.fap.common.server.ServerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class APIUtil extends ServerUtil{
    
    private static volatile APIUtil apiUtil=null;
    
    /**
     * This lives on the shared singleton, so a value set by one caller is seen by all.
     */
    private String jsoncallback=null;
    
    private static Logger logger = Logger.getLogger(APIUtil.class.getName());

    
    /**
     * The method itself is synchronized, so every call takes the class lock before the null
     * checks.
     */
    public synchronized static APIUtil getInstance(){
	      if(apiUtil==null){
	          synchronized(APIUtil.class)	{
	              if(apiUtil==null){
	                  apiUtil=new APIUtil();
	              }
	          }
	      }
	      return apiUtil;
    }
    
    private APIUtil(){
        
    }
    
    public void setjsoncallback(String jsoncallback){
        this.jsoncallback=jsoncallback;
    }
    
    public String getjsoncallback(){
        return this.jsoncallback;
    }
    
    /**
     * Every value must be a String; any other type makes the cast throw a ClassCastException.
     */
    public Properties jSONToProperties(JSONObject jobj) throws Exception{
    	Properties prop = new Properties();
    	    Iterator itr=jobj.keys();
    	    while(itr.hasNext()){
    	    String key=(String)itr.next();
    	    prop.put(key, (String)jobj.get(key));
  	     }
         return prop;
    }
    
    /**
     * Turns hyphen-separated hex bytes into UTF-8 text; for example, "48-69" becomes bytes 0x48
     * and 0x69, which read as "Hi".
     */
    public String bytesStringToValueString(String byteString) throws Exception {
    	if(byteString==null){
    		return null;
    	}else if(byteString.trim().length()== 0){
    		return "";
    	}
    	byteString = byteString.trim();
    	String result = byteString;
    	String[] byteStringArray = byteString.split("-");
    	byte[] byteArray = new byte[byteStringArray.length];
    	for (int index = 0; index < byteStringArray.length; index++) {
    		// Each part is read as hex and narrowed to a byte, so "ff" gives -1; a part that is
    		// not hex throws NumberFormatException.
    		byteArray[index] = (byte) Integer.parseInt(byteStringArray[index], 16);
    	}
    	result = new String(byteArray, StandardCharsets.UTF_8);
    	return result;
    }
    
	/**
	 * Returns null when the stream cannot be read, and always tries to close the request stream.
	 */
	public String getDataFromRequest(HttpServletRequest request){
		InputStream in = null;
		String body = null;
		try {
		in = request.getInputStream();
		boolean compressed = false;
		try {
			// parseBoolean gives false for a missing header, so an agent that does not send
			// COMPRESSED is read as plain text.
			compressed= Boolean.parseBoolean(request
					.getHeader("COMPRESSED"));
		} catch (Exception e) {
			//since compressed key is not present in header
			logger.log(Level.SEVERE, "compressed key not present in header. Possible data from old agent");
		}
		try {
		    if(compressed) {
			GZIPInputStream gzip = null;
			
			try {
				gzip = new GZIPInputStream(in);
				body = IOUtils.toString(gzip);
			} finally {
			    // This closes the gzip wrapper, and the outer finally closes the request stream
			    // again.
			    IOUtils.closeQuietly(gzip);
			}
		    } else {
			body = IOUtils.toString(in);
		    }
		} catch (IOException e) {
			logger.log(Level.SEVERE, "cannot read input stream", e);
		}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "error while reading input stream", e);
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "error while closing input stream", e);
			}
		}
		return body;
	}


}
