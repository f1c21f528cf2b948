/*
 * Manages file-access auditing (FPolicy events, external engines, policies and scopes) on one
 * storage virtual machine that serves a CIFS server. It talks to the filer through the REST API or
 * through the NMSDK ApiRunner, and a version probe at construction picks which one. A constructor
 * loads connection settings from JSON or from the stored configuration row. initialize() then
 * loads the collectors, the monitored share locations and the per-file-operation event names that
 * later calls depend on. Create, delete, enable, disable and reconnect operations branch on
 * isRestAPI and run either for one collector or for every collector in netappCollectorMap. Each
 * filer call passes through runQuery or sendRestApiRequest, which turn failures into a status key
 * that is written to the configuration table when the instance was built from the database.
 */
package com.calvodex.dsp.fileaudit.objects.netapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.netapp.NetappUtil;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.http.DspHttpParams;
import com.calvodex.dsp.framework.utils.http.DspHttpUtils;
import com.netapp.nmsdk.client.ApiRunner;
import com.netapp.nmsdk.client.ApiTarget;
import com.netapp.nmsdk.common.api.annotation.APIRequest;
import com.netapp.nmsdk.common.api.annotation.APIResponse;
import com.netapp.nmsdk.ontap.api.cifs.CifsServerConfig;
import com.netapp.nmsdk.ontap.api.cifs.CifsServerGetIterRequest;
import com.netapp.nmsdk.ontap.api.cifs.CifsServerGetIterResponse;
import com.netapp.nmsdk.ontap.api.cifs.CifsShare;
import com.netapp.nmsdk.ontap.api.cifs.CifsShareGetIterRequest;
import com.netapp.nmsdk.ontap.api.cifs.CifsShareGetIterResponse;
import com.netapp.nmsdk.ontap.api.cluster.ClusterNodeGetIterRequest;
import com.netapp.nmsdk.ontap.api.cluster.ClusterNodeGetIterResponse;
import com.netapp.nmsdk.ontap.api.cluster.ClusterNodeInfo;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyDisablePolicyRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyEnablePolicyRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyEventOptionsConfig;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyExternalEngineInfo;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyCreateRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyDeleteRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyEventCreateRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyEventDeleteRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyEventGetIterRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyEventGetIterResponse;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyEventModifyRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyExternalEngineCreateRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyExternalEngineDeleteRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyExternalEngineGetIterRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyExternalEngineGetIterResponse;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyExternalEngineModifyRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyGetIterRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyGetIterResponse;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyInfo;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyModifyRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyScopeCreateRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyScopeDeleteRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyScopeGetIterRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyScopeGetIterResponse;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyScopeModifyRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyStatusGetIterRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyStatusGetIterResponse;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyPolicyStatusInfo;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyScopeConfig;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyServerConnectRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyServerStatusGetIterRequest;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyServerStatusGetIterResponse;
import com.netapp.nmsdk.ontap.api.fpolicy.FpolicyServerStatusInfo;
import com.netapp.nmsdk.ontap.api.system.NodeDetailsInfo;
import com.netapp.nmsdk.ontap.api.system.SystemGetVersionRequest;
import com.netapp.nmsdk.ontap.api.system.SystemGetVersionResponse;
import com.netapp.nmsdk.ontap.api.system.SystemNodeGetIterRequest;
import com.netapp.nmsdk.ontap.api.system.SystemNodeGetIterResponse;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetappVserver {

    /**
     * CIFS server name matched against the filer when resolving the SVM: against the cifs-server
     * field on the NMSDK path, or as the cifs.name query on the REST path. It is also the key for
     * the stored version when the live version probe fails.
     */
    private String cifsServerName;
    /**
     * File server id of the CIFS server. It is the key for the configuration row, the collector
     * rows, the share list and the status update.
     */
    private Long cifsServerId;
    private String managementIP;
    /**
     * Only the value "cluster" (any case) makes runQuery scope NMSDK requests to the resolved SVM.
     * Any other value sends every NMSDK request unscoped.
     */
    private String managementIPType;
    private String userName;
    private String password;
    private String protocol;
    private int managementPort;
    private String vServerName;
    /**
     * Becomes true once the SVM name is known, from the stored row or from the filer. After that,
     * getVserverName returns the cached name without querying.
     */
    private Boolean isVserverNameInitialized = Boolean.FALSE;
    /**
     * Path segment in every /api/protocols/fpolicy/ REST URL. It is filled only from the stored
     * VSERVER_UUID column or by getVserverNameRestApi, so REST FPolicy calls need one of these to
     * have run first.
     */
    private String vServerUUID;
    /**
     * Selects the REST variants over the NMSDK ones in almost every operation. It is decided by
     * the version probe in initializeRestApiParams.
     */
    private Boolean isRestAPI = Boolean.FALSE;
    private String urlPrefix;
    /**
     * Complete Authorization header value: "Basic " followed by the Base64 of userName, a colon
     * and password, taken as bytes in the platform default charset.
     */
    private String encodeCred;
    /**
     * True for filer version 9.10 or later. It switches connection handling to REST PATCH calls
     * and the node list to node UUIDs instead of node names.
     */
    private Boolean isVersion10 = Boolean.FALSE;
    /**
     * Filled lazily by the first reConnect and held under nodeListLock. It contains node UUIDs
     * when isVersion10 and node names otherwise; null means it has not been fetched yet or the
     * fetch did not succeed.
     */
    private ArrayList<String> nodeList = null;
    private Object nodeListLock = new Object();

    /**
     * Status persistence switch. Only the database-backed constructor turns it on, so instances
     * built from JSON never write STATUS.
     */
    private Boolean setStatus = Boolean.FALSE;
    /**
     * Last status key written to the configuration row. It is compared against new keys so that
     * the row is updated only on change.
     */
    private String status = null;

    /**
     * Collectors keyed by COLLECTOR_FILE_SERVER_ID. Every bulk operation iterates this map, so it
     * must be loaded by initialize() first.
     */
    private HashMap<Long, NetappCollector> netappCollectorMap = new HashMap<>();
    /**
     * Locations of the monitored shares, loaded by initialize().
     */
    private ArrayList<String> shareList = new ArrayList<>();
    /**
     * One FPolicy event name per file-operation set. The same list is attached to every
     * collector's policy.
     */
    private ArrayList<String> policyEventName = new ArrayList<>();
    /**
     * Maps each event name back to its file-operation set id, which supplies the operations and
     * filters when the event is created or modified.
     */
    private HashMap<String, Long> policyNameSetMap = new HashMap<>();

    private static Logger logger = Logger.getLogger(NetappVserver.class.getName());

    /**
     * Settings come from the svmDetail object; a missing key makes the JSON getters throw. When
     * both netappServer and netapp_id are present, the name looked up by netapp_id wins because it
     * is assigned second. The SVM name is not read here, so it is resolved lazily by
     * getVserverName.
     */
    public NetappVserver(JSONObject jsonData){
        JSONObject svmDetail = jsonData.getJSONObject("svmDetail");
        this.managementIP = svmDetail.getString("managementIP");
        this.managementIPType = svmDetail.getString("managementIPType");
        this.userName = svmDetail.getString("username");
        this.password = svmDetail.getString("password");
        this.protocol = svmDetail.getString("protocol");
        this.managementPort = svmDetail.getInt("port");
        if(jsonData.has("netappServer")){
            JSONObject serverObj = jsonData.getJSONObject("netappServer");
            this.cifsServerName = serverObj.getString("OBJECT_NAME");
        }
        if(jsonData.has("netapp_id")){
            this.cifsServerId = jsonData.getLong("netapp_id");
            AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(this.cifsServerId);
            this.cifsServerName = obj.getAuditServerName();
        }
        // cifsServerName is assigned before this call because the fallback version lookup keys on
        // it. The returned value is the same field the probe may already have set.
        this.isRestAPI = initializeRestApiParams();
    }

    /**
     * Loads every setting from the stored collector row for this id. A null or blank VSERVER_NAME
     * returns early with the name flag still false, so the SVM is resolved from the filer on first
     * use.
     */
    public NetappVserver(Long cifsServerId, String serverName){
        Row netappConfRow = NetappUtil.getNetappcollectorRow(cifsServerId);
        this.managementIP = netappConfRow.getString("MANAGEMENT_IP");
        this.managementIPType = netappConfRow.getString("MANAGEMENT_IP_TYPE");
        this.userName = netappConfRow.getString("USER_NAME");
        this.password = netappConfRow.getString("PASSWORD");
        this.protocol = netappConfRow.getString("PROTOCOL");
        this.managementPort = netappConfRow.getInt("PORT");
        this.cifsServerId = netappConfRow.getLong("FILE_SERVER_ID");
        this.cifsServerName = serverName;
        this.status = netappConfRow.getString("STATUS");
        this.isRestAPI = initializeRestApiParams();
        // Persistence is switched on only after the probe, so status failures raised while probing
        // in this constructor are not written back.
        this.setStatus = Boolean.TRUE;
        if(netappConfRow.getString("VSERVER_NAME") == null || netappConfRow.getString("VSERVER_NAME").trim().equals("")){
            return;
        }
        this.vServerName = netappConfRow.getString("VSERVER_NAME");
        if(isRestAPI){
            // isVserverNameInitialized is still false at this point. When the stored UUID is null,
            // updateUUIDinDB's call to getVserverName therefore queries the filer, which fills
            // vServerUUID before it is written to the row and returned.
            this.vServerUUID = netappConfRow.getString("VSERVER_UUID") == null ? updateUUIDinDB(cifsServerId) : netappConfRow.getString("VSERVER_UUID");
        }
        this.isVserverNameInitialized = Boolean.TRUE;
    }

    /**
     * Rereads connection settings and status from the stored row and reruns the probe, so
     * urlPrefix, encodeCred and the version flags match the new values. The SVM name and UUID, the
     * collectors, the shares and the event lists are left untouched.
     */
    public void reinitializeNetappVserver(){
        Row netappConfRow = NetappUtil.getNetappcollectorRow(this.cifsServerId);
        this.managementIP = netappConfRow.getString("MANAGEMENT_IP");
        this.managementIPType = netappConfRow.getString("MANAGEMENT_IP_TYPE");
        this.userName = netappConfRow.getString("USER_NAME");
        this.password = netappConfRow.getString("PASSWORD");
        this.protocol = netappConfRow.getString("PROTOCOL");
        this.managementPort = netappConfRow.getInt("PORT");
        this.status = netappConfRow.getString("STATUS");
        initializeRestApiParams();
    }

    /**
     * Must run before any REST call because it builds urlPrefix and encodeCred. When the live
     * probe fails and a stored version exists, 9.6 or later selects REST and 9.10 or later also
     * sets isVersion10. For example, a stored 9.8 gives REST without isVersion10. A null stored
     * version leaves both flags as they were.
     */
    public Boolean initializeRestApiParams(){
        this.urlPrefix = getProtocol()+"://"+getManagementIP()+":"+getManagementPort();
        this.encodeCred = "Basic " + Base64.getEncoder().encodeToString((userName+ ":" + password).getBytes());
        // Fall back to the stored version when the filer cannot be queried
        if(!getNetappVersionUsingAPI()){
            String currentVersion = NetappUtil.getVServerVersion(cifsServerName);
            if(currentVersion != null){
                this.isRestAPI = NetappUtil.compareVersion(currentVersion,"9.6") >= 0 ? Boolean.TRUE : Boolean.FALSE;
                this.isVersion10 = NetappUtil.compareVersion(currentVersion,"9.10") >= 0 ? Boolean.TRUE : Boolean.FALSE;
            }
        }
        return isRestAPI;
    }

    /**
     * The returned Boolean says whether a version could be read; the API choice is a side effect
     * on the flags. It reads version.generation and version.major from /api/cluster and falls back
     * to the NMSDK version request on a non-success reply. A null NMSDK response is turned into an
     * exception so the method returns false. The flags are only ever raised here: 9.12 sets both,
     * while 9.5 leaves them unchanged.
     */
    public Boolean getNetappVersionUsingAPI() {
        Long generationVersion = 0l, majorVersion = 0l;
        try{
            logger.log(Level.INFO, "Trying to get netapp version using RESTAPI");
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix()+"/api/cluster" , "GET");
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                JSONObject jsonResponse = new JSONObject(httpResult.getResponseMsg());
                JSONObject versionObject = jsonResponse.getJSONObject("version");
                generationVersion = versionObject.getLong("generation");
                majorVersion = versionObject.getLong("major");
            }else {
                logger.log(Level.SEVERE,"Error while getting Netapp Version using RESTAPI. Trying to get using nmsdk. ");
                // Sent unscoped, because scoping would call getVserverName, which depends on the
                // API choice this probe is making.
                SystemGetVersionResponse response = runQuery(new SystemGetVersionRequest(), Boolean.FALSE);
                if(response == null){
                    throw new Exception("Couldn't get netapp version");
                }
                generationVersion = response.getVersionTuple().getGeneration();
                majorVersion = response.getVersionTuple().getMajor();
            }
            if (generationVersion >= 9 && majorVersion >= 6){
                isRestAPI = true;
                if(majorVersion >=10 ){
                    isVersion10 = true;
                }
            }
            return Boolean.TRUE;
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Error while getting Netapp Version",ex);
            return Boolean.FALSE;
        }
    }

    /**
     * Finds the configuration row matching both the file server id and the SVM name, writes the
     * current vServerUUID into it and returns that field. Resolving the name may query the filer
     * and fill the UUID first. Any failure, including an unknown SVM, is logged and swallowed, and
     * the field is returned as it stands. If no row matches, nothing is written.
     */
    public String updateUUIDinDB(Long cifsServerId){
        try{
            Criteria criteria = new Criteria(Column.getColumn("DspNetappConfiguration", "FILE_SERVER_ID"), cifsServerId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DspNetappConfiguration", "VSERVER_NAME"),this.getVserverName(), 0));
            DataObject dObj = CommonUtil.getPersistence().get("DspNetappConfiguration", criteria);
            if(!dObj.isEmpty()){
                Row configurationRow = dObj.getFirstRow("DspNetappConfiguration");
                configurationRow.set("VSERVER_UUID", this.vServerUUID);
                dObj.updateRow(configurationRow);
                CommonUtil.getPersistence().update(dObj);
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Error while updating UUID in database - NETAPP",ex);
        }
        return this.vServerUUID;
    }

    /**
     * Must be called before any create, delete, enable, disable or reconnect call, since those
     * iterate collections that start empty. The SVM name is resolved first, so an unresolvable SVM
     * throws before collectors, shares or events are loaded.
     */
    public void initialize() throws Exception {
        this.vServerName = getVserverName();
        Criteria criteria = new Criteria(Column.getColumn("DspNetappCollectorDetails", "NETAPP_FILE_SERVER_ID"), cifsServerId, 0);
        DataObject dObj = CommonUtil.getPersistence().get("DspNetappCollectorDetails", criteria);
        if (!dObj.isEmpty()) {
            Iterator<Row> iter = dObj.getRows("DspNetappCollectorDetails");
            while (iter.hasNext()) {
                Row collectorRow = iter.next();
                NetappCollector collector = new NetappCollector(collectorRow);
                // A second row with the same collector id replaces the earlier collector in the
                // map.
                this.netappCollectorMap.put((Long)collectorRow.get("COLLECTOR_FILE_SERVER_ID"), collector);
            }
        }

        // Only each share's LOCATION is kept.
        ArrayList<HashMap<String, Object>> detailedShareList = FAPSharesHandler.getMonitorObjects(this.cifsServerId, 1, null, null, Boolean.TRUE);
        for (HashMap<String, Object> shareInfo : detailedShareList) {
            this.shareList.add((String) shareInfo.get("LOCATION"));
        }
        initializeFpolicyEventName();
    }

    /**
     * Builds one event name per file-operation set of this server's configuration. For example,
     * SET_NAME "Write" gives dsp_audit_policy_event_Write, mapped to that set's id. A null or
     * empty set list throws, which aborts initialize(). If two sets share a name, the list holds
     * the name twice and the map keeps the later set id.
     */
    private void initializeFpolicyEventName() throws Exception {
        Long configurationId = NetappUtil.getNetappServerConfigurationId(this.cifsServerId);
        ArrayList<HashMap<String, Object>> fileOperMap = NetappUtil.getServerFileOperation(configurationId);
        if (fileOperMap == null || fileOperMap.size() == 0) {
            throw new Exception("File operation is empty");
        }
        for (HashMap<String, Object> fileOperation : fileOperMap) {
            Long setId = (Long) fileOperation.get("FILE_OPERATION_SET_ID");
            String setName = (String) fileOperation.get("SET_NAME");
            String eventName = "dsp_audit_policy_event_" + setName;
            this.policyEventName.add(eventName);
            this.policyNameSetMap.put(eventName, setId);
        }
    }

    public String getManagementIP() {
        return managementIP;
    }

    public String getManagementIPType() {
        return managementIPType;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getManagementPort() {
        return managementPort;
    }

    public String getCifsServerName() {
        return cifsServerName;
    }

    /**
     * Wildcard used as the single volumes-to-include entry in NMSDK scope create and modify
     * requests.
     */
    public String getVolumeList1() {
        return "*";
    }

    public String getVserverUUID() {
        return vServerUUID;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getEncodeCred() {
        return encodeCred;
    }

    /**
     * Throws for an id that initialize() did not load. The enable, disable and policy methods rely
     * on this instead of checking for null.
     */
    public NetappCollector getcollector(Long collectorServerID) throws Exception {
        if (netappCollectorMap.containsKey(collectorServerID)) {
            return netappCollectorMap.get(collectorServerID);
        }
        throw new Exception("Specified collector ID not present -" + collectorServerID + " for netapp server " + this.getCifsServerName());
    }

    /**
     * The values view of the map, so it reflects later changes to the collector map.
     */
    public Collection<NetappCollector> getcollectorList(){
        return this.netappCollectorMap.values();
    }

    /**
     * Returns the internal list itself, and that same list is sent in policy create and modify
     * requests.
     */
    public ArrayList<String> getPolicyEventName() {
        return this.policyEventName;
    }

    /**
     * On the NMSDK path every CIFS server is listed unscoped, and the last entry whose cifs-server
     * equals cifsServerName supplies the name. Any non-null response sets the flag, so a name that
     * was not found is not looked up again. Each call then throws while vServerName is null.
     */
    public String getVserverName() throws Exception {
        if (isVserverNameInitialized == Boolean.FALSE) {
            if(isRestAPI){
                getVserverNameRestApi();
            }else {
                CifsServerGetIterResponse response = runQuery(new CifsServerGetIterRequest(), Boolean.FALSE);
                if (response != null) {
                    List<CifsServerConfig> serverList = response.getAttributesList();
                    if (serverList != null) {
                        for (CifsServerConfig serverDetail : serverList) {
                            if (serverDetail.getCifsServer().equals(this.getCifsServerName())) {
                                vServerName = serverDetail.getVserver();
                            }
                        }
                    }
                    isVserverNameInitialized = Boolean.TRUE;
                }
            }
        }
        if(vServerName == null){
            throw new Exception("VServer not found. Please Enter valid SVM details for CIFS Server");
        }
        return vServerName;
    }

    /**
     * Lists SVMs filtered by cifs.name and takes name and uuid from the first record. A successful
     * reply with no records still sets the flag and leaves the fields as they were. A failed
     * request leaves the flag false, so the next getVserverName call retries.
     */
    public void getVserverNameRestApi() throws Exception {
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/svm/svms/" , "cifs.name="+this.getCifsServerName(), "GET");
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()) {
            JSONObject jsonResponse = new JSONObject(httpResult.getResponseMsg());
            JSONArray recordsArray = jsonResponse.getJSONArray("records");
            if(recordsArray.length() >0 ) {
                JSONObject firstRecord = recordsArray.getJSONObject(0);
                vServerName = firstRecord.getString("name");
                vServerUUID = firstRecord.getString("uuid");
            }
            isVserverNameInitialized = Boolean.TRUE;
        }
    }

    private void initializeVolumeDetail() throws Exception {
        if (this.shareList.size() > 0) {
            ArrayList<String> volumeList = new ArrayList<String>();
            CifsShareGetIterRequest request = new CifsShareGetIterRequest();
            CifsShareGetIterResponse response = runQuery(request,Boolean.TRUE);
            if (response != null) {
                List<CifsShare> cifsShareList = response.getAttributesList();
                for (int index = 0; index < cifsShareList.size(); index++) {
                    CifsShare share = cifsShareList.get(index);
                    String sharePath = "\\\\" + share.getCifsServer() + "\\" + share.getShareName();
                    if (checkPathPresentInShareList(sharePath)) {
                        volumeList.add(share.getVolume());
                    }
                }
            }
        }
    }

    private Boolean checkPathPresentInShareList(String path) {
        if (path == null || shareList.size() == 0) {
            return Boolean.FALSE;
        }
        for (int index = 0; index < shareList.size(); index++) {
            if (shareList.get(index).toLowerCase().contains(path.toLowerCase())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Runs an NMSDK request, scoped to the SVM only when withVserver is set and managementIPType
     * is cluster; scoping may itself query the filer for the SVM name. A success clears the
     * status. A failure has its message mapped to a status key and is then rethrown, so callers
     * still see the exception.
     */
    private <S extends APIRequest<T>, T extends APIResponse<S>> T runQuery(S request, Boolean withVserver) throws Exception {
        T response = null;
        try {
            if (withVserver && this.managementIPType.equalsIgnoreCase("cluster")) {
                response = (T) getApiRunner().withVServer(getVserverName()).run(request);
            } else {
                response = (T) getApiRunner().run(request);
            }
            this.setStatus((String)null);
            return response;
        }catch (Exception ex){
            this.setStatusMessage(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Used for every FPolicy request, because those objects belong to an SVM.
     */
    private <S extends APIRequest<T>, T extends APIResponse<S>> T runQueryWithVServer(S request) throws Exception {
        return runQuery(request, Boolean.TRUE);
    }

    /**
     * Builds a new runner for each request from the current host, port and credentials, so values
     * reloaded by reinitializeNetappVserver apply to the next request.
     */
    private ApiRunner getApiRunner() {
        return new ApiRunner(
                ApiTarget.builder().withHost(managementIP).withUserName(userName).withPassword(password)
                        .withTargetType(ApiTarget.TargetType.FILER).withPort(managementPort)
                        .useInsecureHttps().build());
    }


    /**
     * Always uses NMSDK, unscoped, whatever isRestAPI says. It returns an empty list when the
     * filer reports no nodes.
     */
    public ArrayList<String> getNodes() throws Exception{
        ArrayList<String> nodeName = new ArrayList<>();
        logger.log(Level.INFO, "[CLUSTER-NODE-LIST] - Getting node names for cifsServer -" + cifsServerName);
        ClusterNodeGetIterRequest request = new ClusterNodeGetIterRequest();
        ClusterNodeGetIterResponse response = runQuery(request, Boolean.FALSE);
        List<ClusterNodeInfo> nodeList  = response.getAttributesList();
        if(nodeList == null || nodeList.size() <=0 ){
            return nodeName;
        }
        for(ClusterNodeInfo node : nodeList){
            nodeName.add(node.getNodeName());
        }
        return nodeName;
    }

    /**
     * Collector objects are removed before the events, because each collector's policy lists those
     * events by name. The first collector that fails stops the loop, and the events are then left
     * in place.
     */
    public void deletePolicy() throws Exception {
        logger.log(Level.INFO, "[deletePolicy] - Going to delete FPolicy for -" + cifsServerName);
        for(Long collectorID : this.netappCollectorMap.keySet()){
            deletePolicyForCollector(collectorID);
        }
        if(isRestAPI){
            deleteFpolicyPolicyEventRestApi();
        }else {
            deleteFpolicyPolicyEvent();
        }
        logger.log(Level.INFO, "[deletePolicy] - Fpolicy deleted successfully for server -" + cifsServerName);
    }

    /**
     * Removes dependent objects first: the scope and policy before the engine the policy names. A
     * failure is recorded on the collector and rethrown.
     */
    public void deletePolicyForCollector(Long collectorID) throws Exception {
        logger.log(Level.INFO, "[deletePolicyForCollector] - Going to delete FPolicy for -" + cifsServerName);

        NetappCollector collector = getcollector(collectorID);
        try{
            if(isRestAPI){
                deleteFpolicyPolicyRestApi(collector);
                deleteFpolicyPolicyExternalEngineRestApi(collector);
            }else {
                deleteFpolicyPolicyScope(collector);
                deleteFpolicyPolicy(collector);
                deleteFpolicyPolicyExternalEngine(collector);
            }
        }catch (Exception ex){
            collector.setStatus(ex);
            throw ex;
        }
        logger.log(Level.INFO, "[deletePolicyForCollector] - Fpolicy deleted successfully for server -" + cifsServerName);
    }

    /**
     * Events that are missing, or whose lookup fails, are logged and skipped, so a second deletion
     * pass does not fail on them.
     */
    private void deleteFpolicyPolicyEvent() throws Exception {
        for (String eventName : policyEventName) {
            if (hasFpolicyPolicyEvent(eventName)) {
                FpolicyPolicyEventDeleteRequest request = new FpolicyPolicyEventDeleteRequest()
                        .withEventName(eventName);
                runQueryWithVServer(request);
                logger.log(Level.WARNING, "[DELETE-FPOLICY-EVENT] - Event deleted Successfully -" + eventName);
            } else {
                logger.log(Level.WARNING, "[DELETE-FPOLICY-EVENT] - Event not present -" + eventName);
            }
        }
    }

    /**
     * Deletes each event by name without checking whether it exists. Any non-success reply throws
     * and leaves the remaining events in the list undeleted.
     */
    public void deleteFpolicyPolicyEventRestApi() throws Exception {
        for (String eventName : policyEventName) {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/events/" + eventName , null, "DELETE");
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                logger.log(Level.WARNING, "[DELETE-FPOLICY-EVENT] - Event deleted Successfully -" + eventName);
            }else{
                throw new Exception("[DELETE-FPOLICY-EVENT] - Event not deleted -" + eventName + httpResult.getResponseMsg().toString());
            }
        }
    }

    /**
     * Deleted only when the lookup finds exactly one engine with this name; otherwise it only
     * logs.
     */
    private void deleteFpolicyPolicyExternalEngine(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyExternalEngine(collector.getEngineName())) {
            FpolicyPolicyExternalEngineDeleteRequest request = new FpolicyPolicyExternalEngineDeleteRequest()
                    .withEngineName(collector.getEngineName());
            runQueryWithVServer(request);
            logger.log(Level.WARNING,
                    "[DELETE-FPOLICY-EXTERNAL-ENGINE] - Engine deleted Successfully -" + collector.getEngineName());
        } else {
            logger.log(Level.WARNING,
                    "[DELETE-FPOLICY-EXTERNAL-ENGINE] - Engine not present -" + collector.getEngineName());
        }
    }

    /**
     * The existence check is a GET on the engine URL. Only a failed DELETE after a successful
     * lookup throws.
     */
    public void deleteFpolicyPolicyExternalEngineRestApi(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyExternalEngineRestApi(collector.getEngineName())) {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/engines/" + collector.getEngineName() , null, "DELETE");
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(!httpResult.isSuccess()) {
                throw new Exception("[DELETE-FPOLICY-EXTERNAL-ENGINE] - Engine not deleted -" + collector.getEngineName() + httpResult.getResponseMsg().toString());
            }
            logger.log(Level.WARNING,
                    "[DELETE-FPOLICY-EXTERNAL-ENGINE] - Engine deleted Successfully -" + collector.getEngineName());
        } else {
            logger.log(Level.WARNING,
                    "[DELETE-FPOLICY-EXTERNAL-ENGINE] - Engine not found -" + collector.getEngineName());
        }
    }

    /**
     * Deleted only when the lookup finds exactly one policy with this name.
     */
    private void deleteFpolicyPolicy(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicy(collector.getPolicyName())) {
            FpolicyPolicyDeleteRequest request = new FpolicyPolicyDeleteRequest()
                    .withPolicyName(collector.getPolicyName());
            runQueryWithVServer(request);
            logger.log(Level.WARNING,
                    "[DELETE-FPOLICY-POLICY] - policy deleted Successfully -" + collector.getPolicyName());
        } else {
            logger.log(Level.WARNING, "[DELETE-FPOLICY-POLICY] - policy not present -" + collector.getPolicyName());
        }
    }

    /**
     * Any successful GET on the policy URL counts as present. A failed DELETE throws with the
     * filer's reply appended to the message.
     */
    public void deleteFpolicyPolicyRestApi(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyRestApi(collector.getPolicyName())) {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/" + collector.getPolicyName() , null, "DELETE");
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(!httpResult.isSuccess()) {
                throw new Exception("[DELETE-FPOLICY-POLICY] - policy not Deleted -" + collector.getPolicyName()+ httpResult.getResponseMsg().toString());
            }
            logger.log(Level.WARNING,
                    "[DELETE-FPOLICY-POLICY] - policy deleted Successfully -" + collector.getPolicyName());
        } else {
            logger.log(Level.WARNING, "[DELETE-FPOLICY-POLICY] - policy not found -" + collector.getPolicyName());
        }
    }

    /**
     * The scope is looked up by policy name, since each policy has its own scope.
     */
    private void deleteFpolicyPolicyScope(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyScope(collector.getPolicyName())) {
            FpolicyPolicyScopeDeleteRequest request = new FpolicyPolicyScopeDeleteRequest()
                    .withPolicyName(collector.getPolicyName());
            runQueryWithVServer(request);
            logger.log(Level.WARNING,
                    "[DELETE-FPOLICY-POLICY-SCOPE] - Scope deleted Successfully -" + collector.getPolicyName());
        } else {
            logger.log(Level.WARNING, "[DELETE-FPOLICY-POLICY-SCOPE] - Scope not present -" + collector.getPolicyName());
        }
    }

    /**
     * Events are created first because each collector's policy refers to them by name. A collector
     * that fails stops the loop, and later collectors are not processed.
     */
    public void createOrUpdateFpolicy() throws Exception {
        logger.log(Level.INFO, "[createOrUpdateFpolicy] - Going to create FPolicy for -" + cifsServerName);
        createOrUpdateFpolicyPolicyEvent();
        for(Long collectorID : this.netappCollectorMap.keySet()){
            createOrUpdateFpolicyForCollector(collectorID);
        }
        logger.log(Level.INFO, "[createOrUpdateFpolicy] - FPolicy Created successfully for -" + cifsServerName);
    }

    /**
     * The engine comes before the policy, which names it. On the NMSDK path the scope comes last
     * because it attaches to an existing policy. A failure is recorded on the collector and
     * rethrown.
     */
    public void createOrUpdateFpolicyForCollector(Long collectorID) throws Exception {
        logger.log(Level.INFO, "[createOrUpdateFpolicyForCollector] - Going to create FPolicy for -" + cifsServerName);
        NetappCollector collector = getcollector(collectorID);
        try{
            if(isRestAPI){
                createOrUpdateFpolicyPolicyExternalEngineRestApi(collector);
                createOrUpdateFpolicyPolicyRestApi(collector);
            }else {
                createOrUpdateFpolicyPolicyExternalEngine(collector);
                createOrUpdateFpolicyPolicy(collector);
                createOrUpdateFpolicyPolicyScope(collector);
            }
        }catch (Exception ex){
            collector.setStatus(ex);
            throw ex;
        }
        logger.log(Level.INFO, "[createOrUpdateFpolicyForCollector] - FPolicy Created successfully for -" + cifsServerName);
    }

    /**
     * For each event, the existence check chooses between modify and create; both send the same
     * operations, filters, cifs protocol and disabled volume operation. A lookup that fails counts
     * as absent, so a create is attempted.
     */
    public void createOrUpdateFpolicyPolicyEvent() throws Exception {
        if(isRestAPI) {
            createOrUpdateFpolicyPolicyEventRestApi();
            return;
        }
        for (String eventName : this.getPolicyEventName()) {
            Long setId = policyNameSetMap.get(eventName);
            if (hasFpolicyPolicyEvent(eventName)) {
                FpolicyPolicyEventModifyRequest request = new FpolicyPolicyEventModifyRequest()
                        .withEventName(eventName)
                        .withFileOperations(NetappUtil.getFileOperation(setId))
                        .withFilterString(NetappUtil.getFileOperationFilters(setId))
                        .withProtocol("cifs")
                        .withVolumeOperation(Boolean.FALSE);
                runQueryWithVServer(request);
                logger.log(Level.WARNING, "[MODIFY-FPOLICY-POLICY-EVENT] - Event modified Successfully -" + eventName);
            } else {
                FpolicyPolicyEventCreateRequest request = new FpolicyPolicyEventCreateRequest()
                        .withEventName(eventName)
                        .withFileOperations(NetappUtil.getFileOperation(setId))
                        .withFilterString(NetappUtil.getFileOperationFilters(setId))
                        .withProtocol("cifs")
                        .withVolumeOperation(Boolean.FALSE);
                runQueryWithVServer(request);
                logger.log(Level.WARNING, "[CREATE-FPOLICY-POLICY-EVENT] - Event created Successfully -" + eventName);
            }
        }
    }

    /**
     * Modify is a PATCH on the event's own URL; create is a POST to the events collection. The
     * Boolean passed to getFpolicyPolicyEventInfo is TRUE for the POST body and FALSE for the
     * PATCH body. Any non-success reply throws and stops the remaining events.
     */
    public void createOrUpdateFpolicyPolicyEventRestApi() throws Exception {
        for (String eventName : this.getPolicyEventName()) {
            Long setId = policyNameSetMap.get(eventName);
            if (hasFpolicyPolicyEventRestApi(eventName)) {
                DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/events/" + eventName , null, "PATCH", NetappUtil.getFpolicyPolicyEventInfo(setId,Boolean.FALSE,eventName));
                httpClient.addHeader("Authorization", getEncodeCred());
                DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
                if(httpResult.isSuccess()) {
                    logger.log(Level.WARNING, "[MODIFY-FPOLICY-POLICY-EVENT] - Event modified Successfully -" + eventName);
                }else{
                    throw new Exception("[MODIFY-FPOLICY-POLICY-EVENT] - Event not modified -" + eventName + httpResult.getResponseMsg().toString());
                }
            } else {
                DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/events/" , null, "POST", NetappUtil.getFpolicyPolicyEventInfo(setId,Boolean.TRUE,eventName));
                httpClient.addHeader("Authorization", getEncodeCred());
                DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
                if(httpResult.isSuccess()) {
                    logger.log(Level.WARNING, "[CREATE-FPOLICY-POLICY-EVENT] - Event created Successfully -" + eventName);
                }else{
                    throw new Exception("[CREATE-FPOLICY-POLICY-EVENT] - Event not created -" + eventName+ httpResult.getResponseMsg().toString());
                }
            }
        }
    }

    /**
     * Both branches configure an asynchronous engine with SSL option no_auth and a single primary
     * server: the collector's IP and port.
     */
    private void createOrUpdateFpolicyPolicyExternalEngine(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyExternalEngine(collector.getEngineName())) {
            FpolicyPolicyExternalEngineModifyRequest request = new FpolicyPolicyExternalEngineModifyRequest()
                    .withEngineName(collector.getEngineName())
                    .withSslOption("no_auth")
                    .withExternEngineType("asynchronous")
                    .withPrimaryServers(new String[]{collector.getIp()})
                    .withPortNumber(collector.getPort());
            runQueryWithVServer(request);
            logger.log(Level.WARNING, "[MODIFY-FPOLICY-POLICY-EXTERNAL-ENGINE] - Engine modified Successfully -" + collector.getEngineName());
        } else {
            FpolicyPolicyExternalEngineCreateRequest request = new FpolicyPolicyExternalEngineCreateRequest()
                    .withEngineName(collector.getEngineName())
                    .withSslOption("no_auth")
                    .withExternEngineType("asynchronous")
                    .withPrimaryServers(new String[]{collector.getIp()})
                    .withPortNumber(collector.getPort());
            runQueryWithVServer(request);
            logger.log(Level.WARNING, "[CREATE-FPOLICY-POLICY-EXTERNAL-ENGINE] - Engine Created Successfully -" + collector.getEngineName());
        }
    }

    /**
     * The request body comes from getFpolicyExternalEngineInfo, with TRUE for a create (POST to
     * the collection) and FALSE for a modify (PATCH on the engine's URL).
     */
    public void createOrUpdateFpolicyPolicyExternalEngineRestApi(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyExternalEngineRestApi(collector.getEngineName())) {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/engines/" + collector.getEngineName() , null, "PATCH", NetappUtil.getFpolicyExternalEngineInfo(collector,Boolean.FALSE));
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                logger.log(Level.WARNING, "[MODIFY-FPOLICY-POLICY-EXTERNAL-ENGINE] - Engine modified Successfully -" + collector.getEngineName());
            }else{
                throw new Exception("[MODIFY-FPOLICY-POLICY-EXTERNAL-ENGINE] - Engine not modified -" + collector.getEngineName()+ httpResult.getResponseMsg().toString());
            }
        } else {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/engines/" , null, "POST", NetappUtil.getFpolicyExternalEngineInfo(collector,Boolean.TRUE));
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                logger.log(Level.WARNING, "[CREATE-FPOLICY-POLICY-EXTERNAL-ENGINE] - Engine Created Successfully -" + collector.getEngineName());
            }else{
                throw new Exception("[CREATE-FPOLICY-POLICY-EXTERNAL-ENGINE] - Engine not Created -"+ collector.getEngineName() + httpResult.getResponseMsg().toString());
            }
        }
    }

    /**
     * Both branches attach the whole event list to the policy and set mandatory, privileged access
     * and passthrough read to false.
     */
    private void createOrUpdateFpolicyPolicy(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicy(collector.getPolicyName())) {
            FpolicyPolicyModifyRequest request = new FpolicyPolicyModifyRequest()
                    .withPolicyName(collector.getPolicyName())
                    .withEngineName(collector.getEngineName())
                    .withEvents(this.policyEventName)
                    .withMandatory(Boolean.FALSE)
                    .withAllowPrivilegedAccess(Boolean.FALSE)
                    .withPassthroughReadEnabled(Boolean.FALSE);
            runQueryWithVServer(request);
            logger.log(Level.WARNING, "[MODIFY-FPOLICY-POLICY] - Policy modifed Successfully -" + collector.getPolicyName());
        } else {
            FpolicyPolicyCreateRequest request = new FpolicyPolicyCreateRequest()
                    .withPolicyName(collector.getPolicyName())
                    .withEngineName(collector.getEngineName())
                    .withEvents(this.policyEventName)
                    .withMandatory(Boolean.FALSE)
                    .withAllowPrivilegedAccess(Boolean.FALSE)
                    .withPassthroughReadEnabled(Boolean.FALSE);
            runQueryWithVServer(request);
            logger.log(Level.WARNING, "[CREATE-FPOLICY-POLICY] - Policy created Successfully -" + collector.getPolicyName());
        }
    }

    /**
     * The priority is computed before the request through a separate GET that leaves out this
     * policy itself. A modify therefore keeps a slot distinct from every other policy's priority,
     * while possibly moving off its current one.
     */
    public void createOrUpdateFpolicyPolicyRestApi(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyRestApi(collector.getPolicyName())) {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/" + collector.getPolicyName() , null, "PATCH", NetappUtil.getFpolicyPolicyInfo(collector,Boolean.FALSE,policyEventName,getSequenceNumberRestApi(collector.getPolicyName())));
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                logger.log(Level.WARNING, "[MODIFY-FPOLICY-POLICY] - Policy modifed Successfully -" + collector.getPolicyName());
            }else{
                throw new Exception("[MODIFY-FPOLICY-POLICY] - Policy not modifed -" + collector.getPolicyName()+ httpResult.getResponseMsg().toString());
            }
        } else {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/" , null, "POST", NetappUtil.getFpolicyPolicyInfo(collector,Boolean.TRUE,policyEventName,getSequenceNumberRestApi(collector.getPolicyName())));
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                logger.log(Level.WARNING, "[CREATE-FPOLICY-POLICY] - Policy created Successfully -" + collector.getPolicyName());
            }else{
                throw new Exception("[CREATE-FPOLICY-POLICY] - Policy not created -"+ collector.getPolicyName() + httpResult.getResponseMsg().toString());
            }
        }
    }

    /**
     * Each scope includes only the wildcard volume entry.
     */
    private void createOrUpdateFpolicyPolicyScope(NetappCollector collector) throws Exception {
        if (hasFpolicyPolicyScope(collector.getPolicyName())) {
            FpolicyPolicyScopeModifyRequest request = new FpolicyPolicyScopeModifyRequest()
                    .withPolicyName(collector.getPolicyName())
                    .withVolumesToInclude(new String[]{this.getVolumeList1()});
            runQueryWithVServer(request);
            logger.log(Level.WARNING,
                    "[MODIFY-FPOLICY-POLICY-SCOPE] - Scope modifed Successfully -" + collector.getPolicyName());
        } else {
            FpolicyPolicyScopeCreateRequest request = new FpolicyPolicyScopeCreateRequest()
                    .withPolicyName(collector.getPolicyName())
                    .withVolumesToInclude(new String[]{this.getVolumeList1()});
            runQueryWithVServer(request);
            logger.log(Level.WARNING,
                    "[CREATE-FPOLICY-POLICY-SCOPE] - Scope modifed Successfully -" + collector.getPolicyName());
        }
    }

    /**
     * On the REST path this delegates to the HTTP lookup. On the NMSDK path it is true only when
     * exactly one event matches. Any exception is logged and treated as absent.
     */
    public Boolean hasFpolicyPolicyEvent(String eventName){
        try{
            if(isRestAPI) {
                return hasFpolicyPolicyEventRestApi(eventName);
            }
            FpolicyEventOptionsConfig eventDetails = new FpolicyEventOptionsConfig().withEventName(eventName);
            FpolicyPolicyEventGetIterRequest request = new FpolicyPolicyEventGetIterRequest().withQuery(eventDetails);
            FpolicyPolicyEventGetIterResponse response = runQueryWithVServer(request);
            if(response.getAttributesList() != null && response.getAttributesList().size() == 1){
                return Boolean.TRUE;
            }
        }catch (Exception ex){
            logger.log(Level.WARNING, "[GET-FPOLICY-EVENT] - Failed to Execute -" + ex.getMessage());
        }
        return Boolean.FALSE;
    }

    /**
     * Any successful GET reply counts as present; the body is not read.
     */
    public Boolean hasFpolicyPolicyEventRestApi(String eventName) throws Exception {
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/events/" + eventName , "GET");
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True only for exactly one matching engine; a failed query counts as absent.
     */
    public Boolean hasFpolicyPolicyExternalEngine(String engineName){
        try{
            FpolicyExternalEngineInfo eventDetails = new FpolicyExternalEngineInfo().withEngineName(engineName);
            FpolicyPolicyExternalEngineGetIterRequest request = new FpolicyPolicyExternalEngineGetIterRequest().withQuery(eventDetails);
            FpolicyPolicyExternalEngineGetIterResponse response = runQueryWithVServer(request);
            if(response.getAttributesList() != null && response.getAttributesList().size() == 1){
                return Boolean.TRUE;
            }
        }catch (Exception ex){
            logger.log(Level.WARNING, "[GET-FPOLICY-EXTERNAL-ENGINE] - Failed to Execute -" + ex.getMessage());
        }
        return Boolean.FALSE;
    }

    /**
     * Any successful GET on the engine URL counts as present.
     */
    public Boolean hasFpolicyPolicyExternalEngineRestApi(String engineName) throws Exception {
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/engines/" + engineName , "GET");
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True only for exactly one policy with this name; errors count as absent.
     */
    public Boolean hasFpolicyPolicy(String policyName){
        try{
            FpolicyPolicyInfo eventDetails = new FpolicyPolicyInfo().withPolicyName(policyName);
            FpolicyPolicyGetIterRequest request = new FpolicyPolicyGetIterRequest().withQuery(eventDetails);
            FpolicyPolicyGetIterResponse response = runQueryWithVServer(request);
            if(response.getAttributesList() != null && response.getAttributesList().size() == 1){
                return Boolean.TRUE;
            }
        }catch (Exception ex){
            logger.log(Level.WARNING, "[GET-FPOLICY-POLICY] - Failed to Execute -" + ex.getMessage());
        }
        return Boolean.FALSE;
    }

    /**
     * Any successful GET on the policy URL counts as present.
     */
    public Boolean hasFpolicyPolicyRestApi(String policyName) throws Exception {
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/" + policyName , "GET");
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True only for exactly one scope for this policy; errors count as absent.
     */
    public Boolean hasFpolicyPolicyScope(String policyName) {
        try {
            FpolicyScopeConfig eventDetails = new FpolicyScopeConfig().withPolicyName(policyName);
            FpolicyPolicyScopeGetIterRequest request = new FpolicyPolicyScopeGetIterRequest().withQuery(eventDetails);
            FpolicyPolicyScopeGetIterResponse response = runQueryWithVServer(request);
            if (response.getAttributesList() != null && response.getAttributesList().size() == 1) {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "[GET-FPOLICY-SCOPE] - Failed to Execute -" + ex.getMessage());
        }
        return Boolean.FALSE;
    }

    /**
     * Answers whether the collector's policy is currently in the state given by isEnabled: the
     * status query filters on policy name and that state, and exactly one match means yes. Query
     * errors return false, while an unknown collector id throws.
     */
    public Boolean isFpolicyEnableOrDisable(Long collectorId, Boolean isEnabled) throws Exception {
        if(isRestAPI){
            return isFpolicyEnableOrDisableRestApi(collectorId,isEnabled);
        }
        NetappCollector collector = getcollector(collectorId);
        try{
            FpolicyPolicyStatusInfo policyStatus = new FpolicyPolicyStatusInfo().withPolicyName(collector.getPolicyName()).withStatus(isEnabled);
            FpolicyPolicyStatusGetIterRequest request = new FpolicyPolicyStatusGetIterRequest().withQuery(policyStatus);
            FpolicyPolicyStatusGetIterResponse response = runQueryWithVServer(request);
            if (response.getAttributesList() != null && response.getAttributesList().size() == 1) {
                return Boolean.TRUE;
            }

        }catch (Exception ex){
            logger.log(Level.WARNING, "[GET-FPOLICY-STATUS] - Failed to Execute -" +ex.getMessage());
        }
        return Boolean.FALSE;
    }

    /**
     * Queries the policy URL with enabled set to the wanted state. Any successful reply is taken
     * as a match.
     */
    public Boolean isFpolicyEnableOrDisableRestApi(Long collectorId, Boolean isEnabled) throws Exception {
        NetappCollector collector = getcollector(collectorId);
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/" + collector.getPolicyName() , "enabled="+isEnabled, "GET");
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Enables every collector in map order. The result is the last collector's Boolean, so an
     * earlier already-enabled collector does not show in it. An exception stops the loop.
     */
    public Boolean enableFpolicy() throws Exception {
        Boolean status = Boolean.TRUE;
        for(Long collectorId : this.netappCollectorMap.keySet()){
            status = enableFpolicyForCollector(collectorId);
        }
        return status;
    }

    /**
     * Sets the collector status to the awaiting key first. It enables the policy only when it is
     * currently disabled, using the lowest free sequence number. If it is not currently disabled,
     * it returns FALSE and sends nothing. A failure is recorded on the collector and rethrown.
     */
    public Boolean enableFpolicyForCollector(Long collectorId) throws Exception {
        if(isRestAPI){
            return enableFpolicyForCollectorRestApi(collectorId);
        }
        Boolean status = Boolean.TRUE;
        NetappCollector collector = getcollector(collectorId);
        collector.setStatus("dsp.fileaudit.netapp.awaiting_netapp_server_response");

        logger.log(Level.WARNING, "[ENABLE-FPOLICY-POLICY] - Going to enable Policy -" + collector.getPolicyName());
        try{
            if (isFpolicyEnableOrDisable(collectorId,Boolean.FALSE)) {
                FpolicyEnablePolicyRequest request = new FpolicyEnablePolicyRequest()
                        .withPolicyName(collector.getPolicyName()).withSequenceNumber(getSequenceNumber().longValue());
                runQueryWithVServer(request);
                logger.log(Level.WARNING,
                        "[ENABLE-FPOLICY-POLICY] - Policy Enabled Successfully -" + collector.getPolicyName());
            } else {
                status = Boolean.FALSE;
                logger.log(Level.WARNING,
                        "[ENABLE-FPOLICY-POLICY] - Policy already Enabled -" + collector.getPolicyName());
            }
            return status;
        }catch (Exception ex){
            collector.setStatus(ex);
            throw ex;
        }

    }

    /**
     * If the policy is currently disabled, a PATCH with the enable payload and the lowest priority
     * not held by another policy is sent. Otherwise the method returns FALSE without a request. A
     * non-success PATCH throws.
     */
    public Boolean enableFpolicyForCollectorRestApi(Long collectorId) throws Exception {
        Boolean status = Boolean.TRUE;
        NetappCollector collector = getcollector(collectorId);
        collector.setStatus("dsp.fileaudit.netapp.awaiting_netapp_server_response");

        logger.log(Level.WARNING, "[ENABLE-FPOLICY-POLICY] - Going to enable Policy -" + collector.getPolicyName());
        if (isFpolicyEnableOrDisableRestApi(collectorId,Boolean.FALSE)) {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/" + collector.getPolicyName() , null, "PATCH", NetappUtil.getFpolicyEnableInfo(getSequenceNumberRestApi(collector.getPolicyName())));
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                logger.log(Level.WARNING, "[ENABLE-FPOLICY-POLICY] - Policy Enabled Successfully -" + collector.getPolicyName());
            }else{
                throw new Exception("[ENABLE-FPOLICY-POLICY] - Policy not enabled -" + collector.getPolicyName() + httpResult.getResponseMsg().toString());
            }
        } else {
            status = Boolean.FALSE;
            logger.log(Level.WARNING, "[ENABLE-FPOLICY-POLICY] - Policy already Enabled -" + collector.getPolicyName());
        }
        return status;

    }

    /**
     * Same pattern as enableFpolicy: the result is the last collector's Boolean, and an exception
     * stops the loop.
     */
    public Boolean disableFpolicy() throws Exception {
        Boolean status = Boolean.TRUE;
        for(Long collectorId : this.netappCollectorMap.keySet()){
            status = disableFpolicyForCollector(collectorId);
        }
        return status;
    }

    /**
     * Disables only a policy that is currently enabled. Otherwise it returns FALSE. Failures are
     * recorded on the collector and rethrown.
     */
    public Boolean disableFpolicyForCollector(Long collectorId) throws Exception {
        if(isRestAPI){
            return disableFpolicyForCollectorRestApi(collectorId);
        }
        Boolean status = Boolean.TRUE;
        NetappCollector collector = getcollector(collectorId);
        collector.setStatus("dsp.fileaudit.netapp.awaiting_netapp_server_response");
        try{
            logger.log(Level.WARNING, "[DISABLE-FPOLICY-POLICY] - Going to disable Policy -" + collector.getPolicyName());
            if (isFpolicyEnableOrDisable(collectorId,Boolean.TRUE)){
                FpolicyDisablePolicyRequest request = new FpolicyDisablePolicyRequest()
                        .withPolicyName(collector.getPolicyName());
                runQueryWithVServer(request);
                logger.log(Level.WARNING,
                        "[DISABLE-FPOLICY-POLICY] - Policy Diabled Successfully -" + collector.getPolicyName());
            } else {
                status = Boolean.FALSE;
                logger.log(Level.WARNING,
                        "[DISABLE-FPOLICY-POLICY] - Policy already Disabled -" + collector.getPolicyName());
            }
            return status;
        }catch (Exception ex){
            collector.setStatus(ex);
            throw ex;
        }

    }

    /**
     * When the policy is currently enabled, sends a PATCH whose body is just {"enabled":false}. A
     * non-success reply throws.
     */
    public Boolean disableFpolicyForCollectorRestApi(Long collectorId) throws Exception {
        Boolean status = Boolean.TRUE;
        NetappCollector collector = getcollector(collectorId);
        collector.setStatus("dsp.fileaudit.netapp.awaiting_netapp_server_response");
        logger.log(Level.WARNING, "[DISABLE-FPOLICY-POLICY] - Going to disable Policy -" + collector.getPolicyName());
        if (isFpolicyEnableOrDisableRestApi(collectorId,Boolean.TRUE)) {
            DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/" + collector.getPolicyName() , null, "PATCH",(new JSONObject().put("enabled",Boolean.FALSE)).toString());
            httpClient.addHeader("Authorization", getEncodeCred());
            DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
            if(httpResult.isSuccess()) {
                logger.log(Level.WARNING, "[DISABLE-FPOLICY-POLICY] - Policy Diabled Successfully -" + collector.getPolicyName());
            }else{
                throw new Exception("[DISABLE-FPOLICY-POLICY] - Policy not Diabled -" + collector.getPolicyName() + httpResult.getResponseMsg().toString());
            }
        } else {
            status = Boolean.FALSE;
            logger.log(Level.WARNING, "[DISABLE-FPOLICY-POLICY] - Policy already Disabled -" + collector.getPolicyName());
        }
        return status;

    }

    // Picks the lowest sequence number from 1 to 10 not used by an enabled policy
    public Integer getSequenceNumber() throws Exception{
        Integer sequesnceNumber = 1;
        try{
            FpolicyPolicyStatusInfo policyStatus = new FpolicyPolicyStatusInfo().withStatus(Boolean.TRUE);
            FpolicyPolicyStatusGetIterRequest request = new FpolicyPolicyStatusGetIterRequest().withQuery(policyStatus);
            FpolicyPolicyStatusGetIterResponse response = runQueryWithVServer(request);
            List<FpolicyPolicyStatusInfo> statusList = response.getAttributesList();
            if(statusList == null || statusList.size() <=0){
                return sequesnceNumber;
            }
            // Only the sequence numbers of enabled policies are collected; no enabled policy at
            // all gives 1.
            HashSet<Integer> sequenceNumberset = new HashSet<>();
            for(int index=0;index< statusList.size();index++){
                policyStatus = statusList.get(index);
                sequenceNumberset.add(policyStatus.getSequenceNumber());
            }

            // Example: enabled policies holding 1, 2 and 4 give 3. When all ten are taken, or the
            // query fails, the method falls through to 1.
            for(int index = 1; index <=10 ; index++){
                if(!sequenceNumberset.contains(index)){
                    return index;
                }
            }
        }catch (Exception ex){
            logger.log(Level.WARNING, "[GET-FPOLICY-STATUS] - Failed to Get sequence Number -",ex);
        }
        return sequesnceNumber;
    }

    // Picks the lowest priority from 1 to 10 not used by the other policies
    public Integer getSequenceNumberRestApi(String policyName) throws Exception{
        Integer sequesnceNumber = 1;
        ArrayList<DspHttpParams> dspHttpParams = new ArrayList<>();
        dspHttpParams.add(new DspHttpParams("fields","priority"));
        // The name parameter carries the "=!" operator with policyName, so the returned priorities
        // are compared against other policies only.
        dspHttpParams.add(new DspHttpParams("name",policyName,"=!"));
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/policies/", null, "GET", null,dspHttpParams);
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()) {
            JSONObject jsonResponse = new JSONObject(httpResult.getResponseMsg());
            JSONArray recordsArray = jsonResponse.getJSONArray("records");
            HashSet<Integer> priorityHashSet = new HashSet<>();
            for (int i = 0; i < recordsArray.length(); i++) {
                JSONObject record = recordsArray.getJSONObject(i);
                // Records without a priority field are ignored.
                if(record.has("priority")) {
                    int priority = record.getInt("priority");
                    priorityHashSet.add(priority);
                }
            }
            // Example: other policies holding priorities 1 and 3 give 2. A failed request or ten
            // used priorities return 1.
            for (int index = 1; index <= 10; index++) {
                if (!priorityHashSet.contains(index)) {
                    return index;
                }
            }
        }else{
            logger.log(Level.WARNING, "[GET-FPOLICY-STATUS] - Failed to Get sequence Number");
        }
        return sequesnceNumber;
    }

    /**
     * Ensures the collector's FPolicy server is connected. If no node reports it connected, a
     * connect request is sent to each node in turn, stopping at the first node that then reports
     * it connected.
     */
    public Boolean reConnect(Long collectorServerId) throws Exception{
        NetappCollector collector = netappCollectorMap.get(collectorServerId);
        if(collector == null){
            throw new Exception ("Invalid collector");
        }
        // The lock makes concurrent first callers fetch the node list only once.
        synchronized(nodeListLock){
            if(this.nodeList == null){
                initializeNodeDeails();
            }
        }
        // A failed fetch leaves the list null; it reports FALSE here and is retried on the next
        // call.
        if(this.nodeList == null){
            return Boolean.FALSE;
        }
        FpolicyServerStatusInfo serverStatus = getFpolicyServerStatus(collectorServerId,"connected");
        if(serverStatus == null){
            // Try each node until the collector shows up as connected
            for(String nodeName : this.nodeList){
                logger.log(Level.INFO, "[FPOLICY-SERVER-CONNECT-REQUEST] - connecting with node - " + nodeName);
                // On 9.10 or later, nodeList holds node UUIDs, which form the connections path
                // segment together with policy name and collector IP. Older filers use the NMSDK
                // connect request with the node name.
                if (isVersion10) {
                    DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/connections/" + nodeName + "/" + collector.getPolicyName() + "/" + collector.getIp() , null, "PATCH",(new JSONObject().put("state","connected")).toString());
                    httpClient.addHeader("Authorization", getEncodeCred());
                    sendRestApiRequest(httpClient);
                }else{
                    FpolicyServerConnectRequest request = new FpolicyServerConnectRequest()
                            .withPolicyName(collector.getPolicyName()).withNode(nodeName).withServer(collector.getIp());
                    runQueryWithVServer(request);
                }

                // The same node identifier is passed to the status check so that only that node's
                // connection is examined.
                serverStatus = getFpolicyServerStatusWithNode(collectorServerId, "connected", nodeName);
                if(serverStatus != null){
                    logger.log(Level.INFO, "[FPOLICY-SERVER-CONNECT-REQUEST] - connected with node - " + nodeName);
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Checks across every node by passing a null node.
     */
    public FpolicyServerStatusInfo getFpolicyServerStatus(Long collectorServerId, String status) throws Exception {
        return getFpolicyServerStatusWithNode(collectorServerId, status,null);
    }

    /**
     * On 9.10 or later, this delegates to REST. Otherwise it queries status for this policy, SVM
     * and collector IP, optionally narrowed to one node. It returns the first record whose
     * lowercased server status equals the status argument, so callers pass lowercase values such
     * as "connected". It returns null when nothing matches.
     */
    public FpolicyServerStatusInfo getFpolicyServerStatusWithNode(Long collectorServerId, String status, String node) throws Exception {
        if(isVersion10){
            return getFpolicyServerStatusRestApi(collectorServerId,status,node);
        }
        NetappCollector collector = netappCollectorMap.get(collectorServerId);
        if(collector == null){
            throw new Exception ("Invalid collector");
        }
        FpolicyServerStatusInfo serverStatus = new FpolicyServerStatusInfo().withPolicyName(collector.getPolicyName()).withVserver(getVserverName()).withFpolicyServer(collector.getIp());
        if(node != null){
            serverStatus.withNode(node);
        }
        FpolicyServerStatusGetIterRequest request = new FpolicyServerStatusGetIterRequest().withQuery(serverStatus);
        FpolicyServerStatusGetIterResponse response = runQueryWithVServer(request);
        if (response.getAttributesList() != null && response.getAttributesList().size() > 0) {
            List<FpolicyServerStatusInfo> statusList = response.getAttributesList();
            for(int index=0;index< statusList.size();index++){
                FpolicyServerStatusInfo serverStatusInfo = statusList.get(index);
                if(serverStatusInfo.getServerStatus().toLowerCase().equals(status)){
                    logger.log(Level.INFO, "[FPOLICY-SERVER-STATUS] - connected with node - " + serverStatusInfo.getNode());
                    return serverStatusInfo;
                }else {
                    logger.log(Level.INFO, "[FPOLICY-SERVER-STATUS] - not connected with node - " + serverStatusInfo.getNode() + " - Disconnection Reason - " + serverStatusInfo.getDisconnectReason());
                }
            }
        }
        return null;
    }

    /**
     * Builds the connections query from policy name, SVM name, collector IP, the optional node
     * UUID and all fields. It copies the first record whose state equals status into a new status
     * object. A failed request or no match gives null.
     */
    public FpolicyServerStatusInfo getFpolicyServerStatusRestApi(Long collectorServerId, String status, String node) throws Exception {
        NetappCollector collector = netappCollectorMap.get(collectorServerId);
        if(collector == null){
            throw new Exception ("Invalid collector");
        }
        ArrayList<DspHttpParams> dspHttpParams = new ArrayList<>();
        dspHttpParams.add(new DspHttpParams("policy.name",collector.getPolicyName()));
        dspHttpParams.add(new DspHttpParams("svm.name",getVserverName()));
        dspHttpParams.add(new DspHttpParams("server",collector.getIp()));
        if(node != null){
            dspHttpParams.add(new DspHttpParams("node.uuid",node));
        }
        dspHttpParams.add(new DspHttpParams("fields","*"));
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/protocols/fpolicy/" + getVserverUUID() + "/connections/", null, "GET", null,dspHttpParams);
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()){
            JSONObject jsonResponse = new JSONObject(httpResult.getResponseMsg());
            JSONArray recordsArray = jsonResponse.getJSONArray("records");
            if(recordsArray.length() > 0) {
                FpolicyServerStatusInfo serverStatus = new FpolicyServerStatusInfo();
                for (int index = 0; index < recordsArray.length(); index++) {
                    JSONObject record = recordsArray.getJSONObject(index);
                    String node_name = record.getJSONObject("node").getString("name");
                    if (record.getString("state").equals(status)) {
                        serverStatus.setNode(node_name);
                        serverStatus.setFpolicyServer(record.getString("server"));
                        serverStatus.setServerStatus(record.getString("state"));
                        // update_time is parsed as an ISO offset timestamp and stored as epoch
                        // seconds (milliseconds divided by 1000) for connected-since.
                        OffsetDateTime offsetDateTime = OffsetDateTime.parse(record.getString("update_time"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                        serverStatus.setConnectedSince( offsetDateTime.toInstant().toEpochMilli() / 1000);
                        logger.log(Level.INFO, "[FPOLICY-SERVER-STATUS] - connected with node - " + serverStatus.getNode());
                        return serverStatus;
                    } else {
                        // Non-matching records are expected to carry disconnected_reason.
                        // getJSONObject throws when it is absent, and that aborts the lookup.
                        JSONObject disconnectedReason = record.getJSONObject("disconnected_reason");
                        logger.log(Level.INFO, "[FPOLICY-SERVER-STATUS] - not connected with node - " + node_name + " - Disconnection Reason - " + disconnectedReason.getString("message"));
                    }
                }
            }
        }
        return null;
    }

    /**
     * On the NMSDK path, any non-null response sets the list, and it stays empty when no nodes are
     * returned.
     */
    private void initializeNodeDeails() throws Exception{
        if(isRestAPI){
            initializeNodeDeailsRestApi();
            return;
        }
        SystemNodeGetIterResponse response = runQuery(new SystemNodeGetIterRequest(), Boolean.FALSE);
        if (response != null) {
            nodeList = new ArrayList<>();
            List<NodeDetailsInfo> nodeArrayList = response.getAttributesList();
            if (nodeArrayList != null) {
                for(NodeDetailsInfo nodeDetail : nodeArrayList){
                    nodeList.add(nodeDetail.getNode());
                }
            }
        }
    }

    /**
     * The list is created only on a successful reply, so a failed request leaves it null.
     */
    private void initializeNodeDeailsRestApi() throws Exception{
        DspHttpUtils.DspHttpClient httpClient = new DspHttpUtils.DspHttpClient(getUrlPrefix() + "/api/cluster/nodes" , "GET");
        httpClient.addHeader("Authorization", getEncodeCred());
        DspHttpUtils.DspHttpResult httpResult = sendRestApiRequest(httpClient);
        if(httpResult.isSuccess()) {
            nodeList = new ArrayList<>();
            JSONObject jsonResponse = new JSONObject(httpResult.getResponseMsg());
            JSONArray recordsArray = jsonResponse.getJSONArray("records");
            if(recordsArray.length() >0 ) {
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject record = recordsArray.getJSONObject(i);
                    // UUIDs are kept on 9.10 or later because the REST connection URLs and node
                    // filters use them; names are kept on older filers for the NMSDK connect
                    // request.
                    nodeList.add(record.getString(isVersion10 ? "uuid" : "name"));
                }
            }
        }
    }

    // Maps a failure message to a status key; other failures clear the status
    private void setStatusMessage(String message) throws Exception{
        if(message.contains("Connection refused: connect") || message.contains("Request not yet sent")){
            message = "dsp.fileaudit.netapp.connection_refused_error";
        }else if(message.toLowerCase().contains("response code: 401") || message.toLowerCase().contains("response code: 403") || message.contains("User is not authorized")){
            message ="dsp.fileaudit.netapp.authentication_failed";
        }else{
            // A null key goes on to setStatus and clears the stored status.
            message = null;
        }
        this.setStatus(message);
    }

    /**
     * Writes the key to the STATUS column of this server's configuration row only when it differs
     * from the cached status and persistence is on. The cache is updated only after the write
     * succeeds.
     */
    private void setStatus(String message) throws Exception{
        String temp = (this.status == null) ? "" : this.status;
        if(!temp.equals(message)){
            if(setStatus){
                Criteria criteria = new Criteria(Column.getColumn("DspNetappConfiguration", "FILE_SERVER_ID"), cifsServerId, 0);
                UpdateQuery updateQuery = new UpdateQueryImpl("DspNetappConfiguration");
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("STATUS", message);
                CommonUtil.getPersistence().update(updateQuery);
                this.status = message;
            }
        }
    }

    public String getStatus(){
        return status;
    }

    /**
     * Every REST call passes through here. A success clears the status and a failure is mapped to
     * a status key. The result is returned either way without throwing on an HTTP failure, so each
     * caller must check isSuccess itself.
     */
    private DspHttpUtils.DspHttpResult sendRestApiRequest(DspHttpUtils.DspHttpClient httpClient) throws Exception{
        DspHttpUtils.DspHttpResult result = httpClient.send();
        if(result.isSuccess()) {
            this.setStatus((String)null);
        }else{
            this.setStatusMessage(result.getResponseMsg().toString());
        }
        return result;
    }

}
