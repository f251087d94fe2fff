package melsano.ihtkk.common.signature.ooxmlsignature;

import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.ContentTypes;

public class OOXMLSignatureVerifier {

    /**
     * The XML signature parts of an Office (OOXML) file; empty when it is not signed.
     */
    public static List<PackagePart> getSignatureParts(String fileName) throws Exception {
        // Opened read-only.
        OPCPackage pkg = OPCPackage.open(fileName, PackageAccess.READ);
        try {
            return pkg.getPartsByContentType(ContentTypes.DIGITAL_SIGNATURE_XML_SIGNATURE_PART);
        } finally {
            // revert closes the package without writing, so reading never changes the file.
            pkg.revert();
        }
    }
}
