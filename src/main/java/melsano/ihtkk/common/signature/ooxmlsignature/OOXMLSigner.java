package melsano.ihtkk.common.signature.ooxmlsignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;

/**
 * Adds an Office (OOXML) digital signature inside a .xlsx or .docx file.
 */
public class OOXMLSigner {

    public byte[] signOOXMLFile(byte[] unsignedContent, PrivateKey key, Certificate[] chain) throws Exception {
        List<X509Certificate> x509Chain = new ArrayList<X509Certificate>();
        for (Certificate cert : chain) {
            x509Chain.add((X509Certificate) cert);
        }
        SignatureConfig signatureConfig = new SignatureConfig();
        signatureConfig.setKey(key);
        signatureConfig.setSigningCertificateChain(x509Chain);

        ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(unsignedContent))) {
            SignatureInfo signatureInfo = new SignatureInfo();
            signatureInfo.setSignatureConfig(signatureConfig);
            signatureInfo.setOpcPackage(pkg);
            signatureInfo.confirmSignature();
            pkg.save(signedContent);
        }
        return signedContent.toByteArray();
    }
}
