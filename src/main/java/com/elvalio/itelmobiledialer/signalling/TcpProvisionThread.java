/*
 * Sends one provisioning request over a new TCP connection and passes the reply to
 * SIPProvider.handleProvisionResponse with the mode it was built with. The constructor starts the
 * thread. Frames in both directions carry 17 bytes before the body: 15 header bytes and a two-byte
 * big-endian length. A complete reply sets the provider's response flag, which ends
 * ProvisioningThread's sending. A failure only prints a stack trace and leaves the flag unset.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpProvisionThread extends Thread {
    /**
     * 15 header bytes plus 2 length bytes.
     */
    final int headerLength = 17;
    ByteArray request;
    Socket socket;
    InetSocketAddress address;
    int mode;

    final SIPProvider provider;

    public TcpProvisionThread(final SIPProvider sipProvider, final InetSocketAddress addr, final ByteArray request, int mode) {
        super();
        provider = sipProvider;
        // The request is kept by reference, so the prefix below is prepended to the caller's own
        // ByteArray.
        this.request = request;
        this.address = addr;
        this.mode = mode;
        start();
    }

    @Override
    public final void run() {
        int read = 0;
        ByteArray packet = new ByteArray(2000);
        try {
            socket = new Socket();
            socket.connect(address, 10000);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(5000);
            final ByteArray prefix = new ByteArray(headerLength);
            // One of two provision headers is picked at random. The bytes after it, up to index
            // 14, are random, so a 10-byte header gets 5 random bytes.
            final byte[] header = SIPProvider.provisionHeaders[RandomUtil.nextInt() & 1];
            System.arraycopy(header, 0, prefix.arr, 0, header.length);
            for (int i = header.length; i < 15; i++) {
                prefix.arr[i] = (byte) (RandomUtil.nextInt() & 0xff);
            }

            // The body length is taken before the prefix is added and written big-endian: 300
            // becomes 0x01 0x2C.
            prefix.arr[15] = (byte) (request.length >> 8 & 0xff);
            prefix.arr[16] = (byte) (request.length & 0xff);
            prefix.length = headerLength;
            request.prepend(prefix);
            socket.getOutputStream().write(request.arr, request.offset, request.length);
            socket.getOutputStream().flush();
            while (read < headerLength) {
                int n = socket.getInputStream().read(packet.arr, read, headerLength - read);
                if (n < 0) {
                    throw new EOFException("Provision response prefix cut short");
                }
                read += n;
            }

            // The reply's header bytes are not checked. Only bytes 15 and 16 give the body length,
            // which must fit in 2000 bytes.
            int length = packet.arr[15] & 0xff;
            length <<= 8;
            length |= packet.arr[16] & 0xff;
            if (length > packet.arr.length) {
                throw new IOException("Provision response length " + length + " exceeds buffer size " + packet.arr.length);
            }
            packet.reset();
            read = 0;
            while (read < length) {
                int n = socket.getInputStream().read(packet.arr, read, length - read);
                if (n < 0) {
                    throw new EOFException("Provision response cut short");
                }
                read += n;
            }

            packet.length = length;
            // read equals length at this point, so the handler gets exactly the body.
            SIPProvider.handleProvisionResponse(provider, packet.arr, read, mode);
            SIPProvider.setResponseReceived(provider, true);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
