// Stand-in for the camera socket library (com.chtj.socket): a plain TCP client with a listener; not the real library.
package com.chtj.socket;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * connect() opens the connection on a background thread, which then reads it and hands each read
 * to recv. send() writes on a single writer thread, in call order. timeout is the connect timeout
 * in milliseconds; reads wait as long as the connection stays open.
 */
public class BaseTcpSocket {
    private static final int BUFFER_SIZE = 8192;

    private final String mIp;
    private final int mPort;
    private final int mTimeout;
    private volatile ISocketListener mListener;
    private volatile Socket mSocket;
    private volatile OutputStream mOutputStream;
    private Thread mConnectionThread;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BaseTcpSocket-writer");
            thread.setDaemon(true);
            return thread;
        }
    });

    public BaseTcpSocket(String ip, int port, int timeout) {
        mIp = ip;
        mPort = port;
        mTimeout = timeout;
    }

    public void setSocketListener(ISocketListener listener) {
        mListener = listener;
    }

    /** Opens a new connection; an open one is closed first (reported by connClose). */
    public synchronized void connect(Context context) {
        final Thread previous = mConnectionThread;
        final Socket previousSocket = mSocket;
        final Socket socket = new Socket();
        mSocket = socket;
        mConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (previous != null) {
                    closeQuietly(previousSocket);
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                runConnection(socket);
            }
        }, "BaseTcpSocket-" + mIp + ":" + mPort);
        mConnectionThread.setDaemon(true);
        mConnectionThread.start();
    }

    private void runConnection(Socket socket) {
        InputStream in;
        try {
            socket.connect(new InetSocketAddress(mIp, mPort), mTimeout);
            in = socket.getInputStream();
            mOutputStream = socket.getOutputStream();
        } catch (IOException e) {
            if (socket.isClosed()) {
                // A newer connect closed this one before it was made: nothing to report.
                return;
            }
            closeQuietly(socket);
            ISocketListener listener = mListener;
            if (listener != null) {
                listener.connFaild(e);
            }
            return;
        }
        ISocketListener listener = mListener;
        if (listener != null) {
            listener.connSuccess();
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (read > 0) {
                    listener = mListener;
                    if (listener != null) {
                        listener.recv(Arrays.copyOf(buffer, read), 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // A broken or locally closed connection ends like a closed one.
        }
        closeQuietly(socket);
        mOutputStream = null;
        listener = mListener;
        if (listener != null) {
            listener.connClose();
        }
    }

    public void send(final byte[] data) {
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                ISocketListener listener = mListener;
                OutputStream out = mOutputStream;
                try {
                    if (out == null) {
                        throw new IOException("Not connected to " + mIp + ":" + mPort);
                    }
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.connFaild(e);
                    }
                    return;
                }
                if (listener != null) {
                    listener.writeSuccess(data);
                }
            }
        });
    }

    /** Ends the connection: connClose is reported at once and the listener is dropped, so no call follows. */
    public synchronized void close() {
        ISocketListener listener = mListener;
        mListener = null;
        closeQuietly(mSocket);
        if (listener != null) {
            listener.connClose();
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
