/*
 * Serves the connections of applications as JSON:API bodies: it lists the credential types an app
 * accepts, lists and reads connections, and creates, changes, checks and deletes them. Every read
 * goes through getConnectionData(Long), which combines the app mapping row, the credential name
 * and the connection props into one resource of type CONNECTION_TYPE. Create and modify hand the
 * sent attributes to a credential processor, build a credential from its output and have
 * CredentialHandler validate it against the app. A refusal comes back as an errors body rather
 * than an exception. Deletion, whether requested or after a refused create, removes the props and
 * mapping rows before the credential.
 */
package com.calvodex.wsmfw.apf.integration.connection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connections (stored credentials) of applications: the credential itself lives in the ADS
 * credential tables, APFApplicationVsADSAuthCredentialMapping ties it to an app and a credential
 * type, and APFAuthCredExtendedProps keeps its connection props.
 */
public class APFCredentialModuleHandler {

	private static final Logger LOGGER = Logger.getLogger(APFCredentialModuleHandler.class.getName());
	/**
	 * The type string of every resource this class returns, "apf-connections".
	 */
	private static final String CONNECTION_TYPE = APFResources.ResourceType.APF_CONNECTIONS.getResType();

	/**
	 * Wraps one base error, built from the message key, in an errors array; this body is returned
	 * instead of data when a request is refused.
	 */
	private static JSONObject errors(String message) {
		return new JSONObject().put("errors", new JSONArray().put(JSONAPIUtil.getBaseErrorObject(message)));
	}

	/**
	 * The credential types the app accepts, as resources keyed by APP_AUTH_CREDENTIAL_TYPE_ID.
	 */
	public static JSONObject getSupportedConnectionTypes(Long appId, HttpServletRequest request) throws Exception {
		DataObject typesDO = APFCredentialUtil.getAuthCredentialsDO(new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL));
		JSONArray data = new JSONArray();
		Iterator<Row> typeRows = typesDO.getRows("APFAppVsAuthCredentialType");
		while (typeRows.hasNext()) {
			Row typeRow = typeRows.next();
			JSONObject attributes = JSONUtil.rowToJSON(typeRow);
			// Each auth type is looked up in the same DataObject that holds the type rows, so a
			// type whose ADSAuthCredentialTypes row is not in it gets no AUTH_TYPE attribute.
			Row authTypeRow = typesDO.getRow("ADSAuthCredentialTypes", new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"), typeRow.get("AUTH_TYPE_ID"), QueryConstants.EQUAL));
			if (authTypeRow != null) {
				attributes.put("AUTH_TYPE", JSONUtil.rowToJSON(authTypeRow));
			}
			// The resource id is APP_AUTH_CREDENTIAL_TYPE_ID, the same key
			// createNewCredentialEntry takes to pick a processor.
			data.put(new JSONObject().put("type", CONNECTION_TYPE).put("id", typeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID").toString()).put("attributes", attributes));
		}
		return new JSONObject().put("data", data);
	}

	/**
	 * Connections, of one app when the request has APP_ID, with meta.TOTAL_COUNT.
	 */
	public static JSONObject getConfiguredConnections(JSONObject request) throws Exception {
		// APP_ID narrows the mapping rows to one app; getLong accepts a number or a numeric string
		// and throws on anything else.
		Criteria criteria = request.has("APP_ID") ? new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_ID"), request.getLong("APP_ID"), QueryConstants.EQUAL) : null;
		DataObject mappingDO = CommonUtil.getPersistence().get("APFApplicationVsADSAuthCredentialMapping", criteria);
		JSONArray data = new JSONArray();
		Iterator<Row> mappingRows = mappingDO.getRows("APFApplicationVsADSAuthCredentialMapping");
		while (mappingRows.hasNext()) {
			// Each mapping row becomes a full resource through getConnectionData, which runs its
			// own lookups for every connection.
			data.put(getConnectionData((Long) mappingRows.next().get("AUTH_CREDENTIAL_ID")));
		}
		// No paging is applied, so TOTAL_COUNT always equals the number of resources in data.
		return new JSONObject().put("data", data).put("meta", new JSONObject().put("TOTAL_COUNT", data.length()));
	}

	/**
	 * Accepts either a JSON:API body or the bare resource: {"data":{"id":"42"}} and {"id":42} both
	 * read connection 42, because the id is turned to text and parsed as a long.
	 */
	public static JSONObject getConnectionData(JSONObject request) throws Exception {
		JSONObject data = request.has("data") ? request.getJSONObject("data") : request;
		return getConnectionData(Long.parseLong(data.get("id").toString()));
	}

	/**
	 * The connection as a resource: its app mapping, its name and its connection props. Secrets
	 * stay in the credential store and are not returned.
	 */
	public static JSONObject getConnectionData(Long credentialId) throws Exception {
		// The attributes start empty and are replaced by the mapping row's columns when that row
		// exists. The name, props and IS_IN_USE are added after that replacement, so a credential
		// without a mapping still gets its props and IS_IN_USE.
		JSONObject attributes = new JSONObject();
		Row mappingRow = APFCredentialUtil.getAppVsConnectionMappingRow(credentialId);
		if (mappingRow != null) {
			attributes = JSONUtil.rowToJSON(mappingRow);
		}
		Row credentialRow = (Row) DBUtil.getRowFromTable("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", credentialId);
		if (credentialRow != null) {
			attributes.put("AUTH_CREDENTIAL_NAME", credentialRow.get("AUTH_CREDENTIAL_NAME"));
		}
		attributes.put("CONNECTION_PROPS", APFCredentialUtil.getConnectionProps(credentialId));
		// IS_IN_USE is true when a configuration is mapped to the credential; destroyCredential
		// uses the same test to refuse deletion.
		attributes.put("IS_IN_USE", APFCredentialUtil.getAppConfigVsAuthCredentialMappingRow(credentialId) != null);
		return new JSONObject().put("type", CONNECTION_TYPE).put("id", credentialId.toString()).put("attributes", attributes);
	}

	/**
	 * Creates a connection from the attributes (APP_ID, APP_AUTH_CREDENTIAL_TYPE_ID and the
	 * credential fields): the type's processor prepares the fields, the credential is stored and
	 * checked against the app, and a credential the app refuses is removed again.
	 */
	public static JSONObject createNewCredentialEntry(JSONObject attributes, HttpServletRequest request) throws Exception {
		// Both ids must be present and numeric; otherwise getLong throws before anything is
		// stored.
		Long appId = attributes.getLong("APP_ID");
		Long credentialTypeId = attributes.getLong("APP_AUTH_CREDENTIAL_TYPE_ID");
		// The processor is the credential type's default one. Its preProcess output is the object
		// that both the credential and the later validation are built from.
		APFBaseCredentialProcessor processor = APFCredentialUtil.getAppDefaultCredentialProcessor(credentialTypeId);
		JSONObject credentialObject = processor.preProcess(attributes);
		BaseCredential credential = CredentialHandler.getCustomCredential(credentialObject);
		DataObject credentialDO = CredentialHandler.createNewCredentialEntry(credential);
		// The new credential's id comes from the first ADSAuthCredentials row of the stored
		// DataObject and is the key of both rows below.
		Long credentialId = (Long) credentialDO.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID");

		Persistence persistence = CommonUtil.getPersistence();
		DataObject mappingDO = persistence.constructDataObject();
		Row mappingRow = new Row("APFApplicationVsADSAuthCredentialMapping");
		mappingRow.set("APP_ID", appId);
		mappingRow.set("APP_AUTH_CREDENTIAL_TYPE_ID", credentialTypeId);
		mappingRow.set("AUTH_CREDENTIAL_ID", credentialId);
		mappingDO.addRow(mappingRow);
		Row propsRow = new Row("APFAuthCredExtendedProps");
		propsRow.set("AUTH_CREDENTIAL_ID", credentialId);
		// CONNECTION_PROPS is stored as JSON text, "{}" when none are sent; IS_CUSTOM is false
		// when absent.
		propsRow.set("CONNECTION_PROPS", attributes.optJSONObject("CONNECTION_PROPS", new JSONObject()).toString());
		propsRow.set("IS_CUSTOM", attributes.optBoolean("IS_CUSTOM"));
		propsRow.set("PROCESSOR_ID", APFCredentialUtil.getAuthCredentialsRow(credentialTypeId).get("PROCESSOR_ID"));
		mappingDO.addRow(propsRow);
		// The mapping and props rows go in with one add, after the credential itself already
		// exists in the ADS store.
		persistence.add(mappingDO);

		// Validation runs only after everything is stored, so a refused credential is removed
		// again through deleteConnection and no partial connection remains; the caller then gets
		// an errors body rather than an exception.
		credential.setAuthCredentialId(credentialId);
		if (!CredentialHandler.validate(credential, credentialObject, "APPLICATION")) {
			deleteConnection(credentialId);
			return errors("appfw.applications.connection.status.invalid_connection_config");
		}
		return getConnectionData(credentialId);
	}

	/**
	 * Replaces the connection's credential fields and connection props with the ones sent.
	 */
	public static JSONObject modifyCredentialEntry(JSONObject request, HttpServletRequest httpRequest) throws Exception {
		JSONObject data = request.getJSONObject("data");
		Long credentialId = Long.parseLong(data.get("id").toString());
		JSONObject attributes = data.getJSONObject("attributes");
		// A credential id the store does not know is answered with an errors body before any
		// processor is looked up.
		if (CredentialHandler.getCredential(credentialId) == null) {
			return errors("appfw.applications.connection.not_found");
		}
		// The processor is found from the stored connection by its id, so the request cannot
		// choose another one.
		APFBaseCredentialProcessor processor = APFCredentialUtil.getCredentialProcessor(credentialId);
		JSONObject credentialObject = processor.preProcess(attributes);
		BaseCredential credential = CredentialHandler.getCustomCredential(credentialObject);
		credential.setAuthCredentialId(credentialId);
		// Here validation runs before the update, so a refused credential leaves the stored one as
		// it was.
		if (!CredentialHandler.validate(credential, credentialObject, "APPLICATION")) {
			return errors("appfw.applications.connection.status.invalid_connection_config");
		}
		CredentialHandler.updateCredentialEntry(credential);
		// Connection props are replaced only when sent; without CONNECTION_PROPS the stored props
		// stay.
		if (attributes.has("CONNECTION_PROPS")) {
			DBUtil.updateColumn("APFAuthCredExtendedProps", new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL),
					"CONNECTION_PROPS", attributes.getJSONObject("CONNECTION_PROPS").toString());
		}
		return getConnectionData(credentialId);
	}

	public static JSONObject validateTFAResponse(JSONObject attributes) throws Exception {
		// Passes the attributes to the implementation registered under APF_APPLICATIONS and
		// returns its answer unchanged.
		return ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).validateTFAResponse(attributes);
	}

	/**
	 * ACTION VALIDATE checks the connection against its app and answers IS_VALID; any other
	 * action is refused with an error.
	 */
	public static void credentialAction(JSONObject attributes, JSONObject response) throws Exception {
		// ACTION defaults to VALIDATE and matches in any case, so "validate" works.
		// AUTH_CREDENTIAL_ID is read first and throws when missing, even for an action that is
		// then refused.
		String action = attributes.optString("ACTION", "VALIDATE");
		Long credentialId = attributes.getLong("AUTH_CREDENTIAL_ID");
		if (!"VALIDATE".equalsIgnoreCase(action)) {
			// Results go into the caller's response object: an errors array here, or IS_VALID
			// below; nothing is returned.
			response.put("errors", new JSONArray().put(JSONAPIUtil.getBaseErrorObject("Unsupported connection action :: " + action)));
			return;
		}
		BaseCredential credential = CredentialHandler.getCredential(credentialId);
		// The stored credential is checked against the stored connection props, not against sent
		// fields; a missing credential gives IS_VALID false without calling validate.
		boolean isValid = credential != null && CredentialHandler.validate(credential, APFCredentialUtil.getConnectionProps(credentialId), "APPLICATION");
		response.put("IS_VALID", isValid);
	}

	/**
	 * A connection that a configuration still uses is not deleted.
	 */
	public static JSONObject destroyCredential(JSONObject request) throws Exception {
		Long credentialId = Long.parseLong(request.getJSONObject("data").get("id").toString());
		// A connection still mapped to a configuration gets the in-use error, and nothing is
		// deleted.
		if (APFCredentialUtil.getAppConfigVsAuthCredentialMappingRow(credentialId) != null) {
			return errors("appfw.applications.connection.delete.in_use");
		}
		deleteConnection(credentialId);
		return new JSONObject().put("IS_DELETED", true);
	}

	/**
	 * The rows that name the credential id, its props and then its app mapping, are removed before
	 * the credential in the ADS store.
	 */
	private static void deleteConnection(Long credentialId) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		persistence.delete(new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
		persistence.delete(new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
		CredentialHandler.deleteCredential(credentialId);
	}

	/**
	 * The input of a credential request to the URL held in credentialProps under urlKey, for the
	 * app's CREDENTIAL entity action named actionName. Options, in order: send the credential with
	 * the request (default true); post the body URL-encoded (default false).
	 */
	public static APFActionInput getActionInput(String actionName, String urlKey, BaseCredential credential, JSONObject credentialProps, Boolean... options) throws Exception {
		// Options are read by position, and a null entry counts as its default. With no options
		// the credential is sent and the body is not URL-encoded; (false) leaves the credential
		// out; (null, true) sends it URL-encoded.
		boolean sendCredential = options.length < 1 || options[0] == null || options[0];
		boolean urlEncoded = options.length > 1 && options[1] != null && options[1];
		Long appId = credentialProps.getLong("APP_ID");
		APFActionInput actionInput = new APFActionInput(appId, "CREDENTIAL", actionName, sendCredential ? credential : (BaseCredential) null).build();
		// The entity action id held by the built input selects the APFEntityActions row, whose
		// ACTION_EXECUTION_ID becomes the builder, parser and executor id.
		Row entityActionRow = (Row) DBUtil.getRowFromTable("APFEntityActions", "APP_ENTITY_ACTION_ID", actionInput.getAppEntityActionId());
		actionInput.setBuilderParserExecutorId((Long) entityActionRow.get("ACTION_EXECUTION_ID"));
		if (urlEncoded) {
			// URL-encoded posting sets the executor to the one whose class is the URL-encoded post
			// executor; when no such executor row exists, the ids set above stay.
			Row executorRow = DBUtil.getFirstRow("APFActionExecutors", new Criteria(Column.getColumn("APFActionExecutors", "EXECUTOR_CLASS"),
					"com.calvodex.wsmfw.apf.acf.core.executor.impl.APFActionPostUrlEncodedExecutorImpl", QueryConstants.EQUAL));
			if (executorRow != null) {
				actionInput.setExecutorId((Long) executorRow.get("EXECUTOR_ID"));
			}
		}
		HashMap<Object, Object> urlValues = new HashMap<>();
		// Only the one URL value under urlKey is passed; when credentialProps lacks that key, the
		// map holds null for it.
		urlValues.put(urlKey, credentialProps.opt(urlKey));
		actionInput.setURLValues(urlValues);
		actionInput.setActionRetry(false);
		return actionInput;
	}
}
