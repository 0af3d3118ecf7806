/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The 256-bit key is the
 * SHA-256 digest of a password string. The pair that takes a key returns bare Base64 ciphertext,
 * and the caller must supply the same key to decrypt it. The pair without a key makes a random
 * 32-character password for each call and packs it before the Base64 ciphertext, with 13 random
 * characters after it. The keyless decrypt slices that layout apart again. All four public methods
 * share getSecretKey, the private byte-array encrypt and decrypt, and one IV, and they return
 * empty input unchanged.
 */
package com.fenlevio.quotes365.utils

import android.text.TextUtils
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Class for encrypting and decrypting data from the given key and value.
 *
 */

object AESCrypt {
    /**
     * These names are read by every key and cipher call. The CBC mode needs a 16-byte IV, and the
     * padding lets plaintext of any length be encrypted.
     */
    private var AES_MODE = "AES/CBC/PKCS5Padding"
    private var CHAR_SET = "UTF-8"
    private var HASH_ALGORITHM = "SHA-256"
    private var ALGORITHM = "AES"
    /**
     * The same IV is used for every encryption and decryption here. Decryption must use the IV
     * that encryption used, and its 16 bytes equal the AES block size.
     */
    private val ivBytes: ByteArray = byteArrayOf(
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00,
        0x00
    )

    /**
     * Hashes the UTF-8 bytes of the password with SHA-256, so a password of any length gives a
     * 32-byte key and therefore AES-256.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun getSecretKey(key: String): SecretKeySpec {
        val digest = java.security.MessageDigest.getInstance(HASH_ALGORITHM)
        val bytes = key.toByteArray(charset(CHAR_SET))
        digest.update(bytes, 0, bytes.size)
        return SecretKeySpec(digest.digest(), ALGORITHM)
    }

    /**
     * A fresh 32-character password is made on each call, so encrypting the same text twice gives
     * different results. For example, "hello" (5 bytes) pads to 16 cipher bytes, which become 24
     * Base64 characters; 32 + 24 + 13 gives a 69-character result.
     */
    @Throws(GeneralSecurityException::class)
    fun encrypt(value: String): String {
        try {
            if (!TextUtils.isEmpty(value)) {
                val string = randomString(32)
                val spec = getSecretKey(string)
                val encValue1 =
                    encrypt(spec, ivBytes, value.toByteArray(charset(CHAR_SET)))
                val encryptedValue64 = Base64.encodeToString(encValue1, Base64.NO_WRAP)
                return stringKnitter(string, encryptedValue64)
            }
            // Empty input skips the prefix and suffix, which is why the keyless decrypt also has
            // to return empty input untouched.
            return value
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            throw GeneralSecurityException(e)
        }
    }

    /**
     * Returns only the Base64 ciphertext, so decrypt(value, key) with the identical key string is
     * the only way back.
     */
    @Throws(GeneralSecurityException::class)
    fun encrypt(value: String, key: String): String {
        try {
            if (!TextUtils.isEmpty(value)) {
                val spec = getSecretKey(key)
                val encValue =
                    encrypt(spec, ivBytes, value.toByteArray(charset(CHAR_SET)))
                val encryptedValue64 = Base64.encodeToString(encValue, Base64.NO_WRAP)
                return encryptedValue64
            }
            return value
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            throw GeneralSecurityException(e)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * A new Cipher is created and initialised on each call, so calls share no cipher state.
     * doFinal pads the input up to the next multiple of 16, adding a whole block when the length
     * is already a multiple.
     */
    private fun encrypt(secretKeySpec: SecretKeySpec, iv: ByteArray, value: ByteArray): ByteArray {
        val cipher = javax.crypto.Cipher.getInstance(AES_MODE)
        val paramSpec = IvParameterSpec(iv)
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKeySpec, paramSpec)
        return cipher.doFinal(value)
    }

    /**
     * Expects the layout that the keyless encrypt builds. Input shorter than 45 characters makes
     * substring throw StringIndexOutOfBoundsException, which the catch below does not handle.
     */
    @Throws(GeneralSecurityException::class)
    fun decrypt(value: String): String {
        try {
            if (!TextUtils.isEmpty(value)) {
                // generatePassword is used here only as a prefix slice, recovering the
                // 32-character password that was stored in front of the ciphertext.
                val key = generatePassword(value, 32)
                val spec = getSecretKey(key)

                // For a 69-character input, substring(32, 56) leaves exactly the 24 Base64
                // characters.
                val digestedString = digestPadding(value)
                val encrypted2 = Base64.decode(digestedString, Base64.NO_WRAP)
                val decValue1 =
                    decrypt(spec, ivBytes, encrypted2)
                return String(decValue1, charset(CHAR_SET))
            }
            return value
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            throw GeneralSecurityException(e)
        }
    }

    /**
     * The inverse of encrypt(value, key). The input must be bare NO_WRAP Base64 with no prefix or
     * suffix.
     */
    @Throws(GeneralSecurityException::class)
    fun decrypt(value: String, key: String): String {
        try {
            if (!TextUtils.isEmpty(value)) {
                val spec = getSecretKey(key)
                val encrypted2 = Base64.decode(value, Base64.NO_WRAP)
                val decValue1 =
                    decrypt(spec, ivBytes, encrypted2)
                return String(decValue1, charset(CHAR_SET))
            }
            return value
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            throw GeneralSecurityException(e)
        }
    }

    /**
     * Runs the cipher in DECRYPT_MODE with the same IV used by encryption; doFinal also strips the
     * PKCS5 padding.
     */
    private fun decrypt(
        key: SecretKeySpec, iv: ByteArray, decodedCipherText: ByteArray
    ): ByteArray {
        try {
            val cipher = javax.crypto.Cipher.getInstance(AES_MODE)
            val ivSpec = IvParameterSpec(iv)
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec)
            return cipher.doFinal(decodedCipherText)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "null".toByteArray()
    }


    /**
     * Returns the first `length` characters and throws if msg is shorter than that.
     */
    private fun generatePassword(msg: String, length: Int): String {
        return msg.substring(0, length)
    }

    /**
     * Drops the 32-character password and the 13-character tail. Both counts must stay equal to
     * those used in encrypt and stringKnitter.
     */
    private fun digestPadding(msg: String): String {
        return msg.substring(32, msg.length - 13)
    }


    /**
     * Draws length * length characters from the 62-symbol alphabet with SecureRandom, then keeps
     * the first `length`. For example, 32 draws 1024 characters and keeps 32, and 13 draws 169 and
     * keeps 13. The else branch is reached only for length 0 or 1.
     */
    private fun randomString(length: Int): String {
        var randomString: String
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray()
        val sb = java.lang.StringBuilder(length * length)
        val random = java.security.SecureRandom()
        for (i in 0 until length * length) {
            val c = chars[random.nextInt(chars.size)]
            sb.append(c)
        }
        randomString = sb.toString()
        try {
            if (randomString.length > length) {
                randomString = generatePassword(randomString, length)
            } else {
                randomString = randomString + randomString
                randomString = generatePassword(randomString, length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return randomString
    }


    /**
     * The 13 trailing characters carry no data; digestPadding removes them by count.
     */
    private fun stringKnitter(firstString: String, secondString: String): String {
        return StringBuilder(firstString).append(secondString).append(randomString(13))
            .toString()
    }


}
