package com.calvodex.util;

import com.calvodex.service.MeAgentApiFactoryProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeApplicationUtil
{
	private static MeApplicationUtil meApplicationUtil = null;
	private static Logger logger =  Logger.getLogger("MEAgentFrameworkLogger");
	private static Logger activityLogger = Logger.getLogger( "MeAgentActivityLogger" );
	public static MeApplicationUtil getInstance()
	{
		if ( meApplicationUtil == null )
		{
			meApplicationUtil = new MeApplicationUtil();
		}
		return meApplicationUtil;
	}

	private static boolean isContainDirectoryTraversal( String fileName )
	{
		Path path = Paths.get(fileName);
		Path normalizedPath = path.normalize();
		return !normalizedPath.equals( path );
	}

	private static boolean isContainExecutableFileExt( String fileName )
	{
		if ( fileName.indexOf( '\u0000' ) != -1 )
		{
			fileName = fileName.substring( 0, fileName.indexOf( '\u0000' ) );
		}
		String fileExtension = getExtension( fileName ).trim();
		if ( !fileExtension.trim().equals( "") )
		{
			fileExtension = fileExtension.toLowerCase();
			List<String> executableFileExts = new ArrayList<>( 
					Arrays.asList(new String[]{"jsp","js","html","htm","shtml","shtm","hta","asp"}) );
			if ( executableFileExts.contains( fileExtension ) )
			{
				return true;
			}
		}
		return false;
	}

	public static String getExtension( String filename )
	{
		if ( filename == null )
		{
			return null;
		}
		int lastDotIndex = filename.lastIndexOf( "." );
		if ( lastDotIndex == -1 || lastDotIndex == 0 ||
				lastDotIndex == (filename.length() - 1) )
		{
			return "";
		}
		return filename.substring( (lastDotIndex + 1) );
	}

	public static String getExtension( File file )
	{
		if ( file == null )
		{
			return null;
		}
		return getExtension( file.getName() );
	}

	public static boolean hasVulnerabilityInFileName( String fileName )
	{
		if ( isContainDirectoryTraversal( fileName ) ||
				isContainExecutableFileExt( fileName ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public InputStream readFile( String fileName ) throws Exception
	{
		InputStream fis = null;
		try
		{
			if ( !hasVulnerabilityInFileName( fileName ) &&
					new File( fileName ).exists() )
			{
				fis = new FileInputStream( fileName );
			}
		}
		catch ( Exception e )
		{
			logger.log( Level.WARNING, "Exception occurred while reading file", e );
			if ( fis != null )
			{
				fis.close();
			}
			throw e;
		}
		return fis;
	}
	public  JSONObject mergeJson( JSONObject obj1, JSONObject obj2 )
	{
		JSONObject merged = new JSONObject();
		JSONObject[] objs = { obj1, obj2 };
		for ( JSONObject obj : objs )
		{
			Iterator it = obj.keys();
			while ( it.hasNext() )
			{
				String key = (String) it.next();
				merged.put( key, obj.get( key ) );
			}
		}
		return merged;
	}

	public JSONArray readJSONArray( InputStream ism ) throws IOException
	{
		JSONArray props = null;
		try
		{
			BufferedReader bR = new BufferedReader( new InputStreamReader( ism ) );
			String line = "";
			StringBuilder responseStrBuilder = new StringBuilder();
			while ( ( line = bR.readLine() ) != null )
			{
				responseStrBuilder.append( line );
			}
			ism.close();
			props = new JSONArray( responseStrBuilder.toString() );
		}
		catch ( IOException e )
		{
			logger.log( Level.SEVERE, "Caught exception while reading properties from InputStream: ", e );
			throw e;
		}
		finally
		{
			try
			{
				if ( ism != null )
				{
					ism.close();
				}
			}
			catch ( Exception ex )
			{
				logger.log( Level.WARNING, "Caught exception while reading properties from InputStream: ", ex );
			}
		}
		return props;
	}

	public JSONArray readJSONArray( String confFileName ) throws Exception
	{
		confFileName = confFileName.replace( "\\\\", File.separator );
		confFileName = MeAgentApiFactoryProvider.getMeAgentUtilAPI().getServerHome() + confFileName;
		logger.log(Level.INFO,"Config NAme: "+confFileName);
		JSONArray props = null;
		InputStream ism = null;
		try
		{

			if ( new File( confFileName ).exists() )
			{
				ism= readFile( confFileName );
				BufferedReader bR = new BufferedReader( new InputStreamReader( ism ) );
				String line = "";
				StringBuilder responseStrBuilder = new StringBuilder();
				while ( ( line = bR.readLine() ) != null )
				{
					responseStrBuilder.append( line );
				}
				ism.close();
				props = new JSONArray( responseStrBuilder.toString() );
			}
		}
		catch ( Exception ex )
		{
			logger.log( Level.SEVERE, "Caught exception while reading properties from file: " + confFileName, ex );
			throw ex;
		}
		finally
		{
			try
			{
				if ( ism != null )
				{
					ism.close();
				}
			}
			catch ( Exception ex )
			{
				logger.log( Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex );
			}
		}
		return props;
	}

	public Properties readProperties( String confFileName ) throws Exception
	{
		Properties props = new Properties();
		InputStream ism = null;
		try
		{

			if ( new File( confFileName ).exists() )
			{
				ism= readFile( confFileName );
				props.load( ism );
			}
		}
		catch ( Exception ex )
		{
			logger.log( Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex );
			throw ex;
		}
		finally
		{
			try
			{
				if ( ism != null )
				{
					ism.close();
				}
			}
			catch ( Exception ex )
			{
				logger.log( Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex );
			}
		}
		return props;
	}

	public String getSHA256CheckSum( String filePath ) throws Exception
	{
		String Checksum = "";
		InputStream fis =null;
		try
		{
			StringBuilder sb =new StringBuilder();
			MessageDigest md = MessageDigest.getInstance( "SHA-256" );
			fis = readFile(filePath);
			byte[] dataBytes = new byte[1024];

			int nread = 0;

			while ( ( nread = fis.read( dataBytes ) ) != -1 )
			{
				md.update( dataBytes, 0, nread );
			}
			byte[] mdbytes = md.digest();

			for (int i = 0; i < mdbytes.length; i++)
			{
				sb.append( Integer.toString( ( mdbytes[i] & 0xff ) + 0x100, 16 ).substring( 1 ) );
			}
			Checksum = sb.toString();
			activityLogger.log(Level.INFO,  "Generate Checksum for "+filePath);
		}
		catch ( Exception ex )
		{
			logger.log(Level.SEVERE, null, ex);
			throw ex;
		}
		finally
		{
			try
			{
				if (fis != null)
				{
					fis.close();
				}
			}
			catch ( Exception ex )
			{
				logger.log(Level.SEVERE, null, ex);
			}
		}
		return Checksum;
	}

}
