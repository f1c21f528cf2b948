/*
 * Static string helpers: regex-based nth-occurrence search, HTML and Java-style escaping,
 * comma-joining of lists and arrays, parsing of id strings into Long values, prefix and substring
 * tests, masking, and a 64-hex-character check. Most methods expect non-null input; encodeHTML and
 * decodeHTML instead turn null into an empty string.
 */
package com.calvodex.itsf.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;

public class StringUtil {
	private static final Logger LOGGER = Logger.getLogger(StringUtil.class.getName());
	/**
	 * Anchored at both ends, so find() succeeds only when the whole string is exactly 64
	 * hexadecimal characters of either case.
	 */
	private static final Pattern SHA265HASH_PATTERN = Pattern.compile("^[a-fA-F0-9]{64}$");
	
	/**
	 * The needle is compiled as a regular expression. For example, "a,b,c" with needle "," and
	 * occurrence 2 returns 3. An occurrence of zero or less, or fewer matches than requested,
	 * throws IndexOutOfBoundsException.
	 */
	public static int findNthIndexOf(String str, String needle, int occurence) throws IndexOutOfBoundsException {
	    int index = -1;
	    Pattern pattern = Pattern.compile(needle, Pattern.MULTILINE);
	    Matcher matchr = pattern.matcher(str);
	    while (matchr.find()) {
	        // The counter is decremented before the test, so the match where it reaches zero is
	        // the requested one.
	        if (0==--occurence) {
	            index = matchr.start();
	            break;
	        }
	    }
	    if (0 > index) {
	        throw new IndexOutOfBoundsException();
	    }
	    return index;
	}
	
	/**
	 * Null input is logged and returns an empty string rather than null.
	 */
	public static String encodeHTML(String str) {
		if (str != null) {
			str = StringEscapeUtils.escapeHtml4(str);
		}
		else {
			LOGGER.info("CommonUtil encodeHTML Null Pointer Exception");
			str = "";
		}
		return str;
	}
	public static String decodeHTML(String str) {
		if (str != null) {
			str = StringEscapeUtils.unescapeHtml4(str);
		}
		else {
			LOGGER.info("CommonUtil decodeHTML Null Pointer Exception");
			str = "";
		}
		return str;
	}
	
	/**
	 * Escapes double quotes and backslashes with a backslash and writes control characters as Java
	 * escapes, for example a"b becomes a\"b and a newline becomes \n.
	 */
	public static final CharSequenceTranslator ESCAPE_JAVA =
	        new LookupTranslator(
	                  new String[][] {
	                          { "\"", "\\\"" },
	                          { "\\", "\\\\" },
	            }).
	            with(
	                    new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE()));
	
	/**
	 * Returns null for null input.
	 */
	public static String getEscapedString(String value) {
	    String result = null;
	    if(value!=null) {
	        result=ESCAPE_JAVA.translate(value);
	    }
	    return result;
	}
	
	/**
	 * Joins non-null, non-empty items with commas, for example ["a", "b"] gives "a,b"; a null or
	 * empty list returns null.
	 */
	public static String listToString(List<String> attributeList) {
		if(attributeList!=null && !attributeList.isEmpty())
		{
			StringBuffer buffer=new StringBuffer();
			for(int i=0;i<attributeList.size();i++)
			{
				if(attributeList.get(i)!=null && !attributeList.get(i).isEmpty())
				{
					if(i==attributeList.size()-1){
						buffer.append(attributeList.get(i));
					}else{
						buffer.append(attributeList.get(i)).append(",");
					}
				}
			}
			return  buffer.toString();
		}
		return null;
	}
	
	/**
	 * Same joining as listToString for Long values, skipping only null items.
	 */
	public static String longListToString(List<Long> attributeList) {
		if(attributeList!=null && !attributeList.isEmpty())
		{
			StringBuffer buffer=new StringBuffer();
			for(int i=0;i<attributeList.size();i++)
			{
				if(attributeList.get(i)!=null)
				{
					if(i==attributeList.size()-1){
						buffer.append(attributeList.get(i));
					}else{
						buffer.append(attributeList.get(i)).append(",");
					}
				}
			}
			return  buffer.toString();
		}
		return null;
	}
	/**
	 * Every element is converted with toString, so the array and its elements must be non-null.
	 */
	public static String arrayToString(Object[] data)
	{
	    StringBuffer buffer=new StringBuffer();
		for(int i=0;i<data.length;i++)
		{
			buffer.append(data[i].toString());
			if(i<data.length-1)
			{
				buffer.append(",");
			}
		}
		return buffer.toString();
	}
	/**
	 * Each entry must parse as a long, otherwise NumberFormatException is thrown.
	 */
	public static List<Long> stringArryToLongList(String[] requestedGroupIDs) {
		List<Long> list=new ArrayList<Long>();
		for (String id : requestedGroupIDs) {
			list.add(Long.parseLong(id));
		}
		return list;
	}
	
	
	public static Long[] stringArryToLongArray(String[] requestedGroupIDs) {
		Long[] result=new Long[requestedGroupIDs.length];
		for(int i=0;i<requestedGroupIDs.length;i++)
		{
			result[i]=Long.parseLong(requestedGroupIDs[i]);
		}
		
		return result;
	}
	
	/**
	 * The separator is a regular expression, as String.split uses.
	 */
	public static Long[] stringToLongArray(String deviceIds,String split) {
		String []array=deviceIds.split(split);
		return stringArryToLongArray(array);
	}

	public static boolean isNumeric(String str) {
		return StringUtils.isNumeric(str);
	}
	

	/**
	 * Puts a backslash before each listed token, treating "&&" and "||" as single units, for
	 * example "a:b" becomes "a\:b" and "x&&y" becomes "x\&&y".
	 */
	public static String escapeString(String query) {
		String[] escapeChars = {"&&", "||", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", "*", "?", ":"};

		for(String token: escapeChars){
			if(query.contains(token)){
				// literal replacement: the tokens contain regex metacharacters
				query = query.replace(token, String.format("\\%s", token));
			}
		}
		return query;
	}
	
	/*Null - functions*/
	public static boolean isNullOrEmpty(String string) {
	    // Whitespace-only strings count as empty.
	    return string == null || string.trim().length() == 0;
	  }

	public static boolean isNotNullAndNotEmpty(String string) {
	    return !StringUtil.isNullOrEmpty(string);
	  }
	
	
    public static String addDoubleQuotes(String text) {
        return "\"" + text + "\"";
    }
    
    public static String addSingleQuotes(String text) {
        return "\'" + text + "\'";
    }
    /**
     * Returns on the first matching prefix in array order; startsWithWhat below returns that
     * prefix, or null when none match.
     */
    public static boolean startsWithAny(String string, String[] prefixes) {
        for (String prefix : prefixes) {
            if (string.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    
    public static String  startsWithWhat(String string, String[] prefixes) {
        for (String prefix : prefixes) {
            if (string.startsWith(prefix)) {
                return prefix;
            }
        }
        return null;
    }
    
    public static boolean containsAny(String string, String[] suffixes) {
        for (String suffix : suffixes) {
            if (string.contains(suffix)) {
                return true;
            }
        }
        return false;
    }
    
    public static String containsWhat(String string, String[] suffixes) {
        for (String suffix : suffixes) {
            if (string.contains(suffix)) {
                return suffix;
            }
        }
        return null;
    }
    
    /**
     * Keeps start characters at each end and stars the middle, for example "abcdefgh" with start 2
     * gives "ab****gh".
     */
    public static String maskString(String strText, int start) {
    	return strText.substring(0, start) + StringUtils.repeat("*", strText.length() - (start * 2)) + strText.substring(strText.length() - start);
    }
    
    public static Boolean isSHA265HashedString(String cardNumber) {
    	Matcher matcher = SHA265HASH_PATTERN.matcher(cardNumber);
		return matcher.find();
    }

}
