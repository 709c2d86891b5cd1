package dev.cat.coffee.authenticator

import org.junit.Assert.assertEquals
import org.junit.Test

class OTPTest {
    private val s = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"

    // RFC 6238 SHA-1 vectors cut to 6 digits; a code holds from the first to the last millisecond of its 30 s step
    @Test
    fun rfcVectorsAndStepBoundaries() {
        mapOf(59000L to "287082", 30000L to "287082", 59999L to "287082", 1111111109999L to "081804",
            1111111110000L to "050471", 1234567890000L to "005924", 20000000000000L to "353130")
            .forEach { (t, c) -> assertEquals("t=$t", c, OTP().getToken(s, t)) }
    }
}
