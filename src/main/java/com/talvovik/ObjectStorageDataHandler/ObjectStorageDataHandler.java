/*
 * Drives uploads for one global repository: it feeds pending upload records to an
 * ObjectStorageWrapper that five worker threads run at the same time. run parses
 * conf/SGConfiguration.conf, sets the wrapper's repository type, opens a database connection and
 * resolves cluster and subdomain IDs when clustering is enabled. It then starts the workers and
 * loops forever. Every five minutes it fetches a batch of records and appends it to the wrapper's
 * uploadDetailsQueue under the wrapper's lock. The last record's ID is passed to the next query,
 * and an empty batch resets it to zero.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.util.ArrayDeque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//This class will have the creation of an instance of ObjectStorageWrapper and reads & parse the configuration of Backup repository
public class ObjectStorageDataHandler implements Runnable
{
	/**
	 * 1 means clustering is on. The value stays 0 when the Cluster element is absent.
	 */
	int isClusterEnabled;
	int clusterID;
	int subDomainID;
	int m_globalRepoID;
	int m_repoType;

	String storeGridID;
	String clusterName;
	
	boolean m_isS3Enabled = false;
	ObjectStorageWrapper objectStorageWrapper;	
	public ObjectStorageDataHandler(int globalRepoID, int repoType)
	{
		m_globalRepoID = globalRepoID;
		m_repoType = repoType;
		// One wrapper per repository, shared by the worker threads started below and reached by
		// ObjectStorageFacade through this field.
		objectStorageWrapper = new ObjectStorageWrapper(m_globalRepoID);
	}//End of Constructor

	@Override
	public void run()
	{		
		// Must run before SetRepositoryType, because it sets m_isS3Enabled.
		ParseSGConfiguration();
		objectStorageWrapper.SetRepositoryType(m_repoType, m_isS3Enabled);
		int idVal = 0;
		ArrayDeque <MySQLWrapper.UploadDetails> l_uploadDetailsQueue = new ArrayDeque<MySQLWrapper.UploadDetails>();
		MySQLWrapper mySQL = new MySQLWrapper();
		// Relies on ObjectStorageFacade having set the static m_log4j before this handler's thread
		// starts.
		mySQL.SetLoggerObject(ObjectStorageWrapper.m_log4j);
		mySQL.Initialize("",-1);

		if(isClusterEnabled == 1)
		{
			clusterID = mySQL.GetClusterID(clusterName);
			subDomainID = mySQL.GetSubDomainID(clusterID,storeGridID);
		}

		// All five threads run the same Runnable instance, so they share its queue and state.
		for(int iter = 0; iter<5 ; iter++)
			StartListAndUploadFilesThread();

		while(true)
		{
			mySQL.CheckAndUpdateConnection();

			ObjectStorageWrapper.m_log4j.info("Values for querying::" + "GlobalRepoID:"+m_globalRepoID+"::clusterID:"+clusterID + 
					"::SubDomainID:"+subDomainID +"::isClusterEnabled::"+ isClusterEnabled + "::IDVal:" + idVal);
			// idVal is the ID of the last record handed over. For example, a batch ending at ID
			// 120 makes the next poll pass 120, and an empty batch makes it pass 0.
			l_uploadDetailsQueue = mySQL.GetDetailsFromCloudFileMaster(isClusterEnabled, clusterID, subDomainID, m_globalRepoID, idVal);
			if(l_uploadDetailsQueue.isEmpty() == true)
			{
				idVal = 0;
				ObjectStorageWrapper.m_log4j.info("uploadDetailsQueue is empty");
			}
			else
			{
				// Takes the ID from the last element, which relies on the query returning records
				// in ID order.
				idVal = l_uploadDetailsQueue.getLast().ID;
				ObjectStorageWrapper.m_log4j.info("Lat ID value received::"+idVal);
				// Workers read uploadDetailsQueue under this same lock, so the batch is appended
				// as one step.
				objectStorageWrapper.lock.lock();
				objectStorageWrapper.uploadDetailsQueue.addAll(l_uploadDetailsQueue);
				objectStorageWrapper.lock.unlock();
			}
			try
			{
				// 300000 ms is five minutes. An interrupt only prints a trace, and the loop
				// continues.
				Thread.sleep(300000);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}//End Of While
	}//End of run()

	public void StartListAndUploadFilesThread()
	{
		new Thread(objectStorageWrapper).start();
	}//End of StartListAndUploadFilesThread()

	public void ParseSGConfiguration()
	{
		try
		{
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing the configuration
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			// item(0) is null when the tag is absent, so each field keeps its default. In a
			// cluster setup, storeGridID then stays null.
			Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
			if(dbEle != null)
			{
				storeGridID = dbEle.getAttribute("ID");
			}

			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if(dbEle != null)
			{
				// A non-numeric attribute throws here. The catch below then ends parsing, so the
				// S3Backup element is not read and m_isS3Enabled stays false.
				isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				if(isClusterEnabled == 1)
					clusterName = dbEle.getAttribute("ClusterName");
			}

			dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
			if(dbEle != null)
			{
				int s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				if(s3Enabled == 1)
					m_isS3Enabled = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}//End of ParseSGConfiguartion()
}//End Of ObjectStorageDataHandler
