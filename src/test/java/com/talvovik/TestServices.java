package com.talvovik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * What the tests share: the database that conf/SGConfiguration.conf names, on the servers that
 * stubs/services.sh starts, and the accounts of those servers.
 */
public class TestServices
{
	public static final String S3_ENDPOINT = "127.0.0.1:9080";
	public static final String S3_ACCESS_KEY = "s3access";
	public static final String S3_SECRET_KEY = "s3secret";
	public static final String AZURE_ACCOUNT = "devstoreaccount1";
	public static final String AZURE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	public static final Path REPO_ROOT = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath();

	public static Connection Connect(String dbName) throws SQLException
	{
		return DriverManager.getConnection("jdbc:mariadb://localhost:32010/" + dbName, "sgbackend", "sgbackend");
	}

	public static void Exec(String sql, Object... values) throws SQLException
	{
		ExecIn("sgdb", sql, values);
	}

	public static void ExecIn(String dbName, String sql, Object... values) throws SQLException
	{
		try(Connection con = Connect(dbName); PreparedStatement stmt = con.prepareStatement(sql))
		{
			for(int iter = 0; iter < values.length; iter++)
				stmt.setObject(iter + 1, values[iter]);
			stmt.execute();
		}
	}

	public static long QueryLong(String dbName, String sql, Object... values) throws SQLException
	{
		try(Connection con = Connect(dbName); PreparedStatement stmt = con.prepareStatement(sql))
		{
			for(int iter = 0; iter < values.length; iter++)
				stmt.setObject(iter + 1, values[iter]);
			ResultSet rSet = stmt.executeQuery();
			return rSet.next() ? rSet.getLong(1) : -1;
		}
	}

	/**
	 * A block or sub-level database, made empty from the shipped schema.
	 */
	public static void CreateDatabase(String dbName) throws Exception
	{
		Exec("DROP DATABASE IF EXISTS " + dbName);
		Exec("CREATE DATABASE " + dbName);
		String schema = new String(Files.readAllBytes(REPO_ROOT.resolve("src/main/resources/schema.sql")), StandardCharsets.UTF_8);
		for(String statement : schema.replaceAll("--[^\n]*", "").split(";"))
			if(!statement.isBlank())
				ExecIn(dbName, statement);
	}

	public static void AddRepository(int repoID, int repoType, String repoPath, String accessKey, String secretKey, String bucketName, String endPoint, int useSSL)
			throws SQLException
	{
		Exec("REPLACE INTO repository (repo_id, global_repo_id, repo_type, repo_name, repo_path, access_key, secret_key, bucket_name, end_point, use_ssl)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", repoID, repoID, repoType, "Repo" + repoID, repoPath, accessKey, secretKey, bucketName, endPoint, useSSL);
	}

	public static void Queue(int globalRepoID, Path localFile, String objectKey, int uploadType, int keepLocal) throws SQLException
	{
		QueueIn("sgdb", globalRepoID, localFile, objectKey, uploadType, keepLocal);
	}

	public static void QueueIn(String dbName, int globalRepoID, Path localFile, String objectKey, int uploadType, int keepLocal) throws SQLException
	{
		ExecIn(dbName, "INSERT INTO cloud_upload_file_master (global_repo_id, local_file_name, s3_file_key, upload_type, keep_local, sg_group_id) VALUES (?, ?, ?, ?, ?, ?)",
				globalRepoID, localFile.toString(), objectKey, uploadType, keepLocal, globalRepoID);
	}

	/**
	 * Waits, at most ten minutes, for the upload service to remove the file's queue row.
	 */
	public static void AwaitUploaded(Path localFile) throws Exception
	{
		String query = "SELECT COUNT(*) FROM cloud_upload_file_master WHERE local_file_name = ?";
		for(int iter = 0; iter < 1200 && QueryLong("sgdb", query, localFile.toString()) > 0; iter++)
			Thread.sleep(500);
		assertEquals(0, QueryLong("sgdb", query, localFile.toString()), "queue row of " + localFile);
	}

	/**
	 * A service-account key of the tests' own, for the Google Cloud Storage stand-in.
	 */
	public static String GcsKeyFile() throws Exception
	{
		Path keyFile = REPO_ROOT.resolve("target/gcs-key.json");
		if(!Files.exists(keyFile))
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
					+ "\\n-----END PRIVATE KEY-----\\n";
			Files.createDirectories(keyFile.getParent());
			Files.write(keyFile, ("{\"type\":\"service_account\",\"project_id\":\"test-project\",\"private_key_id\":\"k1\",\"private_key\":\"" + pem
					+ "\",\"client_email\":\"tester@test-project.iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\"https://oauth2.googleapis.com/token\"}")
					.getBytes(StandardCharsets.UTF_8));
		}
		return keyFile.toString();
	}

	/**
	 * The attribute of the reply's inner element, which fails unless the reply is well-formed XML.
	 */
	public static String ReplyAttribute(String replyXML, String attribute) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(replyXML.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return ((Element) root.getFirstChild()).getAttribute(attribute);
	}
}
