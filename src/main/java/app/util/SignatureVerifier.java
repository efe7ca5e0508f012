/*
 * Checks a SHA1withRSA signature over a text payload against a Base64 public key.
 * verifySignatureWithKey rejects blank inputs, decodes the X.509 key with parsePublicKey, and
 * delegates to verifySignature. verifySignature decodes the Base64 signature and runs the check.
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public abstract class SignatureVerifier {

    /**
     * Returns true only when verification succeeds. Algorithm, key and signature errors, and bad
     * Base64 (IllegalArgumentException), give false. The payload bytes use the platform default
     * charset.
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signatureString) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(signedData.getBytes());

            byte[] signatureBytes = Base64.decode(signatureString, Base64.DEFAULT);
            boolean result = signature.verify(signatureBytes);
            if (result == false) {
                return false;
            }

        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException e) {
            return false;
        }

        return true;
    }

    //return true if signature matches
    public static boolean verifySignatureWithKey(String publicKey, String signedData, String signature) {

        // A null or empty key, payload or signature returns false without any parsing. A non-empty
        // key that fails to parse throws out of this method instead of returning false.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(signature)) {

            PublicKey key = parsePublicKey(publicKey);
            return verifySignature(key, signedData, signature);
        }

        return false;
    }

    /**
     * Expects Base64 of an X.509-encoded RSA public key. Bad Base64 or bad key data become
     * IllegalArgumentException, and a missing RSA algorithm becomes RuntimeException.
     */
    public static PublicKey parsePublicKey(String key) {

        try {
            byte[] decode = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decode);
            KeyFactory factory = KeyFactory.getInstance("RSA");

            return factory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
