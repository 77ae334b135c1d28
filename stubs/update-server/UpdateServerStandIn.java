// Update server stand-in: the toolkit's public update server can't be had here. It zips the sample
// repositories kept as plain text in repositories/ into build/ and serves build/ over HTTP on
// localhost. Usage, from the project root: java stubs/update-server/UpdateServerStandIn.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServerStandIn {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path sources = Paths.get("stubs", "update-server", "repositories").toAbsolutePath();
		Path build = sources.resolveSibling("build");
		build(sources, build);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Path file = build.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (file.startsWith(build) && Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Update server stand-in: serving " + build + " at http://localhost:" + port + "/");
	}

	/**
	 * Each repository keeps its catalog.xml; every folder in its descriptors/ and packages/
	 * becomes a zip of the same name.
	 */
	private static void build(Path sources, Path build) throws IOException {
		if (Files.exists(build)) {
			try (Stream<Path> old = Files.walk(build)) {
				for (Path p : old.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
					Files.delete(p);
				}
			}
		}
		for (Path repository : list(sources)) {
			Path out = build.resolve(repository.getFileName().toString());
			Files.createDirectories(out);
			Files.copy(repository.resolve("catalog.xml"), out.resolve("catalog.xml"));
			for (String folder : new String[] { "descriptors", "packages" }) {
				Files.createDirectories(out.resolve(folder));
				for (Path dir : list(repository.resolve(folder))) {
					zip(dir, out.resolve(folder).resolve(dir.getFileName() + ".zip"));
				}
			}
		}
	}

	private static void zip(Path dir, Path target) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target));
				Stream<Path> files = Files.walk(dir)) {
			for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}

	private static List<Path> list(Path dir) throws IOException {
		try (Stream<Path> children = Files.list(dir)) {
			return children.filter(Files::isDirectory).sorted().collect(Collectors.toList());
		}
	}
}
