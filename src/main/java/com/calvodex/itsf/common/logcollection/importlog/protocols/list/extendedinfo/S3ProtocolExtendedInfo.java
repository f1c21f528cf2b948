package com.calvodex.itsf.common.logcollection.importlog.protocols.list.extendedinfo;

/**
 * The bucket and its region that an object store import reads from.
 */
public class S3ProtocolExtendedInfo implements ProtocolExtendedInfo
{
	private String bucketName;

	private String bucketRegion;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getBucketRegion() {
		return bucketRegion;
	}

	public void setBucketRegion(String bucketRegion) {
		this.bucketRegion = bucketRegion;
	}
}
