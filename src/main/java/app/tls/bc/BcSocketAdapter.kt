/*
 * Adapts OkHttp's TLS socket handling to Bouncy Castle JSSE sockets. Before the handshake it
 * writes the ALPN protocol names into a BCSSLSocket's parameters, and afterwards it reads the
 * negotiated protocol back. The companion Factory lets a DeferredSocketAdapter create this adapter
 * lazily, only once the platform is supported and the socket is a BCSSLSocket.
 */
package app.tls.bc

import okhttp3.Protocol
import okhttp3.internal.platform.BouncyCastlePlatform
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import org.bouncycastle.jsse.BCSSLSocket
import javax.net.ssl.SSLSocket

internal class BcSocketAdapter : SocketAdapter {
    /** Whether this adapter can be used to connect the [sslSocket]. */
    override fun matchesSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

    /** The application layer protocol chosen by negotiation. Returns null if no protocol was negotiated. */
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Unchecked cast, so the socket must already have passed matchesSocket, or this throws
        // ClassCastException.
        val bcSocket = sslSocket as BCSSLSocket

        // Null and an empty string both mean nothing was negotiated, so callers only ever see null
        // for that case.
        return bcSocket.applicationProtocol
            .let { if (it == null || it == "") null else it }
    }

    /**
     * Configure TLS extensions before the TLS handshake is negotiated.
     */
    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        // A socket that is not a BCSSLSocket is left unchanged, with no error.
        if (matchesSocket(sslSocket)) {
            val bcSocket = (sslSocket as BCSSLSocket)

            // Reads the parameters, replaces only the ALPN list and assigns them back, so the
            // other settings stay as they were.
            val parameters = bcSocket.parameters
            // For example, [HTTP_2, HTTP_1_1] becomes the names "h2" and "http/1.1".
            parameters.applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
            bcSocket.parameters = parameters
        }
    }

    override fun isSupported(): Boolean = BouncyCastlePlatform.isSupported

    companion object {
        /**
         * Checks platform support before the socket type, so sockets are never matched when Bouncy
         * Castle is unavailable.
         */
        val Factory: DeferredSocketAdapter.Factory = object : DeferredSocketAdapter.Factory {
            override fun matchesSocket(sslSocket: SSLSocket): Boolean =
                BouncyCastlePlatform.isSupported && sslSocket is BCSSLSocket

            override fun create(sslSocket: SSLSocket): SocketAdapter = BcSocketAdapter()
        }
    }
}
