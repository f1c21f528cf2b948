/*
 * Maps locale IDs from DspLocaleDetails to Locale objects and tracks the system-wide selected
 * locale ID and per-login choices stored in DspUserLocale. The singleton constructor reads
 * LOCALE_ID from the system parameters and caches every locale row. getLocale serves from that
 * cache and returns the JVM default for unknown IDs. Per-login lookups return -1 when there is no
 * row, then fall back to login 1's choice and finally to the request's locale or the JVM default.
 */
package com.calvodex.dsp.framework.api.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LocaleSettings{
	/**
	 * Selected system locale ID; both setters write the LOCALE_ID parameter before changing it.
	 */
	private Long selectedLocale_Id;
	private static volatile LocaleSettings instance = null;
	/**
	 * Filled at construction and refreshed per entry by updateLocaleDetails.
	 */
	private final ConcurrentHashMap<Long,Locale> localeMap = new ConcurrentHashMap<Long,Locale>();
	private static Logger logger = Logger.getLogger("ReportLogger");

	public static LocaleSettings getInstance() {
		if (instance == null)
		{
			synchronized (LocaleSettings.class) {
				if(instance == null)
				{
					instance = new LocaleSettings();
				}
			}
		}
		return instance;
	}

	private LocaleSettings(){
		// Parsed before the cache load and outside its try, so a non-numeric LOCALE_ID makes the
		// constructor throw instead of being logged.
		this.selectedLocale_Id = Long.parseLong((String) CommonUtil.getSystemParam("LOCALE_ID").get());
		try {
			// A load failure is only logged. The cache then stays empty and every getLocale call
			// returns the JVM default.
			initializeLocaleCache();
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"Exception-,Couldn't load locales to cache.",e);
		}
	}
	
	private void initializeLocaleCache() throws DataAccessException{
		// With no criteria, every row of the table is read.
		DataObject dataObject = CommonUtil.getPersistence().get("DspLocaleDetails",(Criteria)null);
		Iterator<?> iterator = dataObject.getRows("DspLocaleDetails");
		Row row;
		while(iterator.hasNext()){
			row = (Row)iterator.next();
			localeMap.put(row.getLong("LOCALE_ID"), constructLocaleFromRow(row));
		}
	}
	
	private Locale constructLocaleFromRow(Row row){
		String language = row.getString("LOCALE_LANGUAGE");
		String country = row.getString("LOCALE_COUNTRY");
		Locale localeObject;
		// For example, language "de" with country "DE" gives de_DE, while country "" or null gives
		// plain de.
		if((country != null) && (!country.equals(""))){
			localeObject = new Locale(language,country);
		}else{
			localeObject = new Locale(language);
		}
		return localeObject;
	}

	/**
	 * Switches only when the ApplicationResources file for that locale exists under the server
	 * directory's resources/fap folder; otherwise it returns with nothing changed. Without the
	 * server.dir property, the base is the parent of the working directory.
	 */
	public void setSelectedLocaleId(Long localeId)
	{			
		String serverDir = System.getProperty("server.dir");
		if (serverDir == null)
		{
			serverDir = System.getProperty("user.dir")+File.separator+".."+File.separator;
		}
		String resourceFileName = serverDir+File.separator+"resources"+File.separator+"fap"+File.separator+
				AdventNetResourceBundle.getInstance().getLocaleFile("ApplicationResources", getLocale(localeId));
		File propFile = new File(resourceFileName);
		if(!propFile.exists()){
			return;
		}

		// The parameter is persisted first, so the field moves only after the write call returns.
		CommonUtil.updateSyMParameter("LOCALE_ID", Long.toString(localeId));
		selectedLocale_Id = localeId;
	}

	public Long getSelectedLocaleId()
	{
		return selectedLocale_Id;
	}

	/**
	 * Matches on language only. With a JVM default of en_US, the first row with language "en" is
	 * selected. No match leaves the selection unchanged.
	 */
	public void setDefaultLocale() {
		try 
		{
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			logger.log(Level.INFO,"Default Locale language :\t" + language);			
			Criteria crit = new Criteria(Column.getColumn("DspLocaleDetails", "LOCALE_LANGUAGE"),language, 0);
			DataObject dObj = CommonUtil.getPersistence().get("DspLocaleDetails", crit);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("DspLocaleDetails");

				CommonUtil.updateSyMParameter("LOCALE_ID", row.get("LOCALE_ID").toString());
				selectedLocale_Id = ((Long)row.get("LOCALE_ID"));
			}
		} catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while updating Default Locale: in DB. ",ex);
		}
	}

	/**
	 * Deletes any existing row for the login and adds the new one in the same DataObject, so a
	 * single update applies both. The session attribute is then set, and getClientLocale reads it
	 * instead of the database.
	 */
	private void setUserLocale(Long loginId, Long localeId, HttpServletRequest request) {
		try{
			Criteria crit = new Criteria(Column.getColumn("DspUserLocale", "LOGIN_ID"),loginId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("DspUserLocale", crit);
			if (!dObj.isEmpty()) {
				dObj.deleteRows("DspUserLocale", crit);
			}
			Row r = new Row("DspUserLocale");
			r.set("LOGIN_ID", loginId);
			r.set("LOCALE_ID", localeId);
			dObj.addRow(r);
			CommonUtil.getPersistence().update(dObj);

			Locale locale = getLocale(localeId);
			request.getSession().setAttribute("DspUserLocale",locale);
		} catch (Exception e)	{
			e.printStackTrace();
		}
	}	

	/**
	 * Persists the new language and country, then rebuilds the cached Locale from the same row so
	 * the cache matches the table. An unknown ID is a no-op.
	 */
	private void updateLocaleDetails(Long localeId, String language,String country){
		try{
			Criteria crit = new Criteria(Column.getColumn("DspLocaleDetails", "LOCALE_ID"),localeId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("DspLocaleDetails", crit);
			if (!dObj.isEmpty()) {				
				Row r = dObj.getFirstRow("DspLocaleDetails");
				r.set("LOCALE_LANGUAGE", language);
				r.set("LOCALE_COUNTRY", country);
				
				dObj.updateRow(r);
				CommonUtil.getPersistence().update(dObj);
				
				localeMap.put(localeId, constructLocaleFromRow(r));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Login 1's stored locale serves as the server locale. A result of 0 or -1 (no row) falls back
	 * to the JVM default.
	 */
	private Locale getServerLocale(){
		Locale locale = null;
		Long localeId = getUserLocaleId(1L);
		if((localeId != 0) && (localeId!=-1)){
			locale = getLocale(localeId);
		}
		else{
			locale = Locale.getDefault();
		}
		return locale;
	}

	
	/**
	 * The session attribute set by setUserLocale takes priority. Otherwise the session's
	 * FAP_SESSION_LOGIN_ID drives the database lookup.
	 */
	private Locale getClientLocale(HttpServletRequest request){
		HttpSession session = request.getSession();
		Locale locale = (Locale)session.getAttribute("DspUserLocale");
		if(locale == null){
			Long loginId = (Long) request.getSession().getAttribute("FAP_SESSION_LOGIN_ID");
			return getClientLocale(loginId, request);
		}
		return locale;
	}
	
	private Locale getClientLocale(Long loginId, HttpServletRequest request)
	{
		Locale locale = null;

		try
		{
			Long localeId = getClientLocaleId(loginId);
			// -1 means neither this login nor login 1 has a row, so the request's own locale is
			// used.
			if((localeId != 0) && (localeId!=-1)){
				locale = getLocale(localeId);
			}
			else{
				locale = request.getLocale();
			}
		} catch(Exception e)	{
			e.printStackTrace();
		}
		return locale;
	}


	/**
	 * Returns -1 when the login has no row or the query fails.
	 */
	private Long getUserLocaleId(Long loginId){ 
		Long localeId = -1L;
		try	{ 
			Criteria crit = new Criteria(Column.getColumn("DspUserLocale", "LOGIN_ID"),loginId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("DspUserLocale", crit);

			if (!dObj.isEmpty())	{
				Row r = dObj.getFirstRow("DspUserLocale");
				localeId = (Long) r.get("LOCALE_ID");
			}
		}	catch (Exception e)	{
			e.printStackTrace();
		}
		return localeId;
	}

	/**
	 * IDs not in the cache yield the JVM default locale.
	 */
	public Locale getLocale(Long localeId){
        return localeMap.getOrDefault(localeId, Locale.getDefault());
	}

	public Locale getSelectedLocale(){
		return getLocale(getInstance().getSelectedLocaleId());
	}
	
	private Long getClientLocaleId(Long loginId){
		Long localeId = getUserLocaleId(loginId);	
		// no locale stored for this login: fall back to the locale of login 1
		if((localeId == -1) && ((loginId == null) || !(loginId.equals(1L)))){
				localeId = getUserLocaleId(1L);
		}
		return localeId;
	}
}
