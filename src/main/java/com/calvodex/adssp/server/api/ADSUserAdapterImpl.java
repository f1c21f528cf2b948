/*
 * Resolves the locale for a login from ResourceBundleMgr. With no login id and no current request,
 * login 1's locale is used, falling back to the server default locale; otherwise the given login's
 * locale id is used, even when that login id is null.
 */
package com.calvodex.adssp.server.api;

import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.util.Locale;

public class ADSUserAdapterImpl extends OnPremUserImpl
{
	@Override
    public Locale getLocale(Long loginID) throws Exception
    {
		ResourceBundleMgr rbMgr = ResourceBundleMgr.getInstance();
		Long localeID = null;

		if(loginID == null && IDMThreadLocal.getCurrentRequest() == null)
		{
			localeID = rbMgr.getUserLocaleId(1L);

			// If login 1 yields locale id 0, the id of the server's default locale is looked up
			// and used instead.
			if(localeID == 0) 
				localeID = rbMgr.getLocaleId(rbMgr.getDefaultLocale().toString());
		}
		else
		{
			localeID = rbMgr.getUserLocaleId(loginID);	
		}

		return rbMgr.getLocale(localeID);
    }
}
