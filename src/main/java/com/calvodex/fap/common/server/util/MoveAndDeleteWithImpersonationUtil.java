/*
 * Runs file moves and deletes through ADHandler's impersonating calls for a given domain ID, as
 * one lazily created shared instance. Each method returns ADHandler's result map, or null when the
 * call throws, after printing the stack trace.
 */
package com.calvodex.fap.common.server.util;

import com.calvodex.fap.common.server.ADHandler;

import java.util.HashMap;
import java.util.logging.Logger;

public class MoveAndDeleteWithImpersonationUtil {

	private static Logger logger = Logger.getLogger(MoveAndDeleteWithImpersonationUtil.class.getName());
	private static volatile MoveAndDeleteWithImpersonationUtil instance = null;

	private MoveAndDeleteWithImpersonationUtil() {
	}
	
	/**
	 * Double-checked locking on the volatile field creates the instance only once, even when
	 * several threads call this at the same time.
	 */
	public static MoveAndDeleteWithImpersonationUtil getInstance() {
		if (instance == null) {
			synchronized (MoveAndDeleteWithImpersonationUtil.class) {
				if (instance == null) {
					instance = new MoveAndDeleteWithImpersonationUtil();
				}
			}
		}
		return instance;
	}

	@SuppressWarnings("rawtypes")
	public HashMap moveFile(String srcpath, String destpath, Long domainId) {
		HashMap result = null;
		try{
			result = ADHandler.impersonateAndMove(domainId, srcpath, destpath);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	@SuppressWarnings("rawtypes")
	public HashMap deleteFile(String srcpath, Long domainId) {
		HashMap result = null;
		try{
			result = ADHandler.impersonateAndDelete(domainId, srcpath);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
