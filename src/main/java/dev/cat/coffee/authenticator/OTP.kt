/*
 * Computes the current six-digit code from a Base32 secret. The decoded key signs the 30-second
 * step counter, and dynamic truncation turns the signature into digits.
 */
package dev.cat.coffee.authenticator

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// RFC 6238 time-based one-time password: HMAC-SHA1 over 30-second steps, 6 digits
class OTP {
    fun getToken(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(base32Decode(secret), "HmacSHA1"))
        // The counter is the step count as a big-endian 8-byte value, so at 59,000 ms it is 59 /
        // 30 = 1.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 1000 / 30).array())
        // The low 4 bits of the last byte choose an offset from 0 to 15, and a 4-byte read from
        // there always fits in the 20-byte SHA-1 result.
        val offset = hash[hash.size - 1].toInt() and 0xf
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        // Leading zeros are kept, so 12345 becomes 012345.
        return String.format("%06d", binary % 1000000)
    }

    // RFC 4648 Base32; spaces, dashes, padding and letter case are ignored
    private fun base32Decode(secret: String): ByteArray {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        // Each symbol adds 5 bits, and a byte is written whenever 8 bits are held. So 8 symbols
        // give 5 bytes, and leftover bits under 8 are dropped.
        for (c in secret.uppercase()) {
            val value = alphabet.indexOf(c)
            // Any character outside the alphabet is skipped, including '=', spaces and the digits
            // 0, 1, 8 and 9.
            if (value < 0) continue
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write(buffer shr bits and 0xff)
            }
        }
        return out.toByteArray()
    }
}
