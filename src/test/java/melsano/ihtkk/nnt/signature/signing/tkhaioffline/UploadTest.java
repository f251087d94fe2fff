/*
 * Starts an UploadServer on a free port for each test, storing into a temporary folder, and points
 * the page's url parameter at it before pressing select, sign and upload actions. An upload counts
 * as finished when the console shows the applet calling finishUploadFile on the page. The stored
 * file must equal the local one, and the form fields the page supplied must arrive with it.
 * Refused uploads leave the folder empty, and a failed connection is reported in a message,
 * followed by the progress bar being closed.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.UploadServer;

public class UploadTest {

    private File received;
    private UploadServer server;

    @Before
    public void startServer() throws Exception {
        received = Files.createTempDirectory("received").toFile();
        server = new UploadServer(0, received);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Page page(String... overrides) throws Exception {
        Page page = new Page(overrides);
        // The url is set after construction but before open, so the applet starts with it.
        page.parameters.setProperty("url", "http://localhost:" + server.getPort() + "/upload");
        return page;
    }

    /**
     * Waits up to 200 × 100 ms, about 20 seconds, for the finishUploadFile call to appear in the
     * console, then requires it. The stored file carries the local file's name.
     */
    private File uploaded(File declaration, Page page) throws Exception {
        File stored = new File(received, declaration.getName());
        for (int i = 0; i < 200 && !page.console.toString().contains("finishUploadFile"); i++) {
            Thread.sleep(100);
        }
        assertTrue(page.console.toString().contains("JavaScript: finishUploadFile()"));
        return stored;
    }

    @Test
    public void uploadsSignedPdfWithThePageFields() throws Exception {
        File declaration = SignTKhaiTest.pdf("tkhai");
        Page page = page().open(declaration.getPath()).press("sign-tkhai", "upload");

        // The local file is read after signing, so the server must have received the signed bytes.
        assertArrayEquals(Files.readAllBytes(declaration.toPath()), Files.readAllBytes(uploaded(declaration, page).toPath()));
        assertEquals("upload", server.fields.get("todo"));
        assertEquals(declaration.getPath(), server.fields.get("uploadedFileName"));
        assertEquals("example-session", server.fields.get("cookievalue"));
        assertTrue(page.console.toString().contains("JavaScript: showUploadProgressBar()"));
    }

    @Test
    public void refusesUnsignedPdfAndPdfSignedForAnotherMst() throws Exception {
        File unsigned = SignTKhaiTest.pdf("unsigned");
        File other = SignTKhaiTest.pdf("other");
        // Even with checkTin false, the unsigned PDF is refused for having no signature. Beta then
        // signs the other file, and with checkTin true its upload is refused for the wrong MST.
        Page page = page("checkTin=false").open(unsigned.getPath()).press("select", "upload");

        page.holder = "Beta";
        page.open(other.getPath()).press("sign-tkhai");
        page.parameters.setProperty("checkTin", "true");
        page.press("upload");

        assertEquals("[Tệp tờ khai " + unsigned.getPath() + " chưa được ký điện tử, Ký tệp tờ khai thành công!, "
                + "Chữ ký trên tệp " + other.getPath() + " Không hợp pháp với MST: 0101-234567]", page.messages.toString());
        // Neither refused file may reach the server.
        assertEquals(0, received.list().length);
    }

    @Test
    public void uploadsTheFileNamedOnThePageUncheckedWhenNotValidXml() throws Exception {
        File typed = SignAttachmentAndXmlTest.xml("<HSoThueDTu/>");
        // The applet is first opened on a path that does not exist and then reopened on the real
        // file, with fileNameFieldName pointing at another field. The real file's bytes must be
        // what arrives, with no check, because validXML is FALSE.
        Page page = page("validXML=FALSE", "tkhaiFormat=3").open("/nonexistent/first.xml");
        page.parameters.setProperty("fileNameFieldName", "typedName");
        page.open(typed.getPath()).press("select", "upload");

        assertArrayEquals(Files.readAllBytes(typed.toPath()), Files.readAllBytes(uploaded(typed, page).toPath()));
        // The format given in the parameters must appear in the page field named by
        // tkhaiFormatFieldName.
        assertEquals("3", page.field("tkhaiFormatFieldName"));
    }

    @Test
    public void tellsThePageWhenTheUploadFails() throws Exception {
        File declaration = SignTKhaiTest.pdf("tkhai");
        Page page = page("validXML=FALSE").open(declaration.getPath());
        // The server is stopped before the upload, so the connection fails.
        server.stop();
        page.press("select", "upload");
        // The upload runs in the background, so this waits up to about 20 seconds for the failure
        // message.
        for (int i = 0; i < 200 && page.messages.isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertEquals(1, page.messages.size());
        assertTrue(page.messages.get(0).startsWith("Tải tệp tờ khai lên không thành công: "));
        // closeProgressBar must be the last call the applet printed.
        assertTrue(page.console.toString().endsWith("JavaScript: closeProgressBar()\n"));
    }
}
