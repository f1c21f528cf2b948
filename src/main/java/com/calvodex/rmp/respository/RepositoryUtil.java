/*
 * Reads storage repositories and their Elasticsearch nodes from the database; toJSON turns each
 * repository row into JSON, and the other readers build on that. getRepositoryRoot picks a
 * repository's folder. For Elasticsearch storage it follows getMetaRepositoryDetails to the node
 * and asks OnPremStorageUtil for the node's service data path; otherwise it uses REPOSITORY_PATH.
 * Both routes pass through resolvePath. deleteBackupData removes data under that root, and
 * addConfigXML rewrites the storage configuration file under a class-wide lock.
 */
package com.calvodex.rmp.respository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The storage repositories (RMPStorageRepository) that backups are written to. A repository is
 * a folder (REPOSITORY_PATH) or, with IS_ES_STORAGE, the data paths of an Elasticsearch node
 * (RMPESNodesDetails, RMPESDataPaths); META_REPOSITORY_ID names the repository of the node that
 * holds a repository's indices.
 */
public class RepositoryUtil {

    static final String TABLE = "RMPStorageRepository";
    static final String NODES = "RMPESNodesDetails";

    private static Row getRow(Long repositoryId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL));
        // Returns the first row if several match, and null when none do.
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE);
    }

    private static JSONObject toJSON(Row row) {
        JSONObject details = new JSONObject();
        details.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
        details.put("REPOSITORY_NAME", row.get("REPOSITORY_NAME"));
        details.put("REPOSITORY_TYPE", row.get("REPOSITORY_TYPE"));
        // putOpt drops null columns, so REPOSITORY_PATH, FREE_SPACE, CAPACITY and BACKUP_SIZE may
        // be absent. Without REPOSITORY_PATH, getString in getRepositoryRoot throws.
        details.putOpt("REPOSITORY_PATH", row.get("REPOSITORY_PATH"));
        // A null or non-Boolean value becomes false, so both flags are always present.
        details.put("IS_DELETED", Boolean.TRUE.equals(row.get("IS_DELETED")));
        details.put("IS_ES_STORAGE", Boolean.TRUE.equals(row.get("IS_ES_STORAGE")));
        // A repository without META_REPOSITORY_ID counts as its own meta repository, so the key is
        // always present and getLong on it in getMetaRepositoryDetails does not fail for a missing
        // key.
        details.put("META_REPOSITORY_ID", row.get("META_REPOSITORY_ID") != null ? row.get("META_REPOSITORY_ID") : row.get("REPOSITORY_ID"));
        details.putOpt("FREE_SPACE", row.get("FREE_SPACE"));
        details.putOpt("CAPACITY", row.get("CAPACITY"));
        details.putOpt("BACKUP_SIZE", row.get("BACKUP_SIZE"));
        return details;
    }

    /**
     * The repository's columns; null when there is no such repository.
     */
    public static JSONObject getRepositoryDetails(Long repositoryId) throws Exception {
        Row row = getRow(repositoryId);
        return row == null ? null : toJSON(row);
    }

    /**
     * The node that holds the repository's indices: REPOSITORY_ID and REPOSITORY_NAME of its
     * repository, IS_DELETED, NODE_ID, NODE_NAME, HOST_NAME, IP, TCP_PORT, STATUS, STATUS_MSG.
     */
    public static JSONObject getMetaRepositoryDetails(Long repositoryId) throws Exception {
        JSONObject repository = getRepositoryDetails(repositoryId);
        if (repository == null) {
            throw new Exception("No repository " + repositoryId);
        }
        long metaId = repository.getLong("META_REPOSITORY_ID");
        // Compares a long with a Long by unboxing, so equal ids reuse the details already read. A
        // different meta id that has no row leaves meta null, and the next line throws
        // NullPointerException.
        JSONObject meta = metaId == repositoryId ? repository : getRepositoryDetails(metaId);
        JSONObject details = new JSONObject();
        details.put("REPOSITORY_ID", metaId);
        details.put("REPOSITORY_NAME", meta.get("REPOSITORY_NAME"));
        details.put("IS_DELETED", meta.getBoolean("IS_DELETED"));
        // Only the first node row of the meta repository is used. Without a node row, no NODE_*
        // keys are added, which makes getNodeName and getRepositoryRoot throw.
        DataObject nodes = CommonUtil.getPersistence().get(NODES, new Criteria(Column.getColumn(NODES, "REPOSITORY_ID"), metaId, QueryConstants.EQUAL));
        if (!nodes.isEmpty()) {
            Row node = nodes.getFirstRow(NODES);
            details.put("NODE_ID", node.get("UNIQUE_ID"));
            details.put("NODE_NAME", node.get("NODE_NAME"));
            details.putOpt("HOST_NAME", node.get("HOST_NAME"));
            details.putOpt("IP", node.get("IP"));
            details.putOpt("TCP_PORT", node.get("TCP_PORT"));
            details.putOpt("STATUS", node.get("STATUS"));
            details.putOpt("STATUS_MSG", node.get("STATUS_MSG"));
        }
        return details;
    }

    /**
     * The name of the node holding the repository's indices; throws when it has none.
     */
    public static String getNodeName(Long repositoryId) throws Exception {
        JSONObject details = getMetaRepositoryDetails(repositoryId);
        // The has check is needed because getMetaRepositoryDetails leaves NODE_NAME out when the
        // meta repository has no node row.
        if (!details.has("NODE_NAME")) {
            throw new Exception("No Elasticsearch node for repository " + repositoryId);
        }
        return details.getString("NODE_NAME");
    }

    /**
     * {"REPOSITORIES": [...]}; deleted ones only with params includeDeleted.
     */
    public static JSONObject getAllRepositories(JSONObject params) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addSelectColumn(Column.getColumn(TABLE, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "REPOSITORY_ID"), true));
        if (!params.optBoolean("includeDeleted", false)) {
            // Without includeDeleted, rows whose IS_DELETED is true are excluded; the result stays
            // in ascending REPOSITORY_ID order either way.
            query.setCriteria(new Criteria(Column.getColumn(TABLE, "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
        }
        JSONArray repositories = new JSONArray();
        for (Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows(TABLE); rows.hasNext();) {
            repositories.put(toJSON((Row) rows.next()));
        }
        return new JSONObject().put("REPOSITORIES", repositories);
    }

    /**
     * The folder where the repository's data lives: its path, or the service data path of its node.
     */
    public static File getRepositoryRoot(Long repositoryId) throws Exception {
        JSONObject repository = getRepositoryDetails(repositoryId);
        if (repository == null) {
            throw new Exception("No repository " + repositoryId);
        }
        if (repository.getBoolean("IS_ES_STORAGE")) {
            JSONObject node = getMetaRepositoryDetails(repositoryId);
            // getLong on NODE_ID throws when the repository's node is missing, and
            // getServicePathDetails throws when the node has no service path.
            return resolvePath(OnPremStorageUtil.getServicePathDetails(node.getLong("NODE_ID")).getString("DATA_PATH"));
        }
        return resolvePath(repository.getString("REPOSITORY_PATH"));
    }

    /**
     * A stored path; a relative one counts from the server's bin folder.
     */
    public static File resolvePath(String path) {
        File file = new File(path);
        // An absolute path is returned unchanged and not normalized. A relative one such as
        // "../Backup" becomes RMP_ROOT_DIR/Backup once the bin folder and ".." are normalized
        // away.
        return file.isAbsolute() ? file : new File(new File(RmpPaths.RMP_ROOT_DIR, "bin"), path).toPath().normalize().toFile();
    }

    /**
     * Deletes a file or folder below the repository's root. {"status": true} or false with
     * "message".
     */
    public static JSONObject deleteBackupData(Long repositoryId, String relativePath) {
        JSONObject response = new JSONObject();
        try {
            File root = getRepositoryRoot(repositoryId);
            // Canonical forms resolve ".." and links before the prefix test, so "../other"
            // resolves outside the root and is refused.
            File target = new File(root, relativePath).getCanonicalFile();
            if (!target.toPath().startsWith(root.getCanonicalFile().toPath())) {
                throw new Exception("Path outside the repository: " + relativePath);
            }
            // A target that does not exist still counts as success.
            if (target.exists()) {
                // forceDelete removes a folder with all of its contents.
                FileUtils.forceDelete(target);
            }
            response.put("status", true);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in RepositoryUtil.deleteBackupData: " + LogWriter.getStackTrace(e));
            // Every failure, including a path outside the root, is logged and returned as status
            // false instead of being thrown.
            response.put("status", false).put("message", String.valueOf(e.getMessage()));
        }
        return response;
    }

    /**
     * Adds or replaces (by ID) the repository's entry in the storage configuration file
     * (conf/BackupStorage/StorageConfig.xml), which records where each repository's data paths
     * are.
     */
    public static synchronized void addConfigXML(JSONObject attributes) throws Exception {
        File file = new File(RmpPaths.STORAGE_CONFIG_XML);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are turned off before the existing file is
        // parsed.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document;
        if (file.isFile()) {
            document = builder.parse(file);
        } else {
            document = builder.newDocument();
            document.appendChild(document.createElement("Repositories"));
        }
        Element root = document.getDocumentElement();
        NodeList entries = root.getElementsByTagName("Repository");
        // Walks backwards because getElementsByTagName returns a live list; removing entries while
        // walking forward would skip the entry after each removal.
        for (int i = entries.getLength() - 1; i >= 0; i--) {
            Element entry = (Element) entries.item(i);
            // IDs are compared as strings, so 5 and "5" match. attributes.get throws JSONException
            // when attributes has no ID.
            if (entry.getAttribute("ID").equals(String.valueOf(attributes.get("ID")))) {
                root.removeChild(entry);
            }
        }
        Element entry = document.createElement("Repository");
        // Every key becomes an attribute holding the value's string form, and a nested JSON value
        // is written as its text.
        for (String key : attributes.keySet()) {
            entry.setAttribute(key, String.valueOf(attributes.get(key)));
        }
        root.appendChild(entry);
        // The result of mkdirs is not checked; a parent that cannot be created shows up as a
        // failure in transform.
        file.getParentFile().mkdirs();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The whole document is written back. The synchronized method keeps concurrent calls in
        // this JVM from interleaving their read, modify and write.
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }
}
