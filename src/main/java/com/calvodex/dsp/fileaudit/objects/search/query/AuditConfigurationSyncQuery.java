/*
 * Names the configuration parts to sync for one server. builder(serverID) presets all five flags
 * to false, so any flag the caller skips ends up false rather than null. The flags keep setters
 * after build, but serverID changes only through withServerID.
 */
package com.calvodex.dsp.fileaudit.objects.search.query;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder(builderMethodName = "")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class AuditConfigurationSyncQuery {
    /**
     * Has no setter, so a built query stays bound to its server unless it is copied.
     */
    private Long serverID;
    @Setter
    private Boolean auditProfile;
    @Setter
    private Boolean alertProfile;
    @Setter
    private Boolean excludeConfiguration;
    @Setter
    private Boolean shareList;
    @Setter
    private Boolean serverInfo;

    /**
     * A null serverID throws NullPointerException before any builder is created.
     */
    public static AuditConfigurationSyncQueryBuilder builder(@NonNull Long serverID) {
        return new AuditConfigurationSyncQueryBuilder()
                .serverID(serverID)
                .alertProfile(false)
                .auditProfile(false)
                .excludeConfiguration(false)
                .serverInfo(false)
                .shareList(false);
    }

    // Copy of this query bound to another server
    public AuditConfigurationSyncQuery withServerID(@NonNull Long serverID) {
        // The values must follow the field declaration order that the private constructor takes;
        // reordering the fields would silently swap flags.
        AuditConfigurationSyncQuery cloneInfo = new AuditConfigurationSyncQuery(serverID, getAuditProfile(),
                getAlertProfile(), getExcludeConfiguration(), getShareList(), getServerInfo());
        return cloneInfo;
    }

}
