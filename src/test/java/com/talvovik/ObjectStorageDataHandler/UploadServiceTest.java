package com.talvovik.ObjectStorageDataHandler;

import static com.talvovik.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upload service, started as the backup server starts it, with its queue filled beforehand: a
 * file and a folder on S3, a file on Azure and on Google Cloud Storage (the repositories of
 * StorageRequestsTest), and a file on an S3 repository whose secret key is wrong.
 */
class UploadServiceTest
{
	static final Path WORK = REPO_ROOT.resolve("target/upload");
	static final ObjectStorageFacade facade = new ObjectStorageFacade();

	@BeforeAll
	static void QueueAndStartUploadService() throws Exception
	{
		StorageRequestsTest.AddRepositories();
		AddRepository(520, 12, "", S3_ACCESS_KEY, "wrong-secret", "s3bucket", S3_ENDPOINT, 0);
		Exec("DELETE FROM cloud_upload_file_master");
		Exec("DELETE FROM menu_notifications");
		Files.createDirectories(WORK.resolve("folder/sub"));
		Files.writeString(WORK.resolve("folder/a.txt"), "a");
		Files.writeString(WORK.resolve("folder/sub/b.txt"), "b");
		Queue(512, WORK.resolve("folder"), "queued/folder", 2, 1);
		for(int globalRepoID : new int[] {512, 513, 515, 520})
			Queue(globalRepoID, Files.writeString(WORK.resolve("f" + globalRepoID), "file of " + globalRepoID), "queued/f" + globalRepoID, 1, 0);
		// WaitStatusOfThreads logs through the logger that the service sets at its start.
		ObjectStorageWrapper.GetLoggerObject();
		Thread uploadThread = new Thread(facade::ObjectStorageUpload);
		uploadThread.setDaemon(true);
		uploadThread.start();
	}

	@Test
	void UploadServiceUploadsQueuedFilesAndFolders() throws Exception
	{
		for(int globalRepoID : new int[] {512, 513, 515})
		{
			AwaitUploaded(WORK.resolve("f" + globalRepoID));
			assertEquals("1", ReplyAttribute(StorageRequestsTest.Wrapper(globalRepoID).IsFileExists("queued/f" + globalRepoID), "Status"));
			assertFalse(Files.exists(WORK.resolve("f" + globalRepoID)));
		}
		AwaitUploaded(WORK.resolve("folder"));
		ObjectStorageWrapper wrapper = StorageRequestsTest.Wrapper(512);
		assertEquals("1", ReplyAttribute(wrapper.IsFileExists("queued/folder/a.txt"), "Status"));
		assertEquals("1", ReplyAttribute(wrapper.IsFileExists("queued/folder/sub/b.txt"), "Status"));
		assertTrue(Files.exists(WORK.resolve("folder/sub/b.txt")));
	}

	@Test
	void PausesOnUserErrorThenResumesWithNewCredentials() throws Exception
	{
		for(int iter = 0; iter < 1200 && !facade.WaitStatusOfThreads(520); iter++)
			Thread.sleep(500);
		assertTrue(facade.WaitStatusOfThreads(520));
		assertEquals(1, QueryLong("sgdb", "SELECT COUNT(*) FROM menu_notifications WHERE sg_group_id = 520 AND error_code = ?",
				ErrorCodes.INVALID_SECRET_KEY.geterrorCode()));

		Exec("UPDATE repository SET secret_key = ? WHERE repo_id = 520", S3_SECRET_KEY);
		facade.SetIsCredUpdated(1, 520);
		// The worker sets its wait status before it waits, so a notification can come too early:
		// it is repeated, as the user would, until the wait status clears.
		for(int iter = 0; iter < 1200 && facade.WaitStatusOfThreads(520); iter++)
		{
			facade.NotifyThreadsToProceedUpload(520);
			Thread.sleep(500);
		}

		AwaitUploaded(WORK.resolve("f520"));
		assertFalse(facade.WaitStatusOfThreads(520));
		assertEquals("1", ReplyAttribute(StorageRequestsTest.Wrapper(520).IsFileExists("queued/f520"), "Status"));
	}

	@Test
	void QueueCursorInProgressMarkAndReset() throws Exception
	{
		// A queue in a database of its own, which the upload service (and its start-up reset) never reaches.
		CreateDatabase("sgqueue");
		for(String name : new String[] {"q1", "q2", "q3"})
			QueueIn("sgqueue", 900, WORK.resolve(name), name, 1, 0);
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.Initialize("sgqueue", -1);

		ArrayDeque<MySQLWrapper.UploadDetails> batch = mySQL.GetDetailsFromCloudFileMaster(0, 0, 0, 900, 0);
		assertEquals("q1 q3", batch.getFirst().s3FileKey + " " + batch.getLast().s3FileKey);
		assertTrue(mySQL.GetDetailsFromCloudFileMaster(0, 0, 0, 900, 0).isEmpty());
		QueueIn("sgqueue", 900, WORK.resolve("q4"), "q4", 1, 0);
		assertEquals("q4", mySQL.GetDetailsFromCloudFileMaster(0, 0, 0, 900, batch.getLast().ID).getFirst().s3FileKey);

		assertEquals(4, mySQL.ResetUploadStatusOfCloudUploadFileMaster());
		assertEquals(4, mySQL.GetDetailsFromCloudFileMaster(0, 0, 0, 900, 0).size());
		assertEquals(0, mySQL.DeleteFromCloudFileMaster(WORK.resolve("q1").toString()));
		assertEquals(-1, mySQL.DeleteFromCloudFileMaster(WORK.resolve("q1").toString()));
		mySQL.Finalize();
	}
}
