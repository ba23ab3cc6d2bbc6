// Stand-in for the GitHub REST API: serves the folders under a root folder as repositories.
package com.quabelix.stubs.github;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * The GitHub API calls of the commander, answered from a folder: {@code <root>/<owner>/<repo>/...}
 * is the repository {@code owner/repo}. {@code GET /repos/<owner>/<repo>/contents/<path>} gives a
 * folder's entries or a file with its base64 content; {@code GET /repos/<owner>/<repo>/commits?path=<path>}
 * the last commit of the path, dated by the file's modification time. Start it with
 * {@code java GitHubApiServer.java <root> <port>}; the commander reads it from {@code -Dgithub.api.url=http://localhost:<port>}.
 */
public final class GitHubApiServer implements AutoCloseable {

	private final Path root;
	private final HttpServer server;

	public GitHubApiServer(Path root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/repos/", this::answer);
		server.start();
	}

	/** The base URL of the API (for port 0, the port chosen). */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getRawPath().split("/", 6);
		String query = exchange.getRequestURI().getRawQuery();
		int status = 404;
		String body = "{\"message\": \"Not Found\"}";
		if (parts.length >= 5 && "GET".equals(exchange.getRequestMethod())) {
			Path repo = root.resolve(parts[2]).resolve(parts[3]);
			if (parts[4].equals("contents")) {
				Path file = resolve(repo, parts.length > 5 ? parts[5] : "");
				if (file != null && Files.exists(file)) {
					status = 200;
					body = Files.isDirectory(file) ? listing(repo, file) : entry(repo, file, true);
				}
			} else if (parts[4].equals("commits") && query != null) {
				Path file = resolve(repo, param(query, "path"));
				if (file != null && Files.exists(file)) {
					status = 200;
					body = "[{\"sha\": \"" + sha(file) + "\", \"commit\": {\"committer\": {\"date\": \""
							+ Instant.ofEpochSecond(Files.getLastModifiedTime(file).toInstant().getEpochSecond()) + "\"}}}]";
				}
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The file of the repository at the URL-encoded {@code path}, null outside the repository. */
	private static Path resolve(Path repo, String path) {
		Path file = repo.resolve(URLDecoder.decode(path.replaceAll("^/+", ""), StandardCharsets.UTF_8)).normalize();
		return file.startsWith(repo) ? file : null;
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static String listing(Path repo, Path folder) throws IOException {
		List<String> entries = new ArrayList<>();
		try (Stream<Path> children = Files.list(folder).sorted()) {
			for (Path child : (Iterable<Path>) children::iterator) {
				entries.add(entry(repo, child, false));
			}
		}
		return "[" + String.join(",", entries) + "]";
	}

	/** One content entry as the API gives it (its fields in the API's order, its links last), with the base64 content when {@code withContent}. */
	private static String entry(Path repo, Path file, boolean withContent) throws IOException {
		boolean folder = Files.isDirectory(file);
		String path = repo.relativize(file).toString().replace('\\', '/');
		String htmlUrl = "https://github.com/" + repo.getParent().getFileName() + "/" + repo.getFileName() + (folder ? "/tree/main/" : "/blob/main/") + path;
		StringBuilder json = new StringBuilder("{\"name\": \"").append(file.getFileName()).append("\", \"path\": \"").append(path)
				.append("\", \"sha\": \"").append(sha(file)).append("\", \"size\": ").append(folder ? 0 : Files.size(file))
				.append(", \"html_url\": \"").append(htmlUrl).append("\", \"type\": \"").append(folder ? "dir" : "file").append('"');
		if (withContent) {
			// Wrapped at 60 characters with "\n", as the API does
			String content = Base64.getEncoder().encodeToString(Files.readAllBytes(file)).replaceAll("(.{60})", "$1\\\\n");
			json.append(", \"content\": \"").append(content).append("\", \"encoding\": \"base64\"");
		}
		return json.append(", \"_links\": {\"html\": \"").append(htmlUrl).append("\"}}").toString();
	}

	/** A name for the state of the file: its path, size and modification time hashed. */
	private static String sha(Path file) throws IOException {
		try {
			String state = file + "|" + (Files.isDirectory(file) ? 0 : Files.size(file)) + "|" + Files.getLastModifiedTime(file).toMillis();
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(state.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		GitHubApiServer server = new GitHubApiServer(Path.of(args[0]), Integer.parseInt(args[1]));
		System.out.println("GitHub API stand-in at " + server.getUrl() + " serving " + args[0]);
	}
}
