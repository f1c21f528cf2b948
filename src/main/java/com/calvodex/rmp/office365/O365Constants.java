/*
 * Holds the shared numeric codes, names and small lookups for the mailbox backup code. Three
 * atomic settings start with built-in defaults and are overridden from system parameters when the
 * class is first loaded, or whenever applyCustomizations is called again. Status codes map back to
 * labels through getStatus and are grouped into success and non-backup sets. Environment codes
 * select remote endpoints. RecipientType ordinals drive the display-name lookup and the filter
 * arrays. Labels are resolved through the default-locale resource bundle.
 */
package com.calvodex.rmp.office365;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class O365Constants {

    /**
     * The three fields are final references, but their values change at runtime. The defaults are
     * false, 3 and 5 until a system parameter overrides them.
     */
    public static final AtomicBoolean ENABLE_MAILBOX_ENUMERATION_DEBUGGING = new AtomicBoolean(false);
    public static final AtomicInteger O365_THREAD_POOL_SIZE = new AtomicInteger(3);
    public static final AtomicInteger MAILBOX_THREAD_POOL_SIZE = new AtomicInteger(5);

    /**
     * Status codes run contiguously from -2 to 15, plus 1000. getStatus turns each of them into a
     * label.
     */
    public static final int NOBACKUPS = -2;
    public static final int RUNNING = -1;
    public static final int FAILED = 0;
    public static final int SUCCESSFUL = 1;
    public static final int WARNING = 2;
    public static final int INTERRUPTED = 3;
    public static final int FAILED_BEFORE_MAILBOX_ENUMERATION = 4;
    public static final int FAILED_BEFORE_MAILBOX_ENUMERATION_AND_INTERRUPTED = 5;
    public static final int IN_QUEUE = 6;
    public static final int INTERRUPTED_IN_QUEUE = 7;
    public static final int CHANGE_REPOSITORY_IN_QUEUE = 8;
    public static final int REPOSITORY_DELETED = 9;
    public static final int CHANGE_REPOSITORY_SUCCESS = 10;
    public static final int CHANGE_REPOSITORY_FAILED = 11;
    public static final int CHANGE_REPOSITORY_INTERRUPTED = 12;
    public static final int RESUMED_STEP = 13;
    public static final int MAILBOXES_ENUMERATED_STEP = 14;
    public static final int REPOSITORY_CHANGED = 15;
    public static final int OLD_FORMAT_BACKUP = 1000;

    /**
     * Synchronized so that two callers cannot interleave the compare-and-set steps.
     */
    public static synchronized void applyCustomizations() {
        LogWriter.office365.info("API called: O365Constants.applyCustomizations()");
        try {
            String value = GeneralUtil.getSystemParamsValue("O365_ENABLEMAILBOXENUMERATIONDEBUGGING");
            // Boolean.parseBoolean gives true only for "true", ignoring case, so a value such as
            // "yes" turns debugging off.
            if (value != null && Boolean.parseBoolean(value) != ENABLE_MAILBOX_ENUMERATION_DEBUGGING.get()) {
                ENABLE_MAILBOX_ENUMERATION_DEBUGGING.set(Boolean.parseBoolean(value));
            }

            value = GeneralUtil.getSystemParamsValue("O365_O365THREADPOOLSIZE");
            // A non-numeric value throws NumberFormatException, which is caught below and also
            // skips the mailbox pool setting. There is no range check here.
            // O365ThreadPool.updateInstance is called only when the size actually changes.
            if (value != null && Integer.parseInt(value) != O365_THREAD_POOL_SIZE.get()) {
                O365_THREAD_POOL_SIZE.set(Integer.parseInt(value));
                O365ThreadPool.updateInstance();
            }

            value = GeneralUtil.getSystemParamsValue("O365_MAILBOXTHREADPOOLSIZE");
            // Unlike the setting above, this change triggers no pool update call.
            if (value != null && Integer.parseInt(value) != MAILBOX_THREAD_POOL_SIZE.get()) {
                MAILBOX_THREAD_POOL_SIZE.set(Integer.parseInt(value));
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, and settings applied before the failure are kept.
            LogWriter.office365.severe(LogWriter.getStackTrace(e));
        } finally {
            LogWriter.office365.info("O365Constants.applyCustomizations() completed");
        }
    }

    // Load system parameter overrides when the class is initialized
    static {
        // Static initialization runs in textual order, so this block must stay below the three
        // atomic fields it reads.
        applyCustomizations();
    }

    /**
     * Arrays.asList gives fixed-size lists, and contains checks work on boxed Integers. A backup
     * counts as successful on 1, 13 or 14, while a restore counts only 1 or 14.
     */
    public static final List<Integer> BACKUP_SUCCESS_STEPS = Arrays.asList(new Integer[]{SUCCESSFUL, RESUMED_STEP, MAILBOXES_ENUMERATED_STEP});
    public static final List<Integer> RESTORE_SUCCESS_STEPS = Arrays.asList(new Integer[]{SUCCESSFUL, MAILBOXES_ENUMERATED_STEP});

    /**
     * These are the repository-change codes 8, 9, 10, 11, 12 and 15.
     */
    public static final int[] NON_BACKUP_STATUS_IDS = new int[]{CHANGE_REPOSITORY_IN_QUEUE, CHANGE_REPOSITORY_SUCCESS, CHANGE_REPOSITORY_FAILED, CHANGE_REPOSITORY_INTERRUPTED, REPOSITORY_DELETED, REPOSITORY_CHANGED};

    public static final int DAYS = 1;
    public static final int MONTHS = 2;
    public static final int YEARS = 3;
    public static final int FOREVER = 4;

    public static final String MAIL_BOX_PREFIX = "o365mailbox_";
    public static final String MAIL_BOX_DATA_PREFIX = "o365mailboxdata_";
    public static final String MAIL_BOX_CONTENT_PREFIX = "o365mailboxcontent_";
    public static final String MAIL_BOX_TREE_PREFIX = "o365mailboxtree_";
    public static final String RESTORED_MAIL_BOX_PREFIX = "o365restoremailbox_";

    /**
     * Equals "temp_" followed by MAIL_BOX_PREFIX, so a startsWith check on MAIL_BOX_PREFIX misses
     * temporary names but a contains check matches them.
     */
    public static final String TEMP_MAIL_BOX_PREFIX = "temp_o365mailbox_";

    public static final int INDEX_DOCS_LIMIT = 5000000;
    public static final int FREE_LICENSE_LIMIT = 10;

    /**
     * getPSEndPoint and getEwsEndPoint both switch on these five environment codes.
     */
    public static final int DEFAULT = 1;
    public static final int CHINA = 2;
    public static final int GERMANY = 3;
    public static final int US_GOVT = 4;
    public static final int US_DOD = 5;


    // Exchange Types
    public static final int EXCHANGE_ONLINE = 1;
    /**
     * EXCHANGE_ONLINE, DEFAULT, EXCH_SERVER and NEW_ACCOUNT all share the value 1. An int alone
     * cannot tell which group it came from.
     */
    public static final int EXCHANGE_ONPREMISE = 2;
    public static final int EXCHANGE_HYBRID = 3;

    public static final int EXCH_SERVER = 1;
    public static final int GLOBAL_CATALOG = 2;

    // Account creation and updation- constants
    public static final int NEW_ACCOUNT = 1;
    public static final int UPDATE_ACCOUNT = 2;
    public static final int REFRESH_ACCOUNT = 3;

    public enum AuthenticationMechanism {
        Default, Basic, Negotiate, NegotiateWithImplicitCredential, Credssp, Digest, Kerberos;
    }

    /**
     * Maps environment codes 1 to 5 to fixed endpoint URLs. Any other value returns an empty
     * string instead of throwing.
     */
    public static String getPSEndPoint(int azureEnvironment) {
        switch (azureEnvironment) {
            case DEFAULT:
                return "https://outlook.office365.com/powershell-liveid/";
            case CHINA:
                return "https://partner.outlook.cn/PowerShell-LiveID";
            case GERMANY:
                return "https://outlook.office.de/powershell-liveid/";
            case US_GOVT:
                return "https://outlook.office365.us/powershell-liveid/";
            case US_DOD:
                return "https://webmail.apps.mil/powershell-liveid/";
            default:
                return "";
        }
    }

    /**
     * Uses the same five cases as getPSEndPoint, and a new environment needs a case in both
     * methods.
     */
    public static String getEwsEndPoint(int azureEnvironment) {
        switch (azureEnvironment) {
            case DEFAULT:
                return "https://outlook.office365.com/EWS/Exchange.asmx";
            case CHINA:
                return "https://partner.outlook.cn/EWS/Exchange.asmx";
            case GERMANY:
                return "https://outlook.office.de/EWS/Exchange.asmx";
            case US_GOVT:
                return "https://outlook.office365.us/EWS/Exchange.asmx";
            case US_DOD:
                return "https://webmail.apps.mil/EWS/Exchange.asmx";
            default:
                return "";
        }
    }

    /**
     * Each value equals its constant name.
     */
    public static final String LAST_7_DAYS = "LAST_7_DAYS";
    public static final String LAST_15_DAYS = "LAST_15_DAYS";
    public static final String LAST_30_DAYS = "LAST_30_DAYS";


    public static final int STEPS_SHOWING_ALL = 0;
    public static final int STEPS_SHOWING_SUCCESS = 1;
    public static final int STEPS_SHOWING_WARNING = 2;
    public static final int STEPS_SHOWING_FAILED = 3;

    /**
     * These are boxed Long values, so compare them with equals rather than ==.
     */
    public static final Long TENANT_BASED = 1L;
    public static final Long MBXS_BASED = 2L;

    //FOR MAILBOX COLLECTION

    public static enum RecipientType {
        /**
         * Ordinals follow declaration order, from UserMailbox 0 to SecurityGroup 16. Inserting or
         * reordering constants shifts the numbers used by geMailboxTypeDisplayName and the arrays
         * below.
         */
        UserMailbox,
        ArchiveMailbox,
        SharedMailbox,
        EquipmentMailbox,
        RoomMailbox,
        DiscoveryMailbox,
        GuestMailUser,
        User,
        MailUser,
        GroupMailbox,
        MailUniversalDistributionGroup,
        MailUniversalSecurityGroup,
        RoleGroup,
        DynamicDistributionGroup,
        Other,
        Unknown,
        SecurityGroup;
    }

    /**
     * The switch argument is a RecipientType ordinal, for example SharedMailbox 2. Other (14),
     * Unknown (15), SecurityGroup (16) and any out-of-range value fall to the "others" label.
     */
    public static String geMailboxTypeDisplayName(int recipientType) {
        switch (recipientType) {
            case 0: // user mailbox
                return getI18NString("rmp.o365.backup.user_mailbox");
            case 1: //archive mailbox
                return getI18NString("rmp.o365.backup.archive_mailbox");
            case 2: // shared mailbox
                return getI18NString("rmp.o365.backup.shared_mailbox");
            case 3: // equipment mailbox
                return getI18NString("rmp.o365.backup.equipment_mailbox");
            case 4: // room mailbox
                return getI18NString("rmp.o365.backup.room_mailbox");
            case 5: // discovery mailbox
                return getI18NString("rmp.o365.backup.discovery_mailbox");
            case 6: // guest mail user
                return getI18NString("rmp.o365.backup.guest_mail_user");
            case 7: // user
                return getI18NString("rmp.o365.backup.user");
            case 8: // mail user
                return getI18NString("rmp.o365.backup.mail_user");
            case 9: // office 365 group
                return getI18NString("rmp.o365.backup.office365_group");
            case 10: // distribution list
                return getI18NString("rmp.o365.backup.distribution_list");
            case 11:  //mail enabled security group
                return getI18NString("rmp.o365.backup.mail_enabled_security");
            case 12: // security group
                return getI18NString("rmp.o365.backup.security_group");
            case 13: // dynamic distribution group
                return getI18NString("rmp.o365.backup.dynamic_distribution_group");
            default:
                return getI18NString("rmp.o365.backup.others");
        }
    }

    /**
     * Returns eight labels in a fixed order. Positions do not equal ordinals: the group label sits
     * at index 6, while GroupMailbox has ordinal 9.
     */
    public static JSONArray getRecipientTypes() {
        JSONArray options = new JSONArray();
        options.put(getI18NString("rmp.o365.backup.user_mailbox"));
        options.put(getI18NString("rmp.o365.backup.archive_mailbox"));
        options.put(getI18NString("rmp.o365.backup.shared_mailbox"));
        options.put(getI18NString("rmp.o365.backup.equipment_mailbox"));
        options.put(getI18NString("rmp.o365.backup.room_mailbox"));
        options.put(getI18NString("rmp.o365.backup.discovery_mailbox"));
        options.put(getI18NString("rmp.o365.backup.office365_group"));
        options.put(getI18NString("rmp.o365.backup.others"));
        return options;
    }

    /**
     * Holds ordinals 1, 2, 3, 4, 5, 9 and 14, and UserMailbox (0) is not among them.
     */
    public static final List<Integer> LICENSING_MAILBOXES = Arrays.asList(new Integer[]{
            RecipientType.ArchiveMailbox.ordinal(), RecipientType.SharedMailbox.ordinal(), RecipientType.EquipmentMailbox.ordinal(),
            RecipientType.RoomMailbox.ordinal(), RecipientType.DiscoveryMailbox.ordinal(), RecipientType.GroupMailbox.ordinal(),RecipientType.Other.ordinal()
    });

    /**
     * Holds ordinals 7, 8, 6, 10, 11, 12, 13, 15 and 16.
     */
    public static final int[] UNSHOWABLE_MAILBOX_TYPES = new int[]{RecipientType.User.ordinal(), RecipientType.MailUser.ordinal(),
            RecipientType.GuestMailUser.ordinal(), RecipientType.MailUniversalDistributionGroup.ordinal(), RecipientType.MailUniversalSecurityGroup.ordinal(),
            RecipientType.RoleGroup.ordinal(), RecipientType.DynamicDistributionGroup.ordinal(), RecipientType.Unknown.ordinal(),RecipientType.SecurityGroup.ordinal()
    };

    /**
     * The same ordinals as UNSHOWABLE_MAILBOX_TYPES plus GroupMailbox (9).
     */
    public static final int[] USERS_AND_GROUPS_ONLY = new int[]{RecipientType.User.ordinal(), RecipientType.MailUser.ordinal(),
            RecipientType.GuestMailUser.ordinal(), RecipientType.MailUniversalDistributionGroup.ordinal(), RecipientType.MailUniversalSecurityGroup.ordinal(),
            RecipientType.RoleGroup.ordinal(), RecipientType.GroupMailbox.ordinal(), RecipientType.DynamicDistributionGroup.ordinal(), RecipientType.Unknown.ordinal(), RecipientType.SecurityGroup.ordinal()
    };

    /**
     * The same set of ordinals as USERS_AND_GROUPS_ONLY, listed in a different order.
     */
    public static final int[] UNSHOWABLE_TARGET_MAILBOX_TYPES = new int[]{RecipientType.User.ordinal(), RecipientType.MailUser.ordinal(),
            RecipientType.GuestMailUser.ordinal(), RecipientType.MailUniversalDistributionGroup.ordinal(), RecipientType.MailUniversalSecurityGroup.ordinal(),
            RecipientType.RoleGroup.ordinal(), RecipientType.DynamicDistributionGroup.ordinal(), RecipientType.GroupMailbox.ordinal(), RecipientType.Unknown.ordinal(),RecipientType.SecurityGroup.ordinal()
    };

    //group types
    public static enum GroupLinkType {
        /**
         * The identifiers are set explicitly to 1 and 2 and do not match the ordinals 0 and 1.
         */
        OWNER(1), MEMBER(2);

        private int identifier;

        private GroupLinkType(int identifier) {
            this.identifier = identifier;
        }

        public int getIdentifier() {
            return identifier;
        }
    }

    public static final int MSG_FOLDER_ROOT = 0;
    public static final int RECOVERABLE_ITEMS_ROOT = 1;

    /**
     * Turns a status code back into a label. Any code not listed, such as 16, gives "UNHANDLED
     * STATUS".
     */
    public static String getStatus(int status) {
        switch (status) {
            case -2:
                return "NOBACKUPS";
            case -1:
                return "RUNNING";
            case 0:
                return "FAILED";
            case 15:
                return "REPOSITORY_CHANGED";
            case 1:
                return "SUCCESSFULL";
            case 2:
                return "WARNING";
            case 3:
                return "INTERRUPTED";
            case 14:
                return "MAILBOXES_ENUMERATED_STEP";
            case 4:
                return "FAILED_BEFORE_MAILBOX_ENUMERATION";
            case 5:
                return "FAILED_BEFORE_MAILBOX_ENUMERATION_AND_INTERRUPTED";
            case 6:
                return "IN_QUEUE";
            case 7:
                return "INTERRUPTED_IN_QUEUE";
            case 8:
                return "CHANGE_REPOSITORY_IN_QUEUE";
            case 9:
                return "REPOSITORY_DELETED";
            case 10:
                return "CHANGE_REPOSITORY_SUCCESS";
            case 11:
                return "CHANGE_REPOSITORY_FAILED";
            case 12:
                return "CHANGE_REPOSITORY_INTERRUPTED";
            case 13:
                return "RESUMED_STEP";
            case 1000:
                return "OLD_FORMAT_BACKUP";
            default:
                return "UNHANDLED STATUS";
        }
    }

    /**
     * Always uses the default locale's bundle, not a per-request locale.
     */
    public static String getI18NString(String key) {

        return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(key);

    }
}
