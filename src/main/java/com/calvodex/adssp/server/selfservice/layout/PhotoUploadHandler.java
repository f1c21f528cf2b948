/*
 * Manages a user's profile photo as files in one directory, each named after the user's GUID.
 * temporaryUpload checks the first multipart file against the policy's allowed extensions and its
 * detected MIME type, then stores it as <guid>_CURRENT.jpg and keeps the previous upload as _OLD.
 * cropPhoto cuts a square out of either that upload or the stored <guid>.jpeg and writes
 * <guid>_cropped_<id>.jpg. It returns the id, which validatePhoto and uploadPhoto use to find the
 * same file. After a successful directory write, uploadPhoto renames the cropped file to
 * <guid>.jpeg, and createPhoto removes that file before it fetches the photo through ADHandler.
 */
package com.calvodex.adssp.server.selfservice.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.StringUtil;

import eu.medsea.mimeutil.MimeUtil;

import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class PhotoUploadHandler {
	/**
	 * This path is relative to the process's working directory. NATIVE_PHOTO_PATH names the same
	 * directory with backslashes and is the form handed to ADHandler.uploadPhoto.
	 */
	public static final String PHOTO_PATH =  "../webapps/adssp/temp/profilephotos/";
	public static final String NATIVE_PHOTO_PATH = "..\\webapps\\adssp\\temp\\profilephotos\\";
	/**
	 * The stored photo uses ".jpeg", while temporary and cropped files use ".jpg". Code that
	 * builds a name must pick the matching suffix.
	 */
	public static final String PHOTO_FORMAT =  ".jpeg";
	public static final String DOT_JPG_FORMAT =  ".jpg";

	private static final Logger LOGGER = Logger.getLogger(PhotoUploadHandler.class.getName());

	/**
	 * Maps each extension to the single MIME type an upload with that extension must be detected
	 * as. An allowed extension missing here makes map.get return null, and
	 * isValidPhotoFormatUploaded then rejects the file through its catch.
	 */
	public static HashMap<String,String> photoExtensionsVsMimeType = new HashMap<>();
	static{
		photoExtensionsVsMimeType.put("jpg","image/jpeg");
		photoExtensionsVsMimeType.put("jpeg","image/jpeg");
		photoExtensionsVsMimeType.put("bmp","image/x-ms-bmp");
		photoExtensionsVsMimeType.put("png","image/png");
		photoExtensionsVsMimeType.put("gif","image/gif");
		photoExtensionsVsMimeType.put("tiff","image/tiff");
	}

	/**
	 * Returns an empty JSON object when the request carries no multipart attribute or the file
	 * name is empty. Only the first uploaded file is considered.
	 */
	public static JSONObject temporaryUpload(HttpServletRequest request,String object_Guid) throws Exception{
		try {
			File path = new File(PHOTO_PATH);
			HttpSession session = request.getSession();
			JSONObject uploadedPhotoDetails = new JSONObject();
			if(!path.exists()){
				path.mkdirs();
			}
			if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
				UploadedFileItem uploadedFileItem = filesList.get(0);
				// The policy id comes from the session. A missing photo config row yields null,
				// which is treated the same as a disallowed format.
				ArrayList<String> allowedFileExtensions = getAllowedExtensions((Long)session.getAttribute("POLICY_ID"));
				if(allowedFileExtensions == null || ! isValidPhotoFormatUploaded(uploadedFileItem,allowedFileExtensions,photoExtensionsVsMimeType)){
					throw new Exception("adssp_photo_upload_invalid_format");
				}else{
					File file = uploadedFileItem.getUploadedFile();
					String fileName = uploadedFileItem.getFileName();
					if(!(StringUtil.isEmpty(fileName))){
						String uploadedFileIndex = "CURRENT";
						// The reported index "CURRENT" matches the name storeTempororyFile writes,
						// so a later cropPhoto call passing it as uploadedFileIndex reads this
						// file.
						String filePath = PHOTO_PATH+object_Guid+"_"+uploadedFileIndex+".jpg";
						File reNFile = new File(filePath);
						storeTempororyFile(file,object_Guid);
						uploadedPhotoDetails.put("UPLOADED_FILE_NAME", reNFile.getName());
						uploadedPhotoDetails.put("UPLOADED_FILE_INDEX", uploadedFileIndex);
					}
				}
			}
			return uploadedPhotoDetails;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in the temporaryUpload ::"+e.getMessage(),e);
			// Only the message is rethrown, so callers receive keys such as
			// "adssp_photo_upload_invalid_format" without the original stack trace.
			throw new Exception(e.getMessage());
		}
	}
	/**
	 * Crops a square region and returns the id of the new cropped file. When the source file does
	 * not exist, it returns an empty string.
	 */
	public static String cropPhoto(HttpServletRequest request, String object_Guid)throws Exception {
		if(!request.getParameterMap().containsKey("x")||!request.getParameterMap().containsKey("y")||!request.getParameterMap().containsKey("w")||!request.getParameterMap().containsKey("h")){
			throw new Exception("adssp.request.invalid.param.error");
		}
		// Fractional coordinates are floored, so "12.7" becomes 12. A non-numeric value throws
		// NumberFormatException before any file is touched.
		int x = (int) Math.floor(Float.parseFloat(request.getParameter("x")));
		int y = (int) Math.floor(Float.parseFloat(request.getParameter("y")));
		int w = (int) Math.floor(Float.parseFloat(request.getParameter("w")));
		int h = (int) Math.floor(Float.parseFloat(request.getParameter("h")));
        
        File inFile;
		HttpSession session = request.getSession();
		Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
		JSONObject layoutDetails = (JSONObject) aaaDetails.get("LAYOUTDETAILS");
		JSONObject photoUploadConfig = layoutDetails.optJSONObject("photoUploadConfig");
		String modifiedFileIndex = "";
		
		// These are the maximum crop dimensions from the layout's photo config. A missing key is
		// passed to parseInt as null, which throws.
		int layOutWidth = Integer.parseInt(photoUploadConfig.optString("WIDTH", null));
		int layOutHeight = Integer.parseInt(photoUploadConfig.optString("HEIGHT", null)); 

		// For example, with a 200x200 layout a request with h=250 is rejected, and the message is
		// formatted with 200 and 200.
		if(h > layOutHeight || w > layOutWidth){
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String message = MessageFormat.format(rb.getString("adssp.server.selfService.layout.height_and_width_size_exit"),layOutWidth,layOutHeight);
			throw new Exception(message);
		}
		if(w != h){ 
			throw new Exception("adssp.server.selfService.layout.height_and_width_should_equal");
		}
		String isImgPresent = request.getParameter("IsImgPresent");
				
		try {
			String ipath = "";
			// Only the exact string "true" crops the already stored photo. Any other value crops
			// the temporary upload named by uploadedFileIndex.
			if(isImgPresent.equals("true"))
				ipath = PHOTO_PATH+object_Guid+PHOTO_FORMAT;
			else{
				String uploadedFileIndex = request.getParameter("uploadedFileIndex");
				if(StringUtil.isEmpty(uploadedFileIndex)){
					throw new Exception("adssp.request.invalid.param.error");
				}
				// the index is part of a file name and must not leave the photo directory
				if(uploadedFileIndex.contains("/") || uploadedFileIndex.contains("\\") || uploadedFileIndex.contains("..")){
					throw new Exception("adssp.request.invalid.param.error");
				}
				ipath = PHOTO_PATH+object_Guid+"_"+uploadedFileIndex+DOT_JPG_FORMAT;
			}
			inFile=  new File(ipath);  //image file path
			if(inFile.exists()){
			BufferedImage originalImgage = ImageIO.read(inFile);
			// The crop is clamped to the image bounds and then squared again. For example, with an
			// image 300 wide, x=250, w=100 and h=100, w becomes 50. Both values then take the
			// minimum, 50.
			if(x+w > originalImgage.getWidth()){
				w = originalImgage.getWidth()-x;
			}
			if(y+h >originalImgage.getHeight()){
				h = originalImgage.getHeight()-y;
			}
			if(h!=w){
				w = Math.min(h,w);
				h = Math.min(h,w);
			}

			// A negative x or y, or a width or height of zero or less, raises
			// RasterFormatException, which is translated below.
			BufferedImage SubImgage = originalImgage.getSubimage(x, y, w, h);
			// A fresh id per crop gives each attempt its own file, so several crops never
			// overwrite each other.
			modifiedFileIndex = ProductUniqueSeqGenerator.generateUniqueIdentifier();
			File outputfile = new File(PHOTO_PATH+object_Guid+"_cropped_"+modifiedFileIndex+DOT_JPG_FORMAT); //cropped image file path 
			// The output is encoded as PNG when the source is detected as PNG, even though the
			// file name ends in .jpg.
			ImageIO.write(SubImgage,((MimeUtil.getMimeTypes(inFile)).contains("image/png") ? "png" : "jpg"),outputfile);
         // Only the temporary upload is removed. The stored <guid>.jpeg stays until uploadPhoto
         // replaces it.
         if(isImgPresent.equals("false"))
			 inFile.delete();
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,":: Exception in  cropPhoto :: "+e.getMessage());
		}catch (RasterFormatException e) {
			if(e.getMessage().contains("negative or zero")){
				throw new Exception("adssp.server.selfService.layout.negative_and_zero_dimension");
			}else{
				throw new Exception(e.getMessage());
			}
		}
		return modifiedFileIndex;
	}

	/**
	 * Pushes the cropped file to the directory through ADHandler. If it reports any error message
	 * for the GUID, the cropped file is deleted. Otherwise the cropped file becomes the stored
	 * photo. Exceptions are logged, and the NativeError gathered so far is returned.
	 */
	public static NativeError uploadPhoto(String modifiedFileIndex,HttpServletRequest request, String object_Guid, String dn, String domainName, Long loginId, String photoAttrib) throws Exception{
		NativeError errHdlr = new NativeError();
		try{
			File path = new File(PHOTO_PATH);

			if(!path.exists()){
				path.mkdirs();
			}
			File cfile = new File(PHOTO_PATH+object_Guid+"_cropped_"+modifiedFileIndex+DOT_JPG_FORMAT);
			if(cfile.exists()){
				String modifiedFilePath = NATIVE_PHOTO_PATH+object_Guid+"_cropped_"+modifiedFileIndex+DOT_JPG_FORMAT;
				errHdlr = ADHandler.uploadPhoto(dn,object_Guid,photoAttrib,domainName,loginId,modifiedFilePath);
				ArrayList messageList = errHdlr.getErrorMessage(object_Guid);
				if(!messageList.isEmpty()){
					cfile.delete();
				}
				else{
					File reNFile = new File(PHOTO_PATH+object_Guid+PHOTO_FORMAT);
					if(reNFile.exists()){
						reNFile.delete();
					}
					// After this rename, cropPhoto with IsImgPresent "true" reads the newly
					// uploaded photo.
					cfile.renameTo(reNFile);
				}
			}			
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the uploadPhoto::"+e.getMessage(),e);
		}
		return errHdlr;
	} 

	/**
	 * Deletes the local <guid>.jpeg before fetching the user's photo through
	 * ADHandler.getUserPhoto. Exceptions are logged and an empty NativeError is returned.
	 */
	public static NativeError createPhoto(String object_Guid, String dn, String domainName, Long loginId, String photoAttrib) throws Exception{
		NativeError errHdlr = new NativeError();
		try{
			File path = new File(PHOTO_PATH);

			if(!path.exists()){
				path.mkdirs();
			}
			path = new File(PHOTO_PATH+object_Guid+PHOTO_FORMAT);
			if(path.exists()){
				path.delete();
			}
			errHdlr = ADHandler.getUserPhoto(dn,object_Guid ,photoAttrib,domainName,loginId );
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the createPhoto::"+e.getMessage(),e);
		}
		return errHdlr;
	} 

	/**
	 * Returns a resource key, not a boolean. SIZE is in kilobytes, so "50" allows 51200 bytes. A
	 * missing cropped file yields the unable_read key.
	 */
	public static String validatePhoto(String modifiedFileIndex, String guid,HttpServletRequest request,JSONObject uPCObj, String photoAttribute) {
		String statusMsg = "adssp.domain_user.my_info.update_photo_attrib.success";
		try {
		long size = (Long.parseLong(uPCObj.optString("SIZE", null))) * 1024;
		int width = Integer.parseInt(uPCObj.optString("WIDTH", null));
		
		File file = new File(PHOTO_PATH+guid+"_cropped_"+modifiedFileIndex+DOT_JPG_FORMAT);
		if(file.exists()){
			BufferedImage bimg = ImageIO.read(file);
			int imgWidth = bimg.getWidth();
			
			long fileSize = file.length();
			// The configured size and width are checked first, so the thumbnail message appears
			// only for files within those limits but over 102400 bytes.
			if (fileSize > size || imgWidth > width) {
					statusMsg = "adssp.domain_user.my_info.update_photo.error_message";
			} else if(photoAttribute.equalsIgnoreCase("thumbnailPhoto") && fileSize > 102400L){  //100kb
				statusMsg = "adssp.domain_user.my_info.update_photo.thumbnailAttribute.error_message";
				} 
		}else{
			return "adssp.domain_user.my_info.update_photo.unable_read";
		}
	} catch (Exception e) {
		LOGGER.log(Level.SEVERE,":: Exception in the validatePhoto::"+e.getMessage(),e);
	} 
	return statusMsg;
	}

	/**
	 * Splits the stored comma list without trimming, so "jpg,png" gives [jpg, png] but "jpg, png"
	 * gives " png". Returns null when there is no row or on any exception.
	 */
	public static ArrayList<String> getAllowedExtensions(Long policyId){
		try {
			Criteria layoutCriteria = new Criteria(Column.getColumn("SUPhotoUploadConfig", "LAYOUT_ID"),SULayoutHandler.getLayoutID(policyId),0);
			Row photoUploadConfigRow = DBUtil.getFirstRow("SUPhotoUploadConfig", layoutCriteria);
			if(photoUploadConfigRow == null){
				return null;
			}
			String allowedExtensions = (String) photoUploadConfigRow.get("EXTENSIONS");
			return new ArrayList<>(Arrays.asList(allowedExtensions.split(",")));
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the getAllowedExtensions::"+e.getMessage(),e);
		}
		return null;
	}

	/**
	 * Both conditions must hold: the lowercased extension is in the allowed list, and the detected
	 * content type equals the mapped type. A .png file detected as image/jpeg is rejected.
	 */
	public static boolean isValidPhotoFormatUploaded(UploadedFileItem uploadedFileItem,ArrayList<String> allowedExtensionsList,HashMap<String,String>  extensionVsMimeType) {
		try {
			// Lowercasing lets "JPG" match, but the allowed list is compared as stored, so
			// uppercase entries there never match.
			String extension = uploadedFileItem.getExtension().toLowerCase();
			String mimeType = uploadedFileItem.getDetectedContentType();
			if(!allowedExtensionsList.contains(extension) || !( extensionVsMimeType.get(extension).equals(mimeType))){
				return false;
			}
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,":: Exception in the checkValidExtension::"+e.getMessage(),e);
			return false;
		}
		return true;
	}


	/**
	 * Rotates per-user temporary files: any _OLD file is deleted, _CURRENT is renamed to _OLD, and
	 * the new upload is moved to _CURRENT. A null GUID leaves everything untouched.
	 */
	private static void storeTempororyFile(File uploadedFile, String userGuiId) {
		File userDirectory = new File(PHOTO_PATH);
		if (userGuiId != null) {
			File currentFile = new File(userDirectory, userGuiId+"_"+"CURRENT"+DOT_JPG_FORMAT);
			File oldFile = new File(userDirectory, userGuiId+"_"+"OLD"+DOT_JPG_FORMAT);
			if ((oldFile.exists() && !oldFile.delete()) || !oldFile.exists()) {
				if (currentFile.exists() && !currentFile.renameTo(oldFile)) {
					LOGGER.log(Level.WARNING, "Failed to delete current file : {0}", currentFile.getAbsolutePath());
				}
			}
			uploadedFile.renameTo(currentFile);
		}
	}




}
