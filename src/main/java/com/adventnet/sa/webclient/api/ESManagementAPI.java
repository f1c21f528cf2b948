/*
 * Serves two Elasticsearch management actions chosen by the ACTION parameter and answers with a
 * JSON MESSAGE. RESTART_ES queues a restart on a single background thread and replies INITIATED at
 * once. IS_ES_RUNNING reports whether Elasticsearch is running, and any other action gets UNKNOWN
 * ACTION.
 */
package com.adventnet.sa.webclient.api;

import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ESManagementAPI {

	private static final Logger LOGGER = Logger.getLogger(ESManagementAPI.class.getName());
	private static final Lock RESTART_LOCK = new ReentrantLock();
	/**
	 * The single-thread executor runs queued restarts one after another, in submission order.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();


	private static ESManagementAPI instance;

	public static ESManagementAPI getInstance() {
		if (instance == null) {
			synchronized (ESManagementAPI.class) {
				instance = new ESManagementAPI();
			}
		}
		return instance;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String action = request.getParameter("ACTION");
		JSONObject json = new JSONObject();
		LOGGER.log(Level.INFO, "ESManagementAPI called with params: " + request.getParameterMap());
		try {
			// A missing ACTION makes the switch throw. The catch below logs the error, and no body
			// is written.
			switch (action) {
				case "RESTART_ES":
					// The lock covers only the submission, not the restart itself; the restarts
					// are serialized by the executor.
					RESTART_LOCK.lock();
					try {
						EXECUTOR_SERVICE.submit(ESManagementAPI::restartES);
						LOGGER.log(Level.INFO, "ES Restart request submitted");
						json.put("MESSAGE", "INITIATED");
					} finally {
						RESTART_LOCK.unlock();
					}
					break;
				case "IS_ES_RUNNING":
					boolean isESRunning = Elasticsearch.isESRunnig();
					json.put("MESSAGE", isESRunning);
					break;
				default:
					json.put("MESSAGE", "UNKNOWN ACTION");
			}

			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(json);
			out.flush();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while handling request: " + e.getMessage(), e);
		}
	}

	/**
	 * Polls once a second until the standalone service reports started or
	 * ELASTICSEARCH_SERVICE_WAITING milliseconds pass, then restarts either way. Any exception
	 * becomes a Failed response built by ESClusterUtil.
	 */
	public static JSONObject restartES() {
		try {
			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
				if(StandaloneService.IS_SERVICE_STARTED.get()) {
					break;
				}
				Thread.sleep(1000);
			}
			return Elasticsearch.restartES(true, true);
		} catch (Exception e) {
			LOGGER.severe("Failed to restart ES");
			return ESClusterUtil.responseBuilder("Failed", e.getMessage());
		}
	}
	
}
