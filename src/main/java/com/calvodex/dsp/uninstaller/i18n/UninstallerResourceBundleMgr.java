package com.calvodex.dsp.uninstaller.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Locale;

/**
 * Caches one bundle per Locale in rbLocaleMap. Entries are never removed, so a bundle is read from
 * disk once per locale.
 */
public class UninstallerResourceBundleMgr {
	
	private static volatile UninstallerResourceBundleMgr instance = null;
	private HashMap rbLocaleMap = new HashMap();
	
	private UninstallerResourceBundleMgr() {
	}
	
	public static UninstallerResourceBundleMgr getInstance() {
		if(instance==null) {
			synchronized(UninstallerResourceBundleMgr.class) {
				instance = new UninstallerResourceBundleMgr();
			}
		}
		return instance;
	}
	
	/**
	 * Method to obtain the bundle based on the server locale.
	 */
	public UninstallerAdvNetResourceBundle getBundle() {
		return getBundle(getServerLocale());
	}
	
	/**
	 * Method to return the bundle based on locale.
	 * Bundles are cached per locale.
	 */
	public UninstallerAdvNetResourceBundle getBundle(Locale locale) {
		UninstallerAdvNetResourceBundle rb = null;
		try {
			rb = (UninstallerAdvNetResourceBundle)rbLocaleMap.get(locale);
			if(rb==null) {
				// A bundle whose file failed to load is cached as well, and from then on it
				// returns keys unchanged.
				rb = new UninstallerAdvNetResourceBundle(locale);
				rbLocaleMap.put(locale, rb);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rb;
	}
	
	
	/**
	 * Method to obtain the server locale from the locale stored for login id 1.
	 * If none is set, the JVM default locale is returned.
	 */
	public Locale getServerLocale() {
		Locale locale = null;
		Long localeId=getUserLocaleId(1L);
		// -1 means no DspUserLocale row or a failed query. 0 is treated the same way.
		if(localeId==0 || localeId==-1) {
			locale = Locale.getDefault();
		}
		else {
			// Any other stored id ends up as en_US through getLocale.
			locale = getLocale(localeId);
		}
		return locale;
	}
	
	/**
	 * Method to obtain localeId from the DB.
	 */
	public Long getUserLocaleId(Long loginId) {
		// Stays -1 when no row matches the login id or the query throws.
		Long localeId = -1L;
		try {
			Criteria crit = new Criteria(Column.getColumn("DspUserLocale", "LOGIN_ID"),loginId,0);
			DataObject dObj = DataAccess.get("DspUserLocale",crit);
			if(!dObj.isEmpty()) {
				Row r = dObj.getFirstRow("DspUserLocale");
				localeId = (Long)r.get("LOCALE_ID");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return localeId;
	}
	
	/**
	 * Method to obtain locale based on localeId. Always returns the English (US) locale.
	 */
	private Locale getLocale(Long localeId) {
	    Locale locale = new Locale("en","US");
		return locale;
	}

}
