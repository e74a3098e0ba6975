package bridge

import android.util.Base64
import natives.NativeValues
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks the store's signature on purchase data: RSA (SHA1withRSA) against the app's Base64
 * encoded public licence key.
 */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * The licence key is kept with the other values the native engine hands out (NativeValues);
     * it is empty when the engine gives none, and then nothing verifies.
     */
    fun key(): String = NativeValues.getBroadcastAccount()

    /**
     * True only when signature is a valid signature of signedData under base64PublicKey. Empty
     * input fails; a malformed key or signature throws.
     */
    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // An empty licence key lands here too, so every check then fails.
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        val publicKey = generatePublicKey(base64PublicKey)
        // A new Signature per call, since the object keeps state between update and verify.
        val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
        verifier.initVerify(publicKey)
        // Kotlin's toByteArray uses UTF-8, which has to match the bytes the store signed.
        verifier.update(signedData.toByteArray())
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT))
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        // The key must be an X.509 encoded public key; anything else throws
        // InvalidKeySpecException.
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }
}
