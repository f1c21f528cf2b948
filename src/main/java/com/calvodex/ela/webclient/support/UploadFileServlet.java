/*
 * Forwards a customer's feedback and support file to a remote upload page as a hand-built
 * multipart/form-data POST. The request is marked Success only when the reply contains the upload
 * confirmation phrase. execute writes each form field through writeParam and the file through
 * writeFile, which share one boundary string: the body opens with a boundary line, and each part
 * ends with the next one. writeFile sends the file only when its path matches the expected support
 * bundle path under server.dir/server/support. checkUploadAccess separately sets proxy system
 * properties and polls a ConnectionThread for about three seconds to report whether the upload
 * server answers.
 */
package com.calvodex.ela.webclient.support;

import com.adventnet.la.SupportZipUtil;
import com.adventnet.la.webclient.ConnectionThread;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadFileServlet {


    private static volatile UploadFileServlet instance = null;

    private UploadFileServlet(){
    }

    public static UploadFileServlet getInstance(){
        if (instance == null) {
            synchronized (UploadFileServlet.class) {
                if (instance == null) {
                    instance = new UploadFileServlet();
                }
            }
        }
        return instance;
    }

    public String execute(HttpServletRequest request,HttpServletResponse response) {
        String fromAddress=request.getParameter("fromAddress");
        String toAddress=request.getParameter("toAddress");
        String userComment=request.getParameter("userComment");
        String uploadfile = request.getParameter("uploadfile");
        String todo=request.getParameter("todo");
        String subject=request.getParameter("subject");
        // A missing comment becomes "No Comments", a missing subject becomes empty, and every
        // subject gets the fixed prefix.
        if(userComment==null){
            userComment="No Comments";
        }
        if(subject==null)
            subject="";

        subject="Customer File Uploaded Info - "+subject;
        try
        {
            response.getWriter();
            response.setContentType("text/html");
            URL servlet = new URL("http://files.example/upload/index.jsp");
            URLConnection conn = servlet.openConnection();
            conn.setDoOutput (true);
            conn.setDoInput (true);
            conn.setUseCaches (false);
            // The header boundary has no leading dashes; the body delimiters add "--" in front of
            // it, as the multipart format requires.
            String boundary = "---------------------------7d226f700d0";
            conn.setRequestProperty ("Content-type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty ("Cache-Control", "no-cache");
            DataOutputStream dos = new DataOutputStream (conn.getOutputStream());
            try
            {
                // This is the opening delimiter. After it, each part writes its own headers and
                // ends with "\r\n--boundary\r\n", which also opens the next part.
                dos.writeBytes ("--" + boundary + "\r\n");
                writeParam("fromAddress",fromAddress,dos,boundary);
                writeParam("toAddress",toAddress,dos,boundary);
                writeParam("todo",todo,dos,boundary);
                writeParam("subject",subject,dos,boundary);
                writeParam("userComment",userComment,dos,boundary);
                writeFile("uploadfile",uploadfile,dos,boundary);
                // Write errors are swallowed and the stream is still closed, so the request goes
                // out with whatever was written.
                dos.flush ();
            }
            catch (Exception e)
            {

            }
            finally
            {
                if (dos != null) dos.close();
            }
            InputStream in1 = null;
            try
            {
                // Getting the input stream sends the request and waits for the reply. If it fails,
                // in1 stays null, Failure is already set, and the read below throws into the inner
                // catch, which returns "feedback".
                in1 = conn.getInputStream();
            }
            catch(Exception ex)
            {
                request.setAttribute("OutputResult", "Failure");
                ex.printStackTrace();
            }
            BufferedInputStream fis = new BufferedInputStream(in1);
            try
            {
                int i=0;
                String output="";
                // The reply is read one byte at a time and each byte is cast to a char, so it is
                // handled as single-byte text.
                while((i=fis.read())!=-1)
                {
                    output+=(char)i;
                }
                if(output!=null&&output.indexOf("Your request file has been uploaded")>0)
                    request.setAttribute("OutputResult", "Success");
                else
                {
                    request.setAttribute("OutputResult", "Failure");
                }
            }
            catch(Exception e)
            {
                // A read failure returns without changing OutputResult.
                return "feedback";
            }
            finally
            {
                if (in1 != null) in1.close();
                if (fis != null) fis.close();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return "feedback";
    }

    /**
     * Writes one form part: the disposition header, a blank line, the value and the trailing
     * delimiter. Errors are printed and ignored, so a part may be left half written.
     */
    private static void writeParam(String name,String content,DataOutputStream dos,String boundary)
    {
        try
        {
            dos.writeBytes("content-disposition: form-data; name=\""+name+"\"\r\n\r\n");
            if(content!=null)
                dos.writeBytes(content);
            else
                dos.writeBytes("");
            dos.writeBytes ("\r\n--" + boundary + "\r\n");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The file part is written only when filename matches the single support bundle path built
     * here. Otherwise the method returns without writing anything for this part.
     */
    private static void writeFile(String name,String filename,DataOutputStream out,String boundary)
    {
        FileInputStream input = null;
        String supportFileName = System.getProperty("server.dir") + File.separator + "server" + File.separator + "support" + File.separator + SupportZipUtil.getSupportFileName();
        ArrayList<String> whiteListPaths = new ArrayList<>(Arrays.asList(supportFileName));
        if (SecurityFileUtil.isFilePathMatched(filename, whiteListPaths)) {
            try {
                try {
                    input = new FileInputStream(filename);
                    if (input != null) {
                        final int BUFF_SIZE = 1024;
                        byte[] buffer = new byte[BUFF_SIZE];
                        int numRead; //number of bytes read
                        // The filename attribute carries the path exactly as it was passed in.
                        out.writeBytes("content-disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n");
                        out.writeBytes("content-type: application/octet-stream\r\n\r\n");
                        synchronized (buffer) {
                            while ((numRead = input.read(buffer)) != -1) {
                                out.write(buffer, 0, numRead);
                            }
                        }
                        out.writeBytes("\r\n--" + boundary + "\r\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                // Errors while closing are ignored, so they never affect the upload result.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }


    /**
     * Blocks the caller and polls every 300 ms. count rises after each sleep, so on the eleventh
     * pass it reaches 11 and the method returns false after about 3.3 seconds. A completion seen
     * on that eleventh pass still returns false.
     */
    public static boolean checkUploadAccess(){
        // These are JVM-wide system properties, visible to all code in the process after this
        // call.
        System.setProperty("proxyHost", "web-proxy");
        System.setProperty("proxyPort", "80");
        boolean waitThread=true;
        ConnectionThread cThread=new ConnectionThread("http", "files.example", 8080, "/upload/index.jsp");
        int count=0;
        while(waitThread){
            try{
                Thread.sleep(300);
                if(cThread.isActionComplete())
                    waitThread=false;
            }
            catch(Exception e){
                e.printStackTrace();
            }
            count++;
            if(count>10){
                return false;
            }
        }
        // Reached only when the thread reported completion within the first ten polls; the result
        // is whatever status the connection thread reports.
        return cThread.getServerStatusFromConnectionThread();
    }
}
