package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.NativeException;
import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;
import com.calvodex.adssp.server.selfservice.layout.PhotoUploadHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Access to the domain's Active Directory over LDAP. The domain settings (DOMAIN_NAME, the
 * controller list, the service account and SSL) come from the domain configuration; each call binds
 * to the first controller that answers. Values are returned as lists of strings per attribute:
 * GUIDs as {xxxxxxxx-...}, SIDs as S-1-..., times as Windows file times.
 */
public class ADHandler {

    private static final Logger LOGGER = Logger.getLogger(ADHandler.class.getName());

    private static final String NOT_OPERATIONAL = "adssp.error.native.domainutil.servers_not_operational";
    private static final String CREDENTIAL_INCORRECT = "adssp.error.native.domain_settgs_credential_incorrect";
    private static final String NO_SUCH_OBJECT = "adssp.error.native.nosuch_object_on_the_server";
    private static final String ALREADY_EXISTS = "adssp.error.native.obj_already_exists";
    private static final String SET_ATTRIBUTE = "adssp.error.native.set_attribute";

    private static final String USER_FILTER = "(&(objectCategory=person)(objectClass=user))";
    private static final String UAC_BIT = "userAccountControl:1.2.840.113556.1.4.803:=";
    private static final int UF_ACCOUNTDISABLE = 0x2;
    private static final int UF_WORKSTATION_TRUST_ACCOUNT = 0x1000;
    private static final int UF_DONT_EXPIRE_PASSWD = 0x10000;
    private static final int UF_SMARTCARD_REQUIRED = 0x40000;
    private static final long FILETIME_EPOCH_DIFF_MILLIS = 11644473600000L;
    private static final String SHOW_DELETED_OID = "1.2.840.113556.1.4.417";
    /** Object type of the User-Change-Password extended right. */
    private static final String CHANGE_PASSWORD_GUID = "ab721a53-1e2f-11d0-9819-00aa0040529b";
    private static final int PAGE_SIZE = 500;
    private static final String[] SID_ATTRIBUTES = {"objectSid", "sIDHistory", "tokenGroups", "securityIdentifier"};

    // ---------------------------------------------------------------- connection

    /** The domain settings of a configured domain, as the domain configuration holds them. */
    public static Properties getDomainDetails(String domainName, long loginId) throws Exception {
        return DomainHandler.getConfiguredValues(domainName, Long.valueOf(loginId));
    }

    /** Controllers to try, in priority order. */
    static List<String> getHosts(Properties domainDetails) {
        List<String> hosts = new ArrayList<String>();
        String dc = domainDetails.getProperty("DOMAIN_CONTROLLER_NAME");
        if (dc != null && !dc.isEmpty()) {
            hosts.add(dc);
        }
        Object list = domainDetails.get("DOMAIN_CONTROLLER_LIST");
        if (list instanceof Collection) {
            for (Object o : (Collection) list) {
                String name = o instanceof Properties ? ((Properties) o).getProperty("DOMAIN_CONTROLLER_NAME") : (o == null ? null : o.toString());
                if (name != null && !name.isEmpty() && !hosts.contains(name)) {
                    hosts.add(name);
                }
            }
        }
        if (hosts.isEmpty()) {
            String dns = domainDetails.getProperty("DOMAIN_DNS_NAME", domainDetails.getProperty("DOMAIN_NAME"));
            if (dns != null) {
                hosts.add(dns);
            }
        }
        return hosts;
    }

    /** The bind name of the account in the settings: a DN, a UPN or DOMAIN\\user as given, else user@domain. */
    static String getPrincipal(Properties domainDetails) {
        String user = domainDetails.getProperty("USER_DISTINGUISHED_NAME");
        if (user == null || user.isEmpty()) {
            user = domainDetails.getProperty("USER_NAME");
        }
        if (user == null || user.isEmpty()) {
            return null;
        }
        if (user.indexOf('=') >= 0 || user.indexOf('@') >= 0 || user.indexOf('\\') >= 0) {
            return user;
        }
        String domain = domainDetails.getProperty("USER_DOMAIN_DNS_NAME");
        if (domain == null) {
            domain = domainDetails.getProperty("USER_DOMAIN_NAME", domainDetails.getProperty("DOMAIN_NAME"));
        }
        return domain == null ? user : user + "@" + domain;
    }

    static boolean isSSL(Object ssl) {
        return ssl != null && "true".equalsIgnoreCase(ssl.toString());
    }

    static String getURL(String host, boolean ssl) {
        String url = (ssl ? "ldaps://" : "ldap://") + host;
        if (host.indexOf(':') < 0 || host.startsWith("[")) {
            url += ssl ? ":636" : ":389";
        }
        return url;
    }

    static LdapContext bind(String host, boolean ssl, String principal, String password) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getURL(host, ssl));
        env.put(Context.REFERRAL, "ignore");
        env.put("java.naming.ldap.version", "3");
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        env.put("com.sun.jndi.ldap.read.timeout", "120000");
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid sIDHistory tokenGroups securityIdentifier thumbnailPhoto jpegPhoto nTSecurityDescriptor");
        if (principal != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
        return new InitialLdapContext(env, null);
    }

    /**
     * Binds with the domain's service account to the first controller that answers. Controllers
     * that fail are recorded in err under their name; when none answers the domain is recorded too
     * and the last failure is thrown.
     */
    static LdapContext connect(Properties domainDetails, NativeError err) throws NativeException {
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        NamingException last = null;
        for (String host : getHosts(domainDetails)) {
            try {
                return bind(host, isSSL(domainDetails.get("SSL")), getPrincipal(domainDetails), domainDetails.getProperty("PASSWORD"));
            } catch (NamingException e) {
                LOGGER.log(Level.WARNING, "Bind to " + host + " failed: " + e);
                last = e;
                if (err != null) {
                    err.setErrorList(host, "SEVERE", getErrorCode(e), getErrorKey(e, null));
                }
                if (e instanceof AuthenticationException) {
                    break;
                }
            }
        }
        String key = last == null ? NOT_OPERATIONAL : getErrorKey(last, null);
        if (err != null && domainName != null) {
            err.setErrorList(domainName, "SEVERE", last == null ? "-1" : getErrorCode(last), key);
        }
        throw new NativeException("SEVERE", last == null ? "-1" : getErrorCode(last), key, domainName);
    }

    static LdapContext connect(String domainName, long loginId) throws Exception {
        return connect(getDomainDetails(domainName, loginId), null);
    }

    static void close(Context ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                LOGGER.log(Level.FINE, "close", e);
            }
        }
    }

    /** The LDAP result code of the failure, "-1" when there is none (AD sub-codes come in "data xxx"). */
    static String getErrorCode(NamingException e) {
        String msg = e.getMessage();
        if (msg != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("LDAP: error code (\\d+)").matcher(msg);
            if (m.find()) {
                return m.group(1);
            }
        }
        return "-1";
    }

    /** The resource key for a failure; constraint violations use the given key of the operation. */
    static String getErrorKey(NamingException e, String constraintKey) {
        if (e instanceof CommunicationException || e instanceof ServiceUnavailableException) {
            return NOT_OPERATIONAL;
        }
        if (e instanceof AuthenticationException) {
            return CREDENTIAL_INCORRECT;
        }
        if (e instanceof NameNotFoundException) {
            return NO_SUCH_OBJECT;
        }
        if (e instanceof NameAlreadyBoundException) {
            return ALREADY_EXISTS;
        }
        String code = getErrorCode(e);
        if ("19".equals(code) && String.valueOf(e.getMessage()).contains("00000056")) {
            return "specified_network_password_not_correct";
        }
        if (constraintKey != null && ("19".equals(code) || "53".equals(code))) {
            return constraintKey;
        }
        if (e instanceof NoPermissionException || "50".equals(code)) {
            return constraintKey != null && constraintKey.contains("reset") ? "adssp.error.native.no_reset_priviledge" : SET_ATTRIBUTE;
        }
        return SET_ATTRIBUTE;
    }

    static NativeException toNativeException(NamingException e, String constraintKey, String key) {
        LOGGER.log(Level.INFO, "Directory operation on " + key + " failed: " + e);
        return new NativeException("SEVERE", getErrorCode(e), getErrorKey(e, constraintKey), key);
    }

    // ---------------------------------------------------------------- names, filters, values

    /**
     * A DN (escaped for composite names or not), or the &lt;GUID=..&gt; / &lt;SID=..&gt; forms, which the
     * LDAP name parser refuses: the object is then looked up below the domain's naming context by its
     * objectGUID or objectSid.
     */
    static Name toName(LdapContext ctx, String dn) throws NamingException {
        if (dn == null) {
            return new LdapName("");
        }
        if (dn.startsWith("<SID=") || dn.startsWith("<GUID=")) {
            boolean sid = dn.startsWith("<SID=");
            String value = dn.substring(sid ? 5 : 6, dn.length() - 1);
            String filter = "(" + (sid ? "objectSid=" : "objectGUID=") + escapeBinary(sid ? sidBytes(value) : guidBytes(value)) + ")";
            Attribute base = ctx.getAttributes("", new String[]{"defaultNamingContext"}).get("defaultNamingContext");
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[]{"1.1"});
            NamingEnumeration<SearchResult> results = ctx.search(new LdapName(String.valueOf(base.get())), filter, sc);
            try {
                if (results.hasMore()) {
                    return new LdapName(results.next().getNameInNamespace());
                }
            } finally {
                results.close();
            }
            throw new NameNotFoundException("No object " + dn);
        }
        return new LdapName(dn.replace("\\/", "/"));
    }

    /** The binary SID of S-1-5-21-... */
    static byte[] sidBytes(String sid) {
        String[] parts = sid.substring(2).split("-");
        byte[] b = new byte[8 + 4 * (parts.length - 2)];
        b[0] = (byte) Integer.parseInt(parts[0]);
        b[1] = (byte) (parts.length - 2);
        long authority = Long.parseLong(parts[1]);
        for (int i = 0; i < 6; i++) {
            b[7 - i] = (byte) (authority >>> (8 * i));
        }
        for (int i = 2; i < parts.length; i++) {
            long sub = Long.parseLong(parts[i]);
            for (int k = 0; k < 4; k++) {
                b[8 + 4 * (i - 2) + k] = (byte) (sub >>> (8 * k));
            }
        }
        return b;
    }

    /** The binary objectGUID of xxxxxxxx-xxxx-...: the first three groups little-endian, as formatGUID reads them. */
    static byte[] guidBytes(String guid) {
        String h = guid.replace("{", "").replace("}", "").replace("-", "");
        byte[] raw = new byte[16];
        for (int i = 0; i < 16; i++) {
            raw[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return new byte[]{raw[3], raw[2], raw[1], raw[0], raw[5], raw[4], raw[7], raw[6], raw[8], raw[9], raw[10], raw[11], raw[12], raw[13], raw[14], raw[15]};
    }

    /** A binary value escaped for a search filter, \xx per byte. */
    static String escapeBinary(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("\\%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String guidName(String guid) {
        String g = guid.trim();
        if (g.startsWith("{")) {
            g = g.substring(1, g.length() - 1);
        }
        return "<GUID=" + g + ">";
    }

    /** Escapes a value for use inside a search filter (RFC 4515). */
    public static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the search string with the report filters: every entry other than the scope flags
     * becomes an equality term, e.g. memberOf=CN=G,DC=x gives (&amp;base(memberOf=CN=G,DC=x)).
     */
    public static String buildFilter(String searchString, Properties searchFilters) {
        StringBuilder terms = new StringBuilder();
        if (searchFilters != null) {
            for (String key : new java.util.TreeSet<String>(searchFilters.stringPropertyNames())) {
                if (key.equals("DONT_INHERIT_OUS") || key.equals("DOMAIN_VS_DONT_INHERIT_OUS")) {
                    continue;
                }
                Object value = searchFilters.get(key);
                if (value instanceof String && !((String) value).isEmpty()) {
                    terms.append('(').append(key).append('=').append(escapeFilterValue((String) value)).append(')');
                }
            }
        }
        if (terms.length() == 0) {
            return searchString;
        }
        return "(&" + searchString + terms + ")";
    }

    /**
     * A domain controller also takes a negated item without its own parentheses, as in
     * "(!manager=*)"; the LDAP client wants "(!(manager=*))".
     */
    static String asDomainControllerTakesIt(String filter) {
        return filter == null ? null : filter.replaceAll("\\(!([^()]+)\\)", "(!($1))");
    }

    /** One level below the container when the filters say so (Boolean true or "true"), else the subtree. */
    static int getScope(Properties searchFilters) {
        Object v = searchFilters == null ? null : searchFilters.get("DONT_INHERIT_OUS");
        return v != null && "true".equalsIgnoreCase(v.toString()) ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE;
    }

    public static long toFileTime(long millis) {
        return (millis + FILETIME_EPOCH_DIFF_MILLIS) * 10000L;
    }

    public static long fromFileTime(long fileTime) {
        return fileTime / 10000L - FILETIME_EPOCH_DIFF_MILLIS;
    }

    /** Formats the 16 bytes of objectGUID as {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}. */
    public static String formatGUID(byte[] b) {
        return String.format("{%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x}",
                b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]).toUpperCase(Locale.ENGLISH);
    }

    /** Formats a binary SID as S-1-5-21-... */
    public static String formatSID(byte[] b) {
        StringBuilder sb = new StringBuilder("S-").append(b[0] & 0xff);
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (b[i] & 0xff);
        }
        sb.append('-').append(authority);
        int count = b[1] & 0xff;
        for (int i = 0; i < count; i++) {
            int off = 8 + 4 * i;
            long sub = (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
            sb.append('-').append(sub);
        }
        return sb.toString();
    }

    static String formatValue(String attribute, Object value) {
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            if ("objectGUID".equalsIgnoreCase(attribute) && b.length == 16) {
                return formatGUID(b);
            }
            for (String sid : SID_ATTRIBUTES) {
                if (sid.equalsIgnoreCase(attribute)) {
                    return formatSID(b);
                }
            }
            return null;
        }
        String s = String.valueOf(value);
        if (s.length() >= 15 && s.endsWith("Z") && s.matches("\\d{14}(\\.\\d+)?Z")) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return String.valueOf(toFileTime(f.parse(s.substring(0, 14)).getTime()));
            } catch (ParseException e) {
                return s;
            }
        }
        return s;
    }

    /**
     * The attributes of one entry keyed by the names the caller asked for (AD may answer in
     * another case), each with its list of values. Photos stay byte arrays.
     */
    static Properties toProperties(DirContext ctx, String dn, Attributes attrs, List attributeList, boolean needDN) throws NamingException {
        Properties p = new Properties();
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        while (all.hasMore()) {
            Attribute a = all.next();
            String id = a.getID();
            int range = id.indexOf(";range=");
            if (range > 0) {
                id = id.substring(0, range);
            }
            String key = id;
            if (attributeList != null) {
                for (Object requested : attributeList) {
                    if (id.equalsIgnoreCase(String.valueOf(requested))) {
                        key = String.valueOf(requested);
                    }
                }
            }
            ArrayList values = new ArrayList();
            NamingEnumeration<?> e = a.getAll();
            while (e.hasMore()) {
                Object v = e.next();
                if ("member".equalsIgnoreCase(id)) {
                    values.add(getMember(ctx, String.valueOf(v)));
                } else if (v instanceof byte[] && formatValue(id, v) == null) {
                    values.add(v);
                } else {
                    values.add(formatValue(id, v));
                }
            }
            p.put(key, values);
        }
        if (dn != null && (needDN || p.get("distinguishedName") == null)) {
            ArrayList dnList = new ArrayList();
            dnList.add(dn);
            p.put("distinguishedName", dnList);
        }
        return p;
    }

    /** A member of a group as cn, distinguishedName and objectGUID. */
    static Properties getMember(DirContext ctx, String dn) {
        Properties member = new Properties();
        member.setProperty("distinguishedName", dn);
        try {
            LdapName name = new LdapName(dn);
            member.setProperty("cn", String.valueOf(name.getRdn(name.size() - 1).getValue()));
            Attribute guid = ctx.getAttributes(name, new String[]{"objectGUID"}).get("objectGUID");
            if (guid != null && guid.get() instanceof byte[]) {
                member.setProperty("objectGUID", formatGUID((byte[]) guid.get()));
            }
        } catch (NamingException e) {
            LOGGER.log(Level.FINE, "member " + dn, e);
        }
        return member;
    }

    static String[] toArray(List attributeList) {
        if (attributeList == null || attributeList.isEmpty()) {
            return null;
        }
        String[] a = new String[attributeList.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = String.valueOf(attributeList.get(i));
        }
        return a;
    }

    static String first(Properties p, String attribute) {
        Object values = p == null ? null : p.get(attribute);
        if (values instanceof List && !((List) values).isEmpty()) {
            Object v = ((List) values).get(0);
            return v == null ? null : v.toString();
        }
        return null;
    }

    // ---------------------------------------------------------------- search

    /** Calls back with every object; uses paged results so that large containers come whole. */
    interface ResultHandler {
        void handle(Properties p) throws NamingException;
    }

    static void search(LdapContext ctx, String baseDN, String filter, List attributeList, int scope, Control[] extra, ResultHandler handler) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(scope);
        sc.setReturningAttributes(toArray(attributeList));
        byte[] cookie = null;
        do {
            List<Control> controls = new ArrayList<Control>();
            if (scope != SearchControls.OBJECT_SCOPE) {
                try {
                    controls.add(new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL));
                } catch (IOException e) {
                    throw new NamingException(e.getMessage());
                }
            }
            if (extra != null) {
                for (Control c : extra) {
                    controls.add(c);
                }
            }
            ctx.setRequestControls(controls.toArray(new Control[0]));
            NamingEnumeration<SearchResult> results = ctx.search(toName(ctx, baseDN), asDomainControllerTakesIt(filter), sc);
            try {
                while (results.hasMore()) {
                    SearchResult r = results.next();
                    handler.handle(toProperties(ctx, r.getNameInNamespace(), r.getAttributes(), attributeList, false));
                }
            } catch (PartialResultException e) {
                LOGGER.log(Level.FINE, "Referral skipped: " + e.getMessage());
            }
            cookie = null;
            Control[] response = ctx.getResponseControls();
            if (response != null) {
                for (Control c : response) {
                    if (c instanceof PagedResultsResponseControl) {
                        cookie = ((PagedResultsResponseControl) c).getCookie();
                    }
                }
            }
        } while (cookie != null && cookie.length > 0);
        ctx.setRequestControls(null);
    }

    static ArrayList searchList(LdapContext ctx, String baseDN, String filter, List attributeList, int scope) throws NamingException {
        final ArrayList list = new ArrayList();
        search(ctx, baseDN, filter, attributeList, scope, null, new ResultHandler() {
            public void handle(Properties p) {
                list.add(p);
            }
        });
        return list;
    }

    /** Runs a report search for the domain and hands each object to the listener. */
    static void searchToListener(String domainName, Long loginId, String baseDN, String filter, ArrayList attributeList, Properties searchFilters, Control[] extra, final NativeListener listener) throws Exception {
        LdapContext ctx = connect(domainName, loginId == null ? 1L : loginId);
        try {
            search(ctx, baseDN, buildFilter(filter, searchFilters), attributeList, getScope(searchFilters), extra, new ResultHandler() {
                public void handle(Properties p) {
                    listener.addRow(p);
                }
            });
        } catch (NamingException e) {
            throw toNativeException(e, null, baseDN);
        } finally {
            close(ctx);
        }
    }

    public static void getObjects(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, String searchString, NativeListener listener, Properties searchFilters) throws Exception {
        searchToListener(domainName, loginId, distinguishedName, searchString, attributeList, searchFilters, null, listener);
    }

    /** All objects matching the filter below the container, with their attributes. */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String distinguishedName, ArrayList attributeList, String searchString) throws NativeException {
        LdapContext ctx = connect(domainDetails, null);
        try {
            return searchList(ctx, distinguishedName, searchString, attributeList, SearchControls.SUBTREE_SCOPE);
        } catch (NamingException e) {
            throw toNativeException(e, null, distinguishedName);
        } finally {
            close(ctx);
        }
    }

    public static ArrayList getComputers(String domainName, String[] attributes, String searchString, String defaultNamingContext) throws Exception {
        ArrayList attributeList = new ArrayList();
        for (String a : attributes) {
            attributeList.add(a);
        }
        return getObjectsWithOutListener(getDomainDetails(domainName, 1L), defaultNamingContext, attributeList, searchString);
    }

    static Properties getObject(LdapContext ctx, String name, List attributeList, boolean needDN) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        sc.setReturningAttributes(toArray(attributeList));
        NamingEnumeration<SearchResult> results = ctx.search(toName(ctx, name), "(objectClass=*)", sc);
        if (!results.hasMore()) {
            throw new NameNotFoundException(name);
        }
        SearchResult r = results.next();
        return toProperties(ctx, r.getNameInNamespace(), r.getAttributes(), attributeList, needDN);
    }

    public static Properties getObjectProperties(String domainName, long loginId, String objDN, ArrayList attributeList) throws Exception {
        LdapContext ctx = connect(domainName, loginId);
        try {
            return getObject(ctx, objDN, attributeList, false);
        } catch (NamingException e) {
            throw toNativeException(e, null, objDN);
        } finally {
            close(ctx);
        }
    }

    public static Properties getObjectFromGUID(Properties domainDetails, String guid, ArrayList attributeList) throws Exception {
        return getObjectFromGUID(domainDetails, guid, attributeList, false);
    }

    /** The object with the GUID (with or without braces). */
    public static Properties getObjectFromGUID(Properties domainDetails, String guid, ArrayList attributeList, boolean needDN) throws Exception {
        LdapContext ctx = connect(domainDetails, null);
        try {
            return getObject(ctx, guidName(guid), attributeList, needDN);
        } catch (NamingException e) {
            throw toNativeException(e, null, guid);
        } finally {
            close(ctx);
        }
    }

    /** The requested terminal-services attributes of the user, under TerminalService. */
    public static Properties getUserTerminalObjects(String domainName, Long loginId, String guid, ArrayList attributeList) throws Exception {
        Properties result = new Properties();
        Properties user = getObjectFromGUID(getDomainDetails(domainName, loginId), guid, attributeList);
        user.remove("distinguishedName");
        result.put("TerminalService", user);
        return result;
    }

    /**
     * The container (domain root when rootPath is empty) with its child containers, keyed by GUID
     * when isGuidPassed is "true" and by DN otherwise.
     */
    public static DirectoryObject getDomainObject(String domainName, Long loginId, String rootPath, String isGuidPassed) throws Exception {
        Properties domainDetails = getDomainDetails(domainName, loginId);
        boolean byGuid = "true".equalsIgnoreCase(isGuidPassed);
        String base = rootPath == null || rootPath.isEmpty() ? domainDetails.getProperty("DEFAULT_NAMING_CONTEXT") : (byGuid && !rootPath.contains("=") ? guidName(rootPath) : rootPath);
        ArrayList attrs = new ArrayList();
        attrs.add("name");
        attrs.add("objectGUID");
        attrs.add("objectClass");
        LdapContext ctx = connect(domainDetails, null);
        try {
            Properties root = getObject(ctx, base, attrs, true);
            DirectoryObject object = toDirectoryObject(root, domainName);
            final Properties children = new Properties();
            final boolean guidKeys = byGuid;
            search(ctx, first(root, "distinguishedName"), "(|(objectClass=organizationalUnit)(objectClass=container)(objectClass=builtinDomain))", attrs, SearchControls.ONELEVEL_SCOPE, null, new ResultHandler() {
                public void handle(Properties p) {
                    DirectoryObject child = toDirectoryObject(p, null);
                    children.put(guidKeys ? first(p, "objectGUID") : first(p, "distinguishedName"), child);
                }
            });
            object.setChildObjects(children);
            object.setIsLeaf(children.isEmpty());
            return object;
        } catch (NamingException e) {
            throw toNativeException(e, null, base);
        } finally {
            close(ctx);
        }
    }

    static DirectoryObject toDirectoryObject(Properties p, String name) {
        DirectoryObject o = new DirectoryObject();
        o.setName(name != null ? name : first(p, "name"));
        o.setRelativeName(first(p, "distinguishedName"));
        o.setGuid(first(p, "objectGUID"));
        List classes = (List) p.get("objectClass");
        o.setObjectClass(classes == null || classes.isEmpty() ? null : String.valueOf(classes.get(classes.size() - 1)));
        o.setIsContainer(true);
        o.setIsLeaf(false);
        return o;
    }

    // ---------------------------------------------------------------- reports

    public static void getDisabledAccounts(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, Properties searchFilters) throws Exception {
        searchToListener(domainName, loginId, distinguishedName, "(&" + USER_FILTER + "(" + UAC_BIT + UF_ACCOUNTDISABLE + "))", attributeList, searchFilters, null, listener);
    }

    public static void getSmartcardAccounts(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, Properties searchFilters) throws Exception {
        searchToListener(domainName, loginId, distinguishedName, "(&" + USER_FILTER + "(" + UAC_BIT + UF_SMARTCARD_REQUIRED + "))", attributeList, searchFilters, null, listener);
    }

    /** Accounts whose expiry date has passed (0 and the maximum value mean never). */
    public static void getAccountExpiredUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, Properties searchFilters) throws Exception {
        long now = toFileTime(System.currentTimeMillis());
        searchToListener(domainName, loginId, distinguishedName, "(&" + USER_FILTER + "(accountExpires>=1)(accountExpires<=" + now + "))", attributeList, searchFilters, null, listener);
    }

    /** Accounts that expire from now up to the given time (epoch milliseconds). */
    public static void getSoonToExpireUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, long time, Properties searchFilters) throws Exception {
        long now = toFileTime(System.currentTimeMillis());
        searchToListener(domainName, loginId, distinguishedName, "(&" + USER_FILTER + "(accountExpires>=" + now + ")(accountExpires<=" + toFileTime(time) + "))", attributeList, searchFilters, null, listener);
    }

    static String expiringPasswordFilter() {
        return "(&" + USER_FILTER + "(pwdLastSet>=1)(!(" + UAC_BIT + UF_DONT_EXPIRE_PASSWD + ")))";
    }

    /** Users whose password was last set at or before the cutoff (epoch milliseconds). */
    public static void getPasswordExpiredUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, long cutoff, Properties searchFilters) throws Exception {
        String filter = "(&" + expiringPasswordFilter() + "(pwdLastSet<=" + toFileTime(cutoff) + "))";
        searchToListener(domainName, loginId, distinguishedName, filter, attributeList, searchFilters, null, listener);
    }

    /** Users whose password was set between the two times (epoch milliseconds), so it expires soon. */
    public static void getSoonToPasswordExpireUsers(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, long maxtime, long time, Properties searchFilters) throws Exception {
        String filter = "(&" + expiringPasswordFilter() + "(pwdLastSet>=" + toFileTime(maxtime) + ")(pwdLastSet<=" + toFileTime(time) + "))";
        searchToListener(domainName, loginId, distinguishedName, filter, attributeList, searchFilters, null, listener);
    }

    /**
     * The maximum password age (100 ns ticks, positive) that applies to a user: that of its
     * resultant password settings object when the list holds it, else the domain's.
     */
    static long getMaxPwdAge(Properties user, ArrayList psoList, long domMaxPwdAgeTime) {
        return getPSOValue(user, psoList, "MAX_PWD_AGE", domMaxPwdAgeTime);
    }

    static long getPSOValue(Properties user, ArrayList psoList, String column, long domainValue) {
        String pso = first(user, "msDS-ResultantPSO");
        if (pso != null && psoList != null) {
            for (Object o : psoList) {
                if (o instanceof java.util.Map) {
                    java.util.Map row = (java.util.Map) o;
                    Object dn = row.get("PSO_DIS_NAME");
                    Object value = row.get(column);
                    if (dn != null && pso.equalsIgnoreCase(dn.toString()) && value != null) {
                        return Math.abs(Long.parseLong(value.toString()));
                    }
                }
            }
        }
        return Math.abs(domainValue);
    }

    static ArrayList withAttributes(ArrayList attributeList, String... more) {
        ArrayList list = new ArrayList(attributeList);
        for (String a : more) {
            if (!list.contains(a)) {
                list.add(a);
            }
        }
        return list;
    }

    /** Password-expired users when password settings objects may change the maximum age per user. */
    public static void getPasswordExpiredUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attributeList, final ArrayList psoList, final long domMaxPwdAgeTime, final NativeListener listener, Properties searchFilters) throws Exception {
        final long now = toFileTime(System.currentTimeMillis());
        searchToListener(domainName, loginId, dn, expiringPasswordFilter(), withAttributes(attributeList, "pwdLastSet", "msDS-ResultantPSO"), searchFilters, null, new NativeListener() {
            public void addRow(Properties p) {
                long maxAge = getMaxPwdAge(p, psoList, domMaxPwdAgeTime);
                if (maxAge > 0 && Long.parseLong(first(p, "pwdLastSet")) + maxAge <= now) {
                    listener.addRow(p);
                }
            }
        });
    }

    /** Users whose password expires within reportTime (100 ns ticks) from now. */
    public static void getSoonToPasswordExpireUsersForW2K8(String domainName, Long loginId, String dn, ArrayList attributeList, final ArrayList psoList, final long domMaxPwdAgeTime, final long reportTime, final NativeListener listener, Properties searchFilters) throws Exception {
        final long now = toFileTime(System.currentTimeMillis());
        searchToListener(domainName, loginId, dn, expiringPasswordFilter(), withAttributes(attributeList, "pwdLastSet", "msDS-ResultantPSO"), searchFilters, null, new NativeListener() {
            public void addRow(Properties p) {
                long maxAge = getMaxPwdAge(p, psoList, domMaxPwdAgeTime);
                long expiry = Long.parseLong(first(p, "pwdLastSet")) + maxAge;
                if (maxAge > 0 && expiry > now && expiry <= now + reportTime) {
                    listener.addRow(p);
                }
            }
        });
    }

    /**
     * Accounts still locked: locked within the lockout duration (100 ns ticks; 0 means until an
     * administrator unlocks), the user's password settings object overriding the domain's.
     */
    public static void getLockedOutAccounts(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, final ArrayList psoList, final long domLockDur, final NativeListener listener, Properties searchFilters) throws Exception {
        final long now = toFileTime(System.currentTimeMillis());
        searchToListener(domainName, loginId, distinguishedName, "(&" + USER_FILTER + "(lockoutTime>=1))", withAttributes(attributeList, "lockoutTime", "msDS-ResultantPSO"), searchFilters, null, new NativeListener() {
            public void addRow(Properties p) {
                long duration = getPSOValue(p, psoList, "LOCKOUT_DURATION", domLockDur);
                if (duration == 0 || Long.parseLong(first(p, "lockoutTime")) + duration > now) {
                    listener.addRow(p);
                }
            }
        });
    }

    /** Users that have not logged on to the controller since the cutoff (epoch milliseconds). */
    public static void getInActiveUsers(Properties domainDetails, String distinguishedName, String dcName, ArrayList attributeList, NativeListener listener, Properties searchFilters, long value) throws Exception {
        Properties details = (Properties) domainDetails.clone();
        if (dcName != null && !dcName.isEmpty()) {
            details.setProperty("DOMAIN_CONTROLLER_NAME", dcName);
        }
        String filter = "(&" + USER_FILTER + "(|(!(lastLogon=*))(lastLogon<=" + toFileTime(value) + ")))";
        LdapContext ctx = connect(details, null);
        try {
            final NativeListener l = listener;
            search(ctx, distinguishedName, buildFilter(filter, searchFilters), attributeList, getScope(searchFilters), null, new ResultHandler() {
                public void handle(Properties p) {
                    l.addRow(p);
                }
            });
        } catch (NamingException e) {
            throw toNativeException(e, null, distinguishedName);
        } finally {
            close(ctx);
        }
    }

    /** Users deleted since the time (LDAP generalized time), read from the Deleted Objects container. */
    public static void getRecentlyDeletedUsers(String domainName, Long loginId, ArrayList attributeList, NativeListener listener, Properties searchFilters, String time) throws Exception {
        Properties domainDetails = getDomainDetails(domainName, loginId == null ? 1L : loginId);
        String base = "CN=Deleted Objects," + domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
        String filter = "(&(isDeleted=TRUE)(objectClass=user)(!(objectClass=computer))(whenChanged>=" + time + "))";
        Control[] showDeleted = {new BasicControl(SHOW_DELETED_OID, true, null)};
        searchToListener(domainName, loginId, base, filter, attributeList, searchFilters, showDeleted, listener);
    }

    /** Accounts that run services on the given computers: users with a service principal name on them. */
    public static void getServiceAccounts(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, ArrayList compList, NativeListener listener, Properties searchFilters) throws Exception {
        StringBuilder spn = new StringBuilder("(|");
        for (Object comp : compList) {
            String name = escapeFilterValue(String.valueOf(comp));
            spn.append("(servicePrincipalName=*/").append(name).append(")(servicePrincipalName=*/").append(name).append(".*)(servicePrincipalName=*/").append(name).append(":*)");
        }
        spn.append(')');
        searchToListener(domainName, loginId, distinguishedName, "(&" + USER_FILTER + spn + ")", attributeList, searchFilters, null, listener);
    }

    // ---------------------------------------------------------------- domain

    /** The domain controllers that DNS publishes for the domain, by priority. */
    public static ArrayList GetDCName(String domainName) {
        ArrayList list = new ArrayList();
        if (domainName == null || domainName.isEmpty()) {
            return list;
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, "dns:");
        DirContext dns = null;
        try {
            dns = new InitialDirContext(env);
            Attribute srv = dns.getAttributes("_ldap._tcp.dc._msdcs." + domainName, new String[]{"SRV"}).get("SRV");
            TreeMap<String, String> sorted = new TreeMap<String, String>();
            for (int i = 0; srv != null && i < srv.size(); i++) {
                String[] parts = String.valueOf(srv.get(i)).trim().split("\\s+");
                String host = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
                sorted.put(String.format("%05d-%05d-%s", Integer.parseInt(parts[0]), 65535 - Integer.parseInt(parts[1]), host), host);
            }
            for (String host : sorted.values()) {
                if (!list.contains(host)) {
                    list.add(host);
                }
            }
        } catch (NamingException e) {
            LOGGER.log(Level.INFO, "No domain controllers published for " + domainName + ": " + e);
        } finally {
            close(dns);
        }
        return list;
    }

    /**
     * Reads the domain's naming contexts (default, root, configuration and schema), DNS and NetBIOS names
     * (and those of the service account's domain, USER_DOMAIN_DNS_NAME and USER_DOMAIN_FLAT_NAME) and functional level from the
     * first controller that answers. DOMAIN_CONTROLLER_LIST holds every controller tried; the ones
     * that failed, and the domain when none answered, are recorded in nativeError.
     */
    public static Properties GetDomainDetails(Properties domainDetails, NativeError nativeError) {
        Properties details = new Properties();
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        Properties settings = (Properties) domainDetails.clone();
        List<String> hosts = new ArrayList<String>();
        Object configured = domainDetails.get("DOMAIN_CONTROLLER_LIST");
        if (configured instanceof Collection && !((Collection) configured).isEmpty()) {
            hosts.addAll(getHosts(domainDetails));
        } else {
            hosts.addAll(GetDCName(domainName));
            if (hosts.isEmpty() && domainName != null) {
                hosts.add(domainName);
            }
        }
        settings.put("DOMAIN_CONTROLLER_LIST", new ArrayList<String>(hosts));
        settings.remove("DOMAIN_CONTROLLER_NAME");
        details.put("DOMAIN_CONTROLLER_LIST", new ArrayList<String>(hosts));
        LdapContext ctx = null;
        try {
            ctx = connect(settings, nativeError);
            Attributes rootDSE = ctx.getAttributes("", new String[]{"defaultNamingContext", "rootDomainNamingContext", "configurationNamingContext", "schemaNamingContext", "domainFunctionality"});
            String defaultNC = String.valueOf(rootDSE.get("defaultNamingContext").get());
            details.setProperty("DEFAULT_NAMING_CONTEXT", defaultNC);
            putIfPresent(details, "ROOT_DOMAIN_NAMING_CONTEXT", rootDSE.get("rootDomainNamingContext"));
            putIfPresent(details, "CONFIGURATION_NAMING_CONTEXT", rootDSE.get("configurationNamingContext"));
            putIfPresent(details, "SCHEMA_NAMING_CONTEXT", rootDSE.get("schemaNamingContext"));
            putIfPresent(details, "DOMAIN_FUNCTIONAL_LEVEL", rootDSE.get("domainFunctionality"));
            details.setProperty("DOMAIN_DNS_NAME", getDNSName(defaultNC));
            Attribute config = rootDSE.get("configurationNamingContext");
            if (config != null) {
                ArrayList attrs = new ArrayList();
                attrs.add("nETBIOSName");
                ArrayList crossRefs = searchList(ctx, "CN=Partitions," + config.get(), "(&(objectClass=crossRef)(nCName=" + escapeFilterValue(defaultNC) + "))", attrs, SearchControls.ONELEVEL_SCOPE);
                String flat = crossRefs.isEmpty() ? null : first((Properties) crossRefs.get(0), "nETBIOSName");
                if (flat != null) {
                    details.setProperty("DOMAIN_FLAT_NAME", flat);
                }
            }
            String userDomain = domainDetails.getProperty("USER_DOMAIN_NAME", domainName);
            boolean sameDomain = userDomain == null || userDomain.equalsIgnoreCase(domainName) || userDomain.equalsIgnoreCase(details.getProperty("DOMAIN_DNS_NAME"))
                    || userDomain.equalsIgnoreCase(details.getProperty("DOMAIN_FLAT_NAME"));
            details.setProperty("USER_DOMAIN_DNS_NAME", sameDomain ? details.getProperty("DOMAIN_DNS_NAME") : userDomain);
            if (sameDomain && details.getProperty("DOMAIN_FLAT_NAME") != null) {
                details.setProperty("USER_DOMAIN_FLAT_NAME", details.getProperty("DOMAIN_FLAT_NAME"));
            }
        } catch (NativeException e) {
            LOGGER.log(Level.INFO, "Domain details of " + domainName + " not read: " + e.getExceptionMsg());
        } catch (NamingException e) {
            nativeError.setErrorList(domainName, "SEVERE", getErrorCode(e), getErrorKey(e, null));
        } finally {
            close(ctx);
        }
        return details;
    }

    private static void putIfPresent(Properties p, String key, Attribute a) throws NamingException {
        if (a != null && a.get() != null) {
            p.setProperty(key, String.valueOf(a.get()));
        }
    }

    /** DC=child,DC=corp,DC=com gives child.corp.com. */
    public static String getDNSName(String dn) throws InvalidNameException {
        StringBuilder sb = new StringBuilder();
        LdapName name = new LdapName(dn);
        for (int i = name.size() - 1; i >= 0; i--) {
            if ("DC".equalsIgnoreCase(name.getRdn(i).getType())) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(name.getRdn(i).getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Domain discovery: the domain of this host's DNS name, when DNS publishes controllers for it
     * and it is not configured yet, is added to the domain configuration.
     */
    public static void getValidDomains() throws Exception {
        String host = InetAddress.getLocalHost().getCanonicalHostName();
        int dot = host.indexOf('.');
        if (dot < 0) {
            LOGGER.log(Level.INFO, "Host name {0} has no domain; no domain discovered", host);
            return;
        }
        String domainName = host.substring(dot + 1);
        ArrayList dcs = GetDCName(domainName);
        if (!dcs.isEmpty() && DomainHandler.getDomainData("DOMAIN_DNS_NAME", domainName, "DOMAIN_NAME") == null
                && DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_NAME") == null) {
            DomainHandler.addDomain(domainName, dcs);
        }
    }

    /** True when a controller of the domain answers a bind with the domain's service account. */
    public static boolean CheckServerStatus(String domainName, Long loginId) {
        LdapContext ctx = null;
        try {
            ctx = connect(domainName, loginId == null ? 1L : loginId);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Domain " + domainName + " not reachable: " + e.getMessage());
            return false;
        } finally {
            close(ctx);
        }
    }

    /**
     * The current time of the controller as a Windows file time; this server's time when no
     * controller of the domain answers.
     */
    public static Long getDcCurrentTime(String domainName, Long loginId) {
        LdapContext ctx = null;
        try {
            ctx = connect(domainName, loginId == null ? 1L : loginId);
            Attribute t = ctx.getAttributes("", new String[]{"currentTime"}).get("currentTime");
            return Long.valueOf(formatValue("currentTime", t.get()));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Time of the controllers of " + domainName + " could not be read; the server's time is used", e);
            return toFileTime(System.currentTimeMillis());
        } finally {
            close(ctx);
        }
    }

    static Properties getDomainRootValues(String domainName, long loginId, String... attributes) throws Exception {
        Properties domainDetails = getDomainDetails(domainName, loginId);
        ArrayList attrs = new ArrayList();
        for (String a : attributes) {
            attrs.add(a);
        }
        LdapContext ctx = connect(domainDetails, null);
        try {
            Properties root = getObject(ctx, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrs, false);
            Properties p = new Properties();
            for (String a : attributes) {
                String v = first(root, a);
                if (v != null) {
                    p.setProperty(a, v);
                }
            }
            return p;
        } catch (NamingException e) {
            throw toNativeException(e, null, domainName);
        } finally {
            close(ctx);
        }
    }

    /** lockoutDuration, lockoutThreshold and lockOutObservationWindow of the domain; intervals as positive 100-ns counts (0: until unlocked). */
    public static Properties getAccountLockOutPolicy(String domainName, Long loginId) throws Exception {
        Properties p = getDomainRootValues(domainName, loginId == null ? 1L : loginId, "lockoutDuration", "lockoutThreshold", "lockOutObservationWindow");
        for (String interval : new String[]{"lockoutDuration", "lockOutObservationWindow"}) {
            String v = p.getProperty(interval);
            if (v != null) {
                long ticks = Long.parseLong(v);
                p.setProperty(interval, String.valueOf(ticks == Long.MIN_VALUE ? 0L : Math.abs(ticks)));
            }
        }
        return p;
    }

    /** The domain password policy; minPwdAge and maxPwdAge in days. */
    public static Properties getPasswordPolicy(String domainName, long loginId) throws Exception {
        Properties p = getDomainRootValues(domainName, loginId, "minPwdAge", "maxPwdAge", "minPwdLength", "pwdHistoryLength", "pwdProperties");
        for (String age : new String[]{"minPwdAge", "maxPwdAge"}) {
            String v = p.getProperty(age);
            if (v != null) {
                long ticks = Math.abs(Long.parseLong(v));
                p.setProperty(age, ticks == Long.MAX_VALUE || ticks == Long.MIN_VALUE ? "0" : String.valueOf(ticks / 864000000000L));
            }
        }
        return p;
    }

    // ---------------------------------------------------------------- accounts

    static String sidName(String sid) {
        return "<SID=" + sid + ">";
    }

    static int getUserAccountControl(String domainName, long loginId, String sid) throws Exception {
        ArrayList attrs = new ArrayList();
        attrs.add("userAccountControl");
        Properties p = getObjectProperties(domainName, loginId, sidName(sid), attrs);
        String uac = first(p, "userAccountControl");
        return uac == null ? 0 : Integer.parseInt(uac);
    }

    public static boolean checkPasswordNeverExpires(String domainName, long loginId, String sid) throws Exception {
        return (getUserAccountControl(domainName, loginId, sid) & UF_DONT_EXPIRE_PASSWD) != 0;
    }

    /** True when the account's security descriptor denies Everyone or Self the change-password right. */
    public static boolean checkCantChangePassword(String domainName, long loginId, String sid) throws Exception {
        LdapContext ctx = connect(domainName, loginId);
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            sc.setReturningAttributes(new String[]{"nTSecurityDescriptor"});
            // Owner, group and DACL only (SD flags control), as a non-administrator may read them.
            ctx.setRequestControls(new Control[]{new BasicControl("1.2.840.113556.1.4.801", true, new byte[]{0x30, 0x03, 0x02, 0x01, 0x07})});
            NamingEnumeration<SearchResult> r = ctx.search(toName(ctx, sidName(sid)), "(objectClass=*)", sc);
            Attribute sd = r.hasMore() ? r.next().getAttributes().get("nTSecurityDescriptor") : null;
            return sd != null && isChangePasswordDenied((byte[]) sd.get());
        } catch (NamingException e) {
            throw toNativeException(e, null, sid);
        } finally {
            close(ctx);
        }
    }

    /** Looks for an access-denied object ACE for User-Change-Password given to S-1-1-0 or S-1-5-10. */
    static boolean isChangePasswordDenied(byte[] sd) {
        int daclOffset = le32(sd, 16);
        if (daclOffset == 0) {
            return false;
        }
        int count = le16(sd, daclOffset + 4);
        int pos = daclOffset + 8;
        for (int i = 0; i < count && pos + 4 <= sd.length; i++) {
            int type = sd[pos] & 0xff;
            int size = le16(sd, pos + 2);
            if (type == 0x06) {
                int flags = le32(sd, pos + 8);
                int off = pos + 12;
                String objectType = null;
                if ((flags & 1) != 0) {
                    byte[] guid = new byte[16];
                    System.arraycopy(sd, off, guid, 0, 16);
                    objectType = formatGUID(guid);
                    off += 16;
                }
                if ((flags & 2) != 0) {
                    off += 16;
                }
                byte[] sid = new byte[pos + size - off];
                System.arraycopy(sd, off, sid, 0, sid.length);
                String trustee = formatSID(sid);
                if (objectType != null && objectType.equalsIgnoreCase("{" + CHANGE_PASSWORD_GUID + "}") && ("S-1-1-0".equals(trustee) || "S-1-5-10".equals(trustee))) {
                    return true;
                }
            }
            pos += size;
        }
        return false;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int off) {
        return le16(b, off) | le16(b, off + 2) << 16;
    }

    /** The unicodePwd value AD takes: the quoted password in UTF-16LE. */
    public static byte[] encodePassword(String password) {
        return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
    }

    static boolean isAllDCs(String updateInAllDCs) {
        return updateInAllDCs != null && ("1".equals(updateInAllDCs) || "true".equalsIgnoreCase(updateInAllDCs));
    }

    /**
     * Applies the modifications to the object, on the first controller that answers or, when
     * updateInAllDCs is set, on every controller of the domain.
     */
    static void modify(String domainName, long loginId, String name, ModificationItem[] mods, String updateInAllDCs, String constraintKey) throws Exception {
        Properties domainDetails = getDomainDetails(domainName, loginId);
        List<String> hosts = isAllDCs(updateInAllDCs) ? getHosts(domainDetails) : null;
        if (hosts == null || hosts.size() < 2) {
            hosts = new ArrayList<String>();
            hosts.add(null);
        }
        for (String host : hosts) {
            Properties settings = domainDetails;
            if (host != null) {
                settings = (Properties) domainDetails.clone();
                settings.setProperty("DOMAIN_CONTROLLER_NAME", host);
                settings.remove("DOMAIN_CONTROLLER_LIST");
            }
            LdapContext ctx = connect(settings, null);
            try {
                ctx.modifyAttributes(toName(ctx, name), mods);
            } catch (NamingException e) {
                throw toNativeException(e, constraintKey, name);
            } finally {
                close(ctx);
            }
        }
    }

    static String userName(Hashtable userDetails) {
        Object dn = userDetails.get("USER_DN");
        if (dn != null && !dn.toString().isEmpty()) {
            return dn.toString();
        }
        return sidName(String.valueOf(userDetails.get("USER_SID")));
    }

    /** Administrative reset of the password to PASSWORD. */
    public static void setPassword(Long adminId, Hashtable userDetails, String updateInAllDCs) throws Exception {
        ModificationItem[] mods = {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", encodePassword((String) userDetails.get("PASSWORD"))))};
        modify((String) userDetails.get("DOMAIN_NAME"), adminId, userName(userDetails), mods, updateInAllDCs, "adssp.error.native.reset.password_policy");
    }

    /** The user's own change from OLD_PASSWORD to NEW_PASSWORD; AD checks the old one and the policy. */
    public static void changePassword(Long loginId, String updateInAllDCs, Hashtable userDetails) throws Exception {
        ModificationItem[] mods = {
            new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd", encodePassword((String) userDetails.get("OLD_PASSWORD")))),
            new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("unicodePwd", encodePassword((String) userDetails.get("NEW_PASSWORD"))))};
        modify((String) userDetails.get("DOMAIN_NAME"), 1L, userName(userDetails), mods, updateInAllDCs, "adssp.error.native.change_password_policy");
    }

    /** The change a user whose password must be changed at next logon makes (it can no longer bind itself). */
    public static void userMustChangePassword(Long loginId, String updateInAllDCs, Hashtable userDetails) throws Exception {
        changePassword(loginId, updateInAllDCs, userDetails);
    }

    public static void unlockUser(Long loginId, String updateInAllDCs, Hashtable userDetails) throws Exception {
        ModificationItem[] mods = {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("lockoutTime", "0"))};
        try {
            modify((String) userDetails.get("DOMAIN_NAME"), loginId, userName(userDetails), mods, updateInAllDCs, null);
        } catch (NativeException e) {
            if ("50".equals(e.getExceptionCode())) {
                throw new NativeException("SEVERE", "50", "adssp.error.native.no_unlock_priviledge", e.getExceptionKey());
            }
            throw e;
        }
    }

    /**
     * The modification for one attribute entry (ATTRIB_LDAP_NAME, ATTRIB_VALUE): an empty value
     * clears the attribute, a list sets all its values, booleans are written as TRUE/FALSE.
     */
    static ModificationItem toModification(java.util.Map entry) {
        String name = (String) entry.get("ATTRIB_LDAP_NAME");
        Object value = entry.get("ATTRIB_VALUE");
        BasicAttribute attribute = new BasicAttribute(name);
        if (value instanceof Collection) {
            for (Object v : (Collection) value) {
                if (v != null && !v.toString().isEmpty()) {
                    attribute.add(v.toString());
                }
            }
        } else if (value instanceof byte[]) {
            attribute.add(value);
        } else if (value != null && !value.toString().isEmpty()) {
            String s = value.toString();
            attribute.add("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) ? s.toUpperCase(Locale.ENGLISH) : s);
        }
        return new ModificationItem(attribute.size() == 0 ? DirContext.REMOVE_ATTRIBUTE : DirContext.REPLACE_ATTRIBUTE, attribute);
    }

    /** Sets the attributes of setAttributeList on the user with the SID. */
    public static void modifyUser(String domainName, Long loginId, String sid, String logonName, ArrayList setAttributeList, ArrayList addAttributeList, ArrayList addValueList, ArrayList removeAttributeList, ArrayList removeValueList, String allDC) throws Exception {
        ModificationItem[] mods = new ModificationItem[setAttributeList.size()];
        for (int i = 0; i < mods.length; i++) {
            mods[i] = toModification((java.util.Map) setAttributeList.get(i));
        }
        modify(domainName, loginId, sidName(sid), mods, allDC, "adssp.error.native.self_update.constraint_violation");
    }

    /**
     * Finds the user with the search string below the container and sets the attributes.
     * Connection failures are recorded under the domain, search failures under the container and
     * write failures under the search string.
     */
    public static NativeError searchAndModifyUser(String domainName, long loginId, String containerDN, String searchString, Properties userProps, ArrayList<Hashtable> setAttributeList, ArrayList addAttributeList, ArrayList addValueList, ArrayList removeAttributeList, ArrayList removeValueList) {
        NativeError err = new NativeError();
        LdapContext ctx = null;
        try {
            ctx = connect(getDomainDetails(domainName, loginId), err);
            ArrayList attrs = new ArrayList();
            attrs.add("distinguishedName");
            ArrayList users;
            try {
                users = searchList(ctx, containerDN, searchString, attrs, SearchControls.SUBTREE_SCOPE);
            } catch (NamingException e) {
                err.setErrorList(containerDN, "SEVERE", getErrorCode(e), getErrorKey(e, null));
                return err;
            }
            if (users.isEmpty()) {
                err.setErrorList(searchString, "SEVERE", "32", NO_SUCH_OBJECT);
                return err;
            }
            ModificationItem[] mods = new ModificationItem[setAttributeList.size()];
            for (int i = 0; i < mods.length; i++) {
                mods[i] = toModification(setAttributeList.get(i));
            }
            try {
                ctx.modifyAttributes(toName(ctx, first((Properties) users.get(0), "distinguishedName")), mods);
            } catch (NamingException e) {
                err.setErrorList(searchString, "SEVERE", getErrorCode(e), getErrorKey(e, "adssp.error.native.self_update.constraint_violation"));
            }
        } catch (NativeException e) {
            LOGGER.log(Level.INFO, "searchAndModifyUser: " + e.getExceptionMsg());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "searchAndModifyUser", e);
            err.setErrorList(domainName, "SEVERE", "-1", SET_ATTRIBUTE);
        } finally {
            close(ctx);
        }
        return err;
    }

    /**
     * Creates a workstation account in the container with the password. Failures to reach the
     * domain or container are recorded under the container, the creation under the account name.
     */
    public static NativeError addComputer(String domainName, Long loginId, String containerDN, String accountName, String samAccountName, String password, ArrayList setAttributeList, ArrayList addAttributeList, ArrayList addValueList) {
        NativeError err = new NativeError();
        LdapContext ctx = null;
        try {
            ctx = connect(getDomainDetails(domainName, loginId), err);
            Attributes attrs = new BasicAttributes(true);
            BasicAttribute oc = new BasicAttribute("objectClass");
            oc.add("top");
            oc.add("person");
            oc.add("organizationalPerson");
            oc.add("user");
            oc.add("computer");
            attrs.put(oc);
            attrs.put("cn", accountName);
            attrs.put("sAMAccountName", samAccountName);
            attrs.put("userAccountControl", String.valueOf(UF_WORKSTATION_TRUST_ACCOUNT));
            attrs.put("unicodePwd", encodePassword(password));
            LdapName dn = new LdapName(containerDN.replace("\\/", "/"));
            dn.add(new javax.naming.ldap.Rdn("CN", accountName));
            ctx.createSubcontext(dn, attrs).close();
        } catch (NativeException e) {
            err.setErrorList(containerDN, "SEVERE", e.getExceptionCode(), e.getExceptionMsg());
        } catch (NameNotFoundException e) {
            err.setErrorList(containerDN, "SEVERE", getErrorCode(e), NO_SUCH_OBJECT);
        } catch (NamingException e) {
            err.setErrorList(accountName, "SEVERE", getErrorCode(e), getErrorKey(e, "adssp.error.native.useradmin.set_attribute"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "addComputer", e);
            err.setErrorList(accountName, "SEVERE", "-1", SET_ATTRIBUTE);
        } finally {
            close(ctx);
        }
        return err;
    }

    // ---------------------------------------------------------------- photos

    static NativeError modifyPhoto(String dn, String guid, String photoAttrib, String domainName, Long loginId, byte[] photo) {
        NativeError err = new NativeError();
        BasicAttribute a = new BasicAttribute(photoAttrib);
        if (photo != null) {
            a.add(photo);
        }
        ModificationItem[] mods = {new ModificationItem(photo == null ? DirContext.REMOVE_ATTRIBUTE : DirContext.REPLACE_ATTRIBUTE, a)};
        try {
            modify(domainName, loginId == null ? 1L : loginId, dn, mods, null, "adssp.error.native.self_update.constraint_violation");
        } catch (NativeException e) {
            if (photo != null || !"16".equals(e.getExceptionCode())) {
                err.setErrorList(guid, "SEVERE", e.getExceptionCode(), e.getExceptionMsg());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "photo of " + dn, e);
            err.setErrorList(guid, "SEVERE", "-1", SET_ATTRIBUTE);
        }
        return err;
    }

    /** Writes the picture file (either path separator) to the photo attribute; errors under the GUID. */
    public static NativeError uploadPhoto(String dn, String guid, String photoAttrib, String domainName, Long loginId, String filePath) {
        try {
            byte[] photo = Files.readAllBytes(new File(filePath.replace('\\', File.separatorChar)).toPath());
            return modifyPhoto(dn, guid, photoAttrib, domainName, loginId, photo);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Photo file " + filePath + " not read", e);
            NativeError err = new NativeError();
            err.setErrorList(guid, "SEVERE", "-1", SET_ATTRIBUTE);
            return err;
        }
    }

    public static NativeError removePhoto(String dn, String guid, String photoAttrib, String domainName, long loginId) {
        return modifyPhoto(dn, guid, photoAttrib, domainName, loginId, null);
    }

    /** Saves the user's photo attribute as the cached profile photo file of the GUID, when it has one. */
    public static NativeError getUserPhoto(String dn, String guid, String photoAttrib, String domainName, Long loginId) {
        NativeError err = new NativeError();
        try {
            ArrayList attrs = new ArrayList();
            attrs.add(photoAttrib);
            Properties p = getObjectProperties(domainName, loginId == null ? 1L : loginId, dn, attrs);
            List values = (List) p.get(photoAttrib);
            if (values != null && !values.isEmpty() && values.get(0) instanceof byte[]) {
                File dir = new File(PhotoUploadHandler.PHOTO_PATH);
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(dir, guid + PhotoUploadHandler.PHOTO_FORMAT));
                try {
                    out.write((byte[]) values.get(0));
                } finally {
                    out.close();
                }
            }
        } catch (NativeException e) {
            err.setErrorList(guid, "SEVERE", e.getExceptionCode(), e.getExceptionMsg());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Photo of " + dn + " not read", e);
            err.setErrorList(guid, "SEVERE", "-1", SET_ATTRIBUTE);
        }
        return err;
    }

    // ---------------------------------------------------------------- authentication

    /**
     * Checks a domain user's password by binding as the user. IsAuthenticated is "true" also when
     * AD reports that the password has expired or must be changed (Status 532 or 773), since the
     * password itself was right; otherwise Status carries AD's reason (525, 52e, 530, 531, 533,
     * 701, 775) or Bind_Error the LDAP result code.
     */
    public static Properties DomainUserADAuth(String serverName, String domainName, String loginName, String password, String ssl) {
        Properties status = new Properties();
        status.setProperty("IsAuthenticated", "false");
        if (password == null || password.isEmpty()) {
            status.setProperty("Status", "52e");
            return status;
        }
        List<String> hosts = new ArrayList<String>();
        if (serverName != null && !serverName.isEmpty()) {
            hosts.add(serverName);
        }
        String principal = loginName;
        try {
            Properties domainDetails = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
            if (hosts.isEmpty()) {
                hosts.addAll(getHosts(domainDetails));
            }
            if (loginName.indexOf('@') < 0 && loginName.indexOf('\\') < 0 && loginName.indexOf('=') < 0) {
                principal = loginName + "@" + domainDetails.getProperty("DOMAIN_DNS_NAME", domainName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Domain settings of " + domainName + " not read: " + e);
        }
        if (hosts.isEmpty()) {
            hosts.addAll(DCConfigUtil.getDCNames(domainName));
            if (hosts.isEmpty()) {
                hosts.add(domainName);
            }
        }
        for (String host : hosts) {
            try {
                close(bind(host, isSSL(ssl), principal, password));
                status.setProperty("IsAuthenticated", "true");
                status.remove("Bind_Error");
                return status;
            } catch (AuthenticationException e) {
                String reason = getBindReason(e.getMessage());
                if (reason != null) {
                    status.setProperty("Status", reason);
                    if ("532".equals(reason) || "773".equals(reason)) {
                        status.setProperty("IsAuthenticated", "true");
                    }
                } else {
                    status.setProperty("Bind_Error", getErrorCode(e));
                }
                return status;
            } catch (NamingException e) {
                LOGGER.log(Level.INFO, "Bind to " + host + " failed: " + e);
                status.setProperty("Bind_Error", "81");
            }
        }
        return status;
    }

    /** AD's reason for a refused bind, e.g. "data 775" in the diagnostic gives 775. */
    static String getBindReason(String message) {
        if (message == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("data ([0-9a-fA-F]+)").matcher(message);
        return m.find() ? m.group(1).toLowerCase(Locale.ENGLISH) : null;
    }

    // ---------------------------------------------------------------- host services

    /**
     * The start type of an operating-system service. Only the Windows service manager has one;
     * elsewhere this fails and callers fall back to the stored setting.
     */
    public static String getServiceStartupType(String serviceName) throws Exception {
        throw new UnsupportedOperationException("No Windows service manager on " + System.getProperty("os.name"));
    }

    public static void setServiceStartupType(String serviceName, boolean automatic) throws Exception {
        throw new UnsupportedOperationException("No Windows service manager on " + System.getProperty("os.name"));
    }

    /** Writes endpoint MFA settings to a Windows machine's remote registry; not reachable from this host. */
    public static String UpdateRegistry(String machineName, Properties customProps, String domainName, boolean isMachineMFA) throws Exception {
        throw new UnsupportedOperationException("Remote registry of " + machineName + " not reachable from " + System.getProperty("os.name"));
    }
}
