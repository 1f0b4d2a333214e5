package com.zy.callrecord.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Framing of the group's messages: each one is its UTF-8 length as a 4-byte int, then its bytes.
 */
public class MessagePacketUtil {

    /**
     * Writes one message; writers of one socket take turns, so frames never interleave.
     */
    public static void socketWriteMsg(Socket socket, String msg) throws IOException {
        byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Reads one whole message, blocking until it is there; null when the other side has closed the stream.
     */
    public static String socketReadMsg(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (EOFException e) {
            return null;
        }
    }

    /**
     * True when the connection is gone: an urgent byte (which the other side's stream never shows) can't be sent.
     */
    public static boolean isOffLine(Socket socket) {
        try {
            socket.sendUrgentData(0xFF);
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
