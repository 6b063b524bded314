/*
 * Runs the object-storage wrapper's requests against a live S3, Azure Blob and Google Cloud
 * backend, with repositories registered through the TestServices helpers. Each test builds a
 * wrapper with Wrapper(), which repeats the setup the server does, sends requests, and reads the
 * reply XML. Status "1" means success, and on failure the ErrorCode attribute names the case.
 * Other tests reach into a backend's client through reflection or a hand-made exception to check
 * how failures are mapped. A backend's type picks its repository IDs: 500 plus the type for the
 * working repositories, and 530 plus the type for the missing bucket.
 */
package com.talvovik.ObjectStorageDataHandler;

import static com.talvovik.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.common.policy.RequestRetryOptions;
import com.azure.storage.common.policy.RetryPolicyType;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.talvovik.JavaGoogleCloudApi.GoogleCloudStorageApi;
import com.talvovik.JavaS3Api.S3Api;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import reactor.core.publisher.Mono;

/**
 * The backup server's storage requests, made as it makes them, on S3 (S3Proxy), Azure Blob
 * (Azurite) and Google Cloud Storage (its stand-in): repository 500 + type.
 */
class StorageRequestsTest
{
	static final Path WORK = REPO_ROOT.resolve("target/storage");

	@BeforeAll
	static void AddRepositories() throws Exception
	{
		// The container is created first so the Azure repository registered next, 513, passes
		// validation.
		new BlobServiceClientBuilder().endpoint("https://" + AZURE_ACCOUNT + ".blob.core.windows.net")
				.credential(new StorageSharedKeyCredential(AZURE_ACCOUNT, AZURE_KEY)).buildClient().createBlobContainerIfNotExists("azcontainer");
		AddBackend(512, 12, "s3bucket");
		AddBackend(513, 13, "azcontainer");
		AddBackend(515, 15, "gcsbucket");
		Files.createDirectories(WORK);
	}

	/**
	 * Azure takes the account and key, Google Cloud takes the key file in the access-key position,
	 * and anything else is registered as S3 with its endpoint. The last argument differs between
	 * S3 and the other two.
	 */
	static void AddBackend(int globalRepoID, int repoType, String bucketName) throws Exception
	{
		if(repoType == 13)
			AddRepository(globalRepoID, repoType, "", AZURE_ACCOUNT, AZURE_KEY, bucketName, "", 1);
		else if(repoType == 15)
			AddRepository(globalRepoID, repoType, "", GcsKeyFile(), "", bucketName, "", 1);
		else
			AddRepository(globalRepoID, repoType, "", S3_ACCESS_KEY, S3_SECRET_KEY, bucketName, S3_ENDPOINT, 0);
	}

	/**
	 * A wrapper made ready as the backup server makes it before a request.
	 */
	static ObjectStorageWrapper Wrapper(int globalRepoID)
	{
		// The two static calls come first, so each wrapper sees the logger and the proxy details
		// as they are at that moment.
		ObjectStorageWrapper.GetLoggerObject();
		ObjectStorageWrapper.UpdateProxyDetails();
		ObjectStorageWrapper wrapper = new ObjectStorageWrapper(globalRepoID);
		wrapper.SetRepositoryType(wrapper.GetRepositoryType(), false);
		return wrapper;
	}

	static String Status(String replyXML) throws Exception
	{
		return ReplyAttribute(replyXML, "Status");
	}

	@ParameterizedTest
	@ValueSource(ints = {12, 13, 15})
	void EveryStorageRequestOnEachBackend(int repoType) throws Exception
	{
		ObjectStorageWrapper wrapper = Wrapper(500 + repoType);
		assertEquals(repoType, wrapper.GetRepositoryType());
		assertTrue(ObjectStorageWrapper.IsObjectStorageRepo(repoType));
		// The file is 300 bytes, each byte set to (byte) its index, so any byte range can be
		// compared with a slice of this array.
		byte[] data = new byte[300];
		for(int iter = 0; iter < data.length; iter++)
			data[iter] = (byte) iter;
		Path file = Files.write(WORK.resolve("up" + repoType), data);
		String prefix = "jobs" + repoType + "/";

		// The prefix is cleared first, so objects left by an earlier run cannot spoil the listing
		// check.
		wrapper.DeleteFilesUsingPrefix(prefix, "");
		assertEquals("1", Status(wrapper.ValidateObjectStorage()));
		assertEquals("1", Status(wrapper.UploadFile(file.toString(), prefix + "a.dat")));
		assertEquals("1", Status(wrapper.UploadFile(file.toString(), prefix + "b.dat")));
		assertEquals("1", Status(wrapper.IsFileExists(prefix + "a.dat")));
		assertEquals(300.0, Double.parseDouble(ReplyAttribute(wrapper.GetFileSize(prefix + "a.dat"), "FileSize")));
		// Asking for 100 to 164 must return 64 bytes, so the end of the range is exclusive.
		assertArrayEquals(Arrays.copyOfRange(data, 100, 164), wrapper.ReadDataFromChunk(prefix + "a.dat", 100, 164, new int[1]));
		Path downloaded = WORK.resolve("down" + repoType);
		assertEquals("1", Status(wrapper.DownloadFile(downloaded.toString(), prefix + "a.dat", "", 500 + repoType)));
		assertArrayEquals(data, Files.readAllBytes(downloaded));
		List<String> names = Arrays.asList(wrapper.ListFilesUsingPrefix(prefix, "", "", 1000, 0));
		// The names are sorted because the listing order is not compared.
		assertEquals(List.of(prefix + "a.dat", prefix + "b.dat"), names.stream().sorted().toList());
		assertTrue(wrapper.ListAllBucketsInRegion().contains(repoType == 13 ? "azcontainer" : repoType == 15 ? "gcsbucket" : "s3bucket"));
		// Only S3 and Azure must answer with a "Region" JSON array; for Google Cloud the reply
		// must not match that pattern.
		assertEquals(repoType != 15, wrapper.ListRegion("").matches(".*\"Region\":\\[\".*"));

		assertEquals("1", Status(wrapper.DeleteFile(prefix + "a.dat")));
		assertEquals("0", Status(wrapper.IsFileExists(prefix + "a.dat")));
		assertEquals("1", Status(wrapper.DeleteFilesUsingPrefix(prefix, "")));
		assertEquals(0, wrapper.ListFilesUsingPrefix(prefix, "", "", 1000, 0).length);
		// The requests above must have written to the cloud operations log under the repository
		// root.
		assertTrue(Files.size(REPO_ROOT.resolve("log/CloudOperations.log")) > 0);
	}

	@ParameterizedTest
	@ValueSource(ints = {12, 13, 15})
	void MissingKeyAndMissingBucketOnEachBackend(int repoType) throws Exception
	{
		ObjectStorageWrapper wrapper = Wrapper(500 + repoType);
		assertEquals("0", Status(wrapper.IsFileExists("no/such/key")));
		assertEquals("0", Status(wrapper.GetFileSize("no/such/key")));
		String reply = wrapper.DownloadFile(WORK.resolve("none").toString(), "no/such/key", "", 500 + repoType);
		assertEquals("0", Status(reply));
		// On Google Cloud only the status of the failed download is checked, not its error code.
		if(repoType != 15)
			assertEquals(ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorCode().toString(), ReplyAttribute(reply, "ErrorCode"));

		// The repository at 530 plus the type points at a bucket that does not exist, so
		// validation must fail with the code for a missing bucket or container.
		AddBackend(530 + repoType, repoType, "nosuchbucket");
		reply = Wrapper(530 + repoType).ValidateObjectStorage();
		assertEquals("0", Status(reply));
		ErrorCodes missing = (repoType == 13) ? ErrorCodes.CONTAINER_NOT_EXISTS : ErrorCodes.BUCKET_DOES_NOT_EXIST;
		assertEquals(missing.geterrorCode().toString(), ReplyAttribute(reply, "ErrorCode"));

		// Azure lists every container of the account; S3 and Google Cloud only those of the region.
		if(repoType != 13)
		{
			// The region is changed on the repository row, and a fresh wrapper then has to report
			// that no bucket is listed for that region.
			Exec("UPDATE repository SET region = ? WHERE repo_id = ?", repoType == 12 ? "eu-west-3" : "ASIA", 530 + repoType);
			ErrorCodes none = (repoType == 12) ? ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION : ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT;
			assertTrue(Wrapper(530 + repoType).ListAllBucketsInRegion().contains("{\"ErrorCode\":" + none.geterrorCode() + "}"));
		}
	}

	/**
	 * On S3 only: Azurite answers a wrong account key with AuthorizationFailure, where Azure answers
	 * AuthenticationFailed, the code that AzureBlobStorageApi maps.
	 */
	@Test
	void BadCredentialsWaitForTheUser() throws Exception
	{
		AddRepository(541, 12, "", S3_ACCESS_KEY, "wrong-secret", "s3bucket", S3_ENDPOINT, 0);
		AddRepository(542, 12, "", "wrong-access", S3_SECRET_KEY, "s3bucket", S3_ENDPOINT, 0);
		Path file = Files.writeString(WORK.resolve("bad-credentials"), "data");
		ErrorCodes[] expected = {ErrorCodes.INVALID_SECRET_KEY, ErrorCodes.INVALID_ACCESS_KEY};
		// Index iter pairs repository 541+iter with expected[iter]: a wrong secret maps to
		// INVALID_SECRET_KEY and a wrong access key to INVALID_ACCESS_KEY. Both must also ask to
		// wait for the user.
		for(int iter = 0; iter < expected.length; iter++)
		{
			ObjectStorageWrapper.ErrorDetails[] errDetails = new ObjectStorageWrapper.ErrorDetails[1];
			assertFalse(Wrapper(541 + iter).UploadFileToObjStorage(file.toString(), "bad/credentials", errDetails));
			assertEquals(expected[iter].geterrorCode(), errDetails[0].errorCode);
			assertTrue(errDetails[0].waitForUser);
		}
	}

	@Test
	void RuntimeErrorTakesTheServiceMessageAlone() throws Exception
	{
		// The exception is built by hand with status 500 and passed straight to the S3 backend's
		// SetErrorDetails, with no request sent.
		AmazonS3Exception serviceError = new AmazonS3Exception("We encountered an internal error");
		serviceError.setStatusCode(500);
		ObjectStorageWrapper.ErrorDetails errDetails = ((S3Api) Wrapper(512).m_objectStorageInterface).SetErrorDetails(serviceError, "uploading");
		assertEquals(ErrorCodes.RUNTIME_ERROR_FOR_OBJ_STORAGE.geterrorCode(), errDetails.errorCode);
		assertEquals("We encountered an internal error", errDetails.errorMessage);
		// The code's stock message is empty, so the expected text can only come from the
		// exception.
		assertEquals("", ErrorCodes.RUNTIME_ERROR_FOR_OBJ_STORAGE.geterrorMsg());
	}

	/**
	 * Made with no key file, the Google Cloud client takes the environment's credentials, which the
	 * pom points at the tests' key.
	 */
	@Test
	void GoogleClientWithoutKeyFileUsesTheEnvironmentsCredentials() throws Exception
	{
		ObjectStorageWrapper.ErrorDetails[] errDetails = new ObjectStorageWrapper.ErrorDetails[1];
		assertTrue(new GoogleCloudStorageApi().GetContainerList(errDetails).contains("gcsbucket"));
	}

	@Test
	void RequestsForARepositoryWithoutObjectStorage() throws Exception
	{
		// Type 1 with empty credentials registers a repository that has no object-storage backend.
		AddRepository(551, 1, "", "", "", "", "", 0);
		ObjectStorageWrapper wrapper = Wrapper(551);
		String generic = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode().toString();
		Path file = Files.writeString(WORK.resolve("no-storage"), "data");
		// List.of runs all three requests before the loop checks any of them, and each must fail
		// with the generic code.
		for(String reply : List.of(wrapper.UploadFile(file.toString(), "no/storage"), wrapper.ValidateObjectStorage(),
				wrapper.DownloadFile(file.toString(), "no/storage", "", 551)))
		{
			assertEquals("0", Status(reply));
			assertEquals(generic, ReplyAttribute(reply, "ErrorCode"));
		}
		assertTrue(wrapper.ListAllBucketsInRegion().contains("{\"ErrorCode\":" + generic + "}"));
	}

	/**
	 * The backend's client is replaced by one whose every request fails as an unreachable network
	 * fails, which each backend maps to a generic error that can be retried.
	 */
	@ParameterizedTest
	@ValueSource(ints = {13, 15})
	void UnreachableNetworkIsReportedOnEachBackend(int repoType) throws Exception
	{
		ObjectStorageWrapper wrapper = Wrapper(500 + repoType);
		Object backend = wrapper.m_objectStorageInterface;
		String generic = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode().toString();
		List<String> replies;
		if(repoType == 13)
		{
			// A single try under the fixed policy makes the failed request return at once instead
			// of waiting through retries.
			SetField(backend, "m_blobServiceClient", new BlobServiceClientBuilder().endpoint("https://" + AZURE_ACCOUNT + ".blob.core.windows.net")
					.credential(new StorageSharedKeyCredential(AZURE_ACCOUNT, AZURE_KEY)).httpClient(request -> Mono.error(new IOException("Network is unreachable")))
					.retryOptions(new RequestRetryOptions(RetryPolicyType.FIXED, 1, (Integer) null, null, null, null)).buildClient());
			replies = List.of(wrapper.GetFileSize("jobs/a.dat"), wrapper.IsFileExists("jobs/a.dat"));
		}
		else
		{
			// Every method of this Storage proxy throws a StorageException with code 0.
			SetField(backend, "storage", Proxy.newProxyInstance(Storage.class.getClassLoader(), new Class<?>[] {Storage.class},
					(proxy, method, args) -> { throw new StorageException(0, "Network is unreachable"); }));
			replies = List.of(wrapper.GetFileSize("jobs/a.dat"), wrapper.IsFileExists("jobs/a.dat"), wrapper.DeleteFilesUsingPrefix("jobs/", ""));
			ObjectStorageWrapper.ErrorDetails[] errDetails = new ObjectStorageWrapper.ErrorDetails[1];
			// Listing containers returns empty on failure, and the error details mark the failure
			// as one that can be retried.
			assertTrue(wrapper.GetContainerList(errDetails).isEmpty());
			assertTrue(errDetails[0].canRetry);
		}
		for(String reply : replies)
		{
			assertEquals("0", Status(reply));
			assertEquals(generic, ReplyAttribute(reply, "ErrorCode"));
		}
	}

	/**
	 * getDeclaredField looks only at the runtime class, so the field must be declared on that
	 * class itself and not inherited.
	 */
	static void SetField(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	void AzureClientIsBuiltThroughTheProxy() throws Exception
	{
		Path proxyLog = REPO_ROOT.resolve("stubs/work/tinyproxy.log");
		// Only text added to the proxy log after this point is searched, so the CONNECT line must
		// come from this request.
		long logSize = Files.size(proxyLog);
		ObjectStorageWrapper wrapper = Wrapper(513);
		// The proxy is set directly on this wrapper, and the backend client is then rebuilt so it
		// picks up the setting.
		wrapper.SetWebProxyDetails(true, 1, "127.0.0.1", 8888, 0, "", "");
		wrapper.InitializeObjectStorageBasedOnRepoType();
		assertEquals("1", Status(wrapper.ValidateObjectStorage()));
		assertTrue(Files.readString(proxyLog).substring((int) logSize).contains("CONNECT devstoreaccount1.blob.core.windows.net:443"));

		// The second check sets no proxy on the wrapper; Wrapper() calls UpdateProxyDetails, which
		// runs after this row is written.
		Exec("REPLACE INTO partner_proxy (proxy_config_id, is_proxy_available, proxy_name, proxy_port) VALUES (1, 1, '127.0.0.1', 8888)");
		try
		{
			logSize = Files.size(proxyLog);
			assertEquals("1", Status(Wrapper(513).ValidateObjectStorage()));
			assertTrue(Files.readString(proxyLog).substring((int) logSize).contains("CONNECT devstoreaccount1.blob.core.windows.net:443"));
		}
		finally
		{
			// The row is removed and the proxy details are reloaded, so wrappers built later in
			// the same run go without the proxy.
			Exec("DELETE FROM partner_proxy");
			ObjectStorageWrapper.UpdateProxyDetails();
		}
	}
}
