<%-- The identity provider's answer to a service provider: the signed SAML response (and the relay state) posted to its assertion consumer service. --%>
<%@ page contentType="text/html; charset=UTF-8" import="org.owasp.encoder.Encode" %>
<!DOCTYPE html>
<html><head><title>Signing in</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= Encode.forHtmlAttribute(String.valueOf(request.getAttribute("SERVICE_URL"))) %>">
<input type="hidden" name="SAMLResponse" value="<%= Encode.forHtmlAttribute(String.valueOf(request.getAttribute("SAML_RESPONSE"))) %>"/>
<% if (request.getAttribute("RELAY_STATE") != null) { %><input type="hidden" name="RelayState" value="<%= Encode.forHtmlAttribute(String.valueOf(request.getAttribute("RELAY_STATE"))) %>"/><% } %>
<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body></html>
