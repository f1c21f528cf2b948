/*
 * Caches, per thread, two values derived from the current request: the parsed request wrapper and
 * the associated user details. Each is built lazily on first access and then reused for the rest
 * of that thread's work, so clearThreadLocal must run before the thread serves another request.
 * The file also creates objects by class name through reflection, checks whether the caller is on
 * a loopback address, and asks the database whether any conditional access policy is in force.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CAPUtil {
     private static Logger logger = Logger.getLogger(CAPUtil.class.getName());
    /**
     * Holds one value per thread until clearThreadLocal removes it; a stored value is never
     * refreshed.
     */
    private static ThreadLocal<ConditionalAccessRequestWrapper> parsedRequest = new ThreadLocal<>();
    private static ThreadLocal<Hashtable> userDetails = new ThreadLocal<>();

    public static ConditionalAccessRequestWrapper getParsedRequest() {
        // With no current request the cached value, possibly null, is returned unchanged;
        // otherwise the data provider's wrapper is preferred and a plain wrapper built from the
        // raw request is the fallback, so a current request always yields a non-null wrapper.
        if (parsedRequest.get() == null && IDMThreadLocal.getCurrentRequest() != null) {
            ConditionalAccessRequestWrapper requestWrapper = IDMAPIFactory.getInstance().getCAPDataProvider().getRequestWrapper(IDMThreadLocal.getCurrentRequest());
            if (requestWrapper != null) {
                parsedRequest.set(requestWrapper);
            } else {
                parsedRequest.set(new ConditionalAccessRequestWrapper(IDMThreadLocal.getCurrentRequest()));
            }

        }
        return parsedRequest.get();
    }

    public static Hashtable getUserDetails() {
        // A null result from the provider is stored as null, so the lookup runs again on the next
        // call.
        if(userDetails.get() == null && IDMThreadLocal.getCurrentRequest() != null) {
            userDetails.set(IDMAPIFactory.getInstance().getCAPDataProvider().getAssociatedUserDetails(IDMThreadLocal.getCurrentRequest()));
        }
        return userDetails.get();
    }
    /**
     * Without this call, a thread that later handles another request would return the earlier
     * request's wrapper and user details.
     */
    public static void clearThreadLocal() {
        parsedRequest.remove();
        userDetails.remove();
    }
    /**
     * Any failure is logged and turned into null, including a missing class, no matching public
     * constructor, or an exception thrown by the constructor.
     */
    public static Object getInstance(String className,Class<?>[] argumentTypes,Object[] arguments){
        try {
            return Class.forName(className).getConstructor(argumentTypes).newInstance(arguments);
        } catch ( Exception e) {
            logger.log(Level.WARNING,"Exception", e);
            return null;
        }
    }

    /**
     * Null argument types and arguments are treated by reflection as empty arrays, so this uses
     * the public no-argument constructor.
     */
    public static Object getInstance(String className){
        try {
           return  getInstance(className,null,null);
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception", e);
            return null;
        }
    }
    /**
     * Uses the socket peer address directly, ignoring any proxy header, and requires a current
     * request on this thread.
     */
    public static boolean isLoopBackAddress() {
        try {
            return InetAddress.getByName(IDMThreadLocal.getCurrentRequest().getRemoteAddr()).isLoopbackAddress();
        } catch (UnknownHostException e) {
            logger.log(Level.WARNING,"Exception", e);
        }
        return false;
    }

    /**
     * True when at least one policy row is enabled and its inner-joined feature row is enabled
     * too; any exception gives false.
     */
    public static boolean isCondtionalAccessEnabled() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IDMFConditionalAccessPolicies"));
            // comparator 0: equal
            Criteria isEnabled = new Criteria(Column.getColumn("IDMFConditionalAccessPolicies", "IS_ENABLED"), true, 0);
            // join type 2: inner join
            Join joinCAPPolicyVsFeatures = new Join("IDMFConditionalAccessPolicies", "IDMFConditionalAccessPoliciesVsFeatures", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 2);
            Criteria isFeatureEnabled = new Criteria(Column.getColumn("IDMFConditionalAccessPoliciesVsFeatures", "IS_ENABLED"), true, 0);
            selectQuery.setCriteria(isEnabled.and(isFeatureEnabled));
            selectQuery.addJoin(joinCAPPolicyVsFeatures);
            return DBUtilHandler.getTotalCount(selectQuery) > 0 ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
