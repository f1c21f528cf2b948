/*
 * Reads one remote log file, or lists a remote directory, over SFTP for the import framework.
 * checkFileExistence and listFiles each log in through sftpLogin, which stores the SSH connection
 * and SFTP channel in fields. downloadFile reuses that channel, so it must follow a
 * checkFileExistence call. close releases the stream, channel and connection in that order. The
 * file size and existence flag recorded by checkFileExistence are later read by getFileSize and
 * downloadFile.
 */
package com.calvodex.itsf.common.logcollection.importlog.protocols.list;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.itsf.common.linaccess.SSHConnectionProvider;
import com.calvodex.itsf.common.logcollection.importlog.file.ImportFileNameBean;
import com.calvodex.itsf.common.logcollection.importlog.filepattern.filter.DynamicFileNameFilter;
import com.calvodex.itsf.common.logcollection.importlog.properties.DefaultImportLogProperties;
import com.calvodex.itsf.common.logcollection.importlog.protocols.BaseProtocolHandler;
import com.calvodex.itsf.common.logcollection.importlog.protocols.ImportProtocolBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SFTPImportProtocol extends BaseProtocolHandler
{
	private static final Logger LOGGER = Logger.getLogger(SFTPImportProtocol.class.getName());
	
	private InputStream inputStream = null;
	private long fileSize = 0L;
	/**
	 * Not read anywhere in this class.
	 */
	private static long loginTimeOut = 15L;

	private SSHConnectionProvider sshConnectionProvider = null;
	private ChannelSftp channelSftp = null;

	public SFTPImportProtocol(String filePath, ImportProtocolBean importProtocolBean, DefaultImportLogProperties logProperties)
	{
		super(filePath, importProtocolBean, logProperties);

		// Converts Windows-style separators and drops one trailing slash, so "C:\logs\" becomes
		// "C:/logs". A path ending in two slashes keeps one of them.
		this.filePath = this.filePath.replaceAll("\\\\", "/");

		if (this.filePath.endsWith("/"))
		{
			this.filePath = this.filePath.substring(0, this.filePath.lastIndexOf("/"));
		}

	}

	/**
	 * Builds the SSH connection from the stored credential and opens an SFTP channel on it; any
	 * failure is printed and rethrown as status 7426.
	 */
	private void sftpLogin() throws BaseStatusCode
	{
		try
		{
			SSHCredentials credential = (SSHCredentials) importProtocolBean.getCredential();

			// Private-key credentials also pass the passphrase; every other credential type uses
			// the four-argument constructor.
			if (credential.getCredentialType().getType().equals("SSH_PRIVATE_KEY"))
			{
				this.sshConnectionProvider = new SSHConnectionProvider(this.importProtocolBean.getDeviceName(), credential.getUserName(), credential.getAuthChallenge(), credential.getPassphrase(), null, credential.getPort().intValue());
			}
			else
			{
				this.sshConnectionProvider = new SSHConnectionProvider(this.importProtocolBean.getDeviceName(), credential.getUserName(), credential.getAuthChallenge(), credential.getPort().intValue());
			}

			this.sshConnectionProvider.connect(false);
			this.channelSftp = this.sshConnectionProvider.getChannelSftpConnection();
			this.channelSftp.connect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
	}

	/**
	 * Returns true only after lstat succeeds, and records the size for getFileSize. An
	 * SftpException is logged and swallowed, so the method returns the current flag instead of
	 * throwing; other errors become status 7426.
	 */
	@Override
	public boolean checkFileExistence() throws BaseStatusCode
	{
		try
		{
			sftpLogin();
			SftpATTRS sftpATTRS = this.channelSftp.lstat(this.filePath);
			this.fileSize = sftpATTRS.getSize();
			this.isFileExists = true;
		}
		catch (SftpException e)
		{
			// In JSch, id 2 is SSH_FX_NO_SUCH_FILE, the missing-file case.
			if (e.id == 2)
			{
				LOGGER.log(Level.SEVERE, "Exception : No file exists with the given name in the specified path", e);
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Exception occurred in SFTP protocol", e);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in SFTP protocol", e);
			throw BaseStatusCode.getBaseStatusCode(7426);
		}

		return this.isFileExists;
	}

	/**
	 * The location argument is ignored; the stream always comes from the constructor's filePath.
	 */
	@Override
	public InputStream downloadFile(String location) throws IOException, BaseStatusCode
	{
		try
		{
			this.inputStream = this.channelSftp.get(this.filePath);
			// Resumes a partial import by skipping the bytes already read, taken from the
			// properties that ImportLogManagerUtils.preProcess fills.
			if (this.logProperties.getAlreadyReadSize() != null && this.logProperties.getAlreadyReadSize() != 0L)
			{
				this.inputStream.skip(logProperties.getAlreadyReadSize());
			}
			// If checkFileExistence never succeeded, null is returned even though a stream was
			// opened.
			if ((this.inputStream != null) && this.isFileExists)
			{
				return this.inputStream;
			}

			return null;
		}
		catch (SftpException e)
		{
			throw BaseStatusCode.getBaseStatusCode(6663);
		}
	}

	@Override
	public long getFileSize()
	{
		return this.fileSize;
	}

	/**
	 * Lists the entries of a remote directory as sorted beans, marking each directory with a
	 * trailing slash. Entries are kept only if there is no filter or the filter accepts them.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<ImportFileNameBean> listFiles(String location, JSONObject returnObject, DynamicFileNameFilter dynamicFileNameFilter) throws Exception
	{
		try
		{
			sftpLogin();
			
			location = location.replaceAll("\\\\", "/");

			Vector<ChannelSftp.LsEntry> fileListVector = null;

			if (StringUtil.isNullOrEmpty(location))
			{
				location = null;
			}

			if (StringUtil.isNullOrEmpty(location))
			{
				fileListVector = this.channelSftp.ls(this.channelSftp.pwd());
			}
			else
			{
				// After the cd, one leading slash is removed and the path is listed as absolute,
				// so both "/var/log" and "var/log" list "/var/log". Beans then store the form
				// without the leading slash.
				this.channelSftp.cd(location);
				if(location.startsWith("/")){
					location = location.substring(1,location.length());
				}
				fileListVector = this.channelSftp.ls("/" + location);
			}
			
			// Reports the working directory after the cd, always ending in "/".
			returnObject.put("URL", this.channelSftp.pwd().endsWith("/") ? this.channelSftp.pwd() : this.channelSftp.pwd() + "/");

			ArrayList<ImportFileNameBean> fileList = new ArrayList<ImportFileNameBean>();

			if (fileListVector != null)
			{
				String fileName;
				for (ChannelSftp.LsEntry file : fileListVector)
				{
					if ((file.getFilename().equalsIgnoreCase(".")) || (file.getFilename().equalsIgnoreCase("..")))
					{
						continue;
					}

					SftpATTRS attrs = file.getAttrs();
					// directories are marked with a trailing slash
					if (attrs.isDir())
					{
						fileName = file.getFilename() + "/";
					}
					else
					{
						fileName = file.getFilename();
					}

					// The filter sees the slash-suffixed name, so a directory pattern must allow
					// "dir/".
					if ((dynamicFileNameFilter == null) || (dynamicFileNameFilter.accept(fileName)))
					{
						ImportFileNameBean importFileNameBean = new ImportFileNameBean(fileName, location, attrs.isDir());
						importFileNameBean.setFileSize(attrs.getSize());
						if (dynamicFileNameFilter != null)
						{
							importFileNameBean.setPatternHandler(dynamicFileNameFilter.getPatternHandler());
							importFileNameBean.setDynamicPattern(dynamicFileNameFilter.getDynamicPattern());
						}
						fileList.add(importFileNameBean);
					}
				}
			}
			// Sorts by the natural ordering of ImportFileNameBean.
			Collections.sort(fileList);
			return fileList;
		}
		catch (SftpException e)
		{
			// A missing path becomes status 5000. Other SFTP errors are only logged here and then
			// fall through to the 7426 thrown after the catch blocks.
			if (e.id == 2)
			{
				LOGGER.log(Level.SEVERE, "Exception : No file/folder exists with the given name in the specified path", e);
				throw BaseStatusCode.getBaseStatusCode(5000);
			}
			else
			{
				LOGGER.log(Level.SEVERE, "Exception occurred in SFTP protocol", e);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in SFTP protocol", e);
			throw BaseStatusCode.getBaseStatusCode(7426);
		}
		throw BaseStatusCode.getBaseStatusCode(7426);
	}

	@Override
	public void close() throws BaseStatusCode, IOException
	{
		// Each resource is null-checked, so close is harmless after a failed login.
		if (this.inputStream != null)
		{
			this.inputStream.close();
		}
		if (this.channelSftp != null)
		{
			this.channelSftp.disconnect();
		}
		if (this.sshConnectionProvider != null)
		{
			this.sshConnectionProvider.disconnect();
		}
	}
}
