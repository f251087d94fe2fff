/*
 * Lets a web page sign a tax declaration file on the user's machine and check that it is signed
 * before passing it to the inherited upload. Page script calls the javaScript entry points, which
 * run the work under doPrivileged. init finds two page input fields that carry a detached
 * certificate chain and signature back to the page. sign builds an InitSigning from page
 * parameters, unlocks the key and picks a signer by declaration format: PDF, XML and OOXML files
 * are signed and rewritten in place, while other formats get a detached signature written into the
 * page fields. upload then checks, per format, that the file or those fields hold a signature
 * before calling the superclass upload; tkhaiFormat and selectedUploadFileName are inherited state
 * shared by every step.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaioffline;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import netscape.javascript.JSObject;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.tika.Tika;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import melsano.ihtkk.common.IHTKKException;
import melsano.ihtkk.common.signature.Base64Utils;
import melsano.ihtkk.common.signature.TKhaiFormat;
import melsano.ihtkk.common.signature.ooxmlsignature.OOXMLSignatureVerifier;
import melsano.ihtkk.common.signature.ooxmlsignature.OOXMLSigner;
import melsano.ihtkk.common.signature.pdfsignature.PDFSigner;
import melsano.ihtkk.common.signature.xmlsignature.XMLSigner;
import melsano.ihtkk.common.signature.xmlsignature.XMLVerifier;
import melsano.ihtkk.nnt.signature.signing.InitSigning;
import melsano.ihtkk.nnt.signature.signing.SignUtils;
import melsano.ihtkk.nnt.signature.signing.TKhaiUploader;

public class TKhaiOfflineSigner extends TKhaiUploader {

    /**
     * Page parameter names whose values are the element ids that init looks up to find the two
     * page fields.
     */
    protected static final String CERT_CHAIN_FIELD_PARAM = "certChainField";
    protected static final String SIGNATURE_FIELD_PARAM = "signatureField";

    /**
     * Page input that receives the Base64 certificate chain after signing; upload reads it back to
     * decide whether an Excel 97 or .doc file counts as signed.
     */
    private JSObject certChainField;

    /**
     * Page input holding the Base64 detached signature over the whole file's bytes; only the
     * non-OOXML branch of performSignTKhai sets it.
     */
    private JSObject signatureField;

    /**
     * Replaced on each sign call; performSignTKhai and the XML branch of signTKhai read key
     * material and the encoded chain from it, so they depend on sign having run first.
     */
    private InitSigning signer;

    private String pkcs11LibraryNameList;

    private String sha256Alg = "SHA256withRSA";
    private String sha1Alg = "SHA1withRSA";

    /**
     * Starts as SHA1withRSA and is switched to SHA256withRSA when the leaf certificate is itself
     * signed that way; nothing resets it, so later signatures on the same instance keep SHA-256.
     */
    private String signMethod = sha1Alg;

    /**
     * Shared instance, used only for name-based media type detection in isSignedTKhaiOOXML.
     */
    private static Tika tika = new Tika();

    @Override
    public void javaScriptChooseFile() {
        // Page script calls run under this code's own permissions through doPrivileged, so file
        // and key store access is not limited by the calling script's context; every javaScript
        // entry point below is wrapped the same way.
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                chooseFileAction();
                return null;
            }
        });
    }

    @Override
    public void javaScriptSetSelectedUploadFileName() {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                setSelectedUploadFileName();
                return null;
            }
        });
    }

    @Override
    public void javaScriptUploadFile() {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                upload();
                return null;
            }
        });
    }

    /**
     * Ký tờ khai chính
     */
    public void javaScriptSignTKhai() {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                // Code 1 lets signTKhai choose the signer from tkhaiFormat.
                sign(1);
                return null;
            }
        });
    }

    /**
     * Ký báo kê
     */
    public void javaScriptSignBKe() {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                // Code 2 goes straight to performSignTKhai, whatever the format.
                sign(2);
                return null;
            }
        });
    }

    /**
     * Ký tờ khai XML
     */
    public void javaScriptSignXML() {
        AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                // Code 3 always uses the XML signer.
                sign(3);
                return null;
            }
        });
    }

    @Override
    public void init() {
        // upload and performSignTKhai read and write these two fields directly, so they depend on
        // init having found both elements.
        JSObject browserWindow = JSObject.getWindow(this);

        String certChainFieldName = getParameter(CERT_CHAIN_FIELD_PARAM);
        certChainField = (JSObject) browserWindow.eval("document.getElementById('" + certChainFieldName + "')");

        String signatureFieldName = getParameter(SIGNATURE_FIELD_PARAM);
        signatureField = (JSObject) browserWindow.eval("document.getElementById('" + signatureFieldName + "')");
    }

    @Override
    protected void upload() {
        // Both values may be empty when nothing has been signed yet; only the Excel 97 and .doc
        // check below uses them.
        String certChain = (String) certChainField.getMember("value");
        String signature = (String) signatureField.getMember("value");

        // The page's tinValid parameter is the TIN that a PDF signing certificate must carry in
        // checkTinSignaturePDF.
        String activeTin = getParameter("tinValid");

        String xPath_data = this.getParameter("xPath_data");
        this.getParameter("xPath_sign");

        String validXML = this.getParameter("validXML");
        // When validXML is exactly "FALSE", every signature check is skipped: the current format
        // is written into a page field and uploadNotValid runs instead.
        if ("FALSE".equals(validXML)) {
            JSObject browserWindow = JSObject.getWindow(this);
            String tkhaiFormatFieldName = getParameter("tkhaiFormatFieldName");
            JSObject tkhaiFormatField = (JSObject) browserWindow.eval("document.getElementById('" + tkhaiFormatFieldName + "')");
            tkhaiFormatField.setMember("value", tkhaiFormat);

            super.uploadNotValid();
        } else {
            // Text after the last dot, e.g. "bk.DOCX" gives "DOCX", which is matched
            // case-insensitively below; a name with no dot yields the whole name (lastIndexOf -1,
            // plus 1, is 0), and a null name defaults to "doc".
            String ext = null != selectedUploadFileName ? selectedUploadFileName.substring(selectedUploadFileName.lastIndexOf(".") + 1) : "doc";
            // A PDF needs at least one signature and a signer chain carrying the active TIN;
            // either failure shows a message and returns without uploading.
            if (tkhaiFormat == TKhaiFormat.TKHAI_THONG_THUONG || tkhaiFormat == TKhaiFormat.TKHAI_THONG_THUONG_ONLINE) {
                if (!isSignedTKhaiPDF(selectedUploadFileName)) {
                    JOptionPane.showMessageDialog(this, "Tệp tờ khai " + selectedUploadFileName + " chưa được ký điện tử", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                    return;
                } else if (!checkTinSignaturePDF(selectedUploadFileName, activeTin)) {
                    JOptionPane.showMessageDialog(this, "Chữ ký trên tệp " + selectedUploadFileName + " Không hợp pháp với MST: " + activeTin, "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            } else if (tkhaiFormat == TKhaiFormat.TKHAI_XML) {
                // Kiểm tra việc ký tờ khai XML
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Namespace awareness is needed for getElementsByTagNameNS to find Signature in
                // the XML Signature namespace; the two features stop parsing from loading external
                // entities.
                dbf.setNamespaceAware(true);
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    Document doc = dbf.newDocumentBuilder().parse(new File(selectedUploadFileName));
                    NodeList nl = doc.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
                    System.out.println(nl.getLength());

                    // Zero Signature elements means unsigned; otherwise XMLVerifier must accept a
                    // signature over the xPath_data content, and any exception it throws is
                    // reported the same way.
                    if (nl.getLength() == 0) {
                        JOptionPane.showMessageDialog(this, "Tệp tờ khai " + selectedUploadFileName + " chưa được ký điện tử", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    } else {
                        try {
                            XMLVerifier.verifySignatureXML(doc, xPath_data);
                        } catch (IHTKKException ex) {
                            JOptionPane.showMessageDialog(this, "Không tìm thấy chữ ký hợp lệ với nội dung được ký trong file: " + selectedUploadFileName + "", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        } catch (Exception e) {
                            JOptionPane.showMessageDialog(this, "Không tìm thấy chữ ký hợp lệ với nội dung được ký trong file: " + selectedUploadFileName + "", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                    }
                } catch (ParserConfigurationException ex) {
                    // Parser configuration, malformed XML and unreadable files all give the same
                    // message and no upload.
                    JOptionPane.showMessageDialog(this, "Không đọc được tệp " + selectedUploadFileName + "", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                    return;
                } catch (SAXException ex) {
                    JOptionPane.showMessageDialog(this, "Không đọc được tệp " + selectedUploadFileName + "", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                    return;
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "Không đọc được tệp " + selectedUploadFileName + "", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            } else if ((tkhaiFormat == TKhaiFormat.TKHAI_QTOAN_TNCN_EXCEL97
                    || tkhaiFormat == TKhaiFormat.TKHAI_PHU_LUC_EXCEL97
                    || (tkhaiFormat == TKhaiFormat.TKHAI_PHU_LUC_DOC && "doc".equalsIgnoreCase(ext)))
                    && (certChain == null || "".equals(certChain) || signature == null || "".equals(signature))) {
                // Reached for Excel 97 and .doc appendix files when either page field is null or
                // empty, since these formats keep their signature in the page fields rather than
                // in the file.
                JOptionPane.showMessageDialog(this, "Tệp tờ khai " + selectedUploadFileName + " chưa được ký điện tử", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                return;
            } else if ((tkhaiFormat == TKhaiFormat.TKHAI_PHU_LUC_EXCEL2007
                    || tkhaiFormat == TKhaiFormat.TKHAI_QTOAN_TNCN_EXCEL2007
                    || (tkhaiFormat == TKhaiFormat.TKHAI_PHU_LUC_DOC && "docx".equalsIgnoreCase(ext)))
                    && !isSignedTKhaiOOXML(selectedUploadFileName)) {
                // Reached for OOXML formats and .docx appendices whose package holds no signature
                // part.
                JOptionPane.showMessageDialog(this, "Tệp tờ khai " + selectedUploadFileName + " chưa được ký điện tử", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Reached for every format not rejected above, including formats that have no check
            // here.
            super.upload();
        }
    }

    /**
     * Runs one signing pass: shows the progress bar, takes the file name from a page field,
     * configures a new signer from page parameters, unlocks the key, then dispatches on loaiHoSo;
     * any value other than 1, 2 or 3 signs nothing.
     */
    private void sign(int loaiHoSo) {
        JSObject browserWindow = JSObject.getWindow(this);

        browserWindow.call("showSignProgressBar", null);

        // check selected file
        String fileNameFieldName = getParameter("fileNameFieldName");

        String dateSinging = getParameter("dateSinging");
        String timezoneSinging = getParameter("timezoneSinging");

        JSObject fileNameField = (JSObject) browserWindow.eval("document.getElementById('" + fileNameFieldName + "')");
        // Overwrites the inherited file name, so signing and a later upload both act on the file
        // the page currently names.
        selectedUploadFileName = (String) fileNameField.getMember("value");

        String checkCertSerialNumber = getParameter("checkCertSerialNumber");
        String activeCertSerialNumber = getParameter("certSerialNumber");

        String checkTin = getParameter("checkTin");
        String tinValid = getParameter("tinValid");

        String xPath_data = this.getParameter("xPath_data");
        String xPath_sign = this.getParameter("xPath_sign");

        pkcs11LibraryNameList = getParameter("pkcs11LibraryNameList");

        // Every setting comes from page parameters; later steps read the key, chain, certificate,
        // provider and XPaths back from this instance.
        signer = new InitSigning();
        signer.setActiveCertSerialNumber(activeCertSerialNumber);
        signer.setCheckCertSerialNumber(checkCertSerialNumber);
        signer.setPkcs11LibraryNameList(pkcs11LibraryNameList);

        signer.setCheckTin(checkTin);
        signer.setTinValid(tinValid);
        signer.setDateSinging(dateSinging);
        signer.setTimezoneSinging(timezoneSinging);
        signer.setXPath_data(xPath_data);
        signer.setXPath_sign(xPath_sign);

        // init stays false on any exception, so signing is skipped; any exception other than
        // IHTKKException is reported as a wrong PIN or missing certificate device, whatever its
        // cause.
        boolean init = false;
        try {
            init = signer.initSign();
        } catch (IHTKKException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
            browserWindow.call("closeProgressBar", null);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Sai số PIN hoặc không tìm thấy thiết bị Chứng thư số", "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
            browserWindow.call("closeProgressBar", null);
        }

        if (init) {
            try {
                if (loaiHoSo == 1) {
                    // The page date is parsed with this pattern and the page timezone, and becomes
                    // the signing time for PDF and XML signatures.
                    signTKhai(selectedUploadFileName, signer.getPrivateKey(), signer.getCertificateChain(),
                            SignUtils.convertStringToDate(dateSinging, "DD/MM/YYYY HH:MI:SS", timezoneSinging),
                            signer.getProvider());
                    JOptionPane.showMessageDialog(this, "Ký tệp tờ khai thành công!", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                } else if (loaiHoSo == 2) {
                    performSignTKhai(selectedUploadFileName, signer.getPrivateKey(), signer.getCertificateChain());
                    JOptionPane.showMessageDialog(this, "Ký tệp tờ khai thành công!", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                } else if (loaiHoSo == 3) {
                    performSignTKhaiXML(selectedUploadFileName,
                            signer.getPrivateKey(),
                            signer.getCertificateChain(),
                            signer.getCertificate(),
                            SignUtils.convertStringToDate(dateSinging, "DD/MM/YYYY HH:MI:SS", timezoneSinging),
                            signer.getProvider(),
                            signer.getXPath_data(),
                            signer.getXPath_sign());

                    JOptionPane.showMessageDialog(this, "Ký tệp tờ khai thành công!", "iHTKK", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception ex) {
                // Any failure in the chosen signer is reported with the file name; the progress
                // bar is still closed below.
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "Không thể ký được tệp tờ khai: " + selectedUploadFileName, "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        // Runs on every path, including after an init failure that has already closed the bar.
        browserWindow.call("closeProgressBar", null);
    }

    /**
     * PDF formats go to performSignTKhaiPDF with the given arguments and XML goes to
     * performSignTKhaiXML; everything else gets performSignTKhai. The XML branch takes its key,
     * chain, certificate, provider and XPaths from signer and its file from selectedUploadFileName
     * rather than from the parameters; when called from sign, these are the same values.
     */
    private void signTKhai(String fileFullName, PrivateKey key, Certificate[] chain, Calendar dateSinging, String providerName) throws Exception {
        if (tkhaiFormat != TKhaiFormat.TKHAI_THONG_THUONG && tkhaiFormat != TKhaiFormat.TKHAI_THONG_THUONG_ONLINE) {
            if (tkhaiFormat != TKhaiFormat.TKHAI_XML) {
                performSignTKhai(fileFullName, key, chain);
            } else {
                performSignTKhaiXML(selectedUploadFileName, signer.getPrivateKey(),
                        signer.getCertificateChain(),
                        signer.getCertificate(),
                        dateSinging,
                        signer.getProvider(),
                        signer.getXPath_data(),
                        signer.getXPath_sign());
            }
        } else {
            performSignTKhaiPDF(fileFullName, key, chain, dateSinging, providerName);
        }
    }

    private void performSignTKhaiXML(String fileFullName, PrivateKey key, Certificate[] chain,
            Certificate cert, Calendar dateSinging, String providerName, String xPath_data,
            String xPath_sign) throws Exception {
        XMLSigner xmlSigner = new XMLSigner();

        FileInputStream fin = new FileInputStream(fileFullName);
        byte[] unsignedFileContent = new byte[fin.available()];
        fin.read(unsignedFileContent);
        fin.close();

        // Selects every HSoKhaiThue element in the document; XMLSigner receives it together with
        // the two page XPaths.
        String xPath_express = "//ancestor-or-self::HSoKhaiThue";

        byte[] signedFileContent;

        try {
            signedFileContent = xmlSigner.signXMLContent(dateSinging, unsignedFileContent, providerName, key, (X509Certificate) cert, chain, xPath_data, xPath_sign, xPath_express);
        } catch (Exception ex) {
            throw ex;
        }

        // Only a non-null result replaces the file on disk; a null result raises an exception and
        // leaves the original untouched.
        if (null != signedFileContent) {
            FileOutputStream signedFileOut = new FileOutputStream(fileFullName);
            signedFileOut.write(signedFileContent);
            signedFileOut.flush();
            signedFileOut.close();
        } else {
            throw new Exception("Không thể ký được tệp tờ khai!");
        }
    }

    /**
     * Reads the PDF, signs it with PDFSigner at the given time and provider, and overwrites the
     * same path with the signed bytes.
     */
    private void performSignTKhaiPDF(String fileFullName, PrivateKey key, Certificate[] chain, Calendar dateSinging, String providerName) throws Exception {
        PDFSigner pdfSigner = new PDFSigner();

        FileInputStream fin = null;
        FileOutputStream signedFileOut = null;
        byte[] unsignedFileContent = null;
        try {
            fin = new FileInputStream(fileFullName);
            unsignedFileContent = new byte[fin.available()];
            fin.read(unsignedFileContent);
            fin.close();

            byte[] signedFileContent = pdfSigner.signPDFContent(dateSinging, unsignedFileContent, providerName, key, chain);

            // The output is opened only after signPDFContent returns, so a signing failure leaves
            // the original file intact.
            signedFileOut = new FileOutputStream(fileFullName);
            signedFileOut.write(signedFileContent);
        } finally {
            // Closing fin again after the explicit close has no further effect, and the output
            // stream is flushed and closed even when write throws.
            if (null != fin) {
                fin.close();
            }
            if (null != signedFileOut) {
                signedFileOut.flush();
                signedFileOut.close();
            }
        }
    }

    /**
     * Returns true when AcroFields list at least one signature name; whether those signatures are
     * valid is not checked here. A file that cannot be read as a PDF shows a message and returns
     * false.
     */
    private boolean isSignedTKhaiPDF(String tkhaiFileName) {
        boolean signed = false;

        PdfReader reader = null;
        try {
            reader = new PdfReader(tkhaiFileName);
            AcroFields af = reader.getAcroFields();
            ArrayList<String> signatureNames = af.getSignatureNames();
            signed = signatureNames.size() != 0;
            reader.close();
        } catch (Exception ex) {
            if (null != reader) {
                reader.close();
            }
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Tệp tờ khai: " + selectedUploadFileName + " không đúng định dạng theo quy định PDF", "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }

        return signed;
    }

    private boolean isSignedTKhaiOOXML(String tkhaiFileName) {
        boolean signed = false;

        try {
            // detect(String) judges only by file name, e.g. a name ending in .xlsx maps to a
            // spreadsheetml type; any other type returns false without opening the file, and any
            // exception is printed and yields false.
            String internetMediaType = tika.detect(tkhaiFileName);

            if (0 <= internetMediaType.indexOf("application/vnd.openxmlformats-officedocument.spreadsheetml")
                    || 0 <= internetMediaType.indexOf("application/vnd.openxmlformats-officedocument.wordprocessingml")) {
                List<PackagePart> signatureParts = OOXMLSignatureVerifier.getSignatureParts(tkhaiFileName);
                // Any signature part counts as signed; its validity is not checked here.
                if (signatureParts.isEmpty()) {
                    signed = false;
                } else {
                    signed = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return signed;
    }

    /**
     * Two outcomes: OOXML files get a signature embedded in the package and are rewritten, while
     * other formats get a detached signature over the raw bytes, sent back through the page
     * fields.
     */
    private void performSignTKhai(String fileFullName, PrivateKey key, Certificate[] certChain) throws Exception {
        byte[] byteTKhai = readFileInByteArray(fileFullName);

        System.out.println("tkhaiFormat " + tkhaiFormat);

        // Uses the same extension rule as upload, so the branch taken here matches the check that
        // upload later applies.
        String ext = null != fileFullName ? fileFullName.substring(fileFullName.lastIndexOf(".") + 1) : "doc";

        if (tkhaiFormat == TKhaiFormat.TKHAI_QTOAN_TNCN_EXCEL2007
                || tkhaiFormat == TKhaiFormat.TKHAI_PHU_LUC_EXCEL2007
                || (TKhaiFormat.TKHAI_PHU_LUC_DOC == tkhaiFormat && "docx".equalsIgnoreCase(ext))) {
            OOXMLSigner ooxmlSigner = new OOXMLSigner();

            byte[] signedFileContent = ooxmlSigner.signOOXMLFile(byteTKhai, key, certChain);

            FileOutputStream signedFileOut = new FileOutputStream(fileFullName);
            signedFileOut.write(signedFileContent);
            signedFileOut.flush();
            signedFileOut.close();

            // Only the chain field is set here; the signature field keeps whatever value it held,
            // since OOXML files are checked through their own signature parts.
            certChainField.setMember("value", signer.encodeX509CertChainToBase64());
        } else {
            // certChain[0] is treated as the signing certificate. If it was issued with
            // SHA256withRSA, signMethod becomes SHA256withRSA; any other algorithm leaves the
            // current value, SHA1withRSA by default. Signature.getInstance searches the installed
            // providers in order.
            X509Certificate cert = (X509Certificate) certChain[0];
            if (cert.getSigAlgName().equalsIgnoreCase(sha256Alg)) {
                signMethod = sha256Alg;
            }
            Signature signatureAlgorithm = Signature.getInstance(signMethod);

            signatureAlgorithm.initSign(key);
            signatureAlgorithm.update(byteTKhai);
            byte[] digitalSignature = signatureAlgorithm.sign();

            // upload requires both fields to be non-empty for these formats, so both are set
            // together.
            certChainField.setMember("value", signer.encodeX509CertChainToBase64());
            signatureField.setMember("value", Base64Utils.base64Encode(digitalSignature));
        }
    }

    @Override
    public void start() {
        super.start();
        JSObject.getWindow(this);
    }

    /**
     * Returns true when TIN checking is off, or when some certificate in some verified PDF
     * signature chain carries the active TIN; otherwise, or on any error, it returns false.
     */
    private boolean checkTinSignaturePDF(String tkhaiFileName, String activeTin) {
        boolean tinValid = false;
        // Dashes are stripped on both sides, so a page TIN "1234567890-001" equals a certificate
        // TIN "1234567890001".
        activeTin = activeTin.replaceAll("-", "");

        String checkTin = getParameter("checkTin");

        PdfReader reader = null;
        try {
            reader = new PdfReader(tkhaiFileName);
            AcroFields af = reader.getAcroFields();
            ArrayList<String> signatureNames = af.getSignatureNames();
            Iterator<String> it = signatureNames.iterator();

            // Only the exact string "true" enables the check; any other value, including null,
            // returns true once the file has opened as a PDF.
            if ("true".equals(checkTin)) {
                // Security.addProvider leaves the list unchanged when a provider with the same
                // name is already installed, so repeated checks do not add duplicates.
                BouncyCastleProvider provider = new BouncyCastleProvider();
                Security.addProvider(provider);

                while (it.hasNext()) {
                    String signatureName = it.next();
                    PdfPKCS7 pk = af.verifySignature(signatureName);
                    if (pk != null) {
                        X509Certificate[] certs = (X509Certificate[]) pk.getSignCertificateChain();

                        String tin = "";
                        // Every certificate in the chain is tested, not only the signer's; the
                        // first match returns at once, and signatures with no match fall through
                        // to false.
                        for (X509Certificate cert : certs) {
                            tin = InitSigning.getTin(cert.getSubjectDN().getName()).replace("-", "").trim();
                            System.out.println("-TIN: " + tin);
                            if (tin.equals(activeTin)) {
                                tinValid = true;
                                reader.close();
                                return tinValid;
                            }
                        }
                    }
                }
                reader.close();
            } else {
                return true;
            }
        } catch (Exception ex) {
            // Any failure to read or verify shows a message, and tinValid stays false.
            ex.printStackTrace();
            if (null != reader) {
                reader.close();
            }

            JOptionPane.showMessageDialog(this, "Không thể kiểm tra chữ ký số", "Thông báo lỗi", JOptionPane.INFORMATION_MESSAGE);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }

        return tinValid;
    }

    /**
     * Reads a whole file into an array sized from File.length; a zero-length file returns an empty
     * array without reading.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {

            // Get the size of the file
            long length = file.length();

            // You cannot create an array using a long type.
            // It needs to be an int type.
            // Before converting to an int type, check
            // to ensure that file is not larger than Integer.MAX_VALUE.
            if (length > Integer.MAX_VALUE) {
                // File is too large
                throw new IOException("File is too large: " + file.getName());
            }

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int) length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // Short reads are accepted and the loop continues. If read returns -1 first, e.g. a
            // file that shrinks from 100 to 60 bytes leaves offset at 60 of 100, the check below
            // throws.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }

            return bytes;
        } finally {
            // Close the input stream, also when reading fails
            is.close();
        }
    }
}
