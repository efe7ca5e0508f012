/*
 * Stand-in for the server that publishes the app-update text file VersionCheckTask reads (that
 * server is not reachable here). It serves the files of one local folder over HTTP on 127.0.0.1;
 * the "update_check_url" setting points the app at one of them.
 */
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VersionFileServer {

    private final HttpServer server;

    private VersionFileServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            byte[] body = file.isFile() && file.getParentFile().equals(folder) ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    // Serves the files of folder at the address that address() gives.
    public static VersionFileServer start(File folder) throws IOException {
        return new VersionFileServer(folder.getAbsoluteFile());
    }

    // "http://127.0.0.1:<port>/"; a file's address is this followed by its name.
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
