package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreCollectionManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;

import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One configured Office 365 or Exchange organization while the server runs: the lock held while
 * its mailboxes are enumerated, the lock of the group link enumeration, and its connection to the
 * cloud service's Graph API (an application token of the account's app registration).
 */
public class O365Account {

    /** Held while the account's mailboxes are being enumerated. */
    public final ReentrantLock lock = new ReentrantLock();

    /** Held while the account's group owners and members are being enumerated. */
    public final ReentrantLock groupLinkEnumeratorLock = new ReentrantLock();
    private final long accountId;
    private volatile RecipientEnumerator recipientEnumerator;
    private String accessToken;
    private long tokenExpiry;

    public O365Account(Long accountId) {
        this.accountId = accountId;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public void lockCheck() {
        this.lock.lock();
    }

    public void lockRelease() {
        if (this.lock.isHeldByCurrentThread()) {
            this.lock.unlock();
        }
    }

    public void grLinkEnumLockCheck() {
        this.groupLinkEnumeratorLock.lock();
    }

    public void grLinkLockRelease() {
        if (this.groupLinkEnumeratorLock.isHeldByCurrentThread()) {
            this.groupLinkEnumeratorLock.unlock();
        }
    }

    /**
     * The enumeration running or last run for the account; null before the first.
     */
    public RecipientEnumerator getRecipientEnumerator() {
        return this.recipientEnumerator;
    }

    void setRecipientEnumerator(RecipientEnumerator recipientEnumerator) {
        this.recipientEnumerator = recipientEnumerator;
    }

    /**
     * Stops the backups of the account's schedules that are running.
     */
    public void stopRunningBackups() {
        BackupCollectionManager.getCollectionManager().stopBackupsOfAccount(this.accountId);
    }

    /**
     * Stops the account's restores (restoreId -1 for all of them) and marks the running ones
     * interrupted with the reason.
     */
    public void stopAllRestores(int restoreId, String reason, boolean accountDeleted) {
        RestoreCollectionManager.getCollectionManager().stopRestoresOfAccount(this.accountId, restoreId);
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPO365RestoreOperation");
            Criteria criteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), new Integer[] {O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN));
            if (restoreId != -1) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"), (long) restoreId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.setUpdateColumn("STATUS", O365Constants.INTERRUPTED);
            query.setUpdateColumn("ERROR_MESSAGE", reason);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in O365Account.stopAllRestores: " + LogWriter.getStackTrace(e));
        }
    }

    private Row getAccountRow() throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("RMPO365AccountConfiguration",
                new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            throw new Exception("No account " + this.accountId);
        }
        return dataObject.getFirstRow("RMPO365AccountConfiguration");
    }

    public Environment getEnvironment() throws Exception {
        Object environment = getAccountRow().get("AZURE_ENVIRONMENT");
        return Environment.getEnvironmentName(Environment.getEnvNamefromId(environment == null ? 1 : ((Number) environment).intValue()));
    }

    /**
     * A Graph token of the account's app registration (CLIENT_ID, CLIENT_SECRET), kept until
     * shortly before it expires. Throws with the sign-in service's message when none is given.
     */
    public synchronized String getAccessToken() throws Exception {
        if (this.accessToken != null && System.currentTimeMillis() < this.tokenExpiry) {
            return this.accessToken;
        }
        Row row = getAccountRow();
        if (row.get("CLIENT_ID") == null || row.get("CLIENT_SECRET") == null) {
            throw new Exception("rmp.o365.configuration.app_not_configured");
        }
        Environment environment = getEnvironment();
        JSONObject token = TokenVendor.getAppToken(row.get("O365_ACCOUNT").toString(), row.get("CLIENT_ID").toString(),
                row.get("CLIENT_SECRET").toString(), environment.msGraph(), environment.name());
        if (!token.has("access_token")) {
            throw new Exception(token.optString("ERROR_MSG", "rmp.o365.configuration.authentication_failed"));
        }
        this.accessToken = token.getString("access_token");
        this.tokenExpiry = System.currentTimeMillis() + (token.optLong("expires_in", 3600) - 300) * 1000L;
        return this.accessToken;
    }

    /**
     * A Graph request; relativeOrAbsoluteUrl is either a full address (a next page link) or a
     * path below the version, e.g. "v1.0/users". Throws on any status but 2xx.
     */
    public JSONObject graph(String method, String relativeOrAbsoluteUrl, JSONObject body) throws Exception {
        String url = relativeOrAbsoluteUrl.startsWith("http") ? relativeOrAbsoluteUrl : getEnvironment().msGraph() + relativeOrAbsoluteUrl;
        HttpResponse response = RequestHandler.makeRequest(url, getAccessToken(), method, body == null ? null : body.toString(), null, null);
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 != 2) {
            String message = text;
            try {
                message = new JSONObject(text).getJSONObject("error").optString("message", text);
            } catch (Exception e) {
                // not a Graph error body
            }
            throw new Exception("HTTP " + status + ": " + message);
        }
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * The raw content of a Graph resource, e.g. a message's MIME text ("$value").
     */
    public byte[] graphContent(String relativeUrl) throws Exception {
        HttpResponse response = RequestHandler.makeRequest(getEnvironment().msGraph() + relativeUrl, getAccessToken(), "GET", null, null, null);
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 != 2) {
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            throw new Exception("HTTP " + status + ": " + text);
        }
        try (InputStream in = response.getEntity().getContent()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Sends raw content (e.g. MIME text) to a Graph resource and returns the JSON answer.
     */
    public JSONObject graphPostContent(String relativeUrl, String content, String contentType) throws Exception {
        HttpResponse response = RequestHandler.makeRequest(getEnvironment().msGraph() + relativeUrl, getAccessToken(), "POST", content, null, contentType);
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 != 2) {
            throw new Exception("HTTP " + status + ": " + text);
        }
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
