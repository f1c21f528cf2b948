/*
 * Sends one JSON request to a gateway over a fresh TCP connection for each call and parses the
 * reply as JSON. sendMsg wraps the caller's message as a string under DATA, together with the
 * fixed URL, and writes it as one line. It then reads until the peer closes the stream. The read
 * timeout defaults to two minutes, and setTimeOut changes it for later calls.
 */
package com.calvodex.dsp.casb.component.communication.tcp;

import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpClient {

    private static Logger logger = Logger.getLogger("CPLogger");

    private String host = null;
    private Integer port = null;
    private String url = null;
    /**
     * 2 * 60 * 1000 = 120000 milliseconds, used as the socket read timeout.
     */
    private Integer timeOut = 2 * 60 * 1000;

    public TcpClient(String host, Integer port, String url) {
        this.host = host;
        this.port = port;
        this.url = url;
    }

    public String getHost() {
        return this.host;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public JSONObject sendMsg(JSONObject msg, WebGateway webGateway) throws Exception {
        logger.log(Level.FINE, "Tcp request :{0}", msg);
        String responseStr = "";
        JSONObject responseJson = null;

        try (Socket socket = new Socket(host, port);
                BufferedReader inputStream =
                        new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintStream outputStream =
                        new PrintStream(socket.getOutputStream());) {
            // Limits each blocking read below; a read that waits longer throws
            // SocketTimeoutException out of sendMsg.
            socket.setSoTimeout(timeOut);

            JSONObject rqstJsn = new JSONObject();
            rqstJsn.put("DATA", msg.toString());
            rqstJsn.put("URL", this.url);

            StringBuilder response = new StringBuilder("");
            String responseLine = "";
            String requestStr = rqstJsn.toString();

            // webGateway is dereferenced here whatever the log level, because the argument array
            // is built before the call, so it must not be null.
            logger.log(Level.FINE, "Tcp request :: {0} :: {1}", new Object[]{webGateway.config().sourceID(), requestStr});

            outputStream.println(requestStr);

            // Lines are joined without separators, so the reply is parsed as if it came on one
            // line. The loop ends only when the server closes its side.
            while ((responseLine = inputStream.readLine()) != null) {
                response.append(responseLine);
            }

            responseStr = response.toString();
            // An empty or non-JSON reply throws JSONException, which is logged below and makes
            // sendMsg return null. I/O errors are not caught and reach the caller.
            responseJson = new JSONObject(responseStr);

            logger.log(Level.FINE, "Tcp response :: {0} :: {1}", new Object[]{webGateway.config().sourceID(), responseJson});

        } catch (JSONException ex) {
            logger.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return responseJson;
    }

}
