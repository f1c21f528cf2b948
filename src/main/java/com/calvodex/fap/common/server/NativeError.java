/*
 * Holds error entries grouped by key, each entry a Hashtable with ERROR_SEVERITY, an optional
 * ERROR_CODE and ERROR_MESSAGE. setErrorList appends an entry to a key's list, creating the table
 * on first use and resolving the message through the resource bundle. The getters read either the
 * first entry or the whole list, while getErrorMessage and toString render every entry as text.
 * Until setErrorList has been called, the getters return null, except getErrorList, which returns
 * an empty list.
 */
package com.calvodex.fap.common.server;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeError
{
  private static Logger logger = Logger.getLogger(NativeError.class.getName());

  private Hashtable errors = null;

  public Hashtable getErrors()
  {
    return this.errors;
  }

  /**
   * Returns only the first entry recorded for the key, or null when there is no table or no entry
   * for the key.
   */
  public Hashtable getError(Object key)
  {
    logger.log(Level.INFO,"The key on error is : "+key+" t error e" + this.errors);
    if(this.errors != null)
    {
      ArrayList<Hashtable> errorList = (ArrayList)this.errors.get(key);
      if(errorList != null)
      {
        return (Hashtable)errorList.get(0);
      }
      return null;
    }

    return null;
  }

  /**
   * Reads the severity of the first entry only; null when nothing is recorded for the key.
   */
  public String getSeverityLevel(Object key)
  {
    String s = null;
    if(this.errors != null)
    {
      ArrayList<Hashtable> errorList = (ArrayList)this.errors.get(key);

      if((errorList != null) && (!errorList.isEmpty()))
      {
        Hashtable h = errorList.get(0);
        s = (String)h.get("ERROR_SEVERITY");
      }
    }

    return s;
  }

  /**
   * Joins every entry for the key into one string. Each message is resolved through the bundle
   * again and cut at its last "."; e.g. "Disk full. Retry." becomes "Disk full. Retry". An entry
   * with a code gets " - ", the localized label, ":" and the code appended.
   */
  public String getErrorMessage(Object key)
  {
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    if(this.errors != null)
    {
      ArrayList<Hashtable> errorList = (ArrayList)this.errors.get(key);
      StringBuilder stringBuilder = new StringBuilder();
      if((errorList != null) && (!errorList.isEmpty()))
      {
        for (Hashtable hashtable : errorList)
        {
          String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
          if(message.indexOf(".") != -1)
          {
            message = message.substring(0, message.lastIndexOf("."));
          }
          String s = message;
          if(hashtable.get("ERROR_CODE") != null)
          {
        	  s = s + " - "+ rb.getString("fap.NativeError.Error_Code") +":" + (String)hashtable.get("ERROR_CODE") + " ";
        	
          }
          
          stringBuilder.append(s);
        }

        return stringBuilder.toString();
      }
    }

    return null;
  }

  /**
   * Gives an empty list before any error is set, but null once the table exists and the key has no
   * entry.
   */
  public ArrayList<Hashtable> getErrorList(Object key)
  {
    ArrayList<Hashtable> errorList = new ArrayList();

    if(this.errors != null)
    {
      errorList = (ArrayList)this.errors.get(key);
    }

    return errorList;
  }

  public void setErrorList(Object key, String errorSeverity, Object errorCode, Object errorMessage)
  {
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    if(this.errors == null)
    {
      this.errors = new Hashtable();
    }

    // Entries for a key accumulate in order, and the list is stored again below so that a newly
    // created one is kept.
    ArrayList<Hashtable> errorList = (ArrayList)this.errors.get(key);
    if(errorList == null)
    {
      errorList = new ArrayList();
    }
    Hashtable errorTable = new Hashtable();
    errorTable.put("ERROR_SEVERITY", errorSeverity);
    if(errorCode != null)
    {
      errorTable.put("ERROR_CODE", errorCode);
    }
    // The message is resolved once here and again by getErrorMessage and toString when they read
    // it.
    errorTable.put("ERROR_MESSAGE", rb.getString((String)errorMessage));
    errorList.add(errorTable);

    System.out.println("setting error lists : " + errorTable + " for the key : " + key);

    this.errors.put(key, errorList);
  }

  @Override
  public String toString()
  {
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    StringBuilder builder = new StringBuilder();
    if(this.errors != null)
    {
      Enumeration enumeration = this.errors.keys();
      while (enumeration.hasMoreElements())
      {
        // Keys are cast to String, so toString needs every key to be a String.
        String key = (String)enumeration.nextElement();
        ArrayList<Hashtable> list = (ArrayList)this.errors.get(key);
        builder.append("key is " + key);
        builder.append("error values = ");
        if((list != null) && (!list.isEmpty()))
        {
          for (Hashtable hashtable : list)
          {
            builder.append("{");
            builder.append("ERROR_SEVERITY : " + hashtable.get("ERROR_SEVERITY"));
            builder.append("ERROR_CODE : " + hashtable.get("ERROR_CODE"));
            builder.append("ERROR_MESSAGE : " + rb.getString((String)hashtable.get("ERROR_MESSAGE")));
            builder.append("}, ");
          }
        }
      }

      return builder.toString();
    }
    // With no errors recorded, the localized null-object text is returned.
    return rb.getString("fap.NativeError.Error_Object_is__null");
  }
}
