/*
 * Builds an enveloped XML Signature over a declaration given as bytes and returns the serialized
 * signed document. SignedInfo has two references. One is the document itself, narrowed by XPath
 * Filter 2.0 intersections and then by the enveloped transform. The other is an Object whose
 * SignatureProperty carries the signing time. Both are digested with SHA-256 and signed with
 * RSA-SHA256 by the named provider. The Signature element is appended under the node xPath_sign
 * finds, or under the root.
 */
package melsano.ihtkk.common.signature.xmlsignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signs the data of an XML declaration (XML Signature, JSR 105) and places the signature in the
 * document.
 */
public class XMLSigner {

    public byte[] signXMLContent(Calendar dateSinging, byte[] unsignedContent, String providerName,
            PrivateKey key, X509Certificate cert, Certificate[] chain, String xPath_data,
            String xPath_sign, String xPath_express) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Namespace awareness is needed so that the signature's namespaced elements and the XPath
        // filters work on the parsed nodes.
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(unsignedContent));

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // The signed data: the nodes that both xPath_data and xPath_express select, without this signature.
        List<XPathType> filters = new ArrayList<XPathType>();
        // When xPath_data is null only xPath_express stays, so the signed data is just what that
        // expression selects.
        if (null != xPath_data) {
            filters.add(new XPathType(xPath_data, XPathType.Filter.INTERSECT));
        }
        // xPath_express is always added and must not be null; with both filters, a node is signed
        // only if both expressions select it.
        filters.add(new XPathType(xPath_express, XPathType.Filter.INTERSECT));
        // The enveloped transform runs after the filter and removes this Signature element, so the
        // signature does not cover its own bytes.
        List<Transform> transforms = Arrays.asList(
                fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(filters)),
                fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
        // The empty URI means the whole document that holds the signature; the transforms then
        // narrow it.
        Reference dataReference = fac.newReference("", sha256, transforms, null, null);

        // The signing time, signed too.
        Element signingTime = doc.createElement("SigningTime");
        // The Calendar's zone is lost by getTime, so the text and its XXX offset, e.g. +07:00,
        // follow the JVM's default time zone.
        signingTime.setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(dateSinging.getTime()));
        SignatureProperty property = fac.newSignatureProperty(
                Collections.singletonList(new DOMStructure(signingTime)), "#signature", null);
        // Id signingTime is what the second reference #signingTime points to, so the time is
        // covered by the signature too.
        SignatureProperties properties = fac.newSignatureProperties(Collections.singletonList(property), "signingTime");
        XMLObject object = fac.newXMLObject(Collections.singletonList(properties), null, null, null);
        Reference timeReference = fac.newReference("#signingTime", sha256);

        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Arrays.asList(dataReference, timeReference));

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        List<Object> x509Content = new ArrayList<Object>();
        // A String in X509Data is read as an X509SubjectName, so KeyInfo holds the subject name of
        // cert followed by every certificate of the chain.
        x509Content.add(cert.getSubjectX500Principal().getName());
        x509Content.addAll(Arrays.asList(chain));
        KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509Content)));

        Node parent = null;
        if (null != xPath_sign) {
            // With NODE, evaluate returns the first match or null; no match falls back to the root
            // element below.
            parent = (Node) XPathFactory.newInstance().newXPath().evaluate(xPath_sign, doc, XPathConstants.NODE);
        }
        if (null == parent) {
            parent = doc.getDocumentElement();
        }

        // Id signature must match the Target given to the SigningTime property above.
        XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object), "signature", null);
        DOMSignContext signContext = new DOMSignContext(key, parent);
        // The token's provider signs, since the key does not leave it.
        signContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", Security.getProvider(providerName));
        signature.sign(signContext);

        ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
        // An identity Transformer writes the signed DOM back out with default output settings.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signedContent));
        return signedContent.toByteArray();
    }
}
