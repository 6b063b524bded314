/*
 * Checks whether enough of a chunk's blocks are deleted, then rewrites the chunk without them.
 * GlobalInitialize opens the database wrappers once per session, Initialize points them at one
 * chunk's block table, DoVacuum does the work, and Finalize releases the per-chunk files so the
 * same object can take the next chunk. GlobalFinalize ends the session. Block queries go to
 * MongoDB when m_dbType is 1 and to MySQL otherwise, but UpdateStatus always goes through m_mySQL.
 */
package com.talvovik.VacuumProcess;

import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

/**
 * Vacuums one chunk file at a time for VacuumThread: the live blocks are copied, in order, into a new
 * "flat" file (the chunk's name plus .vac) that then replaces the chunk; the block table records
 * their new offsets and the deleted blocks' rows go. The block table is the one the chunk's extension
 * names, in MySQL (the block or sub-level database) or, when dbType is 1, in MongoDB. The chunk's
 * vacuum status is 1 while this runs, so a vacuum that stops half way is found again. The counters are
 * totals in ms, bytes or counts over the session, printed by VacuumThread at its end.
 */
public class VacuumChunk
{
	public long queryTime;
	public long writeTime;
	public long updateTime;
	public long delTime;
	public long readTime;
	public long processUniqueBlocksTime;
	public long mySQLUpdateTime;
	public long writeAndFinalizeTime;
	public long serializeAndDeserializeTime;
	public long mySQLQueryTime;
	public long vacumreadytime;
	public long flatupdatetime;
	public long mongodeltime;
	public long totalReadCount;
	public long totalReadBytes;
	public long totalWriteCount;
	public long totalWrittenBytes;

	/**
	 * The smallest share of deleted blocks, in percent, that makes DoVacuum rewrite a chunk.
	 */
	int m_minDelPer;
	int m_repoID;
	boolean m_dedupeStatus;
	int m_sessionID;
	int m_dbType;
	Logger m_log4j;
	MySQLWrapper m_mySQL = null;
	MongoDBWrapper m_mongoDB = null;

	/**
	 * Every live block must lie inside these bounds, and m_endOffset is logged as the chunk's size
	 * before the vacuum.
	 */
	int m_startOffset;
	int m_endOffset;
	Integer m_cFID;
	String m_chunkName;
	int m_status;
	boolean m_isObjectRepo = false;
	/**
	 * Per-chunk handles: DoVacuum opens them, and CloseFlatFile and Finalize release them.
	 */
	RandomAccessFile m_chunkFile = null;
	BufferedOutputStream m_flatStream = null;
	File m_flatFile = null;

	public void GlobalInitialize(String mySQLDBName, int minDelPer, int repoID, boolean dedupeStatus, int sessionID, int dbType, Logger log4j)
	{
		m_minDelPer = minDelPer;
		m_repoID = repoID;
		m_dedupeStatus = dedupeStatus;
		m_sessionID = sessionID;
		m_dbType = dbType;
		m_log4j = log4j;
		m_mySQL = new MySQLWrapper();
		m_mySQL.SetRepoID(repoID);
		m_mySQL.SetLoggerObject(log4j);
		m_mySQL.Initialize(mySQLDBName, minDelPer);
		// The MongoDB wrapper exists only for dbType 1; otherwise m_mongoDB stays null, which is
		// why GlobalFinalize checks it.
		if(dbType == 1)
		{
			m_mongoDB = new MongoDBWrapper();
			m_mongoDB.Initialize();
		}
		m_log4j.info("VacuumChunk initialized:repoID:" + repoID + ":sessionID:" + sessionID + ":minDelPer:" + minDelPer + ":dedupeStatus:" + dedupeStatus + ":dbType:" + dbType);
	}//End of GlobalInitialize()

	/**
	 * Blocks must lie within [startOffset, endOffset) of the chunk. A status of -1 means every block
	 * is deleted.
	 */
	public void Initialize(int startOffset, int endOffset, Integer cFID, String chunkName, int status, String blockDBName, String subLevelName,
			int DBShardingOnChunkFileAndData, int isHostLevelDB)
	{
		m_startOffset = startOffset;
		m_endOffset = endOffset;
		m_cFID = cFID;
		m_chunkName = chunkName;
		m_status = status;
		// With MongoDB only the collection is chosen and the method returns early. The MySQL shard
		// connections are set up only when the block table is in MySQL.
		if(m_dbType == 1)
		{
			m_mongoDB.SetDBandCollectionName(blockDBName, MySQLWrapper.GetBlockTableName(chunkName));
			return;
		}
		m_mySQL.SetBlockDBName(blockDBName);
		m_mySQL.SetSubLevelName(subLevelName);
		// The shard connection with true is always made; the one with false is added only when
		// either flag is 1.
		m_mySQL.CreateShardDBConnection(true);
		if(DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1)
			m_mySQL.CreateShardDBConnection(false);
	}//End of Initialize()

	public void SetIsObjectRepo(boolean isObjectRepo)
	{
		m_isObjectRepo = isObjectRepo;
	}//End of SetIsObjectRepo()

	/**
	 * Each early return happens before any file is opened. After the files are opened, an
	 * exception leaves them open, and m_flatFile stays set until the caller runs Finalize.
	 */
	public void DoVacuum(File chunkFile) throws IOException
	{
		long startTime = System.currentTimeMillis();
		if(m_status != -1)
		{
			long delBlockCount = (m_dbType == 1) ? m_mongoDB.GetDeletedBlockCount(m_chunkName, m_cFID) : m_mySQL.GetDeletedBlockCount(m_chunkName, m_cFID);
			long totBlockCount = (m_dbType == 1) ? m_mongoDB.GetTotalBlockCount(m_chunkName, m_cFID) : m_mySQL.GetTotalBlockCount(m_chunkName, m_cFID);
			AddQueryTime(System.currentTimeMillis() - startTime);
			// The percent test stays in whole numbers. With minDelPer 20, 3 deleted blocks of 20
			// gives 300 < 400, so the chunk is skipped, while 4 of 20 gives 400 and goes ahead. An
			// empty table is skipped too.
			if(totBlockCount == 0 || delBlockCount * 100 < (long) m_minDelPer * totBlockCount)
			{
				m_log4j.info("cFID:" + m_cFID + ":deleted blocks " + delBlockCount + " of " + totBlockCount + " are under " + m_minDelPer + "%, so the chunk is left as it is");
				return;
			}
		}
		// The status is set to 1 before any file or row changes. It goes back to 0 only on the two
		// paths that run to the end, so an exception leaves it at 1.
		m_mySQL.UpdateStatus(m_cFID, 1);
		if(m_status == -1)
		{
			// Every block is deleted: the chunk goes with its rows. For an object repository the
			// local copy of its block-info file goes too, since VacuumThread deletes both objects.
			boolean delStatus = chunkFile.delete();
			if(m_isObjectRepo)
				new File(chunkFile.getPath().replaceFirst("\\.sgcf.*$", ".blkinfo")).delete();
			long rowsDeleted = DeleteBlockRows();
			m_log4j.info("Entirely deleted chunk " + m_chunkName + " removed:" + delStatus + ":rows deleted:" + rowsDeleted + ":sessionID:" + m_sessionID);
			m_mySQL.UpdateStatus(m_cFID, 0);
			return;
		}
		long time = System.currentTimeMillis();
		// Each entry is read as: [0] the block shown in errors, [1] its offset in the chunk, [2]
		// its length, and [3] equal to 1 for a block that is left out.
		ArrayList<long[]> blocks = (m_dbType == 1) ? m_mongoDB.GetBlocksOfChunk(m_chunkName, m_cFID) : m_mySQL.GetBlocksOfChunk(m_chunkName, m_cFID);
		serializeAndDeserializeTime += System.currentTimeMillis() - time;
		AddQueryTime(System.currentTimeMillis() - time);
		vacumreadytime += System.currentTimeMillis() - startTime;

		long writeStart = System.currentTimeMillis();
		m_chunkFile = new RandomAccessFile(chunkFile, "r");
		m_flatFile = new File(chunkFile.getPath() + ".vac");
		m_flatStream = new BufferedOutputStream(new FileOutputStream(m_flatFile));
		ArrayList<long[]> liveBlocks = new ArrayList<long[]>();
		long newOffset = 0;
		// Live blocks are packed in the order the query returns them. For example, live blocks of
		// 100 and 50 bytes get new offsets 0 and 100, and newOffset ends at 150, which is the new
		// file size.
		for(long[] block : blocks)
		{
			time = System.currentTimeMillis();
			if(block[3] == 1)
				continue;
			// The range is half-open. With bounds 0 to 1000, a block at 950 of length 100 ends at
			// 1050 and throws, while one at 900 of length 100 fits exactly.
			if(block[1] < m_startOffset || block[1] + block[2] > m_endOffset)
				throw new IllegalArgumentException("block " + block[0] + " at " + block[1] + " of length " + block[2] + " lies outside chunk " + m_chunkName);
			liveBlocks.add(new long[] {block[0], newOffset});
			newOffset = newOffset + block[2];
			byte[] blockData = new byte[(int) block[2]];
			processUniqueBlocksTime += System.currentTimeMillis() - time;

			time = System.currentTimeMillis();
			m_chunkFile.seek(block[1]);
			m_chunkFile.readFully(blockData);
			readTime += System.currentTimeMillis() - time;
			totalReadCount++;
			totalReadBytes += blockData.length;

			time = System.currentTimeMillis();
			m_flatStream.write(blockData);
			writeTime += System.currentTimeMillis() - time;
			totalWriteCount++;
			totalWrittenBytes += blockData.length;
		}
		// Closing the stream here flushes the buffered writes, so the .vac file is complete before
		// the offsets are stored and the move runs.
		CloseFlatFile();
		writeAndFinalizeTime += System.currentTimeMillis() - writeStart;

		time = System.currentTimeMillis();
		// The offsets are stored first, then the deleted rows are removed, then the file is moved.
		// If storing the offsets fails, the IOException is thrown before any row or the chunk
		// changes.
		boolean updateStatus = (m_dbType == 1) ? m_mongoDB.UpdateBlockOffsets(m_chunkName, liveBlocks) : m_mySQL.UpdateBlockOffsets(m_chunkName, liveBlocks);
		updateTime += System.currentTimeMillis() - time;
		if(m_dbType != 1)
			mySQLUpdateTime += System.currentTimeMillis() - time;
		if(!updateStatus)
			throw new IOException("new block offsets of chunk " + m_chunkName + " were not stored");
		long rowsDeleted = DeleteBlockRows();

		time = System.currentTimeMillis();
		// After the move the .vac path no longer exists, so Finalize finds nothing to delete.
		Files.move(m_flatFile.toPath(), chunkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		flatupdatetime += System.currentTimeMillis() - time;
		m_mySQL.UpdateStatus(m_cFID, 0);
		m_log4j.info("Vacuumed chunk " + m_chunkName + ":cFID:" + m_cFID + ":live blocks:" + liveBlocks.size() + ":rows deleted:" + rowsDeleted
				+ ":size " + m_endOffset + " -> " + newOffset + ":sessionID:" + m_sessionID);
		Finalize();
	}//End of DoVacuum()

	/**
	 * queryTime collects every query's time; the MySQL share of it is added to mySQLQueryTime as
	 * well.
	 */
	void AddQueryTime(long timeTaken)
	{
		queryTime += timeTaken;
		if(m_dbType != 1)
			mySQLQueryTime += timeTaken;
	}//End of AddQueryTime()

	/**
	 * Returns the row count the wrapper reports. The time is added to delTime, and for MongoDB
	 * also to mongodeltime.
	 */
	long DeleteBlockRows()
	{
		long time = System.currentTimeMillis();
		long rowsDeleted = (m_dbType == 1) ? m_mongoDB.DeleteDeletedBlocks(m_chunkName, m_cFID) : m_mySQL.DeleteDeletedBlocks(m_chunkName, m_cFID);
		delTime += System.currentTimeMillis() - time;
		if(m_dbType == 1)
			mongodeltime += System.currentTimeMillis() - time;
		return rowsDeleted;
	}//End of DeleteBlockRows()

	/**
	 * Closes the chunk and the flat file; Finalize removes a flat file that did not replace its chunk.
	 */
	public void CloseFlatFile()
	{
		// A failure to close is logged rather than thrown. Both handles are set to null either
		// way, so a second call does nothing.
		try
		{
			if(m_flatStream != null)
				m_flatStream.close();
			if(m_chunkFile != null)
				m_chunkFile.close();
		}
		catch(IOException e)
		{
			m_log4j.error("Error while closing the flat file of " + m_chunkName + "::" + e.getMessage());
		}
		m_flatStream = null;
		m_chunkFile = null;
	}//End of CloseFlatFile()

	/**
	 * Releases the state of the chunk just handled, so that the object can take the next one.
	 */
	public void Finalize()
	{
		CloseFlatFile();
		// Removes a .vac file left by a run that stopped before the move.
		if(m_flatFile != null && m_flatFile.exists())
			m_flatFile.delete();
		m_flatFile = null;
		m_chunkName = null;
		m_cFID = null;
	}//End of Finalize()

	public void GlobalFinalize()
	{
		// Per-chunk state is released before the wrappers are shut down.
		Finalize();
		m_mySQL.Finalize();
		if(m_mongoDB != null)
			m_mongoDB.Finalize();
	}//End of GlobalFinalize()
}//End of Class VacuumChunk
