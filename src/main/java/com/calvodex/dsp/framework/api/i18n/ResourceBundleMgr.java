/*
 * Caches one AdventNetResourceBundle and one JsMessage per Locale, creating each on first request
 * and reusing it afterwards. The locale comes from the caller, from the session's DspUserLocale
 * attribute, or from the locale selected in LocaleSettings.
 */
package com.calvodex.dsp.framework.api.i18n;

import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.i18n.JsMessage;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ResourceBundleMgr 
{
	/**
	 * Keyed by Locale; entries are added on first use and never removed.
	 */
	private HashMap rbLocaleMap;
	private HashMap jsLocaleMap;
	private static volatile ResourceBundleMgr instance = null;

	private ResourceBundleMgr()
	{
		rbLocaleMap = new HashMap();
		jsLocaleMap = new HashMap();
	}
	
	/**
	 * @return ResourceBundleMgr instance
	 */
	@Deprecated
	public static ResourceBundleMgr getInstance() {
		if (instance == null)
		{
			synchronized (ResourceBundleMgr.class) {
				if (instance == null)
				{
					instance = new ResourceBundleMgr();
				}
			}
		}
		return instance;
	}
	
	public AdventNetResourceBundle getBundle() 
	{
		return getBundle(LocaleSettings.getInstance().getLocale(LocaleSettings.getInstance().getSelectedLocaleId()));
	}
	/**
	 * If construction throws, the error is printed and null is returned without caching, so the
	 * next call tries again.
	 */
	public AdventNetResourceBundle getBundle(Locale locale) 
	{
		AdventNetResourceBundle rb = null;
		try 
		{
			rb = (AdventNetResourceBundle)rbLocaleMap.get(locale);
			if(rb == null)
			{
				rb = new AdventNetResourceBundle(locale);
				rbLocaleMap.put(locale, rb);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return rb;
	}
	
	public AdventNetResourceBundle getBundle(HttpServletRequest request) 
	{
		// If reading the session fails, locale stays null and that null is passed to
		// getBundle(Locale).
		Locale locale = null;;
		try {
		HttpSession session = request.getSession();
		if(session.getAttribute("DspUserLocale") != null){
			locale = (Locale)session.getAttribute("DspUserLocale");
		}else{

			locale = LocaleSettings.getInstance().getLocale(LocaleSettings.getInstance().getSelectedLocaleId());
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return getBundle(locale);
	}
	
	/**
	 * Returns "" when the JsMessage cannot be built or read. A failed build is not cached.
	 */
	public String getJsMessage(Locale locale) 
	{
		String jsMessage = "";
		try 
		{
			JsMessage jsBundleObj = (JsMessage)jsLocaleMap.get(locale);
			if(jsBundleObj == null)
			{
				jsBundleObj = new JsMessage(locale);
				jsLocaleMap.put(locale, jsBundleObj);
			}
			jsMessage = jsBundleObj.getString();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return jsMessage;
	}
}
