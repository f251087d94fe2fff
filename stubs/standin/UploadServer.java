/*
 * Stand-in for the tax office's upload endpoint: a small HTTP server on localhost that takes the
 * applet's multipart/form-data upload, prints its form fields and stores the file, unzipped, in a
 * folder.
 * Start: UploadServer <port> <folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UploadServer {

    /** The form fields of the last upload, by name. */
    public final Map<String, String> fields = new LinkedHashMap<String, String>();

    private final File folder;

    private final HttpServer server;

    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Upload server on http://localhost:" + server.getAddress().getPort() + "/upload storing in " + folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer = "OK";
        int status = 200;
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(exchange.getRequestMethod()) || contentType == null || !contentType.contains("boundary=")) {
                throw new IOException("Expected a multipart/form-data POST");
            }
            fields.clear();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersStart = start + boundary.length + 2;
                int next = indexOf(body, boundary, headersStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName == null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                    System.out.println("field " + name + " = " + fields.get(name));
                } else {
                    store(fileName, content);
                }
                start = next;
            }
        } catch (Exception ex) {
            status = 400;
            answer = ex.getMessage();
        }
        byte[] response = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private void store(String fileName, byte[] content) throws IOException {
        if (!fileName.endsWith(".zip")) {
            Files.write(new File(folder, new File(fileName).getName()).toPath(), content);
            System.out.println("stored " + fileName);
            return;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, new File(entry.getName()).getName());
                Files.write(target.toPath(), zip.readAllBytes());
                System.out.println("stored " + target);
            }
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
    }
}
