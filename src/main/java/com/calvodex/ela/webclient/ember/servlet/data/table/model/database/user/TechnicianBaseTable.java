/*
 * Builds the technician listing: the base query joins each AaaUser to its login, status and
 * contact records, the request's DOMAIN_ID narrows it to logins under that domain's flat name, and
 * USER_ROLE adds a join keeping only users holding that role. After the rows are fetched,
 * customizeSearchResults runs one more query for the delegated roles of all listed users and
 * attaches to each row a comma-joined string of translated role names plus a JSON list of names
 * and descriptions. It also flags the default admin, the default guest and the handler's own user
 * as disabled. Search and sort default to AaaLogin.NAME, ascending.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.delegation.info.RoleInfoUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianBaseTable extends BaseClientDBTableModel {

	@Override
	public SelectQuery getDefaultSelectQuery() {
    	
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		
		// All four joins are inner, so a user missing a login, status, user-contact or
		// contact-info row drops out of the listing.
		Join aaauser_aaalogin_join = new Join("AaaUser","AaaLogin",new String[] {"USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN);
		Join aaalogin_aaauserstatus_join = new Join("AaaLogin","AaaUserStatus",new String[] {"USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN);
		Join aaauser_aaausercontactinfo_join = new Join("AaaUser","AaaUserContactInfo",new String[] {"USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN);
		Join aaausercontactinfo_aaacontactinfo_join = new Join("AaaUserContactInfo","AaaContactInfo",new String[] {"CONTACTINFO_ID"},new String[] {"CONTACTINFO_ID"},Join.INNER_JOIN);
		
		
		selectQuery.addJoin(aaauser_aaalogin_join);
		selectQuery.addJoin(aaalogin_aaauserstatus_join);
		selectQuery.addJoin(aaauser_aaausercontactinfo_join);
		selectQuery.addJoin(aaausercontactinfo_aaacontactinfo_join);
		
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID", "AAAUSERID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID", "AAALOGINID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "USER_ID", "AAALOGINUSERID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID", "AAAUSERCONTACTINFOID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID", "AAACONTACTINFOID"));
		
		return selectQuery;
    	
    }

	private static final Logger LOGGER = Logger.getLogger(TechnicianBaseTable.class.getName());
	@Override
    protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		Criteria criteria = null;
		
		try {
			
			// Any failure here, including the domain lookup, is printed and the method returns
			// null, leaving no domain filter; a domain lacking DOMAIN_FLAT_NAME yields a criterion
			// compared against null.
			Long domainID = requestHandler.getOptLong("DOMAIN_ID", null);
			
			if(domainID != null) {
				
				String domainFlatName = ADSDomainHandler.getDomainDetailsFromID(domainID).optString("DOMAIN_FLAT_NAME",null);
				criteria = new Criteria( Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName , QueryConstants.EQUAL );
				
			}
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		
       return criteria;
    }

	@Override
	protected void finalizeSelectQuery( ClientRequestHandler elarequestHandler , EmberTableRequestHandler requestHandler , ClinetDBTableDataAdapter emberTableAdapter , ResponseBuilder responseBuilder ) {
		
		// Applied on the adapter on top of the base query; the inner join on
		// ADSTechnicianDelegatedRoles plus the ROLE_ID match keep only users delegated that role.
		Long accesslevel = requestHandler.getOptLong("USER_ROLE", null);
		
		if ( accesslevel != null ) {
			emberTableAdapter.addJoin( new Join( "AaaUser","ADSTechnicianDelegatedRoles",new String[] {"USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN ) );
			emberTableAdapter.addCriteria( new Criteria( Column.getColumn( "ADSTechnicianDelegatedRoles", "ROLE_ID" ) , accesslevel , QueryConstants.EQUAL ) );
		}
		
	}
	
	@Override
	protected JSONArray customizeSearchResults( ClientRequestHandler elarequestHandler , EmberTableRequestHandler requestHandler , JSONArray resultJsonArray )
			throws BaseStatusCode {
		
		try {
			
			// Gathers every row's AaaUser_USER_ID so the roles of all users come back in one IN
			// query; a row without that key throws, and the outer catch returns the rows
			// unchanged.
			Long[] userIds = new Long[resultJsonArray.length()];
			
			for (int index = 0; index < resultJsonArray.length(); index++) {
				userIds[index] = resultJsonArray.getJSONObject(index).getLong("AaaUser_USER_ID");
			}
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			selectQuery.addJoin( new Join( "AaaUser","ADSTechnicianDelegatedRoles",new String[] {"USER_ID"},new String[] {"USER_ID"},Join.INNER_JOIN ) );
			selectQuery.addJoin( new Join( "ADSTechnicianDelegatedRoles","ADSRoles",new String[] {"ROLE_ID"},new String[] {"ROLE_ID"},Join.INNER_JOIN ) );
			// Selecting all columns loads the AaaUser, ADSTechnicianDelegatedRoles and ADSRoles
			// rows into one DataObject, which the loop below filters in memory instead of querying
			// per user.
			selectQuery.addSelectColumn( Column.getColumn( null , "*" ) );

			selectQuery.setCriteria( new Criteria( Column.getColumn( "AaaUser", "USER_ID" ) , userIds , QueryConstants.IN ) );
			DataObject dataObject = PersistenceDBUtil.getPersistence().get( selectQuery );
			
			for (int index = 0; index < resultJsonArray.length(); index++) {
				
				try {
					JSONObject jsonObject = resultJsonArray.getJSONObject(index);
					JSONArray delegatedRoles = new JSONArray();
					Long userId = jsonObject.getLong("AaaUser_USER_ID");
					// Filters the already fetched DataObject by this row's user, not the database.
					Iterator<?> authorizedRoles = dataObject.getRows("ADSTechnicianDelegatedRoles", new Criteria( Column.getColumn( "ADSTechnicianDelegatedRoles", "USER_ID" ) , userId , QueryConstants.EQUAL ) );
					// The set drops duplicate role IDs before they feed the ADSRoles lookup.
					Set<Long> authRoles = new HashSet<>();
					authorizedRoles.forEachRemaining( itr -> {
						authRoles.add( (Long)((Row)itr).get("ROLE_ID") );
					});
					
					Iterator<?> roles = dataObject.getRows("ADSRoles", new Criteria( Column.getColumn( "ADSRoles", "ROLE_ID" ) , authRoles.toArray() , QueryConstants.IN ) );
					StringBuilder builder = new StringBuilder();
					roles.forEachRemaining( itr -> {
						Row role = ((Row)itr); JSONObject roleObject = new JSONObject();
						try {
							String roleName = RoleInfoUtil.getTranslatedText( (String) role.get( "ROLE_NAME" ) , elarequestHandler.getLocale() );
							// Every name gets a trailing comma, trimmed after the loop.
							builder.append( roleName ).append( "," );
							roleObject.put( "ROLE_NAME", roleName );
							
							String description = (String) role.get( "ROLE_DESCRIPTION" );
							
							if( description != null ) {
								roleObject.put( "ROLE_DESCRIPTION" ,  RoleInfoUtil.getTranslatedText( description , elarequestHandler.getLocale() ) );
							}
							
							delegatedRoles.put(roleObject); 
						} catch (JSONException e1) {
							// A JSON failure skips only this role's object; its name may already
							// be in the builder.
							LOGGER.log( Level.FINER , "Unable to iterate roles" );
						}
					} );
					
					// With roles Admin and Auditor the builder holds "Admin,Auditor," and becomes
					// "Admin,Auditor"; a user with no roles leaves it empty, deleteCharAt throws,
					// and the catch below leaves that row without both role fields.
					jsonObject.put("ADSRoles_DELEGATED_ROLES", builder.deleteCharAt(builder.length()-1).toString());
					jsonObject.put("ROLES_JSON", delegatedRoles);
					
					// These rows get isDisabled so the client can treat the default admin, the
					// default guest and the handler's own user differently.
					if ( userId.longValue() == TechnicianUtil.getDefaultAdminUserID() || userId.longValue() == TechnicianUtil.getDefaultguestUserID() || userId == elarequestHandler.getUserID() ) {
						jsonObject.put( "isDisabled" , true );
					}
					
				}catch (Exception exp) {
					// Catches per row, so one bad row does not stop the remaining rows from being
					// enriched.
					LOGGER.log( Level.FINER , "Problem while processing a user array" );
				}
			}
		} catch (DataAccessException | JSONException e) {
			// On a lookup or JSON failure the rows go back as received, without role data.
			LOGGER.log( Level.FINER , "Unable to get roles mapping tables" );
		}
		
		return resultJsonArray;
		
	}

	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		return Column.getColumn("AaaLogin", "NAME");
	}

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
		
		return new SortColumn(Column.getColumn("AaaLogin", "NAME"),true);
	}
}
