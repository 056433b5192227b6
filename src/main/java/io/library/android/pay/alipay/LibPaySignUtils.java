/*
 * Signs text with an RSA private key: the Base64 key is decoded into a PKCS#8 key spec and turned
 * into a key, the UTF-8 bytes of the text are signed with SHA1withRSA, and the signature is
 * returned Base64-encoded. Any failure along the way, such as a malformed key or an unsupported
 * algorithm, is printed and returns null instead of throwing.
 */
package io.library.android.pay.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class LibPaySignUtils {
    private static final String ALGORITHM = "RSA";

    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    private static final String DEFAULT_CHARSET = "UTF-8";

    public static String sign(String content, String privateKey) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
                    LibPayBase64Util.decode(privateKey));
            KeyFactory keyf = KeyFactory.getInstance(ALGORITHM);
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(priKey);
            signature.update(content.getBytes(DEFAULT_CHARSET));
            byte[] signed = signature.sign();
            return LibPayBase64Util.encode(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
