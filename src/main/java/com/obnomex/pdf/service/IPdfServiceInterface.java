/*
 * Declares the binder contract between a client and the PDF service, with Stub as the receiving
 * side and IPdfServiceProxy as the calling side. A proxy call writes the interface token and its
 * arguments into a Parcel, sends them under a transaction code, then reads an exception marker and
 * the result from the reply. Stub.onTransact checks the token, reads the arguments in the same
 * order, calls the matching method and writes the reply. The write order in each proxy method must
 * match the read order in its case, and the transaction codes must match on both sides. Stub also
 * dispatches four codes that it declares as abstract methods: getRequestLimit, onReset, stopServer
 * and getRenderingProperties.
 */
package com.obnomex.pdf.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPdfServiceInterface extends android.os.IInterface {

    int checkCache(String filePath, int pdfId, int pageIndex, int tag) throws RemoteException;

    String startServer(String filePath, int pdfId, String startParam, boolean singlePdfPerPage) throws RemoteException;

    /**
     * @return requestId
     */
    int enqueueRequest(String filePath, int pageIndex, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int callbackPort) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract class Stub extends android.os.Binder implements IPdfServiceInterface {
        /**
         * The proxy writes this token first into every request and onTransact checks it with
         * enforceInterface, so both sides must use the same string.
         */
        static final String DESCRIPTOR = "com.obnomex.pdf.service.IPdfServiceInterface";

        /**
         * Flag 0 makes transact a blocking two-way call that waits for the reply, rather than a
         * one-way call.
         */
        public static final int noFlags = 0;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so a same-process queryLocalInterface lookup
            // with that descriptor returns this object instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        protected abstract int getRequestLimit();

        protected abstract void onReset();

        protected abstract boolean stopServer(String socketId);

        protected abstract String getRenderingProperties(String socketId);

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {

                // The descriptor query is answered without enforceInterface, because such a
                // request carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getRequestLimit: {
                    // enforceInterface throws SecurityException when the token differs from
                    // DESCRIPTOR, so a mismatched caller never reaches the method.
                    data.enforceInterface(DESCRIPTOR);
                    final int _result = getRequestLimit();
                    // writeNoException has to come before the result, because the caller's
                    // readException consumes this marker before reading the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onReset: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads and discards one int, so a caller has to write one int after the token
                    // for the parcel layout to match.
                    data.readInt();
                    onReset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startServer: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0;
                    _arg0 = data.readString();
                    final int _arg1;
                    _arg1 = data.readInt();
                    final String _arg2;
                    _arg2 = data.readString();
                    // Booleans travel as ints: any nonzero value reads as true, and the proxy
                    // writes 1 or 0.
                    final boolean _arg3 = data.readInt() != 0;
                    final String _result = this.startServer(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_stopServer: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0;
                    _arg0 = data.readString();
                    final boolean _result = stopServer(_arg0);
                    reply.writeNoException();
                    // Encoded as 1 or 0 so the caller reads it back as an int.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_enqueueRequest: {
                    // Ten values are read in exactly the order IPdfServiceProxy.enqueueRequest
                    // writes them: a string, the page index, a boolean as an int, then seven ints.
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0;
                    _arg0 = data.readString();
                    final int _arg1;
                    _arg1 = data.readInt();
                    final boolean _arg2;
                    _arg2 = data.readInt() != 0;
                    final int _arg3;
                    _arg3 = data.readInt();
                    final int _arg4;
                    _arg4 = data.readInt();
                    final int _arg5;
                    _arg5 = data.readInt();
                    final int _arg6;
                    _arg6 = data.readInt();
                    final int _arg7;
                    _arg7 = data.readInt();
                    final int _arg8;
                    _arg8 = data.readInt();
                    final int _arg9;
                    _arg9 = data.readInt();
                    final int _result = this.enqueueRequest(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_checkCache: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0;
                    _arg0 = data.readString();
                    final int _arg1;
                    _arg1 = data.readInt();
                    final int _arg2;
                    _arg2 = data.readInt();
                    final int _arg3;
                    _arg3 = data.readInt();
                    final int _result = this.checkCache(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getRenderingProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0;
                    _arg0 = data.readString();
                    // A null result is written as a null string and is read back as null on the
                    // calling side.
                    final String _result = getRenderingProperties(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    // Other codes, including unknown ones, go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Each method packs its arguments, performs a blocking transact on the remote binder and
         * unpacks the reply.
         */
        static class IPdfServiceProxy implements IPdfServiceInterface {

            private android.os.IBinder remote;

            IPdfServiceProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, not this proxy.
                return remote;
            }

            @Override
            public int checkCache(java.lang.String filePath, int pdfId, int pageIndex, int tag) throws android.os.RemoteException {
                // Both parcels come from Android's parcel pool and go back to it in finally, even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                final int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    data.writeInt(pdfId);
                    data.writeInt(pageIndex);
                    data.writeInt(tag);
                    this.remote.transact(TRANSACTION_checkCache, data, reply, noFlags);
                    // readException rethrows an exception the Stub side wrote in place of
                    // writeNoException, so the result is read only after a normal reply.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String startServer(java.lang.String filePath, int pdfId, java.lang.String startParam, boolean singlePdfPerPage) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                final java.lang.String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    data.writeInt(pdfId);
                    data.writeString(startParam);
                    // Written as 1 or 0 to match the readInt() != 0 in onTransact.
                    data.writeInt(((singlePdfPerPage) ? (1) : (0)));
                    this.remote.transact(TRANSACTION_startServer, data, reply, noFlags);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int enqueueRequest(java.lang.String socketId, int pageIndex, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int callbackPort) throws android.os.RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                final int _result;
                try {
                    // Written in the order the TRANSACTION_enqueueRequest case reads them;
                    // reordering either side shifts every later value.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(socketId);
                    data.writeInt(pageIndex);
                    data.writeInt(((selectPageHint) ? (1) : (0)));
                    data.writeInt(renderedPageWidth);
                    data.writeInt(renderedPageHeight);
                    data.writeInt(left);
                    data.writeInt(top);
                    data.writeInt(right);
                    data.writeInt(bottom);
                    data.writeInt(callbackPort);
                    this.remote.transact(TRANSACTION_enqueueRequest, data, reply, noFlags);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION (1) to 7. onTransact dispatches on
         * them and the proxy sends them, so each value must stay unique and identical on both
         * sides.
         */
        static final int TRANSACTION_getRequestLimit = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onReset = 2;
        static final int TRANSACTION_startServer = 3;
        static final int TRANSACTION_stopServer = 4;
        static final int TRANSACTION_enqueueRequest = 5;
        static final int TRANSACTION_checkCache = 6;
        static final int TRANSACTION_getRenderingProperties = 7;
    }
}
