package javame.sdk.uc.standalone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

/**
 * Writes an update server repository in the layout that NewPackage reads, and serves it over HTTP.
 */
class TestRepository {

	private final File dir;
	/**
	 * Accumulates every package added so far. catalog.xml is rewritten in full on each add.
	 */
	private final StringBuilder catalog = new StringBuilder();

	TestRepository(File dir) {
		this.dir = dir;
	}

	/**
	 * Adds a package whose archive holds "<id>/<id>-<version>.txt"; dependsOn is "id:version" or
	 * null, license the text of its own license.txt or null.
	 */
	TestRepository add(String id, String version, String type, String dependsOn, String license) throws IOException {
		// Values go in without XML escaping, so ids, versions and types must hold no quotes or
		// '<'.
		catalog.append("<package id=\"" + id + "\" version=\"" + version + "\" type=\"" + type + "\">");
		if (dependsOn != null) {
			// "libs:1.0" gives ["libs", "1.0"]. A value without a colon throws at index 1.
			String[] dependency = dependsOn.split(":");
			catalog.append("<dependsOn id=\"" + dependency[0] + "\" version=\"" + dependency[1] + "\"/>");
		}
		catalog.append("</package>");
		Files.write(new File(dir, "catalog.xml").toPath(), ("<catalog>" + catalog + "</catalog>").getBytes(StandardCharsets.UTF_8));
		// license.txt is added only when license is non-null.
		zip(new File(dir, "descriptors/" + id + "_descriptor.zip"), "descriptor.properties",
				"Short-Name=" + id + "\nDescription=About " + id + "\n", "license.txt", license);
		// The entry's text is the version. The version in the file name lets tests tell old files
		// from new ones, e.g. "libs/libs-1.9.txt" against "libs/libs-1.10.txt".
		zip(new File(dir, "packages/" + id + ".zip"), id + "/" + id + "-" + version + ".txt", version, null, null);
		return this;
	}

	String fileURL() {
		// For an existing directory, File.toURI ends in "/".
		return dir.toURI().toString();
	}

	/** Serves the repository on a free port of localhost; the caller stops the server. */
	HttpServer serve() throws IOException {
		// Port 0 takes a free port; backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// "/catalog.xml" maps to dir/catalog.xml.
			File file = new File(dir, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				// -1 means the response has no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void zip(File target, String name1, String text1, String name2, String text2) throws IOException {
		target.getParentFile().mkdirs();
		// Closing the stream writes the zip's central directory.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
			zip.putNextEntry(new ZipEntry(name1));
			zip.write(text1.getBytes(StandardCharsets.UTF_8));
			// name2 is ignored when text2 is null.
			if (text2 != null) {
				zip.putNextEntry(new ZipEntry(name2));
				zip.write(text2.getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
