/*
 * Marks the caller's session for keep-me-signed-in when the KEEPME_SIGNEDIN_CREATE parameter
 * parses as true, creating the session if needed. Any other value leaves the session untouched and
 * the response body empty.
 */
package com.calvodex.ela.server.common.authentication.servlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class KeepMeSignedInServlet extends HttpServlet {

  private static final Logger LOGGER = Logger.getLogger( KeepMeSignedInServlet.class.getName() );
  
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    try {
      if(request.getParameter("KEEPME_SIGNEDIN_CREATE") !=null && Boolean.parseBoolean(request.getParameter("KEEPME_SIGNEDIN_CREATE"))) {
        HttpSession session = request.getSession();
        session.setAttribute("isRememberMeEnabled" , true);
      }
    }
    catch(Exception e) {
      // Failures are logged and not reported, so the client sees the same empty response either
      // way.
      LOGGER.log(Level.INFO, "Exception While enabling Keep Me SignedIn", e);
    }
  }
}
