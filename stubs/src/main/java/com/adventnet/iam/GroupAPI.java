/* Stand-in for the cloud sign-in service's group API; the service is not available to this build. */
package com.adventnet.iam;

import java.util.List;

public interface GroupAPI {

    long addGroup(Long zoid, String groupName, String description, Long creatorZuid, String groupType, String photo);

    boolean addMemberInGroup(Long zgid, Long zuid, boolean isAdmin, boolean isModerator, boolean notify);

    boolean addMembersInGroup(long zaaid, Long zgid, Long[] zuids, int role);

    boolean deleteMemberFromGroup(Long zuid, Long zgid);

    boolean deleteMembersFromGroup(Long zgid, Long[] zuids);

    int getOrgGroupsCount(Long zoid);

    List<Group> getOrgGroups(Long zoid, int groupType, int start, int count);
}
