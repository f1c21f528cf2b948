/*
 * Handles server settings actions: installing or removing the product as a system service, testing
 * Windows credentials, and restarting the log collector or the search indexer. Each public method
 * reads the request, calls the matching utility and writes a plain-text "success"/"fail" or a JSON
 * reply through findResponseTxt and setResponsetext. Passwords arrive either inside a JSON
 * "request" parameter as a JSON array or as a comma-separated "key" parameter, and are turned back
 * into text by decryptRequestString or getDecryptedPwd respectively.
 */
package com.adventnet.sa.webclient;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.logcollector.LogCollectorStatus;
import com.adventnet.sa.server.util.WrapperUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.settings.util.WinAccessProvider;
import com.calvodex.itsf.common.cache.ITSFServerDetailsBean;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActionApi 
{
  private static final Logger LOGGER = Logger.getLogger(SettingsActionApi.class.getName());
  private static SettingsActionApi instance = null;
  /**
   * Upper bound on the byte count declared in the first element of an encoded password.
   */
  private static final int MAX_ARRAY_SIZE = 100;
  
  private SettingsActionApi()
  {
  }
  public static SettingsActionApi getInstance()
  {
    if(instance==null)
    {
      synchronized(SettingsActionApi.class)
      {
        instance = new SettingsActionApi();
      }
    }
    return instance;
  }
  
  public void installService(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException, ServletException, IOException, BaseStatusCode {
    boolean rs = false;  
    Integer type=0;  
    boolean isEmber = false;
    String requestJson=request.getParameter("request");  
    String userName=""; 
    String password="";
    
    if(requestJson!=null) { 
        try {  
            JSONObject reqJsonObject = new JSONObject(requestJson);  
            userName=reqJsonObject.optString("user",null).trim();  
            password=decryptRequestString(reqJsonObject.optString("key",null));
            isEmber = true;
        } catch(Exception ex) {  
            ex.printStackTrace();  
        }
    } else {
        userName= request.getParameter("user");  
        password= request.getParameter("key");  
    } 
    // The literal text "null" counts as missing, as does an absent parameter.
    if(userName!=null && password!=null && !userName.equals("null") && !password.equals("null")) 
    {
      type=2;
      // Applied before the character check, so a bare name gains the host-name prefix and passes,
      // while "user@domain" is kept as is and then rejected because '@' is in the forbidden set.
      userName=getUserName(userName);
      // Reject user names containing characters that are not allowed in account names
      String regex = "([&'\"/\\[\\]:|<>+=;,?*%@])";
      Pattern pattern= Pattern.compile(regex);
      Matcher matcher = pattern.matcher(userName);
      if(matcher.find()) {
          findResponseTxt(response, false);
          return;
      }
      // Passwords from the JSON form were already decoded by decryptRequestString; only the comma
      // form still needs getDecryptedPwd.
      password =isEmber ? password : getDecryptedPwd(password);
      rs = WrapperUtil.installAsService(userName, password);
    }
    else 
    {
      // Without credentials the stored service type is 1 on Windows and 2 elsewhere.
      if(WrapperUtil.checkIswindows())
      {
        type=1;
      }
      else{
        type=2;
      }
      rs = WrapperUtil.installAsService();
      LOGGER.info("Service is Created Without Credentials");
    }
    // NTSERVICE records the type on success and "0" on failure.
    ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations","NTSERVICE",(rs? type:"0"),true);
    findResponseTxt(response, rs);
  }
  
  public void authenticate(HttpServletRequest request, HttpServletResponse response) throws JSONException, UnsupportedEncodingException, ServletException, IOException, BaseStatusCode {
    ResourceBundle rb = ProductBundle.getInstance().getBundle();
    JSONObject json = new JSONObject();
    String requestJson=request.getParameter("request"); 
    String userName="";
    String password="";
    if(requestJson!=null) { 
        try {
            
            JSONObject reqJsonObject = new JSONObject(requestJson);
            userName=reqJsonObject.optString("user",null).trim();
            password=decryptRequestString(reqJsonObject.optString("key",null));
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    } else {
        
        userName= request.getParameter("user");
        // Unlike installService, this path always decodes the comma-separated key.
        password=getDecryptedPwd(request.getParameter("key"));
        
    }
    
    if(WrapperUtil.checkIswindows())
    {
      WinAccessProvider Windowsap = new WinAccessProvider();
      int errorNo = Windowsap.testHost(InetAddressHandler.getLocalHost().getHostName(),getUserName(userName),password);
      String errorCode = Integer.toHexString(errorNo);

      // Only result 123 counts as a successful login; other results pick a bundle message by their
      // hex form or by zero, falling back to the provider's own text.
      if(errorNo==123) {
        json.put("status", "success");
        String ErrorMessage=rb.getString("LoadHost.Successfully");
        json.put("message", ErrorMessage);
      } else {
        json.put("status", "failed");
        String ErrorMessage="";
        if(errorCode.equals("800706ba")) {
          ErrorMessage=rb.getString("LoadHost.RPCServer");
        } else if (errorNo ==0 || errorCode.equals("80070005")) {
          ErrorMessage=rb.getString("LoadHost.AccessDenied");
        } else {
          ErrorMessage=Windowsap.getErrMsg(errorNo);
        }
        json.put("message", ErrorMessage);
      }
    } 
    else
    {
      // Off Windows the credentials are not tested and success is reported with no message.
      LOGGER.info("Current Machine was not a windows hence resultcheck Skipped");
      json.put("status", "success");
    }
    setResponsetext(response, json, "application/json");
  }

  /**
   * Qualifies a bare account name with the local host name, e.g. "admin" becomes the host name, a
   * backslash, then "admin"; names already containing '@' or '\' are returned unchanged.
   */
  private String getUserName(String userName) {
    if(userName.indexOf("@") == -1 && userName.indexOf("\\") == -1) {
      return InetAddressHandler.getLocalHost().getHostName() + "\\" + userName;
    } else {
      return userName;
    }
  }

  /**
   * The first element is the byte count, capped at MAX_ARRAY_SIZE; bytes are taken from positions
   * 1, 2, 4, 7, 11 and so on, the gap growing by one each step, and cast to byte. Example
   * "3,104,105,0,33" gives bytes 104, 105, 33, i.e. "hi!", which is then URL-decoded as UTF-8. A
   * parse or index error stops the fill and leaves the remaining bytes zero.
   */
  private String getDecryptedPwd(String array) throws UnsupportedEncodingException, BaseStatusCode{
    
    String[] Sarray=array.split(",");
    if(Integer.parseInt(Sarray[0])>MAX_ARRAY_SIZE){ // No I18N 
        LOGGER.log(Level.SEVERE,"Default array limit exceeded. May lead to DOS");
        throw BaseStatusCode.getBaseStatusCode(7426);
    }
    byte[] barray = new byte[Integer.parseInt(Sarray[0])];
    try{
      for(int index =1,itr=0;index<Sarray.length;itr=itr+1,index+=itr){
        barray[itr] =(byte)Integer.parseInt(Sarray[index]);
        
      }
    }catch(Exception exp){
      exp.printStackTrace();
    }
    String decryptedValue = URLDecoder.decode(new String(barray,"UTF-8"), "UTF-8");// No I18N
    return decryptedValue;
  }
  /**
   * Reads the same layout as getDecryptedPwd from a JSON array, e.g. [3,104,105,0,33], but decodes
   * the bytes with the server's configured URL encoding and does no URL decoding. Null or empty
   * input is returned unchanged, and so is the input when parsing fails.
   */
  private String decryptRequestString(String parameter){
      if(parameter == null || parameter.isEmpty()){ // No I18N
          return parameter;
      }
      try {
          JSONArray sArray=new JSONArray(parameter);
          if(sArray.getInt(0)>MAX_ARRAY_SIZE){ // No I18N
              LOGGER.log(Level.SEVERE,"Default array limit exceeded. May lead to DOS");
              throw BaseStatusCode.getBaseStatusCode(7426);
          }
          byte[] barray = new byte[sArray.getInt(0)];
          try{
              for(int index =1,itr=0;index<sArray.length();itr=itr+1,index+=itr){
                  barray[itr] =(byte)sArray.getInt(index);
              }
          }catch(Exception exp){
              exp.printStackTrace();
          }
          String encoding = ITSFServerDetailsBean.getInstance().getURLEncoding();
          return new String(barray,encoding);
      } catch(Exception exp) {
          LOGGER.info("Exception in requested field decryption : "+ exp.getMessage());
          return parameter;
      }
  }
  
  /**
   * Maps the boolean result to the plain-text replies "success" or "fail".
   */
  private void findResponseTxt(HttpServletResponse response,boolean rs)
  {
    String text=null;
    if(rs)
    {
      text ="success";
    }
    else 
    {
      text ="fail";
    }
    setResponsetext(response,text,"text/plain");
  }
  /**
   * Each reply flushes and closes the response writer; write errors are only printed.
   */
  private void setResponsetext(HttpServletResponse response, Object responsetxt, String type) {
      try {
          response.setContentType(type);
          PrintWriter pw=response.getWriter();
          pw.write(responsetxt.toString());
          pw.flush();
          pw.close();
      }catch(Exception e)
      {
          e.printStackTrace();
      }
  }

  public void uninstallService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    // The reply is written before NTSERVICE is reset to "0", and the reset happens whether or not
    // removal succeeded.
    boolean rs = WrapperUtil.uninstallAsService();
    findResponseTxt(response,rs);


    ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations","NTSERVICE","0",true);

  }

  public void alertLogCollector(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    LOGGER.info("Log collector is going to be restarted");
    try {
    	// A failed restart is reported as "fail" and returns early.
    	LogCollectorProcess.getInstance().restart(LogCollectorStatus.RESTART_SETTINGS);
    	findResponseTxt(response,true);
    } catch (Exception e) {
		LOGGER.info("Exception occured while restarting Log collector");
		e.printStackTrace();
		findResponseTxt(response,false);
		return;
	}
    findResponseTxt(response,true);
  }

  public void restartESIndexer(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      try {
          LOGGER.log(Level.INFO, "Sending Request to Restart Indexer");
          
          // The monitor's answer is passed on unchanged as "success" or "fail"; an exception also
          // yields "fail".
          boolean canStartIndexer = ESDiskWatermarkMonitor.requestToRestartIndexer();
          
          findResponseTxt(response, canStartIndexer);
          
      } catch(Exception e) {
          LOGGER.log(Level.SEVERE, "Failed Sending Request to Restart Indexer", e);
          findResponseTxt(response, false);
      }
  }
}
