/*
 * Starts the example download server on a free port, serving a temporary folder that holds one
 * PDF, and fetches from it over HTTP. One path returns generated bytes for the tax code given in
 * the query; another returns a stored file by name. Both must arrive as attachments with the right
 * type, file name, length and body, and a missing file yields status 500. The server and the
 * folder live for the whole class.
 */
package melsano.ihtkk.common.updownfile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import example.DownloadExample;

public class FileDownloadTest {

    private static Server server;
    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        folder = Files.createTempDirectory("downloads").toFile();
        Files.write(new File(folder, "01GTGT.pdf").toPath(), "%PDF-1.4 to khai".getBytes(StandardCharsets.US_ASCII));
        // Port 0 lets the system pick a free port; the actual port is read back from the connector
        // whenever a URL is built.
        server = DownloadExample.start(0, folder);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String path) throws Exception {
        // Assumes the first connector is a ServerConnector, whose getLocalPort gives the port
        // actually bound.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return (HttpURLConnection) new URL("http://localhost:" + port + "/download/" + path).openConnection();
    }

    /**
     * The bodies are compared as UTF-8 text, which for these ASCII payloads is the same as
     * comparing bytes. Content-Length must equal the byte count.
     */
    private static void assertDownload(HttpURLConnection download, String type, String name, byte[] body) throws Exception {
        assertEquals(200, download.getResponseCode());
        assertEquals(type, download.getContentType());
        assertEquals("attachment; filename=\"" + name + "\"", download.getHeaderField("Content-Disposition"));
        assertEquals(body.length, download.getContentLength());
        assertEquals(new String(body, StandardCharsets.UTF_8), new String(download.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void sendsBytesAndFilesAsAttachments() throws Exception {
        // The attachment name is built from the mst query value: 0101234567 gives
        // 01GTGT-0101234567.txt.
        assertDownload(get("data?mst=0101234567"), "application/octet-stream", "01GTGT-0101234567.txt",
                "To khai thue GTGT mau 01/GTGT, MST 0101234567".getBytes(StandardCharsets.UTF_8));
        // The expected bytes come from the same file the server sends: "%PDF-1.4 to khai" is 16
        // bytes, so Content-Length must be 16.
        assertDownload(get("file/01GTGT.pdf"), "application/pdf", "01GTGT.pdf",
                Files.readAllBytes(new File(folder, "01GTGT.pdf").toPath()));
    }

    @Test
    public void missingFileIsAnError() throws Exception {
        assertEquals(500, get("file/missing.pdf").getResponseCode());
    }
}
