/*
 * STAND-IN for the smart-home device server, for runs and tests only. The real server relays
 * the app's commands to the devices; it is not rebuilt here. This one keeps the devices it is
 * given, reads the frames as HomeServerSocket writes them and answers from the frame and its own
 * state, in the JSON that the app's receive loop reads. An unknown MAC gets no reply; an offline
 * device refuses the commands that would change it with the failure reply (operator 0).
 *
 * Alone:  java stubs/DeviceServer.java [port] MAC:type:temperature ...   (default port 18080)
 * then each line on standard input plays a device event to the app, as play() does.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DeviceServer {

    static class Device {
        final String mac;
        int type;
        String temperature;
        String name;
        int on;
        int online = 1;
        int alarmMode;
        int power = 100;
        int powerStatus = 1;
        /** What the settings frames set, by query key, sent back by the sync reply. */
        final Map<String, String> queries = new LinkedHashMap<>();
        final Map<String, Integer> hostParam = new LinkedHashMap<>();
        final String[] emails = new String[5];
        final Map<String, String> sensors = new LinkedHashMap<>();
        final List<String> users = new ArrayList<>();
        final List<String> history = new ArrayList<>();
        String clocks = "";
        String alarms = "";

        Device(String mac, int type, String temperature) {
            this.mac = mac;
            this.type = type;
            this.temperature = temperature;
            this.name = mac;
        }
    }

    static class Client {
        final Socket socket;
        String account;
        /** The devices this connection signed in with or asked about. */
        final Set<Device> known = new LinkedHashSet<>();

        Client(Socket socket) {
            this.socket = socket;
        }
    }

    private final ServerSocket server;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Client> clients = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String[]> userInfo = new LinkedHashMap<>();
    private final Random random = new Random();
    /** Everything read from the apps, in order, a read each; the heartbeat is the byte 1. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<>());

    /** Listens on 127.0.0.1; port 0 takes a free one. Each spec is MAC:type:temperature. */
    public DeviceServer(int port, String... specs) throws IOException {
        for (String spec : specs) {
            String[] p = spec.split(":");
            devices.put(p[0].toUpperCase(), new Device(p[0].toUpperCase(), Integer.parseInt(p[1]), p[2]));
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Client client = new Client(server.accept());
                    clients.add(client);
                    Thread reader = new Thread(() -> read(client));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The registration code last given to this e-mail. */
    public synchronized String code(String email) {
        return codes.get(email);
    }

    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Client c : clients) {
                c.socket.close();
            }
        }
    }

    private void read(Client client) {
        byte[] buf = new byte[4096];
        try {
            InputStream in = client.socket.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                String read = new String(buf, 0, n, StandardCharsets.UTF_8);
                frames.add(read);
                String frame = read.replace("\u0001", "");
                if (frame.length() > 0) {
                    handle(client, frame);
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
        clients.remove(client);
    }

    synchronized void handle(Client c, String frame) {
        if (frame.contains("\t")) {
            c.account = frame.substring(0, frame.indexOf('\t'));
            for (String entry : frame.substring(frame.lastIndexOf('\t') + 1).split(";")) {
                Device d = devices.get(entry.split("#")[0].toUpperCase());
                if (d != null) {
                    c.known.add(d);
                    reply(c, d, state(d));
                }
            }
            return;
        }
        String[] f = frame.split("#", -1);
        if (f[0].isEmpty()) {
            account(c, f);
            return;
        }
        Device d = devices.get(f[0].toUpperCase());
        if (d == null) {
            // <account>#99#<last id>#: the messages of every device this connection knows
            if (f.length > 2 && f[1].equals("99")) {
                for (Device known : c.known) {
                    history(c, known, f[2]);
                }
            }
            return;
        }
        c.known.add(d);
        // an offline device takes no command that would change it
        if (d.online == 0 && Arrays.asList("2", "5", "6", "7", "W240").contains(f[1])) {
            send(c, user(c.account, "\"operator\":0"));
            return;
        }
        switch (f[1]) {
            case "1":
                reply(c, d, state(d));
                break;
            case "2":
                if (f[2].equals("3")) {
                    setting(c, d, f[3]);
                } else {
                    d.on = Integer.parseInt(f[2]);
                    d.history.add(d.on == 1 ? "switched on" : "switched off");
                    reply(c, d, command("command", 1, d.on));
                }
                break;
            case "5": {
                String id = f[3].split(",")[1];
                d.sensors.put(id, f[4]);
                reply(c, d, "\"notify\":{\"sensor\":[{\"sensor_id\":" + id + "}]}");
                break;
            }
            case "6": {
                int type = Integer.parseInt(f[2]);
                String sn = f[3].contains(",") ? f[3].split(",")[1] : "0";
                d.sensors.remove(sn);
                int id = type >= 1 && type <= 3 ? 4 : type == 4 ? 9 : 6;
                reply(c, d, "\"hostCmd\":[{\"id\":" + id + ",\"result\":1,\"param\":" + sn + "}]");
                break;
            }
            case "7": {
                int use = f[2].charAt(0) - '0';
                int status = f[2].charAt(1) - '0';
                int seconds = Integer.parseInt(f[2].substring(2)) * 60;
                d.queries.put("delay", "{\"is_use\":" + use + ",\"status\":" + status + ",\"on_delay\":"
                        + (status == 1 ? seconds : 0) + ",\"off_delay\":" + (status == 1 ? 0 : seconds) + "}");
                reply(c, d, command("hostCmd", 10, use, status, seconds));
                break;
            }
            case "9":
                reply(c, d, "\"notify\":{\"author\":[{\"result\":1}]}");
                break;
            case "11":
                d.clocks = f[2] + "#" + f[3];
                break;
            case "12":
                d.alarms = f[2] + "#" + f[3];
                break;
            case "13":
                reply(c, d, "\"clocks\":\"" + esc(d.clocks) + "\",\"alarms\":\"" + esc(d.alarms) + "\"");
                break;
            case "14":
                d.name = f[2];
                reply(c, d, "\"change_name\":1");
                break;
            case "98":
                reply(c, d, "\"syncmodule\":" + f[2] + ",\"queries\":[" + String.join(",", queries(d)) + "]");
                break;
            case "99":
                history(c, d, f[2]);
                break;
            case "W240":
                if (f[2].equals("001")) {
                    d.alarmMode = Integer.parseInt(f[3]);
                    reply(c, d, command("command", 32, d.alarmMode));
                } else if (f[2].equals("002")) {
                    d.hostParam.put(f[3].equals("1") ? "door_ring_duration" : "alarm_sound_duration", Integer.parseInt(f[4]));
                }
                break;
            default:
                break;
        }
    }

    /** The device's messages after the given id, numbered from 1. */
    private void history(Client c, Device d, String last) {
        List<String> newer = new ArrayList<>();
        for (int i = Integer.parseInt(last); i < d.history.size(); i++) {
            newer.add((i + 1) + ":" + d.history.get(i));
        }
        reply(c, d, "\"history\":\"" + esc(String.join(";", newer)) + "\"");
    }

    /** MAC#2#3#<sub><hex fields>#: the device settings. */
    private void setting(Client c, Device d, String value) {
        String sub = value.substring(0, 2);
        int[] v = new int[(value.length() - 2) / 2];
        for (int i = 0; i < v.length && !sub.equals("09"); i++) {
            v[i] = (byte) Integer.parseInt(value.substring(2 + 2 * i, 4 + 2 * i), 16);
        }
        switch (sub) {
            case "01":
                d.queries.put("temperature_config", "{\"is_on\":" + v[0] + ",\"mode\":" + v[1] + ",\"high\":" + v[2] + ",\"low\":" + v[3] + "}");
                reply(c, d, command("command", 5, v));
                break;
            case "02":
                d.queries.put("temperature", "{\"is_on\":" + v[0] + ",\"high\":" + v[1] + ",\"low\":" + v[2] + "}");
                reply(c, d, command("command", 2, v));
                break;
            case "03":
            case "04":
                d.queries.put(sub.equals("03") ? "clock" : "publish_timer", "{\"is_on\":" + v[0] + ",\"type\":" + v[1]
                        + ",\"start_hour\":" + v[2] + ",\"start_minute\":" + v[3] + ",\"end_hour\":" + v[4] + ",\"end_minute\":" + v[5] + "}");
                reply(c, d, command("command", sub.equals("03") ? 3 : 13, v));
                break;
            case "05":
                d.queries.put("publish", "{\"is_on\":" + v[0] + "}");
                reply(c, d, command("command", 11, v));
                break;
            case "06":
                d.queries.put("light", "{\"is_on\":" + v[0] + "}");
                break;
            case "07":
                d.queries.put("beep", "{\"is_on\":" + v[0] + ",\"duration\":" + (v[1] & 0xff) + "}");
                break;
            case "08":
            case "09":
                reply(c, d, command("hostCmd", 12));
                break;
            default:
                break;
        }
    }

    /** Frames that begin with '#': account, user and alarm-setting commands. */
    private void account(Client c, String[] f) {
        String cmd = f[1];
        if (cmd.equals("991") || cmd.equals("992")) {
            String email = f[2];
            boolean change = cmd.equals("992");
            if (f.length == 3) {
                codes.put(email, String.format("%06d", random.nextInt(1000000)));
                System.out.println("code for " + email + ": " + codes.get(email));
                send(c, user(email, change ? "\"changepwd\":1" : "\"register\":1"));
            } else if (!f[3].equals(codes.get(email))) {
                send(c, user(email, change ? "\"change_result\":-1" : "\"reg_result\":-1"));
            } else if (change && !f[5].equals(passwords.get(email))) {
                send(c, user(email, "\"change_result\":0"));
            } else {
                passwords.put(email, f[4]);
                send(c, user(email, change ? "\"change_result\":1" : "\"reg_result\":1"));
            }
            return;
        }
        if (cmd.equals("990")) {
            if (f.length > 3) {
                userInfo.put(f[2], new String[] {f[3], f[4]});
                send(c, user(f[2], "\"update_user_info\":1"));
            } else {
                String[] info = userInfo.get(f[2]);
                send(c, user(f[2], info == null ? "\"user_info\":0"
                        : "\"user_info\":1,\"name\":\"" + esc(info[0]) + "\",\"phone\":\"" + esc(info[1]) + "\""));
            }
            return;
        }
        Device d = devices.get(f[2].toUpperCase());
        if (d == null) {
            return;
        }
        c.known.add(d);
        switch (cmd) {
            case "997":
                String[] keys = {"sound_on", "send_mail_on", "power_change_send_msg", "display_time"};
                d.hostParam.put(keys[Integer.parseInt(f[3]) - 1], Integer.parseInt(f[4]));
                break;
            case "996":
                d.emails[Integer.parseInt(f[3]) - 1] = f[4];
                break;
            case "994":
            case "993":
                reply(c, d, command("command", cmd.equals("994") ? 250 : 249));
                break;
            case "989":
                reply(c, d, "\"device_user\":[" + quoted(d.users) + "]");
                break;
            case "988":
                d.users.add(f[3]);
                reply(c, d, "\"add_user\":\"" + esc(f[3]) + "\"");
                break;
            case "987":
                d.users.remove(f[3]);
                reply(c, d, "\"delete_user\":\"" + esc(f[3]) + "\"");
                break;
            case "999":
                reply(c, d, "\"query_device\":\"" + d.mac + "\",\"device_name\":\"" + esc(d.name) + "\",\"online\":" + d.online);
                break;
            default:
                break;
        }
    }

    private List<String> queries(Device d) {
        List<String> list = new ArrayList<>();
        if (!d.sensors.isEmpty()) {
            List<String> sensors = new ArrayList<>();
            d.sensors.forEach((id, name) -> sensors.add(id + ":" + name));
            list.add("{\"host_sensors\":\"" + esc(String.join(";", sensors)) + "\"}");
        }
        d.queries.forEach((key, value) -> list.add("{\"" + key + "\":" + value + "}"));
        if (!d.hostParam.isEmpty() || Arrays.stream(d.emails).anyMatch(e -> e != null)) {
            StringBuilder p = new StringBuilder();
            d.hostParam.forEach((key, value) -> p.append("\"" + key + "\":" + value + ","));
            List<String> emails = new ArrayList<>();
            for (String e : d.emails) {
                emails.add(e == null ? "" : e);
            }
            list.add("{\"hostParam\":{" + p + "\"emails\":\"" + esc(String.join(";", emails)) + "\"}}");
        }
        return list;
    }

    /**
     * Plays a device event to every signed-in app: "MAC heartbeat [temperature]", "MAC online 0|1",
     * "MAC w240 power power_status", "MAC alarm type status", "MAC switch event_id",
     * "MAC warning type", "MAC clear_user", "MAC type n".
     */
    public synchronized void play(String event) {
        String[] e = event.trim().split("\\s+");
        Device d = devices.get(e[0].toUpperCase());
        if (d == null || e.length < 2) {
            return;
        }
        String body;
        switch (e[1]) {
            case "heartbeat":
                if (e.length > 2) {
                    d.temperature = e[2];
                }
                body = "\"notify\":{\"heartbeat\":[{\"temperature\":\"" + d.temperature + "\",\"isOn\":" + d.on + "}]}";
                break;
            case "online":
                d.online = Integer.parseInt(e[2]);
                body = "\"online\":" + d.online;
                break;
            case "w240":
                d.power = Integer.parseInt(e[2]);
                d.powerStatus = Integer.parseInt(e[3]);
                body = "\"notify\":{\"W240_heartbeat\":[{\"power\":" + d.power + ",\"power_status\":" + d.powerStatus
                        + ",\"alarm_mode\":" + d.alarmMode + "}]}";
                break;
            case "alarm":
                d.history.add("alarm " + e[2]);
                body = "\"notify\":{\"alarams\":[{\"type\":" + e[2] + ",\"alarm_status\":" + e[3] + "}]}";
                break;
            case "switch":
                d.history.add("switch event " + e[2]);
                body = "\"notify\":{\"switchor\":[{\"event_id\":" + e[2] + "}]}";
                break;
            case "warning":
                body = "\"notify\":{\"warning\":[{\"type\":" + e[2] + "}]}";
                break;
            case "clear_user":
                body = "\"clear_user\":1";
                break;
            case "type":
                d.type = Integer.parseInt(e[2]);
                body = null;
                break;
            default:
                return;
        }
        synchronized (clients) {
            for (Client c : clients) {
                if (c.account != null) {
                    reply(c, d, body == null ? state(d) : body);
                }
            }
        }
    }

    private String state(Device d) {
        return "\"query\":[{\"host\":{\"temperature\":\"" + d.temperature + "\",\"is_on\":" + d.on
                + ",\"online\":" + d.online + "}}]";
    }

    /** A "command" or "hostCmd" reply: the id, result 1 and the values as param, param1, … */
    private String command(String key, int id, int... v) {
        StringBuilder s = new StringBuilder("\"" + key + "\":[{\"id\":" + id + ",\"result\":1");
        for (int i = 0; i < v.length; i++) {
            s.append(",\"param").append(i == 0 ? "" : String.valueOf(i)).append("\":").append(v[i]);
        }
        return s.append("}]").toString();
    }

    /** Every reply starts with the account and names the device with its type. */
    private void reply(Client c, Device d, String body) {
        send(c, "{\"account\":\"" + esc(c.account) + "\",\"mac\":\"" + d.mac + "\",\"type\":" + d.type + "," + body + "}");
    }

    private String user(String email, String body) {
        return "{\"account\":\"" + esc(email) + "\"," + body + "}";
    }

    private void send(Client c, String json) {
        try {
            OutputStream out = c.socket.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the app is gone; its reader thread drops it
        }
    }

    private static String quoted(List<String> list) {
        List<String> q = new ArrayList<>();
        for (String s : list) {
            q.add("\"" + esc(s) + "\"");
        }
        return String.join(",", q);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        int first = 0;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
            first = 1;
        }
        DeviceServer server = new DeviceServer(port, Arrays.copyOfRange(args, first, args.length));
        System.out.println("device server stand-in on 127.0.0.1:" + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            server.play(line);
        }
        // no more input: keep serving until killed
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
