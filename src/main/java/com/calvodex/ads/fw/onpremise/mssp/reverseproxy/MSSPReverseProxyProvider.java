/*
 * Runs the MSSP reverse proxy as a Membrane HttpRouter and keeps, in static maps keyed by client
 * ID, each client's proxy settings and its child components' settings. setClientConfig and
 * removeClientConfig manage a client's entries. setClientComponentsConfig stores a component row
 * and, when client and component are both enabled, registers its "/clientId_productId" context
 * with the shared interceptors. startMSSPProxyServers stops any running router, replays every
 * stored component into the interceptors, and starts a new router with one service proxy to this
 * server. getClientUrl chains reachability, proxy, password and configuration checks before
 * building a client's proxy URL.
 */
package com.calvodex.ads.fw.onpremise.mssp.reverseproxy;

import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;
import com.calvodex.ads.fw.onpremise.mssp.manageclients.util.OnPremMSSPClientUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyProvider;
import com.calvodex.ads.fw.reverseproxy.WebSocketProxyInterceptor;
import com.calvodex.ads.fw.util.CommonUtil;
import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.RuleManager;
import com.predic8.membrane.core.rules.ServiceProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSSPReverseProxyProvider extends ReverseProxyProvider {

    private static final Logger OUT = Logger.getLogger("ADSLogger");
    /**
     * A new router is made on every start, while both interceptors are created once and reused, so
     * their context registrations carry across restarts.
     */
    private static HttpRouter router = null;
    private static MSSPReverseProxyInterceptor interceptor = null;
    private static WebSocketProxyInterceptor socketInterceptor = null;

    /**
     * holds each clients configuration details
     */
    private static final HashMap<Long, JSONObject> CLIENTCONFIG = new HashMap<>();

    /**
     * holds all the client components reverse proxy configuration details
     */
    private static final HashMap<Long, JSONObject> CLIENTVSCHILDCOMPONENTSCONFIG = new HashMap<>();
    // Long here is CLIENT ID
    // String key inside other Jsonobj represents each component ID

    public static void startMSSPProxyServers(JSONObject proxyDetails) throws Exception {
        // The old router's ports must be closed before the new router binds the proxy port, which
        // is often the same one.
        stopMSSPReverseProxyServer();
        router = new HttpRouter();
        // The three maps are set only here, on first creation; later starts keep the maps already
        // filled.
        if (interceptor == null) {
            interceptor = new MSSPReverseProxyInterceptor();
            interceptor.setContextVSProduct(new HashMap<>());
            interceptor.setContextVsProductContext(new HashMap<>());
            interceptor.setURLVSContext(new HashMap<>());
        }
        if (socketInterceptor == null) {
            socketInterceptor = new WebSocketProxyInterceptor();
        }
        // Reregisters every stored component row. A failing component is logged and skipped so the
        // others and the server still start. Placeholder rows without PRODUCT_ID fail here too.
        for (Map.Entry<Long, JSONObject> clientData : CLIENTVSCHILDCOMPONENTSCONFIG.entrySet()) {
            JSONObject clientComponentData = clientData.getValue();
            for (String key : clientComponentData.keySet()) {
                JSONObject value = clientComponentData.getJSONObject(key);
                try {
                    setClientComponentsConfig(value, clientData.getKey());
                }
                catch (Exception e) {
                    OUT.log(Level.INFO, "Exception in MSSPReverseProxyProvider.startMSSPProxyServers()", e.getMessage());
                }
            }
        }
        // The target is this server's own HOST_NAME and PORT from getServerDetails, so every
        // context is served through the same backend entry and the interceptors decide the real
        // destination.
        ServiceProxy serviceProxy = ReverseProxyProvider.getServiceProxy(proxyDetails,CommonUtil.getServerDetails().getString("HOST_NAME"), Integer.parseInt(CommonUtil.getServerDetails().getString("PORT")));
        // Membrane runs request interceptors in list order, so the websocket interceptor sees each
        // exchange before the content and cookie rewriting.
        serviceProxy.getInterceptors().add(socketInterceptor);
        serviceProxy.getInterceptors().add(interceptor);
        router.getRuleManager().addProxy(serviceProxy, RuleManager.RuleDefinitionSource.MANUAL);
        router.setHotDeploy(false);
        router.start();
    }

    public static void stopMSSPReverseProxyServer() {
        try {
            // The router is null before the first start; a stopped router needs nothing more.
            if (router != null && router.isRunning()) {
                // The ports close without waiting for the requests in flight: a stop asked for
                // through the proxy is one of them, and waiting for it would never end.
                router.getTransport().closeAll(false);
                // The router's timers are shut down as well, so nothing keeps running for a router
                // that is about to be replaced.
                router.getTimerManager().shutdown();
            }
        }
        catch (Exception e) {
            OUT.log(Level.INFO, "Exception in MSSPReverseProxyProvider.stopMSSPReverseProxyServer()", e.getMessage());
        }
    }

    /**
     * Enabling Or disabling details of each client
     *
     * @param row                 Json object with "IS_ENABLED" flag to signify the state of
     *                            that client
     * @param clientId            Long value of clientID
     * @param childComponentsList ids of the client's child components
     */
    public static void setClientConfig(JSONObject row, Long clientId, JSONArray childComponentsList) {
        // Clearing first also removes the client's old contexts from both interceptors, so a
        // component that is no longer listed stops routing.
        removeClientConfig(clientId);
        CLIENTCONFIG.put(clientId, row);
        // Each child ID gets an empty placeholder, which the completeness check counts as not
        // enabled until setClientComponentsConfig stores the real row. Example: ["5","7"] gives
        // {"5":{},"7":{}}. A non-numeric ID throws NumberFormatException.
        CLIENTVSCHILDCOMPONENTSCONFIG.put(clientId, new JSONObject());
        for (Object object : childComponentsList) {
            Long productId = Long.valueOf(object.toString());
            CLIENTVSCHILDCOMPONENTSCONFIG.get(clientId).put(String.valueOf(productId), new JSONObject());
        }
    }

    public static void removeClientConfig(Long clientId) {
        CLIENTCONFIG.remove(clientId);
        if (CLIENTVSCHILDCOMPONENTSCONFIG.containsKey(clientId)) {
            JSONObject childComponentsConfig = CLIENTVSCHILDCOMPONENTSCONFIG.get(clientId);
            for (String key : childComponentsConfig.keySet()) {
                JSONObject component = childComponentsConfig.getJSONObject(key);
                // Placeholders that never got a real row have no MSSP_CONTEXT, so an empty string
                // is passed to removeContext.
                String msspContext = component.optString("MSSP_CONTEXT", "");
                if (interceptor != null) {
                    interceptor.removeContext(msspContext);
                }
                if (socketInterceptor != null) {
                    socketInterceptor.removeContext(msspContext);
                }
            }
        }
        CLIENTVSCHILDCOMPONENTSCONFIG.remove(clientId);
    }

    /**
     * Returns true or throws. It throws not_configured when the client is disabled, and
     * partially_configured when any component is not enabled. Otherwise the stricter check below
     * still applies.
     */
    public static boolean isClientRPConfiguredCompletely(long clientId) throws Exception {
        if (!isClientConfigEnabled(clientId)) {
            throw new Exception("ads.mssp.admin.reverse_proxy.client_proxy.not_configured");
        }
        JSONObject componentConfig = CLIENTVSCHILDCOMPONENTSCONFIG.get(clientId);
        for (String productId : componentConfig.keySet()) {
            if (!componentConfig.getJSONObject(productId).optBoolean("IS_ENABLED")) {
                throw new Exception("ads.mssp.admin.reverse_proxy.client_proxy.partially_configured");
            }
        }
        isClientComponentsConfigEnabled(clientId);
        return true;
    }
    /**
     * Returns true if Reverse proxy of client is Enabled else false
     *
     * @param clientID long value of clientID
     * @return boolean
     */
    public static boolean isClientConfigEnabled(Long clientID) {
        // An unknown client or a row without the flag counts as disabled.
        return CLIENTCONFIG.containsKey(clientID) ?
                       CLIENTCONFIG.get(clientID).optBoolean("IS_ENABLED", false) :
                           false;
    }

    /*
     * Throws if Reverse proxy is not Enabled for the client's component of this product
     * clientID long value of clientID
     */
    public static void isClientComponentsConfigEnabled(Long clientID) throws Exception {

        if (!CLIENTVSCHILDCOMPONENTSCONFIG.containsKey(clientID)) {
            throw new Exception("ads.mssp.admin.reverse_proxy.client_proxy.not_configured");
        }
        JSONObject clientConfig = CLIENTCONFIG.get(clientID);
        // An HTTPS client cannot be reached through an HTTP MSSP proxy; every other protocol
        // pairing passes.
        if (clientConfig.getString("PROTOCOL").equalsIgnoreCase("HTTPS") && MSSPReverseProxyHandler.getConfig().getString("PROTOCOL").equalsIgnoreCase("HTTP")) {
            throw new Exception("ads.mssp.admin.reverse_proxy.mssp_proxy.https_not_configured");
        }

        JSONObject childComponentsConfig = CLIENTVSCHILDCOMPONENTSCONFIG.get(clientID);
        // Only the component of the product this server runs is checked here.
        Long productId = CommonUtil.getProductId();
        JSONObject componentReverseProxyConfig = childComponentsConfig.optJSONObject(String.valueOf(productId));

        if (componentReverseProxyConfig != null && componentReverseProxyConfig.has("IS_ENABLED") && componentReverseProxyConfig.getBoolean("IS_ENABLED")) {
            return;
        }
        throw new Exception("ads.mssp.admin.reverse_proxy.client_proxy.partially_configured");
    }

    public static void isDefaultAdminPasswordChanged(Long clientId) throws Exception {
        // Expects health data as an array whose first element maps the client ID to an array of
        // component statuses. It throws for this product only when a licence is purchased and the
        // password is not marked changed. A missing change flag counts as unchanged, and a missing
        // licence flag as not purchased.
        JSONArray componentStatusArray = HealthDataStore.getInstance().getProductHealthData(clientId).getJSONObject(0).getJSONArray(clientId.toString());
        for (int i = 0; i < componentStatusArray.length(); i++) {
            JSONObject componentStatus = componentStatusArray.getJSONObject(i);
            if (componentStatus.getString("PRODUCT_NAME").equalsIgnoreCase(CommonUtil.getProductName()) && !componentStatus.optBoolean("IS_DEFAULT_ADMIN_PASSWORD_CHANGED") && componentStatus.optBoolean("IS_LICENSE_PURCHASED")) {
                throw new Exception("ads.admin.reverse_proxy.client.default_password_not_changed");
            }
        }
    }

    /**
     * Checks run in order: client reachable, MSSP proxy enabled, default password changed, client
     * configuration complete. The first failure throws its message key.
     */
    public static String getClientUrl(Long clientId, HttpServletRequest request) throws Exception {
        if (!OnPremMSSPClientUtil.isClientReachable(clientId)) {
            throw new Exception("ads.mssp.integration.manageclients.status.unreachable");
        }
        JSONObject proxyDetails = MSSPReverseProxyHandler.getConfig();
        if (!proxyDetails.optBoolean("IS_ENABLED", false)) {
            throw new Exception("ads.mssp.admin.reverse_proxy.mssp_proxy.not_configured");
        }
        isDefaultAdminPasswordChanged(clientId);
        if (isClientRPConfiguredCompletely(clientId)) {
            String port = proxyDetails.optString("PORT");
            String protocol = proxyDetails.optString("PROTOCOL");
            return protocol + "://" + request.getServerName() + ":" + port + "/" + clientId + "_" + CommonUtil.getProductId().toString();
        }
        return null;
    }

    // Stores a child component's configuration and registers it in the interceptor when both client and component are enabled
    public static void setClientComponentsConfig(JSONObject row, Long clientID) throws Exception {
        // Same test as isClientConfigEnabled: an unknown client or a missing flag means disabled.
        boolean isConfigEnabled = CLIENTCONFIG.containsKey(clientID) ?
                                      CLIENTCONFIG.get(clientID).optBoolean("IS_ENABLED", false) :
                                          false;
        boolean isComponentConfigEnabled = row.optBoolean("IS_ENABLED", false);
        // setClientConfig must have run for this client first; otherwise there is no child map and
        // put throws NullPointerException.
        JSONObject childDetails = CLIENTVSCHILDCOMPONENTSCONFIG.get(clientID);
        // Replaces the placeholder under the PRODUCT_ID key. The map holds this same row object,
        // so the MSSP_CONTEXT added next is stored too.
        childDetails.put(String.valueOf(row.getLong("PRODUCT_ID")), row);
        row.put("MSSP_CONTEXT", getMSSPContext(row, clientID));
        // Rows that are not enabled are stored but not registered; removeClientConfig later reads
        // their MSSP_CONTEXT from the stored row.
        if (isComponentConfigEnabled && isConfigEnabled) {
            updateChildComponentsConfigInInterceptor(clientID, row);
        }
    }

    public static String getMSSPContext(JSONObject row, Long clientId) throws Exception {
        // Example: client 12 and PRODUCT_ID 5 give "/12_5".
        long childProductId = row.getLong("PRODUCT_ID");
        return "/" + clientId + "_" + childProductId;
    }

    /**
     * Updating the interceptor with child components details
     *
     * @param productId Id of client
     * @param child     JsonObj with details regarding child component
     * @throws Exception
     */
    private static void updateChildComponentsConfigInInterceptor(Long productId, JSONObject child) throws Exception {
        try {
            // Callers pass the client ID here; it selects both the client's host and its stored
            // proxy row.
            JSONObject clientDetails = OnPremMSSPClientUtil.getClientDetails(productId);
            String host = clientDetails.getString("HOST");
            JSONObject parent = CLIENTCONFIG.get(productId);
            if (child.has("IS_ENABLED") && child.getBoolean("IS_ENABLED")) {
                String path = parent.getString("PROTOCOL").toLowerCase() + "://" + host + ":" + parent.getInt("PORT");
                interceptor.updateContext(child.getString("MSSP_CONTEXT"), path);
                // An empty or missing CONTEXT gives "/", which getReplacedString treats as the
                // root context and rewrites last.
                interceptor.updateProductContext(child.getString("MSSP_CONTEXT"), "/" + child.optString("CONTEXT", ""));
                // The same context is registered for websocket traffic, so upgrades under it are
                // proxied too.
                socketInterceptor.addContext(child.getString("MSSP_CONTEXT"));
            }
        }
        catch (Exception e) {
            OUT.log(Level.INFO, "Exception in ReverseProxyProvider:startSingleReverseProxy()", e.getMessage());
            // Rethrown after logging so the caller's loop in startMSSPProxyServers logs and skips
            // this component.
            throw e;
        }
    }
}
