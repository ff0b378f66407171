/*
 * Stand-in for the WebControl unit: the device this app drives is not on this machine, so this is
 * a small replacement that answers the app's protocol over TCP port 50000 (and the HTTP check on
 * port 80) from a project file, as Protocol.java, Protocol_Defs.java and TCPClient_Service.java
 * write and read it. It is not the device's firmware and no radio network stands behind it: the
 * products it "moves" are its own state.
 *
 * Run:  java stubs/WebControlStub.java stubs/project.txt [address]   (address default 127.0.0.1)
 * Tests start it in-process with new WebControlStub(lines, address).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class WebControlStub implements Closeable {
    public static final int PORT = 50000;
    public static final int HTTP_PORT = 80;
    /** A moved product reports Fahrt for this long before it stands at its new position. */
    public static final long MOVE_MS = 1000;

    // Command IDs (Protocol_Defs.teBefehlID)
    static final int RAUM_ABFRAGEN = 3, KANAL_ABFRAGEN = 13, KANALBEDIENUNG = 33, POSITION = 35,
            PASSWORT_ABFRAGE = 39, PASSWORT_AENDERN = 41, AUTOMATIK = 43, STATUS_AUTOMATIKEN = 45,
            POLLING = 49, POLLING_RESPONSE = 50, WMS_STACK_BUSY = 51, ERROR_MESSAGE = 52,
            GRENZWERTE = 63, FIRMWARE = 65;
    // Error codes (teProtocolErrorCode)
    static final int E_RAUMINDEX = 1, E_KANALINDEX = 2, E_KANAL_IST_SZENE = 16, E_BEFEHL_ID = 22,
            E_FC_KANAL = 31, E_POLLING_BEFEHL = 32, E_GRENZWERT = 38, E_PANID_INVALID = 43;
    // What a polling request asks about (tePollingBefehl)
    static final int P_KANALBEDIENUNG = 0, P_POSITION = 1, P_STATUS_AUTOMATIKEN = 2, P_AUTOMATIK = 4, P_GRENZWERTE = 6;
    // Stack feedback (teWMSStackFeedback)
    static final int READY = 1, TIMEOUT = 2;
    // Function codes (teFunktionscode)
    static final int STOP = 1, SOLL_SICHER = 3, SZENE_AUSFUEHREN = 8, SZENE_LERNEN = 9, EIN = 21, AUS = 22;
    /** Index of each automatic in Channel.limit; also its bit in the channel command feedback. */
    public static final int SONNE = 0, WIND = 1, REGEN = 2, DAEMMERUNG = 3;

    public static final class Channel {
        public final String name;
        public boolean szene;
        public int produkttyp = 255, bedientyp = 255;
        /** Position 0..200, tilt in degrees + 127, volant 0..200; 255 = no value. */
        public int position = 0, tilt = 255, volant = 255;
        /** Thresholds 0..9 by SONNE, WIND, REGEN, DAEMMERUNG; 255 = that automatic is not present. */
        public final int[] limit = {255, 255, 255, 255};
        /** Answers polling with TIMEOUT, like a product that is out of radio range. */
        public boolean silent;
        int moveFrom;
        long moveStart, moveEnd;
        /** Scene channels: position, tilt and volant of each channel of the room, once learned. */
        public int[][] scene;

        Channel(String name) {
            this.name = name;
        }

        boolean moving(long now) {
            return now < moveEnd;
        }

        public void moveTo(int newPosition, int newTilt, int newVolant, long now) {
            moveFrom = position;
            if (newPosition != 255) position = newPosition;
            if (newTilt != 255) tilt = newTilt;
            if (newVolant != 255) volant = newVolant;
            moveStart = now;
            moveEnd = now + MOVE_MS;
        }

        void stop(long now) {
            if (moving(now)) {
                position = moveFrom + (int) ((position - moveFrom) * (now - moveStart) / MOVE_MS);
                moveEnd = 0;
            }
        }
    }

    public static final class Room {
        public final String name;
        public final List<Channel> channels = new ArrayList<>();

        Room(String name) {
            this.name = name;
        }
    }

    public final List<Room> rooms = new ArrayList<>();
    public int version;
    public long eui;
    public String firmware = "";
    public boolean taughtIn = true;
    /** The global automatics switch (AUTOMATIK_REQUEST). */
    public boolean automatik = true;
    public String password = "";
    /** False: requests are read and dropped, as by a WebControl that has hung. */
    public volatile boolean answering = true;

    private final ServerSocket server;
    /** The HTTP listener that TCPClient_Service.validateSocketConnection asks. */
    public final HttpServer http;
    private final List<Socket> clients = new ArrayList<>();
    private int counter = 0;

    /**
     * Project lines: "version N", "eui N", "firmware TEXT" (11 chars), "taught_in yes|no",
     * "automatik on|off", "password TEXT", "answering yes|no", "room NAME", then per room "channel NAME | key value | ..."
     * with keys szene, produkttyp, bedientyp, position, tilt, volant, sun, wind, rain, dusk, silent.
     */
    public WebControlStub(List<String> project, String address) throws IOException {
        for (String line : project) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] keyValue = line.split("\\s+", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            switch (keyValue[0]) {
                case "version": version = Integer.parseInt(value); break;
                case "eui": eui = Long.parseLong(value); break;
                case "firmware": firmware = value; break;
                case "taught_in": taughtIn = value.equals("yes"); break;
                case "automatik": automatik = value.equals("on"); break;
                case "password": password = value; break;
                case "answering": answering = value.equals("yes"); break;
                case "room": rooms.add(new Room(value)); break;
                case "channel": rooms.get(rooms.size() - 1).channels.add(parseChannel(value)); break;
                default: throw new IllegalArgumentException("unknown project line: " + line);
            }
        }
        if (firmware.length() != 11) throw new IllegalArgumentException("firmware must have 11 characters");
        InetAddress inetAddress = InetAddress.getByName(address);
        server = new ServerSocket(PORT, 50, inetAddress);
        http = HttpServer.create(new InetSocketAddress(inetAddress, HTTP_PORT), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        new Thread(this::accept, "WebControlStub").start();
    }

    private static Channel parseChannel(String text) {
        String[] parts = text.split("\\|");
        Channel channel = new Channel(parts[0].strip());
        for (int i = 1; i < parts.length; i++) {
            String[] keyValue = parts[i].strip().split("\\s+");
            int value = keyValue.length > 1 ? Integer.parseInt(keyValue[1]) : 1;
            switch (keyValue[0]) {
                case "szene": channel.szene = value != 0; break;
                case "produkttyp": channel.produkttyp = value; break;
                case "bedientyp": channel.bedientyp = value; break;
                case "position": channel.position = value; break;
                case "tilt": channel.tilt = value; break;
                case "volant": channel.volant = value; break;
                case "sun": channel.limit[SONNE] = value; break;
                case "wind": channel.limit[WIND] = value; break;
                case "rain": channel.limit[REGEN] = value; break;
                case "dusk": channel.limit[DAEMMERUNG] = value; break;
                case "silent": channel.silent = value != 0; break;
                default: throw new IllegalArgumentException("unknown channel key: " + keyValue[0]);
            }
        }
        return channel;
    }

    public static void main(String[] args) throws IOException {
        WebControlStub stub = new WebControlStub(Files.readAllLines(Path.of(args[0])), args.length > 1 ? args[1] : "127.0.0.1");
        System.out.println("WebControl stand-in listening on " + stub.server.getInetAddress().getHostAddress() + ":" + PORT);
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        server.close();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread reader = new Thread(() -> serve(client), "WebControlStub client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // close() ends the stand-in
        }
    }

    /** Reads frames (144, counter, length 1..26, payload), skipping bytes until 144. */
    private void serve(Socket client) {
        try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            while (true) {
                int b = in.read();
                if (b < 0) return;
                if (b != 144) continue;
                int frameCounter = in.read();
                int length = in.read();
                if (frameCounter < 0 || length < 1 || length > 26) continue;
                int[] payload = new int[length];
                for (int i = 0; i < length; i++) {
                    payload[i] = in.read();
                    if (payload[i] < 0) return;
                }
                if (!answering) continue;
                byte[] answer;
                synchronized (this) {
                    answer = frame(handle(payload));
                }
                out.write(answer);
                out.flush();
            }
        } catch (IOException closed) {
            // the app or close() ended the connection
        }
    }

    private byte[] frame(int[] payload) {
        byte[] bytes = new byte[payload.length + 3];
        bytes[0] = (byte) 144;
        bytes[1] = (byte) counter;
        bytes[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) bytes[3 + i] = (byte) payload[i];
        counter = (counter + 1) % 255;
        return bytes;
    }

    /** The payload that answers one request, from the state. */
    public synchronized int[] handle(int[] p) {
        long now = System.currentTimeMillis();
        switch (p[0]) {
            case FIRMWARE: {
                int[] answer = new int[12];
                answer[0] = FIRMWARE + 1;
                for (int i = 0; i < 11; i++) answer[1 + i] = firmware.charAt(i);
                return answer;
            }
            case PASSWORT_AENDERN:
                password = text(p, 2);
                return new int[]{PASSWORT_AENDERN + 1};
            case PASSWORT_ABFRAGE:
                return new int[]{PASSWORT_ABFRAGE + 1, password.equals(text(p, 2)) ? 1 : 0,
                        version & 0xFF, (version >> 8) & 0xFF, (int) (eui & 0xFF), (int) ((eui >> 8) & 0xFF), (int) ((eui >> 16) & 0xFF)};
            case RAUM_ABFRAGEN: {
                if (p.length < 2 || p[1] > 19) return error(p[0], E_RAUMINDEX);
                String name = p[1] < rooms.size() ? rooms.get(p[1]).name : "";
                return withText(new int[]{RAUM_ABFRAGEN + 1, p[1]}, name);
            }
            case KANAL_ABFRAGEN: {
                if (p.length < 3 || p[1] > 19) return error(p[0], E_RAUMINDEX);
                if (p[2] > 9) return error(p[0], E_KANALINDEX);
                Room room = p[1] < rooms.size() ? rooms.get(p[1]) : new Room("");
                if (p[2] >= room.channels.size()) return new int[]{KANAL_ABFRAGEN + 1, p[1], p[2], 0, 255, 255};
                Channel c = room.channels.get(p[2]);
                return withText(new int[]{KANAL_ABFRAGEN + 1, p[1], p[2], c.szene ? 1 : 0, c.produkttyp, c.bedientyp}, c.name);
            }
            case POSITION:
            case STATUS_AUTOMATIKEN:
            case KANALBEDIENUNG:
            case GRENZWERTE:
            case AUTOMATIK: {
                int[] error = radioError(p, p[0] != AUTOMATIK);
                if (error != null) return error;
                if (p[0] == KANALBEDIENUNG) error = operate(channel(p[1], p[2]), rooms.get(p[1]), p, now);
                if (p[0] == GRENZWERTE) error = storeLimits(channel(p[1], p[2]), p);
                if (p[0] == AUTOMATIK) automatik = p[1] != 0;
                return error != null ? error : new int[]{WMS_STACK_BUSY, p[0], READY};
            }
            case POLLING: {
                int befehl = p.length > 3 ? p[3] : -1;
                int[] error = radioError(p, befehl != P_AUTOMATIK);
                if (error != null) return error;
                if (befehl != P_AUTOMATIK && channel(p[1], p[2]).silent) return new int[]{POLLING_RESPONSE, p[1], p[2], befehl, TIMEOUT};
                switch (befehl) {
                    case P_KANALBEDIENUNG: return new int[]{KANALBEDIENUNG + 1, p[1], p[2], feedback(channel(p[1], p[2]))};
                    case P_POSITION: {
                        Channel c = channel(p[1], p[2]);
                        return new int[]{POSITION + 1, p[1], p[2], c.moving(now) ? 1 : 0, c.moving(now) ? c.moveFrom : c.position, c.tilt, c.volant, c.volant};
                    }
                    case P_STATUS_AUTOMATIKEN: {
                        Channel c = channel(p[1], p[2]);
                        int[] l = c.limit;
                        return new int[]{STATUS_AUTOMATIKEN + 1, p[1], p[2], present(l[WIND]), l[WIND], present(l[REGEN]), l[REGEN],
                                present(l[SONNE]), l[SONNE], present(l[DAEMMERUNG]), l[DAEMMERUNG], automatik ? 1 : 0};
                    }
                    case P_AUTOMATIK: return new int[]{AUTOMATIK + 1, automatik ? 1 : 0};
                    case P_GRENZWERTE: {
                        int[] l = channel(p[1], p[2]).limit;
                        return new int[]{GRENZWERTE + 1, p[1], p[2], l[WIND], l[REGEN], l[SONNE], l[DAEMMERUNG]};
                    }
                    default: return error(POLLING, E_POLLING_BEFEHL);
                }
            }
            default:
                return error(p[0], E_BEFEHL_ID);
        }
    }

    public synchronized Channel channel(int room, int channel) {
        return rooms.get(room).channels.get(channel);
    }

    /** Radio requests need a taught-in WebControl and, where they name one, an existing channel. */
    private int[] radioError(int[] p, boolean namesChannel) {
        if (!taughtIn) return error(p[0], E_PANID_INVALID);
        if (namesChannel && (p.length < 3 || p[1] >= rooms.size())) return error(p[0], E_RAUMINDEX);
        if (namesChannel && p[2] >= rooms.get(p[1]).channels.size()) return error(p[0], E_KANALINDEX);
        return null;
    }

    private int[] operate(Channel c, Room room, int[] p, long now) {
        int code = p.length > 3 ? p[3] : -1;
        boolean sceneCode = code == SZENE_AUSFUEHREN || code == SZENE_LERNEN;
        if (c.szene != sceneCode) return error(KANALBEDIENUNG, c.szene ? E_KANAL_IST_SZENE : E_FC_KANAL);
        switch (code) {
            case STOP: c.stop(now); break;
            case SOLL_SICHER: c.moveTo(p[4], p[5], p[6], now); break;
            case EIN: c.position = 200; break;
            case AUS: c.position = 0; break;
            case SZENE_LERNEN:
                c.scene = new int[room.channels.size()][];
                for (int i = 0; i < c.scene.length; i++) {
                    Channel member = room.channels.get(i);
                    member.stop(now);
                    c.scene[i] = new int[]{member.position, member.tilt, member.volant};
                }
                break;
            case SZENE_AUSFUEHREN:
                for (int i = 0; c.scene != null && i < c.scene.length; i++) {
                    if (!room.channels.get(i).szene) room.channels.get(i).moveTo(c.scene[i][0], c.scene[i][1], c.scene[i][2], now);
                }
                break;
            default: return error(KANALBEDIENUNG, E_FC_KANAL);
        }
        return null;
    }

    private int[] storeLimits(Channel c, int[] p) {
        int[] order = {WIND, REGEN, SONNE, DAEMMERUNG};
        for (int i = 0; i < 4; i++) {
            if (p[3 + i] > 9) return error(GRENZWERTE, E_GRENZWERT);
        }
        for (int i = 0; i < 4; i++) {
            if (c.limit[order[i]] != 255) c.limit[order[i]] = p[3 + i];
        }
        return null;
    }

    /** Bits (1 << SONNE, WIND, REGEN, DAEMMERUNG) of the automatics that are on for the channel. */
    private int feedback(Channel c) {
        int bits = 0;
        for (int i = 0; i < 4; i++) {
            boolean switchedOn = automatik || i == WIND || i == REGEN;
            if (!c.szene && c.limit[i] >= 1 && c.limit[i] <= 9 && switchedOn) bits |= 1 << i;
        }
        return bits;
    }

    private static int present(int limit) {
        return limit != 255 ? 1 : 0;
    }

    private static int[] error(int befehlId, int code) {
        return new int[]{ERROR_MESSAGE, befehlId, code};
    }

    private static String text(int[] p, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < p.length; i++) text.append((char) p[i]);
        return text.toString();
    }

    private static int[] withText(int[] head, String name) {
        int[] answer = new int[head.length + name.length()];
        System.arraycopy(head, 0, answer, 0, head.length);
        for (int i = 0; i < name.length(); i++) answer[head.length + i] = name.charAt(i) & 0xFF;
        return answer;
    }
}
