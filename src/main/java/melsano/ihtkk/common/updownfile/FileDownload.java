/*
 * Sends content to an HTTP client as a file attachment, either from a byte array already in memory
 * or by copying a file from disk in 1024-byte blocks. Both methods set the content type, length
 * and Content-Disposition header, write the body and flush it. Each closes the response stream in
 * a finally block, so the stream is closed even when writing fails.
 */
package melsano.ihtkk.common.updownfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class FileDownload
{
    public void downloadDataStream(byte[] dataStream, String downloadFileName, HttpServletResponse response)
        throws Exception{
        ServletOutputStream op = null;
        try {
            op = response.getOutputStream();
            response.setContentType("application/octet-stream");
            // The length comes from the array, so the header matches the bytes written; a null
            // array throws here, before any body is written.
            response.setContentLength( dataStream.length );
            response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadFileName + "\"");

            op.write(dataStream);
            op.flush();

        } finally {
            try { if (op != null) op.close(); } catch(Exception ex) { throw ex; }
        }
    }

    public void downloadFile(String fpath,String downloadFileName, ServletContext context, HttpServletResponse response)
        throws Exception{
        ServletOutputStream op = null;
        DataInputStream in = null;
        try
        {
            // A missing file throws FileNotFoundException here, before the response is started,
            // so the caller gets an error rather than an empty download.
            File f = new File( fpath );
            int length = 0;
            in = new DataInputStream(new FileInputStream(f));
            op = response.getOutputStream();

            // The servlet container picks the MIME type from the file name in fpath, and
            // application/octet-stream is used when it knows none.
            String mimetype = context.getMimeType( fpath );
            response.setContentType((mimetype != null) ? mimetype : "application/octet-stream");
            response.setContentLength( (int)f.length() );
            response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadFileName + "\"");

            byte[] bbuf = new byte[1024];

            while ((in != null) && ((length = in.read(bbuf)) != -1))
            {
                op.write(bbuf,0,length); 
            }

            op.flush();

        }
        finally {
            // The input file is closed before the response stream, and an exception from either
            // close is rethrown to the caller.
            try {if (in != null) in.close(); if (op != null) op.close();} catch(Exception ex) { throw ex; }
        }
    }
}
