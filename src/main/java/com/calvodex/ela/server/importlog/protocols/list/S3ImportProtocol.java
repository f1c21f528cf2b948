/*
 * Imports log files from an Amazon S3 bucket, using the access key, secret key, region and bucket
 * name held in importProtocolBean. checkFileExistence builds a client, opens the object at
 * filePath as a stream and skips bytes already read; downloadFile calls it and hands that stream
 * to FileUtils to build the FileSource it returns. getFileSize prefers the size recorded by that
 * FileSource and falls back to the object's metadata, so it dereferences fileSource and expects
 * downloadFile to have run first. listFiles and getBucketlist let a caller browse folders and
 * buckets, and close releases the stream and FileSource shared across these calls.
 */
package com.calvodex.ela.server.importlog.protocols.list;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.aws.AWSUtils;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.ela.server.common.io.file.pattern.filter.DynamicFileNameFilter;
import com.calvodex.ela.server.importlog.ImportFileProperties;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.datasource.FileSource;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportFileNameBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class S3ImportProtocol extends BaseProtocolHandler {

    /**
     * Only S3 setup and lookup failures that are not turned into a status code are written here,
     * at INFO level.
     */
    private static final Logger LOGGER = Logger.getLogger(S3ImportProtocol.class.getName());

    /**
     * Opened by checkFileExistence and read by downloadFile; close is the only place it is closed.
     */
    private InputStream inputStream = null;
    /**
     * Rebuilt by s3login at the start of every S3 operation rather than cached across calls.
     */
    private AmazonS3 s3Client;

    public S3ImportProtocol(String filePath, ImportProtocolBean importProtocolBean, LogProperties logProperties) {
        super(filePath, importProtocolBean, logProperties);
    }

    public void s3login() throws BaseStatusCode {

        try {
            // Any AmazonS3Exception from client setup is only logged, so s3Client keeps whatever
            // value it had before.
            s3Client = AWSUtils.getAWSClient(importProtocolBean.getAccesskey(), importProtocolBean.getSecretKey(), importProtocolBean.getBucketRegion());
        }
        catch (AmazonS3Exception e)
        {
            LOGGER.log(Level.INFO, "S3 client setup Exception "+e);
        }
    }

    @Override
    public boolean checkFileExistence() throws BaseStatusCode {

        try {

            s3login();
            // S3 keys use "/" as separator, so a Windows-style path such as "logs\\app.log"
            // becomes the key "logs/app.log".
            filePath=filePath.replace('\\','/');

            inputStream = s3Client.getObject(new GetObjectRequest(importProtocolBean.getBucketName(), filePath)).getObjectContent();
            // Resumes a partial import: a recorded read size of 1024 skips the first 1024 bytes,
            // while null or 0 reads from the start.
            if (logProperties.getAlreadyReadSize() != null && logProperties.getAlreadyReadSize() != 0) {
                ((S3ObjectInputStream) inputStream).skip(logProperties.getAlreadyReadSize());
            }
            // The method returns true whenever no exception escapes, so downloadFile decides from
            // isFileExists and inputStream rather than from the return value.
            isFileExists = inputStream != null;
        }
        catch (AmazonS3Exception e) {
            // Signature mismatch and access or key errors each become their own status code for
            // the caller; other S3 errors such as a missing key are only logged, leaving
            // inputStream as it was.
            if (e.getErrorCode().equals("SignatureDoesNotMatch")) {
                throw BaseStatusCode.getBaseStatusCode(7175);
            }
            else if (e.getErrorCode().equals("AccessDenied")||e.getErrorCode().equals("InvalidAccessKeyId")) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            else
                LOGGER.log(Level.INFO, "S3 FileCheckException "+e);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7003);
        }

        return true;
    }

    @Override
    public FileSource downloadFile(String location) throws IOException, BaseStatusCode {
        checkFileExistence();

        if (inputStream != null && isFileExists) {
            // The name is derived in three steps, for example "logs/a%2Fb.log" gives "a%2Fb.log",
            // then decodes to "a/b.log", then keeps only "b.log".
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
            fileName = URLDecoder.decode(fileName, "UTF8");
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            // The local copy is placed under location with a source-specific prefix, e.g. source
            // id 5 and "b.log" give location + separator + "IMP_5_b.log".
            ImportFileProperties fileProperties = new ImportFileProperties(false, location + File.separator + "IMP_" + logProperties.getSourceId() + "_" + fileName, logProperties);
            fileSource = FileUtils.getBufferReaderList(inputStream, fileProperties, logProperties);
            return fileSource;
        }
        return null;
    }

    @Override
    public long getFileSize() throws BaseStatusCode {

        try {
            // A positive size already known to the FileSource wins, which avoids another S3 round
            // trip.
            if (fileSource.getFileSize() > 0)
                return fileSource.getFileSize();
            s3login();

            // Fetches the object only to read its Content-Length from the metadata; the object
            // stream returned here is not kept in inputStream.
            Long filelength = s3Client.getObject(new GetObjectRequest(importProtocolBean.getBucketName(), filePath)).getObjectMetadata().getContentLength();

            if(filelength<=0)
                return 0;
            return filelength;
        }
        catch (AmazonS3Exception e)
        {
            if (e.getErrorCode().equals("SignatureDoesNotMatch")) {
                throw BaseStatusCode.getBaseStatusCode(7175);
            }
            else if (e.getErrorCode().equals("AccessDenied")) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            else
                LOGGER.log(Level.INFO, "S3 GetFileSizeException "+e);
        }

        return 0;
    }

    // Strips the listed prefix and any trailing "/" from each key, dropping keys that become empty
    public List<String> removeLocationPrefix(List<String> files, String location) {
        // With location "logs/", the keys "logs/app.log", "logs/sub/" and "logs/" become "app.log"
        // and "sub", and the last is dropped because nothing is left.
        if (location == null) {
            return files;
        }
        List<String> fileList = new ArrayList<>();
        for (String path : files) {
            path = path.replace(location, "");
            path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            if (path.length() != 0) {
                fileList.add(path);
            }
        }
        return fileList;
    }

    @Override
    public ArrayList<ImportFileNameBean> listFiles(String deviceName, String location, JSONObject returnObject, DynamicFileNameFilter dynamicFileNameFilter) throws Exception {

        s3login();
        List<String> files = new ArrayList<>();
        List<String> dirfiles =new ArrayList<>();

        ArrayList<ImportFileNameBean> fileList = new ArrayList<>();
        try {

            // Normalises a non-empty location into a folder prefix, e.g. "a\\b" becomes "a\\b/"
            // and then "a/b/"; an empty location stays empty and lists the bucket root.
            if(location.length() > 0) {

                if (!location.endsWith("\\") && !location.endsWith("/"))
                    location = location + "/";
                location = location.replace("\\", "/");
            }
            // The "/" delimiter keeps the listing to one level: deeper keys are grouped into
            // common prefixes that stand for subfolders instead of being listed one by one.
            ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(importProtocolBean.getBucketName()).withPrefix(location).withDelimiter("/");

            ListObjectsV2Result listing = s3Client.listObjectsV2(req);
            for (String commonPrefix : listing.getCommonPrefixes()) {
                dirfiles.add(commonPrefix);
            }
            for (S3ObjectSummary summary : listing.getObjectSummaries()) {
                files.add(summary.getKey());
            }
            dirfiles = removeLocationPrefix(dirfiles, location);
            files = removeLocationPrefix(files, location);
            // Gives the caller the normalised prefix that was actually listed, including the added
            // trailing slash.
            returnObject.put("URL", location);

            // Folders are added without passing through dynamicFileNameFilter, so only plain file
            // names can be filtered out.
            for (String dirName : dirfiles) {
                fileList.add(new ImportFileNameBean(dirName, location, true));
            }
            for (String fileName : files) {
                if(dynamicFileNameFilter != null && !dynamicFileNameFilter.accept(fileName)) continue;
                fileList.add(new ImportFileNameBean(fileName, location, false));
            }

        }
        catch (AmazonS3Exception e)
        {
            if (e.getErrorCode().equals("SignatureDoesNotMatch")) {
                throw BaseStatusCode.getBaseStatusCode(7175);
            }
            else if (e.getErrorCode().equals("AccessDenied")) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            else
            {
                e.printStackTrace();
                throw BaseStatusCode.getBaseStatusCode(7003);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7003);

        }
        // Folders and files are mixed before sorting, so the final order comes from
        // ImportFileNameBean's own ordering, not from insertion order.
        Collections.sort(fileList);

        return fileList;
    }

    public ArrayList<JSONObject> getBucketlist() throws Exception {

        ArrayList<JSONObject> bucketList = new ArrayList<>();
        try {

            s3login();

            List<Bucket> buckets = s3Client.listBuckets();

            // Each bucket becomes a one-field JSON object such as {"name":"my-bucket"}.
            for (Bucket b : buckets) {

                JSONObject jsonObject = new JSONObject();
                String name = b.getName();
                jsonObject.put("name", name);
                bucketList.add(jsonObject);
            }
            return bucketList;
        }
        catch (AmazonS3Exception e)
        {
            if (e.getErrorCode().equals("SignatureDoesNotMatch")) {
                throw BaseStatusCode.getBaseStatusCode(7175);
            }
            else if (e.getErrorCode().equals("AccessDenied")) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            else
            {
                e.printStackTrace();
                throw BaseStatusCode.getBaseStatusCode(7003);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7003);

        }
    }
    @Override
    public void close() throws BaseStatusCode {

        // The stream is closed before the FileSource built on it; an IOException here is printed
        // and does not stop fileSource from being closed.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(fileSource != null)
            fileSource.close();
    }

}
