/*
 * Exposes the import-log operations through a lazily created singleton. Each method wraps its work
 * in an anonymous ImportRequestHandler and returns that handler's getResult(). Inside execute(),
 * most methods first call validate() to reject the call in demo mode. Several then call
 * modifyRequest() to prepare the COMMON_PARAMS credential block. The work is then handed to
 * ImportLogHandler, ImportLogStoreHandler or DeviceAPI. Each execute reports its outcome by
 * setting the handler's status (0 on success), and getResult turns that, or any thrown exception,
 * into the response status.
 */
package com.calvodex.itsf.common.settings.importlog.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.itsf.common.delegation.DelegationUtil;
import com.calvodex.itsf.common.logcollection.importlog.adapter.ImportLogAdapterHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportConstants;
import com.calvodex.itsf.common.settings.importlog.handler.ImportLogHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.importlog.ImportLogStoreHandler;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportLogAPI {

  private static final Logger LOGGER = Logger.getLogger(ImportLogAPI.class.getName());

  /**
   * Volatile, so the double-checked locking in getInstance hands other threads a fully constructed
   * instance. The second null check inside the lock stops two racing threads from each creating
   * one.
   */
  private volatile static ImportLogAPI instance = null;

  public static ImportLogAPI getInstance() {
    if (instance == null) {
      synchronized (ImportLogAPI.class) {
        if (instance == null) {
          instance = new ImportLogAPI();
        }
      }
    }
    return instance;
  }

  public String addNewImport(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      // The validate() and modifyRequest() calls here resolve to the enclosing ImportLogAPI
      // instance, because ImportRequestHandler declares neither; the same holds in every method
      // below.
      protected void execute() throws Exception {
        validate();
        // preAction acts as a gate: when it returns false nothing is imported and status keeps its
        // initial 65535.
        if (ImportLogAdapterHandler.getImportLogAdapter().preAction(httpServletRequest, reqJSONObject)) {
          LOGGER.info("Import process  has been invoked");
          // Runs before processQuickImport so that CREDENTIAL_JSON already carries the delegation
          // flag, the resolved encrypted fields and any uploaded SSH key.
          modifyRequest(this);
          this.status = ImportLogHandler.processQuickImport(reqJSONObject, this.requestHandler.getUserID());
        }
      }
    }.getResult();
  }

  public String getDirectoryFiles(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
    return new ImportRequestHandler(servletRequest, servletResponse) {
      protected void execute() throws Exception {
        validate();
        modifyRequest(this);
        // Status is set to 0 only after the handler returns; if it throws, getResult maps the
        // exception instead.
        this.responseBuilder.setResponse(ImportLogHandler.getDirectoryFiles(this.reqJSONObject));
        this.status = 0;
      }
    }.getResult();
  }

  public String extractLogFields(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
    return new ImportRequestHandler(servletRequest, servletResponse) {
      protected void execute() throws Exception {
        validate();
        modifyRequest(this);
        this.responseBuilder.setResponse(ImportLogHandler.getExtractedFields(this.reqJSONObject));
        this.status = 0;
      }
    }.getResult();
  }

  public String enableOrDisableImport(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      protected void execute() throws Exception {
        validate();
        // No modifyRequest here, so the credential block is left as the client sent it.
        LogStoreInfo logStoreInfo = new LogStoreInfo();
        logStoreInfo.setRequestInfo(this.reqJSONObject);
        // optInt yields 0 when IMPORT_STATUS is absent; any value that getOperation maps to
        // neither ENABLE nor DISABLE leaves status at 65535.
        int importStatusId = this.reqJSONObject.optInt("IMPORT_STATUS");
        ImportConstants.StatusOperations statusOperation = ImportConstants.StatusOperations.getOperation(importStatusId);
        if (statusOperation == ImportConstants.StatusOperations.ENABLE) {
          // The boolean from the store handler becomes status 0 when true and 65535 when false.
          this.status = ImportLogStoreHandler.getInstance().enable(logStoreInfo) ? 0 : 65535;
        } else if (statusOperation == ImportConstants.StatusOperations.DISABLE) {
          this.status = ImportLogStoreHandler.getInstance().disable(logStoreInfo) ? 0 : 65535;
        }
      }
    }.getResult();
  }

  public String updateImport(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      protected void execute() throws Exception {
        validate();
        modifyRequest(this);
        LogStoreInfo logStoreInfo = new LogStoreInfo();
        logStoreInfo.setRequestInfo(this.reqJSONObject);
        // DeviceAPI can write its own details into responseBuilder, and the boolean it returns
        // picks status 0 or 65535.
        this.status = DeviceAPI.updateImportConfig(this.reqJSONObject, this.responseBuilder) ? 0 : 65535;
      }
    }.getResult();
  }

  public String deleteImport(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      protected void execute() throws Exception {
        validate();
        LogStoreInfo logStoreInfo = new LogStoreInfo();
        logStoreInfo.setRequestInfo(this.reqJSONObject);
        this.status = ImportLogStoreHandler.getInstance().delete(logStoreInfo) ? 0 : 65535;
      }
    }.getResult();
  }

  public String getImportDetails(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      // There is no validate() call, so details are also served in demo mode.
      protected void execute() throws Exception {
        this.responseBuilder.setResponse(ImportLogHandler.getImportDetails(this.reqJSONObject));
        this.status = 0;
      }
    }.getResult();
  }

  public String getConfigurationInfo(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      protected void execute() throws Exception {
        // Reads nothing from the request JSON, so a GET without a request parameter can still be
        // served.
        this.responseBuilder.setResponse(ImportLogHandler.getImportLogInfo());
        this.status = 0;
      }
    }.getResult();
  }

  public String getAuthenticationDetails(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      protected void execute() throws Exception {
        validate();
        // The device id is looked up from DEVICE_NAME, and the resulting delegation flag is added
        // to the request JSON before that JSON is passed on.
        boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(this.requestHandler,
            DeviceUtil.getDeviceId(this.reqJSONObject.optString("DEVICE_NAME")));
        this.reqJSONObject.put("IS_DEVICE_DELEGATED",isDeviceDelegated);
        this.responseBuilder.setResponse(ImportLogHandler.getAuthenticationDetails(this.reqJSONObject));
        this.status = 0;
      }
    }.getResult();
  }

  public String getImportProgress(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
    return new ImportRequestHandler(httpServletRequest, httpServletResponse) {
      protected void execute() throws Exception {
        // getJSONArray throws JSONException when IMPORT_IDS is missing, which getResult reports as
        // 7427. The caller's locale is passed along with the ids.
        JSONArray importIdsJsonArray = this.reqJSONObject.getJSONArray("IMPORT_IDS");
        this.responseBuilder.setResponse(ImportLogHandler.getImportProgressFromCache(importIdsJsonArray,this.requestHandler.getLocale()));
        this.status = 0;
      }
    }.getResult();
  }


  /**
   * Requires REMOTE_DEVICE in the credential JSON (getJSONObject throws otherwise) and writes
   * IS_DEVICE_DELEGATED into it in place.
   */
  public static void fillDeviceDelegationDetails(ClientRequestHandler importClientRequestHandler, JSONObject credentialJson) throws JSONException {
    JSONObject deviceJsonObject = credentialJson.getJSONObject("REMOTE_DEVICE");
    Long deviceId = deviceJsonObject.optLong("DEVICE_ID");
    // A missing or non-positive DEVICE_ID (optLong gives 0) counts as delegated without any
    // lookup. For example, a local import, whose REMOTE_DEVICE holds only DEVICE_NAME, gets true.
    boolean isDeviceDelegated = deviceId<=0 || DelegationUtil.isDeviceDelegated(importClientRequestHandler, deviceId);
    deviceJsonObject.put("IS_DEVICE_DELEGATED", isDeviceDelegated);
  }

  /**
   * Does nothing when COMMON_PARAMS is absent. Otherwise it changes the request JSON in place, so
   * later steps in execute see the added fields.
   */
  public void modifyRequest(ImportRequestHandler importRequestHandler) throws BaseStatusCode, IOException, JSONException {
    JSONObject commonParams = importRequestHandler.reqJSONObject.optJSONObject("COMMON_PARAMS");
    if (commonParams != null) {
      // For a local import the source is the calling host itself: a new CREDENTIAL_JSON naming the
      // request's remote host replaces any credentials the client sent.
      if (commonParams.optBoolean("IS_LOCAL_IMPORT", false)) {
        JSONObject credentialJson = new JSONObject();
        JSONObject remoteDevice = new JSONObject();
        remoteDevice.put("DEVICE_NAME", importRequestHandler.httpRequest.getRemoteHost());
        credentialJson.put("REMOTE_DEVICE", remoteDevice);
        importRequestHandler.reqJSONObject.optJSONObject("COMMON_PARAMS").put("CREDENTIAL_JSON", credentialJson);
      }
      // getJSONObject throws JSONException when a non-local import carries no CREDENTIAL_JSON;
      // getResult reports that as 7427.
      JSONObject credentialJson = commonParams.getJSONObject("CREDENTIAL_JSON");
      fillDeviceDelegationDetails(importRequestHandler.requestHandler, credentialJson);
      // Runs on the same credential object after the delegation flag is set, passing the encrypted
      // key names from BaseCredentialHandler.
      importRequestHandler.requestHandler.resolveDefaultEncytdFields(credentialJson, BaseCredentialHandler.getEncryptedKeyNames());
      String protocolName = credentialJson.optString("PROTOCOL_NAME");
      // AUTH_TYPE is required only for SFTP, because the && short-circuits. With SSH_PRIVATE_KEY,
      // the content of the uploaded ssh_key_file becomes AUTH_CHALLENGE.
      if (protocolName.equals("SFTP")
          && credentialJson.getString("AUTH_TYPE").equals("SSH_PRIVATE_KEY")) {
        credentialJson.put("AUTH_CHALLENGE", getStringFromUploadedFile(importRequestHandler.httpRequest, "ssh_key_file"));
      }
    }
  }

  /**
   * Throws status 1030014 in demo mode; the calling handler's getResult catches it and sends it as
   * the response status.
   */
  protected void validate() throws BaseStatusCode {
    if (CommonUtil.isDemo()) {
      throw BaseStatusCode.getBaseStatusCode(1030014);
    }
  }

  /**
   * Returns the whole uploaded file as a UTF-8 string. A null result, or a FILE entry that is
   * absent or JSON null, raises 7427.
   */
  private String getStringFromUploadedFile(HttpServletRequest request, String parameterName)
      throws BaseStatusCode, IOException, JSONException {
    JSONObject files = FileUtil.getFileFromRequest(request, parameterName);
    if (files != null && !(files).isNull("FILE")) {
          File file = (File) files.get("FILE");
          return FileUtils.readFileToString(file, "UTF-8");
        } else {
          throw BaseStatusCode.getBaseStatusCode(7427);
        }
  }
}
