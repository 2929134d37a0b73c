/*
 * Keeps one RSA-4096 key pair as Base64 strings in private SharedPreferences and provides
 * AES-256-GCM, PBKDF2 and hybrid end-to-end envelopes built on that pair. init(context) must run
 * before any method that reads preferences, because appContext is lateinit and access before
 * assignment throws. encryptE2E seals text under a fresh AES key, wraps that key with RSA-OAEP for
 * the recipient and, when possible, for the local public key, and emits JSON. decryptIfE2E
 * reverses this with the stored private key and passes non-envelope text through unchanged. Most
 * RSA key parsing and OAEP calls try the BC provider first and then the default provider, sharing
 * one OAEP parameter spec.
 */
package com.ralvavex.app.crypto

import android.content.Context
import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

/**
 * CryptoManager — RSA key storage, RSA-OAEP, AES-256-GCM, PBKDF2 and E2E envelopes.
 *
 * RSA operations try the BouncyCastle "BC" provider first and fall back to the default provider.
 */
object CryptoManager {
    /**
     * Runs once, when the object is first touched. generateRsaKeyPair asks for BC with no
     * fallback, so it depends on this registration.
     */
    init {
        // Register BouncyCastle before any BC-dependent operation
        if (Security.getProvider("BC") == null) {
            Security.addProvider(
              org.bouncycastle.jce.provider.BouncyCastleProvider()
            )
        }
    }

    /**
     * PBKDF2 iteration count. The key length is in bits, so the derived key is 32 bytes.
     */
    private const val PBKDF2_ITERATIONS = 600_000
    private const val PBKDF2_KEY_LENGTH = 256
    /**
     * The IV is 12 bytes and the tag is 128 bits, so each GCM output grows by 28 bytes. Example: a
     * 5-byte plaintext becomes 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
     */
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_LENGTH = 128

    /**
     * Preference file and entry names. The stored values are NO_WRAP Base64 of the PKCS#8 private
     * and X.509 public encodings.
     */
    private const val CRYPTO_PREFS_NAME = "crypto_prefs"
    private const val KEY_PRIVATE_RSA = "rsa_private_key_pkcs8"
    private const val KEY_PUBLIC_RSA = "rsa_public_key_x509"

    private const val RSA_CIPHER = "RSA/ECB/OAEPPadding"

    private lateinit var appContext: Context
    /**
     * SHA-256 is set explicitly for both the OAEP digest and MGF1 and passed to every RSA cipher.
     * The BC and default-provider paths therefore apply the same padding parameters, rather than
     * each provider's own defaults for "OAEPPadding".
     */
    private val rsaOaepSpec = javax.crypto.spec.OAEPParameterSpec(
        "SHA-256",
        "MGF1",
        java.security.spec.MGF1ParameterSpec.SHA256,
        javax.crypto.spec.PSource.PSpecified.DEFAULT
    )

    /** Stores the application context used for key storage. */
    fun init(context: Context) {
        // Holds the application context, not the caller's, so the singleton does not keep a
        // shorter-lived context alive.
        appContext = context.applicationContext
    }

    // ── RSA key pair generation ──

    fun generateRsaKeyPair(): KeyPair {
        // BC only: if that provider is unavailable, getInstance throws and nothing is stored.
        val generator = KeyPairGenerator.getInstance("RSA", "BC")
        // 4096-bit modulus with a fresh SecureRandom.
        generator.initialize(4096, SecureRandom())
        val keyPair = generator.generateKeyPair()

        val prefs = appContext.getSharedPreferences(CRYPTO_PREFS_NAME, Context.MODE_PRIVATE)
        // Both halves go into one edit, so they are applied together. apply() updates the
        // in-memory preferences at once and writes to disk later, so reads in the same process see
        // the new keys immediately.
        prefs.edit()
            .putString(
                KEY_PRIVATE_RSA,
                Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP)
            )
            .putString(
                KEY_PUBLIC_RSA,
                Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
            )
            .apply()

        return keyPair
    }

    /**
     * Only checks that both entries exist. It does not parse them; ensureConsistentRsaKeyPair does
     * that.
     */
    fun hasRsaKeyPair(): Boolean {
        val prefs = appContext.getSharedPreferences(CRYPTO_PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.contains(KEY_PRIVATE_RSA) && prefs.contains(KEY_PUBLIC_RSA)
    }

    /**
     * Ensures the stored RSA public/private key pair is consistent.
     * Performs a live sign/verify probe with a random message, so any corrupted
     * or mismatched stored blob is detected.
     *
     * If the probe fails, the stale stored keys are removed from SharedPreferences
     * so the caller can trigger a clean regeneration.
     *
     * @return true  if keys are consistent and usable
     *         false if keys are missing, or were stale and have been cleared
     */
    fun ensureConsistentRsaKeyPair(): Boolean {
        val prefs = appContext.getSharedPreferences(CRYPTO_PREFS_NAME, Context.MODE_PRIVATE)
        // If either entry is missing, the method returns false and clears nothing.
        val privB64 = prefs.getString(KEY_PRIVATE_RSA, null) ?: return false
        val pubB64 = prefs.getString(KEY_PUBLIC_RSA, null) ?: return false
        return try {
            // Parses with the default provider, not BC.
            val kf = KeyFactory.getInstance("RSA")
            val pub = kf.generatePublic(
                X509EncodedKeySpec(
                    Base64.decode(pubB64, Base64.NO_WRAP)
                )
            )
            val priv = kf.generatePrivate(
                PKCS8EncodedKeySpec(
                    Base64.decode(privB64, Base64.NO_WRAP)
                )
            )

            // Live signing probe — throws if the keys cannot be used
            val probe = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // Signs 32 random bytes with the private key and verifies them with the public key.
            // Verification only succeeds when both blobs decode and belong to the same pair.
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initSign(priv)
            sig.update(probe)
            val signatureBytes = sig.sign()
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(pub)
            verifier.update(probe)
            val ok = verifier.verify(signatureBytes)

            if (!ok) {
                Log.w(
                    "CryptoManager",
                    "RSA key pair probe mismatch — clearing stale keys"
                )
                // Both entries are removed, so hasRsaKeyPair reports false afterwards and the
                // caller can generate a new pair.
                prefs.edit()
                    .remove(KEY_PRIVATE_RSA)
                    .remove(KEY_PUBLIC_RSA)
                    .apply()
                false
            } else {
                true
            }
        } catch (e: Exception) {
            // Any thrown error also clears both entries. This includes bad Base64
            // (IllegalArgumentException) and unparsable key specs.
            Log.w(
                "CryptoManager",
                "RSA key pair validation failed (${e.javaClass.simpleName}: ${e.message}) — clearing stale keys"
            )
            prefs.edit()
                .remove(KEY_PRIVATE_RSA)
                .remove(KEY_PUBLIC_RSA)
                .apply()
            false
        }
    }

    fun getRsaPublicKey(): PublicKey? {
        val prefs = appContext.getSharedPreferences(CRYPTO_PREFS_NAME, Context.MODE_PRIVATE)
        val base64Key = prefs.getString(KEY_PUBLIC_RSA, null) ?: return null

        // Decoding happens outside the try, so malformed Base64 throws instead of returning null.
        // Only key-parsing failures reach the null path.
        val decoded = Base64.decode(base64Key, Base64.NO_WRAP)
        
        // Try BouncyCastle provider, fallback to default provider if it fails
        return try {
            val factory = KeyFactory.getInstance("RSA", "BC")
            factory.generatePublic(X509EncodedKeySpec(decoded))
        } catch (e: Exception) {
            // Fallback to default RSA provider
            try {
                val fallbackFactory = KeyFactory.getInstance("RSA")
                fallbackFactory.generatePublic(X509EncodedKeySpec(decoded))
            } catch (fallbackError: Exception) {
                Log.e("CryptoManager", "getRsaPublicKey failed: ${fallbackError.message}")
                null
            }
        }
    }

    /**
     * Produces the X.509 Base64 form that base64ToPublicKey and encryptE2E accept.
     */
    fun publicKeyToBase64(publicKey: PublicKey): String =
        Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)

    /**
     * Unlike getRsaPublicKey, a failure in the fallback is not caught and propagates to the
     * caller.
     */
    fun base64ToPublicKey(base64: String): PublicKey {
        val decoded = Base64.decode(base64, Base64.NO_WRAP)
        
        // Try BouncyCastle first, fallback to default provider
        return try {
            val factory = KeyFactory.getInstance("RSA", "BC")
            factory.generatePublic(X509EncodedKeySpec(decoded))
        } catch (e: Exception) {
            Log.w("CryptoManager", "BC KeyFactory unavailable (${e.javaClass.simpleName}) — using default provider")
            val fallbackFactory = KeyFactory.getInstance("RSA")
            fallbackFactory.generatePublic(X509EncodedKeySpec(decoded))
        }
    }

    // ── Password-based key derivation ──

    fun deriveKeyFromPassword(password: String, salt: ByteArray): SecretKey {
        // Deterministic: the same password and salt always yield the same 32 bytes. This is what
        // lets hashPassword output be compared across calls.
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH)
        val keyBytes = factory.generateSecret(spec).encoded
        // Wraps the raw derived bytes as an AES key, usable directly with encryptAesGcm.
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * 32 random bytes. The caller must persist the salt, for example via saltToBase64, to derive
     * the same key again.
     */
    fun generateSalt(): ByteArray {
        val salt = ByteArray(32)
        SecureRandom().nextBytes(salt)
        return salt
    }

    /**
     * Base64 of the 32-byte derived key, which is always 44 characters.
     */
    fun hashPassword(password: String, salt: ByteArray): String {
        val derivedKey = deriveKeyFromPassword(password, salt)
        return Base64.encodeToString(derivedKey.encoded, Base64.NO_WRAP)
    }

    // ── AES-256-GCM ──

    fun encryptAesGcm(plaintext: ByteArray, key: SecretKey): ByteArray {
        // A new random IV is drawn on every call, so the same key gives different output for the
        // same plaintext.
        val iv = ByteArray(GCM_IV_LENGTH)
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        val ciphertext = cipher.doFinal(plaintext)

        // Output layout is IV (12 bytes), then ciphertext, then the 16-byte tag. decryptAesGcm
        // depends on this order.
        return iv + ciphertext
    }

    fun decryptAesGcm(ciphertext: ByteArray, key: SecretKey): ByteArray {
        // Reads the first 12 bytes as the IV. An input shorter than 12 bytes makes sliceArray
        // throw.
        val iv = ciphertext.sliceArray(0 until GCM_IV_LENGTH)
        val encrypted = ciphertext.sliceArray(GCM_IV_LENGTH until ciphertext.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        // doFinal checks the tag and throws AEADBadTagException on a wrong key or altered bytes.
        return cipher.doFinal(encrypted)
    }

    /**
     * Encodes the text as UTF-8 and returns the IV+ciphertext+tag bytes as NO_WRAP Base64.
     */
    fun encryptMessage(plaintext: String, key: SecretKey): String {
        val ciphertext = encryptAesGcm(plaintext.toByteArray(Charsets.UTF_8), key)
        return Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    }

    fun decryptMessage(ciphertext: String, key: SecretKey): String {
        // Expects exactly the Base64 produced by encryptMessage.
        val ciphertextBytes = Base64.decode(ciphertext, Base64.NO_WRAP)
        val plaintext = decryptAesGcm(ciphertextBytes, key)
        return String(plaintext, Charsets.UTF_8)
    }

    // ── Salt <-> Base64 helpers ──

    fun saltToBase64(salt: ByteArray): String = Base64.encodeToString(salt, Base64.NO_WRAP)

    fun base64ToSalt(base64: String): ByteArray = Base64.decode(base64, Base64.NO_WRAP)

    // ── RSA-OAEP asymmetric encryption ──

    private const val E2E_VERSION = 1

    /**
     * A new 256-bit key is made per envelope.
     */
    fun generateAesKey(): SecretKey {
        val gen = KeyGenerator.getInstance("AES")
        gen.init(256, SecureRandom())
        return gen.generateKey()
    }

    fun encryptWithRsaPublicKey(data: ByteArray, publicKey: PublicKey): ByteArray {
        // Try BouncyCastle first, fallback to default provider
        return try {
            // The public key may come from either provider, so failures here fall back.
            val cipher = Cipher.getInstance(RSA_CIPHER, "BC")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, rsaOaepSpec)
            cipher.doFinal(data)
        } catch (e: Exception) {
            Log.w("CryptoManager", "BC OAEP encrypt unavailable (${e.javaClass.simpleName}) — using default provider")
            // Convert to default provider RSA key
            val keyFactory = KeyFactory.getInstance("RSA")
            // Re-parses the key's X.509 encoding with the default KeyFactory, so the default
            // cipher receives a key object from its own provider.
            val keySpec = X509EncodedKeySpec(publicKey.encoded)
            val defaultPublicKey = keyFactory.generatePublic(keySpec)
            
            val cipher = Cipher.getInstance(RSA_CIPHER)
            cipher.init(Cipher.ENCRYPT_MODE, defaultPublicKey, rsaOaepSpec)
            cipher.doFinal(data)
        }
    }

    /**
     * Reloads the private key from preferences on every call and throws IllegalStateException when
     * it is absent.
     */
    fun decryptWithRsaPrivateKey(data: ByteArray): ByteArray {
        val prefs = appContext.getSharedPreferences(CRYPTO_PREFS_NAME, Context.MODE_PRIVATE)
        val base64Key = prefs.getString(KEY_PRIVATE_RSA, null)
            ?: throw IllegalStateException("RSA private key not found in SharedPreferences")

        val privateKeyBytes = Base64.decode(base64Key, Base64.NO_WRAP)

        // Try BouncyCastle first, fallback to default provider
        return try {
            val keyFactory = KeyFactory.getInstance("RSA", "BC")
            val keySpec = PKCS8EncodedKeySpec(privateKeyBytes)
            val privateKey = keyFactory.generatePrivate(keySpec)

            val cipher = Cipher.getInstance(RSA_CIPHER, "BC")
            cipher.init(Cipher.DECRYPT_MODE, privateKey, rsaOaepSpec)
            cipher.doFinal(data)
        } catch (e: Exception) {
            // Any BC failure, including a wrong-key padding error, leads to a second attempt with
            // the default provider. If that attempt also fails, its exception propagates.
            Log.w("CryptoManager", "BC OAEP decrypt failed (${e.javaClass.simpleName}) — retrying with default provider")
            val keyFactory = KeyFactory.getInstance("RSA")
            val keySpec = PKCS8EncodedKeySpec(privateKeyBytes)
            val privateKey = keyFactory.generatePrivate(keySpec)

            val cipher = Cipher.getInstance(RSA_CIPHER)
            cipher.init(Cipher.DECRYPT_MODE, privateKey, rsaOaepSpec)
            cipher.doFinal(data)
        }
    }

    /**
     * base64ToPublicKey throws on a bad recipient key, so nothing is produced in that case.
     */
    fun encryptE2E(plaintext: String, recipientPublicKeyBase64: String): String {
        val recipientKey = base64ToPublicKey(recipientPublicKeyBase64)
        val aesKey = generateAesKey()
        val encBytes = encryptAesGcm(plaintext.toByteArray(Charsets.UTF_8), aesKey)
        val wrappedKey = encryptWithRsaPublicKey(aesKey.encoded, recipientKey)

        // Envelope fields: v is the version, enc is Base64 of AES-GCM output, and key is Base64 of
        // the RSA-wrapped AES key.
        val payload = JSONObject().apply {
            put("v", E2E_VERSION)
            put("enc", Base64.encodeToString(encBytes, Base64.NO_WRAP))
            put("key", Base64.encodeToString(wrappedKey, Base64.NO_WRAP))
        }

        // Include a version wrapped with our own public key so we can read it again.
        try {
            // With no stored key, getRsaPublicKey returns null and keySelf is omitted. Exceptions
            // from that call, such as malformed Base64, are swallowed below with the same result.
            val ownPublicKey = getRsaPublicKey()
            if (ownPublicKey != null) {
                val selfWrappedKey = encryptWithRsaPublicKey(aesKey.encoded, ownPublicKey)
                payload.put("keySelf", Base64.encodeToString(selfWrappedKey, Base64.NO_WRAP))
            }
        } catch (_: Exception) {
            // If self-wrap fails (e.g. local key problems), keep sending recipient-only envelope.
        }

        return payload.toString()
    }

    fun exportIdentityJson(username: String): String? {
        return try {
            val prefs = appContext.getSharedPreferences(CRYPTO_PREFS_NAME, Context.MODE_PRIVATE)
            // Returns null when either entry is missing. The stored Base64 strings are copied
            // unchanged into the JSON.
            val privateKey = prefs.getString(KEY_PRIVATE_RSA, null) ?: return null
            val publicKey = prefs.getString(KEY_PUBLIC_RSA, null) ?: return null
            JSONObject().apply {
                put("username", username)
                put("privateKey", privateKey)
                put("publicKey", publicKey)
            }.toString()
        } catch (e: Exception) {
            Log.e("CryptoManager", "exportIdentityJson failed: ${e.message}")
            null
        }
    }

    fun signRsaChallenge(nonceBase64: String): String? {
        return try {
            val prefs = appContext.getSharedPreferences(CRYPTO_PREFS_NAME, Context.MODE_PRIVATE)
            val privateKeyBase64 = prefs.getString(KEY_PRIVATE_RSA, null)
                ?: throw IllegalStateException("RSA private key not found in SharedPreferences")
            // Uses only the default provider, with no BC attempt.
            val keyFactory = KeyFactory.getInstance("RSA")
            val keySpec = PKCS8EncodedKeySpec(Base64.decode(privateKeyBase64, Base64.NO_WRAP))
            val privateKey = keyFactory.generatePrivate(keySpec)
            // Signs the decoded nonce bytes, not the Base64 text. A verifier must use the same
            // bytes and the key from publicKeyToBase64.
            val nonce = Base64.decode(nonceBase64, Base64.NO_WRAP)
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initSign(privateKey)
            signature.update(nonce)
            // Any failure, including a missing key, returns null instead of throwing.
            Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("CryptoManager", "signRsaChallenge failed [${e.javaClass.simpleName}]: ${e.message}")
            null
        }
    }

    fun decryptRsaChallenge(encryptedBase64: String): String? {
        return try {
            val encryptedBytes = Base64.decode(encryptedBase64, Base64.NO_WRAP)
            val plaintextBytes = decryptWithRsaPrivateKey(encryptedBytes)
            // The plaintext is returned re-encoded as Base64, not as a UTF-8 string.
            Base64.encodeToString(plaintextBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("CryptoManager", "decryptRsaChallenge failed [${e.javaClass.simpleName}]: ${e.message}")
            null
        }
    }

    fun decryptIfE2E(payload: String): String? {
        return try {
            val json = JSONObject(payload)
            // optInt gives 0 for a missing or non-numeric value. Any JSON that is not version 1 is
            // returned as-is.
            if (!json.has("v") || json.optInt("v") != E2E_VERSION) return payload

            // A version-1 object without "enc" throws JSONException and is returned unchanged by
            // the first catch.
            val encBytes = Base64.decode(json.getString("enc"), Base64.NO_WRAP)
            val aesKeyBytes = try {
                // A missing "key" field also lands in the fallback catch below, because getString
                // throws inside this try.
                val wrappedKey = Base64.decode(json.getString("key"), Base64.NO_WRAP)
                decryptWithRsaPrivateKey(wrappedKey)
            } catch (primaryEx: Exception) {
                // Fallback for envelopes created by this device for self-reading.
                val selfWrapped = json.optString("keySelf", "")
                // keySelf is wrapped with the local public key, so it only helps for envelopes
                // this device created. If keySelf is absent or blank, the recipient-path exception
                // is rethrown.
                if (selfWrapped.isBlank()) throw primaryEx
                val wrappedKeySelf = Base64.decode(selfWrapped, Base64.NO_WRAP)
                decryptWithRsaPrivateKey(wrappedKeySelf)
            }

            // Uses the unwrapped bytes directly as the AES key; generateAesKey gives 32 bytes.
            val aesKey = SecretKeySpec(aesKeyBytes, "AES")
            String(decryptAesGcm(encBytes, aesKey), Charsets.UTF_8)
        } catch (e: JSONException) {
            payload
        } catch (e: Exception) {
            Log.e("CryptoManager", "E2E decrypt failed: ${e.javaClass.simpleName}: ${e.message}")
            // Logs at most the first 800 characters of the stack trace.
            Log.e("CryptoManager", "Stack: ${e.stackTraceToString().take(800)}")
            null
        }
    }
}
