/*
 * Builds child node lists for a jsTree browser that walks from an All root to configured domains
 * and workgroups, then to servers, their drive-level entries and the contents of each directory.
 * getChildNodes chooses a level from the key the request carries, checked in the order
 * FILE_SERVER_ID, NODE_INDEX, SOURCE_ID, then isSourcesRootNode. Domains and servers come from
 * DspSources and DspFileAnalysisServerConfig queries, and file rows come from the server's
 * FILE_TREE_1 report view. Each node's data holds the very keys getChildNodes branches on.
 */
package com.calvodex.dsp.fileanalysis.objects.tree;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.constants.FileAnalysisConstants;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAnalysisJSTree {

    /**
     * Built lazily with double-checked locking in getInstance; volatile makes the finished
     * instance visible to every thread.
     */
    private static volatile FileAnalysisJSTree instance = null;

    private static final Logger LOGGER = Logger.getLogger(FileAnalysisJSTree.class.getName());

    /**
     * Built once and reused by every domain query; the workgroup criteria below differ only in the
     * source type.
     */
    private final Criteria domainSourcesCriteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"),DspSourceConstants.SourceType.DOMAIN,0);

    private final Criteria workGroupSourcesCriteria = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"),DspSourceConstants.SourceType.WORKGROUP,0);

    /**
     * Resolved once when the singleton is constructed, and used for every report view lookup in
     * getChildNodes.
     */
    private final Long treeReportViewID = DBObjectUtil.getUVHValues("DspReportViews","DspReportViews:REPORT_VIEW_ID:FILE_TREE_1");

    public static FileAnalysisJSTree getInstance()
    {
        if(instance == null)
        {
            synchronized (FileAnalysisJSTree.class)
            {
                if(instance == null)
                {
                    instance = new FileAnalysisJSTree();
                }
            }
        }
        return instance;
    }

    public JSONArray getChildNodes(JSONObject requestDataObjectJSON)
    {
        JSONArray responseList = new JSONArray();
        // A server node's data has FILE_SERVER_ID but no NODE_INDEX, so the criteria ask for
        // NODE_INDEX "5". A request holding both keys still lands here and gets PARENT_ID criteria
        // instead.
        if(requestDataObjectJSON.has("FILE_SERVER_ID")) {
            try {
                Long serverId = requestDataObjectJSON.getLong("FILE_SERVER_ID");
                AnalysisReportView fileSystemTreeView = AnalysisReportViewManager.getInstance().getReportView(treeReportViewID, serverId);
                JSONObject criteriaJSON = constructChildFileCriteria(requestDataObjectJSON);
                JSONObject fileSystemTreeViewResult = fileSystemTreeView.getViewDataAsRawFormat(criteriaJSON, ReportViewConstants.ReturnType.TABLE_VIEW);
                responseList = fileSystemTreeViewResult.getJSONArray("reportList");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Couldn't fetch drive list in server", e);
            }
        }
        else if(requestDataObjectJSON.has("NODE_INDEX")) {
            try {
                // Directory nodes are read with SERVER_ID, not FILE_SERVER_ID; a missing key or
                // DRIVE_LETTER throws JSONException, which is caught below and leaves the list
                // empty.
                Long serverId = requestDataObjectJSON.getLong("SERVER_ID");
                AnalysisReportView fileSystemTreeView = AnalysisReportViewManager.getInstance().getReportView(treeReportViewID, serverId);
                JSONObject criteriaJSON = constructChildFileCriteria(requestDataObjectJSON);
                JSONObject fileSystemTreeViewResult = fileSystemTreeView.getViewDataAsRawFormat(criteriaJSON, ReportViewConstants.ReturnType.TABLE_VIEW);
                responseList = fileSystemTreeViewResult.getJSONArray("reportList");

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Couldn't fetch child nodes of the directory", e);
            }
        }else if (requestDataObjectJSON.has("SOURCE_ID")){
            // Reached from a domain node, whose data carries SOURCE_ID and no FILE_SERVER_ID or
            // NODE_INDEX.
            responseList=getServerList(requestDataObjectJSON);

        }else if(requestDataObjectJSON.has("isSourcesRootNode")&&requestDataObjectJSON.getBoolean("isSourcesRootNode")) {
            // Taken only when the flag is true; a false flag falls to the else branch.
            responseList=getConfiguredDomainsAndWorkgroups();
        }
        else{
            // A single empty object has none of the keys convertChildNodeToJsTreeNode tests, so it
            // becomes the All root node.
            responseList = new JSONArray().put(new JSONObject());
        }
        return convertChildListToJsTreeNodes(responseList);
    }

    /**
     * Gets all the Domains and Workgroups configured
     * @return a JSONArray of the Configured Domains and Workgroups
     */

    private JSONArray getConfiguredDomainsAndWorkgroups(){
        ArrayList<JSONObject> configuredDomainsAndWorkgroups= getFileAnalysisConfiguredDomains();
        // Domains come first, then workgroup servers. Workgroup entries carry FILE_SERVER_ID, so
        // they render as server nodes directly, with no source level between them and the root.
        configuredDomainsAndWorkgroups.addAll(getFileAnalysisConfiguredWorkgroups());
        return new JSONArray(configuredDomainsAndWorkgroups);
    }

    /**
     * Gets all the Domains configured in File Analysis
     * @return a list of all configured domains
     */
    private ArrayList<JSONObject> getFileAnalysisConfiguredDomains() {
        ArrayList<JSONObject> returnList = new ArrayList<>();
        try {
            SelectQuery domainSourcesSelectQuery = new SelectQueryImpl(Table.getTable("DspSources"));
            domainSourcesSelectQuery.addSelectColumn(Column.getColumn(null,"*"));
            Join configuredFANServersJoin=new Join("DspSources","DspFileAnalysisServerConfig",new String[]{"SOURCE_ID"},new String[]{"SOURCE_ID"},2);
            domainSourcesSelectQuery.addJoin(configuredFANServersJoin);
            domainSourcesSelectQuery.setCriteria(domainSourcesCriteria);
            DataObject dataObject= CommonUtil.getPersistence().get(domainSourcesSelectQuery);
            Iterator<?> sourcesRowsIterator = dataObject.getRows("DspSources");
            HashSet<Long> sourceIDSet=new HashSet<>();
            while (sourcesRowsIterator.hasNext()) {
                Row sourceRow = (Row) sourcesRowsIterator.next();
                // Guards against the same SOURCE_ID coming back more than once; for example two
                // rows with source 7 give one domain entry.
                if(!sourceIDSet.contains(sourceRow.getLong("SOURCE_ID"))) {
                    HashMap<String, Object> sourceDetails = new HashMap<>();
                    sourceDetails.put("SOURCE_ID", sourceRow.getLong("SOURCE_ID"));
                    sourceDetails.put("SOURCE_NAME", sourceRow.getString("SOURCE_NAME"));
                    sourceDetails.put("SOURCE_TYPE_ID", sourceRow.getLong("SOURCE_TYPE_ID"));
                    sourceIDSet.add(sourceRow.getLong("SOURCE_ID"));
                    returnList.add(new JSONObject(sourceDetails));
                }
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE,"Couldn't get all configured domains",ex);
        }
        return returnList;
    }

    /**
     * Gets all the Workgroups configured in File Analysis
     * @return the list of all configured Workgroups
     */
    private ArrayList<JSONObject> getFileAnalysisConfiguredWorkgroups(){
        ArrayList<JSONObject> returnList = new ArrayList<>();
        try{
            SelectQuery workGroupServersSelectQuery=new SelectQueryImpl(Table.getTable("DspFileAnalysisServerConfig"));
            workGroupServersSelectQuery.addSelectColumn(Column.getColumn(null,"*"));
            Join configuredFANServersJoin=new Join("DspFileAnalysisServerConfig","DspSources",new String[]{"SOURCE_ID"},new String[]{"SOURCE_ID"},2);
            workGroupServersSelectQuery.setCriteria(workGroupSourcesCriteria);
            workGroupServersSelectQuery.addJoin(configuredFANServersJoin);
            DataObject dataObject = CommonUtil.getPersistence().get(workGroupServersSelectQuery);
            Iterator<?> serverRowsIterator = dataObject.getRows("DspFileAnalysisServerConfig");
            while(serverRowsIterator.hasNext()){
                Row workgroupServerRow=(Row) serverRowsIterator.next();
                HashMap<String, Object> serverDetails=new HashMap<>();
                // Entries keep FILE_SERVER_ID and SOURCE_ID but no SOURCE_NAME; the FILE_SERVER_ID
                // makes each one a server node.
                serverDetails.put("FILE_SERVER_ID",workgroupServerRow.get("FILE_SERVER_ID"));
                serverDetails.put("SERVER_NAME",workgroupServerRow.get("SERVER_NAME"));
                serverDetails.put("SOURCE_ID",workgroupServerRow.get("SOURCE_ID"));
                returnList.add(new JSONObject(serverDetails));
            }

        }catch (Exception ex){
            LOGGER.log(Level.SEVERE,"Couldn't get all configured workgroups",ex);
        }
        return returnList;
    }

    /**
     *
     * @param clientInput use @SOURCE_ID as request Param
     * @return list of servers by sending a clientinput having SOURCE ID
     */

    private JSONArray getServerList(JSONObject clientInput){
        JSONArray serverList=new JSONArray();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DspFileAnalysisServerConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // The SOURCE_ID value is passed on exactly as it arrived in the request, with no type
            // conversion.
            Criteria customCriteria = new Criteria(Column.getColumn("DspFileAnalysisServerConfig","SOURCE_ID"),clientInput.get("SOURCE_ID"),0);
            Join join=new Join("DspFileAnalysisServerConfig","DspSources",new String[]{"SOURCE_ID"},new String[]{"SOURCE_ID"},2);
            sq.setCriteria(customCriteria);
            sq.addJoin(join);
            DataObject dataObject = Objects.requireNonNull(CommonUtil.getPersistence()).get(sq);
            Iterator<?> iterator = dataObject.getRows("DspFileAnalysisServerConfig");
            while (iterator.hasNext() ) {
                Row dspFileAnalysisServerConfigRow = (Row) iterator.next();
                HashMap<String, Object> serverDetails = new HashMap<>();
                serverDetails.put("FILE_SERVER_ID", dspFileAnalysisServerConfigRow.get("FILE_SERVER_ID"));
                serverDetails.put("SERVER_NAME", dspFileAnalysisServerConfigRow.get("SERVER_NAME"));
                serverDetails.put("SOURCE_ID", dspFileAnalysisServerConfigRow.get("SOURCE_ID"));
                serverList.put(new JSONObject(serverDetails));
            }
        }catch (Exception ex){
            // A failure is printed rather than logged, and whatever servers were added before it
            // are returned.
            ex.printStackTrace();
        }
        return serverList;

    }

    private JSONArray convertChildListToJsTreeNodes(JSONArray nodeList)
    {
        JSONArray jsTreeChildNodeList = new JSONArray();
        try {
            // The try wraps the whole loop, so one bad entry ends the conversion, while nodes
            // already converted are still returned.
            for(int i=0; i< nodeList.length(); i++)
            {
                JSONObject jsTreeNode = convertChildNodeToJsTreeNode(nodeList.getJSONObject(i));
                // A null result marks a skipped NTFS system file entry.
                if(jsTreeNode != null) {
                    jsTreeChildNodeList.put(jsTreeNode);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Couldn't convert child nodes to JSTree elements.", e);
        }
        return jsTreeChildNodeList;
    }

    private JSONObject convertChildNodeToJsTreeNode(JSONObject childNodeJSON) throws JSONException
    {
        JSONObject jsTreeNodeJSON = new JSONObject();
        // The order of tests matters. File rows are checked first, and server entries carry both
        // FILE_SERVER_ID and SOURCE_ID, so the FILE_SERVER_ID test must come before the SOURCE_ID
        // test or servers would render as domains.
        if(childNodeJSON.has("NODE_INDEX")) {
            if(FileAnalysisConstants.NTFS_SYSTEM_FILE_INDICES_SET.contains(childNodeJSON.getInt("NODE_INDEX")))
            {
                return null;
            }
            else if(childNodeJSON.getInt("NODE_INDEX")==5) {
                jsTreeNodeJSON.put("text", childNodeJSON.get("LOCAL_PATH"));
            }
            else
                {
                    jsTreeNodeJSON.put("text", childNodeJSON.get("FILE_FOLDER_NAME"));
                }

            // org.json's getBoolean accepts a Boolean or the strings "true" and "false"; any other
            // value throws and ends the whole list's conversion.
            if(childNodeJSON.getBoolean("IS_DIRECTORY")) {
                jsTreeNodeJSON.put("icon", "jstree-icon jstree-icn-folder ");
                // In jsTree, children set to true marks a node that can be expanded, with its
                // children loaded later.
                jsTreeNodeJSON.put("children", true);
            } else {
                jsTreeNodeJSON.put("icon", "jstree-icon jstree-icn-file ");
                jsTreeNodeJSON.put("children", false);
            }
            // The row's own object becomes data, after its types are converted in place.
            jsTreeNodeJSON.put("data", convertFileFolderParamTypes(childNodeJSON));
        }
        else if(childNodeJSON.has("FILE_SERVER_ID")){
                jsTreeNodeJSON.put("text",childNodeJSON.get("SERVER_NAME"));
                jsTreeNodeJSON.put("icon", "jstree-icon jstree-icn-server ");
                jsTreeNodeJSON.put("children", true);
                jsTreeNodeJSON.put("data",childNodeJSON);

        }
        else if(childNodeJSON.has("SOURCE_ID"))
        {
            jsTreeNodeJSON.put("text", childNodeJSON.get("SOURCE_NAME"));
            jsTreeNodeJSON.put("icon", "jstree-icon jstree-icn-dc ");
            // The expand flag is added to the source object itself, which then becomes the node's
            // data.
            childNodeJSON.put("expand",true);
            jsTreeNodeJSON.put("children", true);
            jsTreeNodeJSON.put("data", childNodeJSON);
        }
        else {
            jsTreeNodeJSON.put("text", "All");
            jsTreeNodeJSON.put("icon", "jstree-icon jstree-noicon ");
            jsTreeNodeJSON.put("children", true);
            JSONObject sourcesRootNodeDataField=new JSONObject();
            // This flag is what routes a request made with this data to
            // getConfiguredDomainsAndWorkgroups.
            sourcesRootNodeDataField.put("isSourcesRootNode",true);
            sourcesRootNodeDataField.put("expand",true);
            jsTreeNodeJSON.put("data",sourcesRootNodeDataField);
        }
        return jsTreeNodeJSON;
    }

    private JSONObject convertFileFolderParamTypes(JSONObject node) throws JSONException
    {
        if(node.has("SERVER_ID")) {
            // Changes the node in place; for example the string "42" becomes the Long 42, and a
            // value that is not numeric throws NumberFormatException.
            node.put("SERVER_ID", Long.parseLong(node.get("SERVER_ID").toString()));
        }
        if(node.has("IS_DIRECTORY")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // becomes false.
            node.put("IS_DIRECTORY", Boolean.parseBoolean(node.get("IS_DIRECTORY").toString()));
        }
        if(node.has("NODE_INDEX")) {
            node.put("NODE_INDEX", Long.parseLong(node.get("NODE_INDEX").toString()));
        }
        return node;
    }

    private JSONObject constructChildFileCriteria(JSONObject inputJSON) throws JSONException {
        JSONObject criteriaJSON = new JSONObject();
        if(inputJSON.has("NODE_INDEX")) {
            // Asks for the rows whose PARENT_ID equals the expanded node's NODE_INDEX. The drive
            // letter is passed under the literal key ${DRIVE_LETTER}, and a missing DRIVE_LETTER
            // throws JSONException.
            criteriaJSON.put("PARENT_ID", inputJSON.get("NODE_INDEX"));
            criteriaJSON.put("${DRIVE_LETTER}", inputJSON.get("DRIVE_LETTER"));
        } else {
            // Passed as the string "5", the same index that convertChildNodeToJsTreeNode labels by
            // LOCAL_PATH.
            criteriaJSON.put("NODE_INDEX", "5");
        }
        return criteriaJSON;
    }
}
