/*
 * Holds one account's secret, issuer and email together with its database id, and produces the
 * current one-time code from the secret whenever code is read. Equality and hashing use id,
 * secret, issuer and email, so timeLastClick and the code play no part.
 */
package dev.cat.coffee.authenticator

class OTPObject(val id: Int, secret: String, issuer: String, email: String) {
    var code = ""
        get() {
            // Computed on every read from secret through OTP.getToken; the backing field set to ""
            // is never returned.
            return otp.getToken(secret)
        }
    var secret = ""
    var issuer = ""
    var email = ""
    var timeLastClick: Long = 0
    private var otp: OTP = OTP()

    init {
        this.secret = secret
        this.issuer = issuer
        this.email = email
    }

    /**
     * Only issuer and email change, matching what OTPManager.edit writes to the table.
     */
    fun reSetData (issuer: String, email: String) {
        this.issuer = issuer
        this.email = email
    }

    override fun toString(): String {
        return "id: $id; secret: $secret; issuer: $issuer; email: $email"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OTPObject

        if (id != other.id) return false
        if (secret != other.secret) return false
        if (issuer != other.issuer) return false
        if (email != other.email) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + secret.hashCode()
        result = 31 * result + issuer.hashCode()
        result = 31 * result + email.hashCode()
        return result
    }


}
