/*
 * Accepts a persistence message when its operation touches at least one table from a fixed list,
 * so only such operations reach the audit listener. The cast assumes every message is an
 * OperationInfo.
 */
package com.adventnet.sa.server.audit;

import com.adventnet.mfw.message.MessageFilter;
import com.adventnet.persistence.OperationInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ELAAuditMessageFilter implements MessageFilter
{
@Override
public boolean matches(Object obj)
{
	OperationInfo oi = (OperationInfo)obj;
	List tableNames = oi.getTableNames();
	// One shared table is enough. This list is wider than the tables AuditType matches, and
	// processAudit ignores operations that no type claims.
	List elaAuditTableList = Arrays.asList("SysArchivedFiles","NotificationType","LACriteria","LAExpression","LACriteria2Expressions","SyslogFilter","ReportConfig","ReportConfigToRBBMapping","HostDetails","Hosts","FIM_AgentRequest","FIM_AgentTemplateMapping","SyslogServers");
	if(!Collections.disjoint(tableNames, elaAuditTableList))
	{
		return true;
	}
	else
	{
		return false; 
	}
}
}
