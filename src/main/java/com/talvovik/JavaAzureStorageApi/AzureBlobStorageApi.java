/*
 * Implements the program's object-storage interface on Azure Blob Storage for one account, key and
 * container held in the instance's public fields. InitializeBlobServiceClient builds a
 * BlobServiceClient from those fields and the process-wide proxy settings. The other operations
 * reach the service through that shared client, mostly by way of GetBlobContainerClient, so the
 * client must exist before they run; UploadFile rebuilds it itself. The storage operations log
 * failures and report them through an ErrorDetails object. The two SetErrorDetails overloads
 * translate blob error codes or exception message text into the program's ErrorCodes. Uploads and
 * downloads retry up to five times and size lookups twice, and each checks sizes before reporting
 * success.
 */
package com.talvovik.JavaAzureStorageApi;

import com.azure.core.exception.AzureException;
import com.azure.core.exception.HttpResponseException;
import com.azure.core.exception.ResourceExistsException;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.util.Configuration;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobDownloadResponse;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.DownloadRetryOptions;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.microsoft.azure.management.resources.fluentcore.arm.Region;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper.ErrorDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * Holds the connection settings and a single service client. No container client is kept; one is
 * created on each call from m_containerName, so changing that field takes effect on the next
 * operation.
 */
public class AzureBlobStorageApi implements ObjectStorageInterface{
	/**
	 * The account name and key are read only when the client is built, so changing them has no
	 * effect until InitializeBlobServiceClient runs again.
	 */
	public String m_accountName;
	public String m_accountKey;
	public String m_endPoint;
	public String m_containerName;
	public String m_region;
	
	/**
	 * Shared by every operation. It is null until InitializeBlobServiceClient succeeds, and each
	 * UploadFile call replaces it.
	 */
	BlobServiceClient m_blobServiceClient;
	public Logger m_log4j;
	
	/**
	 * Leaves every setting empty and the client null. The caller must fill the public fields and
	 * build the client before using any operation that goes through m_blobServiceClient.
	 */
	public AzureBlobStorageApi(){
		m_accountName = "";
		m_accountKey = "";
		m_endPoint = "";
		m_containerName = "";
		m_region = "";
		m_blobServiceClient = null;
		m_log4j = ObjectStorageWrapper.GetLoggerObject();
	}
	
	/**
	 * The logger is assigned before InitializeBlobServiceClient because that method logs. That
	 * method also recomputes m_endPoint from m_accountName.
	 */
	public AzureBlobStorageApi(String accountName, String accountKey, String containerName, String region){
		m_accountName = accountName;
		m_accountKey = accountKey;
		m_endPoint = GetEndPoint();
		m_containerName = containerName;
		m_region = region;
		m_log4j = ObjectStorageWrapper.GetLoggerObject();		
		m_blobServiceClient = InitializeBlobServiceClient();
	}
	
	public BlobServiceClient InitializeBlobServiceClient() {
	    StorageSharedKeyCredential credential = null;
	    try {
	    	// A credential failure is only logged, and credential is left null when it reaches the
	    	// builder below.
	    	credential = new StorageSharedKeyCredential(m_accountName, m_accountKey);
	    }
	    catch(BlobStorageException blobExcp) {
	    	m_log4j.error ("Error thrown while initializing StorageSharedKeyCredential in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
	    }
	    catch(Throwable th) {
	    	System.out.println("Error thrown while initializing credential::"+ th.getMessage());
	    	m_log4j.error ("Error thrown while initializing credential::"+th.getMessage());
	    	th.printStackTrace();
	    }
	    
	    // The endpoint is always derived from the account name and overwrites whatever m_endPoint
	    // held.
	    m_endPoint = GetEndPoint();
	    m_log4j.info("Endpoint::" + m_endPoint);
	    
	    NettyAsyncHttpClientBuilder httpClientBuilder = new NettyAsyncHttpClientBuilder();
	    // Proxy settings are static state on ObjectStorageWrapper, so every instance in the
	    // process uses the same proxy.
	    MySQLWrapper.PartnerProxyDetails proxyDetails = ObjectStorageWrapper.m_proxyDetails;
	    if(proxyDetails.m_isProxyAvailable) {
	    	
		    // Host, port, user and password pass to the Netty HTTP client through a core
		    // Configuration object. The port is converted to text because Configuration stores
		    // string values.
		    Configuration configuration = new Configuration().put("java.net.useSystemProxies", "true")
		            .put("http.proxyHost", proxyDetails.m_proxyName).put("http.proxyPort", String.valueOf(proxyDetails.m_proxyPort))
		            .put("http.proxyUser", proxyDetails.m_proxyUserName)
		            .put("http.proxyPassword", proxyDetails.m_proxyPassword);

		    httpClientBuilder = httpClientBuilder.configuration(configuration); 

	    }
	    
	    try {
		    // If building fails, the error is only logged. The method then returns whatever
		    // m_blobServiceClient already held, which is null on a fresh instance.
		    m_blobServiceClient = new BlobServiceClientBuilder().endpoint(m_endPoint).credential(credential).httpClient(httpClientBuilder.build()).buildClient();
	    }
	    catch(BlobStorageException blobExcp) {
	    	m_log4j.error ("Error thrown while initializing BlobServiceClient in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
	    }
	    catch(ResourceExistsException resExcp) {
	    	m_log4j.error ("Error thrown while initializing BlobServiceClient in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
	    }
	    catch(HttpResponseException httpExp) {
	    	m_log4j.error ("Error thrown while initializing BlobServiceClient in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
	    }
	    catch(AzureException azExp) {
	    	m_log4j.error ("Error thrown while initializing BlobServiceClient in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
	    }
	    catch(Throwable th) {
	    	System.out.println("Error thrown while initializing blobserviceclient::"+ th.getMessage());
	    	m_log4j.error ("Error thrown while initializing blobserviceclient::"+th.getMessage());
	    	th.printStackTrace();
	    }
	    // This is logged even when building failed.
	    m_log4j.info ("Blob service client initialized");
	    return m_blobServiceClient;
	}
	
	/**
	 * Creates a container client for the current m_containerName without contacting the service.
	 * It throws NullPointerException if the service client was never built.
	 */
	public BlobContainerClient GetBlobContainerClient() {
	    BlobContainerClient blobContainerClient = m_blobServiceClient.getBlobContainerClient(m_containerName);
	    m_log4j.info ("Blob Container client initialized");
	    return blobContainerClient;
	}
	
	public String GetEndPoint() {
	    String endpoint = String.format(Locale.ROOT, "https://%s.blob.core.windows.net", m_accountName);
	    return endpoint;
	}
	
	/**
	 * Makes at most two attempts, and a size of 0 counts as a failed attempt. An empty blob
	 * therefore yields 0 after both tries, which is the same value returned when every attempt
	 * throws.
	 */
	public long GetBlobSize(String azureFileKey, ErrorDetails errDetails){
		int reAttempt = 1;
		long fileSize = 0;
		try {
			long startTime = System.currentTimeMillis();
			// reAttempt starts at 1 and every failure adds one, so attempts 1 and 2 run and the
			// loop ends at 3.
			while(reAttempt <= 2){			
				try {
					BlobContainerClient containerClient = GetBlobContainerClient();
				    BlockBlobClient blobClient = containerClient.getBlobClient(azureFileKey).getBlockBlobClient();
				    // getProperties sends a request for the blob's properties; a missing blob
				    // surfaces here as BlobStorageException.
				    fileSize = blobClient.getProperties().getBlobSize();
				    // A nonzero size ends the method at once; there is no second request to
				    // confirm it.
				    if(fileSize != 0) {
					    long endTime = System.currentTimeMillis();
					    
					    System.out.println ("$$$$$$ File Size Got Successfully ::: "+azureFileKey + ":::" + (endTime - startTime) + "$$$$$$");
					    System.out.println("FileSize=" + fileSize + "  bytes");
					    m_log4j.info ("$$$$$$ File Size Got Successfully ::: "+azureFileKey + ":::" + (endTime - startTime) + "$$$$$$");
					    m_log4j.info("FileSize=" + fileSize + "  bytes");		    
					    return fileSize;
				    }
				    else {
				    	System.out.println("Failed to get file size for" + azureFileKey);
				    	m_log4j.error("Failed to get file size for" + azureFileKey);
				    	reAttempt++;
				    }
				}
				catch(BlobStorageException blobExcp) {
			    	m_log4j.error ("Error thrown while initializing BlobServiceClient in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			    	reAttempt++;
				}
				catch(ResourceExistsException resExcp) {
					m_log4j.error ("Error thrown while initializing BlobServiceClient in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
					reAttempt++;
				}
				catch(HttpResponseException httpExp) {	    	
					m_log4j.error ("Error thrown while initializing BlobServiceClient in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
					reAttempt++;
				}
				catch(AzureException azExp) {
					m_log4j.error ("Error thrown while initializing BlobServiceClient in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
					reAttempt++;
				}
				catch(Exception e) {
					System.out.println ("###### Reattempting File for getting FileSize ###### ::: "+azureFileKey + ":: due to error ::" + e.getMessage());
					m_log4j.error ("###### Reattempting File for getting FileSize ###### ::: "+azureFileKey + ":: due to error ::" + e.getMessage());
					reAttempt++;
					// Only this generic handler records an error for the caller. The SDK
					// exceptions above are logged and retried without touching errDetails.
					errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
				}	    
		 	}
		
		}
		catch(BlobStorageException blobExcp) {
			m_log4j.error ("Error thrown while initializing BlobServiceClient in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while initializing BlobServiceClient in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {
			m_log4j.error ("Error thrown while initializing BlobServiceClient in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while initializing BlobServiceClient in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception e) {
			System.out.println("Failed to get file size for" + azureFileKey + "::errMsg::" + e.getMessage());
	    	m_log4j.error("Failed to get file size for" + azureFileKey + "::errMsg::" + e.getMessage());
	    	errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
		}
		return fileSize;
	}
	
	
	@Override
	public boolean UploadFile(String fileName, String azureFileKey, ErrorDetails[] errDetails) {
		boolean status = false;
		int reAttempt=1;
	    // errDetails needs at least one slot. It starts with a fresh ErrorDetails so the caller
	    // never sees an error left from an earlier call.
	    errDetails[0] = (new ObjectStorageWrapper()).new ErrorDetails();
		try { 
		    // Rebuilding here means this method works on an instance whose client was never built.
		    // It also replaces the client the other methods use.
		    m_blobServiceClient = InitializeBlobServiceClient();
		    BlobContainerClient containerClient = GetBlobContainerClient();
	
		    BlobClient sourceBlob = containerClient.getBlobClient(azureFileKey);
		    System.out.println ("Started Uploading file to " + m_containerName + ":"+azureFileKey+":");
		    m_log4j.info ("Started Uploading file to " + m_containerName + ":"+azureFileKey+":");
			
		    File myFile = new File(fileName);
		    // File.length returns 0 for a missing file. The length is read once, before any
		    // attempt, and reused by every comparison.
		    long fileLength = myFile.length();
		    long startTime = System.currentTimeMillis();
			// The counter runs from 1 to 5, and each failed attempt or caught exception adds one,
			// giving five attempts in all.
			while(reAttempt<=5) {	
				try {
					// true overwrites an existing blob, so a retry replaces the result of an
					// earlier attempt instead of failing because the blob exists.
					sourceBlob.uploadFromFile(fileName, true);
					long blobSize = sourceBlob.getProperties().getBlobSize();
					m_log4j.info ("LocalFileSize::" + fileLength + "::BlobSize::" + blobSize);
					// For example, a local file of 1048576 bytes succeeds only when getProperties
					// also reports 1048576. Any other size counts as a failed attempt.
					if(fileLength == blobSize) {				    
					    long endTime = System.currentTimeMillis();
					    System.out.println ("$$$$$ File Uploaded Successfully ::: "+azureFileKey + ":" + (endTime - startTime) + " $$$$$");
					    m_log4j.info ("$$$$$ File Uploaded Successfully ::: "+azureFileKey + ":" + (endTime - startTime) + " $$$$$");
					    status = true;
					    return (status);
					}
				    else {
				    	System.out.println ("Failed to Upload File:" + azureFileKey + ":");
				    	m_log4j.error ("Failed to Upload File:" + azureFileKey + ":");
				    	reAttempt++;				    	
				    }
				}
				catch(UncheckedIOException e) {
					System.out.println ("##### Reattempting File for Upload #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
					m_log4j.error ("##### Reattempting File for Upload #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
					reAttempt++;
				}				
				catch(BlobStorageException blobExcp) {			
					m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
					// Maps the SDK error code. A code outside that mapping stores a default
					// ErrorDetails, replacing any earlier error.
					errDetails[0] = SetErrorDetails (blobExcp.getErrorCode());
					reAttempt++;
				}
				catch(ResourceExistsException resExcp) {
					m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
					reAttempt++;
				}
				catch(HttpResponseException httpExp) {
					m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
					reAttempt++;
				}
				catch(AzureException azExp) {
					m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
					reAttempt++;
				}
				catch(Exception e) {
					System.out.println ("##### Reattempting File for Upload #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
					m_log4j.error ("##### Reattempting File for Upload #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
					reAttempt++;
					errDetails[0] = SetErrorDetails(e.getMessage());
				}					
		 	}
		}
		catch(BlobStorageException blobExcp) {
			m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails[0] = SetErrorDetails (blobExcp.getErrorCode());
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {
			m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while uploading file:" + azureFileKey+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception e) {
			System.out.println ("##### Upload failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
			m_log4j.error ("##### Upload failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}		
		return(status);
	}

	@Override
	public boolean DownloadFile(String fileName, String azureFileKey, ErrorDetails[] errDetails) {
		boolean status = false;
		int reAttempt = 1;
		try {
		    errDetails[0] = (new ObjectStorageWrapper()).new ErrorDetails();
		    
		    // Uses the existing shared client, so that client must already have been built by
		    // InitializeBlobServiceClient, the four-argument constructor or UploadFile.
		    BlobContainerClient containerClient = GetBlobContainerClient();
		    
		    BlobClient blobClient = containerClient.getBlobClient(azureFileKey);
	
		    File fileDownloaded = new File(fileName);
		    System.out.println ("Started Downloading File from " + m_containerName + ":"+ azureFileKey+":");
		    m_log4j.info ("Started Downloading File from " + m_containerName + ":"+azureFileKey+":");
			long startTime = System.currentTimeMillis();
		    
			while(reAttempt<=5) {
				try {
				    // Returns the blob's properties, and their size is the reference for the check
				    // below.
				    BlobProperties blobProp = blobClient.downloadToFile(fileName, true);	
				    long azureFileLength = blobProp.getBlobSize();
				    System.out.println ("BlobSize::"+azureFileLength + "::localFileSize::"+fileDownloaded.length());
				    m_log4j.info("BlobSize::"+azureFileLength + "::localFileSize::"+fileDownloaded.length());
				    // File.length is read again after each attempt, so the comparison uses the
				    // file's current size on disk.
				    if(azureFileLength == fileDownloaded.length()) {
						long endTime = System.currentTimeMillis();
						
						System.out.println ("$$$$$ File Downloaded Successfully ::: "+azureFileKey + ":" + (endTime - startTime) + " $$$$$");
						m_log4j.info ("$$$$$ File Downloaded Successfully ::: "+azureFileKey + ":" + (endTime - startTime) + " $$$$$");
					    status = true;
					    return (status);
				    }
				    else {
				    	System.out.println ("Failed to Download File:" + azureFileKey + ":");
				    	m_log4j.error ("Failed to Download File:" + azureFileKey + ":");
				    	reAttempt++;				    	
				    }
				}
				catch(BlobStorageException blobExcp) {		    	
					m_log4j.error ("Error thrown while downloading file in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
					errDetails[0] = SetErrorDetails (blobExcp.getErrorCode());
					reAttempt++;
				}
				catch(ResourceExistsException resExcp) {
					m_log4j.error ("Error thrown while downloading file in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
					reAttempt++;
				}
				catch(HttpResponseException httpExp) {
					m_log4j.error ("Error thrown while downloading file in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
					reAttempt++;
				}
				catch(AzureException azExp) {
					m_log4j.error ("Error thrown while downloading file in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
					reAttempt++;
				}
				catch(Exception e) {
					System.out.println ("##### Reattempting File for Download #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
					m_log4j.error ("##### Reattempting File for Download #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
					reAttempt++;
					errDetails[0] = SetErrorDetails(e.getMessage());
				}					
		 	}
		}
		catch(BlobStorageException blobExcp) {
			m_log4j.error ("Error thrown while downloading file in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails[0] = SetErrorDetails (blobExcp.getErrorCode());
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while downloading file in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {
			m_log4j.error ("Error thrown while downloading file in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while downloading file in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception e) {
			System.out.println ("Download failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
			m_log4j.error ("Download failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}
		return (status);
	}

	@Override
	public List<String> ListRegion(String _endPoint) {
		List<String> regionList = new ArrayList<String>();
		for (Region region : Region.values()) {
			 regionList.add(region.name());
		}
		return regionList;
	}

	@Override
	public List<String> GetContainerList(ErrorDetails[] errDetails) {
		List<String> containerList = new ArrayList<String>();
		errDetails[0] = (new ObjectStorageWrapper()).new ErrorDetails();
		PagedIterable<BlobContainerItem> containerPagedIterable = null;
		long startTime = System.currentTimeMillis();
		try {
			containerPagedIterable = m_blobServiceClient.listBlobContainers();
        }
        catch(BlobStorageException blobExcp) { 			
			m_log4j.error ("Error thrown while listing blobContainers in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails[0] = SetErrorDetails (blobExcp.getErrorCode());
        }
        catch(ResourceExistsException resExcp) {
        	m_log4j.error ("Error thrown while listing blobContainers in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        }
        catch(HttpResponseException httpExp) {	    	
        	m_log4j.error ("Error thrown while listing blobContainers in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        }
        catch(AzureException azExp) {
        	m_log4j.error ("Error thrown while listing blobContainers in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        }
		catch(Exception excp) {
			m_log4j.error ("Error thrown while listing Containers::" + excp.getMessage());
			errDetails[0] = SetErrorDetails(excp.getMessage());
		}	
		long endTime = System.currentTimeMillis();

        System.out.println("Time taken for getting listCOntainers::" + (endTime - startTime));
        m_log4j.info("Time taken for getting listCOntainers::" + (endTime - startTime));
        try {		
	        // If the first step failed, containerPagedIterable is still null here, and the loop's
	        // exception is handled by the generic catch below.
	        for (BlobContainerItem blobContainer : containerPagedIterable) {
	        	String containerName = blobContainer.getName();
	        	System.out.println("contianerName::"+containerName);
	        	m_log4j.info("contianerName::"+containerName);
	        	containerList.add(blobContainer.getName());
	        }
        }
        catch(BlobStorageException blobExcp) {
        	m_log4j.error("Error thrown while iterating listing blobContainers in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails[0] = SetErrorDetails (blobExcp.getErrorCode());
			blobExcp.printStackTrace();
        }
        catch(ResourceExistsException resExcp) {
        	m_log4j.error("Error thrown while iterating listing blobContainers in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        }
        catch(HttpResponseException httpExp) {
        	m_log4j.error("Error thrown while iterating listing blobContainers in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        }
        catch(AzureException azExp) {
        	m_log4j.error("Error thrown while iterating listing blobContainers in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        }
		catch(Exception excp) {
			m_log4j.error ("Error thrown while iterating listing Containers::" + excp.getMessage());
			errDetails[0] = SetErrorDetails(excp.getMessage());
			excp.printStackTrace();
		}	
        // An errorCode of -1 with an empty message is the untouched default. So only an empty
        // listing with no recorded error becomes CONTAINER_NOT_AVAILABLE_IN_ACCOUNT, and a real
        // error is never overwritten.
        if(containerList.isEmpty() && errDetails[0].errorCode == -1 && errDetails[0].errorMessage.isEmpty()) {
        	errDetails[0].errorCode = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorCode();
        	errDetails[0].errorMessage = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorMsg();
        }
		return containerList;
	}

	@Override
	public byte[] ReadDataFromChunk( String fileToRead, long startingOffset, long endingOffset, ErrorDetails[] errorDetails){
		byte[] readData = null;
        ErrorDetails errDetails = (new ObjectStorageWrapper()).new ErrorDetails();
        errorDetails[0] = errDetails;
		//Reading content from blob client
        BlobContainerClient containerClient = GetBlobContainerClient();
	    
	    BlobClient blobClient = containerClient.getBlobClient(fileToRead);
	    // endingOffset is exclusive. For example, offsets 1024 and 2048 give a count of 1024,
	    // which covers bytes 1024 through 2047.
	    long dataToRead = endingOffset - startingOffset;
		BlobRange range = new BlobRange(startingOffset, dataToRead);
		System.out.println("No.of bytes to read::" + range.getCount());
		m_log4j.info("No.of bytes to read::" + range.getCount());
	    // The SDK retries an interrupted body read up to five times, and the whole call is bounded
	    // by the five-second timeout. The null and false arguments pass no request conditions and
	    // skip the range MD5.
	    DownloadRetryOptions options = new DownloadRetryOptions().setMaxRetryRequests(5);
	    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	    Duration timeOut = Duration.ofMillis(5000);
	    BlobDownloadResponse response = null;
	    try {
		    response = blobClient.downloadWithResponse(byteStream, range, options, null, false, timeOut, Context.NONE);
	    }
	    
		catch(BlobStorageException blobExcp) {
	    	m_log4j.error ("Error thrown while downloadWithResponse in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			// This reassigns only the local errDetails. The mapped error reaches the caller
			// through the final errorDetails[0] assignment.
			errDetails = SetErrorDetails (blobExcp.getErrorCode());
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while downloadWithResponse in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {	    	
			m_log4j.error ("Error thrown while downloadWithResponse in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while downloadWithResponse in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception excp) {
			m_log4j.error ("Error thrown while readng the data::" + excp.getMessage());
			errDetails = SetErrorDetails(excp.getMessage());
			m_log4j.error("ErrorCode::"+errDetails.errorCode);
		}
		// A null response means the download threw, so readData stays null.
		if(response!=null) {
	        System.out.printf("Download completed with status %d%n", response.getStatusCode());
	        System.out.println("Bytes Read in stream::"+ byteStream.size());
	        m_log4j.info("Download completed with status::" + response.getStatusCode());
	        m_log4j.info("Bytes Read in stream::"+ byteStream.size());
	        try {
		        readData = byteStream.toByteArray();
	        }
	        catch(Exception excp) {
	        	m_log4j.error("Error while converting stream to byteArray::" + excp.getMessage());
	        	try {
					byteStream.close();
				} catch (IOException e) {
					m_log4j.error("Error while converting stream to byteArray::" + e.getMessage());
					e.printStackTrace();
				}
	        }
	        if(readData!=null) {
				System.out.println("Bytes Length in Array::"+ readData.length);
		        m_log4j.info("Bytes Length in Array::"+ readData.length);
				try {
					byteStream.close();
				} catch (IOException e) {
					m_log4j.error("Error while converting stream to byteArray::" + e.getMessage());
					e.printStackTrace();
				}
	        }
	        else {
	        	m_log4j.error("readData is null");
	        }
		}
		else {
			m_log4j.error("response is null");
		}
		// Assigned again because errDetails may have been replaced by a mapped error after the
		// first assignment.
		errorDetails[0] = errDetails;
	    return (readData);
	}

	@Override
	public boolean IsFileExists(String azureFileKey, ErrorDetails errDetails) {
		boolean isExists = false;
		
		BlobContainerClient blobContainer = GetBlobContainerClient();
		long startTime = System.currentTimeMillis();
		try {
			isExists = blobContainer.getBlobClient(azureFileKey).exists();
		}
		catch(BlobStorageException blobExcp) {
	    	m_log4j.error ("Error thrown while checking file exists in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails.CopyFrom(SetErrorDetails (blobExcp.getErrorCode()));
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while checking file exists in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {	    	
			m_log4j.error ("Error thrown while checking file exists in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while checking file exists in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception ex) {
			m_log4j.error ("Error thrown while checking file exists::"+azureFileKey+"::error::"+ex.getMessage());
			errDetails.CopyFrom(SetErrorDetails(ex.getMessage()));
		}	
        long endTime = System.currentTimeMillis();

        System.out.println("Time taken for getting BlobExists::" + (endTime - startTime));
        m_log4j.info("Time taken for getting BlobExists::" + (endTime - startTime));
		return isExists;
	}

	@Override
	public boolean DoesContainerExists(ErrorDetails[] errDetails) {
		m_log4j = ObjectStorageWrapper.GetLoggerObject();
		errDetails[0] = (new ObjectStorageWrapper()).new ErrorDetails();
		boolean isExists = false;
		
		BlobContainerClient blobContainer = GetBlobContainerClient();
		long startTime = System.currentTimeMillis();
		try {
			isExists = blobContainer.exists();
		}
		catch(BlobStorageException blobExcp) {
	    	m_log4j.error ("Error thrown while checking container exists in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails[0] = SetErrorDetails (blobExcp.getErrorCode());
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while checking container exists in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {	    	
			m_log4j.error ("Error thrown while checking container exists in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while checking container exists in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception ex) {
			System.out.println("Error thrown while checking container exists::" + ex.getMessage());
			m_log4j.error("Error thrown while checking container exists::" + ex.getMessage());
			ex.printStackTrace();
			m_log4j.error(ex);
			errDetails[0] = SetErrorDetails(ex.getMessage());
		}	
        long endTime = System.currentTimeMillis();

        System.out.println("Time taken for getting ContainerExists::" + (endTime - startTime));
        if(!isExists && errDetails[0].errorCode == -1 && errDetails[0].errorMessage.isEmpty()) {
        	errDetails[0].errorCode = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorCode();
        	errDetails[0].errorMessage = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorMsg();        	
        }
        m_log4j.info("Time taken for getting ContainerExists::" + (endTime - startTime));
		return isExists;
	}

	@Override
	public long GetFileSize(String azureFileKey, ErrorDetails errDetails) {
		long fileSize = 0;
		try {
	        fileSize = GetBlobSize(azureFileKey, errDetails);
		}
		catch(BlobStorageException blobExcp) {
			m_log4j.error ("Error thrown while getting Blob size " + azureFileKey+ " in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails.CopyFrom(SetErrorDetails (blobExcp.getErrorCode()));
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while getting Blob size " + azureFileKey+ " in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {	    	
			m_log4j.error ("Error thrown while getting Blob size " + azureFileKey+ " in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while getting Blob size " + azureFileKey+ " in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception e) {
			System.out.println("Error thrown while getting Blob size::" + e.getMessage());
			m_log4j.error("Error thrown while getting Blob size::" + e.getMessage());
			e.printStackTrace();
			
			errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
		}
        m_log4j.info("Size of the blob "+ azureFileKey + "::" + fileSize);
		return fileSize;
	}

	@Override
	public boolean DeleteFile(String azureFileKey, ErrorDetails errDetails) {
		boolean delStatus = false;
		BlobContainerClient containerClient = GetBlobContainerClient();
		
	    BlobClient blob = containerClient.getBlobClient(azureFileKey);
	    long startTime = System.currentTimeMillis();
		try {
			// Deleting a missing blob throws BlobStorageException with BLOB_NOT_FOUND, which maps
			// to FILE_NOT_FOUND_IN_OBJECT_REPO.
			blob.delete();
			delStatus = true;
		}
		catch(BlobStorageException blobExcp) {
			m_log4j.error ("Error thrown while deleting blob " + azureFileKey+ " in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails.CopyFrom(SetErrorDetails (blobExcp.getErrorCode()));
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while deleting blob " + azureFileKey+ " in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {	    	
			m_log4j.error ("Error thrown while deleting blob " + azureFileKey+ " in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while deleting blob " + azureFileKey+ " in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception e){
			System.out.println("Error thrown while deleting blob::" + e.getMessage());
			m_log4j.error("Error thrown while deleting blob " + azureFileKey+ "::" +e.getMessage());
			e.printStackTrace();
			errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
		}
		long endTime = System.currentTimeMillis();
		m_log4j.info("Time taken for getting DeleteBlob::" + (endTime - startTime) + "::delStatus::" + delStatus);
		
		boolean existsStatus = false;
		startTime = System.currentTimeMillis();
		try {
			existsStatus = blob.exists();
		}
		catch(BlobStorageException blobExcp) {
			m_log4j.error ("Error thrown while checking if blob " + azureFileKey+ " exists in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails = SetErrorDetails (blobExcp.getErrorCode());
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while checking if blob " + azureFileKey+ " exists in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {	    	
			m_log4j.error ("Error thrown while checking if blob " + azureFileKey+ " exists in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while checking if blob " + azureFileKey+ " exists in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception e){
			m_log4j.error("Error thrown while checking if blob exists::" + e.getMessage());
			e.printStackTrace();
			errDetails = SetErrorDetails(e.getMessage());
		}
		endTime = System.currentTimeMillis();
		m_log4j.info("Time taken for getting Exists status of blob after deleting it::" + (endTime - startTime));
		m_log4j.info("Exists status::" + existsStatus);
		
		return delStatus;
	}
	
	@Override
	public boolean DeleteFilesUsingPrefix(String azureFileKey, String delimiter, ErrorDetails errDetails) {
		
		boolean delStatus = false;
		BlobContainerClient containerClient = GetBlobContainerClient();
		
	    PagedIterable<BlobItem> listBlobPrefix = ListBlobsUsingPrefix (containerClient, azureFileKey, errDetails);
	    // Iterating the pages sends the listing requests. A failure during iteration is not caught
	    // in this method and propagates to the caller.
	    for ( BlobItem blobItem : listBlobPrefix)
	    {
	    	String blobName = blobItem.getName();
	    	System.out.println("Blob Name::"+blobName);
	    	BlobClient blobClient = containerClient.getBlobClient (blobName);
		    long startTime = System.currentTimeMillis();
			try {
				blobClient.delete();
				delStatus = true;
			}
			catch(BlobStorageException blobExcp) {
				m_log4j.error ("Error thrown while deleting blob::"+blobName+": in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
				errDetails.CopyFrom(SetErrorDetails (blobExcp.getErrorCode()));
			}
			catch(ResourceExistsException resExcp) {
				m_log4j.error ("Error thrown while deleting blob::"+blobName+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
			}
			catch(HttpResponseException httpExp) {	    	
				m_log4j.error ("Error thrown while deleting blob::"+blobName+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
			}
			catch(AzureException azExp) {
				m_log4j.error ("Error thrown while deleting blob::"+blobName+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
			}
			catch(Exception e){
				System.out.println("Error thrown while deleting blob::" + blobName + "::" +e.getMessage());
				e.printStackTrace();
				errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
			}
			long endTime = System.currentTimeMillis();
			
			System.out.println("Time taken for getting delete status of blob after deleting it::" + (endTime - startTime));
			m_log4j.info("Time taken for getting delete status of blob after deleting it::" + (endTime - startTime));
	    }
		return delStatus;
	}

	@Override
	public List<String> ListFilesUsingPrefix(String azureFileKey, String marker, String delimiter, int max_keys,
			int limit, ErrorDetails errDetails) {
		List<String> listArray = new ArrayList<String>();
		BlobContainerClient containerClient = GetBlobContainerClient();
		
	    PagedIterable<BlobItem> listBlobPrefix = ListBlobsUsingPrefix (containerClient, azureFileKey, errDetails);
	    for ( BlobItem blobItem : listBlobPrefix)
	    {
	    	String blobName = blobItem.getName();
	    	System.out.println("Blob Name::"+blobName);
	    	listArray.add(blobName);	        
	    }
		return listArray;
	}
	/**
	 * Builds a lazy, flat listing of blobs whose names start with azureFileKey, fetched 1000 per
	 * page with a five-second timeout. Errors reach the caller through errDetails.
	 */
	public PagedIterable<BlobItem> ListBlobsUsingPrefix(BlobContainerClient containerClient, String azureFileKey, ErrorDetails errDetails) {
		PagedIterable<BlobItem> listBlobPrefix = null;
    	try {
            ListBlobsOptions listOption = new ListBlobsOptions().setPrefix(azureFileKey).setMaxResultsPerPage(1000);
            listBlobPrefix = containerClient.listBlobs(listOption, Duration.ofMillis(5000));
    	}
        catch(BlobStorageException blobExcp) {
	    	m_log4j.error ("Error thrown while Getting blobs using prefix::" + azureFileKey+":in BlobStorageException::"+blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
			errDetails.CopyFrom(SetErrorDetails (blobExcp.getErrorCode()));
		}
		catch(ResourceExistsException resExcp) {
			m_log4j.error ("Error thrown while Getting blobs using prefix::" + azureFileKey+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
		}
		catch(HttpResponseException httpExp) {	    	
			m_log4j.error ("Error thrown while Getting blobs using prefix::" + azureFileKey+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
		}
		catch(AzureException azExp) {
			m_log4j.error ("Error thrown while Getting blobs using prefix::" + azureFileKey+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
		}
		catch(Exception e){
			System.out.println("Error thrown while Getting blobs using prefix::" + azureFileKey+ "::" + e.getMessage());
			m_log4j.error("Error thrown while Getting blobs using prefix::" + azureFileKey+ "::" + e.getMessage());
			errDetails.CopyFrom(SetErrorDetails(e.getMessage()));
			e.printStackTrace();
		}
		// Counting streams through the pages, so the whole listing is fetched here to produce the
		// log line.
		m_log4j.info("Count of files using the prefix::" + azureFileKey + "::" + listBlobPrefix.stream().count());
		return listBlobPrefix;
	}
	/**
	 * Maps three blob error codes to the program's codes. waitForUser is set for failed
	 * authentication and a missing container but not for a missing blob. Any other code, or null,
	 * since only == comparisons are made, returns the default ErrorDetails.
	 */
	public ErrorDetails SetErrorDetails (BlobErrorCode blobError) {
		ErrorDetails errDetails = (new ObjectStorageWrapper()).new ErrorDetails();
		m_log4j.info("Error code set in errorDetails::"+blobError);
		if(blobError == BlobErrorCode.AUTHENTICATION_FAILED) {
		   	errDetails.errorCode = ErrorCodes.INVALID_ACCOUNT_KEY.geterrorCode();
		   	errDetails.errorMessage = ErrorCodes.INVALID_ACCOUNT_KEY.geterrorMsg();
		   	errDetails.waitForUser = true;        		
		}
		else if(blobError == BlobErrorCode.BLOB_NOT_FOUND) {
		   	errDetails.errorCode = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorCode();
		   	errDetails.errorMessage = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorMsg();
		}
		else if(blobError == BlobErrorCode.CONTAINER_NOT_FOUND){
			errDetails.errorCode = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorCode();
		   	errDetails.errorMessage = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorMsg();
		   	errDetails.waitForUser = true;
		}
		else if(blobError == BlobErrorCode.CONTAINER_DISABLED) {
			
		}
		m_log4j.info("Error code set in errorDetails::"+errDetails.errorCode);
		return errDetails;
	}

	public ErrorDetails SetErrorDetails (String errorMsg) {
		ErrorDetails errDetails = (new ObjectStorageWrapper()).new ErrorDetails();
		// Matching is by substring of the exception message and the first match wins. Network,
		// certificate-path and read-timeout failures map to the generic code with canRetry set, a
		// missing local file sets proceedToNextChunk, and any other message, or none, returns a
		// default ErrorDetails.
		errorMsg = String.valueOf(errorMsg);
		// For example, a message containing UnknownHostException fails the first two checks,
		// matches the third, and returns GENERIC_ERROR_CODE with canRetry true.
		if(errorMsg.contains("unable to find valid certification path to requested target")) {
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.canRetry = true;
		}
		else if(errorMsg.contains("Network is unreachable")) {
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.canRetry = true;
		}
		else if(errorMsg.contains("UnknownHostException")) {
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.canRetry = true;
		}
		else if(errorMsg.contains("NoSuchFileException")) {
			errDetails.errorCode = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorMsg();
			errDetails.proceedToNextChunk = true;
		}
		else if(errorMsg.contains("Timeout on blocking read")) {
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.canRetry = true;
		}
		return errDetails;
	}

}
