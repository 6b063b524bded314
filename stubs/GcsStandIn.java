// A stand-in for Google Cloud Storage's JSON API and its OAuth token endpoint, for the tests and the README.
// It is NOT the real service: just the calls that google-cloud-storage (libraries-bom 26.93.0) makes for
// GoogleCloudStorageApi. Buckets are folders under --root, made from the --bucket name:location flags (the
// locations are kept in memory); objects are plain files in them, at their names ("a/b" is the file a/b).
// Any jwt-bearer grant gets a token: signatures are not checked, only that a Bearer token is sent.
//   java stubs/GcsStandIn.java --host 127.0.0.3 --port 443 --keystore stubs/work/server.p12 \
//        --storepass changeit --root stubs/work/gcs --bucket gcsbucket:US [--bucket other:EUROPE-WEST1 ...]
// Clients reach it through the hosts entry "127.0.0.3 storage.googleapis.com oauth2.googleapis.com" and a
// trust store that holds the certificate in --keystore.

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Stream;
import java.util.zip.*;
import javax.net.ssl.*;

public class GcsStandIn
{
	record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {}

	static final int PAGE_SIZE = 1000;
	static final Map<String, String> buckets = new LinkedHashMap<>();
	static Path root;

	public static void main(String[] args) throws Exception
	{
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			String[] nameLoc = args[i + 1].split(":", 2);
			if (args[i].equals("--bucket"))
				buckets.put(nameLoc[0], nameLoc.length > 1 ? nameLoc[1] : "US");
			else
				opts.put(args[i], args[i + 1]);
		}
		if (!opts.containsKey("--keystore") || buckets.isEmpty())
		{
			System.err.println("usage: java GcsStandIn.java --host H --port P --keystore server.p12 --storepass PW --root DIR --bucket name:location ...");
			System.exit(2);
		}
		root = Path.of(opts.getOrDefault("--root", "gcs")).toAbsolutePath();
		for (String bucket : buckets.keySet())
			Files.createDirectories(root.resolve(bucket));
		char[] pass = opts.getOrDefault("--storepass", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(opts.get("--keystore")))
		{
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		String host = opts.getOrDefault("--host", "127.0.0.3");
		int port = Integer.parseInt(opts.getOrDefault("--port", "443"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", GcsStandIn::Handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("GCS stand-in on https://" + host + ":" + port + ", root " + root + ", buckets " + buckets);
	}//End of main()

	static void Handle(HttpExchange exchange) throws IOException
	{
		Reply reply;
		try
		{
			byte[] body = ReadBody(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders());
			reply = Dispatch(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply = Error(500, "internalError", String.valueOf(e));
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
		reply.headers().forEach(exchange.getResponseHeaders()::set);
		if (reply.contentType() != null)
			exchange.getResponseHeaders().set("Content-Type", reply.contentType());
		exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(reply.body());
		}
	}//End of Handle()

	static byte[] ReadBody(byte[] body, Headers headers) throws IOException
	{
		if (!"gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding")))
			return body;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body)))
		{
			return in.readAllBytes();
		}
	}//End of ReadBody()

	// target is the raw request target. The client sends the batch as "//batch/storage/v1" with no
	// Authorization header of its own: each of its sub-requests carries one.
	static Reply Dispatch(String method, String target, Headers headers, byte[] body) throws Exception
	{
		String[] pathQuery = target.replaceFirst("^https?://[^/]+", "").replaceFirst("^/+", "/").split("\\?", 2);
		String path = pathQuery[0];
		Map<String, String> query = ParseForm(pathQuery.length > 1 ? pathQuery[1] : null);
		if (path.equals("/token") && method.equals("POST"))
			return HandleToken(ParseForm(new String(body, StandardCharsets.UTF_8)));
		if (path.equals("/batch/storage/v1") && method.equals("POST"))
			return HandleBatch(headers, body);
		String auth = headers.getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer "))
			return Error(401, "required", "Anonymous caller; send an Authorization: Bearer token.");
		Matcher m = Pattern.compile("/(upload/|download/)?storage/v1/b(?:/([^/]+)(/o(?:/(.+))?)?)?").matcher(path);
		if (!m.matches())
			return Error(404, "notFound", "Not served by this stand-in: " + method + " " + path);
		if (m.group(2) == null)
			return method.equals("GET") ? HandleBucketList() : Error(405, "notAllowed", "Buckets are made from --bucket flags.");
		String bucket = Decode(m.group(2));
		if (!buckets.containsKey(bucket))
			return Error(404, "notFound", "The specified bucket does not exist.");
		if (m.group(3) == null)
			return method.equals("GET") ? Json(BucketJson(bucket)) : Error(405, "notAllowed", "Bucket changes are not served.");
		if ("upload/".equals(m.group(1)) && m.group(4) == null && method.equals("POST"))
			return HandleUpload(bucket, query, headers, body);
		if (m.group(4) == null)
			return method.equals("GET") ? HandleObjectList(bucket, query) : Error(405, "notAllowed", "Objects are made by multipart upload.");
		return HandleObject(method, bucket, Decode(m.group(4)), query, headers);
	}//End of Dispatch()

	static Reply HandleToken(Map<String, String> form)
	{
		if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || form.get("assertion") == null)
			return new Reply(400, "application/json", "{\"error\":\"unsupported_grant_type\"}".getBytes(StandardCharsets.UTF_8), Map.of());
		// The token is not remembered and its expires_in is never enforced: Dispatch takes any
		// Bearer value, whereas real GCS rejects unknown or expired tokens.
		return Json("{\"access_token\":\"standin-" + UUID.randomUUID() + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
	}//End of HandleToken()

	static Reply HandleBucketList()
	{
		StringJoiner items = new StringJoiner(",");
		buckets.keySet().forEach(bucket -> items.add(BucketJson(bucket)));
		return Json("{\"kind\":\"storage#buckets\",\"items\":[" + items + "]}");
	}//End of HandleBucketList()

	static String BucketJson(String bucket)
	{
		// Every bucket here reports locationType region, storage class STANDARD, metageneration 1
		// and the same fixed creation and update times; real GCS reports each bucket's own values,
		// with multi-region for a location such as US.
		return "{\"kind\":\"storage#bucket\",\"id\":" + Quote(bucket) + ",\"name\":" + Quote(bucket) + ",\"location\":" + Quote(buckets.get(bucket))
				+ ",\"locationType\":\"region\",\"storageClass\":\"STANDARD\",\"metageneration\":\"1\""
				+ ",\"timeCreated\":\"2024-01-01T00:00:00.000Z\",\"updated\":\"2024-01-01T00:00:00.000Z\"}";
	}//End of BucketJson()

	// Metadata get, media get (alt=media, with an optional Range) and delete of one object.
	static Reply HandleObject(String method, String bucket, String name, Map<String, String> query, Headers headers) throws Exception
	{
		Path file = ObjectPath(bucket, name);
		// Only the generation parameter is checked; precondition parameters such as
		// ifGenerationMatch and ifMetagenerationMatch, and the fields parameter, are ignored here,
		// while real GCS applies them and answers 412 on a failed precondition.
		if (file == null || !Files.isRegularFile(file) || query.containsKey("generation") && !query.get("generation").equals(Generation(file)))
			return Error(404, "notFound", "No such object: " + bucket + "/" + name);
		if (method.equals("DELETE"))
		{
			Files.delete(file);
			for (Path dir = file.getParent(); !dir.equals(root.resolve(bucket)) && dir.toFile().list().length == 0; dir = dir.getParent())
				Files.delete(dir);
			return new Reply(204, null, new byte[0], Map.of());
		}
		if (!method.equals("GET"))
			return Error(405, "notAllowed", "Object updates are not served.");
		byte[] data = Files.readAllBytes(file);
		if (!"media".equals(query.get("alt")))
			return Json(ObjectJson(bucket, name, file, data));
		Map<String, String> extra = new HashMap<>(Map.of("x-goog-generation", Generation(file), "x-goog-metageneration", "1",
				"x-goog-stored-content-length", String.valueOf(data.length), "x-goog-stored-content-encoding", "identity",
				"x-goog-hash", "crc32c=" + Crc32c(data) + ",md5=" + Md5(data)));
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(headers.getFirst("Range")).trim());
		if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty())
			return new Reply(200, "application/octet-stream", data, extra);
		long first = m.group(1).isEmpty() ? Math.max(0, data.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
		long last = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
		if (first >= data.length || first > last)
		{
			extra.put("Content-Range", "bytes */" + data.length);
			return new Reply(416, "application/json", Error(416, "requestedRangeNotSatisfiable", "The requested range cannot be satisfied.").body(), extra);
		}
		extra.put("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
		return new Reply(206, "application/octet-stream", Arrays.copyOfRange(data, (int) first, (int) last + 1), extra);
	}//End of HandleObject()

	// uploadType=multipart: a multipart/related body of the JSON metadata, then the object's bytes.
	static Reply HandleUpload(String bucket, Map<String, String> query, Headers headers, byte[] body) throws Exception
	{
		List<String[]> parts = SplitMultipart(body, headers.getFirst("Content-Type"));
		if (!"multipart".equals(query.get("uploadType")) || parts.size() != 2 || parts.get(1).length != 2)
			return Error(400, "invalid", "Only uploadType=multipart with a metadata part and a media part is served here.");
		String metadata = new String(Latin1(parts.get(0)[1]), StandardCharsets.UTF_8);
		// Only name, md5Hash and crc32c are read from the metadata part; contentType, custom
		// metadata and the other fields that real GCS stores with the object are dropped, so every
		// object later reports application/octet-stream.
		String name = Objects.requireNonNullElse(JsonString(metadata, "name"), query.getOrDefault("name", ""));
		byte[] data = Latin1(parts.get(1)[1]);
		Path file = ObjectPath(bucket, name);
		if (file == null)
			return Error(400, "invalid", "Missing or unsupported object name (no empty, '.' or '..' segments): " + name);
		String md5 = JsonString(metadata, "md5Hash");
		String crc = JsonString(metadata, "crc32c");
		if (md5 != null && !md5.equals(Md5(data)) || crc != null && !crc.equals(Crc32c(data)))
			return Error(400, "invalid", "Provided MD5 hash or CRC32C checksum doesn't match the data.");
		try
		{
			// Objects are files and folders here, so an object a and an object a/b cannot both
			// exist and the second upload fails with 409, while real GCS has a flat namespace
			// where both can.
			Files.createDirectories(file.getParent());
			Path temp = Files.write(Files.createTempFile(root, ".upload-", ".tmp"), data);
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e)
		{
			return Error(409, "conflict", "Cannot store " + name + " (a clash between an object and a folder name?): " + e);
		}
		return Json(ObjectJson(bucket, name, file, data));
	}//End of HandleUpload()

	// Objects whose names start with prefix, in name order, PAGE_SIZE (or maxResults) a page.
	static Reply HandleObjectList(String bucket, Map<String, String> query) throws Exception
	{
		if (query.containsKey("delimiter"))
			return Error(400, "invalid", "delimiter is not served by this stand-in.");
		String prefix = query.getOrDefault("prefix", "");
		String after = new String(Base64.getUrlDecoder().decode(query.getOrDefault("pageToken", "")), StandardCharsets.UTF_8);
		int max = Math.min(PAGE_SIZE, Integer.parseInt(query.getOrDefault("maxResults", String.valueOf(PAGE_SIZE))));
		Path dir = root.resolve(bucket);
		List<String> names;
		try (Stream<Path> walk = Files.walk(dir))
		{
			names = walk.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace(File.separator, "/"))
					.filter(n -> n.startsWith(prefix) && n.compareTo(after) > 0).sorted().toList();
		}
		StringJoiner items = new StringJoiner(",");
		for (String name : names.subList(0, Math.min(max, names.size())))
			items.add(ObjectJson(bucket, name, dir.resolve(name), Files.readAllBytes(dir.resolve(name))));
		String next = names.size() <= max ? "" : ",\"nextPageToken\":\"" + Base64.getUrlEncoder().encodeToString(names.get(max - 1).getBytes(StandardCharsets.UTF_8)) + "\"";
		return Json("{\"kind\":\"storage#objects\",\"items\":[" + items + "]" + next + "}");
	}//End of HandleObjectList()

	// A multipart/mixed of embedded HTTP requests (storage.batch() sends DELETEs); each is run through
	// Dispatch and answered by an embedded response in the same order, its Content-ID as "response-<id>".
	static Reply HandleBatch(Headers headers, byte[] body) throws Exception
	{
		String boundary = "batch_" + UUID.randomUUID();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] part : SplitMultipart(body, headers.getFirst("Content-Type")))
		{
			Matcher id = Pattern.compile("(?im)^content-id:\\s*<?([^>\\r\\n]*)>?\\s*$").matcher(part[0]);
			String[] request = part.length > 1 ? part[1].split("\r\n\r\n", 2) : new String[] { "" };
			String[] lines = request[0].split("\r\n");
			Headers subHeaders = new Headers();
			for (int i = 1; i < lines.length; i++)
				if (lines[i].indexOf(':') > 0)
					subHeaders.add(lines[i].substring(0, lines[i].indexOf(':')).trim(), lines[i].substring(lines[i].indexOf(':') + 1).trim());
			String[] requestLine = lines[0].split(" ");
			byte[] subBody = request.length > 1 ? ReadBody(Latin1(request[1]), subHeaders) : new byte[0];
			Reply reply = requestLine.length < 2 ? Error(400, "invalid", "Not an embedded HTTP request.") : Dispatch(requestLine[0], requestLine[1], subHeaders, subBody);
			String head = "--" + boundary + "\r\nContent-Type: application/http\r\n" + (id.find() ? "Content-ID: <response-" + id.group(1) + ">\r\n" : "")
					+ "\r\nHTTP/1.1 " + reply.status() + (reply.status() == 204 ? " No Content" : reply.status() < 300 ? " OK" : " Error") + "\r\n"
					+ (reply.contentType() != null ? "Content-Type: " + reply.contentType() + "\r\n" : "") + "Content-Length: " + reply.body().length + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write(reply.body());
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return new Reply(200, "multipart/mixed; boundary=" + boundary, out.toByteArray(), Map.of());
	}//End of HandleBatch()

	// The parts of a multipart body as {head, content}, kept as ISO-8859-1 text so bytes survive as they are.
	static List<String[]> SplitMultipart(byte[] body, String contentType)
	{
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
		List<String[]> parts = new ArrayList<>();
		if (m.find())
			for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + m.group(1)), -1))
				if (chunk.startsWith("\r\n") && chunk.length() >= 4)
					parts.add(chunk.substring(2, chunk.length() - 2).split("\r\n\r\n", 2));
		return parts;
	}//End of SplitMultipart()

	static byte[] Latin1(String text)
	{
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}//End of Latin1()

	// The file for an object, or null for a name that cannot be a plain relative path.
	static Path ObjectPath(String bucket, String name)
	{
		// An empty segment rejects names such as dir/ or a//b, which real GCS accepts as object
		// names.
		for (String segment : name.split("/", -1))
			if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || segment.indexOf('\0') >= 0)
				return null;
		return root.resolve(bucket).resolve(name);
	}//End of ObjectPath()

	static String ObjectJson(String bucket, String name, Path file, byte[] data) throws Exception
	{
		String generation = Generation(file);
		String time = Files.getLastModifiedTime(file).toInstant().toString();
		String link = "https://storage.googleapis.com/storage/v1/b/" + bucket + "/o/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		return "{\"kind\":\"storage#object\",\"id\":" + Quote(bucket + "/" + name + "/" + generation) + ",\"selfLink\":" + Quote(link)
				+ ",\"mediaLink\":" + Quote(link.replace("/storage/v1/", "/download/storage/v1/") + "?generation=" + generation + "&alt=media")
				+ ",\"name\":" + Quote(name) + ",\"bucket\":" + Quote(bucket) + ",\"generation\":\"" + generation + "\",\"metageneration\":\"1\""
				+ ",\"contentType\":\"application/octet-stream\",\"storageClass\":\"STANDARD\",\"size\":\"" + data.length + "\""
				+ ",\"md5Hash\":\"" + Md5(data) + "\",\"crc32c\":\"" + Crc32c(data) + "\",\"etag\":\"" + generation + "\""
				+ ",\"timeCreated\":\"" + time + "\",\"updated\":\"" + time + "\",\"timeStorageClassUpdated\":\"" + time + "\"}";
	}//End of ObjectJson()

	// The object's generation: its file's modification time in microseconds, so a new upload makes a new one.
	static String Generation(Path file) throws IOException
	{
		return String.valueOf(Files.getLastModifiedTime(file).to(TimeUnit.MICROSECONDS));
	}//End of Generation()

	static String Md5(byte[] data) throws Exception
	{
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
	}//End of Md5()

	static String Crc32c(byte[] data)
	{
		CRC32C crc = new CRC32C();
		crc.update(data);
		long value = crc.getValue();
		return Base64.getEncoder().encodeToString(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}//End of Crc32c()

	static Reply Json(String json)
	{
		return new Reply(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8), Map.of());
	}//End of Json()

	static Reply Error(int code, String reason, String message)
	{
		String json = "{\"error\":{\"code\":" + code + ",\"message\":" + Quote(message) + ",\"errors\":[{\"message\":" + Quote(message)
				+ ",\"domain\":\"global\",\"reason\":\"" + reason + "\"}]}}";
		return new Reply(code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8), Map.of());
	}//End of Error()

	static String Quote(String text)
	{
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}//End of Quote()

	// The value of a string field in a small flat JSON object, unescaped; null when absent.
	static String JsonString(String json, String field)
	{
		Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find())
			return null;
		StringBuilder out = new StringBuilder();
		String raw = m.group(1);
		for (int i = 0; i < raw.length(); i++)
		{
			char c = raw.charAt(i);
			if (c == '\\' && raw.charAt(++i) == 'u')
				out.append((char) Integer.parseInt(raw.substring(i + 1, (i += 4) + 1), 16));
			else
				out.append(c != '\\' ? c : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(raw.charAt(i))));
		}
		return out.toString();
	}//End of JsonString()

	static Map<String, String> ParseForm(String text)
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}//End of ParseForm()

	// Percent-decoding for a path segment, where '+' stands for itself.
	static String Decode(String segment)
	{
		return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
	}//End of Decode()
}//End of GcsStandIn
