/*
 * Maps each user-facing outcome to a localized text by looking up a fixed resource key through the
 * AdapterI18NBase passed in. No state is kept, so each call asks the bundle again, and the caller
 * picks the language by picking the bundle. The first group of methods reads keys under the common
 * prefix. The later ones read keys for gateway server management, the certificate trust store, CA
 * management and two-way SSL import. Only the client certificate upload message takes a value to
 * fill into its text.
 */
package com.calvodex.dsp.casb.constants;

import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;

public class CasbMessages {

    /**
     * Methods marked final here cannot be hidden: a subclass that declares a static method with
     * the same signature fails to compile.
     */
    public static final String opFailed(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.op_failed");
    }

    public static final String success(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.success");
    }

    public static final String saved(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.saved");
    }

    public static final String deleted(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.deleted");
    }

    public static final String added(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.added");
    }

    public static final String enabled(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.enabled");
    }

    public static final String disabled(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.disabled");
    }

    public static final String updated(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.updated");
    }

    public static final String initReset(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.initReset");
    }

    public static final String generatedCa(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.generated_ca");
    }

    public static final String regeneratedCa(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.regenerated_ca");
    }

    public static final String scheduled(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.scheduled");
    }

    public static final String reloadAfterSomeTime(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.reloadAfterSomeTime");
    }

    public static final String webrootKeySaved(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.webroot_key_saved");
    }

    public static final String webrootKeyReset(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.webroot_key_reset");
    }

    public static final String webrootKeyEmpty(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.webroot_key_empty");
    }

    public static final String webrootKeySame(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.webroot_key_same");
    }

    public static final String webrootKeyFailed(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.webroot_key_failed");
    }

    public static final String dupAlias(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.dup_alias");
    }

    public static final String dupServer(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.dup_server");
    }

    /**
     * The method name and the key differ: this returns the text stored under the restore key, so
     * editing that key changes what every reimport caller shows.
     */
    public static final String reimport(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.restore");
    }

    public static final String reset(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.reset");
    }

    /**
     * From here on the methods are not final, so unlike the ones above a subclass may declare
     * same-signature static methods that hide them.
     */
    public static String dupEntries(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.dup_entries");
    }

    public static String installed(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.common.installed");
    }

    /**
     * These keys sit under the config section rather than the common one, so their texts are
     * looked up at those deeper paths in the bundle.
     */
    public static String credentialsAssociate(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.cred_associated");
    }

    public static String downloadSuccess(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.download_success");
    }

    public static String downloadFailed(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_download_failed");
    }

    public static String installFail(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.install_fail");
    }

    public static String licenseErr(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.license_err_msg");
    }

    public static String certExpired(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.gateway_server.cert_expired");
    }

    public static String accessKeyRegenerated(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.manage_gateway_server.regenerate_success_info");
    }

    public static String duplicateCert(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.cert_trust_store.dup_cert");
    }

    public static String invalidCert(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.cert_trust_store.invalid_cert");
    }

    public static String syncReqSuccess(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.sync_request_success_message");
    }

    public static String emptyCertUpload(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.cert_trust_store.empty_cert_upload");
    }

    /**
     * This key lives under the ca_management section and names a duplicate certificate name,
     * unlike the trust store keys around it.
     */
    public static String dupCaCert(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.ca_management.dup_cert_name");
    }

    /**
     * The alias is wrapped in a one-element array and passed to the getString overload that takes
     * arguments, so the bundle can place it into the message; for example an alias of web01
     * becomes the argument at index 0.
     */
    public static String clientCertUploadSuccess(AdapterI18NBase rb, String alias) {
        return rb.getString("dsp.webgateway.config.twowayssl.import_cert.import_notification", new String[]{alias});
    }

    /**
     * These three texts are the error outcomes of a client certificate import: a certificate not
     * issued by the uploaded CA, an invalid certificate, and a duplicate.
     */
    public static String invalidCACert(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.twowayssl.import_cert.error.client_cert_not_issued_by_uploaded_ca");
    }

    public static String invalidClientCert(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.twowayssl.import_cert.error.invalid_certificate");
    }

    public static String duplicateClientCert(AdapterI18NBase rb) {
        return rb.getString("dsp.webgateway.config.twowayssl.import_cert.error.duplicate_client_certificate");
    }
}
