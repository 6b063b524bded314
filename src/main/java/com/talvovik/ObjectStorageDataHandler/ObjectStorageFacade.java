/*
 * Top-level supervisor for uploads across repositories, and the way callers inspect or signal each
 * repository's workers. ObjectStorageUpload sets up the shared logger and the database connection,
 * resets upload statuses once, and then every five minutes starts an ObjectStorageDataHandler
 * thread for each global repo ID it has not seen before. The static map from repo ID to handler is
 * the shared state the other methods act on. They read the wrapper's isWaiting flag, wake threads
 * waiting on the wrapper's monitor, or write credential-update fields under the wrapper's lock.
 * Entries are only ever added, so each repo ID gets at most one handler per process.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.CloudLogger.CloudLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStorageFacade
{
	/**
	 * A concurrent map because caller threads read it through the three public methods while the
	 * supervisor loop adds to it.
	 */
	static Map<Integer,ObjectStorageDataHandler> repoBasedUploadThreadMap = new ConcurrentHashMap<Integer, ObjectStorageDataHandler>();
	public void ObjectStorageUpload()
	{
		CloudLogger logger = new CloudLogger();
		logger.InitializeLogger(0);
		// Has to come first: MySQLWrapper, the handlers and FileUtil all log through this static
		// logger.
		ObjectStorageWrapper.m_log4j = logger.GetLoggerObject();

		MySQLWrapper mySQL = new MySQLWrapper();
		// DBPort is static, so this port also applies to the MySQLWrapper each handler creates
		// later.
		MySQLWrapper.DBPort = 32010;
		mySQL.SetLoggerObject(ObjectStorageWrapper.m_log4j);
		mySQL.Initialize("",-1);
		// PartnerProxyDetails is an inner class, so it is created through a MySQLWrapper instance.
		// It is stored statically for use by the wrappers.
		ObjectStorageWrapper.m_proxyDetails = mySQL.new PartnerProxyDetails();

		// Runs once, before any handler thread exists, so no worker is reading upload rows while
		// their status is reset.
		int numberOfRowsUpdated = mySQL.ResetUploadStatusOfCloudUploadFileMaster(); 
		ObjectStorageWrapper.m_log4j.info("Number of rows Reset::"+numberOfRowsUpdated);		

		while(true)
		{
			mySQL.CheckAndUpdateConnection();
			Map<Integer,Integer> globalRepoIdAndRepoTypeMap = mySQL.GetGlobalRepoIDAssociatedWithS3Accounts();

			int sizeOfGlobalRepoIDList = globalRepoIdAndRepoTypeMap.size();		
			ObjectStorageWrapper.m_log4j.info("Size of globalRepoIDList::"+sizeOfGlobalRepoIDList);
			for (Map.Entry<Integer,Integer> entry : globalRepoIdAndRepoTypeMap.entrySet()) 
			{
				int globalRepoID = entry.getKey();
				int repoType = entry.getValue();

				// Only this loop adds entries, so check-then-put cannot race with another insert
				// and start a second handler for one repo.
				if(repoBasedUploadThreadMap.containsKey(globalRepoID) == false)
				{
					ObjectStorageWrapper.m_log4j.info("Global Repo ID::"+globalRepoID+"::repoType::"+repoType);
					ObjectStorageDataHandler objStorageDataHandler = new ObjectStorageDataHandler(globalRepoID, repoType);
					// The thread starts before the put, so a caller asking about this repo in that
					// short gap finds no entry and gets the default result.
					new Thread(objStorageDataHandler).start();
					repoBasedUploadThreadMap.put(globalRepoID, objStorageDataHandler);
				}
			}//End Of For		
			try
			{
				Thread.sleep(300000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}//End of While
	}//End of ObjectStorageUpload()	

	public boolean WaitStatusOfThreads(int globalRepoID)
	{       
		boolean isInWait = false;
		ObjectStorageWrapper.m_log4j.info("Going to check the waitstatus of the thread");
		ObjectStorageWrapper.m_log4j.info("Given globalRepoID:"+globalRepoID+":located in Map:" + repoBasedUploadThreadMap.containsKey(globalRepoID));
		if (repoBasedUploadThreadMap.containsKey(globalRepoID) == true)
		{
			// isWaiting is read under the same lock the worker uses when it sets the flag.
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.lock();
			isInWait = repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.isWaiting;
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.unlock();                  
		}
		ObjectStorageWrapper.m_log4j.info("the waitstatus of the thread::"+isInWait);               
		return isInWait;

	}//End of boolean WaitStatusOfThreads()

	public void NotifyThreadsToProceedUpload(int globalRepoID)
	{
		ObjectStorageWrapper.m_log4j.info("Going to notify the thread");
		ObjectStorageWrapper.m_log4j.info("Given globalRepoID:"+globalRepoID+":located in Map:" + repoBasedUploadThreadMap.containsKey(globalRepoID));

		if (repoBasedUploadThreadMap.containsKey(globalRepoID) == true)
		{
			ObjectStorageWrapper.m_log4j.info("Global repo ID present in the map.Going to notifyAll threads");
			// notifyAll requires the wrapper's own monitor, which is separate from its lock field.
			// Only threads in wait() on the wrapper object are woken.
			synchronized (repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper)
			{
				repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.notifyAll();
			}
		}
	}//End of NotifyThreadsToProceedUpload()

	public void SetIsCredUpdated(int isCredUpdated,int globalRepoIDForCredUpdated)
	{
		ObjectStorageWrapper.m_log4j.info("Going to setCredentialUpdated");
		ObjectStorageWrapper.m_log4j.info("Given globalRepoID:"+globalRepoIDForCredUpdated+":located in Map:" + repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated));
		// For a repo ID not in the map nothing is stored, and only the log line after this block
		// records the call.
		if (repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated) == true)
		{
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.lock.lock();
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.m_isCredentialUpdated = isCredUpdated;
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.m_globalRepoIDForCredUpdated = globalRepoIDForCredUpdated;
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.lock.unlock();
		}
		ObjectStorageWrapper.m_log4j.info("SetIsCredUpdated:"+isCredUpdated+"::globalRepoIDForCredentialUpdated:"+globalRepoIDForCredUpdated);
	}//End of SetIsCredUpdated()
}//End of ObjectStorageFacade
