/*
 * Builds the JSON option tree that configures a log search page (help links, save and redirection
 * controls, table and row actions, tag modal, field selector and chart settings) and then fills in
 * per-user, localized and feature-dependent values. getDefaultValues assembles the structural
 * defaults once from service properties and caches them in a field. customiseInitialData fetches
 * that cached tree, adds resource bundle titles and feature flag states, and stores it under
 * OPTIONS in the caller's initial object. Because customiseInitialData edits the cached object in
 * place, its writes remain in the shared tree and are seen by every later call.
 */
package com.calvodex.itsf.common.search.implementations;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.search.adapters.LogSearchInitialDataAdapter;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search initial-data adapter whose defaults are built lazily and whose customisation step must
 * run after, and on top of, those defaults.
 */
public class SearchInitialDataCustomiseImpl implements LogSearchInitialDataAdapter{

    /**
     * Cached options tree, null until the first successful getDefaultValues call; the same
     * instance is then returned on every call and modified in place by customiseInitialData.
     */
    private JSONObject options = null;
    
    @Override
	public JSONObject getCustomComponentData(String renderTo) throws Exception {
		return null;
	}

    /**
     * Builds the tree only when the field is null; the local variable named options shadows the
     * field while building, and only the assignment at the end publishes it, so an exception
     * midway leaves the field null and the next call starts over. Service properties are read only
     * during this first build, so later property changes do not reach the cached tree.
     */
    @Override
    public JSONObject getDefaultValues() throws Exception {
        if(options == null) {
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
            JSONObject options = new JSONObject();
            
            JSONObject searchHelpLink = new JSONObject();
            searchHelpLink.put("helpIcon", "fw-inline-icon fw-icn-play");
            options.put("searchHelpLink", searchHelpLink);
            
            JSONObject searchCriteria = new JSONObject();
            JSONObject saveAs = new JSONObject();
            // Both flags are placeholders; customiseInitialData overwrites show and hideDelete
            // from feature flags on every call.
            saveAs.put("show", false);
            saveAs.put("hideDelete", true);
            searchCriteria.put("saveAs", saveAs);
            
            // Redirections exist only when this property is exactly "true"; the default "false" or
            // any other value omits the array. saveAsReport must stay at index 0 and saveAsAlert
            // at index 1, because customiseInitialData reads them by position.
            if("true".equals(ObjectFactory.getServiceProperty("ads.search.redirection.show", "false"))) {
                JSONArray redirections = new JSONArray();
                
                JSONObject saveAsReport = new JSONObject();
                saveAsReport.put("action", "saveAsReport");
                saveAsReport.put("show", false);
                redirections.put(saveAsReport);
                
                JSONObject saveAsAlert = new JSONObject();
                saveAsAlert.put("action", "saveAsAlert");
                saveAsAlert.put("show", false);
                redirections.put(saveAsAlert);
                
                searchCriteria.put("redirections", redirections);
            }
            
            options.put("searchCriteria", searchCriteria);
            
            // addCsrf defaults to true because the fallback passed is "true"; any explicit value
            // other than "true", such as "yes", turns it off.
            options.put("ajax", new JSONObject().put("addCsrf", Boolean.TRUE.toString().equals(ObjectFactory.getServiceProperty("ads.search.ajax.addCsrf", Boolean.TRUE.toString()))));
            
            JSONObject customOptions = new JSONObject();
            
            customOptions.put("devicePicker", ObjectFactory.getServiceProperty("ads.search.component.devicePicker", "group-element"));
            customOptions.put("datePicker", ObjectFactory.getServiceProperty("ads.search.component.datePicker", "basic-date-selector"));
            
            options.put("customOptions", customOptions);
            
            JSONObject table = new JSONObject();
            // Page-size choices parsed from a JSON literal, giving seven integers from 5 to 100.
            JSONArray rangeOptions = new JSONArray("[5,10,20,25,50,75,100]");
            table.put("rangeOptions", rangeOptions);
            
            JSONObject row = new JSONObject();
            
            // The actions array exists only when this property is "true", and each entry then
            // needs its own switch: a property for FieldExtraction and ATA,
            // SearchUtil.isTagEnabled for Tag. Each id set here must have a key in the title map
            // in customiseInitialData, which looks every id up.
            if("true".equals(ObjectFactory.getServiceProperty("ads.search.row.action", "false"))) { 
                JSONArray actions = new JSONArray();
                
                if("true".equals(ObjectFactory.getServiceProperty("ads.search.row.action.show_field_extraction", "false"))) {
                    JSONObject action = new JSONObject();
                    action.put("icon", "edit");
                    action.put("hide", false);
                    action.put("action", "openFieldExtract");
                    action.put("id", "FieldExtraction");
                    actions.put(action);
                }
                
                if(SearchUtil.isTagEnabled()) {
                    JSONObject action = new JSONObject();
                    action.put("icon", "tag");
                    action.put("hide", false);
                    action.put("action", "Tag");
                    action.put("id", "Tag");
                    actions.put(action);
                }
                
                if("true".equals(ObjectFactory.getServiceProperty("ads.search.row.action.show_ata", "false"))) {
                    JSONObject action = new JSONObject();
                    action.put("icon", "fw-icn-doc-search");
                    action.put("hide", Boolean.FALSE);
                    action.put("action", "openThreatAnalysis");
                    action.put("id", "ATA");
                    actions.put(action);
                }
                row.put("actions", actions);
            }
            // Row actions start hidden in the defaults; customiseInitialData sets this to false.
            row.put("hideRowActions", true);
            // Recorded separately from the Tag action, since that action is added only when the
            // row action property is also "true".
            row.put("tagFeatureEnabled", SearchUtil.isTagEnabled());  
            row.put("allowTagUpdate", false);
            row.put("MSG_FIELD", "message");
            row.put("RAWLOG_FIELD", "RAWLOG_NS");
            
            JSONObject highlight = new JSONObject();
            
            highlight.put("startTag", "<em class='searchNewHighLight'>");
            highlight.put("endTag", "</em>");
            
            row.put("highlight", highlight);
            
            // Read with no fallback, so the help entry is added only when the property is defined;
            // customiseInitialData reads it with optJSONObject and skips it when absent.
            String tableHelpCardURL = ObjectFactory.getServiceProperty("ads.search.table.help.link");
            
            if(tableHelpCardURL != null) {
                JSONObject tableHelp = new JSONObject();
                tableHelp.put("icon", "fw-inline-icon fw-icn-play");
                tableHelp.put("helpCardRedirection", tableHelpCardURL);
                table.put("help", tableHelp);
            }
            
            table.put("ROW", row);
            
            JSONObject tagModal = new JSONObject();
            
            String tagHelpCardURL = adsResourceBundle.getString("its.search.table.tag.help.link");
            
            // showHelpCard is true exactly when the bundle returns a non-null value for the key,
            // and the URL is stored only in that case.
            tagModal.put("showHelpCard", tagHelpCardURL != null);
            
            if(tagHelpCardURL != null) {
                tagModal.put("HELP_CARD_REDIRECTION", tagHelpCardURL);
            }
            
            options.put("TAG_MODAL", tagModal);
            
            options.put("TABLE_OPTIONS", table);
            
            JSONObject fieldSelectionOptions = new JSONObject();
            
            fieldSelectionOptions.put("ENABLED", SearchUtil.isSsEnabled());
            
            options.put("FIELDSELECTOR", fieldSelectionOptions);
            
            JSONObject chart = new JSONObject();
            JSONArray scaleList = new JSONArray();
            scaleList.put("linear").put("logarithmic");
            chart.put("scaleList", scaleList);
            JSONArray typeList = new JSONArray();
            typeList.put("area").put("column").put("line");
            chart.put("typeList", typeList);
            
            // Both chart switches default to false: only the literal property value "true" enables
            // them.
            chart.put("slowLoad", Boolean.TRUE.toString().equals(ObjectFactory.getServiceProperty("ads.search.graph.slowLoad", Boolean.FALSE.toString())));
            chart.put("enableChartClick", Boolean.TRUE.toString().equals(ObjectFactory.getServiceProperty("ads.search.graph.click", Boolean.FALSE.toString())));
            
            // Chart library configuration handed to the client; the tooltip and the y-axis title
            // are created empty here so customiseInitialData can write the localized count text
            // into them.
            JSONObject chartData = new JSONObject();
            chartData.put("credits", new JSONObject().put("enabled", false));
            
            JSONObject chartOptions = new JSONObject();
            
            chartOptions.put("height", "300px");
            chartOptions.put("spacingLeft", 0);
            chartOptions.put( "animation", true);
            chartOptions.put( "renderTo","ads-chart-view" );
            chartOptions.put( "plotBorderWidth",0);
            chartOptions.put( "plotShadow", false );
            chartOptions.put("type", "column");
            
            chartData.put( "chart", chartOptions );
            
            JSONObject title = new JSONObject(); 
            title.put("text", ",");
            title.put("align", "center");
            title.put("verticalAlign", "middle");
            title.put("style", "font-size:12px;");
            title.put( "y", 40 );
            chartData.put( "title", title );
            
            JSONObject plotOptions = new JSONObject();
            plotOptions.put("size", "100%");
            JSONObject pie = new JSONObject();
            
            JSONObject dataLabels = new JSONObject();
            dataLabels.put( "enabled", false );
            dataLabels.put( "distance", -50 );
            JSONObject dataLabelstyle = new JSONObject();
            dataLabelstyle.put("fontWeight", "bold");
            dataLabelstyle.put("color","white");
            dataLabels.put( "style", dataLabelstyle );
            pie.put( "dataLabels", dataLabels );
            pie.put( "showInLegend", true );
            pie.put( "startAngle", -90 );
            pie.put( "endAngle", 90 );
            JSONArray pieCenter = new JSONArray();
            pieCenter.put( "50%" ).put( "75%" );
            pie.put( "center", pieCenter );
            
            plotOptions.put("pie", pie);
            
            JSONObject series = new JSONObject();
            series.put("cursor", "pointer");
            series.put("color", "#7ebb49");
            series.put("maxPointWidth", 30);                        
            plotOptions.put("series", series);
            
            chartData.put("plotOptions", plotOptions);
            
            JSONObject xAxis = new JSONObject();
            xAxis.put( "type", "category" );
            
            JSONObject xAxislabels = new JSONObject();                
            xAxislabels.put( "rotation", -45 );
            xAxislabels.put( "style", new JSONObject().put( "fontSize", "11px"));
            xAxis.put( "labels", xAxislabels);
            
            chartData.put("xAxis", xAxis);
            
            // The y-axis is logarithmic with a minimum of 0 and whole-number ticks; its empty
            // title object is filled with the count label later.
            JSONObject yAxis = new JSONObject();
            yAxis.put( "allowDecimals", false);
            yAxis.put( "title", new JSONObject());
            yAxis.put( "min", 0 );
            yAxis.put( "type", "logarithmic" );
            chartData.put("yAxis", yAxis);
            chartData.put("legend", new JSONObject().put("enabled", true));
            chartData.put("tooltip", new JSONObject());
            
            chart.put("chartData", chartData);
            
            options.put("chart", chart);
            
            options.put("helpCard", new JSONObject().put("name", "its-search/help-card"));
            
            options.put("noDataCard", new JSONObject().put("name", "its-search/no-data-card"));
            
            // Publishes the finished tree to the cache only after every step above has succeeded.
            this.options = options;
        }
        
        // The local variable is out of scope here, so this returns the field, which is the cached
        // tree.
        return options;
    }

    /**
     * Requires initial to hold a CUSTOM_COMPONENTS object, otherwise getJSONObject throws
     * JSONException. It registers the criteria builder, takes the cached defaults, localizes
     * titles, applies feature flags, publishes the tree under OPTIONS and finally sets
     * ROWS_PER_PAGE when a product customization is found.
     */
    @Override
    public void customiseInitialData(JSONObject initial) throws Exception{
        FeatureAdapter featureAdapter = ObjectFactory.getInstance().getFeatureAdapter();
        
        JSONObject customComponents = initial.getJSONObject("CUSTOM_COMPONENTS");
        
        customComponents.put("customCriteriabuilder", "its-custom-criteria-builder");
        
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
        
        JSONObject options = getDefaultValues();
        
        String countText = adsResourceBundle.getString("ads.common.text.count");
        JSONObject chartData = options.getJSONObject("chart").getJSONObject("chartData");
        // The count label followed by a placeholder that prints the point's y value with zero
        // decimals; for a label "Count" and y of 12.0 the client shows "Count : <b>12</b>".
        chartData.getJSONObject("tooltip").put("pointFormat", countText + " : <b>{point.y:.0f}</b>");
        chartData.getJSONObject("yAxis").getJSONObject("title").put("text", countText);
        
        JSONObject searchHelpLink = options.getJSONObject("searchHelpLink");
        searchHelpLink.put("helpCardRedirection", adsResourceBundle.getString("its.search.help.link"));
        searchHelpLink.put("title", adsResourceBundle.getString("its.search.help.text"));
        
        JSONObject searchCriteria = options.getJSONObject("searchCriteria");
        
        JSONObject saveAs = searchCriteria.getJSONObject("saveAs");
        
        saveAs.put("show", featureAdapter.isEnabled("SEARCH_SHOW_saveAs"));
        
        saveAs.put("hideDelete", featureAdapter.isEnabled("SEARCH_HIDE_saveAs_delete"));
        
        // Re-reads the property that decided at build time whether redirections exist; positions 0
        // and 1 are the report and alert entries added there in that order.
        if("true".equals(ObjectFactory.getServiceProperty("ads.search.redirection.show", "false"))) {
            JSONArray redirections = searchCriteria.getJSONArray("redirections");
            JSONObject saveAsReport = redirections.getJSONObject(0);
            saveAsReport.put("title", adsResourceBundle.getString("search.link.save.report"));
            saveAsReport.put("show", featureAdapter.isEnabled("SEARCH_SHOW_redirection_saveAsReport"));
            JSONObject saveAsAlert = redirections.getJSONObject(1);
            saveAsAlert.put("title", adsResourceBundle.getString("search.link.save.alert"));
            saveAsAlert.put("show", featureAdapter.isEnabled("SEARCH_SHOW_redirection_saveAsAlert"));
        }
        
        // Example: with SEARCH_HIDE_topLeast_export enabled, showExport is false and
        // topAndLeast.hideExport is true; with it disabled, the reverse. Both keys are rewritten
        // on every call.
        boolean showExport = !(featureAdapter.isEnabled("SEARCH_HIDE_topLeast_export"));
        
        options.put("topAndLeast", new JSONObject().put("hideExport", !showExport));
        options.put("showExport", showExport);
        
        // INCIDENT carries two feature flags straight from the adapter, each under its own flag
        // name.
        options.put("INCIDENT", new JSONObject().put("ADD_TO_INCIDENT_OPTION", featureAdapter.isEnabled("ADD_TO_INCIDENT_OPTION")).put("CREATE_INCIDENT_ACCESS", featureAdapter.isEnabled("CREATE_INCIDENT_ACCESS")));
        
        JSONObject table = options.getJSONObject("TABLE_OPTIONS");
        
        // Null when the table help link property was undefined at build time, so the title is set
        // only when the help entry exists.
        JSONObject tableHelp = table.optJSONObject("help");
        
        if(tableHelp != null) {
            tableHelp.put("title", adsResourceBundle.getString("its.search.table.help.text"));
            tableHelp.put("hide", featureAdapter.isEnabled("SEARCH_HIDE_ROW_ACTION_FieldExtraction"));
        }
        
        JSONObject row = table.getJSONObject("ROW");
        
        // Null when row actions were disabled at build time, in which case the loop below is
        // skipped.
        JSONArray actions = row.optJSONArray("actions");
        
        // row action id -> resource bundle key of its title
        Map<String, String> map = new HashMap<String, String>();
        
        // These three ids are the only ones getDefaultValues can add, so every lookup in the loop
        // below finds a bundle key.
        map.put("FieldExtraction", "its.clp.createAdditionalFields");
        map.put("Tag", "ads.settings.tags.assign_tags");
        map.put("ATA", "ads.advanced_threat_analytics");
        
        if(actions != null) {
            // Collects the same action objects in their original order, then replaces the array on
            // the row.
            JSONArray updatedActions = new JSONArray();
            
            for(int i = 0 ; i < actions.length() ; i++) {
                JSONObject action = actions.getJSONObject(i);
                
                String id = action.getString("id");
                
                action.put("title", adsResourceBundle.getString(map.get(id)));
                
                // ATA visibility comes from the current user's permission for INCIDENT_WORKBENCH
                // rather than a feature flag; it is hidden when that action is not valid for the
                // user.
                if(id.equals("ATA")) {
                    action.put("hide", !UserAccessResource.getUserAccessResource(UserHandler.getUserId()).isValidAction("INCIDENT_WORKBENCH"));
                }
                else {
                    // Other ids use a flag name built from the id, for example Tag checks
                    // "SEARCH_HIDE_ROW_ACTION_Tag" and FieldExtraction checks
                    // "SEARCH_HIDE_ROW_ACTION_FieldExtraction".
                    action.put("hide", featureAdapter.isEnabled("SEARCH_HIDE_ROW_ACTION_"+id));
                }
                updatedActions.put(action);
            }
            row.put("actions", updatedActions);
        }
        
        // Unhides the row action area whether or not any actions were built; tag editing is then
        // allowed only when its feature flag is enabled.
        row.put("hideRowActions", false);
        row.put("allowTagUpdate", featureAdapter.isEnabled("SEARCH_ALLOW_tag_update"));
        
        // Stores the cached instance itself, so the caller's initial object and this class's field
        // refer to the same tree.
        initial.put("OPTIONS", options);
        
        // Looked up by name and cast; when no implementation is registered the lookup gives null
        // and ROWS_PER_PAGE is left untouched.
        SearchCustomizationAdapter searchCustomizationAdapter = (SearchCustomizationAdapter)ObjectFactory.getInstance().getImpl("SEARCH_PRODUCT_CUSTOMIZATION_IMPL");
        
        if(searchCustomizationAdapter != null) {
            initial.put("ROWS_PER_PAGE", searchCustomizationAdapter.getRowsPerPage());
        }
    }
}
