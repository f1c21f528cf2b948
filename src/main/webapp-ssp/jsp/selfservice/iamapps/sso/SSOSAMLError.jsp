<%-- The identity provider could not answer the SAML sign-in; saml_error holds the reason (a resource key). --%>
<%@ page contentType="text/html; charset=UTF-8" import="org.owasp.encoder.Encode" %>
<!DOCTYPE html>
<html><head><title>Sign-in failed</title></head>
<body><p id="saml_error"><%= Encode.forHtml(String.valueOf(request.getAttribute("saml_error"))) %></p></body></html>
