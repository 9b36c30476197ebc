// Stand-in for an NTP server: answers each NTP request on 127.0.0.1 with this machine's clock,
// using commons-net's packet classes. Run in-process with NtpServer.start(port), or as a program:
// java standin.NtpServer [port, default 123]
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * Replies to each datagram it receives with a server-mode packet stamped from this machine's clock
 * and claiming stratum 1; unlike a real NTP server, it does not check the request's mode, and it
 * gives each request's arrival as the reference time rather than when its clock was last set.
 */
public class NtpServer {
    private final DatagramSocket socket;
    private final Thread thread;

    private NtpServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread = new Thread(this::serve, "NtpServer");
        thread.setDaemon(true);
    }

    public static NtpServer start(int port) throws IOException {
        NtpServer s = new NtpServer(port);
        s.thread.start();
        return s;
    }

    /** Closes the socket and waits for the serving thread to end, so the port is free again. */
    public void stop() {
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
        NtpServer s = start(port);
        System.out.println("NtpServer listening on udp 127.0.0.1:" + port);
        s.thread.join();
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(in);

                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setPoll(request.getPoll());
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setSocketAddress(in.getSocketAddress());
                socket.send(out);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("NtpServer: " + e);
                }
            }
        }
    }
}
