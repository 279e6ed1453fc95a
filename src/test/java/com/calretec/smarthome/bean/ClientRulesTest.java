/*
 * Checks the client rules that the screen and server tests rely on: a second command within two
 * seconds is refused, MAC length checks keep malformed frames off the wire, outgoing frames have
 * exact text, parseJsons splits a buffer of joined JSON messages, reconnects have a limit, and the
 * send queue filters a repeated frame. Most tests sign in against the local device server, then
 * read server.frames or the messages list for codes such as 1540 and 1537. The reconnect and queue
 * tests call setTempLogin to point the connection at a socket they open themselves.
 */
package com.calretec.smarthome.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretec.smarthome.utils.ServerResult;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import stubs.DeviceServer;

/** The rules the jobs rest on: the throttle, the MAC checks, the frames, the reply splitting, the send queue. */
public class ClientRulesTest extends AppFixture {

    @Test
    public void secondCommandWithinTwoSecondsIsRefusedWith1540() {
        signIn(A);
        ready();
        long first = System.currentTimeMillis();
        socket.setLightWarning(A, true);
        socket.setMonitorWarning(A, true);
        // There are two commands in a row: the light warning goes out, while the monitor warning
        // is refused with 1540 and its frame never reaches the server.
        await(() -> messages.contains("1540"));
        awaitFrame(A + "#2#3#0601#");
        // Once more than 2000 ms have passed since the first command, a command is accepted again.
        // Here the monitor warning is sent as off, and its frame ends in 0500.
        await(() -> System.currentTimeMillis() - first > 2000);
        assertFalse(server.frames.contains(A + "#2#3#0501#"));
        socket.setMonitorWarning(A, false);
        awaitFrame(A + "#2#3#0500#");
    }

    @Test
    public void badMacsSendNothing() {
        signIn(A);
        ready();
        // A three-character MAC is refused before any frame is built, yet it still counts toward
        // the window, as the existing note says.
        socket.setClock("123", true, 1, 8, 0, 9, 0);
        // the refused MAC still started the 2 s window
        socket.setClock(A, true, 1, 8, 0, 9, 0);
        await(() -> messages.contains("1540"));
        // For set5ClockParams, a 13-character MAC is dropped while a 15-character one is sent, as
        // the frame awaited below shows.
        socket.set5ClockParams("AABBCCDDEEFF0", true, "1");
        socket.set5ClockParams("AABBCCDDEEFF012", true, "2");
        socket.ApplyToUse("AABBCCDDEEFF0", 1, "x", null, null);
        ready();
        // An empty MAC is answered with message 1537 instead of a frame.
        socket.switchDeviceStatus("");
        await(() -> messages.contains("1537:mac为空"));
        awaitFrame("AABBCCDDEEFF012#11#1#2");
        // This gives any late send 300 ms to show up before the frames are scanned for the refused
        // MACs.
        idle(300);
        for (String frame : server.frames) {
            assertFalse(frame, frame.startsWith("123#") || frame.startsWith("AABBCCDDEEFF0#"));
        }
    }

    @Test
    public void framesCarryTheirFieldsAsSpecified() {
        signIn(A, W);
        ready();
        // The limits 30 and -5 go out as the bytes 1e and fb; the low limit is sent as its
        // two's-complement byte.
        socket.setTemperatureConfig(A, false, true, 30, -5);
        awaitFrame(A + "#2#3#0100001efb#");
        ready();
        socket.setSmsCallingAlarmNumber(A, 0, "1");
        awaitFrame("#996#" + A + "#1#1");
        ready();
        // The slot index is held to 1..5: slot 0 went out as 1 above, and slot 9 goes out as 5
        // here.
        socket.setSmsCallingAlarmNumber(A, 9, "9");
        awaitFrame("#996#" + A + "#5#9");
        // The sound duration is held to 0..600: -5 is sent as 0 and 900 as 600, and the on flag as
        // 0 or 1.
        socket.W240SetSound(W, false, -5);
        awaitFrame(W + "#W240#002#0#0");
        socket.W240SetSound(W, true, 900);
        awaitFrame(W + "#W240#002#1#600");
        ready();
        // A 5-minute delay appears as 005 at the end of its field, padded to three digits.
        socket.delayToTurnOnOrTurnOff(A, 5, false, true);
        awaitFrame(A + "#7#01005#");
        ready();
        socket.RegAccount(EMAIL, "123456", "new", "old", true, null);
        // The two passwords are not sent as given; each goes out as a 32-hex-digit value.
        awaitFrame("#992#" + EMAIL + "#123456#22af645d1859cb5ca6da0c484f1f37ea#149603e6c03516362a8da23f624db945");
    }

    @Test
    public void commandToAnOfflineDeviceFailsAndChangesNothing() {
        signIn(A);
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        socket.setCmdFailureCb(() -> failures.add("failed"));
        // The device is taken offline first. The switch below is still accepted by the client and
        // returns true, but it is then reported through the failure callback.
        server.play(A + " online 0");
        await(() -> !dev(A).isOnLine());
        ready();
        assertTrue(socket.switchDeviceStatus(A));
        await(() -> !failures.isEmpty());
        // A later heartbeat shows the state is still off, so the failed command did not flip isOn.
        server.play(A + " heartbeat");
        await(() -> socket.getServerNotify(A).size() == 1);
        assertFalse(dev(A).isOn());
    }

    @Test
    public void parseJsonsSplitsWholeMessages() {
        String one = "{\"account\":\"a@b.c\",\"mac\":\"" + A + "\",\"type\":1}";
        String two = "{\"account\":\"a@b.c\",\"mac\":\"" + W + "\",\"type\":3}";
        // Two joined account messages split into two strings, each keeping its own braces.
        assertEquals(Arrays.asList(one, two), socket.parseJsons(one + two));

        String flat1 = "{\"mac\":\"" + A + "\",\"online\":0}";
        String flat2 = "{\"mac\":\"" + W + "\",\"online\":1}";
        ArrayList<String> flat = socket.parseJsons(flat1 + flat2);
        assertEquals(Arrays.asList(flat1, flat2), flat);
        // Each split string is complete JSON, so Gson can read the mac from the second flat
        // message.
        assertEquals(W, new Gson().fromJson(flat.get(1), DeviceOfflineNotify.class).getMac());

        // 22 characters or fewer are not split on accounts
        assertTrue(socket.parseJsons("{\"account\":\"a@b.cd\"}").isEmpty());
        // a nested mac object is cut off the account message
        assertEquals(Collections.singletonList("{\"account\":\"a@b.c\",\"x\":"),
                socket.parseJsons("{\"account\":\"a@b.c\",\"x\":{\"mac\":\"" + A + "\"}}"));
        assertEquals(A, new Gson().fromJson(socket.parseJsons(one).get(0), ServerResult.class).getMac());
        // a second flat message not closed yet is left out
        assertEquals(Collections.singletonList(flat1), socket.parseJsons(flat1 + "{\"mac\":\"" + W + "\",\"online\":1"));
    }

    @Test
    public void lostConnectionIsReopenedUntilSixReconnectsInARowReadNothing() throws Exception {
        start();
        // A local peer on a free port acts as the server. The 6000 ms accept timeout makes the
        // test fail instead of hang if the client stops reconnecting.
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            peer.setSoTimeout(6000);
            assertTrue(socket.setTempLogin("127.0.0.1", peer.getLocalPort(), EMAIL));
            // the first connection is reset, the six after it are closed once the login is in
            for (int i = 0; i < 7; i++) {
                try (Socket connection = peer.accept()) {
                    byte[] login = new byte[256];
                    int n = connection.getInputStream().read(login);
                    // Every reconnect sends the login frame again, starting with the account
                    // twice.
                    assertTrue(new String(login, 0, n).startsWith(EMAIL + "\t" + EMAIL + "\t\t"));
                    if (i == 0) {
                        // Linger set to 0 makes close send a TCP reset instead of a normal close.
                        connection.setSoLinger(true, 0);
                    }
                }
            }
            // After the seventh connection, the connection thread must end by itself within 6 s.
            HomeServerSocket.mThread.join(6000);
            assertFalse(HomeServerSocket.mThread.isAlive());
        }
    }

    @Test
    public void sendQueueDropsOnlyAnExactRepeatOfTheWaitingFrame() throws Exception {
        start();
        // the connection is made on the port given to setTempLogin
        server.close();
        server = new DeviceServer(0, A + ":1:23.5");
        assertTrue(socket.setTempLogin("127.0.0.1", server.port(), EMAIL));
        // Frames are queued only after the send thread exists, because addSend goes through that
        // thread.
        await(() -> HomeServerSocket.mThread != null && HomeServerSocket.mThread.mSendThread != null);
        String waiting = A + "#1#";
        String other = A + "#2#3#0601#";
        // The same frame is queued twice in a row, then a different one. Only the repeat of the
        // still-waiting frame is dropped, so waiting arrives once and other arrives too.
        for (String frame : new String[] {waiting, waiting, other}) {
            // SendBuf is an inner class, so it is built through the socket instance.
            HomeServerSocket.SendBuf buf = socket.new SendBuf();
            buf.pSendbuf = frame.getBytes();
            HomeServerSocket.mThread.addSend(buf);
        }
        // Waiting for the last frame gives the two frames queued before it their chance to go out
        // before they are counted.
        awaitFrame(other);
        assertEquals(1, Collections.frequency(server.frames, waiting));
    }
}
