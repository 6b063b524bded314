/*
 * The contract each object storage backend provides: upload and download by key, region and
 * container listing, reading a byte range, existence and size checks, and deletion or listing by
 * key prefix. Failures come back through ObjectStorageWrapper.ErrorDetails. Some methods take an
 * array as an out slot, so the implementation can place the details there, and others take one
 * instance to fill.
 */
package com.talvovik.ObjectStorageDataHandler;

import java.util.List;

public interface ObjectStorageInterface
{	
	public boolean UploadFile(String fileWithAbsPath, String objectKey, ObjectStorageWrapper.ErrorDetails[] errStruct);
	public boolean DownloadFile(String outputFilePath, String objectKey, ObjectStorageWrapper.ErrorDetails[] errStruct);
	public List<String> ListRegion(String endPoint);
	public List<String>  GetContainerList(ObjectStorageWrapper.ErrorDetails[] err);
	public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset, ObjectStorageWrapper.ErrorDetails[] err);
	public boolean IsFileExists(String key, ObjectStorageWrapper.ErrorDetails err);
	public boolean DoesContainerExists(ObjectStorageWrapper.ErrorDetails[] err);
	public long GetFileSize(String key, ObjectStorageWrapper.ErrorDetails err);
	public boolean DeleteFile(String keyName, ObjectStorageWrapper.ErrorDetails err);
	public boolean DeleteFilesUsingPrefix(String prefix, String delimiter, ObjectStorageWrapper.ErrorDetails err);
	public List<String>  ListFilesUsingPrefix(String prefix, String marker, String delimiter, int max_keys, int limit, ObjectStorageWrapper.ErrorDetails err);
}
