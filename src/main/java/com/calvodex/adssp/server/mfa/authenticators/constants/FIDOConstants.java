/*
 * Holds string keys whose values equal their own names, plus four enums that pair each constant
 * with the lowercase token that WebAuthn options use. Code that shares maps or request attributes
 * agrees on a key only while both sides read it from these fields. Each enum keeps its token in a
 * field set by its private constructor and returns it through getStringValue. None of the enums
 * offers a lookup from a token back to its constant.
 */
package com.calvodex.adssp.server.mfa.authenticators.constants;

public class FIDOConstants {
	
	/**
	 * Each literal matches its identifier, so if a literal's text is edited, it no longer matches
	 * values stored under the earlier text, even though the field name is unchanged.
	 */
	public static final String FIDO_TYPES = "FIDO_TYPES";
	public static final String FIDO_TYPE = "FIDO_TYPE";
	public static final String PUBLICKEY_ALGORITHM_IDENTIFIERS = "PUBLICKEY_ALGORITHM_IDENTIFIERS";
	public static final String RELYING_PARTY_IDENTIFIER = "RELYING_PARTY_IDENTIFIER";
	public static final String RELYING_PARTY_NAME = "RELYING_PARTY_NAME";
	public static final String USER_NAME_PATTERN = "USER_NAME_PATTERN";
	public static final String USER_VERIFICATION_REQUIREMENT = "USER_VERIFICATION_REQUIREMENT";
	public static final String CREDENTIAL_CREATION_TIMEOUT = "CREDENTIAL_CREATION_TIMEOUT";
	public static final String ASSERTION_GENERATION_TIMEOUT = "ASSERTION_GENERATION_TIMEOUT";
	public static final String IS_PASSKEY_ALLOWED = "IS_PASSKEY_ALLOWED";
	public static final String MAXIMUM_ENROLLMENT_COUNT = "MAXIMUM_ENROLLMENT_COUNT";

	public static final String USER_ENROLLMENT_ID = "USER_ENROLLMENT_ID";
	public static final String FIDO_USER_ID = "FIDO_USER_ID";
	public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
	public static final String FIDO_CREDENTIAL_ID = "FIDO_CREDENTIAL_ID";
	public static final String CREDENTIAL_NAME = "CREDENTIAL_NAME";
	public static final String PUBLIC_KEY = "PUBLIC_KEY";
	public static final String CURRENT_SIGNATURE_COUNTER = "CURRENT_SIGNATURE_COUNTER";
	public static final String TRANSPORT_TYPES = "TRANSPORT_TYPES";
	public static final String IS_BACKUP_ELIGIBLE = "IS_BACKUP_ELIGIBLE";
	public static final String IS_CURRENTLY_BACKEDUP = "IS_CURRENTLY_BACKEDUP";
	public static final String IS_USER_VERIFIED_CREDENTIAL = "IS_USER_VERIFIED_CREDENTIAL";
	public static final String IS_DISCOVERABLE_CREDENTIAL = "IS_DISCOVERABLE_CREDENTIAL";
	public static final String AUTHENTICATOR_ATTESTATION_GUID = "AUTHENTICATOR_ATTESTATION_GUID";
	public static final String CLIENT_USER_AGENT = "CLIENT_USER_AGENT";
	public static final String ENROLLED_TIME = "ENROLLED_TIME";
	public static final String ENROLLED_CLIENT_USER_AGENT = "ENROLLED_CLIENT_USER_AGENT";
	public static final String LAST_USED_TIME = "LAST_USED_TIME";
	public static final String LAST_USED_CLIENT_USER_AGENT = "LAST_USED_CLIENT_USER_AGENT";
	
	public static final String CONFIGURED_USER_VERIFICATION_REQUIREMENT_TEXT = "CONFIGURED_USER_VERIFICATION_REQUIREMENT_TEXT";
	public static final String CONFIGURED_FIDO_TYPES_TEXT = "CONFIGURED_FIDO_TYPES_TEXT";
	public static final String FIDO_AUTH_PROPS = "FIDO_AUTH_PROPS";
	public static final String USER_VERIFICATION = "USER_VERIFICATION";
	public static final String USERNAME_PREFIX = "USERNAME_PREFIX";
	public static final String USERNAME_INFIX = "USERNAME_INFIX";
	public static final String USERNAME_SUFFIX = "USERNAME_SUFFIX";
	public static final String CONFIGURED_USER_NAME_PATTERN = "CONFIGURED_USER_NAME_PATTERN";
	public static final String SUPPORTED_USER_PREFIX_SUFFIX = "SUPPORTED_USER_PREFIX_SUFFIX";
	public static final String SUPPORTED_USER_INFIX = "SUPPORTED_USER_INFIX";
	public static final String IS_SSL_ENABLED = "IS_SSL_ENABLED";
	public static final String PUBLICKEY_CREDENTIAL_REQUEST_OPTIONS = "PUBLICKEY_CREDENTIAL_REQUEST_OPTIONS";
	public static final String PUBLICKEY_CREDENTIAL_CREATION_OPTIONS = "PUBLICKEY_CREDENTIAL_CREATION_OPTIONS";
	public static final String FIDO_ENROLLMENT_RESPONSE = "FIDO_ENROLLMENT_RESPONSE";
	public static final String IS_ENROLLMENT_LIMIT_REACHED = "IS_ENROLLMENT_LIMIT_REACHED";
	public static final String FIDO_VERIFICATION_RESPONSE = "FIDO_VERIFICATION_RESPONSE";
	public static final String ENROLLED_CREDENTIALS = "ENROLLED_CREDENTIALS";
	public static final String ACCESS_URL_SERVER_NAME = "ACCESS_URL_SERVER_NAME";
	public static final String RESIDENT_KEY_OPTION = "RESIDENT_KEY_OPTION";
	
	/**
	 * These uppercase tokens differ from the enum tokens: PLATFORM here is "PLATFORM", while
	 * AuthenticatorAttachment.PLATFORM yields "platform". No enum constant is named ROAMING.
	 */
	public static final String PLATFORM = "PLATFORM";
	public static final String ROAMING = "ROAMING";
	
	/**
	 * CROSS_PLATFORM needs its own string because its token "cross-platform" contains a hyphen,
	 * which a Java identifier cannot hold.
	 */
	public static enum AuthenticatorAttachment
	{
		PLATFORM("platform"), CROSS_PLATFORM("cross-platform");
		
		/**
		 * Set only by the constructor and never reassigned within this enum.
		 */
		private String authenticatorAttachmentType;
		
		private AuthenticatorAttachment(String authenticatorAttachmentType)
		{
			this.authenticatorAttachmentType = authenticatorAttachmentType;
		}
		
		/**
		 * Returns the token rather than name(): for CROSS_PLATFORM, name() gives "CROSS_PLATFORM"
		 * but this method gives "cross-platform".
		 */
		public String getStringValue()
		{
			return this.authenticatorAttachmentType;
		}
	}
	
	/**
	 * valueOf matches Java names, not tokens: valueOf("REQUIRED") returns REQUIRED, but
	 * valueOf("required") throws IllegalArgumentException. Mapping a lowercase token back to a
	 * constant therefore means looping over values() and comparing getStringValue.
	 */
	public static enum UserVerificationRequirement
	{
		DISCOURAGED("discouraged"), PREFERRED("preferred"), REQUIRED("required");
		
		private String userVerificationRequirement;
		
		private UserVerificationRequirement(String userVerificationRequirement)
		{
			this.userVerificationRequirement = userVerificationRequirement;
		}
		
		public String getStringValue()
		{
			return this.userVerificationRequirement;
		}
	}
	
	/**
	 * Has the same three tokens as UserVerificationRequirement but is a separate type, so a
	 * constant of one cannot be passed where the other is declared.
	 */
	public static enum ResidentKeyRequirement {
		DISCOURAGED("discouraged"), PREFERRED("preferred"), REQUIRED("required");
		
		private String residentKeyRequirement;
		
		private ResidentKeyRequirement(String residentKeyRequirement) {
			this.residentKeyRequirement = residentKeyRequirement;
		}

		public String getStringValue() {
			return this.residentKeyRequirement;
		}
	}

	/**
	 * ordinal() follows declaration order, with NONE at 0 and ENTERPRISE at 3, so reordering the
	 * entries changes any value computed from ordinals.
	 */
	public static enum AttestationConveyancePreference
	{
		NONE("none"), INDIRECT("indirect"), DIRECT("direct"), ENTERPRISE("enterprise");
		
		private String attestationConveyancePreference;
		
		private AttestationConveyancePreference(String attestationConveyancePreference)
		{
			this.attestationConveyancePreference = attestationConveyancePreference;
		}
		
		public String getStringValue()
		{
			return this.attestationConveyancePreference;
		}
	}
}
