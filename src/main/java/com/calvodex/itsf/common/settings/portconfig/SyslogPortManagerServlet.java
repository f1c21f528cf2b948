/*
 * Serves the HTTP actions for managing syslog listener ports and hands the work to a
 * SyslogPortHandler taken from ImplProvider. Every action follows one path: read the "request"
 * parameter as JSON, refuse in demo mode through restrictDemoAcc, ask isDefaultPort whether the
 * addressed row is protected (for delete, update and the two default actions), call the handler,
 * then localise and write the ResponseBuilder. Status starts at code 0 and is replaced by a thrown
 * BaseStatusCode, by 7427 for a missing or unparsable parameter, or by 7429 for any other
 * exception. The servlet itself is a lazily created singleton.
 */
package com.calvodex.itsf.common.settings.portconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SyslogPortManagerServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(SyslogPortManagerServlet.class.getName());

    /**
     * volatile makes a thread that sees a non-null instance also see the fully constructed object,
     * which the double-checked locking in getInstance depends on.
     */
    private static volatile SyslogPortManagerServlet instance = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private SyslogPortManagerServlet() {
        super();
    }

    public static SyslogPortManagerServlet getInstance() {
        // The outer check skips locking once the instance exists; the inner check, under the class
        // lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (SyslogPortManagerServlet.class) {
                if (instance == null) {
                    instance = new SyslogPortManagerServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Adds a port without any isDefaultPort check; the boolean from addPort is ignored, so the
     * outcome reaches the client only through the status the handler sets or throws. Returns null
     * because the response has already been written.
     */
    public String add(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Status starts at code 0 and stays so unless the handler or a catch block below replaces
        // it.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        if (request != null) {
            try {
                // Runs before parsing, so in demo mode the request is rejected with 7426 even when
                // its JSON is malformed.
                restrictDemoAcc();
                JSONObject reqJsonObject = new JSONObject(request);
                SyslogPortHandler syslogPortHandler = ImplProvider.getSyslogPortHandler();
                syslogPortHandler.addPort(reqJsonObject, responseBuilder);
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                // Malformed JSON gets the same code, 7427, as a missing parameter; this catch sits
                // before the generic Exception catch, which would otherwise take it.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Reached on every path, success or failure, so the client always receives the status
        // message resolved for its locale.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String delete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        if (request != null) {
            try {
                restrictDemoAcc();
                JSONObject reqJsonObject = new JSONObject(request);
                // Example: {"PROTOCOL":"TCP","PORT":516} whose row has ISDEFAULT true makes
                // isDefaultPort set 7426 and return true, so deletePort is skipped and 7426 is
                // sent. A missing row or failed lookup returns false and deletion goes ahead.
                boolean isDefaultPort = isDefaultPort(reqJsonObject, responseBuilder, false);
                if (!isDefaultPort) {
                    SyslogPortHandler syslogPortHandler = ImplProvider.getSyslogPortHandler();
                    syslogPortHandler.deletePort(reqJsonObject, true);
                    // Set only when deletePort returns without throwing; a throw jumps to the
                    // catch blocks and this message is never set.
                    responseBuilder.setCustomStatusMsg("itsf_ember_listenerport_delete_success");
                }
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String enable(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        if (request != null) {
            try {
                restrictDemoAcc();
                JSONObject reqJsonObject = new JSONObject(request);
                SyslogPortHandler syslogPortHandler = ImplProvider.getSyslogPortHandler();
                // The boolean result is ignored: the success message below is set whenever
                // setPortStatus does not throw.
                syslogPortHandler.setPortStatus(reqJsonObject, true, responseBuilder);
                responseBuilder.setCustomStatusMsg("itsf_ember_listenerport_enable_success");
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String disable(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        if (request != null) {
            try {
                restrictDemoAcc();
                JSONObject reqJsonObject = new JSONObject(request);
                SyslogPortHandler syslogPortHandler = ImplProvider.getSyslogPortHandler();
                // Same flow as enable with false, and again with no default or inbuilt check, so a
                // default port can be disabled.
                syslogPortHandler.setPortStatus(reqJsonObject, false, responseBuilder);
                responseBuilder.setCustomStatusMsg("itsf_ember_listenerport_disable_success");
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String removeDefault(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        if (request != null) {
            try {
                restrictDemoAcc();
                JSONObject reqJsonObject = new JSONObject(request);
                // The flag true makes isDefaultPort test ISINBUILT, so inbuilt ports keep their
                // default setting and get 7426. No success message is set here; the client sees
                // whatever status setDefaultPort leaves.
                boolean isInBuiltPort = isDefaultPort(reqJsonObject, responseBuilder, true);
                if (!isInBuiltPort) {
                    SyslogPortHandler syslogPortHandler = ImplProvider.getSyslogPortHandler();
                    syslogPortHandler.setDefaultPort(reqJsonObject, false, responseBuilder);
                }
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String markDefault(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        if (request != null) {
            try {
                restrictDemoAcc();
                JSONObject reqJsonObject = new JSONObject(request);
                // Mirrors removeDefault with true passed to setDefaultPort; inbuilt ports are
                // refused the same way.
                boolean isInBuiltPort = isDefaultPort(reqJsonObject, responseBuilder, true);
                if (!isInBuiltPort) {
                    SyslogPortHandler syslogPortHandler = ImplProvider.getSyslogPortHandler();
                    syslogPortHandler.setDefaultPort(reqJsonObject, true, responseBuilder);
                }
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    public String update(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String request = req.getParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        if (request != null) {
            try {
                restrictDemoAcc();
                JSONObject reqJsonObject = new JSONObject(request);
                // The flag false makes isDefaultPort test ISDEFAULT, not ISINBUILT as the variable
                // name suggests, so a default port cannot be updated while an inbuilt but
                // non-default one can.
                boolean isInBuiltPort = isDefaultPort(reqJsonObject, responseBuilder, false);
                if (!isInBuiltPort) {
                    SyslogPortHandler syslogPortHandler = ImplProvider.getSyslogPortHandler();
                    syslogPortHandler.updatePort(reqJsonObject, responseBuilder);
                }
            } catch (BaseStatusCode e) {
                responseBuilder.setStatus(e);
            } catch (JSONException e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Public and static, so it needs no servlet instance. Returns true only when a row matching
     * both PROTOCOL and PORT exists and the chosen flag column (ISINBUILT if isInBuiltCheck, else
     * ISDEFAULT) is true; in that case it also sets status 7426 on responseBuilder, which is how
     * callers report the refusal.
     */
    public static boolean isDefaultPort(JSONObject reqJsonObject, ResponseBuilder responseBuilder,
            boolean isInBuiltCheck) {
        try {
            int port = reqJsonObject.getInt("PORT");
            String protocol = reqJsonObject.getString("PROTOCOL");
            // Both conditions are joined with and, so only the row for this exact protocol and
            // port pair qualifies.
            Criteria criteria = new Criteria(Column.getColumn("SysLogListenerPorts", "PROTOCOL"), protocol, 0);
            criteria = criteria.and(Column.getColumn("SysLogListenerPorts", "PORT"), Integer.valueOf(port), 0);
            DataObject dataObject = PersistenceHandler.getPersistence().get("SysLogListenerPorts", criteria);
            if (dataObject.isEmpty()) {
                
                return false;
            }
            // Only the first matching row is read; if several rows share the pair, the others are
            // not consulted.
            Row row = dataObject.getFirstRow("SysLogListenerPorts");

            boolean check;
            if (isInBuiltCheck) {
                // The cast and unboxing throw if the column is null, which the catch below turns
                // into false.
                check = (Boolean) row.get("ISINBUILT");
            } else {
                check = (Boolean) row.get("ISDEFAULT");
            }
            if (!check) {
                
                return false;
            }
            // The only path that touches responseBuilder; a false result leaves the caller's
            // status untouched.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            
            return check;
        } catch (Exception ex) {
            
            // Any failure, including missing PORT or PROTOCOL keys or a persistence error, returns
            // false, so the caller treats the port as unprotected and calls the handler.
            return false;
        }
    }

    /**
     * Each action calls this first inside its try, so the thrown 7426 lands in that action's
     * BaseStatusCode catch and is written as the response status.
     */
    public static void restrictDemoAcc() throws BaseStatusCode {
        if (CommonUtil.isDemo()) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }
}
