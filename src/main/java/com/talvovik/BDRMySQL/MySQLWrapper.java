/*
 * Wraps every SQL statement of the back end in small methods that bind parameters, run the query
 * and turn rows into plain Java values. All statements go through Prepare and then QueryRows or
 * Update; QueryLong, QueryString and QueryStrings reduce QueryRows to one value or one column.
 * Initialize must run first. The repository, upload-queue, notification and session methods use
 * m_con, the chunk_files methods m_chunkCon and the block methods m_blockCon. For chunk or block
 * work on a shard, SetBlockDBName or GetDBNameForBlock, then SetSubLevelName, then
 * CreateShardDBConnection must come first; Finalize closes all three connections.
 */
package com.talvovik.BDRMySQL;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Database access of the back end, over JDBC to MariaDB / MySQL on localhost and DBPort. The tables
 * are those of src/main/resources/schema.sql. m_con is the database that Initialize opens; the block
 * tables are read through m_blockCon and the chunk_files table through m_chunkCon, both m_con until
 * CreateShardDBConnection points them at a block or sub-level database. A failed query is logged and
 * gives the method's empty answer.
 */
public class MySQLWrapper
{
	public static int DBPort = 32010;
	Logger m_log4j = null;
	/**
	 * Used by GETSessionID and GetVacuumInterruptedCFIDs; 0 until SetRepoID.
	 */
	int m_repoID = 0;
	String m_dbName = "";
	String m_userName = "";
	String m_password = "";
	/**
	 * Empty until SetBlockDBName or a non-null GetDBNameForBlock; CreateShardDBConnection builds
	 * its database name from it.
	 */
	String m_blockDBName = "";
	String m_subLevelName = "";
	Connection m_con = null;
	/**
	 * May be the same object as m_con or a separate shard connection; CloseShardConnection uses
	 * that identity to decide whether to close it.
	 */
	Connection m_blockCon = null;
	Connection m_chunkCon = null;

	public class UploadDetails
	{
		public int ID;
		public String localFileName = "";
		public String s3FileKey = "";
		public int uploadType;
		public int keepLocal;
		public int sgGroupID;
	}

	/**
	 * A new object means no proxy.
	 */
	public class PartnerProxyDetails
	{
		public boolean m_isProxyAvailable = false;
		public int m_proxyConfigID = 0;
		public String m_proxyName = "";
		public int m_proxyPort = 0;
		public int m_proxyType = 0;
		public String m_proxyUserName = "";
		public String m_proxyPassword = "";
		public boolean m_isProxyUpdated = false;
	}

	/**
	 * Azure reads accessKey as the account name and secretKey as the account key; Google Cloud reads
	 * accessKey as the path of the service-account JSON file.
	 */
	public class CloudCredentials
	{
		public String accessKey = "";
		public String secretKey = "";
		public String bucketName = "";
		public String endPoint = "";
		public String region = "";
		public boolean useSSL = false;
	}

	public void SetLoggerObject(Logger log4j)
	{
		m_log4j = log4j;
	}//End of SetLoggerObject()

	public void SetRepoID(int repoID)
	{
		m_repoID = repoID;
	}//End of SetRepoID()

	/**
	 * An empty dbName opens the database that conf/SGConfiguration.conf names in its Database
	 * element; user and password always come from that element. minDelPer is the vacuum's own.
	 */
	public void Initialize(String dbName, int minDelPer)
	{
		// Kept so CheckAndUpdateConnection can reconnect to the same database.
		m_dbName = dbName;
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// With external entities off, the parser does not fetch files or URLs that the
			// configuration's entities might reference.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File("conf/SGConfiguration.conf"));
			// Only the first Database element counts; without one the user name and password stay
			// empty and an empty dbName stays empty.
			Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if(dbEle != null)
			{
				if(m_dbName == null || m_dbName.isEmpty())
					m_dbName = dbEle.getAttribute("DatabaseName");
				m_userName = dbEle.getAttribute("User");
				m_password = dbEle.getAttribute("Password");
			}
			// Any failure above, in parsing or connecting, leaves m_con null and is only logged.
			m_con = Connect(m_dbName);
		}
		catch(Exception e)
		{
			LogError("Initialize", e);
		}
		// Set after the try so the block and chunk connections follow m_con even when Initialize
		// failed, in which case all three are null.
		m_blockCon = m_con;
		m_chunkCon = m_con;
	}//End of Initialize()

	Connection Connect(String dbName) throws SQLException
	{
		// Uses the user and password read by Initialize; each call opens a new connection that the
		// caller must close.
		return DriverManager.getConnection("jdbc:mariadb://localhost:" + DBPort + "/" + dbName, m_userName, m_password);
	}//End of Connect()

	/**
	 * Reconnects when the connection has dropped; the block and chunk connections that were the
	 * same connection follow it.
	 */
	public void CheckAndUpdateConnection()
	{
		try
		{
			// isValid waits up to 5 seconds for an answer; a live connection returns at once
			// without reconnecting.
			if(m_con != null && m_con.isValid(5))
				return;
			Connection oldCon = m_con;
			m_con = Connect(m_dbName);
			// Compared by identity: a shard connection opened by CreateShardDBConnection keeps
			// pointing at its own database.
			if(m_blockCon == oldCon)
				m_blockCon = m_con;
			if(m_chunkCon == oldCon)
				m_chunkCon = m_con;
		}
		catch(SQLException e)
		{
			LogError("CheckAndUpdateConnection", e);
		}
	}//End of CheckAndUpdateConnection()

	public void Finalize()
	{
		// Shard connections close first; CloseShardConnection skips any that is m_con, so m_con is
		// closed only once, below.
		CloseShardConnection(m_blockCon);
		CloseShardConnection(m_chunkCon);
		try
		{
			if(m_con != null)
				m_con.close();
		}
		catch(SQLException e)
		{
			LogError("Finalize", e);
		}
		m_con = null;
		m_blockCon = null;
		m_chunkCon = null;
	}//End of Finalize()

	/**
	 * Closes a connection that CreateShardDBConnection opened.
	 */
	void CloseShardConnection(Connection con)
	{
		// A null connection or the main connection is not closed here; Finalize closes m_con
		// itself.
		if(con == null || con == m_con)
			return;
		try
		{
			con.close();
		}
		catch(SQLException e)
		{
			LogError("CloseShardConnection", e);
		}
	}//End of CloseShardConnection()

	void LogError(String what, Exception e)
	{
		// Always printed to standard output, and also logged once SetLoggerObject has given a
		// logger.
		System.out.println("MySQLWrapper error in " + what + "::" + e.getMessage());
		if(m_log4j != null)
			m_log4j.error("MySQLWrapper error in " + what + "::" + e.getMessage());
	}//End of LogError()

	PreparedStatement Prepare(Connection con, String query, Object... values) throws SQLException
	{
		// The caller owns the statement and closes it, as the try-with-resources blocks of
		// QueryRows and Update do.
		PreparedStatement stmt = con.prepareStatement(query);
		for(int iter = 0; iter < values.length; iter++)
			stmt.setObject(iter + 1, values[iter]);
		return stmt;
	}//End of Prepare()

	/**
	 * Every row of the query as an array of its columns.
	 */
	ArrayList<Object[]> QueryRows(Connection con, String query, Object... values)
	{
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Both resources close in reverse order when the block ends, also on an exception.
		try(PreparedStatement stmt = Prepare(con, query, values); ResultSet rSet = stmt.executeQuery())
		{
			int colCount = rSet.getMetaData().getColumnCount();
			while(rSet.next())
			{
				Object[] row = new Object[colCount];
				for(int col = 0; col < colCount; col++)
					row[col] = rSet.getObject(col + 1);
				rows.add(row);
			}
		}
		catch(Exception e)
		{
			// The query text serves as the log label. Rows read before a failure stay in the
			// result, so an error mid-read gives a partial list rather than an empty one.
			LogError(query, e);
		}
		return rows;
	}//End of QueryRows()

	/**
	 * The first column of the first row, or defaultVal when there is none.
	 */
	long QueryLong(Connection con, long defaultVal, String query, Object... values)
	{
		ArrayList<Object[]> rows = QueryRows(con, query, values);
		// A SQL NULL in the first column also counts as no answer, e.g. MAX over no rows gives
		// defaultVal.
		if(rows.isEmpty() || rows.get(0)[0] == null)
			return defaultVal;
		return ((Number) rows.get(0)[0]).longValue();
	}//End of QueryLong()

	String QueryString(Connection con, String query, Object... values)
	{
		ArrayList<Object[]> rows = QueryRows(con, query, values);
		if(rows.isEmpty() || rows.get(0)[0] == null)
			return null;
		return rows.get(0)[0].toString();
	}//End of QueryString()

	ArrayList<String> QueryStrings(Connection con, String query, Object... values)
	{
		ArrayList<String> names = new ArrayList<String>();
		for(Object[] row : QueryRows(con, query, values))
			names.add(row[0].toString());
		return names;
	}//End of QueryStrings()

	/**
	 * Rows changed, or -1 when the statement failed.
	 */
	int Update(Connection con, String query, Object... values)
	{
		try(PreparedStatement stmt = Prepare(con, query, values))
		{
			// Gives 0 when nothing matched, which callers tell apart from -1 for failure.
			return stmt.executeUpdate();
		}
		catch(Exception e)
		{
			LogError(query, e);
		}
		return -1;
	}//End of Update()

	static int ToInt(Object value)
	{
		// Works for any numeric JDBC type (Integer, Long, BigDecimal); the value must be a
		// non-null Number.
		return ((Number) value).intValue();
	}//End of ToInt()

	/**
	 * Puts the rows that GetDetailsFromCloudFileMaster marked in progress back to pending.
	 */
	public int ResetUploadStatusOfCloudUploadFileMaster()
	{
		return Update(m_con, "UPDATE cloud_upload_file_master SET upload_status = 0 WHERE upload_status = 1");
	}//End of ResetUploadStatusOfCloudUploadFileMaster()

	/**
	 * Global repo ID and repository type of every object-storage repository (types 11 to 15).
	 */
	public Map<Integer,Integer> GetGlobalRepoIDAssociatedWithS3Accounts()
	{
		Map<Integer,Integer> repoMap = new HashMap<Integer,Integer>();
		// A global repo ID that appears in several rows keeps the type of the last row read.
		for(Object[] row : QueryRows(m_con, "SELECT global_repo_id, repo_type FROM repository WHERE repo_type BETWEEN 11 AND 15"))
			repoMap.put(ToInt(row[0]), ToInt(row[1]));
		return repoMap;
	}//End of GetGlobalRepoIDAssociatedWithS3Accounts()

	public int GetClusterID(String clusterName)
	{
		// The -1 default also covers a failed query.
		return (int) QueryLong(m_con, -1, "SELECT cluster_id FROM cluster_details WHERE cluster_name = ?", clusterName);
	}//End of GetClusterID()

	public int GetSubDomainID(int clusterID, String serverID)
	{
		return (int) QueryLong(m_con, -1, "SELECT sub_domain_id FROM cluster_servers WHERE cluster_id = ? AND server_id = ?", clusterID, serverID);
	}//End of GetSubDomainID()

	/**
	 * The repo's pending rows with an ID above idVal, in ID order. Each is marked in progress, so the
	 * next poll does not queue it twice; ResetUploadStatusOfCloudUploadFileMaster undoes that.
	 */
	public ArrayDeque<UploadDetails> GetDetailsFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int idVal)
	{
		String query = "SELECT id, local_file_name, s3_file_key, upload_type, keep_local, sg_group_id FROM cloud_upload_file_master"
				+ " WHERE global_repo_id = ? AND upload_status = 0 AND id > ?";
		ArrayList<Object[]> rows = null;
		// With clustering on, two more parameters follow the base two, in placeholder order:
		// globalRepoID, idVal, clusterID, subDomainID.
		if(isClusterEnabled == 1)
			rows = QueryRows(m_con, query + " AND cluster_id = ? AND sub_domain_id = ? ORDER BY id", globalRepoID, idVal, clusterID, subDomainID);
		else
			rows = QueryRows(m_con, query + " ORDER BY id", globalRepoID, idVal);
		ArrayDeque<UploadDetails> uploadDetailsQueue = new ArrayDeque<UploadDetails>();
		for(Object[] row : rows)
		{
			UploadDetails uploadDetails = new UploadDetails();
			uploadDetails.ID = ToInt(row[0]);
			uploadDetails.localFileName = (String) row[1];
			uploadDetails.s3FileKey = (String) row[2];
			uploadDetails.uploadType = ToInt(row[3]);
			uploadDetails.keepLocal = ToInt(row[4]);
			uploadDetails.sgGroupID = ToInt(row[5]);
			// Rows are marked one by one with one UPDATE each while the results are walked; e.g.
			// with idVal 40 and pending IDs 41 and 45, both are queued and both set to 1.
			Update(m_con, "UPDATE cloud_upload_file_master SET upload_status = 1 WHERE id = ?", uploadDetails.ID);
			uploadDetailsQueue.add(uploadDetails);
		}
		return uploadDetailsQueue;
	}//End of GetDetailsFromCloudFileMaster()

	/**
	 * Returns 0 when the file's row was removed, -1 otherwise.
	 */
	public int DeleteFromCloudFileMaster(String localFileName)
	{
		// Several rows with the same file name are all removed and still give 0; no match and a
		// failed delete both give -1.
		return Update(m_con, "DELETE FROM cloud_upload_file_master WHERE local_file_name = ?", localFileName) > 0 ? 0 : -1;
	}//End of DeleteFromCloudFileMaster()

	public int GetBackupRepositoryType(int globalRepoID)
	{
		return (int) QueryLong(m_con, -1, "SELECT repo_type FROM repository WHERE global_repo_id = ? LIMIT 1", globalRepoID);
	}//End of GetBackupRepositoryType()

	public CloudCredentials GetCloudCredentials(int globalRepoID)
	{
		CloudCredentials cloudCred = new CloudCredentials();
		// An unknown repository leaves the defaults: empty strings and useSSL false.
		ArrayList<Object[]> rows = QueryRows(m_con, "SELECT access_key, secret_key, bucket_name, end_point, region, use_ssl FROM repository WHERE global_repo_id = ? LIMIT 1", globalRepoID);
		if(!rows.isEmpty())
		{
			Object[] row = rows.get(0);
			cloudCred.accessKey = (String) row[0];
			cloudCred.secretKey = (String) row[1];
			cloudCred.bucketName = (String) row[2];
			cloudCred.endPoint = (String) row[3];
			cloudCred.region = (String) row[4];
			cloudCred.useSSL = ToInt(row[5]) == 1;
		}
		return cloudCred;
	}//End of GetCloudCredentials()

	public PartnerProxyDetails GetPartnerProxyDetails()
	{
		PartnerProxyDetails proxyDetails = new PartnerProxyDetails();
		// Only the row with the lowest proxy_config_id is read; no row leaves m_isProxyAvailable
		// false.
		ArrayList<Object[]> rows = QueryRows(m_con, "SELECT is_proxy_available, proxy_config_id, proxy_name, proxy_port, proxy_type, proxy_user_name, proxy_password, is_proxy_updated"
				+ " FROM partner_proxy ORDER BY proxy_config_id LIMIT 1");
		if(!rows.isEmpty())
		{
			Object[] row = rows.get(0);
			proxyDetails.m_isProxyAvailable = ToInt(row[0]) == 1;
			proxyDetails.m_proxyConfigID = ToInt(row[1]);
			proxyDetails.m_proxyName = (String) row[2];
			proxyDetails.m_proxyPort = ToInt(row[3]);
			proxyDetails.m_proxyType = ToInt(row[4]);
			proxyDetails.m_proxyUserName = (String) row[5];
			proxyDetails.m_proxyPassword = (String) row[6];
			proxyDetails.m_isProxyUpdated = ToInt(row[7]) == 1;
		}
		return proxyDetails;
	}//End of GetPartnerProxyDetails()

	public String GetObjectRepositoryName(int globalRepoID)
	{
		// Null when the repository is unknown or the query failed.
		return QueryString(m_con, "SELECT repo_name FROM repository WHERE global_repo_id = ? LIMIT 1", globalRepoID);
	}//End of GetObjectRepositoryName()

	/**
	 * Sets isRead[0] from the entry when there is one.
	 */
	public boolean IsEntryExistsinMenuNotifications(int sgGroupID, int errorCode, String content, int[] isRead)
	{
		ArrayList<Object[]> rows = QueryRows(m_con, "SELECT is_read FROM menu_notifications WHERE sg_group_id = ? AND error_code = ? AND content = ?", sgGroupID, errorCode, content);
		if(rows.isEmpty())
			return false;
		// isRead must have at least one element; only the first matching row is read.
		isRead[0] = ToInt(rows.get(0)[0]);
		return true;
	}//End of IsEntryExistsinMenuNotifications()

	public int DeleteFromMenuNotifications(int sgGroupID, int errorCode, String content, int isRead)
	{
		// Gives 1 when at least one row was removed, 0 when none matched or the delete failed.
		return Update(m_con, "DELETE FROM menu_notifications WHERE sg_group_id = ? AND error_code = ? AND content = ? AND is_read = ?",
				sgGroupID, errorCode, content, isRead) > 0 ? 1 : 0;
	}//End of DeleteFromMenuNotifications()

	public int InsertIntoMenuNotifications(int sgGroupID, int errorCode, String content, int isRead, int notificationType)
	{
		// Only an insert of exactly one row counts as success.
		return Update(m_con, "INSERT INTO menu_notifications (sg_group_id, error_code, content, is_read, notification_type) VALUES (?, ?, ?, ?, ?)",
				sgGroupID, errorCode, content, isRead, notificationType) == 1 ? 1 : 0;
	}//End of InsertIntoMenuNotifications()

	public int GetGlobalRepoIDFromRepoID(int repoID)
	{
		return (int) QueryLong(m_con, -1, "SELECT global_repo_id FROM repository WHERE repo_id = ?", repoID);
	}//End of GetGlobalRepoIDFromRepoID()

	/**
	 * The local root folder of every repository.
	 */
	public ArrayList<String> GetConfiguredStorageRepoPaths()
	{
		return QueryStrings(m_con, "SELECT repo_path FROM repository WHERE repo_path <> ''");
	}//End of GetConfiguredStorageRepoPaths()

	/**
	 * Starts a vacuum session of the repo set by SetRepoID and returns its ID.
	 */
	public int GETSessionID()
	{
		// The insert's result is not checked. LAST_INSERT_ID is kept per connection, so it must
		// run on the same m_con as the insert to read the new session's ID.
		Update(m_con, "INSERT INTO vacuum_session (repo_id) VALUES (?)", m_repoID);
		return (int) QueryLong(m_con, -1, "SELECT LAST_INSERT_ID()");
	}//End of GETSessionID()

	/**
	 * The group of the repo's first backup by name, as GetBackupAndClientNameUsingRepoID orders them;
	 * 0 when there is none.
	 */
	public int GetBackupGroupID(int repoID)
	{
		return (int) QueryLong(m_con, 0, "SELECT backup_group_id FROM backup_group WHERE repo_id = ? ORDER BY backup_name LIMIT 1", repoID);
	}//End of GetBackupGroupID()

	/**
	 * Null when the group has none. The name is kept: CreateShardDBConnection opens that database.
	 */
	public String GetDBNameForBlock(int backupGroupID)
	{
		String blockDBName = QueryString(m_con, "SELECT block_db_name FROM backup_group WHERE backup_group_id = ?", backupGroupID);
		// A missing name leaves the earlier m_blockDBName in place, so a later
		// CreateShardDBConnection still opens the previous block database.
		if(blockDBName != null)
			m_blockDBName = blockDBName;
		return blockDBName;
	}//End of GetDBNameForBlock()

	public void SetBlockDBName(String blockDBName)
	{
		m_blockDBName = blockDBName;
	}//End of SetBlockDBName()

	public int GetReplicationEnabledStatus(int repoID)
	{
		return (int) QueryLong(m_con, 0, "SELECT replication_enabled FROM repository WHERE repo_id = ?", repoID);
	}//End of GetReplicationEnabledStatus()

	public int GetPluginID(int backupGroupID)
	{
		return (int) QueryLong(m_con, -1, "SELECT plugin_id FROM backup_group WHERE backup_group_id = ?", backupGroupID);
	}//End of GetPluginID()

	public int GetBackupType(int backupGroupID)
	{
		return (int) QueryLong(m_con, -1, "SELECT backup_type FROM backup_group WHERE backup_group_id = ?", backupGroupID);
	}//End of GetBackupType()

	public int GetDiskLevelDBStorageStatus(int repoID)
	{
		return (int) QueryLong(m_con, 0, "SELECT disk_level_db FROM repository WHERE repo_id = ?", repoID);
	}//End of GetDiskLevelDBStorageStatus()

	/**
	 * Backup name to client name, for every backup in the repo.
	 */
	public TreeMap<String,String> GetBackupAndClientNameUsingRepoID(int repoID)
	{
		TreeMap<String,String> backupClientMap = new TreeMap<String,String>();
		// For duplicate backup names the last client read is kept; the TreeMap orders keys by
		// String comparison.
		for(Object[] row : QueryRows(m_con, "SELECT backup_name, client_name FROM backup_group WHERE repo_id = ?", repoID))
			backupClientMap.put((String) row[0], (String) row[1]);
		return backupClientMap;
	}//End of GetBackupAndClientNameUsingRepoID()

	/**
	 * 2 when the backup's block index is in MongoDB.
	 */
	public int GetCloudConnection(String backupName, String clientName)
	{
		// 1 is also the answer when no row matches or the query fails.
		return (int) QueryLong(m_con, 1, "SELECT cloud_connection FROM backup_group WHERE backup_name = ? AND client_name = ?", backupName, clientName);
	}//End of GetCloudConnection()

	/**
	 * Whether the repository is set for vacuum.
	 */
	public boolean GetVacuumStatus(int repoID)
	{
		// Only the value 1 counts as set; a missing row or a failed query gives false.
		return QueryLong(m_con, 0, "SELECT vacuum_status FROM repository WHERE repo_id = ?", repoID) == 1;
	}//End of GetVacuumStatus()

	/**
	 * The chunk file's vacuum status (1 while a vacuum of it is under way).
	 */
	public int GetVacuumStatus(Integer cFID)
	{
		// This overload takes an Integer and reads m_chunkCon, while the other takes an int repo
		// ID and reads m_con: a call with an int picks the repository form, a boxed Integer this
		// one.
		return (int) QueryLong(m_chunkCon, 0, "SELECT vacuum_status FROM chunk_files WHERE cfid = ?", cFID);
	}//End of GetVacuumStatus()

	public void UpdateStatus(Integer cFID, int status)
	{
		// Runs on m_chunkCon, so after CreateShardDBConnection(false) it updates the shard's
		// chunk_files; the result is not checked.
		Update(m_chunkCon, "UPDATE chunk_files SET vacuum_status = ? WHERE cfid = ?", status, cFID);
	}//End of UpdateStatus()

	/**
	 * Chunk files of the repo set by SetRepoID whose vacuum stopped half way.
	 */
	public Set<Integer> GetVacuumInterruptedCFIDs()
	{
		Set<Integer> cFIDs = new HashSet<Integer>();
		// Reads the chunk_files of whatever database m_chunkCon points at.
		for(Object[] row : QueryRows(m_chunkCon, "SELECT cfid FROM chunk_files WHERE repo_id = ? AND vacuum_status = 1", m_repoID))
			cFIDs.add(ToInt(row[0]));
		return cFIDs;
	}//End of GetVacuumInterruptedCFIDs()

	/**
	 * Chunk files that may be vacuumed: filled up and, with replication on, replicated.
	 */
	public Map<Integer,String> getValidCFIDsAndPath(int repoID, int replEnabledStatus)
	{
		String query = "SELECT cfid, chunk_path FROM chunk_files WHERE repo_id = ? AND is_filled = 1";
		if(replEnabledStatus == 1)
			query = query + " AND is_replicated = 1";
		Map<Integer,String> cFIDAndPath = new HashMap<Integer,String>();
		for(Object[] row : QueryRows(m_chunkCon, query, repoID))
			cFIDAndPath.put(ToInt(row[0]), (String) row[1]);
		return cFIDAndPath;
	}//End of getValidCFIDsAndPath()

	/**
	 * The sub-levels (such as disks) of one item (such as a VM) of the backup.
	 */
	public ArrayList<String> GetSubLevelNamesOfVM(String clientName, String backupName, String subLevelName)
	{
		return QueryStrings(m_con, "SELECT sub_level_name FROM sub_levels WHERE client_name = ? AND backup_name = ? AND parent_name = ? ORDER BY sub_level_name",
				clientName, backupName, subLevelName);
	}//End of GetSubLevelNamesOfVM()

	public ArrayList<String> GetSubLevelNamesOfBackup(String clientName, String backupName)
	{
		return QueryStrings(m_con, "SELECT sub_level_name FROM sub_levels WHERE client_name = ? AND backup_name = ? ORDER BY sub_level_name", clientName, backupName);
	}//End of GetSubLevelNamesOfBackup()

	public void SetSubLevelName(String subLevelName)
	{
		m_subLevelName = subLevelName;
	}//End of SetSubLevelName()

	/**
	 * Opens the block database, or <block database>_<sub-level name> when a sub-level name is set:
	 * for the block tables when subLevelDBCon is true, for the chunk_files table otherwise.
	 */
	public void CreateShardDBConnection(boolean subLevelDBCon)
	{
		String dbName = m_blockDBName;
		// E.g. block database blk and sub-level disk1 give blk_disk1; a null or empty sub-level
		// uses the block database alone.
		if(m_subLevelName != null && !m_subLevelName.isEmpty())
			dbName = m_blockDBName + "_" + m_subLevelName;
		try
		{
			// The new connection is opened before the old one is closed, so a failed connect
			// leaves the previous connection in use.
			Connection con = Connect(dbName);
			if(subLevelDBCon)
			{
				CloseShardConnection(m_blockCon);
				m_blockCon = con;
			}
			else
			{
				CloseShardConnection(m_chunkCon);
				m_chunkCon = con;
			}
		}
		catch(SQLException e)
		{
			LogError("CreateShardDBConnection " + dbName, e);
		}
	}//End of CreateShardDBConnection()

	/**
	 * The block table of a chunk file, by its extension: .bdm, .fbm, else .sgcf's block_seek_pos.
	 */
	public static String GetBlockTableName(String chunkName)
	{
		// Tested with contains, not endsWith, and .bdm first, so a name holding both extensions
		// maps to backup_directories_chunk_details. Only these three fixed names come back, which
		// is what the callers splice into their SQL.
		if(chunkName.contains(".bdm"))
			return "backup_directories_chunk_details";
		if(chunkName.contains(".fbm"))
			return "full_backup_chunk_details";
		return "block_seek_pos";
	}//End of GetBlockTableName()

	/**
	 * Chunk files that have deleted blocks, in any of the three block tables.
	 */
	public ArrayList<Integer> GetDistinctDeletedCFIDs()
	{
		ArrayList<Integer> cFIDs = new ArrayList<Integer>();
		// UNION drops duplicates, so a chunk with deleted blocks in several tables appears once.
		for(Object[] row : QueryRows(m_blockCon, "SELECT cfid FROM block_seek_pos WHERE is_deleted = 1 UNION SELECT cfid FROM backup_directories_chunk_details WHERE is_deleted = 1"
				+ " UNION SELECT cfid FROM full_backup_chunk_details WHERE is_deleted = 1"))
			cFIDs.add(ToInt(row[0]));
		return cFIDs;
	}//End of GetDistinctDeletedCFIDs()

	public long GetDeletedBlockCount(String chunkName, Integer cFID)
	{
		return QueryLong(m_blockCon, 0, "SELECT COUNT(*) FROM " + GetBlockTableName(chunkName) + " WHERE cfid = ? AND is_deleted = 1", cFID);
	}//End of GetDeletedBlockCount()

	public long GetTotalBlockCount(String chunkName, Integer cFID)
	{
		return QueryLong(m_blockCon, 0, "SELECT COUNT(*) FROM " + GetBlockTableName(chunkName) + " WHERE cfid = ?", cFID);
	}//End of GetTotalBlockCount()

	/**
	 * The chunk's blocks in offset order, each {block ID, offset, length, deleted (1) or not (0)}.
	 */
	public ArrayList<long[]> GetBlocksOfChunk(String chunkName, Integer cFID)
	{
		ArrayList<long[]> blocks = new ArrayList<long[]>();
		for(Object[] row : QueryRows(m_blockCon, "SELECT block_id, block_offset, block_length, is_deleted FROM " + GetBlockTableName(chunkName)
				+ " WHERE cfid = ? ORDER BY block_offset", cFID))
			blocks.add(new long[] {((Number) row[0]).longValue(), ((Number) row[1]).longValue(), ToInt(row[2]), ToInt(row[3])});
		return blocks;
	}//End of GetBlocksOfChunk()

	/**
	 * Stores the offset (element 1) of each block (element 0 its ID) in one batch.
	 */
	public boolean UpdateBlockOffsets(String chunkName, ArrayList<long[]> blocks)
	{
		// Rows are matched by block_id alone, not by cfid; an empty list runs an empty batch and
		// still returns true.
		try(PreparedStatement stmt = m_blockCon.prepareStatement("UPDATE " + GetBlockTableName(chunkName) + " SET block_offset = ? WHERE block_id = ?"))
		{
			for(long[] block : blocks)
			{
				stmt.setLong(1, block[1]);
				stmt.setLong(2, block[0]);
				stmt.addBatch();
			}
			// The per-statement counts are not checked; only an exception gives false.
			stmt.executeBatch();
			return true;
		}
		catch(SQLException e)
		{
			LogError("UpdateBlockOffsets", e);
		}
		return false;
	}//End of UpdateBlockOffsets()

	public long DeleteDeletedBlocks(String chunkName, Integer cFID)
	{
		// The int from Update widens to long, so a failure still reads -1.
		return Update(m_blockCon, "DELETE FROM " + GetBlockTableName(chunkName) + " WHERE cfid = ? AND is_deleted = 1", cFID);
	}//End of DeleteDeletedBlocks()
}//End of Class MySQLWrapper
