package com.talvovik.VacuumProcess;

import static com.talvovik.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The vacuum with the conf's block index in MongoDB (UseODBC="1"), run in a working directory of its
 * own that holds that conf, on the MongoDB stand-in that stubs/services.sh starts.
 */
class MongoDBModeTest
{
	/**
	 * Plugin 47 keeps its chunk files per sub-level database in MySQL; with the blocks in MongoDB
	 * its chunk paths are still read once.
	 */
	@ParameterizedTest
	@ValueSource(ints = {1, 47})
	void VacuumCompactsChunkWithBlockIndexInMongoDB(int pluginID) throws Exception
	{
		int repoID = (pluginID == 1) ? 311 : 312;
		int cFID = repoID * 10 + 1;
		Files.createDirectories(Path.of("conf"));
		Files.writeString(Path.of("conf/SGConfiguration.conf"),
				Files.readString(REPO_ROOT.resolve("conf/SGConfiguration.conf")).replace("UseODBC=\"2\"", "UseODBC=\"1\""));
		VacuumTest.AddLocalRepository(repoID, pluginID, "mongoblk" + repoID);
		Path chunk = VacuumTest.MakeChunk(null, null, repoID, cFID, VacuumTest.LOCAL.resolve(repoID + "/m.sgcf"), 4);
		MongoClient client = new MongoClient("localhost", 27017);
		DBCollection blocks = client.getDB("mongoblk" + repoID).getCollection("block_seek_pos");
		blocks.drop();
		for(long block = 0; block < 4; block++)
			blocks.insert(new BasicDBObject("block_id", block).append("cfid", cFID).append("block_offset", block * 100).append("block_length", 100)
					.append("is_deleted", block % 2 == 0 ? 1 : 0));

		VacuumTest.RunVacuum(repoID, "");

		byte[] data = Files.readAllBytes(chunk);
		assertEquals(200, data.length);
		List<Integer> values = new ArrayList<Integer>();
		for(DBObject block : blocks.find().sort(new BasicDBObject("block_offset", 1)))
			values.add((int) data[((Number) block.get("block_offset")).intValue()]);
		assertEquals(List.of(2, 4), values);
		client.close();
	}
}
