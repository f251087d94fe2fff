package melsano.ihtkk.common.signature.pdfsignature;

import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signs Document using a generic PrivateKey. EC keys are signed with the
 * algorithm name in the form: <hash source>with<algorithm>
 * , ex: SHA256withECDSA.
 */
public class PrivateKeySignature implements ExternalSignature {

    /**
     * The private key object.
     */
    private PrivateKey pk;
    /**
     * The hash algorithm.
     * <p>
     * The digest name as resolved by {@link DigestAlgorithms}, ex: SHA-256.
     * </p>
     */
    private String hashAlgorithm;
    /**
     * The encryption algorithm (obtained from the private key)
     *
     */
    private String encryptionAlgorithm;
    /**
     * The provider to be used (may be null).
     */
    private String provider;

    /**
     * Creates a PrivateKeySignature instance.
     *
     *
     * @param pk the private key
     * @param hashAlgorithm the hash algorithm (ex: SHA-256).
     *
     * @param provider the security provider
     */
    public PrivateKeySignature(PrivateKey pk, String hashAlgorithm,
            String provider) {
        // The signature and encryption names are resolved once here, and sign(byte[], PrivateKey)
        // resolves the encryption name again from the key it is given.
        this.pk = pk;
        this.provider = provider;
        // getAllowedDigests maps the given name to an OID and getDigest maps it back to iText's
        // digest name, so the value placed before "with" in signMode is always the normalized
        // form.
        this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigests(hashAlgorithm));
        // The name comes from the key. RSA and DSA are used as reported, and only names starting
        // with "EC" are rewritten below.
        this.encryptionAlgorithm = pk.getAlgorithm();
        if (encryptionAlgorithm.startsWith("EC")) {
            // The signature algorithm becomes <hash source>with<algorithm>, ex.: SHA256withECDSA.
            encryptionAlgorithm = "ECDSA";
        }
    }

    /**
     * Creates a PrivateKeySignature instance.
     *
     * @param hashAlgorithm the hash algorithm (ex: SHA-256).
     *
     *
     * @param provider the security provider
     */
    public PrivateKeySignature(String hashAlgorithm, String provider) {
        // This constructor leaves pk and encryptionAlgorithm null, so getEncryptionAlgorithm
        // returns null until sign(byte[], PrivateKey) has run.
        this.provider = provider;
        this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigests(hashAlgorithm));
    }

    /**
     * Gets the hash algorithm.
     *
     * @return the hash algorithm (e.g. "SHA-1", "MD5")
     */
    @Override
    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    /**
     * Gets the encryption algorithm.
     *
     * @return the encryption algorithm (e.g. "RSA", "DSA",
     * "ECDSA")
     */
    @Override
    public String getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    /**
     * Signs the message using the private key.
     *
     * @param b the message to sign
     * @param pk the private key
     * @return the signed message
     * @throws GeneralSecurityException on error
     */
    public byte[] sign(byte[] b, PrivateKey pk) throws GeneralSecurityException {
        // Each call replaces the stored key and encryption name, so getEncryptionAlgorithm reports
        // the algorithm of the last key used.
        this.pk = pk;
        this.encryptionAlgorithm = pk.getAlgorithm();
        if (encryptionAlgorithm.startsWith("EC")) {
            // The signature algorithm becomes <hash source>with<algorithm>, ex.: SHA256withECDSA.
            encryptionAlgorithm = "ECDSA";
        }

        // For example, "SHA256" + "with" + "ECDSA" gives SHA256withECDSA.
        String signMode = hashAlgorithm + "with" + encryptionAlgorithm;
        Signature sig;
        // With a null provider, JCA picks the first registered provider that supports signMode. A
        // named provider that is not installed raises NoSuchProviderException.
        if (provider == null) {
            sig = Signature.getInstance(signMode); // from JCA
        } else {
            sig = Signature.getInstance(signMode, provider);
        }
        // initSign must come before update, or update throws SignatureException.
        sig.initSign(pk);
        sig.update(b);
        return sig.sign();
    }

    /**
     * Dummy implementation.
     *
     * @param message the message to sign
     * @return an empty array
     * @throws GeneralSecurityException never
     */
    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        return new byte[0];
    }
}
