/*
 * Keeps the keystore password as the product parameter "KEYSTORE_PASS", encrypting it with
 * CipherUtil before saving and decrypting it on read. When the parameter is missing or reading
 * fails, the static keystorepassword is returned instead.
 */
package com.adventnet.sym.security.server;

import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

public class EventlogpersUtil {
	private static final Logger LOGGER = Logger.getLogger(EventlogpersUtil.class.getName());
	public static String keystorepassword = "KEYSTORE_PASSWORD_PLACEHOLDER";
	/**
	 * Built once at class load from the product tag name.
	 */
	public static String keystorepasswordkey = CommonUtil.getProductTagName()+".keystorePass";
	public static String keystoredefaultfile = "server.keystore";
	

//stores the encrypted keystore password as a product parameter, or removes it
	public static void updateKeystorePwd(String password,boolean storekeystorePwd) {
		// Any failure is logged and swallowed, so the caller is not told whether the update
		// happened.
		try {
			if (storekeystorePwd) {
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "KEYSTORE_PASS",CipherUtil.encrypt(password));
			} else {
				CommonUtil.removeProductParam(CommonUtil.getProductId(), "KEYSTORE_PASS");
			}
		} catch (Exception e) {
			LOGGER.info("Exception in updateKeystorePwd");
			e.printStackTrace();
		}
	}

	/**
	 * An exception while reading or decrypting falls through to the default password, the same as
	 * a missing parameter.
	 */
	public static String getKeystorePwd() {
		try {
			Object obj = CommonUtil.getProductParamValue("KEYSTORE_PASS");
			if(obj!=null) {
			return CipherUtil.decrypt(obj.toString());
			}
		} catch (Exception exp){
			exp.printStackTrace();
		}
		LOGGER.info("No keystore passwords found going to return default password");
		return keystorepassword;
	}

}
