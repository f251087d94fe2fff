/*
 * Produces a signed copy of a PDF with iText in one pass. preClose reserves a hex placeholder for
 * /Contents, the byte ranges around it are hashed, and a CMS signature is built with PdfPKCS7 from
 * a value made through PrivateKeySignature. close then writes that signature into the placeholder.
 * The chain's first certificate is treated as the signer's.
 */
package melsano.ihtkk.common.signature.pdfsignature;

import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.CertificateInfo;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.ProviderDigest;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adds a detached PKCS#7 signature to a PDF, made with the private key on the token.
 */
public class PDFSigner {

    /** Room kept in the document for the encoded signature, in bytes. */
    private static final int SIGNATURE_SIZE = 16384;

    public byte[] signPDFContent(Calendar dateSinging, byte[] unsignedContent, String provider,
            PrivateKey key, Certificate[] chain) throws Exception {
        PdfReader reader = new PdfReader(unsignedContent);
        ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
        // Append mode (true) keeps the original bytes and adds the signature as an incremental
        // update; '\0' keeps the PDF version.
        PdfStamper stamper = PdfStamper.createSignature(reader, signedContent, '\0', null, true);

        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setSignDate(dateSinging);
        // chain[0] is the signing certificate, so the chain must hold at least one certificate.
        appearance.setCertificate(chain[0]);

        PdfSignature signatureDictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        signatureDictionary.setName(CertificateInfo.getSubjectFields((X509Certificate) chain[0]).getField("CN"));
        signatureDictionary.setDate(new PdfDate(dateSinging));
        appearance.setCryptoDictionary(signatureDictionary);

        HashMap<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
        // Each byte takes two hex digits plus the two angle brackets, so 16384 bytes reserve
        // 16384*2+2 = 32770 characters.
        exclusions.put(PdfName.CONTENTS, SIGNATURE_SIZE * 2 + 2);
        appearance.preClose(exclusions);

        PrivateKeySignature signature = new PrivateKeySignature(key, DigestAlgorithms.SHA256, provider);
        String hashAlgorithm = signature.getHashAlgorithm();
        // The digest covers the whole output except the reserved /Contents gap, read through
        // getRangeStream.
        byte[] hash = DigestAlgorithms.digest(appearance.getRangeStream(), MessageDigest.getInstance(hashAlgorithm));

        // PdfPKCS7 gets no private key here; the signature value is supplied from outside below.
        PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, hashAlgorithm, null, new ProviderDigest(null), false);
        pkcs7.setSignDate(dateSinging);
        // The value is signed over these DER authenticated attributes, which embed the document
        // hash, rather than over the hash alone.
        byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, null, null, CryptoStandard.CMS);
        pkcs7.setExternalDigest(signature.sign(attributes, key), null, signature.getEncryptionAlgorithm());
        byte[] encodedSignature = pkcs7.getEncodedPKCS7(hash, null, null, null, CryptoStandard.CMS);

        // The encoded CMS is copied into a zero-filled buffer of the reserved size so the hex
        // string fills the gap exactly; an encoding longer than 16384 bytes makes arraycopy throw.
        byte[] paddedSignature = new byte[SIGNATURE_SIZE];
        System.arraycopy(encodedSignature, 0, paddedSignature, 0, encodedSignature.length);
        PdfDictionary contents = new PdfDictionary();
        contents.put(PdfName.CONTENTS, new PdfString(paddedSignature).setHexWriting(true));
        // close writes /Contents into the placeholder and finishes the output; only after this
        // does signedContent hold the whole file.
        appearance.close(contents);
        reader.close();

        return signedContent.toByteArray();
    }
}
