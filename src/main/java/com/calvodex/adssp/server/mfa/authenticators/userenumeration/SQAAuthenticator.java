/*
 * Provides a security-question step for the MFA flow through doAuthenticate, plus static helpers
 * that list, add, edit, delete and count predefined questions in SSPUserEnumerationQuestions.
 * doAuthenticate keeps its state in the MFA_PROPS JSON on the HTTP session. That state is a
 * USER_ATTEMPT_COUNT raised on each answered, captcha-valid submission and a QUE_SHOW_LIST chosen
 * once by getRandomQuestions and reused afterwards. Such submissions are reported as invalid
 * answers until the count reaches 5, after which the flow fails toward ERROR_API. The
 * configuration and enrollment methods do nothing or return false or null, and removeConfiguration
 * throws.
 */
package com.calvodex.adssp.server.mfa.authenticators.userenumeration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQAAuthenticator implements MultiFactAuthenticatorInterface {
	
	private static final String SQ_TABLE = "SSPUserEnumerationQuestions";
	private static final String QUESTION_ID = "QUESTION_ID";
	private static final String QUESTION_TEXT = "QUESTION_TEXT";
	private static final String QUESTION_TYPE = "QUESTION_TYPE";

	private static Logger logger = Logger.getLogger(SQAAuthenticator.class.getName());

	@Override
	public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject)
			throws Exception {
		// Not Required
	}

	@Override
	public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
		// Not Required
		return false;
	}

	/**
	 * Always throws INVALID_AUTH_ID, so a request to remove this authenticator's configuration
	 * ends in an error.
	 */
	@Override
	public void removeConfiguration(Long policyId, Long authId) throws Exception {
		// Not Required
		throw new Exception("INVALID_AUTH_ID");
	}

	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName,
			JSONObject requestObject) {
		// Not Required
		return null;
	}

	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeID,
			JSONObject disEnrollData) throws Exception {
		// Not Required
	}

	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		// Not Required
	}

	@Override
	public void doAuthenticate(JSONObject requestParams, JSONObject response) throws Exception {
		// MFA_PROPS is expected on the session; every later step reads or writes it.
		HttpSession session = (HttpSession) requestParams.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		// Only a request carrying Ans is checked by the captcha and counted. A first load or a
		// failed captcha just names the question component to load.
		if (requestParams.has("Ans") && SelfServiceUtil.validateCaptcha(requestParams, response)) {
			// The count defaults to 1 and is raised after each counted answer: 1→2, 2→3, 3→4, 4→5.
			// The fifth counted answer sees 5 and blocks. Because the blocked branch does not
			// raise the count, every later answer blocks too.
			int attemptCount = mfaProps.optInt("USER_ATTEMPT_COUNT", 1);
			if (attemptCount >= 5) {
				String errorMsg = ResourceBundleMgr.getInstance().getBundle().getString("adssp.security.que.rp.ua.page.account.blocked");
				MFAController.setMFAClientResponse("MFA_STATUS", "FAILURE", errorMsg, requestParams, false);
				// A native app outside RESET and UNLOCK gets the error in eSTATUS. The feature
				// check chooses between the bare message key and the localized text.
				if (requestParams.optBoolean("IS_NATIVE_APP") && !mfaProps.optString("OPERATION").equalsIgnoreCase("RESET") && !mfaProps.optString("OPERATION").equalsIgnoreCase("UNLOCK")) {
					response.put("eSTATUS", MobileUtil.isThisFeatureSupported(requestParams, 173L, 167L) ? "adssp.security.que.rp.ua.page.account.blocked" : errorMsg);
					response.put("LOAD", "N/A");
				} else {
					// IS_REDIRECT is false on this branch, so the redirect flag is true only for
					// twoFactor on mobile. The RedirectException carries ERROR_API to the caller.
					if (!mfaProps.optBoolean("IS_REDIRECT")) {
						boolean isRedirectAction = (mfaProps.optString("OPERATION").equalsIgnoreCase("twoFactor") && requestParams.optBoolean("IS_MOBILE")) ? true : mfaProps.optBoolean("IS_REDIRECT");
						throw new RedirectException(mfaProps.optString("ERROR_API", null), isRedirectAction);
					} else {
						// With IS_REDIRECT set, the message is parked on the HTTP session and the
						// client is told to replace its location with ERROR_API.
						session.setAttribute("LOGIN_STATUS_MSG", errorMsg);
						response.put("REPLACE_LOCATION", mfaProps.optString("ERROR_API", null));
						response.put("LOAD", "N/A");
					}
				}
			} else {
				attemptCount++;
				mfaProps.put("USER_ATTEMPT_COUNT", attemptCount);
				response.put("eSTATUS", "adssp.security.que.rp.ua.page.invalid.answer");
			}
		} else {
			response.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
		}
		// Questions are chosen on the first call only, so the same pair is shown on every attempt
		// within the session.
		if (!mfaProps.has("QUE_SHOW_LIST")) {
			mfaProps.put("QUE_SHOW_LIST", getRandomQuestions(requestParams));
		}
		// Remaining attempts are 6 minus the stored count and are shown only after the first
		// counted answer. A count of 2 shows 4 and a count of 5 shows 1.
		Long userAttemptCount = mfaProps.optLong("USER_ATTEMPT_COUNT", 1);
		if (userAttemptCount != 1) {
			response.put("ATTEMPTS_REMAINING", 6 - userAttemptCount);
		}
		response.put("HIDE_ANSWER", "1");
		response.put("QUE_SHOW_LIST", mfaProps.optJSONArray("QUE_SHOW_LIST"));
		response.put("CAPTCHA", true);
	}

	@Override
	public void loadListViewData(JSONObject configParams, JSONObject responseObject) throws Exception {
		// Not Required
	}

	/**
	 * Reads every question row in ascending QUESTION_ID order. When translation is requested, the
	 * stored text is treated as a resource-bundle key. Errors are logged and the array built so
	 * far is returned, so callers get an empty or partial list rather than an exception.
	 */
	public static JSONArray getConfiguredSQADetails(JSONObject requestParams, boolean needToTranslate) {
		JSONArray questions = new JSONArray();
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestParams);
			SelectQuery query = QueryConstructor.get(SQ_TABLE, (Criteria) null);
			query.addSortColumn(new SortColumn(Column.getColumn(SQ_TABLE, QUESTION_ID), true));
			DataObject dataObject = DBUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				for (Iterator it = dataObject.getRows(SQ_TABLE); it.hasNext();) {
					Row r = (Row) it.next();
					JSONObject question = new JSONObject();
					question.put(QUESTION_ID, r.get(QUESTION_ID));
					question.put(QUESTION_TEXT, needToTranslate ? rb.getString((String) r.get(QUESTION_TEXT)) : r.get(QUESTION_TEXT));
					question.put(QUESTION_TYPE, "PreDefined");
					questions.put(question);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred during getConfiguredSQADetails : "+e.getMessage());
		}
		return questions;
	}

	/**
	 * A null qId adds a new row, otherwise the row with that ID is loaded and updated. A null
	 * qText leaves the text as it was. Any failure, including a non-numeric ID, is rethrown as the
	 * generic invalid-parameter key.
	 */
	public static JSONObject updateSecurityQuestion(String qId, String qText) throws Exception {
		JSONObject status = new JSONObject();
		try {
			DataObject dataObject = null;
			Boolean update = true;
			Row r = null;
			if (qId == null) {
				update = false;
				dataObject = DBUtil.getPersistence().constructDataObject();
				r = new Row(SQ_TABLE);
			} else {
				Criteria c = new Criteria(Column.getColumn(SQ_TABLE, QUESTION_ID), Long.parseLong(qId), 0);
				dataObject = DBUtil.getPersistence().get(SQ_TABLE, c);
				r = dataObject.getFirstRow(SQ_TABLE);
			}
			if (qText != null)
				r.set(QUESTION_TEXT, qText);
			if (update) {
				dataObject.updateRow(r);
			} else {
				dataObject.addRow(r);
			}
			DBUtil.getPersistence().update(dataObject);
			// The ID and text are read back from the row after the update; the text is URI-decoded
			// only in this response, not in what was stored.
			status.put(QUESTION_ID, r.get(QUESTION_ID));
			status.put(QUESTION_TEXT, StringUtil.decodeURIComponent((String) r.get(QUESTION_TEXT)));
			return status;
		} catch (Exception e) {
			throw new Exception("adssp.request.invalid.param.error");
		}
	}

	/**
	 * A non-numeric ID or a database failure is only logged, so the caller gets no sign that
	 * nothing was deleted.
	 */
	public static void deleteQuestion(String qId) throws Exception {
		try {
			Criteria criteria = new Criteria(Column.getColumn(SQ_TABLE, QUESTION_ID), Long.parseLong(qId), 0);
			DBUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred during deleteSecurityQuestion : "+e.getMessage());
		}
	}

	/**
	 * Returns 0 on failure, which looks the same as an empty table.
	 */
	public static long getQuestionsCount() {
		try {
			SelectQuery countSq = new SelectQueryImpl(Table.getTable(SQ_TABLE));
			countSq.addSelectColumn(Column.getColumn(SQ_TABLE, QUESTION_ID));
			return DBUtilHandler.getTotalCount(countSq);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred during getQuestionsCount : "+e.getMessage());
		}
		return 0;
	}

	/**
	 * Drops random entries until two remain and keeps the rest in ascending ID order. Five
	 * questions lose three, and zero to two questions come back unchanged.
	 */
	private static JSONArray getRandomQuestions(JSONObject requestParams) {
		JSONArray questions = getConfiguredSQADetails(requestParams, true);
		int remove = (questions.length() > 2) ? questions.length() - 2 : 0;
		for (int i = 0; i < remove; i++) {
			SecureRandom r = new SecureRandom();
			questions.remove(r.nextInt(questions.length()));
		}
		return questions;
	}

}
