// Stand-in for the backup server that loads this back end in-process. It is not that server: it only
// makes, from the command line, the calls that the server makes (README, "Running it"):
//   upload-service                      the upload service; then lines "wait|credupdated|notify <globalRepoID>" on stdin
//   <globalRepoID> <request> [args...]  one storage request on the repository, its reply printed
//   vacuum <repoID> [subLevelName]      one vacuum of the repository
import com.talvovik.ObjectStorageDataHandler.ObjectStorageFacade;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.VacuumLogger.VacuumLogger;
import com.talvovik.VacuumProcess.VacuumThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BackupServer
{
	public static void main(String[] args) throws Exception
	{
		if(args[0].equals("upload-service"))
		{
			UploadService();
		}
		else if(args[0].equals("vacuum"))
		{
			VacuumLogger vacuumLogger = new VacuumLogger();
			vacuumLogger.InitializeLogger(Integer.parseInt(args[1]));
			VacuumThread vacuumThread = new VacuumThread();
			vacuumThread.Initialize(Integer.parseInt(args[1]), args.length > 2 ? args[2] : "", vacuumLogger.GetLoggerObject());
			vacuumThread.DoVacuum();
		}
		else
		{
			System.out.println(StorageRequest(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length)));
		}
		System.exit(0);
	}//End of main()

	static void UploadService() throws Exception
	{
		ObjectStorageFacade facade = new ObjectStorageFacade();
		Thread uploadThread = new Thread(() -> facade.ObjectStorageUpload());
		uploadThread.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = reader.readLine()) != null)
		{
			String[] words = line.trim().split("\\s+");
			if(words.length != 2)
				continue;
			int globalRepoID = Integer.parseInt(words[1]);
			if(words[0].equals("wait"))
				System.out.println("WaitStatusOfThreads:" + facade.WaitStatusOfThreads(globalRepoID));
			else if(words[0].equals("credupdated"))
				facade.SetIsCredUpdated(1, globalRepoID);
			else if(words[0].equals("notify"))
				facade.NotifyThreadsToProceedUpload(globalRepoID);
		}
		uploadThread.join();
	}//End of UploadService()

	static String StorageRequest(int globalRepoID, String request, String[] args)
	{
		ObjectStorageWrapper.GetLoggerObject();
		ObjectStorageWrapper.UpdateProxyDetails();
		ObjectStorageWrapper wrapper = new ObjectStorageWrapper(globalRepoID);
		int repoType = wrapper.GetRepositoryType();
		if(request.equals("GetRepositoryType"))
			return "RepositoryType:" + repoType + " IsObjectStorageRepo:" + ObjectStorageWrapper.IsObjectStorageRepo(repoType);
		wrapper.SetRepositoryType(repoType, false);
		switch(request)
		{
			case "UploadFile":
				return wrapper.UploadFile(args[0], args[1]);
			case "DownloadFile":
				return wrapper.DownloadFile(args[0], args[1], "", globalRepoID);
			case "IsFileExists":
				return wrapper.IsFileExists(args[0]);
			case "GetFileSize":
				return wrapper.GetFileSize(args[0]);
			case "ReadDataFromChunk":
				int[] errorCode = new int[1];
				byte[] data = wrapper.ReadDataFromChunk(args[0], Long.parseLong(args[1]), Long.parseLong(args[2]), errorCode);
				return "ErrorCode:" + errorCode[0] + " Data:" + (data == null ? "null" : new String(data, StandardCharsets.ISO_8859_1));
			case "DeleteFile":
				return wrapper.DeleteFile(args[0]);
			case "DeleteFilesUsingPrefix":
				return wrapper.DeleteFilesUsingPrefix(args[0], args.length > 1 ? args[1] : "");
			case "ListFilesUsingPrefix":
				return Arrays.toString(wrapper.ListFilesUsingPrefix(args[0], "", args.length > 1 ? args[1] : "", 1000, 0));
			case "ListAllBucketsInRegion":
				return wrapper.ListAllBucketsInRegion();
			case "ListRegion":
				return wrapper.ListRegion(args.length > 0 ? args[0] : "");
			case "ValidateObjectStorage":
				return wrapper.ValidateObjectStorage();
			default:
				return "Unknown request:" + request;
		}
	}//End of StorageRequest()
}//End of Class BackupServer
