/*
 * Validates the Signature elements of a parsed document in document order and returns at the first
 * one that passes core validation and also references data through an XPath Filter 2.0 expression
 * equal to xPath_data. The key for each check comes from the first certificate in that signature's
 * own KeyInfo, through the nested key selector. If no signature passes, an IHTKKException carries
 * a message for the user.
 */
package melsano.ihtkk.common.signature.xmlsignature;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import melsano.ihtkk.common.IHTKKException;

/**
 * Checks that an XML declaration holds a valid signature over the data xPath_data selects.
 */
public class XMLVerifier {

    public static void verifySignatureXML(Document doc, String xPath_data) throws Exception {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The document must be parsed namespace-aware, or this finds no Signature elements and the
        // check always fails.
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            // Each signature gets a fresh context rooted at its own element.
            DOMValidateContext context = new DOMValidateContext(new X509KeySelector(), signatures.item(i));
            XMLSignature signature = fac.unmarshalXMLSignature(context);
            // An exception while unmarshalling or validating any one signature propagates and
            // stops the loop instead of moving on to the next one.
            if (signature.validate(context) && signsData(signature, xPath_data)) {
                return;
            }
        }
        throw new IHTKKException("Không tìm thấy chữ ký hợp lệ với nội dung được ký");
    }

    /**
     * Whether a reference of the signature selects its data with xPath_data.
     */
    private static boolean signsData(XMLSignature signature, String xPath_data) {
        // Every transform of every reference is checked, so the data filter may sit on any
        // reference.
        for (Object reference : signature.getSignedInfo().getReferences()) {
            for (Object transform : ((Reference) reference).getTransforms()) {
                if (((Transform) transform).getParameterSpec() instanceof XPathFilter2ParameterSpec) {
                    for (Object xPath : ((XPathFilter2ParameterSpec) ((Transform) transform).getParameterSpec()).getXPathList()) {
                        // A null xPath_data accepts any reference that has an XPath Filter 2.0
                        // transform; otherwise one expression must equal it as text. For
                        // XMLSigner's data reference, which lists xPath_data and xPath_express,
                        // either one matching is enough.
                        if (null == xPath_data || xPath_data.equals(((XPathType) xPath).getExpression())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes the public key of the first certificate in the signature's KeyInfo.
     */
    private static class X509KeySelector extends KeySelector {

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            // Only X509Certificate entries are used; a subject-name string in the same X509Data is
            // skipped.
            if (null != keyInfo) {
                for (Object info : keyInfo.getContent()) {
                    if (info instanceof X509Data) {
                        for (Object data : ((X509Data) info).getContent()) {
                            if (data instanceof X509Certificate) {
                                // purpose and method are not looked at; the first certificate
                                // found supplies the key.
                                final Key key = ((X509Certificate) data).getPublicKey();
                                return new KeySelectorResult() {
                                    @Override
                                    public Key getKey() {
                                        return key;
                                    }
                                };
                            }
                        }
                    }
                }
            }
            throw new KeySelectorException("Không tìm thấy chứng thư số trong chữ ký");
        }
    }
}
