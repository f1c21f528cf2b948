<%-- The OAuth provider's answer in form_post mode: each parameter posted to the client's redirect URI. --%>
<%@ page contentType="text/html; charset=UTF-8" import="org.owasp.encoder.Encode,org.json.JSONObject" %>
<!DOCTYPE html>
<html><head><title>Signing in</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= Encode.forHtmlAttribute(String.valueOf(request.getAttribute("redirect_uri"))) %>">
<% JSONObject params = (JSONObject) request.getAttribute("params");
   for (String name : params == null ? new java.util.TreeSet<String>() : params.keySet()) { %>
<input type="hidden" name="<%= Encode.forHtmlAttribute(name) %>" value="<%= Encode.forHtmlAttribute(String.valueOf(params.get(name))) %>"/>
<% } %>
<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body></html>
