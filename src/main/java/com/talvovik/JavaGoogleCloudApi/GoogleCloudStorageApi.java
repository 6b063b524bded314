/*
 * Wraps one Google Cloud Storage client behind ObjectStorageInterface, for uploads, downloads,
 * size and existence checks, byte-range reads, bucket listing and prefix listing or deletion. A
 * constructor builds the Storage client, from application-default credentials or from a
 * service-account JSON file. Blob operations then address whatever m_bucketName holds at call
 * time. Failures do not throw to the caller: each is logged and turned into ErrorDetails by
 * SetErrorDetails. Those details come back either in slot 0 of a caller's array, which is
 * replaced, or in a caller's object, which is filled by CopyFrom. Prefix listing and prefix
 * deletion both start from ListBlobsUsingPrefix and walk every page it returns.
 */
package com.talvovik.JavaGoogleCloudApi;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageBatch;
import com.google.cloud.storage.StorageBatchResult;
import com.google.cloud.storage.StorageOptions;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper.ErrorDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Its fields are public, so a caller may change the bucket or region after construction, and the
 * next call uses the new value.
 */
public class GoogleCloudStorageApi implements ObjectStorageInterface
{
	public String m_jsonFilePath="";
	public String m_bucketName="";
	public String m_region="";
	public Logger m_log4j=null;
	/**
	 * Stays null when loading credentials throws IOException, because both constructors only print
	 * the stack trace.
	 */
	Storage storage;

	/**
	 * Takes credentials from the application-default lookup; bucket and region stay empty strings
	 * until the caller assigns the public fields.
	 */
	public GoogleCloudStorageApi()
	{
		m_log4j = ObjectStorageWrapper.GetLoggerObject();

		try
		{
			storage  = StorageOptions.newBuilder().setCredentials(GoogleCredentials.getApplicationDefault()).build().getService();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The service-account key is read from jsonFile, and try-with-resources closes the stream once
	 * the credentials are parsed or parsing throws.
	 */
	public GoogleCloudStorageApi(String jsonFile,String containerName,String region)
	{
		m_jsonFilePath = jsonFile;
		m_bucketName=  containerName;
		m_region = region;
		m_log4j = ObjectStorageWrapper.GetLoggerObject();
		try (FileInputStream jsonStream = new FileInputStream(m_jsonFilePath))
		{
			storage  = StorageOptions.newBuilder().setCredentials(ServiceAccountCredentials.fromStream(jsonStream)).build().getService();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	@SuppressWarnings("deprecation")
	public long GetBlobSize(String googleCloudFileKey,ErrorDetails errDetails)
	{
		int reAttempt=1;
		long fileSize =0;
		try
		{
			long startTime  =  System.currentTimeMillis();
			while(reAttempt<=2)
			{
				try
				{

					// For a missing object storage.get returns null, so the getSize call throws
					// and the inner catch counts a retry.
					Blob blob= storage.get(BlobId.of(m_bucketName,googleCloudFileKey) );
					fileSize= blob.getSize();
					if(fileSize!=0)
					{
						long endTime  =  System.currentTimeMillis();
						System.out.println("$$$$$$ File Size Got Successfully ::: "+googleCloudFileKey+":::"+(endTime-startTime)+"$$$$$$");
						System.out.println("FileSize="+fileSize+"  bytes");
						m_log4j.info("$$$$$$ File Size Got Successfully ::: "+googleCloudFileKey+":::"+(endTime-startTime)+"$$$$$$");
						m_log4j.info("FileSize="+fileSize+"  bytes");
						break;
					}
					else
					{
						System.out.println("Failed to get file size for"+googleCloudFileKey);
						m_log4j.error("Failed to get file size for"+googleCloudFileKey);
						reAttempt++;
					}
				}
				catch(Exception e)
				{
					System.out.println("###### Reattempting File for getting FileSize ###### ::: "+googleCloudFileKey+":: due to error ::"+e.getMessage());
					m_log4j.error("###### Reattempting File for getting FileSize ###### ::: "+googleCloudFileKey+":: due to error ::"+e.getMessage());
					reAttempt++;
					// Each failed attempt overwrites the caller's details through CopyFrom, so the
					// caller sees the mapping of the last failure.
					errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
				}
			}

		}
		catch(Exception e)
		{
			System.out.println("Failed to get file size for"+googleCloudFileKey+"::errMsg::"+e.getMessage());
			m_log4j.error("Failed to get file size for"+googleCloudFileKey+"::errMsg::"+e.getMessage());
			errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
		}
		return fileSize;
	}

	/**
	 * Makes up to five attempts and reports true only when the created object's size equals the
	 * local file length; errDetails[0] is first replaced with fresh details, so a success leaves
	 * no stale error.
	 */
	public boolean UploadFile(String fileName,String googleCloudFileKey,ErrorDetails[] errDetails)
	{
		boolean status =  false;
		int reAttempt=1;

		errDetails[0] = (new ObjectStorageWrapper()).new ErrorDetails();
		try
		{
			BlobId blobId = BlobId.of(m_bucketName, googleCloudFileKey);
			BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();

			System.out.println("File "+fileName+" uploaded to bucket "+m_bucketName+" as "+googleCloudFileKey);
			System.out.println("Started Uploading file to "+m_bucketName+":"+googleCloudFileKey+":");
			m_log4j.info("Started Uploading file to "+m_bucketName+":"+googleCloudFileKey+":");

			File myFile = new File(fileName);
			// For a missing local file this is 0, and the readAllBytes below throws on each
			// attempt, so all five attempts fail and status stays false.
			long fileLength =myFile.length();
			long startTime  =  System.currentTimeMillis();

			while(reAttempt<=5)
			{
				try
				{
					// Each attempt reads the whole file into memory again and sends it in one
					// create call.
					Blob blob = storage.create(blobInfo, Files.readAllBytes(Paths.get(fileName)));
					if(fileLength == blob.getSize())
					{
						long endTime  =  System.currentTimeMillis();
						System.out.println("$$$$$ File Uploaded Successfully ::: "+googleCloudFileKey+":"+(endTime-startTime)+" $$$$$");
						m_log4j.info("$$$$$ File Uploaded Successfully ::: "+googleCloudFileKey+":"+(endTime-startTime)+" $$$$$");
						status=true;
						break;
					}
					else
					{
						System.out.println("Failed to Upload File:"+googleCloudFileKey+":");
						m_log4j.error("Failed to Upload File:"+googleCloudFileKey+":");
						reAttempt++;
					}
				}
				catch(Exception e)
				{
					System.out.println("##### Reattempting File for Upload #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
					m_log4j.error("##### Reattempting File for Upload #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
					reAttempt++;
					errDetails[0] = SetErrorDetails(e.getMessage());
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("##### Upload failed #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
			m_log4j.error("##### Upload failed #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}


		return status;

	}

	/**
	 * Makes up to five attempts: write the object to fileName, then compare the object's reported
	 * size with the local file length; a mismatch or an exception starts the next attempt.
	 */
	public boolean DownloadFile(String fileName,String googleCloudFileKey,ErrorDetails[] errDetails)
	{
		boolean status=false;
		int reAttempt=1;
		try
		{
			errDetails[0] = (new ObjectStorageWrapper()).new ErrorDetails();
			long googleCloudFileSize = 0;
			File fileDownloaded = new File(fileName);


			System.out.println("Started Downloading File from "+m_bucketName+":"+googleCloudFileKey+":");
			m_log4j.info("Started Downloading File from "+m_bucketName+":"+googleCloudFileKey+":");

			long startTime  =  System.currentTimeMillis();
			while(reAttempt<=5)
			{
				try
				{
					Blob blob= storage.get(BlobId.of(m_bucketName,googleCloudFileKey) );
					blob.downloadTo(Paths.get(fileName));
					googleCloudFileSize = blob.getSize();
					System.out.println("BlobSize::"+googleCloudFileSize+"::localFileSize::"+fileDownloaded.length());
					m_log4j.info("BlobSize::"+googleCloudFileSize+"::localFileSize::"+fileDownloaded.length());

					// The File object re-reads the length on disk at each call, so it reflects the
					// bytes this attempt just wrote.
					if(googleCloudFileSize== fileDownloaded.length())
					{
						long endTime  =  System.currentTimeMillis();
						System.out.println("$$$$$ File Downloaded Successfully ::: "+googleCloudFileKey+":"+(endTime-startTime)+" $$$$$");
						m_log4j.info("$$$$$ File Downloaded Successfully ::: "+googleCloudFileKey+":"+(endTime-startTime)+" $$$$$");
						status = true;
						break;
					}
					else
					{
						System.out.println("Failed to Download File:"+googleCloudFileKey+":");
						m_log4j.error("Failed to Download File:"+googleCloudFileKey+":");
						reAttempt++;
					}
				}
				catch(Exception e)
				{
					System.out.println("##### Reattempting File for Download #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
					m_log4j.error("##### Reattempting File for Download #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
					reAttempt++;
					errDetails[0] = SetErrorDetails(e.getMessage());
				}
			}

		}
		catch(Exception e)
		{
			System.out.println("Download failed #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
			m_log4j.error("Download failed #####:::"+fileName+":::"+googleCloudFileKey+"::due to error::"+e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}

		return status;

	}

	/**
	 * Returns an empty list on every call; _endPoint is not read.
	 */
	public List<String> ListRegion(String _endPoint)
	{
		List<String> regionList= new ArrayList<String> ();
		return regionList;
	}
	/**
	 * Lists every bucket visible to the credentials and keeps those in m_region, or all of them
	 * when m_region is empty. A failed first listing returns an empty list at once with mapped
	 * details.
	 */
	public List<String> GetContainerList(ErrorDetails[] errDetails)
	{

		List<String> containerList= new ArrayList<String> ();
		errDetails[0] =(new ObjectStorageWrapper()).new ErrorDetails();

		Page<Bucket> buckets = null;
		long startTime  =  System.currentTimeMillis();
		try
		{
			// Only the first page is fetched here; iterateAll below requests later pages, so
			// paging errors surface in the second try.
			buckets = storage.list();
		}
		catch(Exception excp)
		{
			m_log4j.error("Error thrown while listing Containers::"+excp.getMessage());
			errDetails[0] = SetErrorDetails(excp.getMessage());
			return containerList;
		}
		long endTime  =  System.currentTimeMillis();
		System.out.println("Time taken for getting listCOntainers::"+(endTime-startTime));
		m_log4j.info("Time taken for getting listCOntainers::"+(endTime-startTime));

		try
		{
			for (Bucket buck : buckets.iterateAll())
			{
				String buckName  = buck.getName();
				System.out.println("buckName::"+buckName);
				System.out.println("bckLoc::"+buck.getLocation());
				// With m_region "US", a bucket in "us" is kept and one in "EU" is skipped; with
				// m_region empty, every bucket is kept.
				if(!buck.getLocation().equalsIgnoreCase(m_region) && !m_region.isEmpty())
					continue;
				m_log4j.info("buckName::"+buckName);
				containerList.add(buckName);
			}
		}
		catch(Exception excp)
		{
			m_log4j.error("Error thrown while iterating listing Containers::"+excp.getMessage());
			errDetails[0] = SetErrorDetails(excp.getMessage());
			excp.printStackTrace();
		}
		// Error code -1 with an empty message is read as meaning no error was recorded, so an
		// empty result gets CONTAINER_NOT_AVAILABLE_IN_ACCOUNT only when no exception was mapped.
		if(containerList.isEmpty()  && errDetails[0].errorCode==-1 
				&&errDetails[0].errorMessage.isEmpty())
		{
			errDetails[0].errorCode = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorCode();
			errDetails[0].errorMessage = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorMsg();
		}
		return containerList;

	}
	/**
	 * Returns the bytes from startingOffset up to, not including, endingOffset. For start 100 and
	 * end 164, a 64-byte buffer is filled by one read after a seek to 100. A negative length makes
	 * allocate throw, and the catch then leaves the result null.
	 */
	public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset,ErrorDetails[] errorDetails)
	{
		byte[] readData = null;
		int dataLength = (int)(endingOffset-startingOffset);
		// Slot 0 gets fresh details before any work, so it is set even on the early returns below.
		ErrorDetails errDetails = (new ObjectStorageWrapper()).new ErrorDetails();
		errorDetails[0] = errDetails;
		try
		{
			Blob blob= storage.get(BlobId.of(m_bucketName,fileToRead) );
			m_log4j.info("Len to read::"+dataLength+"::startOffset::"+startingOffset+"::endOffset:"+endingOffset);
			m_log4j.info("Blob Name::"+fileToRead+"::"+blob.getSize());
			ReadChannel reader = blob.reader();
			ByteBuffer byteBuf = ByteBuffer.allocate(dataLength);
			if(byteBuf==null)
			{
				System.out.println("ByetBuf is null");
				return readData;

			}
			reader.seek(startingOffset);
			// Sizes the channel's fetch buffer to the requested length.
			reader.setChunkSize(dataLength);
			// A single read may return fewer bytes than asked; numRead is only logged, and any
			// unread tail of the returned array stays zero.
			int numRead = reader.read(byteBuf);
			reader.close();
			m_log4j.info("read '"+(numRead)+" bytes");
			byte[] bytes = byteBuf.array();
			if(bytes==null)
			{
				m_log4j.info("Bytes is null");
				return readData;

			}

			readData=bytes;
			m_log4j.info("Byte length::"+readData.length);

			// The decode only serves the log line, and its character count can differ from the
			// byte count for multi-byte text.
			String s = new String(bytes, StandardCharsets.UTF_8);
			m_log4j.info("downloaded '"+s.length()+"'");


		}
		catch(Exception excp)
		{
			m_log4j.error("Error thrown while checking whether the file exists::"+fileToRead+"::error::"+excp.getMessage());
			errDetails = SetErrorDetails(excp.getMessage());
			excp.printStackTrace();
		}
		errorDetails[0] = errDetails;
		return readData;
	}


	/**
	 * A missing object makes storage.get return null, so exists() throws; the catch maps that
	 * exception's message and the method returns false.
	 */
	public boolean IsFileExists(String googleCloudFileKey,ErrorDetails errDetails)
	{
		boolean isExists=false;
		System.out.println("Inside Google cloud FileExits:");
		long startTime  =  System.currentTimeMillis();
		try
		{
			Blob blob= storage.get(BlobId.of(m_bucketName,googleCloudFileKey) );
			isExists = blob.exists();
		}
		catch(Exception ex)
		{
			m_log4j.error("Error thrown while checking file exists::"+googleCloudFileKey+"::error::"+ex.getMessage());

			errDetails.CopyFrom(SetErrorDetails(ex.getMessage()));

		}
		long endTime  =  System.currentTimeMillis();

		System.out.println("Time taken for getting BlobExists::"+(endTime-startTime));
		m_log4j.info("Time taken for getting BlobExists::"+(endTime-startTime));
		return isExists;
	}

	/**
	 * Reloads the logger, then asks for the bucket with no extra fields, so the call serves only
	 * as an existence probe; storage.get returns null for a missing bucket.
	 */
	public boolean DoesContainerExists(ErrorDetails[] errDetails)
	{
		 m_log4j = ObjectStorageWrapper.GetLoggerObject(); 
		errDetails[0] = (new ObjectStorageWrapper()).new ErrorDetails();
		boolean isExists=false;
		long startTime  =  System.currentTimeMillis();
		try
		{

			isExists = storage.get(m_bucketName, Storage.BucketGetOption.fields()) != null;
		}
		catch(Exception e)
		{
			System.out.println("Error thrown while checking container exists::"+e.getMessage());
			m_log4j.error("Error thrown while checking container exists::"+e.getMessage());
			e.printStackTrace();
			errDetails[0] =SetErrorDetails(e.getMessage());
		}

		long endTime  =  System.currentTimeMillis();
		System.out.println("Time taken for getting ContainerExists::"+(endTime-startTime));
		// As in GetContainerList, BUCKET_DOES_NOT_EXIST is set only when the bucket is absent and
		// no exception filled the details.
		if(!isExists  && errDetails[0].errorCode==-1 
				&&errDetails[0].errorMessage.isEmpty())
		{
			errDetails[0].errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
			errDetails[0].errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
		}
		m_log4j.info("Time taken for getting ContainerExists::"+(endTime-startTime));
		return isExists;
	}

	/**
	 * Delegates to GetBlobSize, so a return of 0 means the object is empty or both attempts
	 * failed; errDetails tells which.
	 */
	public long GetFileSize(String googleCloudFileKey,ErrorDetails errDetails)
	{
		long fileSize =0;
		try
		{
			fileSize = GetBlobSize(googleCloudFileKey,errDetails);
		}      
		catch(Exception e)
		{
			System.out.println("Error thrown while getting Blob size::"+e.getMessage());
			m_log4j.error("Error thrown while getting Blob size::"+e.getMessage());
			e.printStackTrace();
			errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
		}
		m_log4j.info("Size of the blob "+googleCloudFileKey+"::"+fileSize);
		return fileSize;

	}
	@SuppressWarnings("deprecation")
	public boolean DeleteFile(String googleCloudFileKey,ErrorDetails errDetails)
	{
		boolean delStatus = false;
		Blob blob= storage.get(BlobId.of(m_bucketName,googleCloudFileKey) );
		long startTime  =  System.currentTimeMillis();
		try
		{
			blob.delete();
			// delStatus records only that delete returned without throwing.
			delStatus = true;
		}      
		catch(Exception e)
		{
			System.out.println("Error thrown while deleting blob::"+e.getMessage());
			m_log4j.error("Error thrown while deleting blob "+googleCloudFileKey+"::"+e.getMessage());
			e.printStackTrace();
			errDetails.CopyFrom(SetErrorDetails(e.getMessage()));

		}
		long endTime  =  System.currentTimeMillis();
		m_log4j.info("Time taken for getting DeleteBlob::"+(endTime-startTime)+"::delStatus::"+delStatus);
		{
			boolean existsStatus = false;
			startTime  =  System.currentTimeMillis();
			try
			{
				existsStatus=blob.exists();
			}
			catch(Exception e)
			{
				m_log4j.error("Error thrown while checking if blob exists::"+e.getMessage());
				e.printStackTrace();
				errDetails =SetErrorDetails(e.getMessage());
			}
			endTime  =  System.currentTimeMillis();
			m_log4j.info("Time taken for getting Exists status of blob after deleting it::"+(endTime-startTime));
			m_log4j.info("Exists status::"+existsStatus);
		}
		return delStatus;
	}

	/**
	 * Deletes every object under the prefix, one StorageBatch per page. Deletes are queued per
	 * blob and submitted in finally, so queued deletes are sent even if iteration throws. Results
	 * collect across pages: for 3 blobs on page one and 2 on page two, the final status checks all
	 * 5. A prefix matching nothing leaves results empty, and allMatch on an empty stream gives
	 * true.
	 */
	public boolean DeleteFilesUsingPrefix(String googleCloudFileKey,String delimiter,ErrorDetails errDetails)
	{
		boolean delStatus = false;
		Page<Blob> listBlobPrefix = ListBlobsUsingPrefix( storage,  googleCloudFileKey, delimiter,  errDetails);
		boolean hasNextPage = false;
		List<StorageBatchResult<Boolean>> results = new ArrayList<>();
		do
		{          
			// one batch of deletes per page
			StorageBatch batch = storage.batch();
			try
			{
				for (Blob blob : listBlobPrefix.getValues()) 
				{
					System.out.println("Blob Name to Del::"+blob.getName());
					results.add(batch.delete(blob.getBlobId()));
				}
			}
			finally
			{
				batch.submit();
				// Recomputed after each page over all results so far, so the last page's value
				// covers the whole run.
				delStatus = results.stream().allMatch(r -> r != null && r.get());
			}

			hasNextPage = listBlobPrefix.hasNextPage();
			System.out.println("Has next page for prefix:"+googleCloudFileKey+"::"+listBlobPrefix.hasNextPage());
			if (hasNextPage) 
			{
				listBlobPrefix = listBlobPrefix.getNextPage();
			}

		}while(hasNextPage);
		return delStatus;
	}

	/**
	 * Gathers the full object names from every page. Only the prefix option goes into the listing,
	 * so objects under deeper slash-separated paths are included as well.
	 */
	public List<String> ListFilesUsingPrefix(String googleCloudFileKey,String marker,String delimiter,int max_keys,int limit,ErrorDetails errDetails)
	{
		List<String> listArray = new ArrayList<String>();
		Page<Blob> listBlobPrefix = ListBlobsUsingPrefix( storage,  googleCloudFileKey, delimiter,  errDetails);

		System.out.println("Has next page for prefix:"+googleCloudFileKey+"::"+listBlobPrefix.hasNextPage());
		boolean hasNextPage = false;

		do
		{          
			for (Blob blobItem : listBlobPrefix.getValues())
			{
				String blobName = blobItem.getName();
				System.out.println("Blob Name::"+blobName);
				listArray.add(blobName);
			}
			hasNextPage = listBlobPrefix.hasNextPage();
			if (hasNextPage) 
			{
				listBlobPrefix = listBlobPrefix.getNextPage();
			}
		}while(hasNextPage);
		return listArray;
	}

	/**
	 * Lists the current bucket through the passed client; on failure it returns null after copying
	 * mapped details into errDetails.
	 */
	public Page<Blob> ListBlobsUsingPrefix(Storage storage,String googleCloudFileKey,String delimiter,ErrorDetails errDetails)
	{
		Page<Blob> blobPage = null;
		try
		{
			blobPage = storage.list(m_bucketName,Storage.BlobListOption.prefix(googleCloudFileKey));
		}
		catch(Exception e)
		{
			System.out.println("Error thrown while Getting blobs using prefix::"+googleCloudFileKey+"::"+e.getMessage());
			m_log4j.error("Error thrown while Getting blobs using prefix::"+googleCloudFileKey+"::"+e.getMessage());
			errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
			e.printStackTrace();
		}

		System.out.println("Has next page for prefix:"+googleCloudFileKey+"::"+(blobPage != null && blobPage.hasNextPage()));
		return blobPage;
	}
	/**
	 * Maps an exception message to error details by substring. The first matching branch wins, and
	 * a message that matches nothing, or none at all, gives fresh default details.
	 */
	public ErrorDetails SetErrorDetails(String errorMsg)
	{
		ErrorDetails errDetails =  (new ObjectStorageWrapper()).new ErrorDetails();
		// A null message becomes the text "null", so the contains checks cannot throw; an
		// exception with no message gets the fresh default details.
		errorMsg = String.valueOf(errorMsg);
		// Certificate-path and unreachable-network failures both map to the generic code with
		// canRetry set.
		if(errorMsg.contains("unable to find valid certification path to requested target"))
		{
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.canRetry=true;
		}

		else if(errorMsg.contains("Network is unreachable"))
		{
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.canRetry=true;
		}
		else if(errorMsg.contains("UnknownHostException"))
		{
			errDetails.errorCode = ErrorCodes.INVALID_ACCOUNT_NAME.geterrorCode();
			errDetails.errorMessage = ErrorCodes.INVALID_ACCOUNT_NAME.geterrorMsg();
			errDetails.waitForUser=true;
		}
		return errDetails;
	}

}
