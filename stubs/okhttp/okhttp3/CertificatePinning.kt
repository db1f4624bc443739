// Stand-in for OkHttp's certificate pinning pieces (okhttp3): a connection's address and handshake and
// the pinner's chain cleaner, as the app's hub WebRtcAudioEngineAction (its last branch) uses them to
// clean a peer's certificate chain for the address's host. The cleaner given here drops nothing.
package okhttp3

import java.security.cert.Certificate

class HttpUrl(val host: String)

class Address(val url: HttpUrl)

class Handshake(val peerCertificates: List<Certificate>)

/** Reduces a server's chain to the certificates that lead to a trusted root. */
fun interface CertificateChainCleaner {
    fun clean(hostname: String, chain: List<Certificate>): List<Certificate>
}

class CertificatePinner(val certificateChainCleaner: CertificateChainCleaner? = null)
