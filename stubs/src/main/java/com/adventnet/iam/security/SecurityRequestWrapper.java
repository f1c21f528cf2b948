/* Stand-in for the platform's secured request: multipart parsing through commons-fileupload, the validated path and the session user's roles. */
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.util.AuthUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    /** Request attribute under which the uploaded files of a multipart request are listed. */
    static final String MULTIPART_ATTRIBUTE = "MULTIPART_FORM_REQUEST";

    private static final String INSTANCE_ATTRIBUTE = SecurityRequestWrapper.class.getName();

    private ArrayList<UploadedFileItem> files;
    private final Map<String, List<String>> formFields = new LinkedHashMap<String, List<String>>();

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The secured request that wraps this request, creating it once per request when there is none. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        for (ServletRequest current = request; current != null;
                current = current instanceof ServletRequestWrapper ? ((ServletRequestWrapper) current).getRequest() : null) {
            if (current instanceof SecurityRequestWrapper) {
                return (SecurityRequestWrapper) current;
            }
        }
        Object existing = request.getAttribute(INSTANCE_ATTRIBUTE);
        if (existing instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) existing;
        }
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
        request.setAttribute(INSTANCE_ATTRIBUTE, wrapper);
        return wrapper;
    }

    /** Uploaded files of a multipart request, parsed on first use (of them or of a parameter); empty for other requests. */
    public synchronized List<UploadedFileItem> getMultipartFiles() {
        if (files == null) {
            files = new ArrayList<UploadedFileItem>();
            if (ServletFileUpload.isMultipartContent((HttpServletRequest) getRequest())) {
                parse();
            }
        }
        return files;
    }

    /** The uploaded file sent under a form field name, or null. */
    public UploadedFileItem getMultipartParameter(String fieldName) {
        for (UploadedFileItem file : getMultipartFiles()) {
            if (file.getFieldName().equals(fieldName)) {
                return file;
            }
        }
        return null;
    }

    /** The request path below the context path, normalized. */
    public String getValidatedRequestPath() {
        String uri = SecurityUtil.getNormalizedURI(getRequestURI());
        String contextPath = getContextPath();
        return contextPath != null && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
    }

    @Override
    public Object getAttribute(String name) {
        if (MULTIPART_ATTRIBUTE.equals(name) && super.getAttribute(name) == null
                && ServletFileUpload.isMultipartContent((HttpServletRequest) getRequest())) {
            return getMultipartFiles();
        }
        return super.getAttribute(name);
    }

    @Override
    public String getParameter(String name) {
        getMultipartFiles();
        List<String> values = formFields.get(name);
        return values != null ? values.get(0) : super.getParameter(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        getMultipartFiles();
        List<String> values = formFields.get(name);
        return values != null ? values.toArray(new String[0]) : super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        getMultipartFiles();
        Map<String, String[]> map = new HashMap<String, String[]>(super.getParameterMap());
        for (Map.Entry<String, List<String>> field : formFields.entrySet()) {
            map.put(field.getKey(), field.getValue().toArray(new String[0]));
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    /** The container's principal, else the login name of the credential in the session. */
    @Override
    public Principal getUserPrincipal() {
        Principal principal = super.getUserPrincipal();
        Credential credential = sessionCredential();
        return principal == null && credential != null ? new UserPrincipal(credential.getLoginName()) : principal;
    }

    /** True when the container grants the role or the session user's account holds it. */
    @Override
    public boolean isUserInRole(String role) {
        Credential credential = sessionCredential();
        return super.isUserInRole(role) || credential != null && credential.getRoles().contains(role);
    }

    synchronized void deleteUploads() {
        if (files != null) {
            for (UploadedFileItem file : files) {
                file.delete();
            }
        }
    }

    private Credential sessionCredential() {
        HttpSession session = getSession(false);
        return session == null ? null : (Credential) session.getAttribute(AuthUtil.CREDENTIAL_ATTRIBUTE);
    }

    private void parse() {
        try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest((HttpServletRequest) getRequest())) {
                if (item.isFormField()) {
                    List<String> values = formFields.get(item.getFieldName());
                    if (values == null) {
                        values = new ArrayList<String>();
                        formFields.put(item.getFieldName(), values);
                    }
                    values.add(item.getString("UTF-8"));
                } else {
                    files.add(new UploadedFileItem((DiskFileItem) item));
                }
            }
        } catch (FileUploadException | java.io.UnsupportedEncodingException e) {
            throw new IAMSecurityException("INVALID_MULTIPART_REQUEST", getRequestURI());
        }
    }
}
