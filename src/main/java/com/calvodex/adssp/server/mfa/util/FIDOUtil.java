/*
 * Builds the WebAuthn options a browser needs to create or use a passkey, checks the browser's
 * replies with webauthn4j, and stores or reads credential rows in SSPFIDOUserEnrollment and
 * SSPFIDOUserEnrollmentVsCredential. Enrollment runs in order: getFIDOEnrollmentParam builds
 * creation options, validateEnrollmentResponse checks the attestation against those same options,
 * and saveEnrollment writes the user and credential rows. Verification rebuilds the stored
 * credential through getCredential and getPublicKeyCredentialIds, then
 * validateFIDOVerificationResponse checks the assertion and returns the counter and usage data to
 * store. Public keys are kept as JSON through constructJsonWebKey and constructCoseKey, and
 * transports as a bit mask through getTransportsBitValue and getTransportsArray.
 */
package com.calvodex.adssp.server.mfa.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.mfa.authenticators.FIDOAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.constants.FIDOConstants;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.StringUtil;
import com.webauthn4j.WebAuthnAuthenticationManager;
import com.webauthn4j.WebAuthnRegistrationManager;
import com.webauthn4j.authenticator.Authenticator;
import com.webauthn4j.authenticator.AuthenticatorImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.AuthenticatorTransport;
import com.webauthn4j.data.PublicKeyCredentialParameters;
import com.webauthn4j.data.PublicKeyCredentialType;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationParameters;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.COSEKey;
import com.webauthn4j.data.attestation.authenticator.Curve;
import com.webauthn4j.data.attestation.authenticator.EC2COSEKey;
import com.webauthn4j.data.attestation.authenticator.RSACOSEKey;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.Challenge;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.data.extension.client.CredentialPropertiesOutput;
import com.webauthn4j.server.ServerProperty;
import com.webauthn4j.util.Base64UrlUtil;
import com.webauthn4j.util.UUIDUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

	/**
 * It's an utility for FIDO enrollment and verification
	*/
public class FIDOUtil 
{
	/**
	 * Returns FIDO enrollment param
	 * @param enrollmentToken
	 * @param configDetails
	 * @return
	 */
	public static JSONObject getFIDOEnrollmentParam(EnrollmentToken enrollmentToken, JSONObject configDetails)
	{
		// An existing FIDO user id is reused so that every credential of one login shares the same
		// user handle; only a login with none yet gets a new id made from the 16 bytes of a random
		// UUID, base64url encoded. That new id is not stored here: saveEnrollment later reads it
		// back from the "user" object of these options.
		String userId = FIDOAuthenticator.getFIDOUserId(enrollmentToken.getLoginId());
		if(userId == null)
		{
			userId =  Base64UrlUtil.encodeToString(UUIDUtil.convertUUIDToBytes(UUID.randomUUID()));
		}
		
		// The name is built from login name, domain and the configured USER_NAME_PATTERN, and the
		// same value is used as both name and displayName.
		String userName = FIDOAuthenticator.getFIDOUserName(enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), configDetails.getString("USER_NAME_PATTERN"));

		JSONObject publicKeyCredentialCreationOptions = new JSONObject();
		
		// rp
		JSONObject rp = (new JSONObject()).put("id", configDetails.getString("RELYING_PARTY_IDENTIFIER")).put("name", configDetails.getString("RELYING_PARTY_NAME"));
		publicKeyCredentialCreationOptions.put("rp", rp);

		JSONObject user = (new JSONObject()).put("id", userId).put("name", userName).put("displayName", userName);
		publicKeyCredentialCreationOptions.put("user", user);

		// The challenge is kept only inside the returned options, so the caller must hold on to
		// this object; validateEnrollmentResponse reads the challenge and rp id back from it.
		publicKeyCredentialCreationOptions.put("challenge", generateChallenge());

		JSONArray pubKeyCredParams = new JSONArray();

		// public-key credential type and algorithm identifier
		for(String alg : configDetails.getString("PUBLICKEY_ALGORITHM_IDENTIFIERS").split(","))
		{
			// Each entry of the comma-separated list must parse as a long, so a value such as "-7,
			// -257" with a space throws NumberFormatException, while "-7,-257" gives two entries.
			// Only ES256 and RS256 keys can later be stored by constructJsonWebKey.
			pubKeyCredParams.put((new JSONObject()).put("type", "public-key").put("alg", Long.parseLong(alg)));
		}
		publicKeyCredentialCreationOptions.put("pubKeyCredParams", pubKeyCredParams);

		if (configDetails.has("CREDENTIAL_CREATION_TIMEOUT"))
		{
			// The timeout is set only when configured; without it the key is left out and the
			// browser's own default applies.
			publicKeyCredentialCreationOptions.put("timeout", configDetails.getLong("CREDENTIAL_CREATION_TIMEOUT"));
		}

		// exclude already registered authenticators (type 2 covers all FIDO types)
		JSONArray excludeCredentials = FIDOAuthenticator.getEnrolledCredential(2, enrollmentToken.getLoginId(), true);
		// Listing the login's registered credential ids lets the browser refuse to enroll the same
		// authenticator a second time.
		publicKeyCredentialCreationOptions.put("excludeCredentials", excludeCredentials);

		// authenticatorSelection
		String userVerificationRequirement = FIDOConstants.UserVerificationRequirement.values()[configDetails.getInt("USER_VERIFICATION_REQUIREMENT")].getStringValue();
		JSONObject authenticatorSelection = (new JSONObject()).put("userVerification", userVerificationRequirement);
		publicKeyCredentialCreationOptions.put("authenticatorSelection", authenticatorSelection);

		// attestation
		String attestationConveyancePreference = FIDOConstants.AttestationConveyancePreference.NONE.getStringValue();
		
		// Attestation is always "none", so no authenticator attestation chain is asked for,
		// regardless of configuration.
		publicKeyCredentialCreationOptions.put("attestation", attestationConveyancePreference);

		// credProps asks the client to report whether the new credential is discoverable;
		// saveEnrollment reads that result as the rk flag.
		JSONObject extensions =  (new JSONObject()).put("credProps", true);

		publicKeyCredentialCreationOptions.put("extensions", extensions);

		return publicKeyCredentialCreationOptions;
	}

	/**
	 * Validates the enrollment response
	 * @param authenticatorAttestationResponse
	 * @param publicKeyCredentialCreationOptions
	 * @return FIDO RegistrationData
	 * @throws Exception
	 */
	public static RegistrationData validateEnrollmentResponse(JSONObject authenticatorAttestationResponse, JSONObject publicKeyCredentialCreationOptions) throws Exception
	{
		RegistrationData registrationData = null;

		// Both attestationObject and clientDataJSON are required and arrive base64url encoded; a
		// missing key makes getString throw.
		byte[] attestationObject = Base64UrlUtil.decode(authenticatorAttestationResponse.getJSONObject("response").getString("attestationObject"));

		byte[] clientDataJSON = Base64UrlUtil.decode(authenticatorAttestationResponse.getJSONObject("response").getString("clientDataJSON"));

		Set<String> transports = new HashSet<>();

		// Transports are optional in the browser reply; when absent the set stays empty and is
		// passed on empty.
		if (authenticatorAttestationResponse.getJSONObject("response").has("transports"))
		{
			JSONArray transportsArray = authenticatorAttestationResponse.getJSONObject("response").getJSONArray("transports");

			for (int i = 0 ; i < transportsArray.length() ; i++)
			{
				transports.add(transportsArray.getString(i));
			}
		}

		String clientExtensionResults= null;

		if (authenticatorAttestationResponse.has("clientExtensionResults"))
		{
			// Extension results are passed to the library as a JSON string, or as null when the
			// client sent none.
			clientExtensionResults = authenticatorAttestationResponse.getJSONObject("clientExtensionResults").toString();
		}
		
		// The expected origin comes from the server's access URL settings, and the rp id and
		// challenge from the options that were sent, so a reply made for other options fails
		// validation.
		Set<Origin> origins = getServerOrigin();
		String rpId = publicKeyCredentialCreationOptions.getJSONObject("rp").getString("id");
		Challenge challenge = new DefaultChallenge(publicKeyCredentialCreationOptions.getString("challenge"));

		// The last argument, the token binding id, is null, so no token binding is checked.
		ServerProperty serverProperty = new ServerProperty(origins, rpId, challenge, null);

		boolean isUserPresenceRequired = true;

		boolean isUserVerificationRequired = false;

		// Only "required" makes user verification mandatory; "preferred" or "discouraged" leave it
		// false, while user presence is required in every case.
		String userVerificationRequirement = publicKeyCredentialCreationOptions.getJSONObject("authenticatorSelection").getString("userVerification");
		
		if(userVerificationRequirement.equals(FIDOConstants.UserVerificationRequirement.REQUIRED.getStringValue()))
		{
			isUserVerificationRequired = true;
		}

		// The algorithms offered in the creation options are rebuilt as library parameters so the
		// validation can reject a key of any algorithm not offered.
		List<PublicKeyCredentialParameters> requiredPubKeyCredParams = new ArrayList<>();
		
		JSONArray requestPubKeyCredParams = publicKeyCredentialCreationOptions.getJSONArray("pubKeyCredParams");
		
		for(int i = 0; i < requestPubKeyCredParams.length(); i++)
		{
			JSONObject pubKeyCredParam = requestPubKeyCredParams.getJSONObject(i);
			
			requiredPubKeyCredParams.add(new PublicKeyCredentialParameters(PublicKeyCredentialType.create(pubKeyCredParam.getString("type")), COSEAlgorithmIdentifier.create(pubKeyCredParam.getLong("alg"))));
		}

		RegistrationRequest registrationRequest = new RegistrationRequest(attestationObject, clientDataJSON, clientExtensionResults, transports);
		
		RegistrationParameters registrationParameters = new RegistrationParameters(serverProperty, requiredPubKeyCredParams, isUserVerificationRequired, isUserPresenceRequired);
		
		// The non-strict manager accepts the attestation statement without verifying a trust
		// chain, which fits the "none" attestation asked for in getFIDOEnrollmentParam.
		WebAuthnRegistrationManager webAuthnRegistrationManager = WebAuthnRegistrationManager.createNonStrictWebAuthnRegistrationManager();
		
		registrationData = webAuthnRegistrationManager.parse(registrationRequest);
		
		// parse only decodes the reply; validate performs the checks and throws on any mismatch,
		// so the data returned below has passed both steps.
		webAuthnRegistrationManager.validate(registrationData, registrationParameters);

		return registrationData;
	}

	/**
	 * Saves the FIDO enrollment
	 * @param fidoType
	 * @param registrationData
	 * @param publicKeyCredentialCreationOptions
	 * @param requestObject
	 * @param enrollmentToken
	 * @throws DataAccessException 
	 */
	public static void saveEnrollment(int fidoType, RegistrationData registrationData, JSONObject publicKeyCredentialCreationOptions, JSONObject requestObject, EnrollmentToken enrollmentToken) throws DataAccessException
	{
		// The user identity row is written first and only once per login, because
		// USER_ENROLLMENT_ID for the credential row is looked up from it further down.
		if(!FIDOAuthenticator.isFIDOUserIdentityExist(enrollmentToken.getLoginId()))
		{
			DataObject userDataObject = DBUtil.getPersistenceLite().constructDataObject();
			
			Row userRow = new Row("SSPFIDOUserEnrollment");
			// The FIDO user id is taken from the creation options sent to the browser, so these
			// must be the same options used for enrollment.
			userRow.set("FIDO_USER_ID", publicKeyCredentialCreationOptions.getJSONObject("user").getString("id"));
			userRow.set("LOGIN_ID", enrollmentToken.getLoginId());
			
			userDataObject.addRow(userRow);
			DBUtil.getPersistenceLite().add(userDataObject);
		}

		DataObject credentialDataObject = DBUtil.getPersistenceLite().constructDataObject();
		
		Row credentialRow = new Row("SSPFIDOUserEnrollmentVsCredential");
		// The credential id bytes are stored base64url encoded, which is the form getCredential
		// later matches against the id in an assertion.
		credentialRow.set("FIDO_CREDENTIAL_ID", Base64UrlUtil.encodeToString(registrationData.getAttestationObject().getAuthenticatorData().getAttestedCredentialData().getCredentialId()));
		// CREDENTIAL_NAME must be present in the request, and surrounding whitespace is removed
		// before it is saved.
		credentialRow.set("CREDENTIAL_NAME", requestObject.getString("CREDENTIAL_NAME").trim());
		credentialRow.set("FIDO_TYPE", fidoType);
		// The public key is stored as JSON built by constructJsonWebKey, which throws
		// UnsupportedOperationException for any algorithm other than ES256 or RS256, so the
		// enrollment is not saved then.
		credentialRow.set("PUBLIC_KEY", constructJsonWebKey(registrationData.getAttestationObject().getAuthenticatorData().getAttestedCredentialData().getCOSEKey()));
		// The signature counter from registration is the starting value that the first assertion
		// is later compared against.
		credentialRow.set("CURRENT_SIGNATURE_COUNTER", registrationData.getAttestationObject().getAuthenticatorData().getSignCount());
		// Transports are packed into a bit mask; for example USB and internal give 0x01 | 0x10 =
		// 17.
		credentialRow.set("TRANSPORT_TYPES", getTransportsBitValue(registrationData.getTransports()));
		// The BE, BS and UV flags come from the authenticator data, recording whether the
		// credential may be backed up, is backed up now, and was created with user verification.
		credentialRow.set("IS_BACKUP_ELIGIBLE", registrationData.getAttestationObject().getAuthenticatorData().isFlagBE());
		credentialRow.set("IS_CURRENTLY_BACKEDUP", registrationData.getAttestationObject().getAuthenticatorData().isFlagBS());
		credentialRow.set("IS_USER_VERIFIED_CREDENTIAL", registrationData.getAttestationObject().getAuthenticatorData().isFlagUV());
		credentialRow.set("RELYING_PARTY_IDENTIFIER", publicKeyCredentialCreationOptions.getJSONObject("rp").getString("id"));		

		boolean isDiscoverableCredential = false;
		
		// A credential counts as discoverable only when the client returned credProps with rk set
		// to true; no extension output, no credProps, or a null rk all leave it false.
		if (registrationData.getClientExtensions() != null && registrationData.getClientExtensions().getCredProps() != null)
		{
			CredentialPropertiesOutput credentialPropertiesOutput = registrationData.getClientExtensions().getCredProps();
			
			if (credentialPropertiesOutput.getRk() == null)
			{
				isDiscoverableCredential = false;
			}
			else
			{
				isDiscoverableCredential = credentialPropertiesOutput.getRk();
			}
		}
		
		credentialRow.set("IS_DISCOVERABLE_CREDENTIAL", isDiscoverableCredential);
		credentialRow.set("AUTHENTICATOR_ATTESTATION_GUID", Base64UrlUtil.encodeToString(registrationData.getAttestationObject().getAuthenticatorData().getAttestedCredentialData().getAaguid().getBytes()));
		
		// A user agent longer than 500 characters is left out entirely rather than cut short.
		if(requestObject.has("CLIENT_USER_AGENT") && requestObject.getString("CLIENT_USER_AGENT").length() <= 500)
		{
			credentialRow.set("ENROLLED_CLIENT_USER_AGENT", requestObject.getString("CLIENT_USER_AGENT"));
		}
		
		credentialRow.set("ENROLLED_TIME", System.currentTimeMillis());
		// The config id depends on the enrollment token's policy, so the credential is tied to the
		// FIDO configuration of that policy.
		credentialRow.set("CONFIG_ID", MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID, enrollmentToken.getPolicyId()));
		// This lookup finds the user row added above when the login had none before this call.
		credentialRow.set("USER_ENROLLMENT_ID", FIDOAuthenticator.getUserEnrollmentId(enrollmentToken.getLoginId()));
		
		credentialDataObject.addRow(credentialRow);
		DBUtil.getPersistenceLite().add(credentialDataObject);
	}

	/**
	 * Validate verification response
	 * @param enrollmentToken
	 * @param requestObject
	 * @param publicKeyCredentialRequestOptions
	 * @return credential data to be updated after the verification
	 * @throws Exception
	 */
	public static JSONObject validateFIDOVerificationResponse(EnrollmentToken enrollmentToken, JSONObject requestObject, JSONObject publicKeyCredentialRequestOptions) throws Exception
	{
		// The assertion arrives as URI-component encoded JSON in FIDO_VERIFICATION_RESPONSE and is
		// decoded before parsing.
		JSONObject authenticatorAssertionResponse = new JSONObject(StringUtil.decodeURIComponent(requestObject.getString("FIDO_VERIFICATION_RESPONSE")));
		
		byte[] credentialId = Base64UrlUtil.decode(authenticatorAssertionResponse.getString("id"));

		byte[] authenticatorData = Base64UrlUtil.decode(authenticatorAssertionResponse.getJSONObject("response").getString("authenticatorData"));

		byte[] clientDataJSON = Base64UrlUtil.decode(authenticatorAssertionResponse.getJSONObject("response").getString("clientDataJSON"));

		byte[] signature = Base64UrlUtil.decode(authenticatorAssertionResponse.getJSONObject("response").getString("signature"));

		// The user handle is optional; it stays null when the response holds no userHandle.
		byte[] userHandle = null;
		
		if (authenticatorAssertionResponse.getJSONObject("response").has("userHandle"))
		{
			userHandle = Base64UrlUtil.decode(authenticatorAssertionResponse.getJSONObject("response").getString("userHandle"));
		}

		Set<Origin> origins = getServerOrigin();
		
		// Unlike enrollment, the request options hold the rp id and user verification value at top
		// level, not inside nested objects.
		String rpId = publicKeyCredentialRequestOptions.getString("rpId");
		
		Challenge challenge = new DefaultChallenge(publicKeyCredentialRequestOptions.getString("challenge"));

		ServerProperty serverProperty = new ServerProperty(origins, rpId, challenge, null);

		// The allowed ids are limited to the FIDO types of the current policy configuration, so a
		// stored credential of a type the policy no longer allows is rejected by the check against
		// this list.
		List<byte[]> expectedAllowCredentials = getPublicKeyCredentialIds(enrollmentToken.getLoginId(), FIDOAuthenticator.getConfigurationDetails(enrollmentToken.getPolicyId(), requestObject).getInt("FIDO_TYPES"));

		boolean isUserPresenceRequired = true;
		
		boolean isUserVerificationRequired = false;

		String userVerificationRequirement = publicKeyCredentialRequestOptions.getString("userVerification");
		
		if(userVerificationRequirement.equals(FIDOConstants.UserVerificationRequirement.REQUIRED.getStringValue()))
		{
			isUserVerificationRequired = true;
		}

		// The stored credential is found by login and by the base64url form of the asserted id; it
		// is null when there is no matching row or a required column is missing.
		Authenticator credential = getCredential(enrollmentToken.getLoginId(), Base64UrlUtil.encodeToString(credentialId));

		// The fifth argument, the client extension JSON, is passed as null, so no client extension
		// results are handed to the library.
		AuthenticationRequest authenticationRequest = new AuthenticationRequest(credentialId, userHandle, authenticatorData, clientDataJSON, null, signature);

		AuthenticationParameters authenticationParameters = new AuthenticationParameters(serverProperty, credential, expectedAllowCredentials, isUserVerificationRequired, isUserPresenceRequired);

		WebAuthnAuthenticationManager webAuthnAuthenticationManager = new WebAuthnAuthenticationManager();
		// Assertions whose client data marks a cross-origin call are accepted rather than
		// rejected.
		webAuthnAuthenticationManager.getAuthenticationDataValidator().setCrossOriginAllowed(true);

		AuthenticationData authenticationData = webAuthnAuthenticationManager.parse(authenticationRequest);

		// Validation checks origin, rp id, challenge, signature against the stored public key,
		// user presence and verification, and the signature counter against the stored value,
		// throwing on failure.
		webAuthnAuthenticationManager.validate(authenticationData, authenticationParameters);
		
		JSONObject credentialData = new JSONObject();
		credentialData.put("FIDO_CREDENTIAL_ID", authenticatorAssertionResponse.getString("id"));
		// getCredential reads the counter from the stored row, so unless this new value is written
		// back the next assertion is compared with the old one.
		credentialData.put("CURRENT_SIGNATURE_COUNTER", authenticationData.getAuthenticatorData().getSignCount());
		credentialData.put("LAST_USED_TIME", System.currentTimeMillis());
		
		// As in saveEnrollment, a user agent over 500 characters is dropped rather than shortened.
		if(requestObject.has("CLIENT_USER_AGENT") && requestObject.getString("CLIENT_USER_AGENT").length() <= 500)
		{
			credentialData.put("LAST_USED_CLIENT_USER_AGENT", requestObject.getString("CLIENT_USER_AGENT"));
		}
		
		return credentialData;
	}

	/**
	 * Returns the public key credential ids for the user
	 * @param loginId
	 * @param fidoType
	 * @return
	 */
	public static List<byte[]> getPublicKeyCredentialIds(Long loginId, int fidoType)
	{
		List<byte[]> publicKeyCredentialIds = new ArrayList<>();
		
		Long userEnrollmentId = FIDOAuthenticator.getUserEnrollmentId(loginId);
		
		// A login with no user enrollment row gets an empty list without any credential query.
		if(userEnrollmentId == null)
		{
			return publicKeyCredentialIds;
		}

		// FIDO type 2 matches both platform and cross-platform credentials
		int[] fidoTypeCriteriaValue = fidoType == 2 ? new int[] {FIDOConstants.AuthenticatorAttachment.PLATFORM.ordinal(), FIDOConstants.AuthenticatorAttachment.CROSS_PLATFORM.ordinal()} : new int[] {fidoType};

		// Rows are limited to this login's enrollment and combined with a condition on FIDO_TYPE
		// over the type values chosen above.
		Criteria criteria = new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "FIDO_TYPE"), fidoTypeCriteriaValue, 8));

		List credentialIds = DBUtil.getColumnValues("SSPFIDOUserEnrollmentVsCredential", "FIDO_CREDENTIAL_ID", criteria);

		if(credentialIds != null)
		{
			for(Object credentialId : credentialIds)
			{
				// Null or empty ids are skipped so that only decodable ids reach the list; each is
				// decoded from base64url to raw bytes.
				if(credentialId != null && !((String)credentialId).isEmpty())
				{
					publicKeyCredentialIds.add(Base64UrlUtil.decode((String) credentialId));
				}
			}
		}

		return publicKeyCredentialIds;
	}

	/**
	 * Returns the credential for the user
	 * @param loginId
	 * @param credentialId
	 * @return FIDO credential
	 */
	public static Authenticator getCredential(Long loginId, String credentialId)
	{
		Authenticator authenticator = null;
		
		// The enrollment id is read into a primitive long.
		long userEnrollmentId = FIDOAuthenticator.getUserEnrollmentId(loginId);

		Criteria criteriaForCredential = new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "USER_ENROLLMENT_ID"), userEnrollmentId, 0);
		
		criteriaForCredential = criteriaForCredential.and(new Criteria(Column.getColumn("SSPFIDOUserEnrollmentVsCredential", "FIDO_CREDENTIAL_ID"), credentialId, 0));

		// Only four columns are read, which is all the library needs to rebuild the credential for
		// signature and counter checks.
		JSONObject credentialDataObject = DBUtil.getColumnsValue("SSPFIDOUserEnrollmentVsCredential", new String[] {"FIDO_CREDENTIAL_ID", "PUBLIC_KEY", "CURRENT_SIGNATURE_COUNTER", "AUTHENTICATOR_ATTESTATION_GUID"}, criteriaForCredential);
		
		// Each of the four values must be present; if any is missing the method returns null
		// instead of a partial credential.
		if(credentialDataObject != null && credentialDataObject.has("FIDO_CREDENTIAL_ID") && credentialDataObject.has("PUBLIC_KEY") && credentialDataObject.has("CURRENT_SIGNATURE_COUNTER") && credentialDataObject.has("AUTHENTICATOR_ATTESTATION_GUID"))
		{
			byte[] fidoCredentialId = Base64UrlUtil.decode(credentialDataObject.getString("FIDO_CREDENTIAL_ID"));
			
			// The stored JSON is turned back into a COSE key with constructCoseKey, so only ES256
			// and RS256 keys can be rebuilt.
			COSEKey coseKey = constructCoseKey(new JSONObject(credentialDataObject.getString("PUBLIC_KEY")));
			
			long signatureCounter = credentialDataObject.getLong("CURRENT_SIGNATURE_COUNTER");

			AAGUID aaguid = new AAGUID(Base64UrlUtil.decode(credentialDataObject.getString("AUTHENTICATOR_ATTESTATION_GUID")));

			AttestedCredentialData attestedCredentialData = new AttestedCredentialData(aaguid, fidoCredentialId, coseKey);

			// The attestation statement is passed as null since it is not stored; the stored
			// counter becomes the value the next assertion's counter is checked against.
			authenticator = new AuthenticatorImpl(attestedCredentialData, null, signatureCounter);
		}

		return authenticator;
	}

	/**
	 * Returns the challenge to be sent for the client
	 * @return Challenge
	 */
	public static String generateChallenge()
	{
		// A new SecureRandom is made on each call, and 32 random bytes are drawn, base64url
		// encoded, and sent as the challenge.
		SecureRandom random = new SecureRandom();
		
		byte[] bytes = new byte[32];
		
		random.nextBytes(bytes);
		
		String challenge =  Base64UrlUtil.encodeToString(bytes);
		
		return challenge;
	}
	
	/**
	 * Returns the server origin details
	 * @return
	 * @throws Exception
	 */
	public static Set<Origin> getServerOrigin() throws Exception
	{
		JSONObject accessURLProperties = AccessURLHandler.getAccessURLProperties();
		
		String protocol = accessURLProperties.getString("PROTOCOL");
		String host = accessURLProperties.getString("SERVER_NAME");
		int port = accessURLProperties.getInt("PORT");
		
		String origin = protocol + "://" + host +":"+ port;
		
		Set<Origin> origins = new HashSet<>();
		origins.add(new Origin(origin));
		
		return origins;
	}

	/**
	 * Constructs generic json web key form the cose key
	 * @param coseKey
	 * @return JWK
	 */
	public static String constructJsonWebKey(COSEKey coseKey)
	{
		JSONObject publicKey = null;

		// The algorithm alone decides the key layout; the casts below assume an ES256 key is an
		// EC2COSEKey and an RS256 key is an RSACOSEKey.
		long algorithmIdentifier = coseKey.getAlgorithm().getValue();

		if(algorithmIdentifier == (COSEAlgorithmIdentifier.ES256.getValue()))
		{	
			EC2COSEKey ec2COSEKey = (EC2COSEKey) coseKey;

			publicKey = new JSONObject();
			// kty, alg and crv are stored as their COSE integer values, not as JWK names, which is
			// the form constructCoseKey reads back with getInt.
			publicKey.put("kty", ec2COSEKey.getKeyType().getValue());
			publicKey.put("alg", ec2COSEKey.getAlgorithm().getValue());
			publicKey.put("crv", ec2COSEKey.getCurve().getValue());
			// The EC public point is kept as its x and y coordinates, each base64url encoded.
			publicKey.put("x", Base64UrlUtil.encodeToString(ec2COSEKey.getX()));
			publicKey.put("y", Base64UrlUtil.encodeToString(ec2COSEKey.getY()));
		}
		else if (algorithmIdentifier == (COSEAlgorithmIdentifier.RS256.getValue()))
		{
			RSACOSEKey rsacoseKey = (RSACOSEKey) coseKey;

			publicKey = new JSONObject();

			publicKey.put("kty", rsacoseKey.getKeyType().getValue());
			publicKey.put("alg", rsacoseKey.getAlgorithm().getValue());
			// The RSA key is kept as modulus n and exponent e, each base64url encoded.
			publicKey.put("n", Base64UrlUtil.encodeToString(rsacoseKey.getN()));
			publicKey.put("e", Base64UrlUtil.encodeToString(rsacoseKey.getE()));
		}
		else
		{
			throw new UnsupportedOperationException("Algorithm not supported");
		}

		return publicKey == null ? null : publicKey.toString();
	}

	/**
	 * Constructs COSE key from generic json web key
	 * @param jsonWebKey
	 * @return
	 */
	public static COSEKey constructCoseKey(JSONObject jsonWebKey)
	{
		COSEKey publicKey = null;

		// Only alg decides the key type; kty in the stored JSON is not read.
		if(jsonWebKey.getInt("alg") == (COSEAlgorithmIdentifier.ES256.getValue()))
		{
			// Key id and key operations are passed as null, so the rebuilt key holds only
			// algorithm, curve and the point coordinates.
			publicKey = new EC2COSEKey(null, COSEAlgorithmIdentifier.create(jsonWebKey.getInt("alg")), null, Curve.create(jsonWebKey.getInt("crv")), Base64UrlUtil.decode(jsonWebKey.getString("x")), Base64UrlUtil.decode(jsonWebKey.getString("y")));
		}
		else if (jsonWebKey.getInt("alg") == (COSEAlgorithmIdentifier.RS256.getValue()))
		{
			// The rebuilt RSA key holds only algorithm, modulus and exponent.
			publicKey = new RSACOSEKey(null, COSEAlgorithmIdentifier.create(jsonWebKey.getInt("alg")), null, Base64UrlUtil.decode(jsonWebKey.getString("n")), Base64UrlUtil.decode(jsonWebKey.getString("e")));
		}
		else
		{
			throw new UnsupportedOperationException("Algorithm not supported");
		}

		return publicKey;
	}

	/**
	 * Returns the authenticator bit value from the FIDO transports 
	 * @param transports
	 * @return FIDO authenticator bit value
	 */
	public static int getTransportsBitValue(Set<AuthenticatorTransport> transports)
	{
		int transportsBitValue = 0;
		
		// A null set gives 0, the same as a set with no known transports.
		if(transports == null)
		{
			return transportsBitValue;
		}
		
		// Each known transport sets one bit, and getTransportsArray must use the same bit for
		// each; any other transport is not recorded.
		if(transports.contains(AuthenticatorTransport.USB))
		{
			transportsBitValue |= 0x01;
		}

		if(transports.contains(AuthenticatorTransport.NFC))
		{
			transportsBitValue |= 0x02;
		}

		if(transports.contains(AuthenticatorTransport.BLE))
		{
			transportsBitValue |= 0x04;
		}

		if(transports.contains(AuthenticatorTransport.HYBRID))
		{
			transportsBitValue |= 0x08;
		}

		if(transports.contains(AuthenticatorTransport.INTERNAL))
		{
			transportsBitValue |= 0x10;
		}

		return transportsBitValue;
	}

	/**
	 * Returns the FIDO transports from the authenticator bit value
	 * @param transports
	 * @return JSONArray of FIDO transports
	 */
	public static JSONArray getTransportsArray(int transports) 
	{
        // Transports come out in bit order, not in the order they were received; for example 17,
        // which is 0x11, gives usb then internal, and bits above 0x10 are ignored.
        JSONArray transportsArray = new JSONArray();

        if ((transports & 0x01) != 0) 
        {
            transportsArray.put(AuthenticatorTransport.USB.getValue());
        }

        if ((transports & 0x02) != 0) 
        {
            transportsArray.put(AuthenticatorTransport.NFC.getValue());
        }

        if ((transports & 0x04) != 0) 
        {
            transportsArray.put(AuthenticatorTransport.BLE.getValue());
        }

        if ((transports & 0x08) != 0) 
        {
            transportsArray.put(AuthenticatorTransport.HYBRID.getValue());
        }

        if ((transports & 0x10) != 0) 
        {
            transportsArray.put(AuthenticatorTransport.INTERNAL.getValue());
        }

        return transportsArray;
    }
}
