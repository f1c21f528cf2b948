/*
 * Sends one HTTP request described by a mutable DspHttpClient and wraps the outcome in a
 * DspHttpResult holding status code, body text and, when available, response headers. GET, POST
 * and DELETE go through HttpURLConnection: the URL is built first, headers are applied, POST data
 * is written, then the response is read. PATCH goes through an Apache HttpClient built per call,
 * with optional proxy settings and a custom trust manager. Callers configure the client through
 * constructors, addHeader and setters before calling send(), which also stores the result for
 * getDspHttpResult().
 */
package com.calvodex.dsp.framework.utils.http;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DspHttpUtils {
	 private static Logger logger = Logger.getLogger(DspHttpUtils.class.getName());
	 
	 /**
	  * Treats any 2xx code as success: 204 gives true, 199 and 300 give false, and the -1 of an
	  * unsent result gives false.
	  */
	 public static boolean isSuccess(int status) {
		    return status >= 200 && status < 300;
		 }
	
	 public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PATCH	= "PATCH";
    public static final String DELETE   = "DELETE";
    
    /**
     * A single static instance shared by every client, returned by send() when outbound access is
     * switched off; it reports 404 with a fixed JSON error body and no headers.
     */
    private static DspHttpResult deniedAccessState =  new DspHttpResult(HttpURLConnection.HTTP_NOT_FOUND, "{\"code\":\"-1\",\"message\":\"Internet Access Denied\"}",null);

    /**
     * Holds one request's settings and its last result. The type is compared with equals against
     * the constants above, so it must match their exact upper-case spelling to be recognised.
     */
    public static class DspHttpClient{
        private int timeOut = 120000;
        private String url;
        private String type;
        private String paramString;
        private String body;
        
        private java.util.ArrayList<DspHttpParams> dspHttpParams;
        private Map<String,String> headers = new HashMap<>();
        /**
         * Starts as the "Request not yet sent" placeholder and is replaced only when a response is
         * actually read, so a failed send leaves the previous value in place.
         */
        private DspHttpResult dspHttpResult;

        public DspHttpClient(String url, String type) {
            this(url, null, type);
        }

        public DspHttpClient(String url,  String paramString, String type) {
            this(url, paramString, type, null);
        }

        /**
         * Starts with an empty parameter list, so getParamsString falls back to paramString until
         * parameters are set.
         */
        public DspHttpClient(String url, String paramString, String type, String body) {
            this.url = url;
            this.paramString = paramString;
            this.type = type;
            this.body=body;
            this.dspHttpResult = new DspHttpResult();
            this.dspHttpParams = new ArrayList<>();
                 }

        /**
         * Keeps the passed list itself rather than a copy, so later changes to that list affect
         * the next send.
         */
        public DspHttpClient(String url, String paramString, String type, String body, java.util.ArrayList<DspHttpParams> dspHttpParams) {
            this.url = url;
            this.paramString = paramString;
            this.type = type;
            this.body=body;
            this.dspHttpResult = new DspHttpResult();
            this.dspHttpParams = dspHttpParams;
        }

        /**
         * Stores the value's toString form; a repeated name replaces the earlier value.
         */
        public void addHeader(String headerName,Object headerValue){
            headers.put(headerName, headerValue.toString());
        }
        /**
         * Uses setRequestProperty, which replaces rather than appends, so a caller header with the
         * same name overrides one set before this call.
         */
        public void setConnHeaders(HttpURLConnection connection){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(),entry.getValue());
            }
        }
        
        public void setConnHeadersPatch(HttpPatch httpPatch){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpPatch.setHeader(entry.getKey(),entry.getValue());
            }
        }
        
           
        /**
         * Structured parameters take priority over the raw paramString; when neither gives
         * anything the result is an empty string rather than null.
         */
        public String getParamsString() throws UnsupportedEncodingException {
            String param = this.constructParams();
            String result = "";
            if(!param.isEmpty()){
               result = param;
            }else if( paramString != null){
               result = paramString;
            }
            return result;
        }

        /**
         * Each entry becomes encoded key, condition, encoded value, joined by "&". For example,
         * keys "a b" and "c" with condition "=" and values "1" and "x/y" give "a+b=1&c=x%2Fy".
         */
        public String constructParams() throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            for ( DspHttpParams dspHttpParam : dspHttpParams) {
                result.append(URLEncoder.encode(dspHttpParam.getKey(), "UTF-8"));
                result.append(dspHttpParam.getCondition());
                result.append(URLEncoder.encode(dspHttpParam.getValue(), "UTF-8"));
                result.append("&");
            }
            // Drops the trailing "&" added after the last pair; an empty list yields an empty
            // string.
            return result.length() > 0 ? result.substring(0, result.length() - 1) : result.toString();
        }

        public String getURL() throws UnsupportedEncodingException {
            String urlWithParam = url;
            // Only GET requests carry parameters in the query string. A non-null but empty
            // paramString still appends a bare "?", and POST data goes into the body through
            // flushPostParams instead.
            if(this.type.equals(GET) && (paramString != null || !this.dspHttpParams.isEmpty())) {
                urlWithParam += "?";
                urlWithParam +=  this.getParamsString();
            }
            return urlWithParam;
        }

        public DspHttpResult send() {
            // PATCH takes a separate Apache HttpClient path, so the deny check, headers and result
            // handling below do not apply to it.
            if(this.type.equals(PATCH))
            {
            	return this.sendHttpPatchRequest();
            }
        	HttpURLConnection connection = null;
            try {
                // Outbound access can be switched off through a system property
                if(Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS"))){
                	// Returns the shared static result without touching this client's stored
                	// dspHttpResult.
                	return deniedAccessState;
                }
                String reqUrl = this.getURL();
                URL urlObj = new URL(reqUrl);
            
                connection = ADSURLConnection.openADSURLConnectionWithProxy(urlObj, true);
                connection.setRequestMethod(type);
				// Set before the caller headers so that a caller-supplied header with the same
				// name replaces this default.
				connection.setRequestProperty("Content-type", "application/json");
                this.setConnHeaders(connection);
                flushPostParams(connection);
                // Reached only if the URL, connection, write and read steps all succeed; any
                // exception is logged and the earlier dspHttpResult is returned.
                dspHttpResult= this.getResponse(connection);
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception in HttpUtils.send()", e);
            } finally {
                  // The connection is released whether or not the request succeeded; failures
                  // while disconnecting are logged at FINE and otherwise ignored.
                  try{
                        if(connection != null){
                              connection.disconnect();
                        }
                  }catch(Exception e){
                        logger.log(Level.FINE, "Exception while closing HttpConnection ", e);
                  }
            }

           
        
            logger.log(Level.FINE, "Http responseMap :{0}", dspHttpResult);
            return dspHttpResult;
        }
        
        /**
         * Sends the body as the PATCH entity, using getURL, which adds no query string for PATCH.
         * When access is denied it returns the current stored result unchanged instead of
         * deniedAccessState.
         */
        public DspHttpResult sendHttpPatchRequest(){
    		 try {
         		if(!Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS")))
         		{
         			
             				StringEntity entity= new StringEntity(body);
             				
             	            HttpPatch httpPatch = new HttpPatch(this.getURL());
             	            httpPatch.setHeader("Content-Type", "application/json");
             	            this.setConnHeadersPatch(httpPatch);
             	            httpPatch.setEntity(entity);
             	            // Proxy settings are fetched on every call, so each PATCH builds its
             	            // own client with the current proxy configuration.
             	            JSONObject proxySettings = ProxyHandler.getProxySettings();
             				CloseableHttpClient httpClient = getHttpClientWithProxy(httpPatch,proxySettings);            			
             				if(httpClient  == null) {
             					logger.log(Level.INFO, "Proxy connection cannot be established");
             				}
             				CloseableHttpResponse httpResponse= httpClient.execute(httpPatch);
             				dspHttpResult=getResponsePatch(httpResponse);
         		}
         		
         	} 
             catch (Exception ex) {
                logger.log(Level.INFO, "Exception in DSPHttpUtil.sendHttpPatchRequest()", ex); 
             }	
       
    		
    		return dspHttpResult;            	
        }


        /**
         * Only POST writes a body. The encoded parameter string is written first and the raw body
         * right after it with no separator, so callers normally supply one or the other.
         */
        private void flushPostParams(HttpURLConnection connection) throws IOException {
            if(this.type.equals(POST)) {
                connection.setDoOutput(true);
                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
					connection.setInstanceFollowRedirects(false);
                    String paramStr= this.getParamsString();
                    logger.log(Level.FINE, "Http paramStr :: {0}", paramStr);
                    out.writeBytes(paramStr);
                    if(this.body!=null) {
                    	out.writeBytes(this.body);
                    	}
            
                    out.flush();
                }
            }
        }
        
        /**
         * Reads the status code and header map before the content, then packs all three into a new
         * result.
         */
        private DspHttpResult getResponse (HttpURLConnection connection) throws IOException{
   
            String responseStr ="";
            int statusCode = connection.getResponseCode();
            Map<String, java.util.List<String>> resHeaders =
                connection.getHeaderFields();
            responseStr = this.readResponseContent(connection);
            DspHttpResult result = new DspHttpResult(statusCode, responseStr,resHeaders);
            return result;
        }
        
        /**
         * Only status and entity text are captured; the result's header map stays null.
         */
        private DspHttpResult getResponsePatch (CloseableHttpResponse httpResponse) throws ParseException, IOException{
   
            HttpEntity entity=httpResponse.getEntity();
            DspHttpResult response = new DspHttpResult(httpResponse.getStatusLine().getStatusCode(), EntityUtils.toString(entity));
            return response;
        }

        /**
         * Joins lines without their line breaks, so multi-line bodies come back as one line. Any
         * read failure is logged and null is returned as the content.
         */
        private String readResponseContent(HttpURLConnection connection) throws IOException{
            String response =null;
            int responseCode=connection.getResponseCode();
            // Only exactly 200 reads the input stream; every other code, including other 2xx
            // codes, reads the error stream.
            try(BufferedReader reader =(responseCode==HttpURLConnection.HTTP_OK)?
            (new BufferedReader(new InputStreamReader(connection.getInputStream())))
                :(new BufferedReader(new InputStreamReader(connection.getErrorStream())))) {
                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    responseBuilder.append(inputLine);
                }
                response=responseBuilder.toString();
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception while processing Response: ",e);
            }
            return response;
        }
        /**
         * Builds a client whose SSL context uses the trust managers from ADSURLConnection. Proxy
         * settings need string-valued SERVER_NAME and PORT, with USER_NAME and PASSWORD optional.
         * Both branches use 20000 for socket, connect and connection-request timeouts. Any
         * exception is logged and null is returned.
         */
        private static CloseableHttpClient getHttpClientWithProxy(HttpRequestBase request,JSONObject proxySettings) throws Exception {
		    RequestConfig requestConfig = null;
				CloseableHttpClient httpClient = null;
			try {
				SSLContext sslContext = SSLContexts.createDefault();
				sslContext.init(null, ADSURLConnection.getADSTrustManager() , new SecureRandom());

				SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);
				// A null or empty settings object means a direct connection with the same timeouts
				// but no proxy.
				if(proxySettings != null && proxySettings.length() > 0) {
					String serverName = (String) proxySettings.get("SERVER_NAME");
					int serverPort = Integer.parseInt((String) proxySettings.get("PORT"));
					if(proxySettings.has("USER_NAME"))
					{
						String username = (String) proxySettings.get("USER_NAME");
						String password = (String) proxySettings.get("PASSWORD");
						// Builds Basic proxy credentials by Base64-encoding "username:password" as
						// UTF-8 and sets them on the request itself, not on the client.
						String encodedUserPwd=Base64.getEncoder().encodeToString((username+":" + password).getBytes(StandardCharsets.UTF_8));
						request.setHeader("Proxy-Authorization" ,"Basic " + encodedUserPwd);
					}
					HttpHost proxy = new HttpHost(serverName, serverPort);
					requestConfig = RequestConfig.custom()
							.setProxy(proxy)
							.setSocketTimeout(20000)
							.setConnectTimeout(20000)
							.setConnectionRequestTimeout(20000).build();
				httpClient= HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setSSLSocketFactory(socketFactory).build();
				}
				else
				{
					requestConfig = RequestConfig.custom()
							.setSocketTimeout(20000)
							.setConnectTimeout(20000)
							.setConnectionRequestTimeout(20000).build();
				 httpClient= HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setSSLSocketFactory(socketFactory).build();
				}
				// The config is also set on the request so the per-request settings match the
				// client defaults.
				request.setConfig(requestConfig);
		
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception in DSPHttpUtils.getHttpClientWithProxy()", ex);
			}
		return httpClient;
	}
	
		
        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setParamString(String paramString) {
            this.paramString = paramString;
        }

        public void setBody(String body) {
			this.body = body;
		}

		public void setDspHttpParams(ArrayList<DspHttpParams> dspHttpParams) {
            this.dspHttpParams = dspHttpParams;
        }

        /**
         * Replaces the whole header map, discarding headers added earlier with addHeader.
         */
        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        public int getTimeOut() {
            return timeOut;
        }

        public String getType() {
            return type;
        }

        public String getParamString() {
            return paramString;
        }

        public String getBody() {
			return body;
		}

		public java.util.ArrayList<DspHttpParams> getDspHttpParams() {
            return dspHttpParams;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public DspHttpResult getDspHttpResult() {
            return dspHttpResult;
        }

   }

    /**
     * Immutable holder of one response. Headers are present only for results read through
     * HttpURLConnection.
     */
    public static class DspHttpResult {
        private String responseMsg;
        private int responseCode;
        private Map<String, java.util.List<String>> headers;

        /**
         * The placeholder used before any response has arrived; code -1 makes isSuccess() return
         * false.
         */
        public DspHttpResult() {
            this.responseMsg = "Request not yet sent";
            this.responseCode = -1;
            headers = null;
        }

        public DspHttpResult(int responseCode, String responseMsg) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            headers = null;
        }

        public DspHttpResult(int responseCode, String responseMsg, Map<String, java.util.List<String>> headers) {
            this.responseCode = responseCode;
            this.responseMsg = responseMsg;
            this.headers = headers;
        }

        @Override
        public String toString() {
            // Used by the FINE log in send(); it prints status and content but not headers.
            return "status:" + this.responseCode+"\ncontent:" + this.responseMsg;
        }

        public boolean isSuccess() { 
            return DspHttpUtils.isSuccess(responseCode);
        }

        /**
         * Looks the name up directly in the header map, so it depends on the map having been
         * captured.
         */
        public List<java.lang.String> getHeader(String headerName) {
            return headers.get(headerName);
        }

        public String getResponseMsg() {
            return responseMsg;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public Map<String, java.util.List<String>> getHeaders() {
            return headers;
        }
        

    }
}
