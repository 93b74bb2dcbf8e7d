// Stand-in for the game's report and update backend, which can't be had here: a loopback HTTP
// server (JDK only). POST on /report stores each body as its own file in the folder and answers
// with the X-Luna-Report header (204, or 400 for an empty body); GET serves the folder's files
// (the app index JSON, the APK). Start: java stubs/host/stubs/LunaServer.java PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class LunaServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger reports = new AtomicInteger();

    public LunaServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST") && path.equals("/report")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                ex.getResponseHeaders().add("X-Luna-Report", "1");
                if (body.length == 0) {
                    ex.sendResponseHeaders(400, -1);
                    return;
                }
                Files.write(new File(folder, "report-" + reports.incrementAndGet() + ".json").toPath(), body);
                ex.sendResponseHeaders(204, -1);
                return;
            }
            File file = new File(folder, path.substring(1));
            if (!ex.getRequestMethod().equals("GET") || path.contains("..") || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LunaServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("LunaServer on 127.0.0.1:" + args[0] + ", folder " + args[1]);
    }
}
