/*
 * Stand-in for the report server the app posts to (AppConfiguration.BASE_DOMAIN): a small working
 * HTTP server on 127.0.0.1 built only from JDK classes. It stores quick reports, uploaded files and
 * SJA forms under a data directory and serves the mail receiver list from receivers.json.
 * Run: java stubs/server/ReportServer.java [port=8765] [dataDir=stubs/server/data]
 *      [receivers=stubs/server/receivers.json]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class ReportServer {
	private static Path dataDir;
	private static Path receivers;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
		receivers = Paths.get(args.length > 2 ? args[2] : "stubs/server/receivers.json");
		for (String dir : new String[] {"reports", "files", "sja"}) {
			Files.createDirectories(dataDir.resolve(dir));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ReportServer::handle);
		server.start();
		System.out.println("ReportServer on http://127.0.0.1:" + port + "/ data " + dataDir.toAbsolutePath());
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		boolean post = "POST".equals(ex.getRequestMethod());
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		String reply;
		try {
			if (post && path.equals("/backend.php") && query.startsWith("r=report/api/add")) {
				reply = addReport(new String(body, StandardCharsets.UTF_8));
			} else if (post && path.equals("/backend.php") && query.startsWith("r=report/api/upload")) {
				reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
			} else if (post && path.equals("/sja/api/index.php") && query.startsWith("do=add_sja")) {
				int id = next("sja");
				Files.write(dataDir.resolve("sja/" + id + ".json"), body);
				reply = "{\"id\":" + id + "}";
			} else if (path.equals("/sja/api/index.php") && query.startsWith("do=get_emails")) {
				reply = Files.readString(receivers);
			} else {
				code = 404;
				reply = "not found";
			}
		} catch (RuntimeException e) {
			code = 400;
			reply = "bad request: " + e.getMessage();
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + reply.split("\n")[0]);
	}

	/** Number for the next item stored in dataDir/dir: one more than the items there. */
	private static int next(String dir) throws IOException {
		try (var files = Files.list(dataDir.resolve(dir))) {
			return (int) files.count() + 1;
		}
	}

	private static String addReport(String form) throws IOException {
		StringBuilder lines = new StringBuilder();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			lines.append(URLDecoder.decode(name, StandardCharsets.UTF_8)).append('=')
					.append(URLDecoder.decode(value, StandardCharsets.UTF_8)).append('\n');
		}
		int id = next("reports");
		Files.writeString(dataDir.resolve("reports/" + id + ".txt"), lines);
		return "{\"id\":\"" + id + "\"}";
	}

	/** Stores the first multipart part that has a filename under dataDir/files/. */
	private static String upload(String contentType, byte[] body) throws IOException {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) throw new IllegalArgumentException("no multipart boundary");
		String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int headersStart = pos + delimiter.length + 2; // skip CRLF (or "--" at the end)
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int nextPos = indexOf(body, delimiter, headersStart);
			if (headersEnd < 0 || nextPos < 0) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int f = headers.indexOf("filename=\"");
			if (f >= 0) {
				String name = headers.substring(f + 10, headers.indexOf('"', f + 10));
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				if (name.isEmpty() || name.equals("..")) throw new IllegalArgumentException("bad filename");
				Files.write(dataDir.resolve("files/" + name),
						Arrays.copyOfRange(body, headersEnd + 4, nextPos - 2)); // data ends before CRLF
				return "{\"result\":\"ok\",\"file\":\"" + name + "\"}";
			}
			pos = nextPos;
		}
		throw new IllegalArgumentException("no file part");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
