/*
 * Stand-in for the DigiBlu and DigiDLEX adapters and the tachograph behind them: a Robolectric
 * shadow of BluetoothSocket that plays the remote end of the socket, answering each request from a
 * data file (stubs/digiblu.txt, stubs/digidlex.txt). It holds no values of its own.
 */
package com.ralvofen.digidriver;

import android.bluetooth.BluetoothSocket;

import com.ralvofen.protocol.RalvofenProtocol;
import com.ralvofen.protocol.VehicleUnitProtocol;
import com.ralvofen.system.ByteArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothSocket.class)
public class StandInSocket extends ShadowBluetoothSocket {

    /** The data file of each adapter in range, by device name; other adapters are out of range. */
    public static final Map<String, Path> inRange = new ConcurrentHashMap<>();
    /** The socket connected last: a test may write to its input. */
    public static volatile StandInSocket last;

    @RealObject
    private BluetoothSocket socket;

    @Implementation
    protected void connect() throws IOException {
        Path data = inRange.get(socket.getRemoteDevice().getName());
        if (data == null)
            throw new IOException("adapter not in range");
        Map<String, byte[]> replies = read(data);
        super.connect();
        last = this;
        new Thread(() -> answer(replies), "Stand-in adapter").start();
    }

    /** As on a phone, a read fails once the socket is closed. */
    @Implementation
    protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int read(byte[] data, int offset, int length) throws IOException {
                int count = super.read(data, offset, length);
                if (count < 0)
                    throw new IOException("socket closed");
                return count;
            }
        };
    }

    /** As on a phone, what the app writes is sent at once. */
    @Implementation
    protected OutputStream getOutputStream() {
        return new FilterOutputStream(super.getOutputStream()) {
            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                out.write(data, offset, length);
                out.flush();
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }

    /** Answers the app's requests until it closes its end. */
    private void answer(Map<String, byte[]> replies) {
        try (InputStream in = getOutputStreamSink(); OutputStream out = getInputStreamFeeder()) {
            for (int start; (start = in.read()) >= 0; ) {
                byte[] request;
                if (start == 0x55) { // adapter command: code, data length, data
                    byte[] head = in.readNBytes(3);
                    request = Arrays.copyOf(head, 1 + ByteArray.toUInt16(head, 1));
                    in.readNBytes(request, 1, request.length - 1);
                } else if (start == (VehicleUnitProtocol.ResponseHeader[0] & 0xFF)) { // K-Line: target, source, length, payload
                    request = in.readNBytes(in.readNBytes(3)[2] & 0xFF);
                } else
                    continue; // "+++"
                in.read(); // checksum
                byte[] reply = replies.get(ByteArray.toHexString(request, " "));
                if (start == 0x55 && reply != null)
                    out.write(RalvofenProtocol.frame(reply[0], Arrays.copyOfRange(reply, 1, reply.length)));
                else if (start != 0x55 && (reply != null || request[0] == 0x22))
                    out.write(VehicleUnitProtocol.frame(VehicleUnitProtocol.ResponseHeader,
                            reply != null ? reply : new byte[] {0x7F, 0x22, 0x31}));
                out.flush();
            }
        } catch (IOException e) {
            // The app's end is gone
        }
    }

    /** Reads the lines "request = reply" of a data file; '#' starts a comment. */
    private static Map<String, byte[]> read(Path data) throws IOException {
        Map<String, byte[]> replies = new HashMap<>();
        for (String line : Files.readAllLines(data)) {
            String[] requestAndReply = line.replaceAll("#.*", "").split("=");
            if (requestAndReply.length == 2)
                replies.put(ByteArray.toHexString(hex(requestAndReply[0]), " "), hex(requestAndReply[1]));
        }
        return replies;
    }

    static byte[] hex(String text) {
        String[] digits = text.trim().split("\\s+");
        byte[] bytes = new byte[digits.length];
        for (int i = 0; i < digits.length; i++)
            bytes[i] = (byte) Integer.parseInt(digits[i], 16);
        return bytes;
    }
}
