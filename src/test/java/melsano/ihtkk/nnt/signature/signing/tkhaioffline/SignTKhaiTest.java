/*
 * Signs PDF declarations with the default page parameters and checks them with iText. A generated
 * PDF must end up with exactly one signature that verifies. A file that has only a .pdf suffix
 * must be reported by message and left byte for byte as it was.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class SignTKhaiTest {

    /**
     * Builds a one-page PDF with a single paragraph in a temporary file named from the given
     * prefix; the upload tests reuse it.
     */
    static File pdf(String name) throws Exception {
        File file = File.createTempFile(name, ".pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("To khai thue GTGT 01/GTGT"));
        document.close();
        return file;
    }

    @Test
    public void signsPdfDeclaration() throws Exception {
        File declaration = pdf("tkhai");
        Page page = new Page().open(declaration.getPath()).press("sign-tkhai");

        assertEquals("[Ký tệp tờ khai thành công!]", page.messages.toString());
        java.security.Security.addProvider(new BouncyCastleProvider());
        // The signature names are read from the signed file's AcroFields, and the only one must
        // verify.
        AcroFields fields = new PdfReader(declaration.getPath()).getAcroFields();
        assertEquals(1, fields.getSignatureNames().size());
        assertTrue(fields.verifySignature(fields.getSignatureNames().get(0)).verify());
    }

    @Test
    public void reportsAFileThatCannotBeSignedAsPdf() throws Exception {
        // Plain text with a .pdf suffix, which cannot be signed as a PDF.
        File declaration = File.createTempFile("tkhai", ".pdf");
        Files.write(declaration.toPath(), "To khai thue GTGT 01/GTGT".getBytes());
        Page page = new Page().open(declaration.getPath()).press("sign-tkhai");

        assertEquals("[Không thể ký được tệp tờ khai: " + declaration.getPath() + "]", page.messages.toString());
        // After the failure the file must still hold its original bytes.
        assertEquals("To khai thue GTGT 01/GTGT", new String(Files.readAllBytes(declaration.toPath())));
    }
}
