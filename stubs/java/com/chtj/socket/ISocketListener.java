// Stand-in for the camera socket library (com.chtj.socket): connection events; not the real library.
package com.chtj.socket;

/** Every call comes on a background thread of the socket, except connClose from close(), which comes on the caller's. */
public interface ISocketListener {
    /** One read from the connection: data holds exactly the bytes read (offset 0, size bytes). */
    void recv(byte[] data, int offset, int size);

    /** data was written to the connection. */
    void writeSuccess(byte[] data);

    void connSuccess();

    /** The connection could not be made, or a write failed. */
    void connFaild(Throwable throwable);

    /** The connection ended: closed by the peer, broken, or replaced by a new connect. */
    void connClose();
}
