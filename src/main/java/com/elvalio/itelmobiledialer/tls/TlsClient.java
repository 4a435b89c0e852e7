/*
 * Opens one TLS socket to a server, writes a request and reads a single reply. Calls must come in
 * the order connect, write, read. The read closes the socket, so the object serves one exchange
 * only.
 */
package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One TLS connection to a provisioning server. The servers' certificates are not checked: the
 * channel only keeps the request from being read or blocked on the way.
 */
public final class TlsClient {
    private SSLSocket socket;

    public void connect(InetSocketAddress address) throws IOException, GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        socket = (SSLSocket) context.getSocketFactory().createSocket();
        // Waits at most 10 s for the TCP connect, so an unreachable server fails with an
        // IOException instead of hanging.
        socket.connect(address, 10000);
        // Every later read, including those made during the handshake, gives up after 5 s of
        // silence.
        socket.setSoTimeout(5000);
        // Handshaking here makes TLS failures surface from connect rather than from the first
        // write.
        socket.startHandshake();
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        socket.getOutputStream().write(data, offset, length);
        socket.getOutputStream().flush();
    }

    /** Reads what the server sent in one go, then closes the connection. */
    public int read(byte[] buffer) throws IOException {
        try {
            // One read returns whatever bytes have arrived, which can be fewer than the full
            // reply; -1 means the server closed without sending anything.
            return socket.getInputStream().read(buffer);
        } finally {
            socket.close();
        }
    }
}
