/*
 * Signs attachment workbooks and an XML declaration through a Page, then checks the results with
 * separate verifiers. An .xlsx (format 6) gets a signature inside its package. An .xls (format 5)
 * is signed detached, with the signature and certificate chain written into page fields. An XML
 * declaration (format 3) gets a Signature element inside CKyDTu and must verify only while the
 * declared data is unchanged. The static helpers build the temporary inputs and are shared with
 * the package's other tests.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.w3c.dom.Document;

import melsano.ihtkk.common.IHTKKException;
import melsano.ihtkk.common.signature.ooxmlsignature.OOXMLSignatureVerifier;
import melsano.ihtkk.common.signature.xmlsignature.XMLVerifier;

public class SignAttachmentAndXmlTest {

    /**
     * A minimal declaration: tax code 0101234567, which the Alpha holder's certificate carries;
     * one value, ct21, which the tamper check changes; and an empty CKyDTu element that receives
     * the signature.
     */
    static final String DECLARATION = "<HSoThueDTu><HSoKhaiThue><TTinChung><MST>0101234567</MST></TTinChung>"
            + "<CTieuTKhaiChinh><ct21>1000</ct21></CTieuTKhaiChinh></HSoKhaiThue><CKyDTu/></HSoThueDTu>";

    /**
     * Writes a workbook of either format, with one sheet and one text cell, to a new temporary
     * file. The caller must pass the suffix that matches the workbook type.
     */
    static File workbook(Workbook workbook, String suffix) throws Exception {
        File file = File.createTempFile("bke", suffix);
        workbook.createSheet("BK01").createRow(0).createCell(0).setCellValue("Bang ke");
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    static File xml(String content) throws Exception {
        File file = File.createTempFile("tkhai", ".xml");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Namespace awareness is needed so that getLocalName returns "Signature"; a parser that is not
     * namespace-aware leaves local names null.
     */
    static Document parse(File file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(file);
    }

    @Test
    public void signsXlsxInsideTheFile() throws Exception {
        File bke = workbook(new XSSFWorkbook(), ".xlsx");
        Page page = new Page("tkhaiFormat=6").open(bke.getPath()).press("sign-bke");

        assertEquals("[Ký tệp tờ khai thành công!]", page.messages.toString());
        // The package must hold at least one signature part, and POI must verify it using a
        // default SignatureConfig.
        assertFalse(OOXMLSignatureVerifier.getSignatureParts(bke.getPath()).isEmpty());
        SignatureInfo signatureInfo = new SignatureInfo();
        signatureInfo.setSignatureConfig(new SignatureConfig());
        signatureInfo.setOpcPackage(OPCPackage.open(bke.getPath(), PackageAccess.READ));
        assertTrue(signatureInfo.verifySignature());
    }

    @Test
    public void signsXlsDetachedIntoThePageFields() throws Exception {
        File bke = workbook(new HSSFWorkbook(), ".xls");
        Page page = new Page("tkhaiFormat=5").open(bke.getPath()).press("sign-bke");

        X509Certificate signer = page.signingCertificate();
        // The signer's subject must carry the MST of the declaration's holder.
        assertTrue(signer.getSubjectX500Principal().getName().contains("MST:0101234567"));
        // The detached signature is SHA256withRSA over the whole file's bytes, stored as Base64 in
        // signatureField.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(signer);
        signature.update(Files.readAllBytes(bke.toPath()));
        assertTrue(signature.verify(Base64.getDecoder().decode(page.field("signatureField"))));
    }

    @Test
    public void signsXmlThatVerifiesUntilTheDataChanges() throws Exception {
        File declaration = xml(DECLARATION);
        Page page = new Page("tkhaiFormat=3").open(declaration.getPath()).press("sign-xml");

        assertEquals("[Ký tệp tờ khai thành công!]", page.messages.toString());
        Document signed = parse(declaration);
        // The Signature element must be the first child of CKyDTu.
        assertEquals("Signature", signed.getElementsByTagName("CKyDTu").item(0).getFirstChild().getLocalName());
        // Verification of the part at this path must pass without throwing.
        XMLVerifier.verifySignatureXML(signed, "/HSoThueDTu/HSoKhaiThue");

        // Changing ct21 from 1000 to 9000 inside the signed part must make verification throw
        // IHTKKException. The changed copy goes to a new file, so the signed original is left as
        // it was.
        String changed = new String(Files.readAllBytes(declaration.toPath()), StandardCharsets.UTF_8).replace("<ct21>1000<", "<ct21>9000<");
        try {
            XMLVerifier.verifySignatureXML(parse(xml(changed)), "/HSoThueDTu/HSoKhaiThue");
            fail("a changed declaration must not verify");
        } catch (IHTKKException expected) {
        }
    }
}
