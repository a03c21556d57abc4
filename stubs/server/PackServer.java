// Stand-in for the language-pack server that CallNative.url() points at; the real one can't be had here.
// It listens on 127.0.0.1: GET /packs/<name>.zip answers a zip of the folder <packs>/<name>/ (entries under
// <name>/) with its Content-Length, and 404 for a name that has no folder. Point the library at it with the
// JVM property mylibrary.url=http://127.0.0.1:<port>/packs/
// Run on its own: java stubs/server/PackServer.java [port] [packs folder, default stubs/packs]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackServer {
    private final HttpServer server;

    private PackServer(HttpServer server) {
        this.server = server;
    }

    public static PackServer start(int port, File packs) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/packs/", exchange -> serve(exchange, packs));
        server.start();
        return new PackServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, File packs) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/packs/".length());
        String name = file.endsWith(".zip") ? file.substring(0, file.length() - 4) : "";
        File folder = new File(packs, name);
        if (!name.matches("[\\w-]+") || !folder.isDirectory()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] zip = zip(folder.toPath(), name);
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
        }
    }

    private static byte[] zip(Path folder, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(name + "/" + folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        PackServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/packs"));
        System.out.println("pack server: mylibrary.url=http://127.0.0.1:" + server.port() + "/packs/");
    }
}
