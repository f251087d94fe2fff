package example;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import melsano.ihtkk.common.updownfile.DownloadVO;
import melsano.ihtkk.common.updownfile.FileDownload;

/**
 * Hosts FileDownload in a servlet container (embedded Jetty on localhost):
 * /download/data sends a DownloadVO's bytes under its file name, /download/file/NAME sends the
 * file NAME of the folder given, with its MIME type.
 * Usage: DownloadExample [port, default 8766] [folder, default .]
 */
public class DownloadExample {

    public static class DownloadServlet extends HttpServlet {

        /**
         * Folder that /file/ requests read from, set once in start.
         */
        private final File folder;

        public DownloadServlet(File folder) {
            this.folder = folder;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            try {
                // A request to /download itself has null path info; String.valueOf turns that into
                // "null", which matches no branch and ends in 404.
                String path = String.valueOf(request.getPathInfo());
                if (path.equals("/data")) {
                    DownloadVO download = new DownloadVO();
                    // With no mst parameter, both the file name and the content carry the text
                    // null, e.g. 01GTGT-null.txt.
                    download.setFileName("01GTGT-" + request.getParameter("mst") + ".txt");
                    download.setTkhaiContent(("To khai thue GTGT mau 01/GTGT, MST " + request.getParameter("mst")).getBytes(StandardCharsets.UTF_8));
                    new FileDownload().downloadDataStream(download.getTkhaiContent(), download.getFileName(), response);
                } else if (path.startsWith("/file/")) {
                    String name = new File(path.substring("/file/".length())).getName();
                    new FileDownload().downloadFile(new File(folder, name).getPath(), name, getServletContext(), response);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (Exception ex) {
                // This doGet declares no checked exceptions, so every failure, sendError's
                // included, is rethrown unchecked for the container to handle.
                throw new IllegalStateException("Download failed: " + ex.getMessage(), ex);
            }
        }
    }

    public static Server start(int port, File folder) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        // Port 0 lets the system choose a free port; getLocalPort below prints the port actually
        // bound.
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new DownloadServlet(folder)), "/download/*");
        server.setHandler(context);
        server.start();
        System.out.println("Downloads on http://localhost:" + connector.getLocalPort() + "/download/ from " + folder.getAbsolutePath());
        return server;
    }

    public static void main(String[] args) throws Exception {
        // join blocks the main thread until the server stops.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8766, new File(args.length > 1 ? args[1] : ".")).join();
    }
}
