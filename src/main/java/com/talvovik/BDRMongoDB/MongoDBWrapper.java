/*
 * Reads and rewrites a backup group's block index in MongoDB, with the same signatures and result
 * shapes as the block methods of MySQLWrapper. Initialize opens the client and
 * SetDBandCollectionName then picks the database; every later call depends on that order. The
 * chunk-based methods choose their collection from the chunk name through
 * MySQLWrapper.GetBlockTableName, while GetDistinctDeletedCFIDs reads the collection set by name.
 * Finalize closes the client.
 */
package com.talvovik.BDRMongoDB;

import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.util.ArrayList;

/**
 * Block index in MongoDB on localhost, over the legacy driver: one database per backup group and one
 * collection per block table (block_seek_pos, backup_directories_chunk_details,
 * full_backup_chunk_details). A document is shaped like a row of the MySQL block tables: block_id,
 * cfid, block_offset, block_length, is_deleted.
 */
public class MongoDBWrapper
{
	MongoClient m_mongoClient = null;
	DB m_db = null;
	/**
	 * Set only by SetDBandCollectionName and read only by GetDistinctDeletedCFIDs; the other
	 * queries go through m_db.
	 */
	DBCollection m_collection = null;

	public void Initialize()
	{
		m_mongoClient = new MongoClient("localhost", 27017);
	}//End of Initialize()

	public void SetDBandCollectionName(String dbName, String collectionName)
	{
		// Throws a NullPointerException when Initialize has not run, since m_mongoClient is still
		// null.
		m_db = m_mongoClient.getDB(dbName);
		m_collection = m_db.getCollection(collectionName);
	}//End of SetDBandCollectionName()

	/**
	 * Chunk files that have deleted blocks in the current collection.
	 */
	public ArrayList<Integer> GetDistinctDeletedCFIDs()
	{
		ArrayList<Integer> cFIDs = new ArrayList<Integer>();
		for(Object cFID : m_collection.distinct("cfid", new BasicDBObject("is_deleted", 1)))
			cFIDs.add(((Number) cFID).intValue());
		return cFIDs;
	}//End of GetDistinctDeletedCFIDs()

	/**
	 * The chunk's extension names its collection, as in MySQLWrapper.
	 */
	DBCollection GetBlockCollection(String chunkName)
	{
		return m_db.getCollection(MySQLWrapper.GetBlockTableName(chunkName));
	}//End of GetBlockCollection()

	public long GetDeletedBlockCount(String chunkName, Integer cFID)
	{
		return GetBlockCollection(chunkName).count(new BasicDBObject("cfid", cFID).append("is_deleted", 1));
	}//End of GetDeletedBlockCount()

	public long GetTotalBlockCount(String chunkName, Integer cFID)
	{
		return GetBlockCollection(chunkName).count(new BasicDBObject("cfid", cFID));
	}//End of GetTotalBlockCount()

	/**
	 * The chunk's blocks in offset order, each {block ID, offset, length, deleted (1) or not (0)}.
	 */
	public ArrayList<long[]> GetBlocksOfChunk(String chunkName, Integer cFID)
	{
		ArrayList<long[]> blocks = new ArrayList<long[]>();
		// Ascending offset order lets a caller walk the chunk from start to end, e.g. blocks at
		// offsets 0, 4096 and 8192 come back in that order.
		Cursor blockCursor = GetBlockCollection(chunkName).find(new BasicDBObject("cfid", cFID)).sort(new BasicDBObject("block_offset", 1));
		while(blockCursor.hasNext())
		{
			DBObject block = blockCursor.next();
			blocks.add(new long[] {((Number) block.get("block_id")).longValue(), ((Number) block.get("block_offset")).longValue(),
					((Number) block.get("block_length")).longValue(), ((Number) block.get("is_deleted")).longValue()});
		}
		blockCursor.close();
		return blocks;
	}//End of GetBlocksOfChunk()

	/**
	 * Stores the offset (element 1) of each block (element 0 its ID) in one ordered bulk update.
	 */
	public boolean UpdateBlockOffsets(String chunkName, ArrayList<long[]> blocks)
	{
		// Returns before building a bulk operation, so execute never runs with no requests.
		if(blocks.isEmpty())
			return true;
		// Ordered: the updates run in list order, and the driver stops and throws at the first one
		// that fails.
		BulkWriteOperation bulkUpdate = GetBlockCollection(chunkName).initializeOrderedBulkOperation();
		for(long[] block : blocks)
			bulkUpdate.find(new BasicDBObject("block_id", block[0])).updateOne(new BasicDBObject("$set", new BasicDBObject("block_offset", block[1])));
		bulkUpdate.execute();
		return true;
	}//End of UpdateBlockOffsets()

	public long DeleteDeletedBlocks(String chunkName, Integer cFID)
	{
		// getN is the number of documents the remove matched and deleted.
		return GetBlockCollection(chunkName).remove(new BasicDBObject("cfid", cFID).append("is_deleted", 1)).getN();
	}//End of DeleteDeletedBlocks()

	public void Finalize()
	{
		if(m_mongoClient != null)
			m_mongoClient.close();
		// Nulling the client makes a second Finalize a no-op.
		m_mongoClient = null;
	}//End of Finalize()
}//End of Class MongoDBWrapper
