/*
 * Combines two X509TrustManagers so that a chain is trusted if either of them accepts it. Each
 * check tries delegate1 first and asks delegate2 only when delegate1 throws a
 * CertificateException. Both failures are logged, and a new CertificateException is thrown, only
 * when both delegates reject the chain. Accepted issuers are delegate1's array followed by
 * delegate2's, with duplicates kept.
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import mu.KLogging

class CompositeTrustManager(private val delegate1:X509TrustManager, private val delegate2:X509TrustManager):X509TrustManager {
    companion object : KLogging()
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        val delegate1AcceptedIssuers = delegate1.acceptedIssuers
        val delegate2AcceptedIssuers = delegate2.acceptedIssuers

        return delegate1AcceptedIssuers + delegate2AcceptedIssuers
    }

    override fun checkServerTrusted(certChain: Array<out X509Certificate>, authType: String) {
        // checkST returns null on success, so the nested let blocks run only after delegate1 and
        // then delegate2 have both failed.
        checkST(delegate1, certChain, authType)?.let { delegate1Failure ->
            checkST(delegate2, certChain, authType)?.let { delegate2Failure ->
                logger.error("checkServerTrusted using $delegate1 failed", delegate1Failure)
                logger.error("checkServerTrusted using $delegate2 failed", delegate2Failure)
                throw  CertificateException("Non of the delegates checked the chain successfully")
            }
        }
    }

    /**
     * Turns a rejection into a return value. Only CertificateException is caught, so any other
     * exception from delegate1 propagates without delegate2 being tried.
     */
    private fun checkST(delegate: X509TrustManager, certChain: Array<out X509Certificate>, authType: String) = try {
        delegate.checkServerTrusted(certChain, authType)
        null
    } catch (ex: CertificateException) {
        ex
    }

    override fun checkClientTrusted(certChain: Array<out X509Certificate>, authType: String) {
        // Same two-step fallback as the server check, using checkCT.
        checkCT(delegate1, certChain, authType)?.let { delegate1Failure ->
            checkCT(delegate2, certChain, authType)?.let { delegate2Failure ->
                logger.error("checkClientTrusted using $delegate1 failed", delegate1Failure)
                logger.error("checkClientTrusted using $delegate2 failed", delegate2Failure)

                throw CertificateException("None of the delegates checked the chain successfully")

            }
        }
    }

    private fun checkCT(delegate: X509TrustManager, certChain: Array<out X509Certificate>, authType: String) = try {
        delegate.checkClientTrusted(certChain, authType)
        null
    } catch (ex: CertificateException) {
        ex
    }

}
