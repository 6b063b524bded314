/*
 * Routes file transfers, listings, existence checks and deletions to one object-storage client,
 * which is an S3, Azure Blob or native Google Cloud client chosen from the repository type.
 * Credentials come from the database or, when S3 backup is enabled, from a fixed XML configuration
 * file, and must be loaded before the client is built. Request methods turn each call's
 * ErrorDetails into a one-element XML or JSON reply. When run as a thread, the object drains a
 * lock-guarded queue of pending uploads forever, retrying on failure and posting menu
 * notifications while it waits for the user. A static logger and static proxy details are shared
 * by all instances.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.CloudLogger.CloudLogger;
import com.talvovik.FileUtil.FileUtil;
import com.talvovik.JavaAzureStorageApi.AzureBlobStorageApi;
import com.talvovik.JavaGoogleCloudApi.GoogleCloudStorageApi;
import com.talvovik.JavaS3Api.S3Api;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Any request method that uses m_objectStorageInterface needs SetRepositoryType or
 * InitializeObjectStorageBasedOnRepoType to have run first, or the call fails on a null client.
 * Some entry points such as DownloadFile and ListRegion build the client themselves.
 */
public class ObjectStorageWrapper implements Runnable{

	/**
	 * Set only by InitializeObjectStorageBasedOnRepoType and stays null until then; replaced
	 * whenever credentials are reloaded.
	 */
	ObjectStorageInterface m_objectStorageInterface;
	String accessKey;
	String secretKey;
	String bucketName;
	String endPoint;
	String region;
	public int m_globalRepoID;
	/**
	 * A value of 1 asks the upload loop to reload credentials for m_globalRepoIDForCredUpdated at
	 * its next CheckAndUpdateCredentials call, which then clears both fields back to 0.
	 */
	public int m_isCredentialUpdated;
	public int m_globalRepoIDForCredUpdated;
	public int m_repoType;
	/**
	 * 1 forces the S3 client and makes credentials come from the XML file instead of the database;
	 * SetRepositoryType sets it to 1 but never back to 0.
	 */
	public int s3Enabled;
	public boolean useSSL;
	public boolean m_s3DebugTrace;
	/**
	 * Both flags are read and written under lock by the upload loop: isWaiting is true during a
	 * wait for the user, and isNotificationUpdated keeps DisplayNotification from posting the same
	 * notice twice in one wait.
	 */
	public boolean isWaiting;
	public boolean isNotificationUpdated;
	
	/**
	 * Maps each object-storage repository kind to the integer code stored for it; codes 11 to 15
	 * are the only ones IsObjectStorageRepo accepts.
	 */
	public enum VEMBU_REPOSITORY_TYPE {

		AMAZON_S3_REPO(11),
		S3_COMPATIBLE_REPO(12),
		AZURE_BLOB_STORAGE_REPO(13),
		GOOGLE_CLOUD_S3COMPATIBLE_REPO(14),
		GOOGLE_CLOUD_NATIVE_REPO(15);

		private int repotype = -1;

		/*
		 * the local constructor is used to set the values.
		 */
		VEMBU_REPOSITORY_TYPE(int type)
		{
			this.repotype = type;
		}
		
		public int getValue()
		{
			return this.repotype;
		}
	}

	/**
	 * Result record passed in one-element arrays or directly, so callees can report a code plus
	 * three flags that steer the upload loop: proceedToNextChunk skips the file, waitForUser waits
	 * for user action, canRetry sleeps and retries.
	 */
	public class ErrorDetails{
		public int errorCode;
		public String errorMessage;
		public boolean canRetry;
		public boolean waitForUser;
		public boolean proceedToNextChunk;
		/**
		 * Defaults mean "unknown failure": code -1, empty message and every action flag false,
		 * which the upload loop treats as a plain counted retry.
		 */
		public ErrorDetails(){
			errorCode = -1;
			errorMessage = "";
			proceedToNextChunk = false;
			waitForUser = false;
			canRetry = false;
		}
		/**
		 * Copies code and message from the ErrorCodes entry while the action flags keep their
		 * false defaults.
		 */
		public ErrorDetails(ErrorCodes error){
			this();
			errorCode = error.geterrorCode();
			errorMessage = error.geterrorMsg();
		}
		public void CopyFrom(ErrorDetails from)
		{
			errorCode = from.errorCode;
			errorMessage = from.errorMessage;
			canRetry = from.canRetry;
			waitForUser = from.waitForUser;
			proceedToNextChunk = from.proceedToNextChunk;
		}//End of CopyFrom()
	}

	/**
	 * Guards uploadDetailsQueue, the static m_proxyDetails, the waiting and notification flags and
	 * the cloud-file-master deletions; code that adds to the queue must hold it for the loop's
	 * size check and remove to see a consistent queue.
	 */
	public final ReentrantLock lock = new ReentrantLock();
	/**
	 * Pending uploads that ListAndUploadFilesToCloud takes from the head; ArrayDeque itself is not
	 * thread-safe, so every access goes through lock.
	 */
	public ArrayDeque<MySQLWrapper.UploadDetails> uploadDetailsQueue = new ArrayDeque<MySQLWrapper.UploadDetails>();
	/**
	 * Static and shared by all instances; many methods call GetLoggerObject first, but
	 * UploadFileToObjStorage, GetCloudCredentials and DisplayNotification use it directly and need
	 * it set beforehand.
	 */
	public static Logger m_log4j;
	/**
	 * Shared proxy settings, replaced wholesale by GetCloudCredentials and UpdateProxyDetails and
	 * filled field by field by SetWebProxyDetails.
	 */
	public static MySQLWrapper.PartnerProxyDetails m_proxyDetails;

	public ObjectStorageWrapper(int globalRepoID) {
		m_globalRepoID = globalRepoID;
		accessKey = "";
		secretKey = "";
		bucketName = "";
		endPoint = "";
		region = "";
		useSSL = false;
		m_repoType = -1;
		m_isCredentialUpdated = 0;
		m_globalRepoIDForCredUpdated = 0;
		m_s3DebugTrace = false;
		s3Enabled = 0;
	}

	/**
	 * m_repoType is not assigned here and so keeps Java's default of 0, which GetCloudCredentials
	 * treats as unknown and then reads from the database.
	 */
	public ObjectStorageWrapper(int globalRepoID,String _accessKey, String _secretKey, String buckName, String _endPoint, String _region,boolean _useSSL,boolean _s3DebugTrace) {
		m_globalRepoID = globalRepoID;
		accessKey = _accessKey;
		secretKey = _secretKey;
		bucketName = buckName;
		endPoint = _endPoint;
		region = _region;
		useSSL = _useSSL;
		m_isCredentialUpdated = 0;
		m_globalRepoIDForCredUpdated = 0;
		m_s3DebugTrace = _s3DebugTrace;
		s3Enabled = 0;
	}
	public ObjectStorageWrapper() {
		m_globalRepoID = -1;
		accessKey = "";
		secretKey = "";
		bucketName = "";
		endPoint = "";
		region = "";
		useSSL = false;
		m_repoType = -1;
		m_isCredentialUpdated = 0;
		m_globalRepoIDForCredUpdated = 0;
		m_s3DebugTrace = false;
		s3Enabled = 0;
	}
	
	/**
	 * Returns true only for codes 11 to 15; for example 13 (Azure Blob) gives true and 10 gives
	 * false.
	 */
	public static boolean IsObjectStorageRepo(int repoType)
	{
		boolean isObjectRepo = false;
		if(repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() 
				|| repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue()
				|| repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue()
				|| repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue()
				|| repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue())
		{
			isObjectRepo = true;
		}
		return isObjectRepo;
	}

	/**
	 * Opens and finalizes its own database connection for one lookup and returns the type without
	 * storing it in m_repoType.
	 */
	public int GetRepositoryType()
	{

		int repoType = 0;
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.Initialize("",-1);
		repoType = mySQL.GetBackupRepositoryType(m_globalRepoID);
		mySQL.Finalize();
		return repoType;
	}

	/**
	 * Records the type and builds the client at once, so the object is ready for requests when
	 * this returns.
	 */
	public void SetRepositoryType(int repoType,boolean s3BackupEnabled)
	{
		m_repoType = repoType;
		if(s3BackupEnabled){
			s3Enabled = 1;
		}
		InitializeObjectStorageBasedOnRepoType();
	}

	/**
	 * Loads credentials when none are held yet or when S3 backup is enabled, then picks the client
	 * class from m_repoType and s3Enabled.
	 */
	public void InitializeObjectStorageBasedOnRepoType()
	{
		System.out.println("Inside IntializeObjectStorage::" + m_repoType + "::s3Enabled::"+s3Enabled);

		// With s3Enabled at 1 the credentials are read again on every call, even if accessKey is
		// already filled; otherwise a non-empty accessKey skips the reload.
		if(accessKey.isEmpty() || s3Enabled == 1) {
			//we need to get credentials
			if(s3Enabled == 1){
				GetS3AccessDetails();
			}else{
				GetCloudCredentials(m_globalRepoID);
			}
		}

		System.out.println("RepoType after GetCloudCredentials::" + m_repoType + "::s3Enabled::"+s3Enabled);
		// s3Enabled is tested in the first branch, so repo type 13 with s3Enabled 1 still gets the
		// S3 client; a type outside 11 to 15 with s3Enabled 0 leaves the previous client, or null,
		// in place.
		if(m_repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() 
				|| m_repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() 
				|| m_repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue()
				|| s3Enabled == 1)
		{

			m_objectStorageInterface = new S3Api(m_globalRepoID,accessKey, secretKey, bucketName, endPoint, region,useSSL,m_s3DebugTrace,s3Enabled);
		}
		else if(m_repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue())
		{
			m_objectStorageInterface = new AzureBlobStorageApi(accessKey, secretKey, bucketName, region);
			System.out.println("Interface object initialized with AzureBlobStorage");
		}
		else if(m_repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue())
		{
			m_objectStorageInterface = new GoogleCloudStorageApi(accessKey, bucketName, region);
			System.out.println("Interface object initialized with GoogleCloudStorage");
		}

		System.out.println("Going to get out of IntializeObjectStorage");
	}

	/**
	 * Takes lock, so a caller must not already hold it on another thread's behalf; creates the
	 * shared proxy record on first use through a throwaway MySQLWrapper that supplies the inner
	 * class's outer instance.
	 */
	public void SetWebProxyDetails(boolean isProxyEnabled,int proxyConfigID,String proxyName,
			int proxyPort,int proxyType,String proxyUserName,String proxyPassword)
	{
		System.out.println("Inside SetWebProxyDetails");
		lock.lock();
		if(m_proxyDetails == null)
		{
			System.out.println("proxyDetails is null");
			m_proxyDetails = (new MySQLWrapper()).new PartnerProxyDetails();
		}
		System.out.println("After lock");
		m_proxyDetails.m_isProxyAvailable = isProxyEnabled;
		m_proxyDetails.m_proxyConfigID = proxyConfigID;
		m_proxyDetails.m_proxyName = proxyName;
		m_proxyDetails.m_proxyPort = proxyPort;
		m_proxyDetails.m_proxyType = proxyType;
		m_proxyDetails.m_proxyUserName = proxyUserName;
		m_proxyDetails.m_proxyPassword = proxyPassword;
		lock.unlock();
		System.out.println("Getting out of SetWebProxy");
	}

	public void setRepoID(int globalRepoID)
	{
		m_globalRepoID = globalRepoID;
	}
	public static void main(String[] args) throws IOException
	{
		String aString = "";
		System.out.println("Resultant XML::" + aString);
	}

	/**
	 * Does nothing unless s3Enabled is 1; any parsing or I/O failure is printed and swallowed,
	 * which leaves the previous key, secret and bucket values unchanged.
	 */
	public void GetS3AccessDetails()
	{


		try {
			if(s3Enabled == 1){

				File xmlConfFileS3 = new File("/vembubdr/SGCloudConf/S3Conf.xml");
				DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory.newInstance();
				// keep external entities and DTDs out of the parsed configuration
				dbFactoryS3.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactoryS3.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactoryS3.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbFactoryS3.setExpandEntityReferences(false);
				DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
				Document docS3 = dBuilderS3.parse(xmlConfFileS3);
				// Uses only the first matching element; if the file has none, the credential
				// fields are not touched.
				Element dbEle = (Element)docS3.getElementsByTagName("S3Configuration").item(0);
				if(dbEle != null)
				{
					accessKey = dbEle.getAttribute("AccessKey");
					secretKey = dbEle.getAttribute("SecretKey");
					bucketName = dbEle.getAttribute("BucketName");
				}
			}


		}
		catch(Exception e){
			e.printStackTrace();
		}


	}

	/**
	 * Wraps UploadFileToObjStorage in an XML reply whose Status is 1 on success and 0 otherwise,
	 * with the code and message taken from whatever the client placed in errDetails[0].
	 */
	public String UploadFile(String fileName,String s3FileKey )
	{
		String retXML = "";
		int statusVal = 0;
		boolean status = false;
		ErrorDetails[] errDetails= new ErrorDetails[1];

		status = UploadFileToObjStorage(fileName,s3FileKey,errDetails);
		if(status){
			statusVal = 1;
		}
		retXML = ConstructResponseXML(statusVal,"ObjectStorageUpload",errDetails[0]);
		return retXML;

	}
	/**
	 * Any exception from the client becomes a generic error in errDetails[0] and a false result,
	 * so callers only ever see the boolean and the error record.
	 */
	public boolean UploadFileToObjStorage(String fileName,String s3FileKey,ErrorDetails[] errDetails)
	{
		boolean status = false;
		try {
			status = m_objectStorageInterface.UploadFile(fileName, s3FileKey, errDetails);
		}catch(Exception except){
			m_log4j.info("Error thrown while calling UploadFile function from interface::"+except.getMessage());
			errDetails[0] = new ErrorDetails(ErrorCodes.GENERIC_ERROR_CODE);
		}
		return status;
	}
	public boolean DownloadFileToObjStorage(String fileName,String s3FileKey, ErrorDetails[] errDetails)
	{
		boolean status = false;
		try {
			status = m_objectStorageInterface.DownloadFile(fileName,s3FileKey, errDetails);
		}catch(Exception except){
			m_log4j.info("Error thrown while calling Download function from interface::"+except.getMessage());
			errDetails[0] = new ErrorDetails(ErrorCodes.GENERIC_ERROR_CODE);
		}
		return status;
	}
	/**
	 * The buckName and globalRepoID arguments are not used; the bucket and repository come from
	 * the object's fields, and the client is rebuilt before the download.
	 */
	public String DownloadFile(String fileName,String s3FileKey,String buckName, int globalRepoID)
	{
		int statusVal = 0;
		boolean status = false;
		ErrorDetails[] errDetails= new ErrorDetails[1];
		m_log4j = GetLoggerObject();
		String message = "";
		InitializeObjectStorageBasedOnRepoType();
		
		status = DownloadFileToObjStorage(fileName,s3FileKey, errDetails);
		if(status){
			statusVal = 1;
		}
		message = ConstructResponseXML(statusVal,"ObjectStorageDownload",errDetails[0]);
		return message;
	}

	/**
	 * Runs as the worker thread body and loops forever over the upload queue, so it only returns
	 * after an exception escapes the loop, with a reply built from that exception's message.
	 */
	public String ListAndUploadFilesToCloud(int globalRepoID){

		System.out.println("ListAndUploadFilesToCloud:globalRepoID:"+globalRepoID);

		boolean status =  false;
		int clusterID = -1;
		int subDomainID = -1;
		String message = "";
		String errorMessage = "";
		FileUtil fileUtil = new FileUtil();
		
		MySQLWrapper mySQLWrapper = new MySQLWrapper();
		mySQLWrapper.SetLoggerObject(m_log4j);
		mySQLWrapper.Initialize("", -1);
		
		MySQLWrapper.UploadDetails l_uploadDetails = mySQLWrapper.new UploadDetails();
		
		int queueSize = -1;
		GetCloudCredentials(globalRepoID);
		InitializeObjectStorageBasedOnRepoType();
		try {

			// Each pass holds lock from the size check until the entry is removed, then releases
			// it before the slow upload so producers and waiters are not blocked.
			do{
				lock.lock();
				queueSize = uploadDetailsQueue.size();
				System.out.println("Size of S3Api.uploadDetailsQueue::" + queueSize);
				m_log4j.info("Size of S3Api.uploadDetailsQueue::" + queueSize);
				mySQLWrapper.CheckAndUpdateConnection();
				CheckAndUpdateCredentials();
				// On an empty queue the lock is released before sleeping five minutes, and
				// continue rechecks the size; the database connection and the credential flag are
				// refreshed on every pass, including idle ones.
				if(queueSize <= 0){
					lock.unlock();
					m_log4j.info("Queue is empty... So going to sleep for 5 mins");
					Thread.sleep(300000);
					continue;
				}
				
				// A NoSuchElementException here is only logged, so the rest of the pass uses the
				// entry left over from the previous pass.
				try{
					l_uploadDetails =  uploadDetailsQueue.remove();
				}
				catch(NoSuchElementException excp){
					m_log4j.error("Error Catched in queue.remove::"+excp.getMessage());
				}
				System.out.println("::FileName::" + l_uploadDetails.localFileName);
				m_log4j.info("::FileName::" + l_uploadDetails.localFileName);
				lock.unlock();

				// Type 1 is a single file that gets up to five counted attempts; type 2 is a
				// folder whose direct sub-files are each uploaded once.
				if(l_uploadDetails.uploadType == 1){
					try{

						// Only plain failures and user waits raise currentReAttemptCount; the
						// timed retries in the canRetry branch do not, so one file can take far
						// more than five upload calls.
						int totalReAttemptCount = 5;
						int currentReAttemptCount  =0;
						long totalSleepTime = 0;
						while(currentReAttemptCount < totalReAttemptCount){
							ErrorDetails errorDetailsArray[] = new ErrorDetails[1];
							try{
								boolean uploadStatus = UploadFileAndDeleteLocalFile(l_uploadDetails, 1,errorDetailsArray);
								if(uploadStatus){
									int delStatus = -1;
									lock.lock();
									delStatus = mySQLWrapper.DeleteFromCloudFileMaster(l_uploadDetails.localFileName);
									lock.unlock();
									if(delStatus == 0){
										System.out.println("Deletion successful");
									}
									break;
								}
								else{
									//check actions needs to be taken for ErrorDetails
									ErrorDetails errorDetails = errorDetailsArray[0];
									System.out.println("Upload Failed :"+uploadStatus);
									m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage+
											"::canRetry:"+errorDetails.canRetry+":waitForUser:"+errorDetails.waitForUser +":canProceedToNextFile:"+errorDetails.proceedToNextChunk);
									// The client has judged the error fatal for this file, so the
									// entry is dropped without deleting its cloud-file-master row.
									if(errorDetails.proceedToNextChunk){
										break;
									}
									else if(errorDetails.waitForUser){
										m_log4j.error("Came waitForUser block.Going to wait till user takes action");
										m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage);
										lock.lock();
										isWaiting = true;
										DisplayNotification(mySQLWrapper, l_uploadDetails, errorDetails);
										lock.unlock();
										// wait must be called while holding the object's own
										// monitor; lock is released first so other threads can
										// reach the queue and flags during the wait.
										synchronized(this){
											this.wait(30 * 60 * 1000);// 30 mins wait for user action
										}
										m_log4j.error("Signal received::So going to retry");
										lock.lock();
										isWaiting = false;
										isNotificationUpdated = false;
										CheckAndUpdateCredentials();
										lock.unlock();
										currentReAttemptCount = currentReAttemptCount + 1;
										continue;
									}
									else if(errorDetails.canRetry){
										m_log4j.error("Came canRetry block.Going to sleep for 5 mins and will reattaempt");
										m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage);

										if(totalSleepTime <= 30 * 60 * 1000){
											Thread.sleep(300000);
											totalSleepTime = totalSleepTime + 300000;
											continue;
										}
										else{
											m_log4j.error("Waited for a total of 30 mins.Now going to wait for user");
											lock.lock();
											isWaiting = true;
											DisplayNotification(mySQLWrapper, l_uploadDetails, errorDetails);
											lock.unlock();
											synchronized(this){
												this.wait(30 * 60 * 1000);// 30 mins wait for user action
											}
											m_log4j.error("user notified the wait and gonna continue the upload");
											lock.lock();
											isWaiting = false;
											isNotificationUpdated = false;
											CheckAndUpdateCredentials();
											lock.unlock();
											currentReAttemptCount = currentReAttemptCount + 1;
											continue;
										}
									}
									else {
										currentReAttemptCount = currentReAttemptCount + 1;
									}
								}
							}
							catch (Exception ex) {
								System.out.println("Error occured while uploading and deleting the file:" + ex.getMessage());
								ex.printStackTrace();
								break;
							}
						}
						
					} catch (Exception e) {
						System.out.println("Error occured during executing delete query");
						e.printStackTrace();
					}
				}
				else if(l_uploadDetails.uploadType == 2){
					ErrorDetails errDetails[] = new ErrorDetails[1];
					ArrayList<String> fileList = fileUtil.ListSubFiles(l_uploadDetails.localFileName);
					Iterator<String> fileIter = fileList.iterator();
					boolean uploadResult = false;
					boolean allUploaded = true;
					String localFolderName = l_uploadDetails.localFileName;
					String s3FileKeyOfFolder = l_uploadDetails.s3FileKey;
					System.out.println("Size of file List::" + fileList.size());
					// The same UploadDetails object is rewritten for each sub-file, so the folder
					// path and key are saved first for building paths and for the final row
					// deletion.
					while(fileIter.hasNext()){
						String subFileName = fileIter.next();
						l_uploadDetails.localFileName = localFolderName+"/"+subFileName;
						l_uploadDetails.s3FileKey = s3FileKeyOfFolder+"/"+subFileName;
						uploadResult = UploadFileAndDeleteLocalFile(l_uploadDetails,1,errDetails);
						allUploaded = allUploaded && uploadResult;
						System.out.println("Result of Upload File::" + uploadResult);
					}
					// With an empty folder uploadResult stays false, so the folder's row is kept
					// even though allUploaded is true; the row is deleted only when at least one
					// sub-file exists and every upload succeeded.
					if(uploadResult && allUploaded){
						int delStatus = -1;
						lock.lock();
						delStatus = mySQLWrapper.DeleteFromCloudFileMaster(localFolderName);
						lock.unlock();
						if(delStatus == 0){
							System.out.println("Deletion successful");
						}
					}
				}

			}while(true);

		} catch (Exception e) {
			System.out.println("Error occured during executing upload query");
			e.printStackTrace();
			System.out.println("some Error Occured while uploading file to S3"+e.getMessage());
			errorMessage = "<StoreGrid><S3ListAndUpload Status='" + 0 + "' ErrorMessage='" + e.getMessage() + "'/></StoreGrid>";
			if(status){
				message = "<StoreGrid><S3ListAndUpload Status='1' ErrorMessage=''/></StoreGrid>";
			}
			else{
				message = errorMessage;
			}
			mySQLWrapper.Finalize();
		}

		return message;
	}

	/**
	 * The local copy is deleted only when the upload succeeded and keepLocal is 0; a failed local
	 * delete is logged nowhere and does not change the returned result.
	 */
	public boolean UploadFileAndDeleteLocalFile(MySQLWrapper.UploadDetails uploadDetails, int uploadPlatform,ErrorDetails[] errorDetails){

		FileUtil fileUtil = new FileUtil();
		boolean uploadResult = UploadFileToObjStorage(uploadDetails.localFileName, uploadDetails.s3FileKey,errorDetails);
		if(uploadResult){
			if(uploadDetails.keepLocal == 0){
				boolean delStatus = fileUtil.DeleteFile(uploadDetails.localFileName);
				if(delStatus){
					System.out.println("File Deleted successfully::" + uploadDetails.localFileName);
					m_log4j.info("File Deleted successfully::" + uploadDetails.localFileName);
				}
			}
		}
		return uploadResult;
	}
	/**
	 * Reads the credentials and proxy details for the given repository into this object's fields;
	 * it does not rebuild the client, so InitializeObjectStorageBasedOnRepoType must follow for
	 * the new values to take effect.
	 */
	public void GetCloudCredentials(int globalRepoID)
	{
		MySQLWrapper mySQLWrapper = new MySQLWrapper();
		// DBPort is static on MySQLWrapper, so this assignment also sets the port for every
		// wrapper initialized afterwards.
		MySQLWrapper.DBPort = 32010;
		mySQLWrapper.SetLoggerObject(m_log4j);
		mySQLWrapper.Initialize("", -1);
		m_log4j.info("S3Api:GetCloudCredentials::"+"GlobalRepo ID::"+globalRepoID);
		MySQLWrapper.CloudCredentials cloudCred = mySQLWrapper.GetCloudCredentials(globalRepoID);
		// Only an unset type (the -1 or 0 the constructors leave) is looked up; a type set through
		// SetRepositoryType is kept.
		if(m_repoType < 1){
			m_repoType = mySQLWrapper.GetBackupRepositoryType(globalRepoID);
		}
		accessKey = cloudCred.accessKey;
		secretKey = cloudCred.secretKey;
		bucketName = cloudCred.bucketName;
		endPoint = cloudCred.endPoint;
		region = cloudCred.region;
		useSSL = cloudCred.useSSL;
		m_log4j.info("S3Api:GetCloudCredentials::"+"bucket_name::"+bucketName+"::endpoint::"+endPoint+"::region::"+region);
		// The shared proxy record is swapped under lock because SetWebProxyDetails mutates the
		// same static field.
		lock.lock();
		m_proxyDetails = mySQLWrapper.GetPartnerProxyDetails();
		lock.unlock();
		mySQLWrapper.Finalize();
	}

	/**
	 * Runs the endless upload loop for the repository given at construction.
	 */
	@Override
	public void run() {
		ListAndUploadFilesToCloud(m_globalRepoID);
	}

	/**
	 * Returns JSON with the bucket names under ListBuckets.Bucket below a single root key, or an
	 * Error node built from the failure.
	 */
	public String ListAllBucketsInRegion()
	{
		String retXML = "";
		m_log4j = GetLoggerObject();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode listObj = mapper.createObjectNode();
		ObjectNode sgObj = mapper.createObjectNode();
		sgObj.set("StoreGrid", listObj);
		try{
			ErrorDetails errorObject[]= new ErrorDetails[1];
			InitializeObjectStorageBasedOnRepoType();
			List<String> listBuck = GetContainerList(errorObject);

			// An empty list is reported as an error using whatever GetContainerList left in
			// errorObject[0], even when the listing itself succeeded.
			if(listBuck.isEmpty()){

				ObjectNode erorObj = ConstructJSONErrorObject(errorObject[0]);
				listObj.set("ListBuckets", erorObj);
				retXML = sgObj.toString();
				return retXML;
			}
			ArrayNode buckArray = mapper.createArrayNode();
			for(String buckName : listBuck){
				buckArray.add(buckName);
				System.out.println("Buck Name::"+buckName);
			}
			ObjectNode buckObj = mapper.createObjectNode();
			buckObj.set("Bucket", buckArray);
			listObj.set("ListBuckets", buckObj);

		}catch(Exception e){
			m_log4j.error("##### Error thrown in ListAllBucketsInRegion #####::"+e.getMessage());
			e.printStackTrace();
		}
		catch(Throwable exception){
			exception.printStackTrace();
			String errorMsg = exception.getMessage();
			m_log4j.error("Error Message Rcvd::"+errorMsg);
			ErrorDetails errorObj = new ErrorDetails(ErrorCodes.GENERIC_ERROR_CODE);
			ObjectNode errorNode = ConstructJSONErrorObject(errorObj);
			listObj.set("ListBuckets", errorNode);
		}
		retXML = sgObj.toString();
		return retXML;
	}

	/**
	 * Builds the client and asks it for the regions at _endPoint, replying with ListRegions.Region
	 * as an array or ListRegions.Error.Message on any Throwable.
	 */
	public String ListRegion(String _endPoint)
	{
		m_log4j = GetLoggerObject();
		String retXML = "";
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode listObj = mapper.createObjectNode();
		ObjectNode sgObj = mapper.createObjectNode();
		sgObj.set("StoreGrid", listObj);
		try {
			InitializeObjectStorageBasedOnRepoType();
			List<String> regionList = m_objectStorageInterface.ListRegion(_endPoint);
			ArrayNode array = mapper.createArrayNode();
			for(String regName : regionList){
				System.out.println("Region Nane::"+regName);
				array.add(regName);
			}
			ObjectNode regionObj = mapper.createObjectNode();
			listObj.set("ListRegions", regionObj);
			regionObj.set("Region", array);

		} catch (Throwable t) {
			t.printStackTrace();
			String errorMsg = (t.getMessage() != null) ? t.getMessage() : t.toString();
			m_log4j.error("Error Message recvd in ListRegions::"+errorMsg);
			// Keeps only the text before the first '(' so details in brackets are dropped; for
			// example "Access Denied (Service: X)" becomes "Access Denied ".
			int indexOfBracket = errorMsg.indexOf('(');
			if(indexOfBracket != -1){
				errorMsg = errorMsg.substring(0,indexOfBracket);
			}
			ObjectNode erorObjMsg = mapper.createObjectNode();
			ObjectNode erorObj = mapper.createObjectNode();
			erorObjMsg.put("Message",errorMsg);
			erorObj.set("Error", erorObjMsg);

			listObj.set("ListRegions", erorObj);
		}

		retXML = sgObj.toString();
		return retXML;
	}

	/**
	 * Creates the static logger once through CloudLogger and returns the same instance on every
	 * later call; two threads entering together may each create one.
	 */
	public static Logger GetLoggerObject()
	{
		//check loggerObject is null or not
		if(m_log4j == null)
		{
			CloudLogger cloudLogger = new CloudLogger();
			cloudLogger.InitializeLogger(0);
			m_log4j = cloudLogger.GetLoggerObject();
		}
		return m_log4j;
	}

	/**
	 * Produces {"Error":[{"ErrorCode":c},{"Message":m}]}, an array of two single-key objects
	 * rather than one object with two fields.
	 */
	public ObjectNode ConstructJSONErrorObject(ErrorDetails errObj)
	{

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode erorObjMsg = mapper.createObjectNode();
		ArrayNode errorObjArray = mapper.createArrayNode();
		ObjectNode erorObj = mapper.createObjectNode();
		ObjectNode errorCodeObj = mapper.createObjectNode();
		errorCodeObj.put("ErrorCode", errObj.errorCode);
		erorObjMsg.put("Message", errObj.errorMessage);
		errorObjArray.add(errorCodeObj);
		errorObjArray.add(erorObjMsg);
		erorObj.set("Error", errorObjArray);
		return erorObj;
	}
	/**
	 * Starts from an empty list, so a client failure returns empty with a generic error in
	 * errDetails[0] instead of null.
	 */
	public List<String> GetContainerList(ErrorDetails[] errDetails)
	{
		m_log4j = GetLoggerObject();
		List<String> buckList = new ArrayList<String>();
		try{
			buckList = m_objectStorageInterface.GetContainerList(errDetails);
		}catch(Exception ex){
			m_log4j.error("Error thrown while Getting containerList::" +ex.getMessage());
			errDetails[0] = new ErrorDetails(ErrorCodes.GENERIC_ERROR_CODE);
		}
		return buckList;
	}
	/**
	 * Replies with Status 1 only when the configured container exists; a Throwable yields an
	 * ErrorDetails with code -1 and the exception's message.
	 */
	public String ValidateObjectStorage()
	{
		String retXML = "";
		boolean validStatus = false;
		int status = 0;
		ErrorDetails[] errorDetails = new ErrorDetails[1];
		try
		{
			m_log4j = GetLoggerObject();
			validStatus = DoesContainerExists(errorDetails);
			m_log4j.info("DoesContainerExists result::" +validStatus);
		}
		catch(Throwable exception)
		{
			errorDetails[0] = new ErrorDetails();
			errorDetails[0].errorMessage = exception.getMessage();
		}
		m_log4j.info("Going to check errorDetails null status::" + (errorDetails[0]==null));
		if(validStatus)
			status = 1;
		m_log4j.info("Going to construct response XML");
		retXML = ConstructResponseXML(status,"ObjectStorageValidation",errorDetails[0]);
		m_log4j.info("Response XML constructed::"+retXML);
		return retXML;
	}

	private boolean DoesContainerExists(ErrorDetails[] errDetails)
	{
		boolean isExists = false;
		try{
			isExists = m_objectStorageInterface.DoesContainerExists(errDetails);
		}catch(Exception ex){
			m_log4j.error("Error thrown while checking COntainerExists::"+ex.getMessage());
			errDetails[0] = new ErrorDetails(ErrorCodes.GENERIC_ERROR_CODE);
		}
		return isExists;
	}
	/**
	 * Copies only the client's error code into errorCodeRef[0]; exceptions from the client are not
	 * caught and reach the caller.
	 */
	public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset, int errorCodeRef[])
	{
		byte[] dataRead = null;
		m_log4j = GetLoggerObject();
		ErrorDetails errDetails[] =  new ErrorDetails[1];
		dataRead = m_objectStorageInterface.ReadDataFromChunk(fileToRead, startingOffset,
				endingOffset,errDetails);
		// Depends on the client always filling errDetails[0], even on success.
		errorCodeRef[0] = errDetails[0].errorCode;
		m_log4j.error("ErrorCode::" + errorCodeRef[0] );

		return dataRead;
	}
	/**
	 * Connects once with the first context only to log the server's cipher suites, protocols,
	 * signature algorithm, certificate validity and chain check, where every failure is just
	 * logged; it returns a factory built on the default trust managers, or null if any step
	 * throws.
	 */
	SSLConnectionSocketFactory TrustSelfSignedCertificate()
	{


		try{
			m_log4j = GetLoggerObject();
			SSLContext sslCtx = SSLContext.getInstance("TLSv1.2");
			sslCtx.init(null, new TrustManager[]{new X509TrustManager() {
				private X509Certificate[] accepted;

				@Override
				public void checkClientTrusted(X509Certificate[] xcs, String string) throws
				CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] xcs, String string) throws
				CertificateException {
					accepted = xcs;
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return accepted;
				}
			}

			}, null);
			SSLParameters sslParam = sslCtx.getSupportedSSLParameters();
			String[] cipherSuites = sslParam.getCipherSuites();
			for(int i = 0;i < cipherSuites.length;i++){
				m_log4j.info("Supported ciphersuites::"+cipherSuites[i]);
			}
			SSLSocketFactory ssf = sslCtx.getSocketFactory();
			SSLSocket socket = (SSLSocket) ssf.createSocket("192.168.103.80",9000);
			socket.startHandshake();
			String[] enabledProtocols = socket.getSupportedProtocols();
			for(int i = 0;i < enabledProtocols.length;i++){
				m_log4j.info("Supported enabledProtocols::"+enabledProtocols[i]);
			}
			X509Certificate[] peerCertificates = ((X509Certificate[])socket.getSession().getPeerCertificates());
			socket.close();
			X509Certificate cert = peerCertificates[0];
			m_log4j.info("Algo name:"+cert.getSigAlgName());
			try{
				cert.checkValidity();
			} catch (CertificateNotYetValidException e) {
				m_log4j.error("Certificate not valid::"+e.getMessage());
				e.printStackTrace();
			} catch (CertificateExpiredException e) {
				m_log4j.error("Certificate expired::"+e.getMessage());
				e.printStackTrace();
			}
			m_log4j.info("Certificates count::"+peerCertificates.length);
			// Initialising with a null KeyStore makes the factory use the platform's default trust
			// store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			m_log4j.info("Algo in TMF:"+tmf.getAlgorithm());
			X509TrustManager tm = (X509TrustManager)tmf.getTrustManagers()[0];
			try {
				tm.checkServerTrusted(peerCertificates,"RSA");
			} catch (CertificateException e) {
				e.printStackTrace();
			}
			SSLConnectionSocketFactory sslsf = null;
			// The probe above only reads the certificate; the factory checks it against the trust store.
			sslCtx = SSLContext.getInstance("TLSv1.2");
			sslCtx.init(null, tmf.getTrustManagers(), null);
			sslsf = new SSLConnectionSocketFactory(sslCtx);
			return sslsf;
		}catch(Throwable th)
		{
			m_log4j.error("errormessage::"+th.getMessage());
			th.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a flat object such as {"Message":"m","{RepoName}":"r"}; the key literally contains
	 * the braces, and Jackson keeps insertion order, so equal inputs give equal strings for
	 * DisplayNotification to match on.
	 */
	public String ConstructJSONForNotification(ErrorDetails errObj, String objRepoName)
	{

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode erorObjMsg = mapper.createObjectNode();
		ObjectNode erorObj = mapper.createObjectNode();
		ObjectNode repoNameObj = mapper.createObjectNode();
		repoNameObj.put("{RepoName}", objRepoName);
		erorObjMsg.put("Message", errObj.errorMessage);
		erorObj.setAll(erorObjMsg);
		erorObj.setAll(repoNameObj);
		return erorObj.toString();
	}

	/**
	 * Called with lock held inside the upload loop; when flagged, it reloads credentials for the
	 * flagged repository, rebuilds the client and clears both flags so the reload happens once per
	 * request.
	 */
	public void CheckAndUpdateCredentials()
	{

		m_log4j = GetLoggerObject();
		m_log4j.info("Credential updated status:"+m_isCredentialUpdated);
		if(m_isCredentialUpdated == 1){
			GetCloudCredentials(m_globalRepoIDForCredUpdated);
			InitializeObjectStorageBasedOnRepoType();
			m_log4j.info("Cred updated for the globalRepoID::"+m_globalRepoIDForCredUpdated);
			m_globalRepoIDForCredUpdated = 0;
			m_isCredentialUpdated = 0;
		}
	}
	
	/**
	 * Returns the insert result, or 0 when nothing was inserted; isNotificationUpdated is set only
	 * when an insert was attempted, and the upload loop clears it after each wait.
	 */
	public int DisplayNotification(MySQLWrapper mySQLWrapper, MySQLWrapper.UploadDetails l_uploadDetails, ErrorDetails errorDetails){
		
		int notify = 0;
		m_log4j.info("Notification updated status:"+isNotificationUpdated);
		// The notification key is group ID, error code and the exact JSON text, so a change in the
		// message or repository name counts as a new entry.
		if(!isNotificationUpdated){
			String repoName = mySQLWrapper.GetObjectRepositoryName(m_globalRepoID);
			String notificationContent = ConstructJSONForNotification(errorDetails, repoName);
			m_log4j.info("JSON to be inserted::"+notificationContent);
			int[] isRead = new int[1];
			isRead[0] = 0;
			boolean isEntryExists = mySQLWrapper.IsEntryExistsinMenuNotifications(l_uploadDetails.sgGroupID, errorDetails.errorCode, notificationContent, isRead);
			// A read entry is deleted and re-inserted as unread so it resurfaces; an existing
			// unread entry is left alone and nothing new is inserted.
			if(isEntryExists){
				m_log4j.info("Entry Exists status:"+isEntryExists+":for sgGroupID:"+l_uploadDetails.sgGroupID+"::errCode:"+errorDetails.errorCode+":isRead:"+isRead[0]);
				if(isRead[0] == 1){
					int deleteReadNotificaton = mySQLWrapper.DeleteFromMenuNotifications(l_uploadDetails.sgGroupID, errorDetails.errorCode, notificationContent, 1);
					if(deleteReadNotificaton == 1){
						notify = mySQLWrapper.InsertIntoMenuNotifications(l_uploadDetails.sgGroupID, errorDetails.errorCode, notificationContent, 0,1);
						isNotificationUpdated = true;
					}
				}
			}
			else{
				m_log4j.info("Entry Not Exists for sgGroupID:"+l_uploadDetails.sgGroupID+"::errCode:"+errorDetails.errorCode);
				notify = mySQLWrapper.InsertIntoMenuNotifications(l_uploadDetails.sgGroupID, errorDetails.errorCode, notificationContent, 0,1);
				isNotificationUpdated = true;
			}
		}
		
		return notify;
	}

	/**
	 * Passes a pre-built ErrorDetails, so the reply always has a code and message even when the
	 * client fills nothing: -1 and an empty message.
	 */
	public String IsFileExists(String objectStorageFileKey)
	{
		String responseXML = "";
		ErrorDetails errDetails = new ErrorDetails();
		boolean existsStatus = false;
		int existsStatusVal = 0;
		try{
			existsStatus = IsFileExistsInObjectStorage(objectStorageFileKey,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error  in IsFileExists:" +objectStorageFileKey+":::"+th.getMessage());
		}
		if(existsStatus){
			existsStatusVal = 1;
		}
		responseXML = ConstructResponseXML(existsStatusVal, "FileExistance", errDetails);
		return responseXML;	
	 }
	public boolean IsFileExistsInObjectStorage(String objectStorageFileKey,ErrorDetails errDetails)
	{
			
		boolean existsStatus = false;
		System.out.println("Inside IsFileExistsInObjectStorage::"+objectStorageFileKey+":interface null status::"+(m_objectStorageInterface==null));
		try{
			existsStatus = m_objectStorageInterface.IsFileExists(objectStorageFileKey,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error  in IsFileExists:" +objectStorageFileKey+":::"+th.getMessage());
		}

		return existsStatus;
	}
	
	/**
	 * Success is judged by size alone, so a zero-byte object is reported with Status 0; a
	 * 1024-byte object gives FileSize='1024.0' because the size is a double.
	 */
	public String GetFileSize(String objectStorageFileKey)
	{

		String responseXML = "";
		ErrorDetails errDetails = new ErrorDetails();

		double fileSize = 0;
		try{
			fileSize = m_objectStorageInterface.GetFileSize(objectStorageFileKey, errDetails);
		}catch(Throwable th){
			m_log4j.error("Error  in GetFileSize:" +objectStorageFileKey+":::"+th.getMessage());
		}
		m_log4j.info("Filesize of :"+objectStorageFileKey+"::"+fileSize);
		// Built inline instead of through ConstructResponseXML because this reply carries the
		// extra FileSize attribute.
		if(fileSize > 0){
			responseXML = "<StoreGrid><FileDetails Status ='1' FileSize='" + String.valueOf(fileSize)
							+"' ErrorCode = '"+String.valueOf(errDetails.errorCode)+
							"' ErrorMessage = '"+errDetails.errorMessage+"'/></StoreGrid>";
		}
		else{
			responseXML = ConstructResponseXML(0, "FileDetails", errDetails);
		}
		return responseXML;	
	 }
	/**
	 * Values are inserted unescaped; for status 1, tag "ObjectDeletion", code -1 and an empty
	 * message, the result is one self-closing ObjectDeletion element with Status ='1' ErrorCode =
	 * '-1' ErrorMessage = '' inside the root element.
	 */
	public String ConstructResponseXML(int status,String tagName, ErrorDetails errDetails)
	{
		String responseXML = "";
		try{
			responseXML = "<StoreGrid><"+tagName+" Status ='" +String.valueOf(status)+
			"' ErrorCode = '"+String.valueOf(errDetails.errorCode)+
			"' ErrorMessage = '"+errDetails.errorMessage+"'/></StoreGrid>";
		}catch(Exception ex){
			m_log4j.error("Error while constructing response XML:tagName:"+tagName+":error::"+ex.getMessage());
		}
		return responseXML;
	
	 }
	
	/**
	 * Uses a pre-built ErrorDetails, so the reply keeps the defaults -1 and empty message if the
	 * client reports nothing.
	 */
	public String DeleteFile(String s3FileKey)
	{
		String responseXML = "";
		boolean deleteStatus = false;
		int deleteStatusVal = 0;
		ErrorDetails errDetails = new ErrorDetails();
		deleteStatus = DeleteObjectAndReturnStatus(s3FileKey, errDetails);
		if(deleteStatus)
			deleteStatusVal = 1;
		responseXML = ConstructResponseXML(deleteStatusVal,"ObjectDeletion",errDetails);
		return responseXML;
	}
	
	public boolean DeleteObjectAndReturnStatus(String objectStorageFileKey,ErrorDetails errDetails)
	{
		boolean deleteStatus = false;
		try{
			deleteStatus = m_objectStorageInterface.DeleteFile(objectStorageFileKey,errDetails);
		}catch(Throwable th){

			m_log4j.error("Error in DeletObject:" +objectStorageFileKey+":::"+th.getMessage());
		}

		return deleteStatus;
	}
	/**
	 * Deletes every object under the key prefix through the client; a Throwable is logged and
	 * gives Status 0.
	 */
	public String DeleteFilesUsingPrefix(String objectStorageFileKey,String delimiter)
	{
		m_log4j = GetLoggerObject();
		String responseXML = "";
		boolean deleteStatus = false;
		int deleteStatusVal = 0;
		ErrorDetails errDetails = new ErrorDetails();
		try{
			deleteStatus = m_objectStorageInterface.DeleteFilesUsingPrefix(objectStorageFileKey,delimiter,errDetails);
		}catch(Throwable th){
			m_log4j.error("Error in DeletePrefixObjects:" +objectStorageFileKey+":::"+th.getMessage());
	
		}
		if(deleteStatus)
			deleteStatusVal = 1;
		responseXML = ConstructResponseXML(deleteStatusVal,"ObjectDeletion",errDetails);
		return responseXML;
	}
	/**
	 * Returns null when the client throws, and otherwise an array sized to the list so toArray
	 * fills it in place; the error details are not returned.
	 */
	public String[] ListFilesUsingPrefix(String prefix,String marker,String delimiter,int max_keys,int limit)
	{
		m_log4j = GetLoggerObject();
		String[] objectList = null;
		ErrorDetails errDetails = new ErrorDetails();
		try{
			List<String> listFiles = m_objectStorageInterface.ListFilesUsingPrefix(prefix, marker, delimiter, max_keys, limit,errDetails);
			m_log4j.info("Size of listFiles::"+listFiles.size());
			objectList = new String[listFiles.size()];
			objectList = listFiles.toArray(objectList);
	
		}catch(Throwable th){
			m_log4j.error("Error in ListBucketContents:" +prefix+":::"+th.getMessage());
		}
		return objectList;
	}

	/**
	 * Reloads the shared proxy record with repository ID 0; it needs m_log4j set beforehand and
	 * replaces the record without taking any instance's lock.
	 */
	public static void UpdateProxyDetails()
	{
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetRepoID(0);
		mySQL.Initialize("", -1);
		m_proxyDetails = mySQL.GetPartnerProxyDetails();
		m_log4j.info("Proxy Details Updated::"+m_proxyDetails.m_proxyName+"::Proxy Update Status::"+m_proxyDetails.m_isProxyUpdated);
		mySQL.Finalize();
	}
}
