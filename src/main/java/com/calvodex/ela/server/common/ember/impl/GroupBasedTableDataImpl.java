/*
 * Supplies extra criteria for device group tables. addCustomCriteria returns its input unchanged.
 * ignoreMySQLServersCriteria builds a NOT IN filter on host names from the discovered MySQL
 * instances, but only when the MySQL discovery status code is not 1 and the instance set is not
 * empty.
 */
package com.calvodex.ela.server.common.ember.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.application.mysqlserver.discovery.MySQLDiscoveryHandler;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.itsf.common.settings.devicegroup.adapter.GroupBasedTableDataAdapter;

import java.util.Set;

public class GroupBasedTableDataImpl implements GroupBasedTableDataAdapter{

	@Override
	public Criteria addCustomCriteria(Criteria criteria) {
		return criteria;
	}

	@Override
	public Criteria ignoreMySQLServersCriteria(ClientRequestHandler elaRequestHandler, ClientTableDBRequestHandler requestHandler) {
		// Null is returned when no filter applies: when the status code is 1, when there are no
		// discovered instances, or when an exception is thrown.
		Criteria criteria = null;
		try{
	          if(MySQLDiscoveryHandler.getInstatnce().getMySQLDiscoveryStatus().getOrgStatusCode() != 1L){
	        		Set<String> discoveredInstances = MySQLUtil.getAllDiscoveredInstances();
			        if(discoveredInstances != null && !discoveredInstances.isEmpty()){
				              // Hosts.HOST_NAME is compared with the instance names as plain
				              // strings. For example, the set {"db1","db2"} gives HOST_NAME NOT IN
				              // ("db1","db2").
				              Criteria mysqlCriteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), discoveredInstances.toArray(), QueryConstants.NOT_IN);
				              if(criteria == null){
			                         criteria = mysqlCriteria;
			                  }else{
			                         criteria = criteria.and(mysqlCriteria);
			                  }
                   }
             }
           }catch(Exception e){
             	 // The stack trace is printed and any filter built so far is returned, which is
             	 // null if the exception came before assignment.
             	 e.printStackTrace();
           }
           return criteria;
	}
}
