/*
 * Accepts an uploaded icon and stores it in the server's icons folder. uploadImage takes the
 * "imgFile" part from the request, requires a detected content type starting with "image/" and a
 * decoded size of at most 18 by 18 pixels, and then hands the file to saveImageFile. Rejections
 * are reported only through the "error" request attribute and log entries, and each path that
 * completes returns "uploadImage".
 */
package com.calvodex.ela.webclient.common.servlet;

import com.adventnet.iam.security.ImageUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.security.constants.SecurityConstants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageServlet {
	
    private static final Logger LOGGER = Logger.getLogger(ImageServlet.class.getName());
    
	/**
	 * Lazily created shared instance, published through the volatile field and the double-checked
	 * lock in getInstance.
	 */
	private static volatile ImageServlet instance = null;
    
	public static ImageServlet getInstance() {
		if (instance == null) {
			synchronized (ImageServlet.class) {
				if (instance == null) 
					instance = new ImageServlet();
			}
		}
		return instance;
	}

    public String uploadImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// In demo mode no file is read; only the restriction key is set.
    	if(!CommonUtil.isDemo()){
	    	UploadedFileItem uploadItem = CommonUtil.getFileItemFromRequest(request,"imgFile");
	        if(uploadItem!=null)
	        {
	        	String image_type = uploadItem.getDetectedContentType();
	        	LOGGER.log(Level.FINER, "In ImageServlet ");
	        	if(!image_type.startsWith("image/")){
	        		LOGGER.log(Level.INFO, "Uploaded file is not an image");
	        	}else{
					try {
						BufferedImage image = ImageUtil.getBufferedImageWithDimensionsCheck(uploadItem.getUploadedFile(), 325L);
						// For example, a 20 by 16 image is rejected with the max_dimensions key,
						// while 18 by 18 is saved.
						if(image.getWidth() <= 18 && image.getHeight() <= 18){//for 16x16 images
			            	saveImageFile(uploadItem);	
						}else{
							request.setAttribute("error","Imageupload.max_dimensions");
							LOGGER.log(Level.INFO, "Uploaded image size exceeds max dimensions");
						}
					}
					catch(Exception e) {
						// Decoding or saving failures are only logged; no error attribute is set
						// for them.
						LOGGER.log(Level.SEVERE, "Exception while uploading image ", e);
					}
	        	}
	        }
    	}else{
    		request.setAttribute("error","Demo_restricted_prev");
    		LOGGER.log(Level.INFO, "Image Upload restricted for guest users");
    	}
    	return "uploadImage";
   
    }
    
    /**
     * Builds the target path from the server.home property, webapps/event/icons and the uploaded
     * file name. The path is resolved through SecurityFileUtil against the whitelisted paths, and
     * the bytes are copied in 1024-byte chunks.
     */
    private void saveImageFile(UploadedFileItem uploadedImage) throws Exception{
    	String image_name = uploadedImage.getFileName();
		String imageDir = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"event"+File.separator+"icons";
		File imageFile = SecurityFileUtil.getFile(imageDir+File.separator+image_name, SecurityConstants.WHITELISTED_PATHS);
	    InputStream input = null;
	    OutputStream output = null;
	    try {
	        input = new FileInputStream(uploadedImage.getUploadedFile());
	        output = SecurityFileUtil.getFileOutputStream(imageFile, SecurityConstants.WHITELISTED_PATHS);
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of stream, which ends the loop.
	        while ((len = input.read(buf)) > 0) {
	            output.write(buf, 0, len);
	        }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }finally {
	        try{
	        	input.close();
		        output.close();
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	    }
    }
    
}
