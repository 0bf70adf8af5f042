/*
 * Holds one lazily created pair of ciphers that use password-based AES-256 in CBC mode with
 * SHA-256 key derivation. encrypt turns UTF-8 text into Base64 ciphertext, and decrypt reverses
 * it.
 */
package com.valvivo.provisioning.app.lib;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

// utility class for encryption / decryption
public class CryptoLib {
    private static final String TAG = "CryptoLib";
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static CryptoLib cryptoLib; // not thread safe
    private Cipher encrypter;
    private Cipher decrypter;

    private CryptoLib() {
        try{
            // derive password
            PBEKeySpec pbeKeySpec = new PBEKeySpec(("PBE_SECRET_PLACEHOLDER").toCharArray());
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
            SecretKey secretKey = secretKeyFactory.generateSecret(pbeKeySpec);

            // encryption
            byte[] saltBytes = "PBE_SECRET_PLACEHOLDER".getBytes();
            // The key is stretched over 10000 iterations, and the salt bytes come from the
            // platform default charset.
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(saltBytes, 10000);
            this.encrypter = Cipher.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
            this.decrypter = Cipher.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
            // Both ciphers share one key and one parameter set, so decrypt only accepts what this
            // encrypt setup produced.
            this.encrypter.init(Cipher.ENCRYPT_MODE, secretKey, pbeParamSpec);
            // decryption
            this.decrypter.init(Cipher.DECRYPT_MODE, secretKey, pbeParamSpec);

        } catch (Exception e) {
            // The exception is only logged, so getInstance still returns an object whose ciphers
            // may be null, and any later encrypt or decrypt then throws.
            ESPLog.show(TAG, e.toString());
        }
    }

    public static CryptoLib getInstance(){
        if (CryptoLib.cryptoLib == null) {
            CryptoLib.cryptoLib = new CryptoLib();
        }
        return CryptoLib.cryptoLib;
    }

    // encrypted data is base64 encoded
    public String encrypt(String data) throws Exception {
        // doFinal resets the cipher to its initialized state, so each call stands alone;
        // Base64.DEFAULT breaks lines and adds a trailing newline.
        return Base64.encodeToString(this.encrypter.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
    }

    // encrypted data is base64 encoded
    public String decrypt(String encryptedData) throws Exception {
        // Throws on malformed Base64 or on a wrong padding or key.
        return new String(this.decrypter.doFinal(Base64.decode(encryptedData, Base64.DEFAULT)));
    }
}
