/*
 * Carries a server ID and four optional check flags for a server health query, built through
 * builder(serverID); flags the caller leaves unset stay null.
 */
package com.calvodex.dsp.fileaudit.objects.search.query;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Builder(builderMethodName = "")
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AuditHealthQuery {

    /**
     * A null serverID makes build() throw NullPointerException from the private constructor.
     */
    @NonNull
    private  Long serverID;
    private  Boolean checkServerStatus;
    private  Boolean checkAgentStatus;
    private  Boolean isAuditDataOnly;
    private  Boolean isAlertDataOnly;

    public static AuditHealthQueryBuilder builder(Long serverID) {
        return new AuditHealthQueryBuilder().serverID(serverID);
    }
}
