package com.calvodex.ela.server.common.io.file;

import com.adventnet.sa.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides operations to handle file content
 */
public class ELAFileHandler
{
  public static final String        LINE_SEPARATOR = System.getProperty("line.separator");
  private static final Logger LOGGER = Logger.getLogger(ELAFileHandler.class.getName());

  /**
   * Constants needed to handle the queries related to replace operations. 
   * Refer below methods to handle changes in file
   */
  public enum REPLACE_TYPE_CONSTANTS  { REPLACE_LINE, REPLACE_GIVEN_SUBSTRING, ADD_BEFORE_MATCH, ADD_AFTER_MATCH, REMOVE_LINE };
  public enum COMPARE_TYPE_CONSTANTS  { EQUALS, EQUALS_IGNORE_CASE, STARTS_WITH, ENDS_WITH, CONTAINS, 
                                        STARTS_WITH_IGNORE_CASE, ENDS_WITH_IGNORE_CASE, CONTAINS_IGNORE_CASE,  
                                        STARTS_WITH_REVERSE, ENDS_WITH_REVERSE, CONTAINS_REVERSE,
                                        STARTS_WITH_IGNORE_CASE_REVERSE, ENDS_WITH_IGNORE_CASE_REVERSE, CONTAINS_IGNORE_CASE_REVERSE };

  /**
   * Cumulative method in handling the changes like replacing, adding, removing a particular line in a file.
   * 
   * @param  filePath full path of the file that need to be handed
   * @param  changeKeyList contains the string and the string that should be applied over that condn.
   * @param  comptype condn type operation
   * @param  replaceType type of update or replace needed.
   */
  public static void handleScriptFileChanges(String filePath, HashMap<String, String> changeKeyList, int comptype, int replaceType)
  {
    File scriptFile = new File(filePath);
    
    // A missing file is ignored silently, and nothing is returned to the caller.
    if(scriptFile.exists())
    {
      handleFileContent(scriptFile, changeKeyList, comptype, replaceType);
      
    }
  }
  
  /**
   * Generalized API to move a source file to destination 
   * 
   * @param target file that need to be moved to other location
   * @param dest  destination handler to move the file to
   * @param replaceExisting whether an existing destination file is replaced
   * 
   * @return true if file is moved
   */
  public static boolean moveFile(File target, File dest, boolean replaceExisting) {
	 
	  // A null argument, a missing source or a directory source returns false without attempting
	  // the move.
	  if(target != null && dest != null && target.exists()  && target.isFile() )
	  {
		  try
		  {
			  if(replaceExisting)
			  { 
				  java.nio.file.Files.move(target.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			  }
			  else
			  {
				  // Without REPLACE_EXISTING, an existing destination makes the move throw. That
				  // exception is logged and false is returned.
				  java.nio.file.Files.move(target.toPath(), dest.toPath());
			  }
			  
			  return true;
		  }
		  catch(Exception e)
		  {  LOGGER.log(Level.WARNING,"Moving "+target.getName()+" to "+dest.getName()+" failed due to : "+e.getMessage());
		  }
	  }
	  else
	  {  LOGGER.log(Level.WARNING,"Moving "+target+" to "+dest+" failed.");
	  }
	  
	  return false;
  }
  
  /**
   * Searches a file in the given input parameters and replace the matching words with the 
   * corresponding word specified. making all the changes and write the whole content to the file again.
   * 
   * @param dest file in which to change the content
   * @param wordsList matching words list and word to replace values
   * @param compType type of matching condn operation
   * @param replaceType type of update/replacing needed 
   * 
   * @return true if file handled successfully
   * 
   * NOTE: make sure you have a single line with the same string not matching with the other's to avoid duplicate lines
   * ex if you search for "catalina.jar" and replace anything that endswith with "Catalina" operations may fail or nullpointer
   */
  public static boolean handleFileContent(File dest, HashMap<String, String> wordsList, int compType, int replaceType)
  {
    boolean status = true;
    
    if(dest != null && dest.exists() && dest.isFile())
    {
      BufferedReader reader = null;
      FileWriter writer = null;
      // The whole file is read into memory before writing. A read failure leaves the file
      // untouched, but a failure while writing can leave it truncated.
      ArrayList<String> filecontent = new ArrayList<String>();
      
      try
      {
        String temp = null, result;
        // The file is read and written in the platform default charset.
        reader = new BufferedReader(new FileReader(dest));
        
        while((temp = reader.readLine()) != null)
        {
          result = getResultStringByCondn(wordsList, temp, compType, replaceType);
          
          // A null result drops the line from the file, which is how REMOVE_LINE works.
          if(result != null)
          {
            filecontent.add(result);
          }
        }
        
        writer = new FileWriter(dest);
        
        for(String params : filecontent)
        {
          // Every line is rewritten with the platform separator, so the file's original line
          // endings are normalized. If every line is removed, the file ends up empty.
          writer.write(params+LINE_SEPARATOR);
        }
        
        writer.flush();
      }
      catch(Exception exp)
      {
        status = false;
        exp.printStackTrace();
      }
      finally
      {
        if(reader != null)
        {
          try
          {
            reader.close();
          }
          catch(Exception exp)
          {
            LOGGER.info("Problem while closing InputStreamReader, Exception details : "+exp.getMessage());
          }
        }
        
        if(writer != null)
        {
          try
          {
            writer.close();
          }
          catch(Exception exp)
          {
            LOGGER.info("Problem while closing OutputStreamWriter, Exception details : "+exp.getMessage());
          }
        }
      }
    }
    else
    {
      status = false;
      LOGGER.info("Invalid file selection found : "+dest);
    }
    
    return status;
  }
  
  /**
   * Based on the condition type and content given it searches and replce the content.
   * 
   * @param wordsList matching string and replacable string
   * @param filecontent single line string from which the text to be replaced/updated
   * @param compType type of matching condn for validation
   * @param replaceType type of text replace/update
   * 
   * @return String  after doing the replce/update operation
   */
  private static String getResultStringByCondn(HashMap<String, String> wordsList, String filecontent, int compType, int replaceType)
  {
    Set<String> keys = wordsList.keySet();
    
    // Every matching key is applied, in HashMap iteration order, which is unspecified. Each later
    // key is tested against the line as already changed by earlier keys.
    for(String condnContent : keys)
    {
      boolean match = CommonUtil.compareString(filecontent, condnContent, compType);
      
      if(match)
      {
        filecontent = getTextByreplaceType(filecontent, wordsList.get(condnContent), condnContent, replaceType);
      }
    }
    
    return filecontent;
  }
  
  /**
   * Handles with different type of replace operations
   */
  private static String getTextByreplaceType(String filecontent, String condnValue, String condnKey, int replaceType)
  {
    String result = null;
    
    // Case values are the ordinals of REPLACE_TYPE_CONSTANTS: 0 REPLACE_LINE, 1
    // REPLACE_GIVEN_SUBSTRING, 2 ADD_BEFORE_MATCH, 3 ADD_AFTER_MATCH, 4 REMOVE_LINE.
    switch(replaceType)
    {
      // For example, line "x=1" with value "y=2" becomes "x=1", separator, "y=2". It is written
      // out as two lines.
      case 3  : filecontent = filecontent+LINE_SEPARATOR+condnValue;
                result = filecontent;
                break;
      case 2  : filecontent = condnValue+LINE_SEPARATOR+filecontent;
                result = filecontent;
                break;
      // This is a literal replacement of every occurrence, not a regex. For example, with key
      // "a.jar" and value "b.jar", the line "a.jar;a.jar" becomes "b.jar;b.jar".
      case 1  : result = filecontent.replace(condnKey, condnValue);
    	        break;
      
      case 0  : result = condnValue;
                break;
      
      case 4  : result = null;
      break;
      // An unknown replace type leaves the line unchanged.
      default : result = filecontent;
    }
    
    return result;
  }
}
