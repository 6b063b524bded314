package com.talvovik.VacuumProcess;

import static com.talvovik.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.VacuumLogger.VacuumLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Vacuum jobs with the block index in MySQL, started as the backup server starts them. A chunk's
 * block i is 100 bytes of the value i + 1.
 */
class VacuumTest
{
	static final Path LOCAL = REPO_ROOT.resolve("target/vacuum/local");

	static Path MakeChunk(String dbName, String table, int repoID, int cFID, Path chunk, int blockCount, int... deleted) throws Exception
	{
		byte[] data = new byte[blockCount * 100];
		for(int iter = 0; iter < data.length; iter++)
			data[iter] = (byte) (iter / 100 + 1);
		Files.createDirectories(chunk.getParent());
		Files.write(chunk, data);
		Exec("REPLACE INTO chunk_files (cfid, repo_id, chunk_path) VALUES (?, ?, ?)", cFID, repoID, chunk.toString());
		if(dbName == null)
			return chunk;
		ExecIn(dbName, "DELETE FROM " + table + " WHERE cfid = ?", cFID);
		for(int block = 0; block < blockCount; block++)
		{
			final int current = block;
			ExecIn(dbName, "INSERT INTO " + table + " (cfid, block_offset, block_length, is_deleted) VALUES (?, ?, 100, ?)", cFID, block * 100,
					Arrays.stream(deleted).anyMatch(del -> del == current) ? 1 : 0);
		}
		return chunk;
	}

	static void AddLocalRepository(int repoID, int pluginID, String blockDBName) throws Exception
	{
		AddRepository(repoID, 1, "", "", "", "", "", 0);
		Exec("REPLACE INTO backup_group (backup_group_id, repo_id, backup_name, client_name, plugin_id, backup_type, block_db_name) VALUES (?, ?, ?, ?, ?, 1, ?)",
				repoID, repoID, "bk" + repoID, "cl" + repoID, pluginID, blockDBName);
	}

	static void RunVacuum(int repoID, String subLevelName)
	{
		VacuumLogger vacuumLogger = new VacuumLogger();
		vacuumLogger.InitializeLogger(repoID);
		VacuumThread vacuumThread = new VacuumThread();
		vacuumThread.Initialize(repoID, subLevelName, vacuumLogger.GetLoggerObject());
		vacuumThread.DoVacuum();
	}

	/**
	 * The values of the blocks that the rows point at, in offset order; each row's block must read
	 * back whole at its offset.
	 */
	static List<Integer> BlocksAtStoredOffsets(String dbName, String table, int cFID, byte[] data) throws Exception
	{
		List<Integer> values = new ArrayList<Integer>();
		try(Connection con = Connect(dbName); ResultSet rSet = con.createStatement().executeQuery(
				"SELECT block_offset FROM " + table + " WHERE cfid = " + cFID + " ORDER BY block_offset"))
		{
			while(rSet.next())
			{
				int offset = rSet.getInt(1);
				for(int iter = 0; iter < 100; iter++)
					assertEquals(data[offset], data[offset + iter]);
				values.add((int) data[offset]);
			}
		}
		return values;
	}

	@Test
	void VacuumCompactsChunkWithBlockIndexInMySQL() throws Exception
	{
		AddLocalRepository(301, 1, "sgdb");
		Path chunk = MakeChunk("sgdb", "block_seek_pos", 301, 3011, LOCAL.resolve("301/a.sgcf"), 4, 1, 3);

		RunVacuum(301, "");

		assertEquals(200, Files.size(chunk));
		assertEquals(List.of(1, 3), BlocksAtStoredOffsets("sgdb", "block_seek_pos", 3011, Files.readAllBytes(chunk)));
		assertEquals(0, QueryLong("sgdb", "SELECT vacuum_status FROM chunk_files WHERE cfid = 3011"));
		assertTrue(Files.size(REPO_ROOT.resolve("log/Vacuum.log")) > 0);
	}

	@Test
	void ThresholdFullyDeletedChunkAndTablePairing() throws Exception
	{
		AddLocalRepository(302, 1, "sgdb");
		Path underThreshold = MakeChunk("sgdb", "block_seek_pos", 302, 3021, LOCAL.resolve("302/b.sgcf"), 10, 4);
		Path allDeleted = MakeChunk("sgdb", "block_seek_pos", 302, 3022, LOCAL.resolve("302/c.sgcf"), 3, 0, 1, 2);
		Path fullBackup = MakeChunk("sgdb", "full_backup_chunk_details", 302, 3023, LOCAL.resolve("302/d.fbm"), 4, 0);
		Path wrongTable = MakeChunk("sgdb", "block_seek_pos", 302, 3024, LOCAL.resolve("302/e.bdm"), 2, 0);

		RunVacuum(302, "");

		assertEquals(1000, Files.size(underThreshold));
		assertEquals(10, QueryLong("sgdb", "SELECT COUNT(*) FROM block_seek_pos WHERE cfid = 3021"));
		assertFalse(Files.exists(allDeleted));
		assertEquals(0, QueryLong("sgdb", "SELECT COUNT(*) FROM block_seek_pos WHERE cfid = 3022"));
		assertEquals(List.of(2, 3, 4), BlocksAtStoredOffsets("sgdb", "full_backup_chunk_details", 3023, Files.readAllBytes(fullBackup)));
		assertEquals(200, Files.size(wrongTable));
	}

	@Test
	void RepositoryWithoutBackupGroupIsLeftAlone() throws Exception
	{
		AddRepository(306, 1, "", "", "", "", "", 0);
		Exec("DELETE FROM backup_group WHERE repo_id = 306");
		Path chunk = MakeChunk("sgdb", "block_seek_pos", 306, 3061, LOCAL.resolve("306/k.sgcf"), 2, 0);

		RunVacuum(306, "");

		assertEquals(200, Files.size(chunk));
		assertEquals(2, QueryLong("sgdb", "SELECT COUNT(*) FROM block_seek_pos WHERE cfid = 3061"));
	}

	@Test
	void InterruptedChunkIsFoundAndFinishedNextTime() throws Exception
	{
		AddLocalRepository(303, 1, "sgdb");
		Path chunk = MakeChunk("sgdb", "block_seek_pos", 303, 3031, LOCAL.resolve("303/f.sgcf"), 3, 0);
		Exec("UPDATE block_seek_pos SET block_offset = 250 WHERE cfid = 3031 AND block_offset = 200");

		RunVacuum(303, "");

		assertEquals(300, Files.size(chunk));
		assertFalse(Files.exists(LOCAL.resolve("303/f.sgcf.vac")));
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetRepoID(303);
		mySQL.Initialize("", -1);
		assertEquals(1, mySQL.GetVacuumStatus(Integer.valueOf(3031)));
		assertTrue(mySQL.GetVacuumInterruptedCFIDs().contains(3031));
		mySQL.Finalize();

		Exec("UPDATE block_seek_pos SET block_offset = 200 WHERE cfid = 3031 AND block_offset = 250");
		RunVacuum(303, "");

		assertEquals(List.of(2, 3), BlocksAtStoredOffsets("sgdb", "block_seek_pos", 3031, Files.readAllBytes(chunk)));
		assertEquals(0, QueryLong("sgdb", "SELECT vacuum_status FROM chunk_files WHERE cfid = 3031"));
	}

	@Test
	void VacuumPerSubLevelDatabase() throws Exception
	{
		AddLocalRepository(304, 12, "vacblk");
		Exec("UPDATE repository SET disk_level_db = 1 WHERE repo_id = 304");
		Exec("DELETE FROM sub_levels WHERE client_name = 'cl304'");
		Exec("INSERT INTO sub_levels VALUES ('cl304', 'bk304', 'vm1', 'disk1')");
		CreateDatabase("vacblk_disk1");
		Path chunk = MakeChunk("vacblk_disk1", "block_seek_pos", 304, 3041, LOCAL.resolve("304/g.sgcf"), 3, 1);

		RunVacuum(304, "vm1");

		assertEquals(List.of(1, 3), BlocksAtStoredOffsets("vacblk_disk1", "block_seek_pos", 3041, Files.readAllBytes(chunk)));
	}

	@Test
	void VacuumObjectStorageRepositoryRoundTrip() throws Exception
	{
		Path root = REPO_ROOT.resolve("target/vacuum/object");
		AddRepository(305, 12, root.toString(), S3_ACCESS_KEY, S3_SECRET_KEY, "s3bucket", S3_ENDPOINT, 0);
		Exec("REPLACE INTO backup_group (backup_group_id, repo_id, backup_name, client_name, plugin_id, backup_type, block_db_name) VALUES (305, 305, 'bk305', 'cl305', 1, 1, 'sgdb')");
		Path kept = MakeChunk("sgdb", "block_seek_pos", 305, 3051, root.resolve("c/h.sgcf"), 4, 0, 1);
		Path gone = MakeChunk("sgdb", "block_seek_pos", 305, 3052, root.resolve("c/i.sgcf"), 2, 0, 1);
		ObjectStorageWrapper.GetLoggerObject();
		ObjectStorageWrapper wrapper = new ObjectStorageWrapper(305);
		wrapper.SetRepositoryType(12, false);
		for(Path chunk : List.of(kept, gone))
		{
			Path blockInfo = Path.of(chunk.toString().replace(".sgcf", ".blkinfo"));
			Files.write(blockInfo, new byte[] {7});
			String key = "SG01/c/" + chunk.getFileName();
			assertEquals("1", ReplyAttribute(wrapper.UploadFile(chunk.toString(), key), "Status"));
			assertEquals("1", ReplyAttribute(wrapper.UploadFile(blockInfo.toString(), key.replace(".sgcf", ".blkinfo")), "Status"));
			Files.delete(chunk);
			Files.delete(blockInfo);
		}

		RunVacuum(305, "");

		assertFalse(Files.exists(kept));
		assertEquals("1", ReplyAttribute(wrapper.DownloadFile(kept.toString(), "SG01/c/h.sgcf", "s3bucket", 305), "Status"));
		assertEquals(List.of(3, 4), BlocksAtStoredOffsets("sgdb", "block_seek_pos", 3051, Files.readAllBytes(kept)));
		assertEquals("1", ReplyAttribute(wrapper.IsFileExists("SG01/c/h.blkinfo"), "Status"));
		assertEquals("0", ReplyAttribute(wrapper.IsFileExists("SG01/c/i.sgcf"), "Status"));
		assertEquals("0", ReplyAttribute(wrapper.IsFileExists("SG01/c/i.blkinfo"), "Status"));
	}
}
