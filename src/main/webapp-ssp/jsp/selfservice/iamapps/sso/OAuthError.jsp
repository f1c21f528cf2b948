<%-- The OAuth provider could not answer the request; error holds the reason. --%>
<%@ page contentType="text/html; charset=UTF-8" import="org.owasp.encoder.Encode" %>
<!DOCTYPE html>
<html><head><title>Sign-in failed</title></head>
<body><p id="error"><%= Encode.forHtml(String.valueOf(request.getAttribute("error"))) %></p></body></html>
