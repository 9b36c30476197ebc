package com.galsatix.solitairedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NtpServer;

/** Network time as the game asks for it; surefire's ntp.host points NetTime at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetTimeTest {

    @Test
    public void answersTheServersTimeThenCarriesItOnAndAsksAgainAfterFiveSeconds() throws Exception {
        long sockets = openSockets();
        // No server answers yet: 0 while the first probe waits (1 s) for an answer.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 800) {
            assertEquals(0, NetTime.getNetworkTime());
            Thread.sleep(50);
        }

        long before = System.currentTimeMillis();
        NtpServer server = NtpServer.start(123);
        long time = 0;
        while (time == 0) {
            if (System.currentTimeMillis() - before > 5000) fail("no network time");
            Thread.sleep(20);
            time = NetTime.getNetworkTime();
        }
        long answered = System.currentTimeMillis();
        // The stand-in answers with this machine's clock, in unix seconds.
        assertTrue(before / 1000 <= time && time <= answered / 1000);
        server.stop();

        // Nothing answers now; a socket on the NTP port sees each request.
        try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123))) {
            listener.setSoTimeout(50);
            do {
                if (System.currentTimeMillis() - answered > 8000) fail("NetTime did not ask again");
                assertCarriedOn(NetTime.getNetworkTime());
            } while (!requestArrived(listener));
            assertTrue("asked again before 5 s", System.currentTimeMillis() - answered > 4500);

            // The request got no answer: the time is still carried on, and the next call asks again.
            assertCarriedOn(NetTime.getNetworkTime());
            assertTrue(requestArrived(listener));
        }
        assertEquals("sockets left open", sockets, openSockets());
    }

    private static long openSockets() throws Exception {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith("socket:");
                } catch (Exception e) {
                    return false; // closed while listed
                }
            }).count();
        }
    }

    /** The time carried on from the answer keeps up with the clock, to the second. */
    private static void assertCarriedOn(long time) {
        long now = System.currentTimeMillis() / 1000;
        assertTrue(time + " is not about " + now, now - 2 <= time && time <= now);
    }

    private static boolean requestArrived(DatagramSocket listener) throws Exception {
        try {
            listener.receive(new DatagramPacket(new byte[128], 128));
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }
}
