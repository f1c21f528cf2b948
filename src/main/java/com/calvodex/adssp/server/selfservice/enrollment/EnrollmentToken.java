/*
 * Tracks one user's multi-factor enrollment across one or more modules, each of which lists
 * authenticators, marks some as mandatory and asks for a number of factors. Construction resolves
 * the policy and the unsupported methods, and loads the authenticator details that
 * constructEnrollmentGroups needs. constructEnrollmentGroups then asks each authenticator class,
 * loaded by reflection, whether the user is enrolled, sorts the results into enrolled, partial and
 * to-be-enrolled sets, and counts the steps. doEnrollAction drives one step per call: it picks the
 * next mandatory authenticator or lets the user choose from the first optional group, then hands
 * the request to that authenticator. The authenticator reports success or a request to re-choose
 * by throwing ADSSPException with a message. State round-trips as JSON through toString and parse,
 * and doEnrollAction reads the token stored in the session under ENROLLMENT_TOKEN.
 */
package com.calvodex.adssp.server.selfservice.enrollment;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentToken {

	private Long loginId;
	/**
	 * Each mandatory authenticator still to enroll adds one step, and each optional factor still
	 * needed adds two; doEnrollAction lowers the count when one choice covers several groups.
	 */
	private int totalSteps;
	/**
	 * Starts at 1, goes up when an optional authenticator is chosen and again when any
	 * authenticator is enrolled, and goes down when the user returns to the chooser.
	 */
	private int currentStep;
	private String objectGUID;
	private String loginName;
	private Long policyId;
	private String domainName;
	private String responseAPI;
	/**
	 * Raw ENROLL_MODULES array whose entries hold MODULE_ID, NO_OF_FACTORS and AUTH_DETAILS; it is
	 * kept so the groups can be rebuilt, checked by canRemoveEnrollment and serialized.
	 */
	private JSONArray enrollmentModules;
	private Set<Long> enabledAuths = new LinkedHashSet<Long>();
	private Set<Long> mandatoryAuths = new LinkedHashSet<Long>();
	/**
	 * Mandatory authenticators not yet enrolled and not unsupported, plus optional ones promoted
	 * when a module has no spare choice; enrollAuth removes entries, and the first one in
	 * insertion order is enrolled next.
	 */
	private Set<Long> mandatoryAuthsToBeEnrolled = new LinkedHashSet<Long>();
	/**
	 * Module ids that still need optional factors; chooseVerify and isBackAllowedNow only look at
	 * index 0.
	 */
	private List<String> optionalEnrollmentGroups = new ArrayList<String>();
	private Set<Long> enrolledAuths = new LinkedHashSet<Long>();
	private Set<Long> partiallyEnrolledAuths = new LinkedHashSet<Long>();
	/**
	 * Authenticator being enrolled; both null and 0 mean none, and parse yields 0 when the key is
	 * absent.
	 */
	private Long currentAuthId;
	/**
	 * Cleared when a mandatory authenticator is unsupported or a module lacks enough optional
	 * candidates; resetProps leaves it alone, so once false it stays false through recomputation.
	 */
	private boolean ableToEnroll = true;
	/**
	 * Authenticator ids the user cannot enroll here; they are never counted as optional
	 * candidates.
	 */
	private Set<Long> unsupportedEnrollments = new LinkedHashSet<Long>();
	private boolean updateEnrollmentType = false;
	private boolean supportEnrollmentAckNotification = false;
	private boolean isEnrollAllowed = false;
	private HashMap<Long, String> checkedAuths = new HashMap<Long, String>(); // Caches enrollment status per authenticator to avoid duplicate checks.
	/**
	 * Authenticator details keyed by id as a string, including AUTHENTICATOR_CLASS; toString does
	 * not write it, so parse reloads it.
	 */
	private JSONObject authGeneralDetails;
	/**
	 * Keyed by MODULE_ID; a HashMap, so iteration order is unspecified.
	 */
	private HashMap<String, EnrollmentModule> moduleVsEnrollmentData = new HashMap<String, EnrollmentModule>();
	/**
	 * toString writes none of this field, licenseComponent, isEnrollmentUpdateScheduler,
	 * enrollmentType or checkedAuths, so a parsed token has their defaults.
	 */
	private boolean isProductEnrollmentToken = false;
	private Integer licenseComponent = null;
	private boolean isEnrollmentUpdateScheduler = false;
	private Long enrollmentType = 0L;

	/**
	 * Per-module view that stores its own enabled set, mandatory set and factor count, but
	 * computes every enrolled or pending list by intersecting with the outer token's live sets, so
	 * its answers change as enrollAuth updates the token.
	 */
	private class EnrollmentModule {
		public String moduleId;
		public Set<Long> enabledAuths = new LinkedHashSet<Long>();
		public Set<Long> mandatoryAuths = new LinkedHashSet<Long>();
		public int noOfFactorSet;

		public EnrollmentModule(String moduleId, Set<Long> enabledAuths, Set<Long> mandatoryAuths, int noOfFactorSet) {
			this.moduleId = moduleId;
			this.enabledAuths = enabledAuths;
			this.mandatoryAuths = mandatoryAuths;
			this.noOfFactorSet = noOfFactorSet;
		}

		/**
		 * Reads the lowercase keys written by toString, not the request keys.
		 */
		public EnrollmentModule(JSONObject moduleData) {
			this.moduleId = moduleData.getString("moduleId");
			this.enabledAuths = (Set<Long>) (CommonUtil.jsonArrayToLinkedHashSet(moduleData.getJSONArray("enabledAuths")));
			this.mandatoryAuths = (Set<Long>) (CommonUtil.jsonArrayToLinkedHashSet(moduleData.getJSONArray("mandatoryAuths")));
			this.noOfFactorSet = moduleData.getInt("noOfFactorSet");
		}

		/**
		 * True when no mandatory authenticator still pending is unsupported and there are enough
		 * optional candidates left to reach the factor count.
		 */
		public Boolean isAbleToEnroll() {
			List<Long> unsupportedEnrollment = new ArrayList<Long>(unsupportedEnrollments);
			unsupportedEnrollment.retainAll(getMandatoryAuthsToBeEnrolled());
			return unsupportedEnrollment.size() == 0 && getNoOfOptionalAuthsToBeEnrolled() <= ((List<Long>)getOptionalAuthsToBeEnrolled()).size();
		}

		public List<Long> getEnrolledAuths() {
			List<Long> moduleEnrolledAuths = new ArrayList<Long>(enabledAuths);
			moduleEnrolledAuths.retainAll(EnrollmentToken.this.enrolledAuths);
			return moduleEnrolledAuths;
		}

		public List<Long> getMandatoryEnrolledAuths() {
			List<Long> moduleMandatoryAuths = new ArrayList<Long>(EnrollmentToken.this.enrolledAuths);
			moduleMandatoryAuths.retainAll(mandatoryAuths); 
			return moduleMandatoryAuths;
		}

		public List<Long> getOptionalEnrolledAuths() {
			List<Long> optionalAuths = new ArrayList<Long>(EnrollmentToken.this.enrolledAuths);
			optionalAuths.retainAll(enabledAuths);
			optionalAuths.removeAll(mandatoryAuths);
			return optionalAuths;
		}

		/**
		 * Covers promoted optional authenticators too, because constructEnrollmentGroups adds them
		 * to this module's mandatoryAuths.
		 */
		public List<Long> getMandatoryAuthsToBeEnrolled() {
			List<Long> mandatoryAuthsToBeEnrolled = new ArrayList<Long>(mandatoryAuths);
			mandatoryAuthsToBeEnrolled.removeAll(EnrollmentToken.this.enrolledAuths);
			return mandatoryAuthsToBeEnrolled;
		}

		/**
		 * Enabled authenticators minus enrolled, mandatory and unsupported ones.
		 */
		public List<Long> getOptionalAuthsToBeEnrolled() {
			List<Long> optionalAuthsToBeEnrolled = new ArrayList<Long>(enabledAuths);
			optionalAuthsToBeEnrolled.removeAll(EnrollmentToken.this.enrolledAuths);
			optionalAuthsToBeEnrolled.removeAll(mandatoryAuths);
			optionalAuthsToBeEnrolled.removeAll(EnrollmentToken.this.unsupportedEnrollments);
			return optionalAuthsToBeEnrolled;
		}

		/**
		 * Counts every enrolled authenticator in the module, mandatory ones included. Example:
		 * noOfFactorSet 3, one mandatory still pending and one enrolled gives 3 - 1 - 1 = 1; the
		 * result is clamped at 0.
		 */
		public int getNoOfOptionalAuthsToBeEnrolled() {
			return Math.max(0, this.noOfFactorSet - getMandatoryAuthsToBeEnrolled().size() - getEnrolledAuths().size());
		}

		public List<Long> getPartiallyEnrolledAuths() {
			List<Long> modulepartiallyEnrolledAuths = new ArrayList<Long>(enabledAuths);
			modulepartiallyEnrolledAuths.retainAll(EnrollmentToken.this.partiallyEnrolledAuths);
			return modulepartiallyEnrolledAuths;
		}

		public boolean isPartiallyEnrolled() {
			List<Long> modulepartiallyEnrolledAuths = getPartiallyEnrolledAuths();
			List<Long> moduleEnrolledAuths = getEnrolledAuths();
			return moduleEnrolledAuths.size() > 0 || modulepartiallyEnrolledAuths.size() > 0;
		}

		/**
		 * Needs every mandatory authenticator enrolled and at least noOfFactorSet enrolled
		 * authenticators from this module.
		 */
		public boolean isEnrolled() {
			return EnrollmentToken.this.enrolledAuths.containsAll(mandatoryAuths) && noOfFactorSet <= getEnrolledAuths().size();
		}

		/**
		 * Produces the form read back by the JSON constructor and falls back to Object.toString if
		 * building fails.
		 */
		@Override
		public String toString() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("moduleId", moduleId);
				jsonObject.put("enabledAuths", enabledAuths);
				jsonObject.put("mandatoryAuths", mandatoryAuths);
				jsonObject.put("noOfFactorSet", noOfFactorSet);
				return jsonObject.toString();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return super.toString();
		}
	}

	/**
	 * Loads the user's login name and domain by login id, then delegates.
	 */
	public EnrollmentToken(Long loginId, Long policyId, JSONObject requestObject) throws Exception {
		this(loginId, policyId, ADAuthHandler.getLoginUserDetails(loginId), requestObject);
	}

	private EnrollmentToken(Long loginId, Long policyId, Properties userDetails, JSONObject requestObject) throws Exception {
		this(loginId, policyId, userDetails.getProperty("LOGIN_NAME"), userDetails.getProperty("LOGIN_DOMAIN_NAME"), requestObject);
	}

	/**
	 * Order matters: policyId has to be resolved before the policy checks that add unsupported
	 * methods, and authGeneralDetails has to be loaded before constructEnrollmentGroups, which
	 * uses it.
	 */
	public EnrollmentToken(Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) throws Exception {

		this.loginId = loginId;
		this.loginName = loginName;
		this.domainName = domainName;
		// objectGUID is only set for AD domains, taken from the request when present and otherwise
		// from a directory lookup.
		if(CommonUtil.isADDomain(domainName)) {
			this.objectGUID = requestObject.has("objectGUID") ? requestObject.getString("objectGUID") : UserUtil.getUserData(domainName, loginName).getProperty("objectGUID");
		}
		// A null policyId is replaced by the policy that PolicyHandler resolves for this user.
		if(policyId == null) {
			Hashtable policyHash = PolicyHandler.checkPermission(domainName, loginName);
			policyId = (Long) policyHash.get("policyId");
		}
		this.policyId = policyId;

		this.enrollmentModules = requestObject.optJSONArray("ENROLL_MODULES");
		this.isProductEnrollmentToken = requestObject.optBoolean("IS_PRODUCT_ENROLLMENT_TOKEN", false);

		// A token without modules cannot be built at all.
		if(this.enrollmentModules == null || this.enrollmentModules.length() == 0) {
			throw new Exception("Invalid module params");
		}

		if(requestObject.has("RESPONSE_API")) {
			this.responseAPI = requestObject.optString("RESPONSE_API", null);
		}

		if(requestObject.has("UNSUPPORTED_ENROLL_METHODS")) {
			// Replaces the default empty set; the policy checks below add to whichever set
			// results.
			this.unsupportedEnrollments = (Set<Long>) CommonUtil.jsonArrayToLinkedHashSet(requestObject.optJSONArray("UNSUPPORTED_ENROLL_METHODS"));
		}

		// The request flag takes precedence over the policy lookup; with a hardware token, the
		// custom TOTP authenticator cannot be enrolled here.
		Boolean isHardwareToken = requestObject.has("HAS_HARDWARE_TOKEN") ? requestObject.getBoolean("HAS_HARDWARE_TOKEN") : TOTPUtil.isHardwareToken(policyId);
		if(isHardwareToken) {
			this.unsupportedEnrollments.add((MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID));	
		}		

		if(!VCMailAuthenticator.isSecondaryMailEnrollmentAllowed(policyId)) {
			this.unsupportedEnrollments.add(MFAConfigurationHandler.MAIL_VERIFICATION_ID);	
		}

		if(!VCMobileAuthenticator.isSecondaryMobileEnrollmentAllowed(policyId)) {
			this.unsupportedEnrollments.add(MFAConfigurationHandler.SMS_VERIFICATION_ID);	
		}

		if(requestObject.has("IS_ENROLLMENT_UPDATE_SCHEDULE")) {
			this.isEnrollmentUpdateScheduler = requestObject.optBoolean("IS_ENROLLMENT_UPDATE_SCHEDULE");
		}

		// getInt throws if the value is not numeric, which aborts construction.
		this.licenseComponent = requestObject.has("LICENSE_COMPONENT") ? requestObject.getInt("LICENSE_COMPONENT") : null;
		this.updateEnrollmentType = requestObject.optBoolean("UPDATE_ENROLLMENT_TYPE");
		authGeneralDetails = MFAConfigurationHandler.getAuthenticatorDetails();
		constructEnrollmentGroups(requestObject);
	}

	/**
	 * Both parse constructors only restore state and do not recompute it; parse swallows errors,
	 * so the token may be partly filled.
	 */
	public EnrollmentToken(String enrollmentTokenString) {
		parse(enrollmentTokenString);
	}

	public EnrollmentToken(JSONObject enrollmentToken) {
		parse(enrollmentToken);
	}
	/**
	 * Clears the computed sets, caches and step counters before a rebuild; ableToEnroll,
	 * unsupportedEnrollments and currentAuthId keep their values.
	 */
	public void resetProps() {
		this.totalSteps = 0;
		this.currentStep = 1;
		this.enabledAuths = new LinkedHashSet<Long>();
		this.mandatoryAuths = new LinkedHashSet<Long>();
		this.mandatoryAuthsToBeEnrolled = new LinkedHashSet<Long>();
		this.optionalEnrollmentGroups = new ArrayList<String>();
		this.enrolledAuths = new LinkedHashSet<Long>();
		this.partiallyEnrolledAuths = new LinkedHashSet<Long>();
		this.moduleVsEnrollmentData = new HashMap<String, EnrollmentModule>();
		this.checkedAuths = new HashMap<Long, String>();
	}

	/**
	 * Unsupported methods from the request are added to the existing set, so a method marked
	 * unsupported stays unsupported.
	 */
	public void reComputeEnrollmentToken(JSONObject requestObject) throws Exception {
		this.enrollmentModules = requestObject.optJSONArray("ENROLL_MODULES");
		this.unsupportedEnrollments.addAll(CommonUtil.jsonArrayToLinkedHashSet(requestObject.optJSONArray("UNSUPPORTED_ENROLL_METHODS")));
		this.updateEnrollmentType = requestObject.optBoolean("UPDATE_ENROLLMENT_TYPE");
		this.isProductEnrollmentToken = requestObject.optBoolean("IS_PRODUCT_ENROLLMENT_TOKEN", false);
		constructEnrollmentGroups(requestObject);
	}

	/**
	 * Two passes: the first builds each module and classifies its authenticators; the second picks
	 * the groups that still need optional factors and sums the steps.
	 */
	public void constructEnrollmentGroups(JSONObject requestObject) throws Exception {
		resetProps();

		// False only for a native app without MFA support; in that case authenticators in
		// UNSUPPORTED_NATIVE_ENROLL_METHODS are not counted as enrolled even when they report
		// TRUE.
		boolean nativeSupportCheck = !requestObject.optBoolean("IS_NATIVE_APP") || requestObject.optBoolean("IS_MFA_SUPPORTED");
		List<Long> unsupportedNativeEnrollMethods = Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_NATIVE_ENROLL_METHODS);

		for(int i=0; i<enrollmentModules.length(); i++) {
			JSONObject moduleData = enrollmentModules.getJSONObject(i);
			int noOfFactorSet = moduleData.optInt("NO_OF_FACTORS", 1); 
			String moduleId = moduleData.optString("MODULE_ID"); 
			JSONArray authDetails = moduleData.getJSONArray("AUTH_DETAILS"); 

			// When a MODULE_ID repeats, only its first entry is used.
			if(!moduleVsEnrollmentData.containsKey(moduleId)){
				Set<Long> moduleEnabledAuths = new LinkedHashSet<Long>();
				Set<Long> moduleMandatoryAuths = new LinkedHashSet<Long>();

				for(int j=0; j<authDetails.length(); j++) {
					JSONObject authObject = authDetails.getJSONObject(j); 
					Long authId = authObject.getLong("AUTHENTICATOR_ID");
					moduleEnabledAuths.add(authId);

					boolean isMandatory = authObject.optBoolean("IS_MANDATORY");
					if(isMandatory) {
						moduleMandatoryAuths.add(authId);
					}					

					String enrollStatus;

					// Each authenticator is queried once per rebuild, even when several modules
					// list it.
					if(!checkedAuths.containsKey(authId)) {
						JSONObject authProp = authGeneralDetails.getJSONObject(Long.toString(authId));
						Class c = Class.forName(authProp.optString("AUTHENTICATOR_CLASS", null));
						MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
						// Only TRUE counts as enrolled and PARTIAL as partial, both compared
						// without case; any other status counts as not enrolled.
						enrollStatus = authInstance.isEnrolled(authId, this.loginId, this.policyId, this.loginName, this.domainName, requestObject);
						checkedAuths.put(authId, enrollStatus);
					}
					else {
						enrollStatus = checkedAuths.get(authId);
					}

					if(enrollStatus.equalsIgnoreCase("PARTIAL")) {
						partiallyEnrolledAuths.add(authId);
					}

					// A mandatory authenticator that is partial, not enrolled or blocked for
					// native apps goes into the queue, or clears ableToEnroll if it is
					// unsupported.
					if(!(!nativeSupportCheck && unsupportedNativeEnrollMethods.contains(authId)) && enrollStatus.equalsIgnoreCase("TRUE")) {
						enrolledAuths.add(authId);
					}
					else if(isMandatory) {
						if(unsupportedEnrollments.contains(authId)) {
							this.ableToEnroll = false;
						}	
						else {
							mandatoryAuthsToBeEnrolled.add(authId);
						}
					}
				}

				// The module is built after all its authenticators are classified, so its counts
				// already reflect this module's enrollments.
				EnrollmentModule enrollmentModule = new EnrollmentModule(moduleId, moduleEnabledAuths, moduleMandatoryAuths, noOfFactorSet);
				this.enabledAuths.addAll(moduleEnabledAuths);
				// Copies the mandatory ids before promotion, so promoted optional authenticators
				// are mandatory for the module but not in the token-level mandatoryAuths used by
				// isForced and getOptionalEnrolledAuths.
				this.mandatoryAuths.addAll(moduleMandatoryAuths);
				int noOfOptionalFactorToBeEnrolled = enrollmentModule.getNoOfOptionalAuthsToBeEnrolled();
				List<Long> optionalAuthsToBeEnrolled = enrollmentModule.getOptionalAuthsToBeEnrolled();
				// Example: NO_OF_FACTORS 3, one mandatory pending and no enrollments means 2
				// optional factors are needed; with exactly 2 candidates both are promoted, and
				// with only 1 it is promoted and ableToEnroll is cleared. With 3 candidates the
				// module stays an optional group.
				if(noOfOptionalFactorToBeEnrolled > optionalAuthsToBeEnrolled.size()) {
					this.ableToEnroll = false;
					enrollmentModule.mandatoryAuths.addAll(optionalAuthsToBeEnrolled);
					this.mandatoryAuthsToBeEnrolled.addAll(optionalAuthsToBeEnrolled);
				}
				else if(noOfOptionalFactorToBeEnrolled == optionalAuthsToBeEnrolled.size()) {
					enrollmentModule.mandatoryAuths.addAll(optionalAuthsToBeEnrolled);
					this.mandatoryAuthsToBeEnrolled.addAll(optionalAuthsToBeEnrolled);
				}
				this.moduleVsEnrollmentData.put(moduleId, enrollmentModule);
			}
		}

		// Runs over HashMap values, so the order of optionalEnrollmentGroups, and with it the
		// group offered first, does not follow the request order.
		for(EnrollmentModule module : this.moduleVsEnrollmentData.values()) {
			List<Long> optionalAuthsToBeEnrolled = module.getOptionalAuthsToBeEnrolled();
			// Candidates of this module already queued as mandatory, for example promoted by
			// another module that shares them, lower its optional need. Example: need 2,
			// candidates A, B and C, with A queued, leaves 1.
			List<Long> mandatoryAuthsToBEnrolled = new ArrayList<>(this.mandatoryAuthsToBeEnrolled);
			mandatoryAuthsToBEnrolled.retainAll(optionalAuthsToBeEnrolled);
			int noOfOptionalFactorToBeEnrolled = module.getNoOfOptionalAuthsToBeEnrolled() - mandatoryAuthsToBEnrolled.size();

			if(noOfOptionalFactorToBeEnrolled > 0 && optionalAuthsToBeEnrolled.size() > 0) {
				// Each optional factor counts as two steps.
				totalSteps += noOfOptionalFactorToBeEnrolled * 2;
				optionalEnrollmentGroups.add(module.moduleId);
			}
		}

		this.totalSteps += mandatoryAuthsToBeEnrolled.size();
		constructEnrollmentStatus();
	}

	/**
	 * A loginId of 0 means the user has no product record yet; one is created as soon as anything
	 * is enrolled or partial.
	 */
	public void constructEnrollmentStatus() throws Exception {
		if(this.loginId == 0l && isPartiallyEnrolled()) {
			this.loginId = ADSSPUserHandler.addDomainUser(this.loginName, this.domainName, this.licenseComponent);
		}

		if(this.updateEnrollmentType) {
			EnrollmentHandler.updateEnrollmentType(this, false);
		}
	}

	/**
	 * SESSION must hold the HttpSession. The authenticator ends a step by returning or by throwing
	 * ADSSPException; REGISTRATION_SUCCESS and CHOOSE_VERIFY are handled here and anything else is
	 * rethrown.
	 */
	public void doEnrollAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession) requestObject.get("SESSION");
		try {

			if(isEnrolled() || !containsEnrollableAuths()) {
				return;
			}

			// Back and alternative-factor requests are first handed to the current authenticator;
			// an alternative request then jumps to the CHOOSE_VERIFY handling below.
			if(currentAuthId != null && (requestObject.optBoolean("CHOOSE_ALTERNATIVE_FACTOR") || requestObject.optBoolean("REVERT_BACK"))) {
				handleBack(requestObject);
				if(requestObject.optBoolean("CHOOSE_ALTERNATIVE_FACTOR")) {
					throw new ADSSPException("CHOOSE_VERIFY");
				}
			}
			responseObject.put("SHOW_STEPS_REDUCED", false);

			// A new authenticator is picked only when none is active or the active one is already
			// enrolled; 0 covers a parsed token.
			if((currentAuthId == null || currentAuthId == 0l || enrolledAuths.contains(currentAuthId))) {
				if(mandatoryAuthsToBeEnrolled.size() > 0) {
					currentAuthId = mandatoryAuthsToBeEnrolled.stream().findFirst().get();
					responseObject.put("ENROLL_HEADER_TEXT", "adssp.selfservice.enrollment.mandated.authenticators");
				}
				else if(optionalEnrollmentGroups.size() > 0) {
					chooseVerify(requestObject, responseObject);
					if(currentAuthId != null) {
						// Skips index 0, the group the choice came from. Each other group that
						// offers the chosen authenticator and still needs factors loses one step
						// if the choice uses up its candidates, and two if it still has more
						// candidates than it needs.
						for(int i=1;i<optionalEnrollmentGroups.size();i++) {
							EnrollmentModule module = moduleVsEnrollmentData.get(optionalEnrollmentGroups.get(i));
							int noOfOptionalFactorToBeEnrolled = module.getNoOfOptionalAuthsToBeEnrolled();
							List<Long> optionalAuthsToBeEnrolled = module.getOptionalAuthsToBeEnrolled();

							if(optionalAuthsToBeEnrolled.contains(currentAuthId) && noOfOptionalFactorToBeEnrolled > 0) {
								if(noOfOptionalFactorToBeEnrolled < optionalAuthsToBeEnrolled.size()) {
									this.totalSteps--;
								}
								this.totalSteps--;
								responseObject.put("SHOW_STEPS_REDUCED", true);
							}
						}
					}
				}
			}

			// Reflection resolves the authenticator class from its details; a missing entry or
			// class throws here.
			if(currentAuthId != null) {
				JSONObject authProp = authGeneralDetails.getJSONObject(Long.toString(currentAuthId));
				Class c = Class.forName(authProp.optString("AUTHENTICATOR_CLASS", null));
				MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
				authInstance.doEnrollmentAction(requestObject, responseObject);
				responseObject.put("ALLOW_BACK_OPTION", isBackAllowedNow(requestObject, responseObject));
			}
		}
		catch(ADSSPException ade) {
                    // Records the session token's current authenticator, marks it enrolled, saves
                    // the enrollment type in full or for this authenticator only, and flags an
                    // acknowledgement unless the method is excluded. It then recurses so the next
                    // step is prepared in the same response; the recursion stops once nothing is
                    // left or an authenticator returns normally.
                    if(ade.getMessage().equalsIgnoreCase("REGISTRATION_SUCCESS")) {
			EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
                        Long authId = enrollmentToken.getCurrentAuthId();
			EnrollmentHandler.setAuthList(session, authId);
                        enrollAuth();
			if(this.updateEnrollmentType) {
				EnrollmentHandler.updateEnrollmentType(this, true);
			}
			else {
				EnrollmentHandler.updateEnrollmentType(this.getLoginId(), false, currentAuthId, true);
			}

			if(!new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS)).contains(this.currentAuthId)) {
				this.supportEnrollmentAckNotification = true;
			}
                        doEnrollAction(requestObject, responseObject);
                    } else if(ade.getMessage().equalsIgnoreCase("CHOOSE_VERIFY") && this.mandatoryAuthsToBeEnrolled.isEmpty() && !this.optionalEnrollmentGroups.isEmpty()) {
                        EnrollmentModule module = moduleVsEnrollmentData.get(optionalEnrollmentGroups.get(0));
                        List<Long> optionalList = module.getOptionalAuthsToBeEnrolled();
                        int noOfFactors = module.getNoOfOptionalAuthsToBeEnrolled();
                        if(optionalList.size() > noOfFactors) {
                            currentStep--;
                            currentAuthId = null;
                            requestObject.remove("CHOSEN_AUTH_ID");
                            this.totalSteps = (Integer) session.getAttribute("TOTAL_STEPS");
                            doEnrollAction(requestObject, responseObject);
                        }
                    } else throw ade;
                    // Runs after either handled branch, clearing the values chooseVerify saved.
                    session.removeAttribute("CHOOSE_VERIFICATION");
                    session.removeAttribute("TOTAL_STEPS");
		}
                // An eSTATUS in the response is handled as a failure: the previous failure list is
                // cleared and the session token's current authenticator is recorded as failed.
                if(responseObject.has("eSTATUS")) {
                    session.removeAttribute("authListFailure");
                    EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
                    Long authId = enrollmentToken.getCurrentAuthId();
                    EnrollmentHandler.setAuthListFailure(session, authId);
                    if(!new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS)).contains(this.currentAuthId)) {
                            this.supportEnrollmentAckNotification = true;
                    }
                }
	}

	/**
	 * Optional counts come from the first optional group only when no mandatory authenticator is
	 * pending; otherwise 0 and 0 are passed. currentAuthId must be set, and that case needs a
	 * non-empty optionalEnrollmentGroups.
	 */
	public Boolean isBackAllowedNow(JSONObject requestObject, JSONObject responseObject) throws Exception{
		Integer optionalAuthCount = 0;
		int noOfFactors = 0;
		if(this.mandatoryAuthsToBeEnrolled.size() <= 0) {
			EnrollmentModule module = moduleVsEnrollmentData.get(optionalEnrollmentGroups.get(0));
			List<Long> optionalList = module.getOptionalAuthsToBeEnrolled();
			optionalAuthCount = optionalList.size();
			noOfFactors = module.getNoOfOptionalAuthsToBeEnrolled();
		}

		JSONObject authProp = authGeneralDetails.getJSONObject(Long.toString(currentAuthId));
		Class c = Class.forName(authProp.optString("AUTHENTICATOR_CLASS", null));
		MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
		Boolean allowBackOption = authInstance.isBackAllowedNow(requestObject, responseObject, optionalAuthCount, noOfFactors, "ENROLLMENT");
		return allowBackOption;
	}

	/**
	 * Hands the back action to the current authenticator in ENROLLMENT mode; currentAuthId must be
	 * set.
	 */
	public void handleBack(JSONObject requestObject) throws Exception {
		JSONObject authProp = authGeneralDetails.getJSONObject(Long.toString(currentAuthId));
		Class c = Class.forName(authProp.optString("AUTHENTICATOR_CLASS", null));
		MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
		authInstance.handleBack(requestObject, "ENROLLMENT");
	}

	/**
	 * Marks the current authenticator enrolled, moves the step on and removes it from the
	 * mandatory queue. Groups that contain it and no longer need optional factors are dropped,
	 * then a product user may be created.
	 */
	private void enrollAuth() throws Exception {
		this.enrolledAuths.add(currentAuthId);
		currentStep++;
		if(this.mandatoryAuthsToBeEnrolled.contains(currentAuthId)) {
			this.mandatoryAuthsToBeEnrolled.remove(currentAuthId);
		}

		for(String moduleId : this.moduleVsEnrollmentData.keySet()) {
			EnrollmentModule module = moduleVsEnrollmentData.get(moduleId);
			if(module.enabledAuths.contains(currentAuthId)) {
				int noOfOptionalFactorToBeEnrolled = module.getNoOfOptionalAuthsToBeEnrolled();
				if(noOfOptionalFactorToBeEnrolled == 0) {
					optionalEnrollmentGroups.remove(moduleId);
				}
			}
		}

		constructEnrollmentStatus();
	}

	/**
	 * A CHOSEN_AUTH_ID that belongs to the first group becomes current, and the step count is
	 * saved so a later re-choose can restore it. Anything else, including an id from another
	 * group, leads to the chooser screen.
	 */
	private void chooseVerify(JSONObject requestObject, JSONObject responseObject) throws Exception {
		HttpSession session = (HttpSession)requestObject.get("SESSION");
		String tableName = optionalEnrollmentGroups.get(0);
		EnrollmentModule enrollmentModule = moduleVsEnrollmentData.get(tableName);
		Set<Long> optionalList = new LinkedHashSet<Long>(enrollmentModule.getOptionalAuthsToBeEnrolled());
		responseObject.put("ENROLL_HEADER_TEXT", "adssp.selfservice.enrollment.mandated.authenticators");
		if(requestObject.has("CHOSEN_AUTH_ID")) {
			Long chosenAuthId = requestObject.optLong("CHOSEN_AUTH_ID");
			if(optionalList.contains(chosenAuthId)) {
				currentAuthId = chosenAuthId;
				currentStep++;
                                session.setAttribute("CHOOSE_VERIFICATION", true);
                                session.setAttribute("TOTAL_STEPS", this.totalSteps);
				return;
			}
		}
		currentAuthId = null;
		responseObject.put("LOAD", "enroll-components/choose-authenticator");
		responseObject.put("AUTH_OPTIONS", getAuthOptions(optionalList));
	}

	/**
	 * Builds one entry per candidate with AUTH_ID and display name; the custom TOTP authenticator
	 * takes the name configured on the policy.
	 */
	public JSONArray getAuthOptions(Set<Long> optionalList) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		JSONObject authDetails = MFAConfigurationHandler.getAuthenticatorDetails();
		for(Long authId: optionalList) {
			JSONObject authObject = new JSONObject();
			if(authId == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) {
				authObject.put("AUTH_NAME", TOTPUtil.getConfigurationDetails(this.policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null));
			}
			else {
				authObject.put("AUTH_NAME", authDetails.getJSONObject(authId.toString()).get("AUTHENTICATOR_DISPLAY_NAME"));
			}
			authObject.put("AUTH_ID", authId);
			jsonArray.put(authObject);
		} 
		return jsonArray;
	}

	/**
	 * True when fully enrolled or when any authenticator is enrolled or partial.
	 */
	public boolean isPartiallyEnrolled() {
		return this.isEnrolled() || this.enrolledAuths.size() > 0 || this.partiallyEnrolledAuths.size() > 0;
	}

	public boolean isPartiallyEnrolled(String tableName) {
		return moduleVsEnrollmentData.get(tableName).isPartiallyEnrolled();
	}	

	public boolean isProductEnrollmentToken() {
		return this.isProductEnrollmentToken;
	}	

	public boolean isEnrolled(String tableName) {
		return moduleVsEnrollmentData.get(tableName).isEnrolled();
	}

	/**
	 * Combines every module with AND, so a token without modules counts as enrolled.
	 */
	public boolean isEnrolled() {
		Boolean isEnrolled = true;
		for(EnrollmentModule module : moduleVsEnrollmentData.values()) {
			isEnrolled = isEnrolled && module.isEnrolled();
		}

		return isEnrolled; 
	}

	public boolean isEnrolled(Long authId) {
		return this.enrolledAuths.contains(authId);
	}

	public int getCurrentStep() {
		return this.currentStep;
	}

	public int getTotalSteps() {
		return this.totalSteps;
	}

	public Long getLoginId() {
		return this.loginId;
	}

	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	/**
	 * Each pass overwrites the result, so the last module's AUTH_DETAILS is returned, or an empty
	 * array when there are no modules.
	 */
	public JSONArray getAuthDetails() {
		JSONArray authDetails = new JSONArray();
		for(int i=0; i<enrollmentModules.length(); i++) {
			JSONObject moduleData = enrollmentModules.getJSONObject(i);
			authDetails = moduleData.getJSONArray("AUTH_DETAILS");
		}
		return authDetails;
	}

	public Long getPolicyId() {
		return this.policyId;
	}

	public String getDomainName() {
		return this.domainName;
	}

	public String getLoginName() {
		return this.loginName;
	}

	public String getObjectGUID() {
		return objectGUID;
	}

	public String getResponseAPI() {
		return responseAPI;
	}

	public Long getCurrentAuthId() {
		return currentAuthId;
	}

	/**
	 * Counts mandatory flags from the request only, not promoted optional authenticators.
	 */
	public boolean isForced() {
		return mandatoryAuths.size() > 0;
	}

	public boolean isAbleToEnroll() {
		return ableToEnroll;
	}

	public boolean isAbleToEnroll(String tableName) {
		return moduleVsEnrollmentData.get(tableName).isAbleToEnroll();
	}

	public boolean isSupportEnrollmentAckNotification() {
		return supportEnrollmentAckNotification;
	}

	public void setSupportEnrollmentAckNotification(Boolean supportEnrollmentAckNotificationValue) {
		supportEnrollmentAckNotification = supportEnrollmentAckNotificationValue;
	}

	/**
	 * Returns the live set, unlike the other getters that copy, so changes by the caller alter the
	 * token.
	 */
	public Set<Long> getEnrolledAuths() {
		return enrolledAuths;
	}

	public List<Long> getEnrolledAuths(String tableName) {
		return moduleVsEnrollmentData.get(tableName).getEnrolledAuths();
	}

	public List<Long> getMandatoryAuths() {
		return new ArrayList<Long>(mandatoryAuths);
	}

	public List<Long> getMandatoryAuthsToBeEnrolled() {
		return new ArrayList<Long>(mandatoryAuthsToBeEnrolled);
	}

	public List<Long> getMandatoryEnrolledAuths() {
		List<Long> mandatoryAuths = new ArrayList<Long>(enrolledAuths);
		mandatoryAuths.retainAll(this.mandatoryAuths);
		return mandatoryAuths;
	}

	public List<Long> getMandatoryEnrolledAuths(String tableName) {
		return moduleVsEnrollmentData.get(tableName).getMandatoryEnrolledAuths();
	}

	/**
	 * Subtracts token-level mandatory ids only, so promoted authenticators and ids added through
	 * addEnrolledAuths count as optional.
	 */
	public List<Long> getOptionalEnrolledAuths() {
		List<Long> optionalAuths = new ArrayList<Long>(enrolledAuths);
		optionalAuths.removeAll(mandatoryAuths);
		return optionalAuths;
	}	

	public List<Long> getOptionalEnrolledAuths(String tableName) {
		return moduleVsEnrollmentData.get(tableName).getOptionalEnrolledAuths();
	}

	public List<Long> getPartiallyEnrolledAuths() {
		return new ArrayList<Long>(partiallyEnrolledAuths);
	}

	public List<Long> getPartiallyEnrolledAuths(String tableName) {
		return moduleVsEnrollmentData.get(tableName).getPartiallyEnrolledAuths();
	}

	public List<Long> getEnabledAuths() {
		return new ArrayList<Long>(enabledAuths);
	}

	public boolean containsEnrollableAuths() {
		return this.mandatoryAuthsToBeEnrolled.size() > 0 || optionalEnrollmentGroups.size() > 0;
	}

	public boolean isEnrollmentUpdateScheduler() {
		return this.isEnrollmentUpdateScheduler;
	}

	public void setEnrollmentType(Long enrollmentType) {
		this.enrollmentType = enrollmentType;
	}

	public Long getEnrollmentType() {
		return this.enrollmentType;
	}

	public void setUpdateEnrollmentType(Boolean updateEnrollmentType) {
		this.updateEnrollmentType = updateEnrollmentType;
	}

	/**
	 * Refuses when any target is an enrolled mandatory authenticator, or when any module other
	 * than SSPEnrollmentSettings would keep fewer than NO_OF_FACTORS enrolled authenticators.
	 * Example: 2 factors with A, B and C enrolled allows removing A, but not A and B. An exception
	 * is printed and the method returns true.
	 */
	public boolean canRemoveEnrollment(List<Long> authIdsToBeRemoved) {
		try {
			List<Long> idsToBeChecked = new ArrayList<Long>();
			for(Long authIdToBeRemoved : authIdsToBeRemoved) {
				// Targets that are not enabled or not enrolled are ignored.
				if(enabledAuths.contains(authIdToBeRemoved) && enrolledAuths.contains(authIdToBeRemoved)) {
					if(mandatoryAuths.contains(authIdToBeRemoved)) {
						return false;
					}
					else {
						idsToBeChecked.add(authIdToBeRemoved);
					}
				}
			}

			for(int i=0; i<enrollmentModules.length(); i++) {
				JSONObject moduleData = enrollmentModules.getJSONObject(i);
				int noOfFactors = moduleData.optInt("NO_OF_FACTORS", 1);
				String tableName = moduleData.optString("MODULE_ID",null);

				if (tableName.equalsIgnoreCase("SSPEnrollmentSettings")) {
					continue;
				}

				JSONArray authDetails = moduleData.getJSONArray("AUTH_DETAILS"); 

				// Counting stops once enough remaining enrolled authenticators have been found.
				for(int j=0; j<authDetails.length() && noOfFactors > 0; j++) {
					JSONObject authObject = authDetails.getJSONObject(j); 
					Long authId = authObject.getLong("AUTHENTICATOR_ID");

					if(!idsToBeChecked.contains(authId) && enrolledAuths.contains(authId)) {
						noOfFactors--;
					}
				}

				if(noOfFactors > 0) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Both edit enrolledAuths directly without touching the queues or the step counts.
	 */
	public void addEnrolledAuths(Long authId) {
		enrolledAuths.add(authId);
	}

	public void removeEnrolledAuths(Long authId) {
		enrolledAuths.remove(authId);
	}

	/**
	 * Reads the keys written by toString. A missing loginId or currentAuthId becomes 0 and a
	 * missing ableToEnroll becomes false. Any error is printed and the remaining fields keep what
	 * they had.
	 */
	public void parse(JSONObject enrollmentToken) {
		try {
			this.loginId = enrollmentToken.optLong("loginId");
			this.totalSteps = enrollmentToken.optInt("totalSteps", 0);
			this.currentStep = enrollmentToken.optInt("currentStep", 1);
			this.objectGUID = enrollmentToken.optString("objectGUID");
			this.loginName = enrollmentToken.optString("loginName");
			this.policyId = enrollmentToken.optLong("policyId");
			this.domainName = enrollmentToken.optString("domainName");
			this.responseAPI = enrollmentToken.optString("responseAPI");
			this.enrollmentModules = enrollmentToken.optJSONArray("enrollmentModules");
			this.enabledAuths = (Set<Long>) CommonUtil.jsonArrayToLinkedHashSet(enrollmentToken.optJSONArray("enabledAuths"));
			this.mandatoryAuths = (Set<Long>) CommonUtil.jsonArrayToLinkedHashSet(enrollmentToken.optJSONArray("mandatoryAuths"));
			this.enrolledAuths = (Set<Long>) CommonUtil.jsonArrayToLinkedHashSet(enrollmentToken.optJSONArray("enrolledAuths"));				
			this.mandatoryAuthsToBeEnrolled = (Set<Long>) CommonUtil.jsonArrayToLinkedHashSet(enrollmentToken.optJSONArray("mandatoryAuthsToBeEnrolled"));
			this.optionalEnrollmentGroups = (List<String>) CommonUtil.jsonArrayToArrayList(enrollmentToken.optJSONArray("optionalEnrollmentGroups"));
			this.partiallyEnrolledAuths = (Set<Long>) CommonUtil.jsonArrayToLinkedHashSet(enrollmentToken.optJSONArray("partiallyEnrolledAuths"));
			this.currentAuthId = enrollmentToken.optLong("currentAuthId");
			this.ableToEnroll = enrollmentToken.optBoolean("ableToEnroll");
			this.isEnrollAllowed = enrollmentToken.optBoolean("isEnrollAllowed");
			this.unsupportedEnrollments = (Set<Long>) CommonUtil.jsonArrayToLinkedHashSet(enrollmentToken.optJSONArray("unsupportedEnrollments"));
			this.updateEnrollmentType = enrollmentToken.optBoolean("updateEnrollmentType");
			this.supportEnrollmentAckNotification = enrollmentToken.optBoolean("supportEnrollmentAckNotification");

			// get throws when the key is absent; authGeneralDetails is then never loaded, so the
			// authenticator lookups later fail.
			JSONObject enrollmentModule = (JSONObject)enrollmentToken.get("moduleVsEnrollmentData");
			for(String moduleId : enrollmentModule.keySet()) {
				this.moduleVsEnrollmentData.put(moduleId, new EnrollmentModule(enrollmentModule.getJSONObject(moduleId)));
			}
			authGeneralDetails = MFAConfigurationHandler.getAuthenticatorDetails();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void parse(String enrollmentTokenString) {
		try {
			parse(new JSONObject(enrollmentTokenString));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isEnrollAllowed() {
		return this.isEnrollAllowed;
	}

	public void setEnrollAllowed(boolean enrollAllowed) {
		this.isEnrollAllowed = enrollAllowed;
	}

	/**
	 * Returns null for an unknown module id.
	 */
	public EnrollmentModule getEnrollmentModule(String moduleId) {
		return moduleVsEnrollmentData.containsKey(moduleId) ? moduleVsEnrollmentData.get(moduleId) : null;
	}

	public boolean hasEnrollmentModule(String moduleId) {
		return moduleVsEnrollmentData.containsKey(moduleId);
	}

	/**
	 * Writes the state that parse reads back, with each module nested under its id in the form of
	 * EnrollmentModule.toString.
	 */
	@Override
	public String toString() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("loginId", loginId);
			jsonObject.put("totalSteps", totalSteps);
			jsonObject.put("currentStep", currentStep);
			jsonObject.put("objectGUID", objectGUID);
			jsonObject.put("loginName", loginName);
			jsonObject.put("policyId", policyId);
			jsonObject.put("domainName", domainName);
			jsonObject.put("responseAPI", responseAPI);
			jsonObject.put("enrollmentModules", enrollmentModules);
			jsonObject.put("enabledAuths", enabledAuths);
			jsonObject.put("mandatoryAuths", mandatoryAuths);
			jsonObject.put("mandatoryAuthsToBeEnrolled", mandatoryAuthsToBeEnrolled);
			jsonObject.put("optionalEnrollmentGroups", optionalEnrollmentGroups);
			jsonObject.put("enrolledAuths", enrolledAuths);
			jsonObject.put("partiallyEnrolledAuths", partiallyEnrolledAuths);
			jsonObject.put("currentAuthId", currentAuthId);
			jsonObject.put("ableToEnroll", ableToEnroll);
			jsonObject.put("isEnrollAllowed", isEnrollAllowed);
			jsonObject.put("unsupportedEnrollments", unsupportedEnrollments);
			jsonObject.put("updateEnrollmentType", updateEnrollmentType);
			jsonObject.put("supportEnrollmentAckNotification", supportEnrollmentAckNotification);

			JSONObject enrollmentModule = new JSONObject();
			for(EnrollmentModule module : moduleVsEnrollmentData.values()) {
				enrollmentModule.put(module.moduleId, new JSONObject(module.toString()));
			}
			jsonObject.put("moduleVsEnrollmentData", enrollmentModule);

			return jsonObject.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return super.toString();
	}

}
