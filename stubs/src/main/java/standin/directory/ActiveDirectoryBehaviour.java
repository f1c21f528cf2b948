/* Part of the Active Directory stand-in: what AD does beyond plain LDAP, as the product's directory calls expect it (binds by account name with AD's refusal codes, lockout, unicodePwd, <SID=..>/<GUID=..> names, binary GUIDs and SIDs, objectCategory, bitwise and chain matching rules, memberOf, tokenGroups and canonicalName). */
package standin.directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ReadOnlySearchRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.StaticUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Entries hold their password in userPassword (set through unicodePwd, as AD takes it) and their
 * objectGUID and objectSid in binary; the seed file may give a SID as S-1-5-21-..., and entries
 * without a GUID (one derived from the name), SID, pwdLastSet or distinguishedName get them when
 * they are added. Searches are
 * answered here, so that AD's filters (objectCategory short names, numeric ordering of integer
 * attributes, the bitwise AND/OR rules 1.2.840.113556.1.4.803/804, the chain rule
 * 1.2.840.113556.1.4.1941, anr) match as on a domain controller.
 */
public class ActiveDirectoryBehaviour extends InMemoryOperationInterceptor {

    /**
     * Rewrites each simple bind, add, modify, delete and search before the in-memory server
     * handles it. Binds are checked against the account and the base entry's policy values, then
     * pointed at the account's DN. Writes get SID/GUID names resolved and unicodePwd turned into
     * userPassword. Searches are answered entry by entry here, after which the server runs only an
     * empty base search. Add and delete results, and successful member changes, end in
     * rebuildMemberOf. setServer must be called before requests arrive, since nearly every path
     * reads through server.
     */
    private static final long EPOCH_DIFF_MILLIS = 11644473600000L;
    /**
     * Lower-cased names of attributes whose values are raw bytes; filters on them compare bytes,
     * not text.
     */
    private static final Set<String> BINARY = new HashSet<String>(Arrays.asList("objectguid", "objectsid", "sidhistory", "tokengroups", "thumbnailphoto", "jpegphoto"));
    /** A class name in an objectCategory filter stands for the class's default category, as AD resolves it. */
    private static final Map<String, String> CLASS_CATEGORIES = new HashMap<String, String>();
    static {
        // Keys are lower case because matchesValue lower-cases the assertion before the lookup; a
        // class not listed is used as its own category name, so group gives cn=group.
        CLASS_CATEGORIES.put("user", "person");
        CLASS_CATEGORIES.put("contact", "person");
        CLASS_CATEGORIES.put("organizationalunit", "organizational-unit");
    }

    /**
     * Attributes whose equality also falls back to comparing parsed DNs, so values that differ
     * only in spacing between RDNs still match.
     */
    private static final Set<String> DN_VALUED = new HashSet<String>(Arrays.asList("member", "memberof", "manager", "directreports", "distinguishedname", "managedby", "objectcategory"));
    /**
     * Attributes searched by an (anr=...) equality filter, each by case-insensitive prefix.
     */
    private static final String[] ANR = {"displayName", "givenName", "sn", "sAMAccountName", "name", "mail", "cn"};
    private static final String BIT_AND = "1.2.840.113556.1.4.803";
    private static final String BIT_OR = "1.2.840.113556.1.4.804";
    private static final String IN_CHAIN = "1.2.840.113556.1.4.1941";
    /**
     * No entry can match this filter; processSearchRequest swaps the client's search for it once
     * the entries have been sent, so the server sends none of its own.
     */
    private static final String NO_MATCH = "(&(objectClass=*)(!(objectClass=*)))";

    /**
     * Domain root; its entry supplies the domain SID and the lockoutThreshold, lockoutDuration,
     * maxPwdAge, minPwdLength and pwdProperties values read by domainValue.
     */
    private final DN base;
    /**
     * Set after construction through setServer; while it is null, prepareEntry skips SID
     * assignment, and the other methods that read through it must not run.
     */
    private InMemoryDirectoryServer server;

    public ActiveDirectoryBehaviour(DN base) {
        this.base = base;
    }

    void setServer(InMemoryDirectoryServer server) {
        this.server = server;
    }

    /**
     * Converts Unix milliseconds to AD's FILETIME unit, 100-nanosecond ticks from the FILETIME
     * epoch; e.g. millis 0 gives 11644473600000 * 10000 = 116444736000000000.
     */
    static long toFileTime(long millis) {
        return (millis + EPOCH_DIFF_MILLIS) * 10000L;
    }

    /**
     * Current time in the unit of pwdLastSet, lockoutTime, lastLogon and accountExpires, so those
     * compare with it directly.
     */
    static long now() {
        return toFileTime(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- entries

    /** Gives a seed or added entry what AD keeps on every object. */
    Entry prepareEntry(Entry source) throws LDAPException {
        // Works on a copy, so the caller's entry keeps its attributes; distinguishedName always
        // mirrors the entry's current DN.
        Entry entry = source.duplicate();
        entry.setAttribute("distinguishedName", entry.getDN());
        if (!entry.hasAttribute("objectGUID")) {
            // derived from the name, so that an object of the seed keeps its GUID from one start to the next
            UUID uuid = UUID.nameUUIDFromBytes(entry.getParsedDN().toNormalizedString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] guid = new byte[16];
            long hi = uuid.getMostSignificantBits();
            long lo = uuid.getLeastSignificantBits();
            // Packs the UUID's two longs big-endian into 16 bytes: byte i takes bits 63-8i..56-8i
            // of hi, and byte 8+i the same bits of lo.
            for (int i = 0; i < 8; i++) {
                guid[i] = (byte) (hi >>> (56 - 8 * i));
                guid[8 + i] = (byte) (lo >>> (56 - 8 * i));
            }
            entry.setAttribute("objectGUID", guid);
        }
        String sid = entry.getAttributeValue("objectSid");
        // A textual SID from the seed is stored in binary; a principal without one gets the domain
        // SID plus the next free RID, which needs server to read the base entry.
        if (sid != null && sid.startsWith("S-")) {
            entry.setAttribute("objectSid", encodeSID(sid));
        } else if (sid == null && isSecurityPrincipal(entry) && server != null) {
            entry.setAttribute("objectSid", encodeSID(getDomainSID() + "-" + nextRID()));
        }
        String category = entry.getAttributeValue("objectCategory");
        if (category == null) {
            // computer is tested first, so an entry carrying both the computer and user classes
            // gets Computer.
            category = entry.hasObjectClass("computer") ? "Computer" : entry.hasObjectClass("user") ? "Person"
                    : entry.hasObjectClass("group") ? "Group" : entry.hasObjectClass("organizationalUnit") ? "Organizational-Unit" : null;
        }
        // A bare name such as Person becomes CN=Person,CN=Schema,CN=Configuration,<base>; a value
        // already containing '=' is kept as given.
        if (category != null && category.indexOf('=') < 0) {
            entry.setAttribute("objectCategory", "CN=" + category + ",CN=Schema,CN=Configuration," + base);
        }
        // New users get pwdLastSet now, so the bind check that refuses pwdLastSet 0 with data 773
        // lets them in.
        if (entry.hasObjectClass("user") && !entry.hasAttribute("pwdLastSet")) {
            entry.setAttribute("pwdLastSet", String.valueOf(now()));
        }
        // unicodePwd is never stored: it is decoded and kept as userPassword, which searches
        // return only when it is asked for by name.
        byte[] unicodePwd = entry.getAttributeValueBytes("unicodePwd");
        if (unicodePwd != null) {
            entry.removeAttribute("unicodePwd");
            entry.setAttribute("userPassword", decodePassword(unicodePwd));
        }
        if (!entry.hasAttribute("whenCreated")) {
            entry.setAttribute("whenCreated", StaticUtils.encodeGeneralizedTime(System.currentTimeMillis()));
        }
        return entry;
    }

    private static boolean isSecurityPrincipal(Entry entry) {
        return entry.hasObjectClass("user") || entry.hasObjectClass("group") || entry.hasObjectClass("computer");
    }

    private List<SearchResultEntry> entries(String baseDN, SearchScope scope) throws LDAPException {
        return server.search(baseDN, scope, Filter.createPresenceFilter("objectClass")).getSearchEntries();
    }

    private List<SearchResultEntry> all() throws LDAPException {
        return entries(base.toString(), SearchScope.SUB);
    }

    /**
     * Text form of the base entry's objectSid, e.g. S-1-5-21-1-2-3; principals' SIDs are this
     * followed by -RID.
     */
    private String getDomainSID() throws LDAPException {
        return decodeSID(server.getEntry(base.toString()).getAttributeValueBytes("objectSid"));
    }

    /**
     * One more than the highest RID in use, scanning every entry but the base; the floor 1100
     * makes the first assigned RID at least 1101. Only SIDs longer than 8 bytes, that is with a
     * sub-authority, are read.
     */
    private long nextRID() throws LDAPException {
        long max = 1100;
        for (Entry e : all()) {
            byte[] sid = e.getAttributeValueBytes("objectSid");
            if (sid != null && sid.length > 8 && !e.getParsedDN().equals(base)) {
                String s = decodeSID(sid);
                max = Math.max(max, Long.parseLong(s.substring(s.lastIndexOf('-') + 1)));
            }
        }
        return max + 1;
    }

    /** The entry with the name, which may be a DN or AD's &lt;SID=...&gt; / &lt;GUID=...&gt; forms; null when none. */
    Entry find(String name) throws LDAPException {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        // A SID or GUID name is encoded and compared byte for byte with every entry's attribute in
        // a full scan; any other name is looked up as a DN.
        if (n.startsWith("<SID=") || n.startsWith("<GUID=")) {
            // The substrings strip the prefix and the closing '>'; e.g. <SID=S-1-5-21-1-2-3-1105>
            // gives S-1-5-21-1-2-3-1105.
            byte[] key = n.startsWith("<SID=") ? encodeSID(n.substring(5, n.length() - 1)) : encodeGUID(n.substring(6, n.length() - 1));
            String attribute = n.startsWith("<SID=") ? "objectSid" : "objectGUID";
            for (Entry e : all()) {
                if (Arrays.equals(key, e.getAttributeValueBytes(attribute))) {
                    return e;
                }
            }
            return null;
        }
        return server.getEntry(n);
    }

    /**
     * Null and ordinary DNs pass through; a <SID=..> or <GUID=..> name becomes the matching
     * entry's DN, or is refused with NO_SUCH_OBJECT in AD's error text when nothing matches.
     */
    private String resolve(String name) throws LDAPException {
        if (name == null || !name.trim().startsWith("<")) {
            return name;
        }
        Entry e = find(name);
        if (e == null) {
            throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "0000208D: NameErr: DSID-0310028D, problem 2001 (NO_OBJECT), data 0, best match of:\n\t'" + base + "'");
        }
        return e.getDN();
    }

    // ---------------------------------------------------------------- binds

    /** The account of a bind name: a DN, user@domain (userPrincipalName, else the account name) or DOMAIN\account. */
    private Entry findAccount(String bindName) throws LDAPException {
        String name = bindName.trim();
        // A name with '=' after its first character, or one starting with '<', is taken as a DN or
        // a SID/GUID form.
        if (name.indexOf('=') > 0 || name.startsWith("<")) {
            return find(name);
        }
        String upn = null;
        String account = name;
        int slash = name.indexOf('\\');
        // DOMAIN\account ignores the domain part; user@domain tries userPrincipalName and falls
        // back to the part before '@' as sAMAccountName.
        if (slash >= 0) {
            account = name.substring(slash + 1);
        } else if (name.indexOf('@') > 0) {
            upn = name;
            account = name.substring(0, name.indexOf('@'));
        }
        Entry byAccount = null;
        // One pass over all entries: a userPrincipalName match returns at once, while the first
        // sAMAccountName match is held in case no UPN matches later; both ignore case.
        for (Entry e : all()) {
            if (upn != null && upn.equalsIgnoreCase(e.getAttributeValue("userPrincipalName"))) {
                return e;
            }
            if (byAccount == null && account.equalsIgnoreCase(e.getAttributeValue("sAMAccountName"))) {
                byAccount = e;
            }
        }
        return byAccount;
    }

    /**
     * The message text is the same for every cause; only the data code tells which check failed:
     * 52e no account or wrong password, 775 locked, 533 disabled bit, 701 accountExpires passed,
     * 773 pwdLastSet 0, 532 password older than maxPwdAge.
     */
    private static LDAPException refused(String data) {
        return new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data " + data + ", v4563");
    }

    /**
     * A numeric attribute of the base entry, 0 when absent; a non-numeric value throws
     * NumberFormatException.
     */
    private long domainValue(String attribute) throws LDAPException {
        String v = server.getEntry(base.toString()).getAttributeValue(attribute);
        return v == null ? 0 : Long.parseLong(v);
    }

    /**
     * lockoutTime absent or 0 means unlocked. lockoutDuration is taken by absolute size, so a
     * negative interval as AD stores it works; 0 locks until lockoutTime is cleared. E.g. duration
     * 18000000000 ticks keeps the account locked for 30 minutes after lockoutTime.
     */
    private boolean isLocked(Entry e) throws LDAPException {
        String lockout = e.getAttributeValue("lockoutTime");
        if (lockout == null || Long.parseLong(lockout) <= 0) {
            return false;
        }
        long duration = Math.abs(domainValue("lockoutDuration"));
        return duration == 0 || Long.parseLong(lockout) + duration > now();
    }

    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        String password = bind.getPassword() == null ? "" : bind.getPassword().stringValue();
        // Anonymous binds (no name) and unauthenticated ones (empty password) reach the server
        // unchanged, before any account lookup.
        if (bind.getBindDN() == null || bind.getBindDN().isEmpty() || password.isEmpty()) {
            return;
        }
        Entry account = findAccount(bind.getBindDN());
        if (account == null) {
            throw refused("52e");
        }
        // The lock is checked before the password, so a locked account is refused even with the
        // right password and its badPwdCount does not grow.
        if (isLocked(account)) {
            throw refused("775");
        }
        if (!password.equals(account.getAttributeValue("userPassword"))) {
            // A wrong password raises badPwdCount, and when the new count reaches a positive
            // lockoutThreshold lockoutTime is set to now; e.g. threshold 3 locks on the third
            // wrong password. The change is written before the refusal is thrown.
            long bad = account.getAttributeValueAsLong("badPwdCount") == null ? 0 : account.getAttributeValueAsLong("badPwdCount");
            List<Modification> mods = new ArrayList<Modification>();
            mods.add(new Modification(ModificationType.REPLACE, "badPwdCount", String.valueOf(bad + 1)));
            long threshold = domainValue("lockoutThreshold");
            if (threshold > 0 && bad + 1 >= threshold) {
                mods.add(new Modification(ModificationType.REPLACE, "lockoutTime", String.valueOf(now())));
            }
            server.modify(account.getDN(), mods);
            throw refused("52e");
        }
        long uac = account.getAttributeValueAsLong("userAccountControl") == null ? 0 : account.getAttributeValueAsLong("userAccountControl");
        // Bit 0x2 of userAccountControl marks the account disabled.
        if ((uac & 0x2) != 0) {
            throw refused("533");
        }
        String expires = account.getAttributeValue("accountExpires");
        // accountExpires 0 and Long.MAX_VALUE both mean it never expires; any other time in the
        // past refuses the bind.
        if (expires != null && Long.parseLong(expires) > 0 && Long.parseLong(expires) != Long.MAX_VALUE && Long.parseLong(expires) < now()) {
            throw refused("701");
        }
        long pwdLastSet = account.getAttributeValueAsLong("pwdLastSet") == null ? 0 : account.getAttributeValueAsLong("pwdLastSet");
        if (pwdLastSet == 0) {
            throw refused("773");
        }
        long maxAge = Math.abs(domainValue("maxPwdAge"));
        // Bit 0x10000 of userAccountControl skips the age check; maxPwdAge is taken by absolute
        // size, and 0 means passwords never expire.
        if ((uac & 0x10000) == 0 && maxAge > 0 && pwdLastSet + maxAge < now()) {
            throw refused("532");
        }
        // A successful bind clears badPwdCount and records lastLogon.
        server.modify(account.getDN(), new Modification(ModificationType.REPLACE, "badPwdCount", "0"),
                new Modification(ModificationType.REPLACE, "lastLogon", String.valueOf(now())));
        // Pointing the bind at the account's DN lets the server check the password against the
        // entry found here, whatever name form the client sent.
        request.setRequest(new SimpleBindRequest(account.getDN(), password, bind.getControls()));
    }

    // ---------------------------------------------------------------- writes

    private static String decodePassword(byte[] value) {
        // unicodePwd carries the password in double quotes as UTF-16LE; e.g. the bytes of "Pa55"
        // with its quotes give Pa55. Text without both quotes is returned whole.
        String s = new String(value, StandardCharsets.UTF_16LE);
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static LDAPException passwordConstraint() {
        return new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "0000052D: Constraint violation - check_password_restrictions: the password does not meet the complexity criteria; problem 1005 (CONSTRAINT_ATT_TYPE), data 0, Att 9005a (unicodePwd)");
    }

    /** The domain's minimum length and, when pwdProperties asks for it, three of the four kinds of characters. */
    private void checkPasswordPolicy(String password) throws LDAPException {
        // minPwdLength absent or 0 allows any length; bit 1 of pwdProperties turns on the
        // complexity test. E.g. Passw0rd has lower, upper and digit, three kinds, and passes;
        // password1 has two and fails.
        if (password.length() < domainValue("minPwdLength")) {
            throw passwordConstraint();
        }
        if ((domainValue("pwdProperties") & 1) != 0) {
            int kinds = (password.matches(".*[a-z].*") ? 1 : 0) + (password.matches(".*[A-Z].*") ? 1 : 0)
                    + (password.matches(".*[0-9].*") ? 1 : 0) + (password.matches(".*[^a-zA-Z0-9].*") ? 1 : 0);
            if (kinds < 3) {
                throw passwordConstraint();
            }
        }
    }

    @Override
    public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
        // The target may be named by a SID or GUID form; its stored entry is read before the
        // changes so an old password can be compared.
        String dn = resolve(request.getRequest().getDN());
        Entry target = server.getEntry(dn);
        List<Modification> mods = new ArrayList<Modification>();
        String oldPassword = null;
        boolean pwdLastSetGiven = false;
        // This first pass only notes whether the request sets pwdLastSet itself, so a password
        // change does not overwrite that value.
        for (Modification mod : request.getRequest().getModifications()) {
            pwdLastSetGiven |= mod.getAttributeName().equalsIgnoreCase("pwdLastSet");
        }
        for (Modification mod : request.getRequest().getModifications()) {
            String name = mod.getAttributeName();
            if (name.equalsIgnoreCase("unicodePwd")) {
                String value = mod.hasValue() ? decodePassword(mod.getValueByteArrays()[0]) : null;
                // The change-password form deletes the old unicodePwd and adds the new one; the
                // delete only records the old value, which must equal the stored userPassword when
                // the add arrives. The delete must come first for this check to apply; a lone
                // replace skips it.
                if (mod.getModificationType() == ModificationType.DELETE) {
                    oldPassword = value;
                    continue;
                }
                if (oldPassword != null && (target == null || !oldPassword.equals(target.getAttributeValue("userPassword")))) {
                    throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "00000056: AtrErr: DSID-03190F80, #1:\n\t0: 00000056: DSID-03190F80, problem 1005 (CONSTRAINT_ATT_TYPE), data 0, Att 9005a (unicodePwd)");
                }
                // The new password must pass the domain policy; it is stored as userPassword with
                // badPwdCount cleared and pwdLastSet set to now unless the request gives
                // pwdLastSet.
                checkPasswordPolicy(value);
                mods.add(new Modification(ModificationType.REPLACE, "userPassword", value));
                mods.add(new Modification(ModificationType.REPLACE, "badPwdCount", "0"));
                if (!pwdLastSetGiven) {
                    mods.add(new Modification(ModificationType.REPLACE, "pwdLastSet", String.valueOf(now())));
                }
            } else if (name.equalsIgnoreCase("pwdLastSet") && mod.hasValue() && "-1".equals(mod.getValues()[0])) {
                mods.add(new Modification(ModificationType.REPLACE, "pwdLastSet", String.valueOf(now())));
            } else if (name.equalsIgnoreCase("lockoutTime") && mod.hasValue() && "0".equals(mod.getValues()[0])) {
                mods.add(mod);
                mods.add(new Modification(ModificationType.REPLACE, "badPwdCount", "0"));
            } else {
                mods.add(mod);
            }
        }
        // The rewritten request carries the resolved DN, so the server never sees a <SID=..> or
        // <GUID=..> name.
        request.setRequest(new ModifyRequest(dn, mods));
    }

    @Override
    public void processModifyResult(InMemoryInterceptedModifyResult result) {
        // Only a successful change that touches member rebuilds memberOf, and once however many
        // member modifications the request holds.
        if (result.getResult().getResultCode() == ResultCode.SUCCESS) {
            for (Modification mod : result.getRequest().getModifications()) {
                if (mod.getAttributeName().equalsIgnoreCase("member")) {
                    rebuildMemberOf();
                    return;
                }
            }
        }
    }

    @Override
    public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
        Entry entry = prepareEntry(request.getRequest().toEntry());
        // The policy check reads unicodePwd from the original request, since prepareEntry has
        // already moved it to userPassword.
        byte[] password = request.getRequest().toEntry().getAttributeValueBytes("unicodePwd");
        if (password != null) {
            checkPasswordPolicy(decodePassword(password));
        }
        request.setRequest(new AddRequest(entry));
    }

    @Override
    public void processAddResult(InMemoryInterceptedAddResult result) {
        // Runs whatever the add's result code, rescanning the whole directory.
        rebuildMemberOf();
    }

    @Override
    public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
        // A SID or GUID target is resolved to its DN before the server deletes it.
        request.setRequest(new DeleteRequest(resolve(request.getRequest().getDN())));
    }

    @Override
    public void processDeleteResult(InMemoryInterceptedDeleteResult result) {
        rebuildMemberOf();
    }

    /** Sets memberOf of every entry from the member values of the groups, as AD keeps it. */
    synchronized void rebuildMemberOf() {
        // First pass maps each member value, parsed as a DN, to the groups naming it; second pass
        // rewrites memberOf only where the set differs, deleting it when an entry is in no group.
        // Synchronized, so rebuilds from concurrent writes do not interleave. An LDAP failure
        // surfaces as IllegalStateException.
        try {
            Map<DN, List<String>> groupsOf = new HashMap<DN, List<String>>();
            List<SearchResultEntry> all = all();
            for (Entry e : all) {
                String[] members = e.getAttributeValues("member");
                for (int i = 0; members != null && i < members.length; i++) {
                    DN member = new DN(members[i]);
                    if (!groupsOf.containsKey(member)) {
                        groupsOf.put(member, new ArrayList<String>());
                    }
                    groupsOf.get(member).add(e.getDN());
                }
            }
            for (Entry e : all) {
                List<String> groups = groupsOf.get(e.getParsedDN());
                Set<String> now = groups == null ? new HashSet<String>() : new HashSet<String>(groups);
                String[] current = e.getAttributeValues("memberOf");
                Set<String> had = current == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(current));
                if (!now.equals(had)) {
                    server.modify(e.getDN(), now.isEmpty() ? new Modification(ModificationType.DELETE, "memberOf")
                            : new Modification(ModificationType.REPLACE, "memberOf", now.toArray(new String[0])));
                }
            }
        } catch (LDAPException e) {
            throw new IllegalStateException("memberOf could not be kept", e);
        }
    }

    // ---------------------------------------------------------------- searches

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
        ReadOnlySearchRequest search = request.getRequest();
        // The root DSE (empty base) is left to the server with the request's controls removed;
        // processSearchEntry then adds currentTime to it.
        if (search.getBaseDN().isEmpty()) {
            request.setRequest(search.duplicate(new Control[0]));
            return;
        }
        // A SID or GUID base is resolved, and a base with no entry is refused with AD's NO_OBJECT
        // text.
        String baseDN = resolve(search.getBaseDN());
        if (server.getEntry(baseDN) == null) {
            throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "0000208D: NameErr: DSID-0310028D, problem 2001 (NO_OBJECT), data 0, best match of:\n\t'" + base + "'");
        }
        Set<String> wanted = new HashSet<String>();
        for (String a : search.getAttributeList()) {
            wanted.add(a.toLowerCase(Locale.ENGLISH));
        }
        // No requested attributes, or *, returns every stored attribute except userPassword; an
        // attribute named in the list, userPassword included, is always returned.
        boolean allAttributes = wanted.isEmpty() || wanted.contains("*");
        int sent = 0;
        for (SearchResultEntry e : entries(baseDN, search.getScope())) {
            if (matches(search.getFilter(), e)) {
                Entry answer = new Entry(e.getDN());
                for (Attribute a : e.getAttributes()) {
                    if ((allAttributes && !a.getBaseName().equalsIgnoreCase("userPassword")) || wanted.contains(a.getBaseName().toLowerCase(Locale.ENGLISH))) {
                        answer.addAttribute(a);
                    }
                }
                // canonicalName and tokenGroups are computed rather than stored; tokenGroups only
                // for a base-scope search.
                if (wanted.contains("canonicalname")) {
                    answer.addAttribute(new Attribute("canonicalName", canonicalName(e.getParsedDN())));
                }
                if (wanted.contains("tokengroups") && search.getScope() == SearchScope.BASE) {
                    answer.addAttribute(new Attribute("tokenGroups", tokenGroups(e)));
                }
                request.sendSearchEntry(answer);
                // The size limit counts sent entries; reaching it just ends the list, and the
                // result stays a normal success.
                if (search.getSizeLimit() > 0 && ++sent >= search.getSizeLimit()) {
                    break;
                }
            }
        }
        List<Control> controls = new ArrayList<Control>();
        Control paged = search.getControl(SimplePagedResultsControl.PAGED_RESULTS_OID);
        if (paged != null) {
            controls.add(paged);
        }
        // The server now runs a base search that matches nothing and asks for no attributes (1.1),
        // so it only produces the closing result; of the client's controls only paged results is
        // carried over.
        request.setRequest(new SearchRequest(baseDN, SearchScope.BASE, Filter.create(NO_MATCH), new String[] {"1.1"}).duplicate(controls.toArray(new Control[0])));
    }

    @Override
    public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
        // Only the root DSE, whose DN is empty, is changed: it gets currentTime as a generalized
        // time.
        if (entry.getSearchEntry().getDN().isEmpty()) {
            Entry root = entry.getSearchEntry().duplicate();
            root.setAttribute("currentTime", StaticUtils.encodeGeneralizedTime(System.currentTimeMillis()));
            entry.setSearchEntry(root);
        }
    }

    /** AD's constructed canonicalName: the DNS name of the domain, then the names below it, e.g. corp.test/Staff/Alice Archer. */
    private String canonicalName(DN dn) {
        // The DNS part joins the first value of each base RDN with dots; the path walks up from
        // the entry to base, prepending each RDN value. E.g. base DC=corp,DC=test and CN=Alice
        // Archer,OU=Staff,DC=corp,DC=test give corp.test/Staff/Alice Archer, and base itself gives
        // corp.test/.
        StringBuilder dns = new StringBuilder();
        for (com.unboundid.ldap.sdk.RDN rdn : base.getRDNs()) {
            dns.append(dns.length() > 0 ? "." : "").append(rdn.getAttributeValues()[0]);
        }
        StringBuilder path = new StringBuilder();
        DN at = dn;
        while (at != null && !at.equals(base) && !at.isNullDN()) {
            path.insert(0, "/" + at.getRDN().getAttributeValues()[0]);
            at = at.getParent();
        }
        return dns + (path.length() == 0 ? "/" : path.toString());
    }

    /** The SIDs of the groups the entry belongs to, directly or through other groups. */
    private byte[][] tokenGroups(Entry e) throws LDAPException {
        // Groups without an objectSid are left out; the primary group's SID is built from the
        // domain SID and primaryGroupID, e.g. S-1-5-21-1-2-3 and 513 give S-1-5-21-1-2-3-513.
        List<byte[]> sids = new ArrayList<byte[]>();
        for (String group : groupClosure(e)) {
            Entry g = server.getEntry(group);
            if (g != null && g.getAttributeValueBytes("objectSid") != null) {
                sids.add(g.getAttributeValueBytes("objectSid"));
            }
        }
        String primary = e.getAttributeValue("primaryGroupID");
        if (primary != null) {
            sids.add(encodeSID(getDomainSID() + "-" + primary));
        }
        return sids.toArray(new byte[0][]);
    }

    private Set<String> groupClosure(Entry e) throws LDAPException {
        // Breadth-first over memberOf from the entry's own groups; seen holds normalized DNs, so a
        // group reached twice, or through a cycle, is expanded once. A memberOf naming no entry is
        // kept but not followed.
        Set<String> seen = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>();
        String[] direct = e.getAttributeValues("memberOf");
        if (direct != null) {
            todo.addAll(Arrays.asList(direct));
        }
        while (!todo.isEmpty()) {
            String g = todo.remove(0);
            if (seen.add(new DN(g).toNormalizedString())) {
                Entry group = server.getEntry(g);
                String[] up = group == null ? null : group.getAttributeValues("memberOf");
                if (up != null) {
                    todo.addAll(Arrays.asList(up));
                }
            }
        }
        return seen;
    }

    boolean matches(Filter f, Entry e) throws LDAPException {
        // AND of no components is true and OR of none false, matching LDAP's absolute true and
        // false filters; presence only asks whether the attribute exists.
        switch (f.getFilterType()) {
            case Filter.FILTER_TYPE_AND:
                for (Filter c : f.getComponents()) {
                    if (!matches(c, e)) {
                        return false;
                    }
                }
                return true;
            case Filter.FILTER_TYPE_OR:
                for (Filter c : f.getComponents()) {
                    if (matches(c, e)) {
                        return true;
                    }
                }
                return false;
            case Filter.FILTER_TYPE_NOT:
                return !matches(f.getNOTComponent(), e);
            case Filter.FILTER_TYPE_PRESENCE:
                return e.hasAttribute(f.getAttributeName());
            case Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
                return matchesExtensible(f, e);
            default:
                break;
        }
        String name = f.getAttributeName();
        // anr matches when any listed attribute starts with the assertion, ignoring case; e.g.
        // (anr=ali) finds displayName Alice Archer.
        if (name.equalsIgnoreCase("anr") && f.getFilterType() == Filter.FILTER_TYPE_EQUALITY) {
            String prefix = f.getAssertionValue().toLowerCase(Locale.ENGLISH);
            for (String a : ANR) {
                String[] values = e.getAttributeValues(a);
                for (int i = 0; values != null && i < values.length; i++) {
                    if (values[i].toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        }
        String lower = name.toLowerCase(Locale.ENGLISH);
        // Filters of the remaining kinds on binary attributes are decided by comparing the
        // assertion's raw bytes with each value.
        if (BINARY.contains(lower)) {
            byte[][] values = e.getAttributeValueByteArrays(name);
            for (int i = 0; values != null && i < values.length; i++) {
                if (Arrays.equals(values[i], f.getAssertionValueBytes())) {
                    return true;
                }
            }
            return false;
        }
        // A multi-valued attribute matches when any one of its values does.
        String[] values = e.getAttributeValues(name);
        for (int i = 0; values != null && i < values.length; i++) {
            if (matchesValue(f, lower, values[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesValue(Filter f, String attribute, String value) throws LDAPException {
        String v = value.toLowerCase(Locale.ENGLISH);
        switch (f.getFilterType()) {
            case Filter.FILTER_TYPE_EQUALITY:
            case Filter.FILTER_TYPE_APPROXIMATE_MATCH:
                String a = f.getAssertionValue();
                // An objectCategory short name matches the leading RDN of the stored schema DN
                // after mapping through CLASS_CATEGORIES; e.g. (objectCategory=user) matches
                // CN=Person,CN=Schema,...
                if (attribute.equals("objectcategory") && a.indexOf('=') < 0) {
                    String category = CLASS_CATEGORIES.getOrDefault(a.toLowerCase(Locale.ENGLISH), a.toLowerCase(Locale.ENGLISH));
                    return v.startsWith("cn=" + category + ",");
                }
                // Plain equality ignores case; DN-valued attributes then also try comparing parsed
                // DNs.
                if (v.equals(a.toLowerCase(Locale.ENGLISH))) {
                    return true;
                }
                return DN_VALUED.contains(attribute) && DN.isValidDN(a) && DN.isValidDN(value) && new DN(a).equals(new DN(value));
            case Filter.FILTER_TYPE_SUBSTRING:
                // Pieces must appear in order without overlapping: at is where the next piece may
                // start. E.g. alice archer with (cn=al*ce*er): initial al sets at 2, ce is found
                // at 3 so at becomes 5, and final er fits since 12 - 2 = 10 >= 5.
                int at = 0;
                if (f.getSubInitialString() != null) {
                    if (!v.startsWith(f.getSubInitialString().toLowerCase(Locale.ENGLISH))) {
                        return false;
                    }
                    at = f.getSubInitialString().length();
                }
                for (String any : f.getSubAnyStrings()) {
                    int i = v.indexOf(any.toLowerCase(Locale.ENGLISH), at);
                    if (i < 0) {
                        return false;
                    }
                    at = i + any.length();
                }
                String fin = f.getSubFinalString();
                return fin == null || (v.length() - fin.length() >= at && v.endsWith(fin.toLowerCase(Locale.ENGLISH)));
            case Filter.FILTER_TYPE_GREATER_OR_EQUAL:
                return compare(value, f.getAssertionValue()) >= 0;
            case Filter.FILTER_TYPE_LESS_OR_EQUAL:
                return compare(value, f.getAssertionValue()) <= 0;
            default:
                return false;
        }
    }

    /**
     * Numeric when both sides parse as long, so 9 against 10 gives -1 where text order would give
     * 1; otherwise case-insensitive text order.
     */
    private static int compare(String value, String assertion) {
        try {
            return Long.compare(Long.parseLong(value.trim()), Long.parseLong(assertion.trim()));
        } catch (NumberFormatException e) {
            return value.compareToIgnoreCase(assertion);
        }
    }

    private boolean matchesExtensible(Filter f, Entry e) throws LDAPException {
        String rule = f.getMatchingRuleID();
        String[] values = f.getAttributeName() == null ? null : e.getAttributeValues(f.getAttributeName());
        // The assertion and each value are parsed as long: AND needs every mask bit set, OR any
        // one. E.g. userAccountControl 514 with mask 2: 514 & 2 = 2, so it matches. A non-numeric
        // value throws NumberFormatException.
        if (BIT_AND.equals(rule) || BIT_OR.equals(rule)) {
            long mask = Long.parseLong(f.getAssertionValue().trim());
            for (int i = 0; values != null && i < values.length; i++) {
                long v = Long.parseLong(values[i].trim());
                if (BIT_AND.equals(rule) ? (v & mask) == mask : (v & mask) != 0) {
                    return true;
                }
            }
            return false;
        }
        // The chain rule applies only to memberOf and tests membership through nested groups; any
        // other rule, or a filter without an attribute, matches nothing.
        if (IN_CHAIN.equals(rule) && "memberOf".equalsIgnoreCase(f.getAttributeName())) {
            return groupClosure(e).contains(new DN(f.getAssertionValue()).toNormalizedString());
        }
        return false;
    }

    // ---------------------------------------------------------------- SIDs and GUIDs

    static byte[] encodeSID(String sid) {
        // Layout: revision byte, sub-authority count, 6-byte big-endian authority, then each
        // sub-authority as 4 bytes little-endian. E.g. S-1-5-21-1-2-3 splits into [1,5,21,1,2,3]:
        // 4 sub-authorities, so 8 + 16 = 24 bytes, b[1] = 4 and b[7] = 5.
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
            int off = 8 + 4 * (i - 2);
            for (int k = 0; k < 4; k++) {
                b[off + k] = (byte) (sub >>> (8 * k));
            }
        }
        return b;
    }

    static String decodeSID(byte[] b) {
        // Reverses encodeSID: the authority is read big-endian from bytes 2 to 7, then b[1]
        // sub-authorities little-endian, masked through long so each stays unsigned.
        StringBuilder sb = new StringBuilder("S-").append(b[0] & 0xff);
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (b[i] & 0xff);
        }
        sb.append('-').append(authority);
        for (int i = 0; i < (b[1] & 0xff); i++) {
            int off = 8 + 4 * i;
            sb.append('-').append((b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24);
        }
        return sb.toString();
    }

    /** The bytes of a GUID written xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx, the first three groups little-endian as AD stores them. */
    static byte[] encodeGUID(String guid) {
        // Braces and hyphens are dropped, leaving 32 hex digits; e.g.
        // 01020304-0506-0708-090a-0b0c0d0e0f10 gives 04 03 02 01 06 05 08 07 09 0a 0b 0c 0d 0e 0f
        // 10.
        String h = guid.replace("{", "").replace("}", "").replace("-", "");
        byte[] raw = new byte[16];
        for (int i = 0; i < 16; i++) {
            raw[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return new byte[] {raw[3], raw[2], raw[1], raw[0], raw[5], raw[4], raw[7], raw[6], raw[8], raw[9], raw[10], raw[11], raw[12], raw[13], raw[14], raw[15]};
    }
}
