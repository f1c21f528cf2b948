/*
 * Serves the admin screens for customizing translated UI text per locale: searching text keys,
 * editing one key or a bulk file, resetting one key or all keys, and reporting counts and page
 * parameters. Each handler turns the request into JSON, maps LOCALE_ID to a Locale through
 * ResourceBundleMgr, delegates to TranslationHandler or TranslationUtil, and writes a JSON reply.
 * The four write handlers first check ClusterUtil.isFileUpdateAllowed, and on success set the
 * I18N_CLEAR_CACHE product parameter, plus one per secondary node when clustering is on, which
 * getInitValues later reads back. Search results live in static TranslationHandler state shared by
 * every request: resultMapping, keyed by locale and then by query, and resultLength.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.translation.CacheHandler;
import com.calvodex.ads.fw.i18n.translation.TranslationHandler;
import com.calvodex.ads.fw.i18n.translation.TranslationUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LangCustomizationServlet
{
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built object to
     * other threads.
     */
    private volatile static LangCustomizationServlet instance = null;
    /**
     * Loaded from ResourceBundleMgr on the first getParams call that finds it null, then reused
     * for every later call.
     */
    private static JSONArray rtlLanguages = null;

    public static LangCustomizationServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (LangCustomizationServlet.class)
            {
                if (instance == null)
                {
                    instance = new LangCustomizationServlet();
                }
            }
        }
        return instance;
    }

    private LangCustomizationServlet()
    {

    }

    /**
     * Runs the search, stores the raw result under the query in resultMapping, then processes and
     * paginates it. Any exception, including a missing LOCALE_ID, is only printed, and no reply
     * body is written.
     */
    public void getResources(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
            String searchQuery = requestDetails.optString("SEARCH_QUERY", null);
            Long localeId = (Long) requestDetails.getLong("LOCALE_ID");
            TranslationHandler th = TranslationHandler.getInstance();
            JSONArray result;
            Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
            // With no TranslationHandler the method returns without writing any reply.
            if (th == null)
            {
                return;
            }
            // Even when the locale is already cached, the search is run again and replaces this
            // query's entry, so the cache keeps the latest result rather than saving the search.
            if (TranslationHandler.resultMapping.containsKey(localeId))
            {
                HashMap<String, JSONObject> resultCache = TranslationHandler.resultMapping.get(localeId);
                JSONObject cResult = th.search(locale, requestDetails);
                // searchQuery is null when SEARCH_QUERY is absent, and a HashMap accepts a null
                // key, so every query-less search shares one slot.
                resultCache.put(searchQuery, cResult);
                JSONArray searchResult = th.processResult(cResult, requestDetails);
                // resultLength is one static value for all locales and sessions, so it holds the
                // length of whichever search ran last; getInitValues reads it.
                TranslationHandler.resultLength = searchResult.length();
                result = TranslationUtil.getPagination(requestDetails, searchResult);
            }
            else
            {
                JSONObject cResult = th.search(locale, requestDetails);
                HashMap<String, JSONObject> resultCache = new HashMap<String, JSONObject>();
                resultCache.put(searchQuery, cResult);
                TranslationHandler.resultMapping.put(localeId, resultCache);
                JSONArray searchResult = th.processResult(cResult, requestDetails);
                TranslationHandler.resultLength = searchResult.length();
                result = TranslationUtil.getPagination(requestDetails, searchResult);
                // When the flag is true, a single CacheHandler run is scheduled 180 seconds (3 *
                // 60) ahead and the flag is set to false, so later first searches for other
                // locales schedule nothing while it stays false.
                if (TranslationHandler.isTimerDisabled)
                {
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(() -> {
                        new CacheHandler().run();
                    }, 3 * 60, TimeUnit.SECONDS);
                    // shutdown() stops new tasks, but by default the executor still runs the
                    // delayed task already queued, and its thread ends once that task finishes.
                    scheduler.shutdown();
                    TranslationHandler.isTimerDisabled = false;

                }
            }
            CommonUtil.setResponseJSON(response, result.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Edits one property for the locale. When the edit succeeds, this is the only handler here
     * that also clears the in-memory I18N cache at once; the others only set the clear-cache flag.
     */
    public void modify(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject obj = new JSONObject();
        JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        Long localeId = (Long) requestDetails.getLong("LOCALE_ID");
        Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
        // A node that may not update files gets the message from the default bundle, not the
        // request's bundle, and the reply is written as text, not JSON.
        if (!ClusterUtil.isFileUpdateAllowed())
        {
            obj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
            CommonUtil.setResponseText(response, obj.toString());
            return;
        }
        if (TranslationHandler.modifyProperty(requestDetails, locale))
        {
            obj.put("sSTATUS", rb.getString("ads.common.text.modify.success"));
            // The flag is stored as a product parameter, so getInitValues on a later request
            // reports i18nCache true.
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
            I18N.clearCache();
            if (ClusterUtil.isClusteringEnabled())
            {
                setI18nClearCacheParam();
            }
        }
        else
        {
            obj.put("eSTATUS", rb.getString("ads.common.text.modify.failure"));
        }
        CommonUtil.setResponseJSON(response, obj.toString());
    }

    /**
     * Reads the raw DATA parameter as its own JSON instead of converting the whole request. A
     * parse error, a missing LOCALE_ID or a handler exception all end in the failure status, and a
     * reply is always written.
     */
    public void bulkModify(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject obj = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try
        {
            String str = (String) request.getParameter("DATA");
            JSONObject data = new JSONObject(str);
            Long localeId = (Long) data.getLong("LOCALE_ID");
            Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
            if (!ClusterUtil.isFileUpdateAllowed())
            {
                obj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
                CommonUtil.setResponseText(response, obj.toString());
                return;
            }
            if (TranslationHandler.bulkModifyPropertyFile(request, locale))
            {
                obj.put("sSTATUS", rb.getString("ads.common.text.modify.success"));
                CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
                if (ClusterUtil.isClusteringEnabled())
                {
                    setI18nClearCacheParam();
                }
            }
            else
            {
                obj.put("eSTATUS", rb.getString("ads.common.text.modify.failure"));
            }
        }
        catch (Exception ex)
        {
            obj.put("eSTATUS", rb.getString("ads.common.text.modify.failure"));
            ex.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, obj.toString());
    }

    /**
     * Resets one key under the given PATH. KEY and PATH become null when absent and are passed on
     * as they are.
     */
    public void reset(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
        JSONObject obj = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String key = requestDetails.optString("KEY", null);
        Long localeId = (Long) requestDetails.getLong("LOCALE_ID");
        Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
        String bPath = requestDetails.optString("PATH", null);
        if (!ClusterUtil.isFileUpdateAllowed())
        {
            obj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
            CommonUtil.setResponseText(response, obj.toString());
            return;
        }
        if (TranslationHandler.reset(key, bPath, localeId, locale))
        {
            obj.put("sSTATUS", rb.getString("ads.common.text_remove.success_message"));
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
            if (ClusterUtil.isClusteringEnabled())
            {
                setI18nClearCacheParam();
            }
        }
        else
        {
            obj.put("eSTATUS", rb.getString("ads.common.text_remove.error_message"));
        }
        CommonUtil.setResponseJSON(response, obj.toString());
    }

    /**
     * Calls the same TranslationHandler.reset as reset, but with a null key and a null path where
     * reset passes the request values.
     */
    public void resetAll(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
        JSONObject obj = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        Long localeId = (Long) requestDetails.getLong("LOCALE_ID");
        Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
        if (!ClusterUtil.isFileUpdateAllowed())
        {
            obj.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.cluster.file_update_not_allowed"));
            CommonUtil.setResponseText(response, obj.toString());
            return;
        }
        if (TranslationHandler.reset(null, null, localeId, locale))
        {
            obj.put("sSTATUS", rb.getString("ads.common.text_remove.success_message"));
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
            if (ClusterUtil.isClusteringEnabled())
            {
                setI18nClearCacheParam();
            }

        }
        else
        {
            obj.put("eSTATUS", rb.getString("ads.common.text_remove.error_message"));
        }
        CommonUtil.setResponseJSON(response, obj.toString());
    }

    /**
     * Writes I18N_CLEAR_CACHE_<NODE_NAME> = true for each secondary node. For example, a node
     * named node2 gets I18N_CLEAR_CACHE_node2, which getInitValues on that node reads.
     */
    private void setI18nClearCacheParam()
    {
        List<Map<String, Object>> details = ClusterUtil.getSecondaryNodeDetails();
        for (Map<String, Object> node : details)
        {
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE_" + node.get("NODE_NAME"), "true");
        }
    }

    public void getInitValues(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject initialValues = new JSONObject();
        JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
        int size = 0;
        int resultCount = 0;
        Long localeId = (Long) requestDetails.getLong("LOCALE_ID");
        String searchQuery = requestDetails.optString("SEARCH_QUERY", null);
        Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
        size = TranslationUtil.getModifiedCount(locale);
        // resultCount is the global length of the last search, and is given only when this locale
        // and query pair is cached. Otherwise it stays 0.
        if (TranslationHandler.resultMapping.containsKey(localeId) && TranslationHandler.resultMapping.get(localeId).containsKey(searchQuery))
        {
            resultCount = TranslationHandler.resultLength;
        }
        try
        {
            initialValues.put("resultCount", resultCount);
            initialValues.put("modifiedCount", size);
            Boolean cache = false;
            String i18nClearCache = null;
            // A secondary node in a cluster reads its own per-node key. The primary node, or a
            // server without clustering, reads the plain key.
            if (ClusterUtil.isClusteringEnabled() && !ClusterUtil.isPrimaryNode())
            {
                i18nClearCache = CommonUtil.getProductParamValue("I18N_CLEAR_CACHE_" + ClusterUtil.getCurrNodeName());
            }
            else
            {
                i18nClearCache = CommonUtil.getProductParamValue("I18N_CLEAR_CACHE");
            }
            // Only whether the parameter exists counts, not its value, so even a stored "false"
            // reports a pending cache clear.
            if (i18nClearCache != null)
            {
                cache = true;
            }
            initialValues.put("i18nCache", cache);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, initialValues.toString());
    }

    public void getModifiedText(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
        JSONArray modifiedValue = new JSONArray();
        Long localeId = (Long) requestDetails.getLong("LOCALE_ID");
        Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
        try
        {
            // If loading fails, the empty array created above is sent instead.
            modifiedValue = TranslationUtil.loadCustomerExtResourceFile(locale);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        CommonUtil.setResponseJSON(response, modifiedValue.toString());
    }

    public void getParentText(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
        JSONObject obj = new JSONObject();
        String key = requestDetails.optString("KEY", null);
        Long localeId = (Long) requestDetails.getLong("LOCALE_ID");
        String bPath = requestDetails.optString("PATH", null);
        Locale locale = ResourceBundleMgr.getInstance().getLocale(localeId);
        String toBeReplaced = TranslationUtil.getParentValueIfExist(locale, key, bPath);
        // Callers always get the to_be_replaced field, as an empty string when there is no parent
        // value.
        if (toBeReplaced != null)
        {
            obj.put("to_be_replaced", toBeReplaced);
        }
        else
        {
            obj.put("to_be_replaced", "");
        }
        CommonUtil.setResponseJSON(response, obj.toString());
    }

    public void getParams(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        boolean isNoteEnabled = true;
        HttpSession session = request.getSession();
        ResourceBundleMgr rbMgr = ResourceBundleMgr.getInstance();
        // Any stored value turns the note off, including the false stored by disableNote, because
        // only its presence is tested.
        if (session.getAttribute("isNoteEnabled") != null)
        {
            isNoteEnabled = false;
        }
        JSONObject obj = new JSONObject();
        if (rtlLanguages == null)
        {
            rtlLanguages = ResourceBundleMgr.getRTLLanguages();
        }
        Locale locale = rbMgr.getServerLocale();
        Long selectedLanguage = rbMgr.getLocaleId(locale.toString());
        // Falls back when the server locale has no usable id (-1 or 0). For example, an unknown
        // locale giving -1 is replaced by the en_US id, and only a 0 from that second lookup
        // becomes 1.
        if (selectedLanguage == -1 || selectedLanguage == 0)
        {
            selectedLanguage = rbMgr.getLocaleId("en_US");
            if (selectedLanguage == 0)
            {
                selectedLanguage = (long) 1;
            }
        }
        obj.put("rtl", rtlLanguages);
        obj.put("SELECTED_LANGUAGE", selectedLanguage);
        obj.put("IS_NOTE_ENABLED", isNoteEnabled);
        CommonUtil.setResponseJSON(response, obj.toString());
    }

    /**
     * Marks the note as dismissed for this session only. No reply body is written.
     */
    public void disableNote(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HttpSession session = request.getSession();
        session.setAttribute("isNoteEnabled", false);
    }
}
