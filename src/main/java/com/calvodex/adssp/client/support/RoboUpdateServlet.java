/*
 * Serves the update screen: it reports update history and the current patch state, asks the update
 * server for a newer patch, records a patch description sent by the client, downloads the listed
 * patches in parallel, and triggers a restart. The HTTP session carries state between calls:
 * checkVersion and savePatchSession store IS_PATCH_AVAILABLE, PATCH_DETAILS and PATCH_LIST,
 * download reads PATCH_LIST and stores IS_DOWNLOAD_DONE, and getPatchDetails rebuilds the status
 * message from these attributes alone. download therefore relies on an earlier check in the same
 * session. In most handlers an exception is only printed, leaving the response as written so far.
 */
package com.calvodex.adssp.client.support;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.CheckPatchVersion;
import com.calvodex.ads.fw.roboupdate.DownloadPatch;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class RoboUpdateServlet {

	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
	 * constructed object.
	 */
	private static volatile RoboUpdateServlet instance = null;

	/**
	 * Double-checked locking: the second null test inside the lock stops two threads that both
	 * passed the first test from each creating an instance.
	 */
	public static RoboUpdateServlet getInstance() {
		if (instance == null) {
			synchronized (RoboUpdateServlet.class) {
				if (instance == null) {
					instance = new RoboUpdateServlet();
				}
			}
		}
		return instance;
	}

	private RoboUpdateServlet() {

	}

	/**
	 * The database and HA flags are added to the first element only, so the client reads them from
	 * index 0; an empty history makes getJSONObject(0) throw, which is printed and nothing is
	 * written.
	 */
	public void getUpdateHistory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONArray updateHistory = RoboUpdateHandler.getAllUpdateHistory(request);
			updateHistory.getJSONObject(0).put("IS_BUNDLED_DB", DBUtil.isBundledDB());
			updateHistory.getJSONObject(0).put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			CommonUtil.setResponseJSON(response, updateHistory.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parsing and storing the settings are left to RoboUpdateHandler; its result array is sent
	 * back unchanged.
	 */
	public void saveSchedulerSettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray saveSchedulerStatus = RoboUpdateHandler.setSchedulerSettings(request);
			CommonUtil.setResponseJSON(response, saveSchedulerStatus.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the status purely from session attributes, without contacting the update server.
	 */
	public void getPatchDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			JSONObject result = new JSONObject();
			
			result.put("IS_BUNDLED_DB", DBUtil.isBundledDB());
			result.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam());
			// A missing attribute counts as false.
			Boolean isPatchAvailable = session.getAttribute("IS_PATCH_AVAILABLE") != null ? (Boolean) session.getAttribute("IS_PATCH_AVAILABLE") : false;
			// The download flag is read only when a patch is available, so with IS_PATCH_AVAILABLE
			// false this reports false even if the session holds IS_DOWNLOAD_DONE true.
			Boolean isDownloadDone = isPatchAvailable ? session.getAttribute("IS_DOWNLOAD_DONE") != null ? (Boolean) (Boolean) session.getAttribute("IS_DOWNLOAD_DONE") : false : false;
			// The default message stays unless a patch is available and not yet downloaded; for
			// available true and done true the reply carries this message and no build numbers.
			String patchStatusMessage = rb.getString("ads.support.roboupdate.in_latest_version");
			if (isPatchAvailable && !isDownloadDone) {
				Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
				// The four values go to the format as arguments 0 to 3 in this order: existing
				// version, existing build, new version, new build.
				patchStatusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
				result.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
				result.put("BUILD_NO", patchDetails.get("BUILD_NO"));
			}
			result.put("IS_DOWNLOAD_DONE", isDownloadDone);
			result.put("PATCH_STATUS", patchStatusMessage);
			result.put("IS_PATCH_AVAILABLE", isPatchAvailable);
			CommonUtil.setResponseJSON(response, result.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the update server through the configured proxy and answers with one of four shapes:
	 * failed previous upgrade, patch available, already downloaded, or up to date.
	 */
	public void checkVersion(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
		checkPatchVersion.setProxy(proxySettings);
		Properties patchDetails = null;
		String productName = CommonUtil.getProductName();
		JSONObject patchStatus = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			try {
				// After a failed upgrade no check is made; the reply carries the failed build
				// number instead.
				if (!RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
					boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
					if (patchAvailable) {
						patchDetails=checkPatchVersion.getLatestPatchDetailsForDownload();
						List<Properties> patchList = checkPatchVersion.getPatchList();
						// Stored in the session for later use by getPatchDetails and download.
						session.setAttribute("IS_PATCH_AVAILABLE", true);
						session.setAttribute("PATCH_DETAILS",patchDetails);
						session.setAttribute("PATCH_LIST", patchList);
						patchStatus.put("IS_PATCH_AVAILABLE", true);
						String statusMessage=MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
						patchStatus.put("PATCH_STATUS",statusMessage );
						patchStatus.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
						patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
						response.getWriter().write(patchStatus.toString());
					} else if (checkPatchVersion.getLatestPatchDetails() != null) {
						patchStatus.put("IS_DOWNLOAD_DONE", true);
						session.setAttribute("IS_DOWNLOAD_DONE", true);
						response.getWriter().write(patchStatus.toString());
					} else {
						// Set explicitly so getPatchDetails stops reporting a patch found earlier
						// in this session.
						session.setAttribute("IS_PATCH_AVAILABLE", false);
						patchStatus.put("IS_PATCH_AVAILABLE", false);
						patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
						response.getWriter().write(patchStatus.toString());
					}
				} else {
					patchStatus.put("IS_PREVIOUS_UPGRADE_FAILED", true);
					JSONObject failedUpdateDetail = RoboUpdateUtil.getFailedUpdateDetails(productName);
					// With a null default, org.json's put drops the key, so buildNo is absent when
					// the details have no BUILD_NO.
					patchStatus.put("buildNo", failedUpdateDetail.optString("BUILD_NO",null));
					response.getWriter().write(patchStatus.toString());
				}
			} catch (Exception e) {
				// Any failure during the check, network errors included, reaches the client as
				// this one status; the outer catch only covers the bundle lookup and this write
				// failing.
				response.getWriter().write((new JSONObject()).put("eSTATUS", "ENABLE_CLIENT_SIDE_PROXY_ERROR").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the client's patchString and the RUM parameter to CheckPatchVersion, then does the
	 * same session bookkeeping as checkVersion, without the failed-upgrade check or proxy setup.
	 */
	public void savePatchSession(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			String patchString=request.getParameter("patchString");
			String creatorURL = RoboUpdateUtil.getRUMParam();
			Properties patchDetails = null;
			CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
			checkPatchVersion.updatePatchDetail(creatorURL,patchString);
			patchDetails=checkPatchVersion.getLatestPatchDetailsForDownload();
			List<Properties> patchList = checkPatchVersion.getPatchList();
			JSONObject patchStatus = new JSONObject();
			String statusMessage=null;
			if(patchDetails!=null){
				session.setAttribute("IS_PATCH_AVAILABLE", true);
				session.setAttribute("PATCH_DETAILS",patchDetails);
				session.setAttribute("PATCH_LIST", patchList);
				statusMessage=MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), (String) patchDetails.get("EXISTING_VERSION"), (String) patchDetails.get("EXISTING_BUILD_NO"), (String) patchDetails.get("PRODUCT_VERSION"), (String) patchDetails.get("BUILD_NO"));
				// Also exposed as a request attribute, in addition to the JSON reply.
				request.setAttribute("PATCH_STATUS",statusMessage);
				patchStatus.put("IS_PATCH_AVAILABLE", true);
				patchStatus.put("PATCH_STATUS",statusMessage);
				patchStatus.put("EXISTING_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
				patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
			}else{
				session.setAttribute("IS_PATCH_AVAILABLE", false);
				patchStatus.put("IS_PATCH_AVAILABLE", false);
				patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
			}
			response.getWriter().write(patchStatus.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts one DownloadPatch thread per patch and records the patches in the database only when
	 * every thread reports success.
	 */
	public void download(HttpServletRequest request, HttpServletResponse response) {
		JSONObject downloadStatus = new JSONObject();
		try {
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			HttpSession session = request.getSession(true);
			// Comes from an earlier check in this session; if absent, the loop throws and the
			// catch replies IS_DOWNLOAD_DONE false.
			List<Properties> patchList = (List<Properties>) session.getAttribute("PATCH_LIST");
			List<DownloadPatch> downloadPatchList = new ArrayList<DownloadPatch>();
			for (Properties patch : patchList) {
				DownloadPatch downloadPatch = new DownloadPatch(patch);
				downloadPatch.setProxy(proxySettings);
				// All threads are started before any is joined, so the downloads run concurrently.
				downloadPatch.start();
				downloadPatchList.add(downloadPatch);
			}
			boolean allPatchesDownloaded = true;
			// Joins every thread even after one has failed, so the reply is sent only once all
			// downloads have ended.
			for (DownloadPatch downloadPatch : downloadPatchList) {
				downloadPatch.join();
				if (!downloadPatch.getDownloadStatus()) {
					allPatchesDownloaded = false;
				}
			}
			// Example: with three patches and one failed download, none is added to the database
			// and the session flag becomes false.
			if (allPatchesDownloaded) {
				for (Properties patch : patchList) {
					RoboUpdateUtil.addToDB(patch);
				}
				downloadStatus.put("IS_DOWNLOAD_DONE", true);
				session.setAttribute("IS_DOWNLOAD_DONE", true);
			} else {
				downloadStatus.put("IS_DOWNLOAD_DONE", false);
				session.setAttribute("IS_DOWNLOAD_DONE", false);
			}
			response.getWriter().write(downloadStatus.toString());
		} catch (Exception e) {
			// This path replies false but leaves the session's IS_DOWNLOAD_DONE as it was.
			try {
				downloadStatus.put("IS_DOWNLOAD_DONE", false);
				response.getWriter().write(downloadStatus.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Sets the isRoboUpdateRunning system property and asks the Java Service Wrapper to restart
	 * the JVM; restartAndReturn returns at once and no response body is written.
	 */
	public void upgradeNow(HttpServletRequest request, HttpServletResponse response) {
		System.setProperty("isRoboUpdateRunning","true");
		WrapperManager.restartAndReturn();
	}
}
