package com.talvovik.VacuumProcess;

import static com.talvovik.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.talvovik.ObjectStorageDataHandler.ObjectStorageFacade;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S3 backup mode (conf S3Backup Enabled="1"), run in a working directory of its own that holds that
 * conf: the bucket and keys of S3Conf.xml, on Amazon's endpoint (S3Proxy through the hosts entries).
 */
class S3BackupModeTest
{
	static final Path CACHE = Path.of("cache").toAbsolutePath();

	@BeforeAll
	static void WriteConfs() throws Exception
	{
		Files.createDirectories(Path.of("conf"));
		Files.writeString(Path.of("conf/SGConfiguration.conf"), Files.readString(REPO_ROOT.resolve("conf/SGConfiguration.conf")).replace(
				"<S3Backup Enabled=\"0\" UploadCache=\"\" DownloadCache=\"\"/>",
				"<S3Backup Enabled=\"1\" UploadCache=\"" + CACHE.resolve("up") + "\" DownloadCache=\"" + CACHE.resolve("down") + "\"/>"));
		// The absolute path that the code reads S3Conf.xml from.
		Path s3Conf = Path.of("/vembubdr/SGCloudConf/S3Conf.xml");
		Files.createDirectories(s3Conf.getParent());
		Files.writeString(s3Conf, "<S3Configuration AccessKey=\"" + S3_ACCESS_KEY + "\" SecretKey=\"" + S3_SECRET_KEY + "\" BucketName=\"s3backupbucket\"/>");
	}

	static ObjectStorageWrapper S3BackupWrapper(int globalRepoID, int repoType)
	{
		ObjectStorageWrapper.GetLoggerObject();
		ObjectStorageWrapper wrapper = new ObjectStorageWrapper(globalRepoID, "", "", "", null, "", true, false);
		wrapper.SetRepositoryType(repoType, true);
		return wrapper;
	}

	@Test
	void VacuumMapsUploadCacheToDownloadCache() throws Exception
	{
		VacuumTest.AddLocalRepository(321, 1, "sgdb");
		Path chunk = VacuumTest.MakeChunk("sgdb", "block_seek_pos", 321, 3211, CACHE.resolve("up/c/j.sgcf"), 4, 1, 2);
		ObjectStorageWrapper wrapper = S3BackupWrapper(321, 1);
		assertEquals("1", ReplyAttribute(wrapper.UploadFile(chunk.toString(), "c/j.sgcf"), "Status"));
		assertEquals("1", ReplyAttribute(wrapper.UploadFile(chunk.toString(), "c/j.blkinfo"), "Status"));
		Files.delete(chunk);

		VacuumTest.RunVacuum(321, "");

		assertFalse(Files.exists(CACHE.resolve("down/c/j.sgcf")));
		Path downloaded = CACHE.resolve("j.sgcf");
		assertEquals("1", ReplyAttribute(wrapper.DownloadFile(downloaded.toString(), "c/j.sgcf", "", 321), "Status"));
		assertEquals(List.of(1, 4), VacuumTest.BlocksAtStoredOffsets("sgdb", "block_seek_pos", 3211, Files.readAllBytes(downloaded)));
	}

	@Test
	void ChunkOutsideTheUploadCacheIsVacuumedInPlace() throws Exception
	{
		VacuumTest.AddLocalRepository(323, 1, "sgdb");
		Path chunk = VacuumTest.MakeChunk("sgdb", "block_seek_pos", 323, 3231, CACHE.resolve("local/o.sgcf"), 3, 0);

		VacuumTest.RunVacuum(323, "");

		assertEquals(List.of(2, 3), VacuumTest.BlocksAtStoredOffsets("sgdb", "block_seek_pos", 3231, Files.readAllBytes(chunk)));
	}

	@Test
	void UploadServiceUsesTheBucketOfS3Conf() throws Exception
	{
		AddRepository(322, 11, "", "unused", "unused", "unused", "", 1);
		Path file = Files.writeString(Files.createDirectories(CACHE).resolve("k.dat"), "queued in S3 backup mode");
		Queue(322, file, "queued/k.dat", 1, 0);
		Thread uploadThread = new Thread(new ObjectStorageFacade()::ObjectStorageUpload);
		uploadThread.setDaemon(true);
		uploadThread.start();

		AwaitUploaded(file);
		assertEquals("1", ReplyAttribute(S3BackupWrapper(322, 11).IsFileExists("queued/k.dat"), "Status"));
	}
}
