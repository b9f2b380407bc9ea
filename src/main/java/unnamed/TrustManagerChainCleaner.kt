/*
 * Lets OkHttp clean a server certificate chain through the platform's X509TrustManagerExtensions,
 * which checks the chain against the wrapped trust manager for the hostname and returns the
 * verified chain. A failed check surfaces as SSLPeerUnverifiedException. The create method returns
 * null when the extensions object cannot be built, and equality depends only on the identity of
 * the trust manager.
 */
package unnamed

import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * A certificate chain cleaner that uses [platform-specific][X509TrustManagerExtensions] features.
 */
class TrustManagerChainCleaner(
        private val trustManager: X509TrustManager,
        private val x509TrustManagerExtensions: X509TrustManagerExtensions
) : CertificateChainCleaner() {

    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        try {
            val certificates = (chain as List<X509Certificate>).toTypedArray()
            // The auth type is always "RSA". The returned list is the chain the platform built,
            // which may differ from the input.
            return x509TrustManagerExtensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (ce: CertificateException) {
            // Rethrown with the original message, and the CertificateException is kept as its
            // cause.
            val ssle = SSLPeerUnverifiedException(ce.message)
            ssle.initCause(ce)
            throw ssle
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two cleaners are equal only when they wrap the very same trust manager instance, which
        // matches the identity hash below.
        return other is TrustManagerChainCleaner && other.trustManager === trustManager
    }

    override fun hashCode(): Int {
        return System.identityHashCode(trustManager)
    }

    companion object {
        fun create(trustManager: X509TrustManager): TrustManagerChainCleaner? {
            return try {
                TrustManagerChainCleaner(trustManager, X509TrustManagerExtensions(trustManager))
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
