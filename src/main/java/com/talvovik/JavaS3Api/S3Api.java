/*
 * Carries out the operations of ObjectStorageInterface against one S3 bucket through the AWS SDK
 * for Java 1.x, turning each SDK exception into an ErrorDetails that tells the caller whether to
 * retry, wait for the user or move on. Each public operation gets the lazily built client from
 * GetS3Client and makes its request. On failure it hands the exception to SetErrorDetails, which
 * maps it through S3_ERROR_CODES, S3_STATUS_CODES or MapClientError and sets the flags in
 * GetErrorDetails. The retrying operations ask CanReattempt before each further attempt.
 */
package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper.ErrorDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Amazon S3 and S3-compatible implementation of ObjectStorageInterface (AWS SDK for Java 1.x).
 * Operations report failures through ErrorDetails and return values instead of throwing, and
 * each works on the bucket named by m_bucketName.
 */
public class S3Api implements ObjectStorageInterface
{
	/** S3 error codes and the ErrorCodes they map to. */
	private static final Map<String, ErrorCodes> S3_ERROR_CODES = Map.ofEntries(
			Map.entry("InvalidAccessKeyId", ErrorCodes.INVALID_ACCESS_KEY),
			Map.entry("SignatureDoesNotMatch", ErrorCodes.INVALID_SECRET_KEY),
			Map.entry("NoSuchBucket", ErrorCodes.BUCKET_DOES_NOT_EXIST),
			Map.entry("NoSuchKey", ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO),
			Map.entry("AccessDenied", ErrorCodes.ACCESS_DENIED),
			Map.entry("AuthorizationHeaderMalformed", ErrorCodes.REGION_NOT_VALID),
			Map.entry("InvalidRegion", ErrorCodes.REGION_NOT_VALID),
			Map.entry("InvalidLocationConstraint", ErrorCodes.REGION_NOT_VALID),
			Map.entry("IllegalLocationConstraintException", ErrorCodes.REGION_NOT_VALID),
			Map.entry("PermanentRedirect", ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION),
			Map.entry("AccountProblem", ErrorCodes.ACCOUNT_HAS_EXPIRED),
			Map.entry("AllAccessDisabled", ErrorCodes.ACCOUNT_HAS_EXPIRED),
			Map.entry("ExpiredToken", ErrorCodes.ACCOUNT_HAS_EXPIRED),
			Map.entry("TokenRefreshRequired", ErrorCodes.ACCOUNT_HAS_EXPIRED),
			Map.entry("NotSignedUp", ErrorCodes.ACCOUNT_HAS_EXPIRED),
			Map.entry("InvalidRange", ErrorCodes.DATA_READ_LENGTH_DIFFERS));
	/** A HEAD request gets no error body, so the SDK names its error by the status alone. */
	private static final Map<Integer, ErrorCodes> S3_STATUS_CODES = Map.of(
			301, ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION,
			403, ErrorCodes.ACCESS_DENIED,
			404, ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO);
	/** Errors only the user can mend: the upload service pauses and notifies the user. */
	private static final EnumSet<ErrorCodes> WAIT_FOR_USER = EnumSet.of(ErrorCodes.INVALID_ENDPOINT,
			ErrorCodes.INVALID_ACCESS_KEY, ErrorCodes.INVALID_SECRET_KEY, ErrorCodes.BUCKET_DOES_NOT_EXIST,
			ErrorCodes.REGION_NOT_VALID, ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS, ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP,
			ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION, ErrorCodes.ACCESS_DENIED, ErrorCodes.ACCOUNT_HAS_EXPIRED);

	public int m_globalRepoID;
	public String m_accessKey;
	public String m_secretKey;
	public String m_bucketName;
	public String m_endPoint;
	public String m_region;
	public boolean m_useSSL;
	/**
	 * When true, SetErrorDetails also logs each exception's stack trace.
	 */
	public boolean m_s3DebugTrace;
	/**
	 * Read only for the log line of InitializeS3Client.
	 */
	public int m_s3Enabled;
	public Logger m_log4j;
	/**
	 * Null until the first operation, then built once and reused by every later call on this
	 * object.
	 */
	AmazonS3 m_s3Client;

	/**
	 * An empty or null endPoint means Amazon's own endpoint for the region (S3 backup mode gives
	 * null). The client is built by the first operation, which reports why when it cannot be.
	 */
	public S3Api(int globalRepoID, String accessKey, String secretKey, String bucketName, String endPoint, String region, boolean useSSL, boolean s3DebugTrace, int s3Enabled)
	{
		m_globalRepoID = globalRepoID;
		// Nulls become empty strings so the later isEmpty and equalsIgnoreCase calls never meet
		// null; endpoint and region are also trimmed, so " us-west-2 " compares equal to
		// "us-west-2".
		m_accessKey = (accessKey == null) ? "" : accessKey;
		m_secretKey = (secretKey == null) ? "" : secretKey;
		m_bucketName = (bucketName == null) ? "" : bucketName;
		m_endPoint = (endPoint == null) ? "" : endPoint.trim();
		m_region = (region == null) ? "" : region.trim();
		m_useSSL = useSSL;
		m_s3DebugTrace = s3DebugTrace;
		m_s3Enabled = s3Enabled;
		// Taken from ObjectStorageWrapper, which must already hold a logger: the log helpers call
		// it without a null check.
		m_log4j = ObjectStorageWrapper.GetLoggerObject();
	}//End of Constructor

	public AmazonS3 InitializeS3Client()
	{
		ClientConfiguration clientConfig = new ClientConfiguration();
		clientConfig.setProtocol(m_useSSL ? Protocol.HTTPS : Protocol.HTTP);
		// The wrapper builds a new S3Api for many requests. The shared idle-connection reaper would
		// hold every client's connection pool until shutdown; without it a dropped client is freed.
		clientConfig.setUseReaper(false);
		// The proxy settings are read when the client is built, so a change to
		// ObjectStorageWrapper.m_proxyDetails reaches only clients built afterwards.
		MySQLWrapper.PartnerProxyDetails proxyDetails = ObjectStorageWrapper.m_proxyDetails;
		if(proxyDetails != null && proxyDetails.m_isProxyAvailable)
		{
			clientConfig.setProxyHost(proxyDetails.m_proxyName);
			clientConfig.setProxyPort(proxyDetails.m_proxyPort);
			// Proxy credentials are set only with a non-empty user name; otherwise the proxy is
			// used without authentication.
			if(proxyDetails.m_proxyUserName != null && !proxyDetails.m_proxyUserName.isEmpty())
			{
				clientConfig.setProxyUsername(proxyDetails.m_proxyUserName);
				clientConfig.setProxyPassword(proxyDetails.m_proxyPassword);
			}
		}
		// An empty region falls back to us-east-1, both for Amazon's endpoint and as the signing
		// region of a custom endpoint.
		String region = m_region.isEmpty() ? Regions.US_EAST_1.getName() : m_region;
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withClientConfiguration(clientConfig)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(m_accessKey, m_secretKey)));
		if(m_endPoint.isEmpty())
		{
			// Amazon's endpoint for the region, the bucket in the host name (virtual-host addressing).
			builder.withRegion(region);
		}
		else
		{
			// useSSL decides the scheme, whatever scheme the stored endpoint carries.
			String endPointUrl = (m_useSSL ? "https://" : "http://") + m_endPoint.replaceFirst("^(?i)https?://", "");
			builder.withEndpointConfiguration(new EndpointConfiguration(endPointUrl, region)).withPathStyleAccessEnabled(true);
		}
		// The access and secret keys are left out; only where the client points is logged.
		m_log4j.info("S3 client for globalRepoID::" + m_globalRepoID + "::endPoint::" + m_endPoint + "::region::" + region + "::useSSL::"
				+ m_useSSL + "::bucket::" + m_bucketName + "::s3Enabled::" + m_s3Enabled + "::proxy::" + clientConfig.getProxyHost());
		return builder.build();
	}//End of InitializeS3Client()

	private AmazonS3 GetS3Client()
	{
		if(m_s3Client == null)
		{
			m_s3Client = InitializeS3Client();
		}
		return m_s3Client;
	}//End of GetS3Client()

	/** Up to 5 attempts; one succeeds when the stored object's size equals the local file length. */
	@Override
	public boolean UploadFile(String fileName, String s3FileKey, ErrorDetails[] errDetails)
	{
		errDetails[0] = NewErrorDetails();
		File localFile = new File(fileName);
		// Checked before any request: a missing local file gives FILE_NOT_EXISTS_IN_LOCAL_CACHE,
		// whose proceedToNextChunk flag tells the caller to move on.
		if(!localFile.isFile())
		{
			LogError("File to upload does not exist::" + fileName);
			errDetails[0] = GetErrorDetails(ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE);
			return false;
		}
		long fileLength = localFile.length();
		LogInfo("Started Uploading file to " + m_bucketName + ":" + s3FileKey + ":");
		long startTime = System.currentTimeMillis();
		for(int reAttempt = 1; reAttempt <= 5; reAttempt++)
		{
			try
			{
				AmazonS3 s3Client = GetS3Client();
				s3Client.putObject(m_bucketName, s3FileKey, localFile);
				// A HEAD request after the put; e.g. a 1048576-byte file is accepted only if the
				// object reports 1048576 bytes.
				long objectSize = s3Client.getObjectMetadata(m_bucketName, s3FileKey).getContentLength();
				m_log4j.info("LocalFileSize::" + fileLength + "::ObjectSize::" + objectSize);
				if(objectSize == fileLength)
				{
					LogInfo("$$$$$ File Uploaded Successfully ::: " + s3FileKey + ":" + (System.currentTimeMillis() - startTime) + " $$$$$");
					errDetails[0] = NewErrorDetails();
					return true;
				}
				LogError("Failed to Upload File:" + s3FileKey + ":attempt:" + reAttempt);
				// A size mismatch is not an exception, so the loop tries again without asking
				// CanReattempt; after 5 mismatches UPLOAD_FAILED stays set.
				errDetails[0] = GetErrorDetails(ErrorCodes.UPLOAD_FAILED);
			}
			catch(Exception excp)
			{
				errDetails[0] = SetErrorDetails(excp, "uploading " + fileName + " to " + s3FileKey + " (attempt " + reAttempt + ")");
				// Network and other errors that CanReattempt allows go on to the next attempt; the
				// error of the last attempt is what the caller sees.
				if(!CanReattempt(errDetails[0]))
				{
					break;
				}
			}
		}
		return false;
	}//End of UploadFile()

	/** Up to 5 attempts; one succeeds when the local file's length equals the object's size. */
	@Override
	public boolean DownloadFile(String fileName, String s3FileKey, ErrorDetails[] errDetails)
	{
		errDetails[0] = NewErrorDetails();
		File localFile = new File(fileName);
		LogInfo("Started Downloading File from " + m_bucketName + ":" + s3FileKey + ":");
		long startTime = System.currentTimeMillis();
		for(int reAttempt = 1; reAttempt <= 5; reAttempt++)
		{
			try
			{
				// The SDK writes the object to localFile and returns its metadata, so the two
				// sizes can be compared afterwards.
				ObjectMetadata metadata = GetS3Client().getObject(new GetObjectRequest(m_bucketName, s3FileKey), localFile);
				m_log4j.info("ObjectSize::" + metadata.getContentLength() + "::localFileSize::" + localFile.length());
				if(metadata.getContentLength() == localFile.length())
				{
					LogInfo("$$$$$ File Downloaded Successfully ::: " + s3FileKey + ":" + (System.currentTimeMillis() - startTime) + " $$$$$");
					errDetails[0] = NewErrorDetails();
					return true;
				}
				LogError("Failed to Download File:" + s3FileKey + ":attempt:" + reAttempt);
			}
			catch(Exception excp)
			{
				errDetails[0] = SetErrorDetails(excp, "downloading " + s3FileKey + " to " + fileName + " (attempt " + reAttempt + ")");
				// A missing key (FILE_NOT_FOUND_IN_OBJECT_REPO) ends the loop at once, as do the
				// wait-for-user errors.
				if(!CanReattempt(errDetails[0]))
				{
					break;
				}
			}
		}
		return false;
	}//End of DownloadFile()

	/** The region names the SDK knows (us-east-1, eu-west-1, ...); the endpoint is not used. */
	@Override
	public List<String> ListRegion(String _endPoint)
	{
		List<String> regionList = new ArrayList<String>();
		// Built from the SDK's own enum, so the list changes only with the SDK; no request is
		// made.
		for(Regions region : Regions.values())
		{
			regionList.add(region.getName());
		}
		return regionList;
	}//End of ListRegion()

	/**
	 * With m_region set, only the buckets located in that region; a bucket whose location cannot
	 * be read is left out.
	 */
	@Override
	public List<String> GetContainerList(ErrorDetails[] errDetails)
	{
		List<String> containerList = new ArrayList<String>();
		errDetails[0] = NewErrorDetails();
		long startTime = System.currentTimeMillis();
		try
		{
			AmazonS3 s3Client = GetS3Client();
			for(Bucket bucket : s3Client.listBuckets())
			{
				// Each bucket costs one extra location request when m_region is set; an unreadable
				// location gives "", which never equals a non-empty region.
				if(m_region.isEmpty() || m_region.equalsIgnoreCase(GetBucketRegion(s3Client, bucket.getName())))
				{
					LogInfo("bucketName::" + bucket.getName());
					containerList.add(bucket.getName());
				}
			}
		}
		catch(Exception excp)
		{
			errDetails[0] = SetErrorDetails(excp, "listing buckets");
		}
		LogInfo("Time taken for getting listBuckets::" + (System.currentTimeMillis() - startTime));
		// An empty list with errorCode still -1, as when every bucket lies in another region, is
		// reported as BUCKET_NOT_AVAILABLE_IN_THE_REGION.
		if(containerList.isEmpty() && errDetails[0].errorCode == -1)
		{
			errDetails[0] = GetErrorDetails(ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION);
		}
		return containerList;
	}//End of GetContainerList()

	private String GetBucketRegion(AmazonS3 s3Client, String bucketName)
	{
		try
		{
			// The SDK answers "US" for us-east-1; "EU" is the legacy name of eu-west-1.
			String location = s3Client.getBucketLocation(bucketName);
			// Any other answer, such as eu-central-1, is already a region name and passes through.
			return location.equals("US") ? Regions.US_EAST_1.getName() : location.equals("EU") ? Regions.EU_WEST_1.getName() : location;
		}
		catch(Exception excp)
		{
			LogError("Error thrown while getting location of bucket::" + bucketName + "::" + excp.getMessage());
			return "";
		}
	}//End of GetBucketRegion()

	/**
	 * Reads the byte range [startingOffset, endingOffset), the end exclusive. Fewer bytes than
	 * asked (the object ends earlier) come back with DATA_READ_LENGTH_DIFFERS.
	 */
	@Override
	public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset, ErrorDetails[] errorDetails)
	{
		byte[] readData = null;
		errorDetails[0] = NewErrorDetails();
		// E.g. offsets 100 and 150 give 50 bytes, requested as the range 100-149.
		int dataToRead = (int) (endingOffset - startingOffset);
		m_log4j.info("Len to read::" + dataToRead + "::startOffset::" + startingOffset + "::endOffset::" + endingOffset + "::key::" + fileToRead);
		if(dataToRead <= 0)
		{
			// An empty or reversed range makes no request and reports no error.
			return new byte[0];
		}
		// An S3 range names its last byte.
		GetObjectRequest request = new GetObjectRequest(m_bucketName, fileToRead).withRange(startingOffset, endingOffset - 1);
		try(S3Object s3Object = GetS3Client().getObject(request))
		{
			// readNBytes reads until dataToRead bytes or the end of the stream, so a short object
			// gives a shorter array; closing the S3Object when the block ends releases its
			// connection.
			readData = s3Object.getObjectContent().readNBytes(dataToRead);
			m_log4j.info("Bytes read::" + readData.length);
			if(readData.length != dataToRead)
			{
				errorDetails[0] = GetErrorDetails(ErrorCodes.DATA_READ_LENGTH_DIFFERS);
			}
		}
		catch(Exception excp)
		{
			errorDetails[0] = SetErrorDetails(excp, "reading data from " + fileToRead);
		}
		// Null after an exception, otherwise the bytes read.
		return readData;
	}//End of ReadDataFromChunk()

	/** false both when the object is absent (no error) and when the check failed (error set). */
	@Override
	public boolean IsFileExists(String s3FileKey, ErrorDetails errDetails)
	{
		boolean isExists = false;
		long startTime = System.currentTimeMillis();
		try
		{
			// The caller's object changes only in the catch; doesObjectExist itself reports a
			// missing object as false, not as an exception.
			isExists = GetS3Client().doesObjectExist(m_bucketName, s3FileKey);
		}
		catch(Exception excp)
		{
			CopyErrorDetails(SetErrorDetails(excp, "checking whether " + s3FileKey + " exists"), errDetails);
		}
		LogInfo("Time taken for getting ObjectExists::" + s3FileKey + "::" + isExists + "::" + (System.currentTimeMillis() - startTime));
		return isExists;
	}//End of IsFileExists()

	/**
	 * A one-key listing of the bucket. doesBucketExistV2 answers true on any 403, so a wrong key
	 * would pass; the listing's error names a missing bucket, a wrong key, region or permission.
	 */
	@Override
	public boolean DoesContainerExists(ErrorDetails[] errDetails)
	{
		errDetails[0] = NewErrorDetails();
		boolean isExists = false;
		long startTime = System.currentTimeMillis();
		try
		{
			// Only the call's success matters and the listing it returns is dropped, so an empty
			// bucket also passes.
			GetS3Client().listObjects(new ListObjectsRequest().withBucketName(m_bucketName).withMaxKeys(1));
			isExists = true;
		}
		catch(Exception excp)
		{
			errDetails[0] = SetErrorDetails(excp, "checking bucket " + m_bucketName);
		}
		LogInfo("Time taken for getting BucketExists::" + m_bucketName + "::" + isExists + "::" + (System.currentTimeMillis() - startTime));
		return isExists;
	}//End of DoesContainerExists()

	/** Two attempts; 0 when both fail, with the last error set. */
	@Override
	public long GetFileSize(String s3FileKey, ErrorDetails errDetails)
	{
		ErrorDetails lastError = null;
		for(int reAttempt = 1; reAttempt <= 2; reAttempt++)
		{
			try
			{
				// A HEAD request; the content length is the object's size in bytes.
				long fileSize = GetS3Client().getObjectMetadata(m_bucketName, s3FileKey).getContentLength();
				LogInfo("FileSize of " + s3FileKey + "=" + fileSize + "  bytes");
				return fileSize;
			}
			catch(Exception excp)
			{
				lastError = SetErrorDetails(excp, "getting size of " + s3FileKey + " (attempt " + reAttempt + ")");
				// A missing key or an error that waits for the user ends the loop after one
				// attempt.
				if(!CanReattempt(lastError))
				{
					break;
				}
			}
		}
		// Every failed attempt sets lastError, so reaching here always copies an error;
		// CopyErrorDetails also accepts null.
		CopyErrorDetails(lastError, errDetails);
		return 0;
	}//End of GetFileSize()

	/** true when the delete returns normally; S3 answers so for a missing key too. */
	@Override
	public boolean DeleteFile(String s3FileKey, ErrorDetails errDetails)
	{
		boolean delStatus = false;
		try
		{
			GetS3Client().deleteObject(m_bucketName, s3FileKey);
			delStatus = true;
		}
		catch(Exception excp)
		{
			CopyErrorDetails(SetErrorDetails(excp, "deleting " + s3FileKey), errDetails);
		}
		LogInfo("Delete status of " + s3FileKey + "::" + delStatus);
		return delStatus;
	}//End of DeleteFile()

	/**
	 * Deletes every object under the prefix, whatever the delimiter: one multi-object delete per
	 * listing page (at most 1000 keys). true when every delete went through, also when nothing
	 * matched.
	 */
	@Override
	public boolean DeleteFilesUsingPrefix(String prefix, String delimiter, ErrorDetails errDetails)
	{
		boolean delStatus = true;
		int deletedCount = 0;
		try
		{
			AmazonS3 s3Client = GetS3Client();
			ObjectListing listing = null;
			do
			{
				// The first page comes from listObjects; later ones continue from the previous
				// listing until it is no longer truncated.
				listing = (listing == null) ? s3Client.listObjects(m_bucketName, prefix) : s3Client.listNextBatchOfObjects(listing);
				List<KeyVersion> keys = new ArrayList<KeyVersion>();
				for(S3ObjectSummary summary : listing.getObjectSummaries())
				{
					keys.add(new KeyVersion(summary.getKey()));
				}
				try
				{
					if(!keys.isEmpty())
					{
						// Quiet mode returns only the failed keys, so a successful response need
						// not be read.
						s3Client.deleteObjects(new DeleteObjectsRequest(m_bucketName).withKeys(keys).withQuiet(true));
						deletedCount += keys.size();
					}
				}
				catch(MultiObjectDeleteException multiExcp)
				{
					// Some keys of this page stayed; the next pages are still deleted.
					delStatus = false;
					// E.g. a 1000-key page with 3 failed keys adds 997.
					deletedCount += keys.size() - multiExcp.getErrors().size();
					// Each failing page overwrites errDetails, so the last failure is the one
					// reported.
					CopyErrorDetails(SetErrorDetails(multiExcp, "deleting objects under " + prefix), errDetails);
				}
			}
			while(listing.isTruncated());
		}
		catch(Exception excp)
		{
			// A listing or other failure stops the paging; pages already deleted stay deleted.
			delStatus = false;
			CopyErrorDetails(SetErrorDetails(excp, "deleting objects under " + prefix), errDetails);
		}
		LogInfo("Deleted " + deletedCount + " objects under prefix::" + prefix + "::delStatus::" + delStatus);
		return delStatus;
	}//End of DeleteFilesUsingPrefix()

	/**
	 * The names under the prefix, page after page: object keys and, with a delimiter, the common
	 * prefixes one level down. With limit > 0, at most limit names.
	 */
	@Override
	public List<String> ListFilesUsingPrefix(String prefix, String marker, String delimiter, int max_keys, int limit, ErrorDetails errDetails)
	{
		List<String> listArray = new ArrayList<String>();
		// A null marker, delimiter or max keys is left out of the request.
		ListObjectsRequest request = new ListObjectsRequest().withBucketName(m_bucketName).withPrefix(prefix)
				.withMarker((marker == null || marker.isEmpty()) ? null : marker)
				.withDelimiter((delimiter == null || delimiter.isEmpty()) ? null : delimiter)
				.withMaxKeys((max_keys > 0) ? Integer.valueOf(max_keys) : null);
		try
		{
			AmazonS3 s3Client = GetS3Client();
			ObjectListing listing = null;
			do
			{
				// max_keys sizes each page, not the total; limit caps the total across pages.
				listing = (listing == null) ? s3Client.listObjects(request) : s3Client.listNextBatchOfObjects(listing);
				for(S3ObjectSummary summary : listing.getObjectSummaries())
				{
					listArray.add(summary.getKey());
				}
				// Common prefixes come only when a delimiter was given, and they count toward
				// limit like keys.
				listArray.addAll(listing.getCommonPrefixes());
			}
			while(listing.isTruncated() && (limit <= 0 || listArray.size() < limit));
		}
		catch(Exception excp)
		{
			// Names gathered before the failure are still returned.
			CopyErrorDetails(SetErrorDetails(excp, "listing objects under " + prefix), errDetails);
		}
		// E.g. limit 5 with pages of 3 names: after the second page there are 6, paging stops and
		// the list is cut to 5.
		if(limit > 0 && listArray.size() > limit)
		{
			listArray = new ArrayList<String>(listArray.subList(0, limit));
		}
		LogInfo("Count of files using the prefix::" + prefix + "::" + listArray.size());
		return listArray;
	}//End of ListFilesUsingPrefix()

	/**
	 * A service error (AmazonServiceException) maps by its S3 error code, then by its HTTP status;
	 * any other error (SdkClientException...) by the class names and messages of the exception and
	 * its causes. What matches nothing is GENERIC_ERROR_CODE, with no flag.
	 */
	public ErrorDetails SetErrorDetails(Exception excp, String operation)
	{
		ErrorCodes errorCode;
		String serviceMessage = "";
		if(excp instanceof AmazonServiceException)
		{
			AmazonServiceException serviceExcp = (AmazonServiceException) excp;
			// A null code becomes "" so that the map lookup falls through to the status.
			String code = (serviceExcp.getErrorCode() == null) ? "" : serviceExcp.getErrorCode();
			if(excp instanceof MultiObjectDeleteException && !((MultiObjectDeleteException) excp).getErrors().isEmpty())
			{
				// The code of the first failed key replaces the exception's own code, so e.g.
				// AccessDenied on one key maps to ACCESS_DENIED.
				code = ((MultiObjectDeleteException) excp).getErrors().get(0).getCode();
			}
			int status = serviceExcp.getStatusCode();
			serviceMessage = (serviceExcp.getErrorMessage() == null) ? "" : serviceExcp.getErrorMessage();
			LogError("Error thrown while " + operation + "::S3 error code::" + code + "::status::" + status
					+ "::message::" + serviceMessage + "::requestID::" + serviceExcp.getRequestId());
			// A known code wins even on a 5xx status. Otherwise status 500 and above gives
			// RUNTIME_ERROR_FOR_OBJ_STORAGE, then 301, 403 or 404 map by status, and anything else
			// is GENERIC_ERROR_CODE; e.g. an unlisted code with status 503 becomes retryable.
			errorCode = S3_ERROR_CODES.getOrDefault(code, (status >= 500) ? ErrorCodes.RUNTIME_ERROR_FOR_OBJ_STORAGE
					: S3_STATUS_CODES.getOrDefault(status, ErrorCodes.GENERIC_ERROR_CODE));
		}
		else
		{
			StringBuilder text = new StringBuilder();
			// Walks the cause chain, stopping once the text reaches 4000 characters, so a cause
			// nested inside another exception, such as an UnknownHostException, is still matched.
			for(Throwable th = excp; th != null && text.length() < 4000; th = th.getCause())
			{
				text.append(th.getClass().getName()).append(": ").append(th.getMessage()).append(" | ");
			}
			LogError("Error thrown while " + operation + "::" + text);
			errorCode = MapClientError(text.toString());
		}
		if(m_s3DebugTrace)
		{
			m_log4j.error("S3 error trace::" + operation, excp);
		}
		ErrorDetails errDetails = GetErrorDetails(errorCode);
		if(errorCode == ErrorCodes.RUNTIME_ERROR_FOR_OBJ_STORAGE)
		{
			// The enum constant is shared by every thread, so only this error takes the service's message.
			errDetails.errorMessage = serviceMessage;
		}
		m_log4j.info("Error code set in errorDetails::" + errDetails.errorCode + "::canRetry::" + errDetails.canRetry
				+ "::waitForUser::" + errDetails.waitForUser + "::proceedToNextChunk::" + errDetails.proceedToNextChunk);
		return errDetails;
	}//End of SetErrorDetails()

	/** The first match wins. With no endpoint of its own, an unknown host name comes from the region. */
	private ErrorCodes MapClientError(String text)
	{
		// Order matters: "Temporary failure in name resolution" can appear inside an
		// UnknownHostException message and is tested first, so it maps to SERVER_UNREACHABLE
		// rather than to an endpoint or region error; the SSL and HTTP tests apply only when
		// m_useSSL selects that protocol.
		return Has(text, "NoSuchFileException", "No such file or directory") ? ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE
				: Has(text, "Temporary failure in name resolution") ? ErrorCodes.SERVER_UNREACHABLE
				: Has(text, "UnknownHostException") ? ((m_endPoint.isEmpty() && !m_region.isEmpty()) ? ErrorCodes.REGION_NOT_VALID : ErrorCodes.INVALID_ENDPOINT)
				: Has(text, "URISyntaxException") ? ErrorCodes.INVALID_ENDPOINT
				: Has(text, "Connection refused", "timed out", "TimeoutException", "Network is unreachable", "No route to host",
						"Connection reset") ? ErrorCodes.SERVER_UNREACHABLE
				: (m_useSSL && Has(text, "SSL", "certification path", "handshake")) ? ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS
				: (!m_useSSL && Has(text, "NoHttpResponseException", "failed to respond", "ProtocolException")) ? ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP
				: ErrorCodes.GENERIC_ERROR_CODE;
	}//End of MapClientError()

	private static boolean Has(String text, String... parts)
	{
		// A plain, case-sensitive substring test, true when any of the parts occurs in text.
		return Arrays.stream(parts).anyMatch(text::contains);
	}//End of Has()

	/** Network and service (5xx) errors can be retried; a missing local file moves on to the next. */
	private ErrorDetails GetErrorDetails(ErrorCodes errorCode)
	{
		ErrorDetails errDetails = NewErrorDetails();
		errDetails.errorCode = errorCode.geterrorCode();
		errDetails.errorMessage = errorCode.geterrorMsg();
		// The flags are independent: e.g. SERVER_UNREACHABLE gets only canRetry, ACCESS_DENIED
		// only waitForUser and GENERIC_ERROR_CODE none.
		errDetails.waitForUser = WAIT_FOR_USER.contains(errorCode);
		errDetails.canRetry = (errorCode == ErrorCodes.SERVER_UNREACHABLE || errorCode == ErrorCodes.RUNTIME_ERROR_FOR_OBJ_STORAGE);
		errDetails.proceedToNextChunk = (errorCode == ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE);
		return errDetails;
	}//End of GetErrorDetails()

	/** Another attempt cannot mend what waits for the user, a missing local file or a missing key. */
	private boolean CanReattempt(ErrorDetails errDetails)
	{
		return !(errDetails.waitForUser || errDetails.proceedToNextChunk
				|| errDetails.errorCode == ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorCode());
	}//End of CanReattempt()

	private ErrorDetails NewErrorDetails()
	{
		// ErrorDetails is an inner class, so a throwaway ObjectStorageWrapper serves as its outer
		// instance.
		return (new ObjectStorageWrapper()).new ErrorDetails();
	}//End of NewErrorDetails()

	/** The single-object forms can only change the object the caller passed in. */
	private void CopyErrorDetails(ErrorDetails from, ErrorDetails to)
	{
		if(from != null && to != null)
		{
			to.CopyFrom(from);
		}
	}//End of CopyErrorDetails()

	private void LogInfo(String message)
	{
		// Every message goes both to standard output and to the logger.
		System.out.println(message);
		m_log4j.info(message);
	}//End of LogInfo()

	private void LogError(String message)
	{
		System.out.println(message);
		m_log4j.error(message);
	}//End of LogError()
}//End of Class S3Api
