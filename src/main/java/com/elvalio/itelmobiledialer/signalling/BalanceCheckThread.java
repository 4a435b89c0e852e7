/*
 * Sends one balance request to the provider's balance server over TCP and passes the reply to
 * provider.handleBalanceResponse. The constructor starts the thread, so each new instance makes
 * exactly one attempt. In both directions a frame holds the switch config's header bytes, then a
 * two-byte big-endian body length, then the body. The reply's header bytes are read but never
 * checked. Any failure is printed and dropped, and the socket is closed in the finally block.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

final class BalanceCheckThread extends Thread
{
	ByteArray request;
	Socket socket;
	
	final SIPProvider provider;
	
	public BalanceCheckThread(final SIPProvider sipProvider, final ByteArray request)
	{
		super();
		provider = sipProvider;
		this.request = new ByteArray(2000);
		this.request.copy(request);
		start();
	}

	@Override
	public final void run()
	{
		int read = 0;
		ByteArray response = new ByteArray(2000);
		try
		{
			socket = new Socket();
			// The connect waits up to 10 s. Any later read that gets no data for 5 s throws, which
			// ends the attempt through the catch.
			socket.connect(provider.balanceServerAddress, 10000);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(5000);
			ByteArray prefix = new ByteArray(SIPProvider.getSwitchConfig().getHeaderLength() + 2);
			// RandomUtil.nextInt() & 1 is 0 or 1, so each request uses one of the first two
			// balance headers.
			byte[] header = SIPProvider.balanceHeaders[RandomUtil.nextInt() & 1];
            if(SIPProvider.getSwitchConfig().getHeaderLength() > 0){
                int headerlen = 0;
                // At most headerLength bytes of the chosen header are copied. When the header is
                // shorter, the rest is filled with random bytes: a 4-byte header with headerLength
                // 8 gives 4 header bytes and 4 random ones.
                if(header.length > SIPProvider.getSwitchConfig().getHeaderLength())
                    headerlen = SIPProvider.getSwitchConfig().getHeaderLength();
                else
                    headerlen = header.length;
                System.arraycopy(header, 0, prefix.arr, 0, headerlen);
                for(int i = header.length; i < SIPProvider.getSwitchConfig().getHeaderLength(); i++)
                    prefix.arr[i] = (byte)(RandomUtil.nextInt() & 0xff);
            }
			// The length is taken before prepend, so it counts only the body. A 300-byte request
			// gives 0x01 and 0x2C.
			prefix.arr[SIPProvider.getSwitchConfig().getHeaderLength()] = (byte)((request.length >> 8) & 0xff);
			prefix.arr[SIPProvider.getSwitchConfig().getHeaderLength() + 1] = (byte)((request.length) & 0xff);
			prefix.length = SIPProvider.getSwitchConfig().getHeaderLength() + 2;
			request.prepend(prefix);
			socket.getOutputStream().write(request.arr, request.offset, request.length);
			socket.getOutputStream().flush();
			Log.i("SIPProvider", "Balance Packet sent using TCP length "+request.length);
			read = 0;
			// Reads run in a loop because one read may return fewer bytes than asked for. A return
			// of -1 means the server closed early.
			while(read < SIPProvider.getSwitchConfig().getHeaderLength() + 2)
			{
				int n = socket.getInputStream().read(response.arr, read, (SIPProvider.getSwitchConfig().getHeaderLength() + 2) - read);
				if(n < 0)
					throw new EOFException("Balance response prefix cut short");
				read += n;
			}
			int length = response.arr[SIPProvider.getSwitchConfig().getHeaderLength()] & 0xff;
			length <<= 8;
			length |= response.arr[SIPProvider.getSwitchConfig().getHeaderLength() + 1] & 0xff;
			// The advertised body length must fit in the 2000-byte response buffer, or the reply
			// is abandoned.
			if(length > response.arr.length)
				throw new IOException("Balance response length " + length + " exceeds buffer size " + response.arr.length);
			response.reset();
			read = 0;
			while(read < length)
			{
				int n = socket.getInputStream().read(response.arr, read, length - read);
				if(n < 0)
					throw new EOFException("Balance response cut short");
				read += n;
			}
			response.length = length;
			provider.handleBalanceResponse(response, provider.balanceServerAddress);

		} catch(Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				socket.close();
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
