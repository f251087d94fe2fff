/*
 * Signs an OOXML package held in memory with Apache POI's SignatureInfo and returns the bytes of
 * the saved package. The chain is handed to POI as X509 certificates and the key is set on the
 * SignatureConfig. The anonymous SignatureInfo replaces signDigest, so the final RSA value is
 * computed by whichever installed provider accepts the key.
 */
package melsano.ihtkk.common.signature.ooxmlsignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.apache.jcp.xml.dsig.internal.dom.DOMSignedInfo;
import org.apache.jcp.xml.dsig.internal.dom.DOMSubTreeData;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Adds an Office (OOXML) digital signature inside a .xlsx or .docx file.
 */
public class OOXMLSigner {

    public byte[] signOOXMLFile(byte[] unsignedContent, PrivateKey key, Certificate[] chain) throws Exception {
        List<X509Certificate> x509Chain = new ArrayList<X509Certificate>();
        for (Certificate cert : chain) {
            // Every element must be an X509Certificate; any other type fails with
            // ClassCastException before the package is opened.
            x509Chain.add((X509Certificate) cert);
        }
        SignatureConfig signatureConfig = new SignatureConfig();
        signatureConfig.setKey(key);
        signatureConfig.setSigningCertificateChain(x509Chain);

        ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
        // try-with-resources closes the package after save, while signedContent outlives the block
        // and keeps the result.
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(unsignedContent))) {
            SignatureInfo signatureInfo = new SignatureInfo() {
                /**
                 * Signs the canonical SignedInfo with the provider that holds the key: POI's own
                 * signDigest names SunRsaSign, which cannot use a key kept on a token.
                 */
                @Override
                public String signDigest(DOMSignContext context, DOMSignedInfo signedInfo) {
                    try {
                        // Takes the first SignedInfo element of the document POI is building; the
                        // context's parent must be a Document for this cast.
                        Node signedInfoElement = ((Document) context.getParent()).getElementsByTagNameNS(XMLSignature.XMLNS, "SignedInfo").item(0);
                        ByteArrayOutputStream canonical = new ByteArrayOutputStream();
                        // The signature value covers the canonical bytes of SignedInfo, made with
                        // the canonicalization method SignedInfo itself names.
                        signedInfo.getCanonicalizationMethod().transform(new DOMSubTreeData(signedInfoElement, true), context, canonical);
                        // The algorithm is built from POI's digest name, e.g. SHA256 gives
                        // SHA256withRSA; with no provider named, the JCA picks one that accepts
                        // the key at initSign.
                        Signature signature = Signature.getInstance(getSignatureConfig().getDigestAlgo().ecmaString + "withRSA");
                        signature.initSign(key);
                        signature.update(canonical.toByteArray());
                        return Base64.getEncoder().encodeToString(signature.sign());
                    } catch (Exception ex) {
                        throw new IllegalStateException("Cannot sign the OOXML signature", ex);
                    }
                }
            };
            signatureInfo.setSignatureConfig(signatureConfig);
            signatureInfo.setOpcPackage(pkg);
            // confirmSignature builds and adds the signature parts and calls signDigest above, so
            // it needs both setters to have run first.
            signatureInfo.confirmSignature();
            pkg.save(signedContent);
        }
        return signedContent.toByteArray();
    }
}
