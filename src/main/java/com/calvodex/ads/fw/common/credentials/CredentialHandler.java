/*
 * Static entry points for stored credentials, each dispatching to the handler of the credential's
 * kind. getInstanceFromType finds a handler from a kind name. getInstanceFromId finds one from a
 * stored id: it reads the ADSAuthCredentials row, then its ADSAuthCredentialTypes row, and hands
 * over the kind name. Creating, updating, deleting and reading then go through that handler, and
 * on update this interface only writes what the handler has staged. Consumers registered in
 * ADSCredentialConsumers can add their own details for a credential; getCredential and validate
 * merge these into a properties object without overwriting keys that are already there.
 */
package com.calvodex.ads.fw.common.credentials;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.DomainCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.KeyBasedCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.SSHCredentialHandler;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Entry point for stored credentials. A credential's kind is the AUTH_TYPE_NAME of its
 * ADSAuthCredentialTypes row; the HANDLER_CLASS of that row (a class with a static
 * getInstance(CredentialType)) handles it, and the framework's own kinds fall back to their
 * handlers here. A credential is given as {"TYPE": kind, "CREDENTIAL_JSON": {fields}}.
 */
public interface CredentialHandler {

    /**
     * Fields of an interface are static and final, so this one logger serves all the static
     * methods here.
     */
    Logger LOGGER = Logger.getLogger(CredentialHandler.class.getName());

    /** Checks the credential against the service it is for; 0 means accepted. */
    Integer verifyCredentials(BaseCredential credential, JSONObject additionalInfo) throws Exception;

    static BaseCredentialHandler getInstanceFromType(String type) {
        // Starts without an id. It is replaced below when the type row is found; otherwise
        // CredentialType reads the id when it is first asked for.
        CredentialType credentialType = new CredentialType(type);
        String handlerClass = null;
        try {
            Row typeRow = DBUtil.getRowFromTable("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", type);
            if (typeRow != null) {
                credentialType = new CredentialType(type, (Long) typeRow.get("AUTH_TYPE_ID"));
                handlerClass = (String) typeRow.get("HANDLER_CLASS");
            }
        } catch (Exception e) {
            // A failed read is only logged; the code then goes on with no handler class and tries
            // the built-in kinds.
            LOGGER.log(Level.WARNING, "Unable to read the credential type " + type, e);
        }
        // A blank HANDLER_CLASS counts as none, so a registered built-in kind can leave it empty
        // and still get its handler below.
        if (handlerClass != null && !handlerClass.trim().isEmpty()) {
            try {
                Method getInstance = Class.forName(handlerClass.trim()).getMethod("getInstance", CredentialType.class);
                // The static getInstance is invoked with a null target. The loaded class must
                // declare it with a CredentialType parameter and return a BaseCredentialHandler,
                // or the call or the cast fails.
                return (BaseCredentialHandler) getInstance.invoke(null, credentialType);
            } catch (Exception e) {
                // A named class that cannot be loaded or called is an error; the built-in fallback
                // is not tried for it.
                throw new IllegalStateException("Credential handler " + handlerClass + " of type " + type + " cannot be loaded", e);
            }
        }
        if ("OAUTH2".equals(type)) {
            return Oath2CredentialHandler.getInstance(credentialType);
        } else if ("KEY_BASED".equals(type)) {
            return KeyBasedCredentialHandler.getInstance(credentialType);
        } else if ("SSH".equals(type) || "SSH_PRIVATE_KEY".equals(type)) {
            return SSHCredentialHandler.getInstance(credentialType);
        } else if ("DOMAIN".equals(type)) {
            return DomainCredentialHandler.getInstance(credentialType);
        }
        // Reached for a kind with no handler class and no built-in handler.
        throw new IllegalArgumentException("No credential handler for type " + type);
    }

    static BaseCredentialHandler getInstanceFromId(Long authCredentialId) throws Exception {
        Row credentialRow = DBUtil.getRowFromTable("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", authCredentialId);
        // An unknown id is an argument error, while a credential whose AUTH_TYPE_ID has no type
        // row is a state error.
        if (credentialRow == null) {
            throw new IllegalArgumentException("No credential with id " + authCredentialId);
        }
        Row typeRow = DBUtil.getRowFromTable("ADSAuthCredentialTypes", "AUTH_TYPE_ID", credentialRow.get("AUTH_TYPE_ID"));
        if (typeRow == null) {
            throw new IllegalStateException("Credential " + authCredentialId + " has no known type");
        }
        return getInstanceFromType((String) typeRow.get("AUTH_TYPE_NAME"));
    }

    /**
     * Builds an unsaved credential from {"TYPE": kind, "CREDENTIAL_JSON": {fields}}.
     */
    static BaseCredential getCustomCredential(JSONObject credentialJson) {
        // TYPE is required; getString throws a JSONException when it is absent.
        String type = credentialJson.getString("TYPE");
        BaseCredentialHandler handler = getInstanceFromType(type);
        // CREDENTIAL_JSON is optional; without it, the whole request object is passed to the
        // handler as the fields.
        JSONObject fields = credentialJson.optJSONObject("CREDENTIAL_JSON");
        BaseCredential credential = handler.getCredential(fields != null ? fields : credentialJson);
        // Makes the credential carry the kind named in the request. For example, TYPE
        // SSH_PRIVATE_KEY goes to the SSH handler, whose credential may come back typed SSH. It is
        // then given a new SSH_PRIVATE_KEY type, whose id CredentialType reads when first asked.
        if (credential.getCredentialType() == null || !type.equals(credential.getCredentialType().getType())) {
            credential.setCredentialType(new CredentialType(type));
        }
        // The name belongs to the base row, so it is read from the outer object, not from
        // CREDENTIAL_JSON.
        if (credentialJson.has("AUTH_CREDENTIAL_NAME")) {
            credential.setAuthCredName(credentialJson.getString("AUTH_CREDENTIAL_NAME"));
        }
        return credential;
    }

    static DataObject createNewCredentialEntry(BaseCredential credential) throws Exception {
        // Uses a fresh data object with persist true, so the rows are saved and the credential
        // gets its id.
        return createNewCredentialEntry(credential, DBHandler.getPersistenceObject().constructDataObject(), true);
    }

    /**
     * Adds the rows of the credential to the data object; with persist they are also saved and the
     * credential gets its id.
     */
    static DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception {
        // The handler is chosen by the credential's own type, so that type must be set before this
        // call.
        return getInstanceFromType(credential.getCredentialType().getType()).createNewCredentialEntry(credential, dataObject, persist);
    }

    static void updateCredentialEntry(BaseCredential credential) throws Exception {
        // A set type picks the handler without a database read; otherwise the stored id decides.
        BaseCredentialHandler handler = credential.getCredentialType() != null
                ? getInstanceFromType(credential.getCredentialType().getType())
                : getInstanceFromId(credential.getAuthCredentialId());
        // The handler only stages the new values on the fetched rows; the update is written here.
        DBHandler.getPersistenceObject().update(handler.updateCredential(credential));
    }

    static boolean deleteCredential(Long authCredentialId) {
        try {
            // Any failure, an unknown id included, is logged and reported as false.
            return getInstanceFromId(authCredentialId).deleteCredential(authCredentialId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to delete the credential " + authCredentialId, e);
            return false;
        }
    }

    /** The stored credential, or null when there is none with this id. */
    static BaseCredential getCredential(Long authCredentialId) throws Exception {
        // The row is checked first because getInstanceFromId throws for an unknown id; here that
        // case gives null instead.
        if (authCredentialId == null || DBUtil.getRowFromTable("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", authCredentialId) == null) {
            return null;
        }
        return getInstanceFromId(authCredentialId).getCredential(authCredentialId);
    }

    static BaseCredential getCredential(Long authCredentialId, String consumerName) throws Exception {
        return getCredential(authCredentialId, consumerName, new JSONObject());
    }

    /**
     * The stored credential as the named consumer uses it: the consumer's details for it are added
     * to additionalProps.
     */
    static BaseCredential getCredential(Long authCredentialId, String consumerName, JSONObject additionalProps) throws Exception {
        BaseCredential credential = getCredential(authCredentialId);
        CredentialConsumerInterface consumer = getConsumer(consumerName);
        // additionalProps is filled in place. Nothing is added when the credential, the consumer
        // or additionalProps is missing.
        if (credential != null && consumer != null && additionalProps != null) {
            JSONObject details = consumer.getConsumerDetailsForCredential(credential);
            if (details != null) {
                for (String key : details.keySet()) {
                    // Keys already in additionalProps win. With additionalProps {A: 1} and details
                    // {A: 2, B: 3}, the result is {A: 1, B: 3}.
                    if (!additionalProps.has(key)) {
                        additionalProps.put(key, details.get(key));
                    }
                }
            }
        }
        return credential;
    }

    /** The consumer registered in ADSCredentialConsumers under the name, or null. */
    static CredentialConsumerInterface getConsumer(String consumerName) throws Exception {
        Row consumerRow = DBUtil.getRowFromTable("ADSCredentialConsumers", "CONSUMER_NAME", consumerName);
        if (consumerRow == null) {
            return null;
        }
        // A new instance is made on every call through the no-argument constructor of CLASS_NAME.
        return (CredentialConsumerInterface) Class.forName((String) consumerRow.get("CLASS_NAME")).newInstance();
    }

    /** The id of the credential stored under the name, or null. */
    static Long getCredentialId(String authCredentialName) throws Exception {
        Row row = DBUtil.getRowFromTable("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME", authCredentialName);
        return row == null ? null : (Long) row.get("AUTH_CREDENTIAL_ID");
    }

    /**
     * Whether the credential is accepted by the service it is for; the consumer's details for it
     * are added to the properties first.
     */
    static boolean validate(BaseCredential credential, JSONObject properties, String consumerName) {
        try {
            // The properties are copied through their JSON text, so the consumer's details never
            // reach the caller's object.
            JSONObject props = properties == null ? new JSONObject() : new JSONObject(properties.toString());
            CredentialConsumerInterface consumer = getConsumer(consumerName);
            // Consumer details are merged only for a saved credential, one that has an id.
            if (consumer != null && credential.getAuthCredentialId() != null) {
                JSONObject details = consumer.getConsumerDetailsForCredential(credential);
                if (details != null) {
                    for (String key : details.keySet()) {
                        if (!props.has(key)) {
                            props.put(key, details.get(key));
                        }
                    }
                }
            }
            BaseCredentialHandler handler = credential.getCredentialType() != null
                    ? getInstanceFromType(credential.getCredentialType().getType())
                    : getInstanceFromId(credential.getAuthCredentialId());
            Integer status = handler.verifyCredentials(credential, props);
            // Only a status of exactly 0 counts as accepted. A null or any other status gives
            // false, and so does any exception.
            return status != null && status.intValue() == 0;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Credential validation failed", e);
            return false;
        }
    }

    /**
     * The ADSOAuthState row of a pending authorization: STATE_ID, AUTH_DETAILS (a JSON string) and
     * IS_AUTHORIZED.
     */
    static JSONObject getOauthCredentialStatus(long stateId) throws Exception {
        Row stateRow = DBUtil.getRowFromTable("ADSOAuthState", new Criteria(Column.getColumn("ADSOAuthState", "STATE_ID"), stateId, 0));
        if (stateRow == null) {
            throw new IllegalArgumentException("No OAuth state with id " + stateId);
        }
        JSONObject status = new JSONObject();
        status.put("STATE_ID", stateId);
        Object authDetails = stateRow.get("AUTH_DETAILS");
        // A null AUTH_DETAILS is sent as the text {}, so the caller can always parse it as JSON.
        status.put("AUTH_DETAILS", authDetails == null ? "{}" : authDetails.toString());
        // IS_AUTHORIZED is true only for a stored Boolean true; null or any other value gives
        // false.
        status.put("IS_AUTHORIZED", Boolean.TRUE.equals(stateRow.get("IS_AUTHORIZED")));
        return status;
    }
}
