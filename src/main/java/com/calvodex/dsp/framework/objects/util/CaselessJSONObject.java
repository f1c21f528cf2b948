/*
 * Keeps a JSONObject whose keys are lower-cased on copy, put, get and has, so lookups ignore case;
 * when two source keys differ only in case, whichever one the copy visits last wins.
 */
package com.calvodex.dsp.framework.objects.util;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CaselessJSONObject {

  private static Logger logger = Logger.getLogger("com.adventnet");
  
  /**
   * Caseless JSON object
   */  
  JSONObject jObj = new JSONObject();
  
  public CaselessJSONObject(JSONObject jsonObj) throws JSONException{
    
    Iterator keys = jsonObj.keys();
    
    while(keys.hasNext()){
      String key = (String) keys.next();
      jObj.put(key.toLowerCase(), jsonObj.get(key));
    }
    
  }
  
  public void put(String key, Object value) throws JSONException{
    
    jObj.put(key.toLowerCase(), value);
    
  }
  
  public Object get(String key) throws JSONException{
    
    return jObj.get(key.toLowerCase());
    
  }
  
  public boolean has(String key){
    return jObj.has(key.toLowerCase());
  }
  
  @Override
  public String toString(){
    return jObj.toString();
  }
  
  /**
   * Returns the live inner object, so keys put through it directly are not lower-cased.
   */
  public JSONObject getRawObject(){
    return jObj;
  }
  
}
