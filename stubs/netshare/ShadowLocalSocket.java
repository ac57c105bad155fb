/*
 * Stand-in for the phone's android.net.LocalSocket under Robolectric, whose native socket calls
 * do nothing: a shadow backed by Java's UNIX-domain SocketChannel (FILESYSTEM namespace only).
 * Turned on for every run by robolectric.properties.
 */
package netshare;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel mChannel;
    private Selector mSelector;
    private int mTimeout;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The namespace of endpoint is never read: any address, including an ABSTRACT one, which
        // android.net.LocalSocketAddress uses by default, is opened here as a filesystem path.
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint.getName()));
        mChannel.configureBlocking(false);
        mSelector = Selector.open();
        mChannel.register(mSelector, SelectionKey.OP_READ);
    }

    @Implementation
    protected void setSoTimeout(int timeout) {
        mTimeout = timeout;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int ready = mSelector.select(mTimeout);
                if (!mChannel.isOpen()) {
                    throw new SocketException("Socket closed");
                }
                if (ready == 0) {
                    throw new SocketTimeoutException("Read timed out");
                }
                mSelector.selectedKeys().clear();
                return mChannel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) {
                    mChannel.write(buf);
                }
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (mChannel != null) {
            mChannel.shutdownInput();
        }
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (mChannel != null) {
            mChannel.shutdownOutput();
        }
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
            mSelector.wakeup();
        }
    }
}
