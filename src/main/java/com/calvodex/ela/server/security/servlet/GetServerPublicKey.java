/*
 * Answers HTTP GET requests with a JSON body that carries the server's encoded RSA public key and
 * STATUS_CODE 0 when the OPERATION parameter is exactly ENCRYPTION and a key is returned. In every
 * other case the body holds only STATUS_CODE 7428.
 */
package com.calvodex.ela.server.security.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.security.cryptography.RSAKeyPairGenerator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetServerPublicKey extends HttpServlet {

   	private static final Logger LOGGER = Logger.getLogger(GetServerPublicKey.class.getName());
 
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);

        String operation=clientRequestHandler.getRequestParameter("OPERATION");

        String encodedPublicKey=null;

        // The comparison is case-sensitive; a missing or different OPERATION leaves the key null.
        if(operation!=null && operation.equals("ENCRYPTION")){

              encodedPublicKey=RSAKeyPairGenerator.getEncodedPublicKey();

        }

         JSONObject responseDetails=new JSONObject();

         // A null key from RSAKeyPairGenerator also takes the 7428 branch, even when OPERATION was
         // ENCRYPTION.
         if(encodedPublicKey!=null){

          responseDetails.put("PUBLIC_KEY", encodedPublicKey);
          responseDetails.put("STATUS_CODE", 0);
         }

         else{

          responseDetails.put("STATUS_CODE", 7428);
         }

         LOGGER.log(Level.INFO, "Request for GetServerPublicKey got {0}", responseDetails.get("STATUS_CODE"));

         // The JSON content type is set before the body is written.
         clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);

         clientRequestHandler.writeResponse(responseDetails.toString());

	}


}
