/*
 * Serves AWS data-source requests for cloud account settings, one servlet-style method per lookup,
 * through a single shared instance from getInstance. Each method builds a ClientRequestHandler and
 * a ResponseBuilder and reads request parameters such as hostId, region, trailARN and the access
 * and secret keys. It then calls AWSDataSourceHandler or PropertyHandler and puts the results into
 * the builder as named key pairs. A BaseStatusCode thrown on the way becomes the response status,
 * and any other exception is logged and reported as status 65535. The locale-resolved response is
 * written directly to the servlet response, so every method returns null.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.handler.AWSDataSourceHandler;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("WeakerAccess")
public class AWSSourceDetailsAPI {

    private static final Logger LOGGER = Logger.getLogger(AWSSourceDetailsAPI.class.getName());
    /**
     * Volatile so a thread that sees a non-null value also sees the fully constructed object
     * during double-checked locking.
     */
    private static volatile AWSSourceDetailsAPI instance = null;

    /**
     * Private so instances come only from getInstance.
     */
    private AWSSourceDetailsAPI(){}

    public static AWSSourceDetailsAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (AWSSourceDetailsAPI.class)
            {
                // Checked again inside the lock because another thread may have created the
                // instance between the first check and acquiring the lock; without it two
                // instances could be built.
                if (instance == null )
                {
                    instance = new AWSSourceDetailsAPI();
                }
            }
        }
        return instance;
    }

    public String checkLimits(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            // Nothing is added to the builder on success, so the client gets a success response
            // with no payload; the outcome is carried only by the status.
            AWSDataSourceHandler.checkLimits(requestHandler.decryptRequestParameter("accesskey"), requestHandler.decryptRequestParameter("secretkey"), req.getParameter("region"));
        }
        catch(BaseStatusCode bsc)
        {
            // Caught before the generic Exception so a handler's specific status code reaches the
            // client instead of being replaced by 65535.
            responseBuilder.setStatus(bsc);
        }
        catch (Exception e)
        {
            // Unlike the other methods, the exception message is passed into the status here, so
            // the client can see why the limit check failed.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535,e.getMessage()));
            LOGGER.log( Level.SEVERE, "Exception occurred while checking the limits", e);
        }
        // Runs after the try/catch, so a response is written on success and on either failure
        // path.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }


    public String listTrails(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            // The hostId is resolved to a cloud account id before the listing call, and the region
            // and decrypted keys from the request are passed along with it.
            String cloudAccountId = CommonFunctions.getCloudAccountId(req.getParameter("hostId"));
            responseBuilder.addKeyPair("availableTrails",AWSDataSourceHandler.listCloudTrail(req.getParameter("region"), cloudAccountId, requestHandler.decryptRequestParameter("accesskey"), requestHandler.decryptRequestParameter("secretkey")));
        }
        catch(BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log( Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    public String listSqs(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            String cloudAccountId = CommonFunctions.getCloudAccountId(req.getParameter("hostId"));
            // The SQS listing for the given trail becomes the custom response, and the configured
            // queue URLs for the host are added as separate key pairs.
            responseBuilder.setCustomResponse(AWSDataSourceHandler.listAllSqs(cloudAccountId, requestHandler.decryptRequestParameter("accesskey"), requestHandler.decryptRequestParameter("secretkey"), req.getParameter("region"), req.getParameter("trailARN")));
            responseBuilder.addKeyPair("configuredURLs", AWSDataSourceHandler.listConfiguredSqs(req.getParameter("hostId")));
            // The trailARN from the request is returned unchanged so the client can match the
            // queue list to the trail it asked about.
            responseBuilder.addKeyPair("trailARN", req.getParameter("trailARN"));

        }
        catch(BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log( Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }
    public String listBuckets(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            String cloudAccountId = CommonFunctions.getCloudAccountId(req.getParameter("hostId"));
            // Available buckets are looked up by cloud account id alone, without keys or region,
            // while configured buckets are looked up by the raw hostId.
            responseBuilder.addKeyPair("availableBuckets", AWSDataSourceHandler.listAllBuckets(cloudAccountId));
            responseBuilder.addKeyPair("configuredBuckets", AWSDataSourceHandler.listConfiguredBuckets(req.getParameter("hostId")));
        }
        catch(BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log( Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    public String listCloudTrailBuckets(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            String cloudAccountId = CommonFunctions.getCloudAccountId(req.getParameter("hostId"));

            responseBuilder.addKeyPair("availableBuckets", AWSDataSourceHandler.listAllCloudTrailBucket(cloudAccountId, requestHandler.decryptRequestParameter("accesskey"),
                    requestHandler.decryptRequestParameter("secretkey"),req.getParameter("region"),
                    req.getParameter("trailARN")));
            // Configured buckets are added only when a hostId is supplied, so a request without
            // one gets just the available buckets.
            if(req.getParameter("hostId") != null) {
                responseBuilder.addKeyPair("configuredBuckets", AWSDataSourceHandler.listCloudTrailConfiguredBuckets(req.getParameter("hostId")));

            }
        }
        catch(BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log( Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    public String listCloudTrailLogModes(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            PropertyHandler propertyHandler = PropertyHandler.getInstance();
            // The supported modes are stored as one comma-separated string, so "a,b" becomes the
            // array ["a","b"]; an empty string would give [""].
            responseBuilder.addKeyPair("logFetchModes", propertyHandler.getSupportedCloudTrailModes().split(","));
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log( Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }
    public String listLoadBalancers(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            String cloudAccountId = CommonFunctions.getCloudAccountId(req.getParameter("hostId"));
            // Both the available and configured load balancer lookups take the region, so each
            // list is scoped to the requested region.
            responseBuilder.addKeyPair("availableLoadBalancers", AWSDataSourceHandler.listAllLoadBalancers(cloudAccountId, req.getParameter("region")));
            responseBuilder.addKeyPair("configuredLoadBalancers", AWSDataSourceHandler.listConfiguredLoadBalancers(req.getParameter("hostId"), req.getParameter("region")));
        }
        catch(BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log( Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

}
