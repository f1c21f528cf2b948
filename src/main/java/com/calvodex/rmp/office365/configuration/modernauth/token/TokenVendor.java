package com.calvodex.rmp.office365.configuration.modernauth.token;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.modernauth.Environment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Application tokens from the cloud's sign-in service (client credentials grant).
 */
public class TokenVendor {

    /**
     * The token response (access_token, expires_in, ...), or {"ERROR_MSG": ...} when the sign-in
     * service refused or could not be reached.
     *
     * @param resource    the service the token is for, e.g. the Graph address ending with '/'
     * @param environment the environment name (see Environment)
     */
    public static JSONObject getAppToken(String tenantName, String clientId, String clientSecret, String resource, String environment) {
        String url = Environment.getEnvironmentName(environment).login() + tenantName + "/oauth2/v2.0/token";
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("client_secret", clientSecret));
        form.add(new BasicNameValuePair("scope", resource + ".default"));
        HttpPost post = new HttpPost(url);
        try (CloseableHttpClient client = HttpClients.createSystem()) {
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            try (CloseableHttpResponse response = client.execute(post)) {
                String body = EntityUtils.toString(response.getEntity());
                JSONObject result = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
                if (!result.has("access_token")) {
                    result.put("ERROR_MSG", result.optString("error_description", "HTTP " + response.getStatusLine().getStatusCode()));
                }
                return result;
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Token request to " + url + " failed: " + e);
            return new JSONObject().put("ERROR_MSG", String.valueOf(e.getMessage()));
        }
    }
}
