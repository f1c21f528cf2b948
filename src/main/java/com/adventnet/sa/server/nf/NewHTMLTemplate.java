/*
 * Loads a mail template file from the server's conf directory and fills its %NAME% placeholders
 * with localized strings. Header and footer placeholders map to fixed bundle keys. DYNAMIC_CONTENT
 * is built from a comma-separated field list, one label plus a %field% macro per field, either as
 * HTML table rows or as "label : value" lines. Placeholders with no mapping stay in the text, so a
 * later pass such as the notifier's %MAIL_CONTENT% replacement can still fill them. All the work
 * happens in the constructor, and getContent returns null if the file could not be read.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.la.util.ProductBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewHTMLTemplate{

    private String content = null;
    private boolean isHTML =true;
    /**
     * These row templates are built once for the class. %key% and %value% are filled for each
     * field by the two message builders.
     */
    private static StringBuilder messageBuilder = new StringBuilder();
    private static StringBuilder plainText = new StringBuilder();

    static {
        messageBuilder.append("<tr>");
        messageBuilder.append("<td width=\"23%\" style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;border-bottom:1px solid #e4e4e4;border-right:1px solid #e4e4e4;padding-left:10px;color:#000;\">%key%</td>");
        messageBuilder.append("<td width=\"77%\" style=\"font-family:Gotham, 'Verdana',Helvetica Neue, Helvetica, Arial, sans-serif;font-size:11px;line-height:22px;border-bottom:1px solid #e4e4e4;border-right:1px solid #e4e4e4;padding-left:10px;\">%value%</td>");
        messageBuilder.append("</tr>");
        plainText.append("%key% : %value%");
    }

    public NewHTMLTemplate(String fileName, String mailContent, boolean isHTML){
        this.isHTML=isHTML;
        content = loadContent(fileName,  mailContent);
    }

    private String loadContent(String fileName,  String mailContent){
        StringBuffer buffer = new StringBuffer();
        // The path is the server.home system property followed by server/conf and the given file
        // name.
        String templateFile = System.getProperty("server.home") + File.separator + "server" + File.separator + "conf" + File.separator+fileName;
        BufferedReader reader = null;
        String content = null;
        try {
            reader = new BufferedReader(new FileReader(templateFile));
            String temp = null;
            // readLine drops line breaks. In plain mode each line ends with <br/>, while HTML
            // lines are joined directly.
            while((temp = reader.readLine()) != null) {
                buffer.append(temp);
                if(!isHTML){
                    buffer.append("<br/>");
                }
            }
            content = updateI18NStringsforRpt(buffer.toString(), mailContent,isHTML);
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    private static String updateI18NStringsforRpt(String content, String mailContent, boolean isHTML){
        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        Map<String, String> map = new HashMap<>();
        // If a bundle key is missing, the puts after it are skipped. Entries already put still
        // apply, and the rest, including DYNAMIC_CONTENT, stay as raw placeholders.
        try{
            map.put("AlertMailH1", rb.getString("AlertMailNewHead1"));
            map.put("AlertMailH2", rb.getString("AlertMailNewHead2"));
            map.put("AlertMailH3", rb.getString("AlertMailNewHead3"));
            map.put("AlertMailH4", rb.getString("AlertMailNewHead4"));
            map.put("AlertMailH5", rb.getString("AlertMailNewHead5"));
            map.put("AlertMailH55", rb.getString("AlertMailNewHead55"));
            map.put("AlertMailH6", rb.getString("AlertMailNewHead6"));
            map.put("AlertMailH7", rb.getString("HOST"));
            map.put("AlertMailH8", rb.getString("TIME"));
            map.put("AlertMailF1", rb.getString("AlertMailNewFoot1"));
            // A null or blank field list leaves DYNAMIC_CONTENT empty. EMailNotifier passes null,
            // so its covers always get an empty block here.
            if(mailContent != null && !mailContent.trim().isEmpty()){
                if(isHTML)
                map.put("DYNAMIC_CONTENT", getDataForMessage(rb, mailContent));
                else
                map.put("DYNAMIC_CONTENT", getPlainMessage(rb, mailContent));
            }else{
                map.put("DYNAMIC_CONTENT", "");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return replaceStringsFromMap(content, map);
    }
    /**
     * For example, "HOST, TIME" yields two rows. Each label comes from the bundle key of the same
     * name, and each value cell holds %HOST% or %TIME%. A field with no bundle key uses its own
     * name as the label.
     */
    private static String getDataForMessage(ResourceBundle rb, String  getMailContent) {
        StringBuilder finalString = new StringBuilder();
        try{
            String messagePattern = new String(getMailContent);
            String appendString = messageBuilder.toString();
            for(String field:messagePattern.split(",")){
                field = field.trim();
                String replacedValue = "";
                try{
                    replacedValue = rb.getString(field);
                 }catch(Exception e){
                    replacedValue=field;
                }
                String output = appendString.replaceAll("\\%key\\%", replacedValue);
                 // The value cell becomes a macro that is filled later by the notifier's macro
                 // pass.
                 output = output.replaceAll("\\%value\\%", ("%" + Matcher.quoteReplacement(field)+ "%"));

                finalString.append(output);
                finalString.append("<br/>");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return finalString.toString();
    }

    /**
     * Works like getDataForMessage, but each field becomes a "label : %field%" line followed by
     * <br/>.
     */
    private static String getPlainMessage(ResourceBundle rb, String  getMailContent) {
        StringBuilder finalString = new StringBuilder();
        try{
            String messagePattern = new String(getMailContent);
            String appendString = plainText.toString();
            for(String field:messagePattern.split(",")){
                field = field.trim();
                String replacedValue = "";
                try{
                    replacedValue = rb.getString(field);
                 }catch(Exception e){
                    replacedValue=field;
                }
                String output = appendString.replaceAll("\\%key\\%", replacedValue);
                 output = output.replaceAll("\\%value\\%", ("%" + Matcher.quoteReplacement(field)+ "%"));

                finalString.append(output);
                finalString.append("<br/>");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return finalString.toString();
    }

    /**
     * Replaces each %NAME% with its map value. Unknown names are written back unchanged through
     * group(0), and quoting keeps any $ or \ in localized strings literal.
     */
    private static String replaceStringsFromMap(String content, Map<String, String> map) {
        StringBuffer sb = new StringBuffer();
        Pattern findPattern = Pattern.compile("\\%(\\w+)\\%");
        Matcher m = findPattern.matcher(content);
        while(m.find()) {
            String toBeReplaced = m.group(1);
            Object replacement = map.get(toBeReplaced);
            if(replacement == null) {
                replacement = m.group(0);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement((String)replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String getContent() {
        return content;
    }

}
