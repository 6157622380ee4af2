package camera;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the Wi-Fi camera (a device, not rebuilt). It plays the camera's side of the UDP
 * protocol on this machine: it answers the commands on port 30863, logs heartbeats and data on
 * port 30864, streams the JPEG files it is given to the app that sent "B v", and sends the
 * camera's buttons and device data to the app.
 *
 * Start: java -cp target/classes camera.CameraStandIn [--key KEY] a.jpg [b.jpg ...]
 * then type snapshot, record, stop, or any other line to send it as device data.
 */
public class CameraStandIn implements Closeable {
    static final int CMD_PORT = 30863;
    static final int DATA_PORT = 30864;
    static final int VIDEO_PORT = 30865;
    static final int DEVICE_DATA_PORT = 30869;
    static final int BUTTON_PORT = 29456;
    /** A datagram is at most 1460 bytes: a 3-byte header and up to 1457 bytes of the frame. */
    static final int PIECE = 1457;
    static final int FRAME_MS = 40;

    private final List<byte[]> jpegs;
    private final byte[] appKey;
    private final Consumer<String> log;
    private final DatagramSocket cmdSocket;
    private final DatagramSocket dataSocket;
    private final DatagramSocket sendSocket;
    private final List<Thread> threads = new ArrayList<>();
    private volatile InetAddress app;
    private volatile boolean streaming = false;
    private volatile boolean open = true;

    /** appKey: the key answered to "B v", or null for a camera without one. */
    public CameraStandIn(List<byte[]> jpegs, String appKey, Consumer<String> log) throws SocketException {
        this.jpegs = jpegs;
        this.appKey = appKey == null ? null : Arrays.copyOf(appKey.getBytes(StandardCharsets.ISO_8859_1), 8);
        this.log = log;
        cmdSocket = new DatagramSocket(CMD_PORT);
        dataSocket = new DatagramSocket(DATA_PORT);
        sendSocket = new DatagramSocket();
        threads.add(new Thread(() -> listen(cmdSocket, 132, this::answerCommand), "camera-commands"));
        threads.add(new Thread(() -> listen(dataSocket, 1460, this::logData), "camera-data"));
        threads.add(new Thread(this::stream, "camera-video"));
        for (Thread t : threads) {
            t.start();
        }
    }

    /** Receives on socket until close, handing each datagram to handle. */
    private void listen(DatagramSocket socket, int size, Consumer<DatagramPacket> handle) {
        byte[] buf = new byte[size];
        while (open) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                continue;
            }
            handle.accept(p);
        }
    }

    private void answerCommand(DatagramPacket p) {
        byte[] buf = p.getData();
        String cmd = new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
        if (cmd.equals("Bv")) {
            app = p.getAddress();
            if (!streaming) {
                log.accept("B v: streaming to " + app.getHostAddress() + ":" + VIDEO_PORT);
            }
            streaming = true;
            if (appKey != null) {
                reply(p, concat(new byte[] { 'C', (byte) 0xE0 }, appKey));
            }
        } else if (cmd.equals("Bw")) {
            if (streaming) {
                log.accept("B w: stream ended");
            }
            streaming = false;
        } else if (cmd.equals("DSNC7312")) {
            log.accept("DSNC7312: chip query");
            reply(p, new byte[] { 'C', (byte) 0xC9 });
        } else {
            log.accept("unknown command: " + hex(buf, 0, p.getLength()));
        }
    }

    private void logData(DatagramPacket p) {
        byte[] buf = p.getData();
        if (p.getLength() == 2 && buf[0] == 'B' && buf[1] == 'A') {
            log.accept("B A: heartbeat");
        } else if (p.getLength() >= 2 && buf[0] == 'B' && buf[1] == 's') {
            log.accept("B s: data " + hex(buf, 2, p.getLength()));
        } else {
            log.accept("unknown data: " + hex(buf, 0, p.getLength()));
        }
    }

    private void stream() {
        int frameCounter = 0;
        while (open) {
            long start = System.currentTimeMillis();
            if (streaming && app != null) {
                byte[] jpeg = jpegs.get(frameCounter % jpegs.size());
                // The camera's two status bytes follow the JPEG; this one sends its frame counter.
                byte[] frame = concat(jpeg, new byte[] { (byte) (frameCounter >> 8), (byte) frameCounter });
                int count = (frame.length + PIECE - 1) / PIECE;
                for (int i = 0; i < count; i++) {
                    int from = i * PIECE;
                    int len = Math.min(PIECE, frame.length - from);
                    byte[] packet = new byte[3 + len];
                    packet[0] = (byte) frameCounter;
                    packet[1] = (byte) i;
                    packet[2] = (byte) count;
                    System.arraycopy(frame, from, packet, 3, len);
                    send(packet, VIDEO_PORT);
                }
                frameCounter++;
            }
            try {
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** What a typed line does: the camera's buttons, or any other line as device data. */
    public void type(String line) {
        if (app == null) {
            log.accept("no app yet: it sends B v first");
        } else if (line.equals("snapshot")) {
            send(new byte[] { 0x55, 0x01 }, BUTTON_PORT);
        } else if (line.equals("record")) {
            send(new byte[] { 0x55, 0x02 }, BUTTON_PORT);
        } else if (line.equals("stop")) {
            send(new byte[] { 0x55, 0x00 }, BUTTON_PORT);
        } else {
            send(line.getBytes(StandardCharsets.UTF_8), DEVICE_DATA_PORT);
        }
    }

    private void send(byte[] data, int port) {
        try {
            sendSocket.send(new DatagramPacket(data, data.length, app, port));
        } catch (IOException e) {
            log.accept("send to port " + port + " failed: " + e);
        }
    }

    private void reply(DatagramPacket to, byte[] data) {
        try {
            cmdSocket.send(new DatagramPacket(data, data.length, to.getAddress(), to.getPort()));
        } catch (IOException e) {
            log.accept("reply failed: " + e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static String hex(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%02x", data[i] & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public void close() {
        open = false;
        cmdSocket.close();
        dataSocket.close();
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sendSocket.close();
    }

    public static void main(String[] args) throws Exception {
        String key = null;
        List<byte[]> jpegs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--key")) {
                key = args[++i];
            } else {
                byte[] jpeg = Files.readAllBytes(Paths.get(args[i]));
                if (jpeg.length + 2 > 255 * PIECE) {
                    throw new IllegalArgumentException(args[i] + " is too large for 255 datagrams");
                }
                jpegs.add(jpeg);
            }
        }
        if (jpegs.isEmpty()) {
            System.err.println("usage: CameraStandIn [--key KEY] a.jpg [b.jpg ...]");
            System.exit(2);
        }
        CameraStandIn camera = new CameraStandIn(jpegs, key, System.out::println);
        System.out.println("camera stand-in on ports " + CMD_PORT + " and " + DATA_PORT
                + "; type snapshot, record, stop, or a line of device data");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            camera.type(line.trim());
        }
        Thread.currentThread().join();
    }
}
