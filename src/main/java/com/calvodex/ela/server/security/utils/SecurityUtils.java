/*
 * Screens a single input string for script-like content by running a fixed sequence of
 * case-insensitive regular expressions. NUL characters are stripped first. The method stops at the
 * first pattern that matches, logs that pattern, and returns true. A null input or a value that
 * matches nothing returns false. Each pattern is compiled anew on every call.
 */
package com.calvodex.ela.server.security.utils;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SecurityUtils {
    private static final Logger LOGGER = Logger.getLogger(SecurityUtils.class.getName());
    
    /**
     * Order matters only for which pattern gets logged, because any single match returns true.
     */
    public static boolean checkXSS(String value) {
        boolean result = false;
        String cleanValue = "";
        if(value != null){
            // Removing NULs lets split tags match. For example, "<scr\0ipt>" becomes "<script>"
            // and is caught by the next pattern.
            cleanValue = value.replaceAll("\0", "");
            
            // This needs the literal "<script>" followed later by "</script>" on the same line,
            // since DOTALL is not set here.
            Pattern scriptPattern = Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : <script>(.*?)</script>");
                return true;
            }
            
            // Only carriage returns and line feeds may sit between src, "=" and the quote, so
            // "src='x'" matches but "src = 'x'" does not. The next pattern repeats this check for
            // double quotes.
            scriptPattern = Pattern.compile("src[\r\n]*=[\r\n]*\\\'(.*?)\\\'", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : src[\r\n]*=[\r\n]*\\\'(.*?)\\\'");
                return true;
            }
            
            scriptPattern = Pattern.compile("src[\r\n]*=[\r\n]*\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : src[\r\n]*=[\r\n]*\\\"(.*?)\\\"");
                return true;
            }
            
            scriptPattern = Pattern.compile("</script>", Pattern.CASE_INSENSITIVE);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : </script>");
                return true;
            }
            
            // This catches opening tags with attributes that the earlier checks miss. For example,
            // "<SCRIPT src=x>" fails the "<script>" pattern and the quoted-src patterns, but
            // matches here.
            scriptPattern = Pattern.compile("<script(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : <script(.*?)>");
                return true;
            }
            
            // A match needs "eval(" followed somewhere later by ")". An unclosed "eval(" alone
            // does not match. The same rule applies to the expression, prompt and alert checks
            // below.
            scriptPattern = Pattern.compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : eval\\((.*?)\\)");
                return true;
            }
            
            scriptPattern = Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : expression\\((.*?)\\)");
                return true;
            }
            
            scriptPattern = Pattern.compile("prompt\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : prompt\\((.*?)\\)");
                return true;
            }
            
            scriptPattern = Pattern.compile("alert\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : alert\\((.*?)\\)");
                return true;
            }
            
            scriptPattern = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : javascript:");
                return true;
            }
            
            scriptPattern = Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : vbscript:");
                return true;
            }
            
            // With DOTALL, any "onload" followed by an "=" anywhere later matches. For example,
            // "download=1" contains "onload" and returns true.
            scriptPattern = Pattern.compile("onload(.*?)=", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
            if (scriptPattern.matcher(cleanValue).find()) {
                LOGGER.log(Level.INFO, "Security Vulnerability Param Matches : onload(.*?)=");
                return true;
            }
        }
        // Reached only for null input or when no pattern matched, so the value is false.
        return result;
    }

}
