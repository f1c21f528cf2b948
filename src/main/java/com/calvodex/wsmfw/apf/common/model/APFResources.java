/*
 * Maps each JSON:API resource type of the framework to the type string used in its resources;
 * getResType returns that string, for example "apf-connections" for APF_CONNECTIONS.
 */
package com.calvodex.wsmfw.apf.common.model;

/**
 * JSON:API resource types of the application framework.
 */
public class APFResources {

	public enum ResourceType {
		APF_CONNECTIONS("apf-connections"),
		APPLICATION_CONFIGURATION("application-configuration"),
		APF_APP_ASSIGMENT_MODULE("apf-app-assignment-module"),
		APF_APP_SSO_CONFIGURATION("apf-app-sso-configuration"),
		APF_APP_OAUTH_CONFIGURATION("apf-app-oauth-configuration");

		private final String resType;

		ResourceType(String resType) {
			this.resType = resType;
		}

		public String getResType() {
			return resType;
		}
	}
}
