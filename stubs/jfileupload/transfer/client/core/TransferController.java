/*
 * Stand-in for the upload client library (not served by any registry): sends the source files as
 * multipart/form-data to the url of the settings, in a thread of its own, zipped when ziponfly is
 * true, and reports the progress to its listeners.
 */
package jfileupload.transfer.client.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransferController {

    private final Properties conf;

    private final List<TransferListener> listeners = new ArrayList<TransferListener>();

    private List<File> source = new ArrayList<File>();

    public TransferController(Properties conf) {
        this.conf = conf;
    }

    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
    }

    public void setSource(List paths) {
        source = new ArrayList<File>();
        for (Object path : paths) {
            source.add(new File(path.toString()));
        }
    }

    /** This client does not resume transfers, so none starts past the first byte. */
    public long getResumeOffset() {
        return 0L;
    }

    public void begin() {
        Thread thread = new Thread(this::transfer, "upload");
        thread.start();
    }

    private void transfer() {
        List<File> files = source;
        List<String> fileNames = new ArrayList<String>();
        try {
            listeners.forEach(l -> l.transferTriggered(files, 0));
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            final long totalData = total;
            listeners.forEach(l -> l.transferStarted(this, totalData));
            for (File file : files) {
                byte[] response = send(file);
                fileNames.add(file.getName());
                listeners.forEach(l -> l.transferCompleted(this, response));
            }
            listeners.forEach(l -> l.transferDone(fileNames));
        } catch (Exception ex) {
            ClientException failure = new ClientException("Upload failed: " + ex.getMessage(), ex);
            listeners.forEach(l -> l.transferFailed(failure));
        }
    }

    private byte[] send(File file) throws Exception {
        int chunkSize = Integer.parseInt(conf.getProperty("chunksize", "4096"));
        boolean zip = Boolean.parseBoolean(String.valueOf(conf.get("ziponfly")));
        String boundary = "----upload" + System.nanoTime();

        HttpURLConnection connection = (HttpURLConnection) new URL(conf.getProperty("url")).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setChunkedStreamingMode(chunkSize);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 1; conf.containsKey("param" + i); i++) {
                Object value = conf.get("value" + i);
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + conf.getProperty("param" + i)
                        + "\"\r\n\r\n" + (value == null ? "" : value) + "\r\n");
            }
            String fileName = zip ? file.getName() + ".zip" : file.getName();
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + conf.getProperty("paramfile")
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            ZipOutputStream zipOut = zip ? new ZipOutputStream(new NonClosing(out)) : null;
            if (zip) {
                zipOut.putNextEntry(new ZipEntry(file.getName()));
            }
            OutputStream fileOut = zip ? zipOut : out;
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[chunkSize];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, read);
                    final long chunk = read;
                    listeners.forEach(l -> l.dataRead(chunk));
                }
            }
            if (zip) {
                zipOut.closeEntry();
                zipOut.close();
            }
            write(out, "\r\n--" + boundary + "--\r\n");
        }

        int status = connection.getResponseCode();
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        if (body != null) {
            body.transferTo(response);
            body.close();
        }
        if (status >= 300) {
            throw new Exception("HTTP " + status + " " + response.toString(StandardCharsets.UTF_8));
        }
        return response.toByteArray();
    }

    private static void write(OutputStream out, String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the zip stream finish without closing the request body under it. */
    private static class NonClosing extends java.io.FilterOutputStream {

        NonClosing(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws java.io.IOException {
            flush();
        }
    }
}
