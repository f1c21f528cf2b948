/*
 * Keeps request sessions as compressed JSON in the SSPRequestSession table, each row keyed by a
 * generated token and carrying an expiry time in epoch milliseconds. createSession strips the
 * client certificate, stores the data and hands back the token. getSession reads the data back by
 * that token until it expires. updateSession goes through getSession, so it writes nothing for a
 * missing or expired session. cleanSessionBuffer sweeps out rows already past expiry. Failures are
 * logged, never thrown, and show up as a null or as no change.
 */
package com.calvodex.adssp.server.api.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SessionFactory
{
	private static Logger logger=Logger.getLogger(SessionFactory.class.getName());
	
	private static String _SESSION_TABLE = "SSPRequestSession";
	
	/**
	 * Returns null when any step fails, including the insert, so callers must check the token
	 * before using it. The token is a random UUID string with the current epoch milliseconds
	 * appended.
	 */
	public static String createSession(JSONObject sessionProps, Long sessionExpiryTime)
	{
		String token=null;
		try
		{
			// Mutates the caller's object, so the certificate is gone from sessionProps after this
			// call as well as from the stored copy.
			preProcessSessionData(sessionProps);
			DataObject dataObject=DBUtil.getPersistenceLite().constructDataObject();
			Row row=new Row(_SESSION_TABLE);
			row.set("DATA",StringUtil.compress(sessionProps.toString()));
			row.set("EXPIRY_TIME",sessionExpiryTime);
			token=UUID.randomUUID().toString()+String.valueOf(System.currentTimeMillis());
			row.set("TOKEN", token);
			dataObject.addRow(row);
			DBUtil.getPersistenceLite().add(dataObject);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,  "SessionFactory:: createSession : Exception - ",e);
		}
		return token;
	}
	
	public static JSONObject getSession(String reqSessionToken)
	{
		if(reqSessionToken!=null)
		{
			try
			{
				Criteria criteria=new Criteria(Column.getColumn(_SESSION_TABLE,"TOKEN"),reqSessionToken,QueryConstants.EQUAL);
				DataObject dataObject=DBUtil.getDataObject(_SESSION_TABLE, criteria);
				if(dataObject.isEmpty())
				{
					return null;
				}
				else
				{
					Row row=dataObject.getFirstRow(_SESSION_TABLE);
					// The test is inclusive, so a row whose EXPIRY_TIME equals the current
					// millisecond already counts as expired. A null expiry fails the unboxing,
					// which is caught and returns null.
					if((Long)row.get("EXPIRY_TIME")<=System.currentTimeMillis())
					{
						logger.log(Level.INFO, "SessionFactory:: getSession : Destroying MFA transaction "+reqSessionToken);
						// Reuses the token criteria, so the expired row is removed on the first
						// lookup after expiry rather than waiting for cleanSessionBuffer.
						DBUtil.getPersistenceLite().delete(criteria);
						return null;
					}
					else
					{
						String decompressedString=StringUtil.decompress((String)row.get("DATA"));
						return new JSONObject(decompressedString);
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,  "SessionFactory:: getSession : Exception - ",e);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * The value replaces any existing entry under key. Only DATA is rewritten, so the session
	 * keeps its original EXPIRY_TIME.
	 */
	public static void updateSession(String reqSessionToken, String key, JSONObject value)
	{
		try
		{
			JSONObject sessionObject=getSession(reqSessionToken);
			if(sessionObject!=null)	
			{
				sessionObject.put(key, value);
				// The stored data passed through this when it was created, but the certificate is
				// stripped again in case the new value carried one back in.
				preProcessSessionData(sessionObject);
				UpdateQuery updateQuery= new UpdateQueryImpl(_SESSION_TABLE);
				Criteria criteria=new Criteria(Column.getColumn(_SESSION_TABLE,"TOKEN"),reqSessionToken,QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("DATA",StringUtil.compress(sessionObject.toString()));
				DBUtil.getPersistenceLite().update(updateQuery);	
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,  "SessionFactory:: updateSession : Exception - ",e);
		}
	}

	public static void deleteSession(String reqSessionToken)
	{	
		try
		{
			Criteria criteria=new Criteria(Column.getColumn(_SESSION_TABLE,"TOKEN"),reqSessionToken,QueryConstants.EQUAL);
			DBUtil.getPersistenceLite().delete(criteria);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,  "SessionFactory:: deleteSession : Exception - ",e);
		}
	}
	
	public static void cleanSessionBuffer()
	{
		try
		{
			DeleteQuery deleteQuery = new DeleteQueryImpl(_SESSION_TABLE);
			// The strict less-than keeps a row expiring exactly now, even though getSession would
			// already treat that row as expired.
			Criteria criteria=new Criteria(new Column(_SESSION_TABLE,"EXPIRY_TIME"),System.currentTimeMillis(),QueryConstants.LESS_THAN);
			deleteQuery.setCriteria(criteria);
			DBUtil.getPersistenceLite().delete(deleteQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,  "SessionFactory:: cleanSessionBuffer : Exception - ",e);
		}
	}

	public static void preProcessSessionData(JSONObject sessionProps)
	{
		// Expects MFA_PROPS, when present, to be a JSON object, since optJSONObject gives null for
		// any other value type.
		if(sessionProps.has("MFA_PROPS")&&sessionProps.optJSONObject("MFA_PROPS").has("CLIENT_AUTH_CERT"))
		{
			sessionProps.optJSONObject("MFA_PROPS").remove("CLIENT_AUTH_CERT");
		}
	}
}
