/*
 * Stand-in for the GDS data service, which can't be had here: a small HTTP server answering
 * /DataService over a local folder, for the tests and for running the programs by hand.
 * It is not the real service.
 */
package cn.gov.dalberen.cimiss.gds.stub;

import cn.gov.dalberen.cimiss.gds.client.DataBlock;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <h3>GDS 数据服务替身</h3>
 * Usage: GDSServerStub port dataFolder
 */
public class GDSServerStub {

	private final Path root;
	private final HttpServer server;

	/**
	 * Starts serving on the loopback address; port 0 takes a free port.
	 */
	public GDSServerStub(int port, Path root) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/DataService", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			Map<String, String> parameters = parseQuery(exchange.getRequestURI().getRawQuery());
			String requestType = parameters.get("requestType");
			boolean post = "POST".equals(exchange.getRequestMethod());
			if ("getLatestDataName".equals(requestType) && !post) {
				answer = getLatestDataName(parameter(parameters, "directory"), parameter(parameters, "filter"));
			} else if ("getData".equals(requestType) && !post) {
				answer = getData(parameter(parameters, "directory"), parameter(parameters, "fileName"));
			} else if ("getFileList".equals(requestType) && !post) {
				answer = getFileList(parameter(parameters, "directory"));
			} else if ("writeByteArrayDataWithURL".equals(requestType) && post) {
				answer = write(parameter(parameters, "url"), readAll(exchange.getRequestBody()));
			} else {
				throw new IllegalArgumentException("Unsupported request " + exchange.getRequestMethod() + " " + requestType);
			}
		} catch (IllegalArgumentException e) {
			status = 400;
			answer = String.valueOf(e.getMessage()).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private byte[] getLatestDataName(String directory, String filter) {
		File[] files = resolve(directory).toFile().listFiles();
		Pattern pattern = wildcard(filter);
		String latest = null;
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (file.isFile() && pattern.matcher(name).matches() && (latest == null || name.compareTo(latest) > 0)) {
					latest = name;
				}
			}
		}
		if (latest == null) {
			return DataBlock.StringResult.newBuilder().setErrorCode(1)
					.setErrorMessage("NotFoundException: no " + filter + " in " + directory).build().toByteArray();
		}
		return DataBlock.StringResult.newBuilder().setName(latest).build().toByteArray();
	}

	private byte[] getData(String directory, String fileName) throws IOException {
		Path file = resolve(directory + "/" + fileName);
		if (!Files.isRegularFile(file)) {
			return DataBlock.ByteArrayResult.newBuilder().setErrorCode(1)
					.setErrorMessage("NotFoundException").build().toByteArray();
		}
		return DataBlock.ByteArrayResult.newBuilder()
				.setByteArray(ByteString.copyFrom(Files.readAllBytes(file))).build().toByteArray();
	}

	private byte[] getFileList(String directory) {
		File[] files = resolve(directory).toFile().listFiles();
		if (files == null) {
			return DataBlock.MapResult.newBuilder().setErrorCode(1)
					.setErrorMessage("NotFoundException: " + directory).build().toByteArray();
		}
		DataBlock.MapResult.Builder result = DataBlock.MapResult.newBuilder();
		for (File file : files) {
			result.putResultMap(file.getName(), file.isDirectory() ? "D" : String.valueOf(file.length()));
		}
		return result.build().toByteArray();
	}

	private byte[] write(String url, byte[] body) throws IOException {
		Path file = resolve(url);
		Files.createDirectories(file.getParent());
		Files.write(file, body);
		return DataBlock.StringResult.newBuilder().setName(url).build().toByteArray();
	}

	/**
	 * A path given by the client, resolved inside the folder; one that leaves it is refused.
	 */
	private Path resolve(String relative) {
		Path path = root.resolve(relative).normalize();
		if (!path.startsWith(root)) {
			throw new IllegalArgumentException("Path outside the data folder: " + relative);
		}
		return path;
	}

	/**
	 * "*" matches any run of characters and "?" one character.
	 */
	private static Pattern wildcard(String filter) {
		StringBuilder regex = new StringBuilder();
		for (char c : filter.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString());
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return parameters;
	}

	private static String parameter(Map<String, String> parameters, String name) {
		String value = parameters.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("Missing parameter " + name);
		}
		return value;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: GDSServerStub port dataFolder");
			return;
		}
		GDSServerStub stub = new GDSServerStub(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("GDS stand-in serving " + stub.root + " at http://127.0.0.1:" + stub.getPort() + "/DataService");
	}
}
