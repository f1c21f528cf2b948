/*
 * Runs one PasswordSynchronizer operation on its own thread. The constructor instantiates
 * PROVIDER_CLASS and starts the thread at once. run calls the public one-JSONObject method named
 * by methodtocall, doAction waits for it, and getStatus reports the synchronizer's status.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class PasswordSyncListener implements Runnable {
	private  Class handler;
	private  Thread thread;
	private  JSONObject details;
	private  String methodtocall;
	private  PasswordSynchronizer synchronizer;
	private static Logger logger = Logger.getLogger("IDMFLogger");

	public PasswordSyncListener(JSONObject details, String methodtocall) throws Exception{
		this.details = details;
		this.methodtocall = methodtocall;
		handler = Class.forName((String) details.get("PROVIDER_CLASS"));
		synchronizer = (PasswordSynchronizer) handler.getConstructor().newInstance();
		thread = new Thread(this);
		thread.start();	
	}

	public  Object getStatus(){
		return synchronizer.getStatus();
	}

	public  void doAction(){
		try {
			// If the waiting thread is interrupted, this is logged and doAction returns before the
			// operation has finished.
			thread.join();
		} catch (InterruptedException e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
	}

	public  Object getDetails(String key) {
		try {
			return details.get(key);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}

	@Override
	public void run() {
		try {
			Method action =  handler.getMethod(methodtocall, JSONObject.class);
			action.invoke(synchronizer, details);
		} catch (Exception e){
			// Failures, including exceptions thrown by the operation itself, are logged at INFO
			// and never reach the caller.
			logger.log(Level.INFO, "Exception :: ", e);
		}
	}	

}
