/*
 * Supplies this product's answers to the framework's ProductAdapter: the default locale, whether
 * the install is a demo, pass-through translation and a database reachability check. The locale
 * comes from stored settings and product configuration. Demo status is read once from
 * conf/demo.conf under the server.home system property and then cached in a static field.
 */
package com.calvodex.adssp.server.onpremise.product;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSSPOnpremProductImpl implements ProductAdapter {
   
   /**
    * Stays null until demo.conf has been read. A missing file is not cached, so later calls check
    * for the file again.
    */
   private static Boolean isDemo = null;
   private static final Logger	LOGGER	= Logger.getLogger(ADSSPOnpremProductImpl.class.getName());
   
   /**
    * Resolution order: first the locale id stored for user id 1, when it is neither 0 nor -1. Next
    * comes product.default_locale from the product details. Last is the DEFAULT_LOCALE product
    * parameter, used only when getFromProductParams is true. If none applies, null is returned.
    */
   public Locale getDefaultLocale(boolean getFromProductParams) throws Exception {
      Properties productDetails = CommonUtil.getProductDetails();
      Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(1L);
      if (localeId != 0 && localeId != -1) {
    	  return ResourceBundleMgr.getInstance().getLocale(localeId);
      } else {
    	  if (productDetails.containsKey("product.default_locale")) {
    		  return I18NUtil.getLocale(productDetails.getProperty("product.default_locale")); 
    	  } else if (getFromProductParams && CommonUtil.getProductParamValue("DEFAULT_LOCALE") != null) {
    		  return I18NUtil.getLocale(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
    	  }
      }
      return null;
   }
   
   public boolean isDemo() {
      try {
         if(isDemo != null) {
            return isDemo;
         }
         Properties installProp = new Properties();
         File installFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"demo.conf");
         if(!installFile.exists()) {
            return false;
         }
         try (FileInputStream installStream = new FileInputStream(installFile)) {
            installProp.load(installStream);
         }
         // True only when demo.isDemo equals "true", ignoring case.
         isDemo = installProp.getProperty("demo.isDemo").equalsIgnoreCase("true");
         return isDemo;
      } catch (IOException e) {
         // A read failure reports non-demo and leaves the cache unset.
         LOGGER.log(Level.SEVERE,"Exception Occurred",e);
         return false;
      }
   }
   
   /* (non-Javadoc)
    * @see com.calvodex.ads.fw.common.product.ProductAdapter#getTranslatedText(java.lang.String, java.lang.String, java.util.Locale)
    */
   public String getTranslatedText(String module, String key, Locale locale) throws Exception {
	   // No translation is done; the key is returned unchanged.
	   return key;
   }

   /**
    * Returns false unconditionally.
    */
   public boolean useDomainIdForMappingADSyncTables() {
      return false;
   }

   /* (non-Javadoc)
    * @see com.calvodex.ads.fw.common.product.ProductAdapter#isDBServerRunning()
    */
   public boolean isDBServerRunning() {
      // Reachability means a connection could be obtained. The connection is closed at once, and a
      // failure while closing does not change the result.
      boolean result= true;
      Connection con = null;
      try {
         con = RelationalAPI.getInstance().getConnection();
      } catch(Exception exp) {
         result = false;
      }
      finally {
          if (con != null) {
              try {
                  con.close();
              } catch (Exception exp) {
                  exp.printStackTrace();
              }
          }
      }
      return result;
   }
   
}
