package com.calvodex.adssp.server.util;

import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class StringUtil {
	private static Logger strLogger = Logger.getLogger(StringUtil.class.getName());
	
	private final static String ALPHA_NUMERIC_WITH_SPECIAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"+"=[]{}()!@$&*";
	public final static String ALPHA_NUMERIC_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	public static HashMap<String, PatternMatcherWrapper> patternMap = new HashMap<>();

	public static String htmlUnescape(String str) {
		if(StringUtil.isEmpty(str)) {
	   return str;
		}
	String[] keys = new String[] {"&amp;","&gt;","&lt;","&quot;","&#39;"}, vals = new String[] {"&",">","<","\"","'"};
	for (int i = 0; i< keys.length; i++) {
			str = str.replaceAll(keys[i], vals[i]);
		}
	
	return str;
	}
	
	public static String queryEscape(String str) {
		if(StringUtil.isEmpty(str)) {
	   return str;
		}
	String[] chars = new String[] {"'"},
			vals = new String[] {"''"};          
	String ret = str;
	for(int i = 0; i < chars.length; i++) {
		ret = ret.replaceAll(chars[i], vals[i]);
		}
	return ret;
	}
	
	public static String getCanonicalName(String distinguishedName, int hierarchyLevel)
	{
		// Defaulting to null
		String canonicalName = null;
		try {
			// Get rdn list of the distinguishedName
			LdapName dn = new LdapName(distinguishedName);
			List<Rdn> rdns = dn.getRdns();

			// iterate all rdn
			for(int i = 0; i < rdns.size() - hierarchyLevel; i++)
			{
				// get rdn and construct domain
				Rdn rdn = rdns.get(i);
				if(rdn.getType().equalsIgnoreCase("DC")) {
					// for DC there won't be forward slash used
					canonicalName = rdn.getValue() + (canonicalName == null ? "" : "."+canonicalName);
				} else {
					canonicalName = canonicalName+ "/"+ rdn.getValue();
				}
			}
		}
		catch(InvalidNameException ine) {
			strLogger.log(Level.INFO,"Invalid LDAP name : " + distinguishedName);
		}
		catch(Exception e) {
			strLogger.log(Level.INFO, e.getMessage());
		}

		return canonicalName;
	}

	public static String getCanonicalName(String distinguishedName)
	{
		String canonicalName = getCanonicalName(distinguishedName, 0);
		// Returns the passed value as canonical name if the distinguishedName have an invalid ldap name 
		if(canonicalName == null)
		{
			canonicalName = distinguishedName;
		}
		
			return canonicalName;
	}
	
	public static boolean isValidEmailID(String mailId) {
		boolean matcher = false;
	if(mailId!=null) {
		mailId=mailId.toLowerCase();
		if(mailId.indexOf(" ")==-1) {
			Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
	        Matcher m = p.matcher(mailId);
	        matcher = m.matches();
		}
	}
	return matcher;
	}
	
	public static String ldapEscape(String unescapedString) {
		if(StringUtil.isEmpty(unescapedString)) {
		   return unescapedString;
		}
		StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < unescapedString.length(); i++) {
	        char curChar = unescapedString.charAt(i);
	        switch (curChar) {
	            case '\\':
	        		sb.append("\\5c");
	        		break;
	        	case '*':
	        		sb.append("\\2a");
	                break;
	        	case '(':
	        		sb.append("\\28");
	        		break;
	        	case ')':
	        		sb.append("\\29");
	        		break;
	        	case '\u0000':
	        		sb.append("\\00");
	        		break;
	        	case '&':
	        		sb.append("\\26");
	           		break;
	        	case '$':
	        		sb.append("\\24");
	        		break;
	        	case '#':
	        		sb.append("\\23");
	        		break;
	            default:
	                sb.append(curChar);
	        }
	    }
	    return sb.toString();
	}
	
	public static String scriptEscape(String str) {
		if(StringUtil.isEmpty(str)) {
		   return str;
			}
		String[] chars = new String[] {"\n","\r"},
				escapedChars = new String[] {"\\\\n","\\\\r"};
		 
		String ret = str;
		for(int i = 0; i < chars.length; i++) {
			ret = ret.replaceAll(chars[i], escapedChars[i]);
			}
		return ret;
		}
	
	public static String vbStringEscape(String valueToBeEscaped) {
		if(StringUtil.isEmpty(valueToBeEscaped)) {
			   return valueToBeEscaped;
		  	}
		String[] chars = new String[] {"\n","\r","\"","\\"},
		         escapedChars = new String[] {"\" & VbCrLf & \"","\" & VbCr & \"","\"\"\"\"","\\\\"};
		String ret = valueToBeEscaped;
		for(int i = 0; i < chars.length; i++) {
			ret = ret.replace(chars[i], escapedChars[i]);
		  }
		return ret;
	}

	public  static String escapeSplChars(String input)
	{
		if(input != null && (input.indexOf("$") != -1 || input.indexOf("\\") != -1 || input.indexOf("/") != -1 || input.indexOf("%") != -1))
		{
		String replaceChars = input.replaceAll("[\\\\]", "\\\\\\\\").replaceAll("[\\$]", "\\\\\\$").replaceAll("[\\/]", "\\\\\\/").replaceAll("[\\%]", "\\\\\\%"); 
		
		return replaceChars;	
		
		}
		return input;	
	}


	public static String decodeURIComponent(String str) {
		if(StringUtil.isEmpty(str)) {
			   return str;
		}
		str = str.replaceAll("&lt;", "<");
		str = str.replaceAll("&gt;", ">");
		str = str.replaceAll("&quot;", "\"");
		str = str.replaceAll("&#39;", "'");
		str = str.replaceAll("%3D", "=");
		str = str.replaceAll("%40", "@");
		str = str.replaceAll("%23", "#");
		str = str.replaceAll("%24", "\\$");	
		str = str.replaceAll("%25", "%");
		str = str.replaceAll("%26", "&");
		str = str.replaceAll("%5E", "^");
		str = str.replaceAll("%2F", "/");
		str = str.replaceAll("%3F", "?");
		str = str.replaceAll("%2B", "+");
		str = str.replaceAll("%22", "\"");
		str = str.replaceAll("%5C", "\\\\");
		str = str.replaceAll("%2C", ",");
		str = str.replaceAll("%20", " ");
		str = str.replaceAll("%3B", ";");
		str = str.replaceAll("&amp;", "&");	
		return str;
	}
	

	public static String encodeURIComponent(String str) {
		if(StringUtil.isEmpty(str)) {
			   return str;
		}
		str = str.replaceAll("&", "&amp;");
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");
		str = str.replaceAll("'", "&#39;");	
		return str;
	}
	
	public static String getStringFromArray(String[] ar)
	{
		StringBuilder str = new StringBuilder();
		for(int i =0;ar != null && i<ar.length ; i++)
		{
			if(str.length()>0)
			{
				str.append(",");
			}
			str.append(ar[i]);
		}
	return str.toString();
	}    	
	
	public static boolean isEmpty(String str) {
		return (str == null || str.isEmpty() || "".equals(str))?true:false;
	}

	public static String XSSEscape(String str) {
		if(StringUtil.isEmpty(str)) {
			   return str;
		}
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");
		String[] chars = new String[] {"\\",
				"\"",
				"'"};
		for(String s : chars) {
		if(str.contains(s)) {
			if(s.equalsIgnoreCase("\\")) {
				str = str.replaceAll("\\\\", "\\\\\\\\");
			}
			else {
		str = str.replaceAll(s, "\\\\"+s);
			}
		    }
		}
		return str;
	}
	
	public static String htmlEscape(String str) {
		if(StringUtil.isEmpty(str)) {
	   return str;
		}
	String[] keys = new String[] {"&",">","<","\""}, vals = new String[] {"&amp;","&gt;","&lt;","&quot;"};
	for (int i = 0; i< keys.length; i++) {
			str = str.replaceAll(keys[i], vals[i]);
		}
	
	return str;
}	
	public static String escapeDN(String string)
	{
		String[] DN_ESCAPE_CHARECTERS = new String[]{"/"};
		String escString = escapeString(string,DN_ESCAPE_CHARECTERS);
		return escString;
	}
	public static String escapeString(String string, String[] escapeChars)
	{
		if(StringUtil.isEmpty(string)) {
			   return string;
		}
		for(String s : escapeChars) {
			if(string.contains(s)) {
				if(s.equals("\\")) {
					string = string.replaceAll("\\\\", "\\\\\\\\");
				}
				else {
			string = string.replaceAll(s, "\\\\"+s);
				}
			    }
			}
		return string;
	}
	
	public static String generateUniqueCode(int len, ADSSPResourceBundle rb)
	{
		String chars = rb.getString("adssp.common.unique.code");
		return StrUtil.generateUniqueCode(len,chars,com.calvodex.ads.fw.common.util.StringUtil.SecureRandomDRBGType.CTR_DRBG);
	}
	
	public static String generateUniqueCode(int len, String chars) 
    {
        if(StringUtil.isEmpty(chars))
        {
        	return null;
        }
		if(len<1)
		{
			len = 8;
		}
        SecureRandom r = new SecureRandom(); 
        chars  = chars.trim();
		  
        char[] buf = new char[len];
        for (int i = 0; i < buf.length; i++) 
        { 
            buf[i] = chars.charAt(r.nextInt(chars.length()));
        } 
        return new String(buf);

    }
	
	public static int stringSplitCount(String message, int limit)
	{
		double msgLength = message.length();
		int count = 	(int) Math.ceil(msgLength/limit);
		strLogger.log(Level.INFO, "Splited Count : "+count);
		return count;
	}
	
	public static String getPartialMailID(String email){
		if(StringUtil.isEmpty(email)) {
			   return email;
			}
		int atIndex = email.indexOf("@");
		int dotLastIndex = email.lastIndexOf('.');
		char [] charMail = email.toCharArray();
		
		if(atIndex>2){
			Arrays.fill(charMail, 2, atIndex, '*');
		}
		if(dotLastIndex!=-1 && email.substring(atIndex + 1, dotLastIndex).length()>2){
			Arrays.fill(charMail, (atIndex + 3), dotLastIndex, '*');
		}
		
		return new String(charMail);
	}
	public static String getPartialMobNo(String mob){
		if(StringUtil.isEmpty(mob)) {
			   return mob;
			}
		char[] charMob = mob.toCharArray();

		if(charMob.length>4){
			Arrays.fill(charMob, 2, charMob.length - 2, '*');
		}
		return new String(charMob);
	}

	public static String maskValue(String value) {
		char[] charValue = value.toCharArray();
		Arrays.fill(charValue, (charValue.length / 2), charValue.length, '*');
		return new String(charValue);
	}

	//Mobile No Validation
		public static boolean isValidMobileNo(String mobile) {
			boolean matcher = false;
		if(mobile!=null) {
			if((mobile.length()>5) && (mobile.indexOf(" ")==-1)) {
				Pattern p = Pattern.compile("^[0-9+\\(\\)\\-]+");
		        Matcher m = p.matcher(mobile);
		        matcher = m.matches();
			}
		}
		return matcher;
		}

	public static ArrayList<String> getMacrosFromString(String str)
	{
		if(str == null)return null;
		ArrayList<String> macroList = new ArrayList<String>();
		String PERCENT = "%";
		try{
		for(int firstIndex = str.indexOf(PERCENT),secondIndex=0;firstIndex!=-1;secondIndex = str.indexOf(PERCENT, (firstIndex+1)), firstIndex = str.indexOf(PERCENT,secondIndex+1))
		{
			secondIndex = str.indexOf(PERCENT, (firstIndex+1));
			if(secondIndex==-1)break;
			if(firstIndex+1 != secondIndex)
			{
				macroList.add(str.substring(firstIndex+1, secondIndex));
			}
		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return macroList;
	}
	public static String getCNFromDN(String distinguishedName)
	{
		StringBuilder cn = new StringBuilder();
		try {
			// Get rdn list of the distinguishedName
			LdapName dn = new LdapName(distinguishedName);
			List<Rdn> rdns = dn.getRdns();

			// take the last rdn
			int l = rdns.size();
			
			Rdn rdn = rdns.get(l-1);
			cn.append(rdn.getValue());
				
		}
		catch(InvalidNameException ine) {
			strLogger.log(Level.INFO,"Invalid LDAP name : " + distinguishedName);
		}
		catch(Exception e) {
			strLogger.log(Level.INFO, e.getMessage());
		}
		
		return cn.toString();
	}

	/**
	 * Returns the value of the last rdn of the given distinguishedName.
	 */
	public static String getNameFromDN(String distinguishedName){
		String name=null;
		try {
			// Get rdn list of the distinguishedName
			LdapName dn = new LdapName(distinguishedName);
			List<Rdn> rdns = dn.getRdns();

			if(rdns.size() > 0){
				Rdn rdn = rdns.get(rdns.size() - 1);
				name = (String) rdn.getValue();
			}

		}
		catch(InvalidNameException ine) {
			strLogger.log(Level.INFO,"Invalid LDAP name : " + distinguishedName);
		}
		catch(Exception e) {
			strLogger.log(Level.INFO, e.getMessage());
		}
		return name;
	}
	
	public static String sshEscape(String str) {
		if(StringUtil.isEmpty(str)) {
		   return str;
		}
	
		str=str.replaceAll("\\\\","\\\\\\\\");
		str=str.replaceAll("\"","\\\\\\\\\\\\\"");
		str=str.replaceAll("\\(","\\\\\\(");
		str=str.replaceAll("\\)","\\\\\\)");
		str=str.replaceAll("'","\\\\'");
		str=str.replaceAll("\\$","\\\\\\$");
		
		return str;
				
	}
	/**
	 * To escape single-quotes in a string to be used inside shell script command with single-quotes
	 */
	public static String escapeSingleQuotedShellString(String str) {
		if(StringUtil.isEmpty(str)) {
		   return str;
		}
		return str.replaceAll("'", "'\\\\''");
	}
	
	public static String getOUName(String distinguishedName)
	{
		String OUName = "";
		try {
			// Get rdn list of the distinguishedName
			LdapName dn = new LdapName(distinguishedName);
			List<Rdn> rdns = dn.getRdns();

			// iterate all rdn
			for(int i = 0; i < rdns.size(); i++)
			{
				Rdn rdn = rdns.get(i);
				if(!rdn.getType().equalsIgnoreCase("DC")) {
					OUName = OUName + (OUName.equals("") ? rdn.getValue() : "/"+ rdn.getValue());
				}
			}
		}
		catch(InvalidNameException ine) {
			strLogger.log(Level.INFO,"Invalid LDAP name : " + distinguishedName);
		}
		catch(Exception e) {
			strLogger.log(Level.INFO, e.getMessage());
		}
		
		if(OUName.equals(""))
		{
			OUName = distinguishedName;
		}
		return OUName;
	}
	public static boolean isValidJSON(String jsonString)
	{
		try
		{
			new JSONObject(jsonString);
		}
		catch(JSONException ex)
		{
			try
			{
				new JSONArray(jsonString);
			}
			catch(JSONException ex1)
			{
				return false;
			}
		}
	catch(Exception e)
		{
		    e.printStackTrace();
		    return false;    
		}
		return true;
	}
	
	public static String join(JSONArray stringArray, String separator) 
	{
	    StringBuilder joinedString = new StringBuilder();
	    if(stringArray!=null) {
		    for (int i = 0; i < stringArray.length(); i++) 
		    {
		        if (i > 0) 
		        {		            
		            joinedString.append(separator);
		        }
		        joinedString.append(stringArray.optString(i));
		    }
	    }
	    return joinedString.toString();
	}
	
	public static String generateRandomString(int blockSize)
	{
		return new String(generateRandomByteArray(blockSize));
	}
	private static byte[] generateRandomByteArray(int size) 
	{
		byte[] randomByte = new byte[size];
		SecureRandom random = new SecureRandom();
		int charsetLength = ALPHA_NUMERIC_WITH_SPECIAL_CHARS.length();
		
		for (int i = 0; i < size; i++) 
		{
			randomByte[i] = (byte) ALPHA_NUMERIC_WITH_SPECIAL_CHARS.charAt(random.nextInt(charsetLength));
		}
		return randomByte;
	}
	public static String escapeFormulaInjection(String value) 
	{ 
	String[] symbols = { "=", "+", "-", "@" };
		boolean flg = false;
		for (String symbol : symbols) 
		{
			if (value.startsWith(symbol)) 
				{
					flg = true; 
					break;
				}
		}
		return flg ? "'" + value : value;
	}
	
	public static HashMap<String,String> processQueryString(String queryString)
    {
        HashMap<String, String> queryParam = new HashMap<String, String>();
        try
        {
            if(StringUtil.isEmpty(queryString))
            {
                return queryParam;
            }
            String []params = queryString.split("&");
            for(String param : params)
            {
                queryParam.put(param.substring(0, param.indexOf("=")), URLDecoder.decode(param.substring(param.indexOf("=") + 1), "UTF-8"));
            }
        }
        catch(Exception e)
        {
           strLogger.log(Level.SEVERE, "Exception in processQueryString"+ e.getMessage());
        }
        return queryParam;
    }
	public static String getURI(String url) 
	{
		if (StringUtil.isEmpty(url)) 
		{
			return url;
		}
		int index = url.indexOf('?');
		if (index != -1) 
		{
			return url.substring(0, index);
		}
		return url;
	}

	public static String getQueryParams(String url) 
	{
		if (StringUtil.isEmpty(url)) 
		{
			return url;
		}
		int index = url.indexOf('?');
		if (index != -1) 
		{
			return url.substring(index + 1);
		}
		return url;
	}	

	public static String getMaskedString(String text, int prefixLen, int suffixLen)
	{
		char[] charText = text.toCharArray();
		if(charText.length > 4)
			Arrays.fill(charText, prefixLen, suffixLen, '*');
				
		return new String(charText);
	}

	public static boolean isFilePath(String str)
	{
		return (!isEmpty(str) && (str.contains("\\") || str.contains("/")));
	}	
	
	public static boolean isValidHostName(String hostName)
	{
		return !isEmpty(hostName) && Pattern.matches("^[a-zA-Z0-9-\\.]{0,255}$", hostName); 
	}

	public static String base64Decode(String value)
	{
		String decodedString = null;
		try 
		{
			byte[] decodedValue = java.util.Base64.getMimeDecoder().decode(value);
			decodedString = new String(decodedValue);
		} 
		catch (Exception exception) 
		{
			strLogger.log(Level.INFO, "StringUtil :: base64Decode :: exception - ", exception);
		}
		return decodedString;
	}
	
	public static String getPartialUserName(String userName) {
		if(StringUtil.isEmpty(userName)) {
			return userName;
		}
		char[] charName = userName.toCharArray();
		if(charName.length > 2) {
			Arrays.fill(charName, 2, charName.length - 1,'*');
		}
		return new String(charName);
	}
	
	/**
	 * To get an unique token
	 */
	public static String getUniqueToken()
	{
		String uniqueToken = null;
		try
		{
			uniqueToken = UUID.randomUUID().toString();
			uniqueToken = uniqueToken.replaceAll("-", "");
		}
		catch(Exception exception) 
		{
			strLogger.severe("Exception while getting unique token. Error:" + exception.getMessage());
		}
		return uniqueToken;
	}

	public static Long[] stringSetToLongArray(Set<String> stringSet)
    {
        Long[] longArray = new Long[stringSet.size()];
        int i = 0;
        for(String value : stringSet)
        {
            longArray[i++] = Long.parseLong(value); 
        }
        return longArray;
    }
	
	/*
	To check alphabets only
	*/
	public static boolean isValidAlpha(String s) {
		String alphaRegex = "^[a-zA-Z]*$";
		return s.matches(alphaRegex);
}
	
	public static boolean isValidNumber(String number) {
		String numberRegex = "^[0-9]+$";
		return number.matches(numberRegex);
	}
	
	public static boolean isValidMobileFormat(String mobileNumber, String[] formats) {
		boolean isValidMobileFormat = false;
		if((formats != null) && formats.length > 0) {
			for(int i=0; i < formats.length; i++) {
				//Step 1: To replace given format using regex - here (), + , and " x" replacing by - \(a regex
				String formatRegex = formats[i].replace("x", "\\d").replace("X", "\\d").replace("+", "\\+").replace("(", "\\(").replace(")", "\\)");
				
				//Step 2:To replace consecutive spacing in given format.
				formatRegex = formatRegex.trim().replaceAll("  +"," ");

				Pattern pattern = Pattern.compile(formatRegex);
				Matcher matcher = pattern.matcher(mobileNumber);
				//To replace consecutive spacing in mobile no.
				mobileNumber = mobileNumber.trim().replaceAll("  +"," "); 
				
				if( mobileNumber != ""
					&& formats[i].trim().replaceAll("  +"," ").length() == mobileNumber.length()
					&& matcher.find())
					{
						isValidMobileFormat = true; 
						break;
					}
			}	
		}	
		return isValidMobileFormat ;
	}
	
	public static String powerShellEscape(String str)
	{
		if(str==null)return null;
		String[] chars = new String[] {"`","$","\"","\r","\n","#","}","{","'"};          
		String ret = str;
		for(String s : chars) {
			if(ret.contains(s) && s.equalsIgnoreCase("\r")) {
				ret = ret.replace(s,"\\r");
			} else if(ret.contains(s) && s.equalsIgnoreCase("\n")) {
                ret = ret.replace(s,"\\n");
			}else if(ret.contains(s)){
				ret = ret.replace(s, "`"+s);
					}
		}
		return ret;
	}
	
	public static String encodePSCommand(String powerShellCommand)
	{
		return "([System.Text.Encoding]::Utf8.GetString([System.Convert]::FromBase64String('"+Base64.encodeBase64String(powerShellCommand.getBytes())+"')))";
	}
	
	public static String encodePSParam(String paramValue)
	{
		return "([System.Text.Encoding]::Utf8.GetString([System.Convert]::FromBase64String(\""+Base64.encodeBase64String(paramValue.getBytes())+"\")))";
	}
	
	public static String compress(String data) {
	    Deflater deflater = null;
	    String compressedString = null;

	    try {	        
	        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

	            byte[] input = data.getBytes(StandardCharsets.UTF_8);
	            deflater = new Deflater(Deflater.BEST_SPEED);
	            deflater.setInput(input);
	            deflater.finish();

	            byte[] buffer = new byte[1024];
	            while (!deflater.finished()) {
	                int count = deflater.deflate(buffer);
	                byteArrayOutputStream.write(buffer, 0, count);
	            }

	            compressedString = java.util.Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
	        }
	    } catch (Exception e) {
			strLogger.log(Level.SEVERE, "StringUtil:: compress : Exception - ", e);
	    } finally {
	        if (deflater != null) {
	            deflater.end();
	        }
	    }

	    return compressedString;
	}

	public static String decompress(String compressedString) {
	    Inflater inflater = null;
	    String decompressedString = null;

	    try {	        
	        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

	            byte[] compressedData = java.util.Base64.getDecoder().decode(compressedString);
	            inflater = new Inflater();
	            inflater.setInput(compressedData);

	            byte[] buffer = new byte[1024];
	            while (!inflater.finished()) {
	                int count = inflater.inflate(buffer);
	                byteArrayOutputStream.write(buffer, 0, count);
	            }

	            decompressedString = byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
	        }
	    } catch (Exception e) {
			strLogger.log(Level.SEVERE, "StringUtil:: decompress : Exception - ", e);	    
	    } finally {
	        if (inflater != null) {
	            inflater.end();
	        }
	    }

	    return decompressedString;
	}
	
	public static boolean validateStringOnRegex(String input,String regex) {
		  PatternMatcherWrapper pattern = null;
		  
		  if(patternMap.containsKey(regex)) {
			  pattern = patternMap.get(regex);
		  }
		  else {
			  pattern = new PatternMatcherWrapper(regex);
			  pattern.sensitiveValue(true);
			  patternMap.put(regex, pattern);
		  }
		  
		  return pattern.matches(input);
	   }
	
	public static boolean isValidRegexPattern(String regex) {

		try {
			Pattern.compile(regex);
		} catch (Exception e) {
			strLogger.log(Level.SEVERE, "::Invalid regex pattern isValidRegexPattern::"+regex,e);
			return false;
		}
		return true;
	}
	
		
}
