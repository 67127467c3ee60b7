/*
 * Pulls a rendered page bitmap from a PDF service over a local stream socket. connect() retries
 * until the socket is up, sends the request id, skips marker records and reads the bitmap width
 * and height. readBitmap() then copies that many rows of pixels into a Bitmap in chunks. connect()
 * must finish before readBitmap(), because it creates inputStream and sets both sizes. The File
 * constructor stores only the file and leaves the socket fields unset.
 */
package com.obnomex.pdf.service;

import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PdfServiceBitmapInputStream {
    protected String socketId;
    protected int requestId;
    protected int bitmapWidth;
    protected int bitmapHeight;
    protected LocalSocket socket;
    protected LocalSocketAddress socketAddress;

    protected DataOutputStream outputStream;
    protected DataInputStream inputStream;
    protected File file;

    public PdfServiceBitmapInputStream(int requestId, String socketId) {
        this.requestId = requestId;
        this.socketId = socketId;
        // A single-argument LocalSocketAddress names an abstract-namespace socket; the connector
        // passes the PDF path here as socketId.
        this.socketAddress = new LocalSocketAddress(socketId);
        this.socket = new LocalSocket(LocalSocket.SOCKET_STREAM);
    }

    public PdfServiceBitmapInputStream(final File file) {
        this.file = file;
    }

    public void close() {
        // Every failure is swallowed, including the NullPointerException from an instance built
        // from a File, whose socket is null.
        try {
            this.socket.close();
        } catch (Throwable ignored) {

        }
    }

    public File getFile() {
        return this.file;
    }

    public int getBitmapHeight() {
        return this.bitmapHeight;
    }

    public int getBitmapWidth() {
        return this.bitmapWidth;
    }

    /**
     * mBitmap must be at least bitmapWidth by bitmapHeight, since setPixels writes every row.
     */
    public void readBitmap(Bitmap mBitmap) throws IOException {
        int rowSize = bitmapWidth * 4; // 4 bytes per pixel

        // Chunks hold about 100 KiB of rows: a width of 1000 gives rowSize 4000 and 102400 / 4000
        // = 25 rows, so a height of 60 arrives as 25, 25 and 10 rows placed at y = 0, 25 and 50.
        int maxRowsPerRead = (rowSize > 1024 * 100 ? 1 : 1024 * 100 / rowSize);

        int[] pixels = new int[bitmapWidth * maxRowsPerRead];

        ByteBuffer max = ByteBuffer.allocate(rowSize * maxRowsPerRead);
        final int i = 0;

        for (int yInQue = bitmapHeight; yInQue > 0; ) {
            int rows = Math.min(yInQue, maxRowsPerRead);
            int remainingBytes = rowSize * rows;
            max.clear();
            int nextGetIndex = 0;

            int r;

            while (remainingBytes > 0) {
                r = inputStream.read(max.array(), nextGetIndex, remainingBytes);
                if (r > 0) {
                    remainingBytes -= r;
                    nextGetIndex += r;
                } else if (r < 0) {
                    // End of stream; the row count check below reports the short read
                    break;
                }
            }

            max.limit(nextGetIndex);
            max.position(0);

            // Integer division counts whole rows only: 99999 bytes for a 25-row chunk of width
            // 1000 gives 24, which throws.
            if (nextGetIndex / rowSize != rows) {
                throw new IOException("Integrity errors while reading Bitmap through stream");
            } else if (nextGetIndex / rowSize == rows) {
                int y = bitmapHeight - yInQue;
                yInQue -= rows;
                // asIntBuffer reads big-endian by default, so the stream must send each pixel as
                // alpha, red, green, blue bytes to match setPixels.
                max.asIntBuffer().get(pixels, 0, bitmapWidth * rows);
                mBitmap.setPixels(pixels, 0, bitmapWidth, i, y, bitmapWidth, rows);
            }
        }
    }

    public void connect() throws IOException {
        /* Retry the connection a limited number of times */
        for (int i = 20; i >= 0; i--) {
            try {
                socket.connect(this.socketAddress);
            } catch (Throwable t) {
                try {
                    Thread.sleep(50);
                } catch (Throwable ignored) {

                }
            }
            if (socket.isConnected()) break;
        }

        socket.setSoTimeout(2000);
        socket.setReceiveBufferSize(1024 * 100);

        outputStream = new DataOutputStream(socket.getOutputStream());
        inputStream = new DataInputStream(socket.getInputStream());

        /* Send the request id to the service */
        outputStream.writeInt(requestId);

        /* Reading the Request meta data from InputStream; records with the first marker carry an int and are skipped */
        Long length = inputStream.readLong();
        while (length == -9223372036854775708L) {
            inputStream.readInt();
            length = inputStream.readLong();
        }

        // Any header value other than the second marker stops the handshake before width and
        // height are read.
        if (length != -9223372036854775707L) throw new IOException("Protocol error");

        bitmapWidth = inputStream.readInt();
        bitmapHeight = inputStream.readInt();
    }

    @Override
    public String toString() {
        // This class has no bitmap field, so mBitmap is printed as null.
        return "PdfServiceBitmapInputStream{" +
                "mSocketId='" + socketId + '\'' +
                ", mRequestId=" + requestId +
                ", mBitmapWidth=" + bitmapWidth +
                ", mBitmapHeight=" + bitmapHeight +
                ", mBitmap=" + null +
                '}';
    }
}
