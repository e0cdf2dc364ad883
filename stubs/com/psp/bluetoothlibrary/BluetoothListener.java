// Working replacement for the outside library com.psp.bluetoothlibrary, which no registry here
// serves: only the listeners that SppBluetoothManager implements, written from that caller.
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothSocket;

public interface BluetoothListener {

    interface onConnectionListener {
        /** state: Connection.CONNECTING, CONNECTED (with the socket) or DISCONNECTED. */
        void onConnectionStateChanged(BluetoothSocket socket, int state);

        /** errorCode: Connection.CONNECT_FAILED or SOCKET_ERROR. */
        void onConnectionFailed(int errorCode);
    }

    interface onReceiveListener {
        void onReceived(String message);

        /** One chunk read from the socket, as text and as the bytes themselves. */
        void onReceived(String text, byte[] rawData);
    }
}
