/*
 * Runs the certificate step of signing. initSign asks for the PIN, logs in to each PKCS#11 library
 * in a semicolon-separated list and collects the key entries that have an X.509 certificate. When
 * there are several it lets the user pick one, then checks it against the page's settings:
 * registered serial, tax code and validity at the signing time. On success it keeps the key,
 * chain, certificate and provider name for the getters. The setters must run first, because
 * initSign reads those fields, and a static ConfigInfo carries a saved PIN from one call to the
 * next in the same JVM.
 */
package melsano.ihtkk.nnt.signature.signing;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import melsano.ihtkk.common.IHTKKException;
import melsano.ihtkk.common.signature.Base64Utils;
import melsano.ihtkk.common.utils.ConvertToString;

/**
 * Logs in to the PKCS#11 token, lets the user choose a certificate and checks it against the
 * rules the page gives, then holds the key and chain to sign with.
 */
public class InitSigning {

    /** The PIN remembered for this session when the user ticks "save PIN". */
    private static ConfigInfo configInfo;

    /**
     * Registered serial in hex, compared without regard to case with the chosen certificate's
     * serial.
     */
    private String activeCertSerialNumber;
    /**
     * Only the exact string true enables the serial check; this holds for checkTin as well, and
     * any other value, null included, disables it.
     */
    private String checkCertSerialNumber;
    /**
     * Paths of PKCS#11 libraries separated by ';'; blank entries are skipped.
     */
    private String pkcs11LibraryNameList;
    private String checkTin;
    private String tinValid;
    /**
     * Signing time as text, read by SignUtils with the mask DD/MM/YYYY HH:MI:SS in the zone
     * timezoneSinging.
     */
    private String dateSinging;
    private String timezoneSinging;
    /**
     * xPath_data and xPath_sign are only stored here and read back through their getters.
     */
    private String xPath_data;
    private String xPath_sign;

    /**
     * These four fields are set only when initSign succeeds and stay null before that.
     */
    private PrivateKey privateKey;
    private Certificate[] certificateChain;
    private Certificate certificate;
    private String provider;

    public boolean initSign() throws Exception {
        PINCodeDialog pinCodeDialog = new PINCodeDialog();
        if (configInfo != null && configInfo.isSavePINCode()) {
            // A saved PIN prefills the dialog and keeps the save box ticked.
            pinCodeDialog.setTokenPINCode(new String(configInfo.getPinCode(), StandardCharsets.UTF_8));
            pinCodeDialog.setSavePINCode(true);
        }
        // Cancelling the PIN dialog returns false and leaves any saved PIN as it was.
        if (!pinCodeDialog.run()) {
            return false;
        }
        String pinCode = pinCodeDialog.getTokenPINCode();

        // Each token's certificates, with the key store and provider that hold them.
        Vector certs = new Vector();
        List<KeyStore> certKeyStores = new ArrayList<KeyStore>();
        List<String> certAliases = new ArrayList<String>();
        // Default error when no library gives a certificate; each failed library replaces it, so
        // the last failure is the one thrown.
        Exception loginFailure = new IHTKKException("Không tìm thấy thiết bị Chứng thư số");
        for (String library : pkcs11LibraryNameList.split(";")) {
            if (library.trim().isEmpty()) {
                continue;
            }
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("PKCS11", loadProvider(library.trim()));
                // Loading with the PIN logs in to the token; a wrong PIN or an unloadable library
                // fails here, and that library is skipped.
                keyStore.load(null, pinCode.toCharArray());
            } catch (Exception ex) {
                loginFailure = ex;
                continue;
            }
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only private-key entries with an X.509 certificate are offered; certificate-only
                // entries are left out.
                if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                    certs.add(toCertInfor((X509Certificate) keyStore.getCertificate(alias)));
                    certKeyStores.add(keyStore);
                    certAliases.add(alias);
                }
            }
        }
        if (certKeyStores.isEmpty()) {
            // Reached when every library failed or none held a key entry; with no failure at all,
            // the default message is thrown.
            throw loginFailure;
        }

        // The PIN is remembered only after a token accepted it, and unticking the box forgets a
        // PIN saved earlier.
        if (pinCodeDialog.isSavePINCode()) {
            configInfo = new ConfigInfo();
            configInfo.setPinCode(pinCode.getBytes(StandardCharsets.UTF_8));
        } else {
            configInfo = null;
        }

        // A single certificate is used without asking.
        int chosen = 0;
        if (certs.size() > 1) {
            SelectCertDialog selectCertDialog = new SelectCertDialog(certs);
            if (!selectCertDialog.run()) {
                return false;
            }
            // indexOf compares with equals; a selection not found in the list ends with false.
            chosen = certs.indexOf(selectCertDialog.getCertInfor());
            if (chosen < 0) {
                return false;
            }
        }

        KeyStore keyStore = certKeyStores.get(chosen);
        String alias = certAliases.get(chosen);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

        // The serial is compared as uppercase hex without leading zeros, e.g. decimal 255 becomes
        // FF.
        if ("true".equals(checkCertSerialNumber)
                && !convertDecToHex(cert.getSerialNumber().toString()).equalsIgnoreCase(activeCertSerialNumber)) {
            throw new IHTKKException("Chứng thư số không đúng với chứng thư số đã đăng ký với cơ quan thuế");
        }
        // The tax code comes from the subject DN's MST: field, and hyphens are dropped on both
        // sides, so 0101234567-001 matches 0101234567001.
        if ("true".equals(checkTin)
                && !getTin(cert.getSubjectDN().getName()).replace("-", "").equals(tinValid.replace("-", ""))) {
            throw new IHTKKException("Chứng thư số không đúng với mã số thuế " + tinValid);
        }
        try {
            // Validity is checked at the declared signing time, not the current time; expired and
            // not-yet-valid both give the same message.
            cert.checkValidity(SignUtils.convertStringToDate(dateSinging, "DD/MM/YYYY HH:MI:SS", timezoneSinging).getTime());
        } catch (CertificateException ex) {
            throw new IHTKKException("Chứng thư số không còn hiệu lực tại thời điểm ký " + dateSinging);
        }

        // The key is read with a null password; access comes from the session that load opened.
        privateKey = (PrivateKey) keyStore.getKey(alias, null);
        certificateChain = keyStore.getCertificateChain(alias);
        certificate = cert;
        // The provider's name, of the form SunPKCS11-name, identifies the installed provider that
        // holds the key.
        provider = keyStore.getProvider().getName();
        return true;
    }

    /**
     * The SunPKCS11 provider of one PKCS#11 library, installed once for the session.
     */
    private static Provider loadProvider(String library) {
        // Each character that is not a letter or digit becomes _, e.g. /opt/lib/p11.so gives
        // p11_so and the provider name SunPKCS11-p11_so.
        String name = new File(library).getName().replaceAll("[^A-Za-z0-9]", "_");
        // A later call for the same file name reuses the provider already installed instead of
        // configuring another.
        Provider provider = Security.getProvider("SunPKCS11-" + name);
        if (provider == null) {
            // The -- prefix makes configure read the text as inline configuration rather than a
            // file path; the name line sets the SunPKCS11- suffix looked up above.
            provider = Security.getProvider("SunPKCS11").configure("--name=" + name + "\nlibrary=" + library);
            Security.addProvider(provider);
        }
        return provider;
    }

    private static CertInfor toCertInfor(X509Certificate cert) throws Exception {
        CertInfor certInfor = new CertInfor();
        // The dialog shows the CN of subject and issuer, dates as dd/MM/yyyy and the serial in
        // decimal.
        certInfor.setChuThe(getCN(cert.getSubjectX500Principal().getName()));
        certInfor.setNhaCCap(getCN(cert.getIssuerX500Principal().getName()));
        certInfor.setNgayHLuc(ConvertToString.formatDate(cert.getNotBefore()));
        certInfor.setNgayHHan(ConvertToString.formatDate(cert.getNotAfter()));
        certInfor.setSerial(cert.getSerialNumber().toString());
        return certInfor;
    }

    private static String getCN(String dn) throws Exception {
        // getRdns lists RDNs from rightmost to leftmost, so with several CN the rightmost one is
        // returned; a DN without CN is returned whole.
        for (Rdn rdn : new LdapName(dn).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue().toString();
            }
        }
        return dn;
    }

    /**
     * The tax code (MST) written in a subject DN as "MST:<tin>", or "" when there is none.
     */
    public static String getTin(String subjectDN) {
        // Uses the first MST: in the text, e.g. "CN=A, UID=MST:0101234567, C=VN" gives 0101234567;
        // the value runs to the next comma or to the end.
        int start = subjectDN.indexOf("MST:");
        if (start < 0) {
            return "";
        }
        start += "MST:".length();
        int end = subjectDN.indexOf(',', start);
        return end < 0 ? subjectDN.substring(start) : subjectDN.substring(start, end);
    }

    public static String convertDecToHex(String decimal) {
        // Turns a decimal string into uppercase hex; input that is not a decimal integer throws
        // NumberFormatException.
        return new BigInteger(decimal).toString(16).toUpperCase();
    }

    /**
     * The certificate chain as a Base64 PkiPath.
     */
    public String encodeX509CertChainToBase64() throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // certificateChain is null until initSign succeeds, and Arrays.asList then throws;
        // otherwise the chain becomes a CertPath encoded as PkiPath and then Base64.
        return Base64Utils.base64Encode(certificateFactory.generateCertPath(Arrays.asList(certificateChain)).getEncoded("PkiPath"));
    }

    public void setActiveCertSerialNumber(String activeCertSerialNumber) {
        this.activeCertSerialNumber = activeCertSerialNumber;
    }

    public void setCheckCertSerialNumber(String checkCertSerialNumber) {
        this.checkCertSerialNumber = checkCertSerialNumber;
    }

    public void setPkcs11LibraryNameList(String pkcs11LibraryNameList) {
        this.pkcs11LibraryNameList = pkcs11LibraryNameList;
    }

    public void setCheckTin(String checkTin) {
        this.checkTin = checkTin;
    }

    public void setTinValid(String tinValid) {
        this.tinValid = tinValid;
    }

    public void setDateSinging(String dateSinging) {
        this.dateSinging = dateSinging;
    }

    public void setTimezoneSinging(String timezoneSinging) {
        this.timezoneSinging = timezoneSinging;
    }

    public void setXPath_data(String xPath_data) {
        this.xPath_data = xPath_data;
    }

    public String getXPath_data() {
        return xPath_data;
    }

    public void setXPath_sign(String xPath_sign) {
        this.xPath_sign = xPath_sign;
    }

    public String getXPath_sign() {
        return xPath_sign;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public String getProvider() {
        return provider;
    }
}
