/*
 * Turns JSON requests from a syslog viewer into packet capture calls on the shared PacketCapture
 * and returns results as JSON. startPacketCollection builds a capture filter from host, port and
 * protocol, opens or reuses the session's device and drains its buffered lines through getPackets.
 * Since a reused session skips the start, repeated calls with the same SESSIONID act as polling.
 * getListOfInterfaces turns the raw interface lines into value/title/key entries, and
 * stopPacketListening closes every session at once.
 */
package com.calvodex.ela.server.syslogviewer;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysLogViewerHandler {

    private static Logger logger = Logger.getLogger(SysLogViewerHandler.class.getName());
    private static SysLogViewerHandler instance = null;

    public static synchronized SysLogViewerHandler getInstance() {
        if (instance == null) {
            instance = new SysLogViewerHandler();
        }
        return instance;
    }

    /**
     * Drains only the lines counted at the start, so lines arriving meanwhile wait for the next
     * call. The total logged at the end counts dropped lines too. Errors other than BaseStatusCode
     * are logged, and resultJSON may be left partly filled.
     */
    private static void getPackets(JSONObject resultJSON, String interfaceIP, String sessionID) throws BaseStatusCode {
        try {
            String packetDetails[];
            String msg;
            JSONObject packetJSON;
            JSONArray packetArray = new JSONArray();
            int lostPackets = 0;
            int bufSize = PacketCapture.getInstance().bufferSize(sessionID);
            if (bufSize > 0) {
                for (int i = 0; i < bufSize; i++) {
                    packetJSON = new JSONObject();
                    // The limit of 4 keeps commas inside the message, so "a,b,514,x,y" gives
                    // message "x,y".
                    packetDetails = PacketCapture.getInstance().deQueue(sessionID).split(",", 4);
                    if (packetDetails.length == 4) {
                        msg = packetDetails[3];
                        // The Context property counts as "fw" when unset, so every message is kept
                        // unless Context names something else.
                        if (msg.startsWith("<") || "fw".equals(System.getProperty("Context", "fw"))) {
                            // For example "<34>a&b" becomes "|34|a&amp;b"; the "&" is replaced
                            // after the brackets, so the "|" characters are not affected.
                            msg = msg.replaceAll("[<>]", "|");
                            msg = msg.replaceAll("&", "&amp;");
                            packetJSON.put("SOURCE", packetDetails[0]);
                            packetJSON.put("DESTINATION", packetDetails[1]);
                            packetJSON.put("PORT", packetDetails[2]);
                            packetJSON.put("MESSAGE", msg);
                        } else {
                            lostPackets++;
                        }
                        if (packetJSON.has("MESSAGE")) {
                            packetArray.put(packetJSON);
                        }
                    } else {
                        
                        // Lines with fewer than four fields are status lines; any that match
                        // neither case below are skipped.
                        if (packetDetails[0].contains("Interface Not Found")) {
                            PacketCapture.getInstance().closeHandle(sessionID);
                            PacketCapture.getInstance().removeInterfaceFromList(interfaceIP);
                            PacketCapture.getInstance().refreshInterfaceList();
                            throw BaseStatusCode.getBaseStatusCode(1, "interface_not_found");
                        }
                        else if(packetDetails[0].contains("EndOfBuffer")){
                            // Once the session is closed, the remaining deQueue calls return ""
                            // and are skipped, and DEVICE_OPEN comes out false.
                            PacketCapture.getInstance().closeHandle(sessionID);
                        }
                    }
                }
            }
            resultJSON.put("PACKET_DETAILS", packetArray);
            resultJSON.put("PACKET_COUNT", packetArray.length());
            resultJSON.put("LOST_PACKET_COUNT", lostPackets);
            resultJSON.put("DEVICE_OPEN", PacketCapture.getInstance().getDeviceOpen(sessionID));
            logger.log(Level.FINE, "  Total packets received: {0} | Dropped packets: {1}", new Object[]{bufSize, lostPackets});
        } catch (BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting packet and adding in JSONObject : {0}", e.getMessage());
        }
    }

    /**
     * Only lines with exactly three comma-separated fields whose third field passes
     * getValidAddress are listed. "value" keeps the raw address, while title and key hold the
     * checked form, which for IPv6 may be an IPv4 address.
     */
    public JSONArray getListOfInterfaces() throws JSONException {
        String device;
        String interfaceDetails[] = null;
        List<String> interfaces;
        interfaces = PacketCapture.getInstance().getListOfInterfaces();
        JSONArray interfaceArray = new JSONArray();
        Iterator iter = interfaces.iterator();
        while (iter.hasNext()) {
            device = (String) iter.next();
            interfaceDetails = device.split(",");
            String title = null;
            JSONObject serverIPDetail = new JSONObject();
            if (interfaceDetails.length == 3 && (title = PacketCapture.getInstance().getValidAddress(interfaceDetails[2])) != null) {
                serverIPDetail.put("value", interfaceDetails[2]);
                serverIPDetail.put("title", title);
                serverIPDetail.put("key", title);
                interfaceArray.put(serverIPDetail);
            }
        }
        return interfaceArray;
    }

    public static JSONObject startPacketCollection(JSONObject requestJSON) throws BaseStatusCode {
        JSONObject resultJSON = new JSONObject();
        try {
            String hostStr = requestJSON.getString("HOST");
            String portStr = requestJSON.getString("PORT");
            String protocol = requestJSON.getString("PROTOCOL");
            String interfaceIP = requestJSON.getString("INTERFACE");
            String sessionID = requestJSON.getString("SESSIONID");
            StringBuilder filter;
            if (!"".equalsIgnoreCase(portStr.trim())) {
                if ("TCP".equals(protocol)) {
                    filter = new StringBuilder("tcp and (");
                } else {
                    filter = new StringBuilder("udp and (");
                }
                String port[] = portStr.split(",");
                for (String aPort : port) {
                    filter.append("dst port ").append(aPort).append(" or ");
                }
                // Cuts off the trailing " or " left by the loop.
                filter = new StringBuilder(filter.substring(0, filter.length() - 4));
                filter.append(")");
            } else {
                if ("TCP".equals(protocol)) {
                    // With no ports, the trailing space lets a host clause follow as "tcp and (
                    // src ...)".
                    filter = new StringBuilder("tcp ");
                } else {
                    filter = new StringBuilder("udp ");
                }
            }
            if (!"".equalsIgnoreCase(hostStr.trim())) {
                filter.append("and (");
                String ip[] = hostStr.split(",");
                for (String aIp : ip) {
                    filter.append(" src ").append(aIp).append(" or ");
                }
                filter = new StringBuilder(filter.substring(0, filter.length() - 4));
                filter.append(")");
            }
            logger.log(Level.INFO, " Filter String -----> {0}", filter.toString());
            // getPackets runs only when the session is open, so a failed start returns an empty
            // JSON object.
            if (PacketCapture.getInstance().openDevice(filter.toString(), interfaceIP, sessionID)) {
                getPackets(resultJSON, interfaceIP, sessionID);
            }
        } catch (BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while starting packet capture : {0}", e.getMessage());
        }
        return resultJSON;
    }

    /**
     * Closes every capture session, not only the caller's.
     */
    public static JSONObject stopPacketListening() {
        JSONObject closeJSON = new JSONObject();
        try {
            closeJSON.put("CLOSE_STATUS", PacketCapture.getInstance().stopCollection());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in stopPacketListening : {0}", e.getMessage());
        }
        return closeJSON;
    }
}
