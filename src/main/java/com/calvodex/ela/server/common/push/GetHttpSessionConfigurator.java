/*
 * During the handshake, copies the USER_ID attribute of the HTTP session that opened the websocket
 * into the endpoint config's user properties. PushSocket.open reads it from there to register the
 * session.
 */
package com.calvodex.ela.server.common.push;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class GetHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig config,
            HandshakeRequest request,
            HandshakeResponse response) {
        HttpSession httpSession = (HttpSession) request.getHttpSession();
        config.getUserProperties().put( "USER_ID" , httpSession.getAttribute("USER_ID") );
    }
}
