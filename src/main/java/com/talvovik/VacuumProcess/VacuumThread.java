/*
 * Runs one vacuum pass over a repository's chunk files. It reads the XML configuration into fields
 * and opens a MySQL wrapper, plus a MongoDB wrapper when the blocks are kept there. It then walks
 * up to three block tables and, for each sub-level database, collects the chunk file IDs that have
 * deleted blocks, together with chunks whose vacuum was interrupted, and hands each eligible chunk
 * file to one shared VacuumChunk. For S3 backup or object-storage repositories, each chunk's
 * block-info file and chunk file are first fetched to a local path; afterwards they are uploaded
 * and the local copy is deleted, or they are deleted from storage when every block was deleted.
 * Initialize must run before DoVacuum, and DoVacuum parses the configuration itself and closes its
 * connections when it ends.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance serves one repository. Besides the configuration values, the fields hold the open
 * wrappers and the per-file storage key and download path, which the download and upload helpers
 * both read.
 */
public class VacuumThread{
	String mySQLDBName;
	int minDelPer;
	int repoID;
	/**
	 * Comes from the UseODBC attribute. A value of 1 routes chunk-ID and block-count queries to
	 * MongoDB. A value of 2 allows the per-sub-level MySQL path for block_seek_pos.
	 */
	int dbType;
	/**
	 * This flag and the two after it are set in DoVacuum from the plugin and backup types. Every
	 * check compares them with 1, so any other value counts as off.
	 */
	int isDiskLevelDB;
	int DBShardingOnChunkFileAndData;
	int isHostLevelDB;
	/**
	 * Adds up, in milliseconds, the time spent collecting chunk IDs before processing. It is
	 * reported only in the session-end log.
	 */
	long grpQueryTime;
	String accessKey;
	String secretKey;
	String encSecretKey;
	String bucketName;
	String clusterName;
	String uploadCache;
	String downloadCache;
	/**
	 * Set by S3ChunkFileNameConstruction and read right after it. After a download, they hold the
	 * chunk file's values, and the upload step derives both of its storage keys from s3ChunkName.
	 */
	String s3ChunkName;
	String s3DownloadPath;
	String confLogPath;
	String endPoint;
	String storeGridID;
	/**
	 * When empty, all sub-levels of the backup are vacuumed. When not empty, the list comes from
	 * GetSubLevelNamesOfVM instead.
	 */
	String m_strSubLevelName;
	int s3Enabled;
	int isClusterEnabled;
	/**
	 * Static, so all instances share it. DoVacuum loads it from the repository ID and stops early
	 * if it is zero or negative.
	 */
	public static int backupGroupID;
	MySQLWrapper mySQL = null;
	MongoDBWrapper mongoDB = null;
	/**
	 * Static and loaded only on the S3 or object-storage path. GetS3ChunkFileName iterates it, so
	 * it must be loaded before any storage key is built from it.
	 */
	public static ArrayList<String> repoPathList;
	Logger log4j;
	ResultSet rSet;
	Cursor cFIDAndBlockCounts;
	DBObject vacResult;
	/**
	 * These three constants are the loop indices and loop count for the dependent files. Index 0,
	 * the block-info file, always runs before index 1, the chunk file, so the shared s3ChunkName
	 * ends up holding the chunk file's key.
	 */
	private static final int BLOCK_INFO_FILE	                   = 0;
	private static final int CHUNK_FILE                            = 1;
	private static final int NO_OF_DEPENDENT_FILE_FOR_CHUNK        = 2;
	/**
	 * Only the timing total and the cluster flag are set here. All other fields keep Java defaults
	 * until Initialize and the configuration parse run.
	 */
	public VacuumThread()
	{
		this.grpQueryTime = 0;
		this.isClusterEnabled = 0;
		System.out.println("@@@@@@@@@@@@@@@@ Vacuum Started @@@@@@@@@@@@@@@@@@@@");
	}
	/**
	 * Resets the three layout flags to 0 so DoVacuum starts from a clean layout. It also stores
	 * the logger, which DoVacuum uses from its first steps, so this call must come first.
	 */
	public void Initialize(int repID, String a_strSubLevelName, Logger log4j)
	{
		repoID = repID;
		isDiskLevelDB = 0;
		DBShardingOnChunkFileAndData = 0;
		m_strSubLevelName = a_strSubLevelName;
		isHostLevelDB = 0;
		this.log4j = log4j;
	}
	/*Here using XMLDOMParser parsing the mySQL dbname and minDelPer
	from conf file*/
	public void ParseXMLGetDBNameAndMinDelPer()
	{
		// Reads the relative path conf/SGConfiguration.conf from the working directory. Every
		// section is optional, and a missing element leaves its fields unchanged. Any exception,
		// such as a missing file or a non-numeric attribute, is printed and ends the parse at that
		// point, so fields read later in the method stay unset.
		try
		{
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turns off external general entities, external parameter entities and external DTD
			// loading, so parsing reads only the file's own content.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);
			Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
			if(dbEle != null)
			{
				this.storeGridID = dbEle.getAttribute("ID");
				System.out.println("StoreGrid ID is "+this.storeGridID);
			}
			dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if(dbEle != null)
			{
				mySQLDBName = dbEle.getAttribute("DatabaseName");
				String dbTypeStr = dbEle.getAttribute("UseODBC");
				// DOM getAttribute returns an empty string for an absent attribute, and
				// Integer.parseInt throws on it. A missing UseODBC therefore ends the whole parse
				// through the catch.
				this.dbType = Integer.parseInt(dbTypeStr);
				System.out.println("DBValue is "+this.dbType);
			}
			dbEle = (Element) doc.getElementsByTagName("Vacuum").item(0);
			if(dbEle != null)
			{
				minDelPer = Integer.parseInt(dbEle.getAttribute("MinDelPercentage"));
			}
			dbEle = (Element) doc.getElementsByTagName("Log").item(0);
			if(dbEle != null)
			{
				confLogPath = dbEle.getAttribute("LogPath");
				System.out.println("$$$ Parsed logLoc "+confLogPath);
				// The log path is handed to VacuumLogger through a static setter.
				VacuumLogger.SetConfLogPath(confLogPath);
			}
			dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
			if(dbEle != null)
			{
				s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				// The upload and download caches and the storage credentials are read only when S3
				// backup is enabled. The credentials come from a second, fixed-path XML file that
				// is parsed with the same hardened settings.
				if(s3Enabled == 1)
				{
					uploadCache = dbEle.getAttribute("UploadCache");
					downloadCache = dbEle.getAttribute("DownloadCache");
					File xmlConfFileS3 = new File("/vembubdr/SGCloudConf/S3Conf.xml");
					DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory.newInstance();
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactoryS3.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
					Document docS3 = dBuilderS3.parse(xmlConfFileS3);
					// dbEle now points into the second document. The Cluster lookup below queries
					// the first document again, so the reassignment does not affect it.
					dbEle = (Element) docS3.getElementsByTagName("S3Configuration").item(0);
					if(dbEle != null)
					{
						accessKey = dbEle.getAttribute("AccessKey");
						secretKey = dbEle.getAttribute("SecretKey");
						bucketName = dbEle.getAttribute("BucketName");
					}

				}
			}
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if(dbEle != null)
			{
				// When enabled, the cluster name replaces the grid ID as the prefix of
				// object-storage keys in GetS3ChunkFileName.
				isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				if(isClusterEnabled == 1)
				{
					clusterName = dbEle.getAttribute("ClusterName");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The order of steps is fixed: parse the configuration, open MySQL, set up object storage if
	 * needed, globally initialise the VacuumChunk, check the backup group and Mongo database name,
	 * choose the layout flags, then loop over the tables and sub-levels. After the loop it closes
	 * MySQL and Mongo, logs totals and globally finalises the VacuumChunk. Each early return also
	 * finalises the VacuumChunk and MySQL.
	 */
	public void DoVacuum()
	{
		// Must come first, because mySQLDBName and minDelPer are passed into MySQL Initialize just
		// below.
		this.ParseXMLGetDBNameAndMinDelPer();
		VacuumChunk chunkToVacuum = new VacuumChunk();
		long st = System.currentTimeMillis();
		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(repoID);
		mySQL.SetLoggerObject(log4j);
		mySQL.Initialize(this.mySQLDBName, this.minDelPer);
		ObjectStorageWrapper objStorageWrapperObj = null;
		int repoType = mySQL.GetBackupRepositoryType(repoID);
		// The repository type alone decides the object-storage case. The s3Enabled flag from the
		// configuration covers the S3 backup case separately.
		boolean isObjectRepo = ObjectStorageWrapper.IsObjectStorageRepo(repoType);
		boolean isS3BackupEnabled = false;
		
	    log4j.info("<STAGE-1>"+" RepoDetails"+" RepoID::"+repoID+"::repoType::"+repoType+"::isObjectRepo::"+isObjectRepo+"::s3Enabled::"+s3Enabled);
		System.out.println("RepoID::"+repoID+"::repoType::"+repoType+"::isObjectRepo::"+isObjectRepo+"::s3Enabled::"+s3Enabled);

		if(s3Enabled == 1 || isObjectRepo)
		{
			int l_globalRepoID = mySQL.GetGlobalRepoIDFromRepoID(repoID);
			MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentials(l_globalRepoID);
			// S3 backup uses the credentials from the configuration file. An object repository
			// uses the cloud credentials stored for its global repository ID, plus the partner
			// proxy settings.
			if(s3Enabled == 1)
			{
				objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID,accessKey,secretKey,bucketName,endPoint,"",true,false);                                                                                                                                                                
				isS3BackupEnabled = true;
			}
			else
			{
				MySQLWrapper.PartnerProxyDetails proxyDetails = mySQL.GetPartnerProxyDetails();
				objStorageWrapperObj  = new ObjectStorageWrapper(l_globalRepoID,cloudCred.accessKey,cloudCred.secretKey,cloudCred.bucketName,cloudCred.endPoint,cloudCred.region,cloudCred.useSSL,false);
				objStorageWrapperObj.SetWebProxyDetails(proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, proxyDetails.m_proxyName, proxyDetails.m_proxyPort, proxyDetails.m_proxyType, proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
			}
			// The isS3BackupEnabled flag lets the wrapper tell S3 backup apart from an object
			// repository of the same type.
			objStorageWrapperObj.SetRepositoryType(repoType,isS3BackupEnabled);
			log4j.info("Going to initialize repoPathList");
			repoPathList = mySQL.GetConfiguredStorageRepoPaths();
			log4j.info("Size of repoPathList::"+repoPathList.size());
		}
		// The session ID is passed to VacuumChunk.GlobalInitialize and appears in the session-end
		// log.
		int sessionID = mySQL.GETSessionID();
		System.out.println("After getting session id:"+sessionID);
		boolean vacOccured=false;
		boolean dedupeStatus=mySQL.GetVacuumStatus(repoID);
		log4j.info("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer+":dedupeStatus:"+dedupeStatus+":s3Enabled:"+s3Enabled);
		System.out.println("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer+":dedupeStatus:"+dedupeStatus+":s3Enabled:"+s3Enabled);
		chunkToVacuum.GlobalInitialize(mySQLDBName, minDelPer, repoID , dedupeStatus, sessionID, dbType, log4j);
		VacuumThread.backupGroupID = mySQL.GetBackupGroupID(repoID);
		System.out.println("$$$ Backup Group "+backupGroupID);
		log4j.info("Backup GroupID "+backupGroupID);
		// GlobalInitialize and the MySQL connection are already open at this point, so the early
		// exits must finalize them. Mongo is not opened yet, so there is nothing to close for it.
		if(VacuumThread.backupGroupID <=0)
		{
			System.out.println("$$$ Backup Group Id seems to be less than zero :"+repoID);
			log4j.error("Backup Group Id seems to be less than or equal to zero "+repoID+"::"+backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();//close global db connection
			return;
		}
		// The name is also passed to every VacuumChunk as mongoIDs and used as the Mongo database
		// for each collection.
		String dbName =  mySQL.GetDBNameForBlock(backupGroupID);
		log4j.info("Mongo dbName : "+dbName);
		if(dbName == null)
		{
			System.out.println("$$$ Backup dbname seems to be null :"+repoID+": bkp grpid :"+backupGroupID);
			log4j.error("Mongo dbName seems to be null for bkp grp id :"+backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();//close global db connection
			return;
		}
		int replEnabledStatus = mySQL.GetReplicationEnabledStatus(repoID);
		int pluginType = mySQL.GetPluginID(backupGroupID);
		int backupType = mySQL.GetBackupType(backupGroupID);
		// The default of 1 is always replaced by GetCloudConnection for the first backup. A value
		// of 2 sends block queries to MongoDB, the same as dbType 1.
		int Backupdb_type = 1;
		TreeMap<String,String> bckupClientmap = this.mySQL.GetBackupAndClientNameUsingRepoID(repoID);
		// Only the first backup in key order is used. With no backup there is nothing to vacuum.
		if(bckupClientmap.isEmpty())
		{
			log4j.error("No backup found for repo id :"+repoID+"::"+backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();//close global db connection
			return;
		}
		String bckupName = bckupClientmap.firstKey();
		String clientName = bckupClientmap.get(bckupName);
		Backupdb_type    = this.mySQL.GetCloudConnection(bckupName,clientName);
	    System.out.println("bckupName::"+bckupName+"clientName::"+clientName+"Backupdb_type::"+Backupdb_type+"Plugin Type ::"+pluginType+" ::BackupType ::"+backupType);
	    // Plugin types 12, 14 and 16 read the disk-level flag from the database. Types 47 and 67
	    // turn on chunk-file-and-data sharding. Type 0 with backup type 0, 2 or 4 turns on
	    // host-level. Any other combination leaves all three flags at 0.
	    if(pluginType == 12 || pluginType == 16 || pluginType == 14)
		{
		   isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus(repoID);
		}else if(pluginType == 47 || pluginType == 67)
		{
			DBShardingOnChunkFileAndData =1;
		}else if(pluginType == 0 && (backupType == 0 || backupType == 2 || backupType == 4))
		{
			isHostLevelDB =1;
		}
	    System.out.println("Plugin Type ::"+pluginType+" ::BackupType ::"+backupType+":Sharding info:"+this.DBShardingOnChunkFileAndData+"::"+this.isDiskLevelDB+":isHostLevelDB:"+this.isHostLevelDB+":clientName:"+clientName+":storeGridID:"+storeGridID);
	    log4j.info("<STAGE-2> BackupDetails-> bckupName::"+bckupName+"clientName::"+clientName+":storeGridID:"+storeGridID+" :Plugin Type ::"+pluginType+" ::BackupType ::"+backupType+":Sharding info:"+this.DBShardingOnChunkFileAndData+"::"+this.isDiskLevelDB+":isHostLevelDB:"+this.isHostLevelDB);
		Map<Integer,String> cFIDnPath=null;
		// Loads the valid chunk-ID-to-path map once, unless the layout is sharded or host-level on
		// MySQL. In that case the map is loaded per sub-level inside the loop. For example, plugin
		// 47 with dbType 2 and Backupdb_type 1 skips this step.
		if((DBShardingOnChunkFileAndData != 1 && isHostLevelDB != 1) || dbType == 1 || Backupdb_type == 2)
		{
			log4j.info("Debug::replEnabledStatus ::"+replEnabledStatus+"::repoID::"+repoID);
			cFIDnPath= mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
			System.out.println("$$$ Valid cFIDnPath size ::"+cFIDnPath.size()+"::isDiskLevelDB::"+isDiskLevelDB);
			log4j.info("cFIDnPath size ::"+cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType+"::"+this.isDiskLevelDB);
		}
		// The Mongo wrapper is opened only under this condition. The same test guards each later
		// Mongo call and its Finalize.
		if(dbType == 1 || Backupdb_type == 2)
		{
			mongoDB = new MongoDBWrapper();
			mongoDB.Initialize();
		}
		// block_seek_pos is always processed. The two chunk-detail tables are added for every
		// plugin type except 12, 14, 16, 47 and 67.
		ArrayList<String> collSet = new ArrayList<String>();
		String collName = "block_seek_pos";
		collSet.add(collName);
		if(pluginType != 14 && pluginType != 12 && pluginType != 16 && pluginType != 47 && pluginType != 67)
		{
			collName = "full_backup_chunk_details";
			collSet.add(collName);
			collName = "backup_directories_chunk_details";
			collSet.add(collName);
		}
		System.out.println("collSetsize::"+collSet.size());
		// These two lists are read only by the summary loop after the tables, which pairs them by
		// index.
		ArrayList<String> deletedchunks = new ArrayList<String>();
		ArrayList<Double> deletedBlockArray = new ArrayList<Double>();
		log4j.info("<STAGE-3> Going to start processing Vacuum for all block related tables one by one :"+collSet.size()+":"+m_strSubLevelName);
		// Each table runs inside its own try block. An exception abandons that table, including
		// its remaining sub-levels, but the next table still runs.
		for(String cName:collSet)
		{
			try
			{
				if(dbType == 1 || Backupdb_type == 2)
				{
					mongoDB.SetDBandCollectionName(dbName,cName);    
				}

				ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
				// Sub-level names are loaded only for dbType 2 with a layout flag set, and only
				// for block_seek_pos. Every other case keeps the empty list.
				if((dbType == 2) && (isDiskLevelDB == 1 || DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1) && cName.compareTo("block_seek_pos") == 0)
				{
					if(m_strSubLevelName.length() > 0)
					{
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfVM(clientName,bckupName,m_strSubLevelName);
					}
					else
					{
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup(clientName,bckupName);
					}
				}
				
				System.out.println("dbType::"+dbType+"::isHostLevelDB::"+isHostLevelDB+"::isDiskLevelDB::"+this.isDiskLevelDB+"::DBShardingOnChunkFileAndData::"+this.DBShardingOnChunkFileAndData+"::cName::"+cName+"::m_strSubLevelName::"+m_strSubLevelName+"::bkpSubLevelNamessize::"+bkpSubLevelNames.size());
				long stm = System.currentTimeMillis();
				ArrayList <Integer> chunkFileList = new ArrayList <Integer>();
				int i = 0;
				// A do-while runs at least once. With names [a, b] it makes passes for a and then
				// b; with an empty list it makes one pass with an empty sub-level name.
				do{
					String subLevelName="";
					if(this.dbType == 1 || Backupdb_type == 2)
					{
						// On the Mongo path, the IDs come from the collection chosen at the top of
						// the table loop, and no sub-level applies.
						chunkFileList = mongoDB.GetDistinctDeletedCFIDs();
					}
					else
					{
						if((this.isDiskLevelDB == 1 || DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1) && bkpSubLevelNames.size()>0)
						{
							subLevelName = bkpSubLevelNames.get(i);
						}
						System.out.println("subLevelName"+subLevelName);
						mySQL.SetSubLevelName(subLevelName);
						boolean subLevelDBCon = true;
						// The connection is created with true for the sub-level database. Sharded
						// and host-level layouts also call it with false to open the shared one.
						mySQL.CreateShardDBConnection(subLevelDBCon);
						if(DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1)
						{
							boolean SharedDBCon =false;
							mySQL.CreateShardDBConnection(SharedDBCon);
						}
						chunkFileList = mySQL.GetDistinctDeletedCFIDs();
						System.out.println("chunkFileListsize::"+chunkFileList.size());
						if(DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1)
						{
	 				        // For sharded or host-level backups the valid chunk paths are per
	 				        // sub-level database, so they are reloaded on every pass. In the other
	 				        // cases, and with the blocks in MongoDB, they were loaded once before
	 				        // the tables' loop.
	 				        cFIDnPath= mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
	 				        log4j.info(" SubLevel DB Sharding, cFIDnPath size ::"+cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType);
						}	
					}	
			        System.out.println("subLevelName::"+subLevelName+" SubLevel DB Sharding, cFIDnPath size ::"+cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType);
					// An interrupted chunk is added back only if it is not already listed, appears
					// in the valid map, and has non-zero deleted and total block counts. For
					// example, cFID 7 with 3 of 10 blocks deleted is added; with 0 deleted it is
					// only logged. IDs missing from the map are dropped without a log line.
					Set<Integer> vacuumInterruptedChunks = mySQL.GetVacuumInterruptedCFIDs();
					for(Integer cFID : vacuumInterruptedChunks)
					{
						System.out.println("cFID::"+cFID);
						if( !chunkFileList.contains(cFID))
						{
							long delBlockCount = 0;
							long totBlockCount = 0;
							String chunkName = "";
							if(cFIDnPath.containsKey(cFID))
							{
								chunkName = cFIDnPath.get(cFID);
								delBlockCount = mySQL.GetDeletedBlockCount(chunkName,cFID);
								totBlockCount = mySQL.GetTotalBlockCount(chunkName,cFID);
								log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+" for vacuum interrupted cFID::"+cFID);

								if(delBlockCount != 0 && totBlockCount != 0)
								{
									chunkFileList.add(cFID);
									log4j.info("Vacuum Interrupted Chunk File has been added to Chunk List:cFID:"+cFID);
								}
								else
								{
									log4j.info("There are no entries for the chunk file in either BLOCK_SEEK_POS or MERGED_CHUNK_DETAILS, this chunk might belongs to another disk cFID:"+cFID);
								}
								System.out.println("Backupdb_type Mongooo Endddd=============:::"+Backupdb_type);
							}

						}	
						System.out.println("Backupdb_type Mysqllll=============:::"+Backupdb_type);
					}		
					long etm = System.currentTimeMillis();
					// The elapsed time is measured from stm, which is taken once per table before
					// the sub-level loop begins.
					grpQueryTime = grpQueryTime + (etm-stm);
					log4j.info("<STAGE-4> Started Processing the table Name  "+cName+" Chunk files to vacuum :: "+chunkFileList.size()+":Vacuum Allowable Chunks Size:"+cFIDnPath.size());
					System.out.println("Started Processing the table Name  "+cName+" Chunk files to vacuum :: "+chunkFileList.size()+":Vacuum Allowable Chunks Size:"+cFIDnPath.size());
					if(chunkFileList.size() > 0)
					{
						for(Integer cFID : chunkFileList)
						{
							log4j.info("cFID :"+cFID+" is having Deleted/InValid blocks");
							// Chunk IDs missing from the valid map are skipped here, and that skip
							// is logged.
							if(cFIDnPath.containsKey(cFID)) 
							{
								String chunkName = cFIDnPath.get(cFID);
								File file = new File(chunkName);
								File sameFileName = new File(chunkName);
								// Renaming the file onto its own path is the check the logs call
								// the file-handle check. When it fails, the chunk is skipped. For
								// S3 backup or object repositories, the rename is still attempted
								// but its result is ignored, because the file may exist only in
								// storage.
								if(file.renameTo(sameFileName) || s3Enabled == 1 || isObjectRepo)
								{
									String mongoIDs = dbName;
									// This per-chunk status is handed to VacuumChunk.Initialize,
									// after the reset below and the -1 override further down.
									int status = mySQL.GetVacuumStatus(cFID);
									// statuses 6 and 3 are reset to 0 before the chunk is vacuumed again
									if((status==6)||(status==3)) 
									{
										mySQL.UpdateStatus(cFID,0);
										status = 0;
									}
									System.out.println("cFID "+cFID+" is eligible for the vaccum:vacOccured:"+vacOccured);
									log4j.info("cFID "+cFID+" is eligible for the vaccum:vacOccured:"+vacOccured);
									// The flag becomes true at the first eligible chunk. It only
									// controls whether the session-end timing line is written.
									if(!vacOccured)
									{    
										vacOccured=true;
									}
									boolean downloadStatus = false;
									if(s3Enabled == 1 || isObjectRepo)
									{
										// A one-element array lets the download step replace the
										// name with the local path. For example, with upload cache
										// /up and download cache /down, /up/g/1.sgcf becomes
										// /down/g/1.sgcf.
										String [] chunkFileNameAsReference = new String[1];
										chunkFileNameAsReference[0] = chunkName;
										downloadStatus = this.DownloadDependantFilesForChunk(chunkFileNameAsReference,objStorageWrapperObj); 
										chunkName = chunkFileNameAsReference[0];
									}
									File chunkFile = new File(chunkName);
									// Status -1 marks a chunk whose blocks are all deleted. The
									// same value later tells the upload step to delete the storage
									// objects instead of uploading.
									boolean validBlocksExists = this.CheckForValidBlockExistence(chunkName,cFID);
									if(validBlocksExists  == false)
									{
										status = -1;
									}
									log4j.info("chunk file exist status:chunkName:"+chunkName+" : "+chunkFile.exists()+": cName::"+cName);
									// Vacuums only a file that exists locally and whose extension
									// matches the current table: .sgcf with block_seek_pos, .bdm
									// with backup_directories_chunk_details, .fbm with
									// full_backup_chunk_details. For example, an .fbm file met
									// during the block_seek_pos pass is logged as invalid.
									if(chunkFile.exists() && ((chunkName.contains(".sgcf") && cName.contains("block_seek_pos")) || (chunkName.contains(".bdm") && cName.contains("backup_directories_chunk_details")) || (chunkName.contains(".fbm") && cName.contains("full_backup_chunk_details"))))
									{
										log4j.info("chunk vacuum status :"+status+":before vacuum size of chunk file("+cFID+"):"+((int)chunkFile.length())+":mongoIDs:"+mongoIDs);
										// The one VacuumChunk is re-initialised for every chunk,
										// with a start offset of 0 and the file length as the end.
										chunkToVacuum.Initialize(0,(int)chunkFile.length(),cFID,chunkName,status, mongoIDs,subLevelName,DBShardingOnChunkFileAndData,isHostLevelDB);
										chunkToVacuum.SetIsObjectRepo(isObjectRepo);
										try
										{
											log4j.info("<STAGE-5> DoVacuum started for cFID :"+cFID);
											System.out.println("DoVacuum started for cFID"+cFID);
											// When a chunk fails, its flat file is closed and the
											// VacuumChunk is finalised. The loop then continues
											// with the next chunk.
											chunkToVacuum.DoVacuum(chunkFile);
										}
										catch(IllegalArgumentException e)
										{
											System.out.println("Vacuum for Chunk "+cFID+"Failed : IllegalArgumentException : due to ::"+e.getMessage());
											log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK "+cFID+" : IllegalArgumentException due to error :"+e.getMessage());
											chunkToVacuum.CloseFlatFile();
											chunkToVacuum.Finalize();
											e.printStackTrace();
										}
										catch(Exception e)
										{
											System.out.println("Vacuum for Chunk "+cFID+"Failed, due to error :: "+e.getMessage());
											log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK "+cFID+" : due to error :"+e.getMessage());
											chunkToVacuum.CloseFlatFile();
											chunkToVacuum.Finalize();
											e.printStackTrace();
										}
									}
									else
									{
										if(!chunkFile.exists())
										{
											log4j.info("<NOTE> The chunk File Does not Exist :"+chunkName);
											System.out.println("The chunk File Does not Exist :"+chunkName);
										}
										else
										{
											log4j.info("<NOTE> The chunk File is invalid :"+chunkName+"::"+cName);
											System.out.println("The chunk File is invalid :"+chunkName+"::"+cName);
										}
									}
									// Runs only when the last download attempted for this chunk
									// succeeded. If both files were already local, or neither was
									// found, nothing is uploaded or deleted.
									if(downloadStatus && (s3Enabled == 1 || isObjectRepo))
									{
										this.UploadAndDeleteDependantFilesForChunk(chunkName,objStorageWrapperObj,status);
									}
								}
								else
								{
									System.out.println("file handle is opened :"+chunkName);
									log4j.info("file handle check has been failed : "+chunkName);
								}
							}
							else
							{
								log4j.info("<NOTE> This chunk file id "+cFID+" is not present, may be CHUNK FILE is NOT FILLED UP,  so vaccum process got SKIPPED for this id  ");
								System.out.println("This chunk file id "+cFID+" is not present, may be CHUNK FILE is NOT FILLED UP,  so vaccum process got SKIPPED for this id  ");
							}
						}
					}
					else
					{
						log4j.info("<NOTE> Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
						System.out.println("Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
					}
					i++;
				} while(i < bkpSubLevelNames.size());
			}
			catch (Exception ex)
			{
				String error="Exception thrown while doing vacuum :error:"+ex.getMessage();
				log4j.error("<FAILURE> "+error);
				System.out.println(error);
				ex.printStackTrace();
			}
		}
		// finalize the base connection
		mySQL.Finalize();
		log4j.info("<STAGE-6>"+" Finished processing Vacuum for all block related tables :"+collSet.size());
		// Mongo is closed under the same condition it was opened, after MySQL has been closed.
		if(dbType == 1 || Backupdb_type == 2)
		{
			mongoDB.Finalize();
		}			
		System.out.println("deletedchunkssize::"+deletedchunks.size());
		if(deletedchunks.size() > 0)
		{
			try
			{
				int index = 0;
				// The index walks deletedBlockArray in step with deletedchunks. Any exception here
				// is only printed.
				for(String delfileName : deletedchunks)
				{
					log4j.info("<NOTE> Entirely Deleted chunk file name :"+delfileName+": Deleted block count :"+deletedBlockArray.get(index));
					index++;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// The value is the JVM's total heap, in MiB, after a GC request, using integer division:
		// for example, 268435456 bytes gives 256.
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		long allocatedMemory = (runtime.totalMemory()) / (1024 * 1024);
		long et = System.currentTimeMillis();
		if(vacOccured){
			// The timing figures are read from VacuumChunk's counters, which add up over every
			// chunk this run handled.
			log4j.info("SESSION END, SESSION ID ="+sessionID+" Total Time Taken =" +(et-st)+"ms"+",Mongo Query Time="+chunkToVacuum.queryTime+"ms"+",File Write Time ="+chunkToVacuum.writeTime+"ms"+",Mongo Bulk update Time ="+chunkToVacuum.updateTime+"ms"+",Mongo Delete Time ="+chunkToVacuum.delTime+"ms"+",Aggregate Grop Query time="+grpQueryTime+"ms"+",JVM Memory After Vacuum ="+allocatedMemory+"MB"+". Additional times Flat file creation :"+chunkToVacuum.updateTime+" : Read time :"+chunkToVacuum.readTime+": ProcessUniqueBlocks :"+chunkToVacuum.processUniqueBlocksTime+": Mysql update :"+chunkToVacuum.mySQLUpdateTime+": WriteAndFinalize :"+chunkToVacuum.writeAndFinalizeTime+": SeriAndDeseri :"+chunkToVacuum.serializeAndDeserializeTime+": MysqlQuery :"+chunkToVacuum.mySQLQueryTime+": vacumreadytime :"+chunkToVacuum.vacumreadytime+": flatupdatetime :"+chunkToVacuum.flatupdatetime+": mongodeltime :"+chunkToVacuum.mongodeltime+": total read count:"+chunkToVacuum.totalReadCount+": total read bytes:"+chunkToVacuum.totalReadBytes+": total write count:"+chunkToVacuum.totalWriteCount+": total written bytes:"+chunkToVacuum.totalWrittenBytes);
		}
		// Runs after MySQL and Mongo are closed. The early returns call it before returning, so
		// every path through the method finalises the VacuumChunk.
		chunkToVacuum.GlobalFinalize();
	}
	public void CheckFullBackupCount()
	{
	}
	/**
	 * Reads only the database name and the cluster name. Unlike the main parse, it takes
	 * ClusterName whether or not the cluster is enabled, and failures are only printed.
	 */
	public void ParseXmlForS3DbCheck()
	{
		try
		{
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);
			Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if(dbEle != null)
			{
				mySQLDBName = dbEle.getAttribute("DatabaseName");
			}
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if(dbEle != null)
			{
				clusterName = dbEle.getAttribute("ClusterName");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns false only when the deleted count is non-zero and equals the total. For example, 10
	 * of 10 gives false, meaning the whole chunk can go; 4 of 10 gives true, and so does 0
	 * deleted. MongoDB is queried only when dbType is 1; otherwise MySQL is asked.
	 */
	public boolean CheckForValidBlockExistence(String chunkName, Integer cFID)
	{
		long delBlockCount = 0;
		long totBlockCount = 0;
		if(dbType == 1)
		{
			delBlockCount = mongoDB.GetDeletedBlockCount(chunkName,cFID);
			totBlockCount = mongoDB.GetTotalBlockCount(chunkName,cFID);
		}
		else
		{
			delBlockCount = mySQL.GetDeletedBlockCount(chunkName,cFID);
			totBlockCount = mySQL.GetTotalBlockCount(chunkName,cFID);
		}
		log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+"::cFID::"+cFID);

		if(delBlockCount != 0)
		{
			if(delBlockCount == totBlockCount)
			{
				log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+" are equal for cFID:"+cFID+": so, can delete the entire chunk file");
				return false;
			}
			else
			{
				log4j.info("cFID:"+cFID+":Deleted block count "+delBlockCount+" and total block count "+totBlockCount);
			}
		}
		else
		{
			log4j.info("There are no deleted blocks present for cFID:"+cFID+": so proceeding for normal vacuum process");
		}
		return true;
	}
	/**
	 * The first repository path that prefixes the name wins. The key is the cluster name, or the
	 * grid ID, followed by the rest of the name. For example, path /data/repo and name
	 * /data/repo/g/1.sgcf with ID G1 give G1/g/1.sgcf. A name matching no path gives an empty
	 * string.
	 */
	public String GetS3ChunkFileName(String chunkName)
	{
		String s3LocalCache = "";
		String s3FileKey = "";
		int repoPathCount = repoPathList.size();
		System.out.println("VacuumThread.repoPathList.size() = "+repoPathCount);
		Iterator<String> iter = repoPathList.iterator();
		while(iter.hasNext())
		{
			s3LocalCache = iter.next();
			System.out.println("VacuumThread.repoPathList.get(iter)="+s3LocalCache);
			if(chunkName.startsWith(s3LocalCache))
			{
				if(isClusterEnabled == 1)
				{
					s3FileKey = this.clusterName;
				}
				else
				{
					s3FileKey = this.storeGridID;
				}
				s3FileKey = s3FileKey.concat(chunkName.substring(s3LocalCache.length(), chunkName.length()));
				break;
			}
		}
		return s3FileKey;
	}
	/**
	 * Cuts at the first .sgcf and appends .blkinfo, dropping anything after it. For example,
	 * a/1.sgcf gives a/1.blkinfo, and a name without .sgcf gives an empty string.
	 */
	public String GetBlockInfoFileNameFromChunkFileName(String chunkFileName)
	{
		String blockInfoFileName = "";
		int posOfSGCF = chunkFileName.indexOf(".sgcf");
		if(posOfSGCF != -1)
		{
			blockInfoFileName = chunkFileName.substring(0, posOfSGCF).concat(".blkinfo");
		}
		return blockInfoFileName;
		
	}
	/**
	 * Handles the block-info file first and the chunk file second. A file already present locally
	 * is not downloaded; otherwise its existence in storage is checked before downloading. The
	 * chunk reference becomes the local path whenever the chunk file is local or was downloaded.
	 * The returned flag reflects only the last download actually attempted.
	 */
	public boolean DownloadDependantFilesForChunk(String[] chunkNameAsReference,ObjectStorageWrapper wrapperObj)
	{
		boolean downloadStatus = false;
		for(int iter = 0; iter < NO_OF_DEPENDENT_FILE_FOR_CHUNK; iter++)
		{
			String chunkNameToDownload = "";
			if(iter == BLOCK_INFO_FILE)
			{
				chunkNameToDownload = this.GetBlockInfoFileNameFromChunkFileName(chunkNameAsReference[0]);
			}
			else if( iter == CHUNK_FILE)
			{
				chunkNameToDownload = chunkNameAsReference[0];
			}
			// Sets s3ChunkName and s3DownloadPath, which the rest of this pass reads. The
			// chunk-file pass runs last, so these fields keep its values afterwards.
			S3ChunkFileNameConstruction(chunkNameToDownload);
			File downloadfile = new File(this.s3DownloadPath);
			log4j.info("s3DownloadPath:"+s3DownloadPath+":is chunk file exists in local Upload cache"+downloadfile.exists());
			ObjectStorageWrapper.ErrorDetails[] errDetails = new ObjectStorageWrapper.ErrorDetails[1];
			// ErrorDetails is an inner class, so it needs the wrapper instance. The array lets the
			// download call fill in the error details.
			errDetails[0] = wrapperObj.new ErrorDetails();
			if(downloadfile.exists() == false)
			{
				//download the chunk file from S3
				System.out.println("RepoType::"+wrapperObj.m_repoType);
				boolean fileExists = wrapperObj.IsFileExistsInObjectStorage(s3ChunkName, errDetails[0]);
				if(fileExists == true)
				{
					log4j.info("s3ChunkName::"+s3ChunkName+"::is available in ObjectStorage..So going to download the file");
					
					downloadStatus = wrapperObj.DownloadFileToObjStorage(s3DownloadPath, s3ChunkName,errDetails);
					log4j.info("ObjectStorage download status:"+downloadStatus);
					if(downloadStatus == false)
					{
						log4j.error("Chunk file download failed from ObjectStorage:"+s3ChunkName);
						log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);
					}
					else if(iter == CHUNK_FILE)
					{
						// The chunk path is switched only after a successful download. A failed
						// download leaves the caller's name as it was.
						chunkNameAsReference[0] = s3DownloadPath;
					}
				}
				else
				{
					log4j.error("Chunk file doesnot exist in S3:"+s3ChunkName);
					log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);
				}
			}
			else
			{
				if(iter == CHUNK_FILE)
				{
					chunkNameAsReference[0] = s3DownloadPath;
				}
			}
		}
		return downloadStatus;
	}


	/**
	 * For S3 backup, the key is the name minus the upload-cache prefix and one separator. For
	 * example, cache "/up" and "/up/g/1.sgcf" give "g/1.sgcf", which downloads to downloadCache +
	 * "/g/1.sgcf", or to the original name if there is no download cache. For a name outside the
	 * upload cache, and for an object repository, the key comes from repoPathList and the file
	 * stays at its own path.
	 */
	public void S3ChunkFileNameConstruction(String chunkFileName)
	{
		if(s3Enabled == 1 && chunkFileName.startsWith(this.uploadCache))
		{
			log4j.info("the chunkName starts with upload cache::true");
			s3ChunkName = chunkFileName.substring(this.uploadCache.length()+1);
			if(s3ChunkName.startsWith("/"))
			{
				s3ChunkName = s3ChunkName.substring(1);
			}
			if(downloadCache.length() > 0)
			{
				s3DownloadPath = this.downloadCache+"/"+s3ChunkName;
			}
			else
			{
				s3DownloadPath = chunkFileName;
			}
		}
		else
		{
			log4j.info("the chunkName not starts with upload cache.. So matching with repoPathList");
			s3ChunkName = GetS3ChunkFileName(chunkFileName);
			log4j.info("the s3chunkName::"+s3ChunkName);
			s3DownloadPath = chunkFileName;
		}
	}
	/**
	 * Handles the block-info file and then the chunk file. With status -1, both storage objects
	 * are deleted and the local files are left in place. Otherwise each file is uploaded, and its
	 * local copy is deleted only after its own upload succeeds. Both keys come from s3ChunkName as
	 * left by the last download.
	 */
	public void UploadAndDeleteDependantFilesForChunk(String chunkName,ObjectStorageWrapper wrapperObj, int status)
	{
		for(int iterate = 0 ; iterate < NO_OF_DEPENDENT_FILE_FOR_CHUNK; iterate++)
		{
			String chunkNameToUpload = "";
			String s3ChunkNameToUpload = "";
			if(iterate == BLOCK_INFO_FILE)
			{
				chunkNameToUpload = this.GetBlockInfoFileNameFromChunkFileName(chunkName);
				// The block-info key is derived from the chunk key: for example, g/1.sgcf gives
				// g/1.blkinfo.
				s3ChunkNameToUpload = this.GetBlockInfoFileNameFromChunkFileName(s3ChunkName);
			}
			else if(iterate == CHUNK_FILE)
			{
				chunkNameToUpload = chunkName;
				s3ChunkNameToUpload = s3ChunkName;
			}
			
			File chunkFileToUpload = new File(chunkNameToUpload);
			ObjectStorageWrapper.ErrorDetails[] errDetails = new ObjectStorageWrapper.ErrorDetails[1];
			errDetails[0] = wrapperObj.new ErrorDetails();
			if(status == -1)
			{
				boolean ret = wrapperObj.DeleteObjectAndReturnStatus(s3ChunkNameToUpload,errDetails[0]);
				if(ret)
				{
					log4j.info("Chunk file :"+s3ChunkNameToUpload+" sucessfully deleted from ObjectStorage");
					System.out.println("Chunk file :"+s3ChunkNameToUpload+" sucessfully deleted from ObjectStorage");
				}
				else
				{
					log4j.info("Chunk file :"+s3ChunkNameToUpload+"Failed in deleted from objectStorage");
					log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);				System.out.println("Chunk file :"+s3ChunkNameToUpload+"Failed in deleted from objectStorage");
				}
			}
			else
			{
				boolean ret = wrapperObj.UploadFileToObjStorage(chunkNameToUpload, s3ChunkNameToUpload,errDetails);
				if(ret)
				{
					//Need to delete the local chunk file
					boolean delstatus = chunkFileToUpload.delete();
					// The result of the delete is only logged, and a failure does not stop the
					// next file.
					log4j.info("chunkName :"+chunkNameToUpload+" sucessfully uploaded to ObjectStorage :"+delstatus+":chunkFile.exists():"+chunkFileToUpload.exists());
					System.out.println("chunkName :"+chunkNameToUpload+" sucessfully uploaded to ObjectStorage :"+delstatus+":chunkFile.exists():"+chunkFileToUpload.exists());
				}
				else
				{
					log4j.info("chunkName :"+chunkNameToUpload+" Failed in uploading to ObjectStorage");
					System.out.println("chunkName :"+chunkNameToUpload+" Failed in uploading to ObjectStorage");
					log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);
				}
			}
		}
	}

}
