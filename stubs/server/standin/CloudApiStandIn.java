/*
 * Stand-in for the home-automation cloud REST API and its OAuth 1 sign-in, so that the app's code can
 * run in tests and in the start. It is not the real service: a plain HTTP server on 127.0.0.1 holding
 * an in-memory home (clients, devices, sensors, scheduler jobs) that the requests read and change.
 * The API answers under any base path (the app uses /json/); the OAuth endpoints live under /oauth/
 * and also accept proxy-style absolute request paths (http://api.telldus.com/oauth/...). For the
 * app's https:// sign-in URLs, startTls() adds the sign-in host's TLS side: an HTTPS server with a
 * certificate for api.telldus.com made by the JDK's keytool, reached through a CONNECT proxy.
 * Signatures and the API key are not checked, but OAuth timestamps must keep in sequence. As the app
 * reads them, API errors are a 200 answer whose body is {"error":"..."}.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CloudApiStandIn {

    /** Device method bits, as the app's Methods class numbers them. */
    public static final int ON = 1, OFF = 2, BELL = 4, TOGGLE = 8, DIM = 16, LEARN = 32, EXECUTE = 64,
            UP = 128, DOWN = 256, STOP = 512;

    private static final String CALLBACK = "http://api.telldus.com/oauth/x-oauthflow://callback";
    /** Fixed sun times of this stand-in's home; sunrise/sunset jobs add their offset in minutes. */
    private static final LocalTime SUNRISE = LocalTime.of(7, 0), SUNSET = LocalTime.of(19, 0);

    /**
     * These maps are the whole home and live only in memory: every instance starts from the same
     * sample home that the constructor builds and loses all changes when it is dropped, whereas
     * the real service keeps an account's home stored.
     */
    private final Map<Integer, Map<String, Object>> clients = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> parameters = new HashMap<>();
    private final Map<Integer, Map<String, Object>> sensors = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> jobs = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Request token issued -> {its secret, its verifier once authorized}. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    /** Consumer key and token -> the newest OAuth timestamp (s) seen for them. */
    private final Map<String, Long> newestTimestamps = new HashMap<>();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;
    private HttpServer server;
    private ExecutorService executor;
    private HttpsServer tls;
    private ServerSocket tunnels;
    private SSLContext trust;

    public CloudApiStandIn() {
        client(1, "Home", 1);
        client(2, "Summer house", 0);
        device(1, "Hall lamp", ON | OFF | LEARN, 2, "", 1);
        device(2, "Living room dimmer", ON | OFF | DIM | LEARN, DIM, "128", 1);
        device(3, "Bedroom blind", UP | DOWN | STOP, DOWN, "", 1);
        device(4, "Door bell", BELL, 0, "", 1);
        device(5, "Garage light", ON | OFF, 1, "", 2);
        long now = System.currentTimeMillis() / 1000;
        sensor(11, "Outdoor", now - 300, "4.5", "81");
        sensor(12, "Living room", now - 120, "21.3", "40");
        jobs.put(21, job(21, 1, ON, 0, "time", 7, 30, 0, "1,2,3,4,5", 1));
        jobs.put(22, job(22, 3, DOWN, 0, "sunset", 0, 0, 15, "1,2,3,4,5,6,7", 0));
    }

    private void client(int id, String name, int editable) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", id);
        c.put("name", name);
        c.put("editable", editable);
        c.put("online", 1);
        clients.put(id, c);
    }

    private Map<String, Object> device(int id, String name, int methods, int state, String value, int client) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("name", name);
        d.put("state", state);
        d.put("statevalue", value);
        d.put("methods", methods);
        d.put("online", 1);
        d.put("editable", clients.get(client).get("editable"));
        d.put("client", client);
        d.put("clientName", clients.get(client).get("name"));
        devices.put(id, d);
        return d;
    }

    private void sensor(int id, String name, long lastUpdated, String temp, String humidity) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", id);
        s.put("name", name);
        s.put("lastUpdated", lastUpdated);
        List<Map<String, String>> data = new ArrayList<>();
        s.put("data", data);
        s.put("editable", 1);
        s.put("ignored", 0);
        s.put("online", 1);
        s.put("client", 1);
        s.put("clientName", clients.get(1).get("name"));
        sensors.put(id, s);
        setSensorValue(id, "temp", temp);
        setSensorValue(id, "humidity", humidity);
        s.put("lastUpdated", lastUpdated);
    }

    private static Map<String, Object> job(int id, int deviceId, int method, int methodValue, String type, int hour,
                                           int minute, int offset, String weekdays, int active) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", id);
        j.put("deviceId", deviceId);
        j.put("method", method);
        j.put("methodValue", methodValue);
        j.put("type", type);
        j.put("hour", hour);
        j.put("minute", minute);
        j.put("offset", offset);
        j.put("randomInterval", 0);
        j.put("retries", 3);
        j.put("retryInterval", 5);
        j.put("weekdays", weekdays);
        j.put("active", active);
        j.put("nextRunTime", nextRunTime(j));
        return j;
    }

    // ---- start, stop and helpers for tests and the start ----

    /** Starts on 127.0.0.1 on a free port and returns the port. */
    public synchronized int start() throws IOException {
        // Listens only on the loopback address, on a port the system picks, so the base URL
        // changes from run to run, whereas the real service sits on a fixed public host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return port();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (tls != null) {
            tls.stop(0);
            try {
                tunnels.close();
            } catch (IOException ignored) {
                // already closed
            }
            tls = null;
        }
    }

    /**
     * Starts the sign-in host's TLS side and returns the port of its CONNECT proxy, which a client
     * sets as https.proxyHost 127.0.0.1 and https.proxyPort; trust() trusts its certificate.
     */
    public synchronized int startTls() throws Exception {
        // The key pair and certificate are made afresh on each call and signed by themselves, so
        // clients accept them only through trust(), whereas the real sign-in host's certificate
        // chains to a public authority that default trust stores accept.
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "standin".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=api.telldus.com", "-ext", "SAN=dns:api.telldus.com",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        trust = SSLContext.getInstance("TLS");
        trust.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(trust));
        tls.createContext("/", this::handle);
        tls.setExecutor(executor);
        tls.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int target = tls.getAddress().getPort();
        Thread acceptor = new Thread(() -> {
            while (!tunnels.isClosed()) {
                try {
                    tunnel(tunnels.accept(), target);
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return tunnels.getLocalPort();
    }

    /** Trusts the TLS side's certificate; a client uses its socket factory. */
    public synchronized SSLContext trust() {
        return trust;
    }

    /** Reads a CONNECT request to its blank line, answers 200 and then relays bytes both ways. */
    private static void tunnel(Socket client, int target) throws IOException {
        InputStream in = client.getInputStream();
        for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) {
            last = last << 8 | b;
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
        relay(in, server.getOutputStream(), server);
        relay(server.getInputStream(), client.getOutputStream(), client);
    }

    private static void relay(InputStream from, OutputStream to, Socket closeAtEnd) {
        Thread t = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException ignored) {
                // the other side closed
            }
            try {
                closeAtEnd.close();
            } catch (IOException ignored) {
                // already closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** The API base URL the app is pointed at: http://127.0.0.1:PORT/json/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/json/";
    }

    /** The live state map of a device (null if there is none). */
    public synchronized Map<String, Object> device(int id) {
        return devices.get(id);
    }

    /** The parameters stored by device/setParameter for a device. */
    public synchronized Map<String, String> parameters(int id) {
        return parameters.getOrDefault(id, Collections.emptyMap());
    }

    public synchronized Map<String, Object> sensor(int id) {
        return sensors.get(id);
    }

    public synchronized Map<String, Object> job(int id) {
        return jobs.get(id);
    }

    public synchronized void setDeviceOnline(int id, boolean online) {
        devices.get(id).put("online", online ? 1 : 0);
    }

    /** Sets (or adds) a data field of a sensor, as a new reading now. */
    @SuppressWarnings("unchecked")
    public synchronized void setSensorValue(int id, String name, String value) {
        // Readings change only when a caller sets them here, whereas the real service gets them
        // from the sensors in the home.
        Map<String, Object> s = sensors.get(id);
        List<Map<String, String>> data = (List<Map<String, String>>) s.get("data");
        Map<String, String> field = data.stream().filter(f -> f.get("name").equals(name)).findFirst().orElse(null);
        if (field == null) {
            field = new LinkedHashMap<>();
            field.put("name", name);
            data.add(field);
        }
        field.put("value", value);
        s.put("lastUpdated", System.currentTimeMillis() / 1000);
    }

    /** The paths (with query) of the requests received, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---- HTTP ----

    /** Thrown to end a request with an error body, {"error":"..."}, in a 200 answer as the API does. */
    private static class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "/" : uri.getPath();
        requests.add(path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        Map<String, String> q = query(uri.getRawQuery());
        try {
            if (path.contains("/oauth/")) {
                oauth(ex, path, q);
                return;
            }
            String answer;
            synchronized (this) {
                inSequence(ex, q);
                answer = gson.toJson(api(path, q));
            }
            send(ex, 200, "application/json; charset=utf-8", answer);
        } catch (Failure f) {
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(Map.of("error", f.getMessage())));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(Map.of("error", String.valueOf(e))));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes a query leniently: '+' and %20 are spaces, a bad escape is kept as it is. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- API ----

    private static Map<String, Object> success() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "success");
        return m;
    }

    private static Map<String, Object> wrap(String key, Iterable<Map<String, Object>> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        items.forEach(list::add);
        return Map.of(key, list);
    }

    /**
     * OAuth 1 timestamps of one consumer and token must not go back: a request signed more than a
     * minute before the newest one seen for them is out of sequence (a minute lets concurrent
     * requests arrive in any order).
     */
    private void inSequence(HttpExchange ex, Map<String, String> q) {
        String timestamp = oauthParam(ex, q, "oauth_timestamp");
        if (timestamp == null) {
            return;
        }
        String signer = oauthParam(ex, q, "oauth_consumer_key") + "&" + oauthParam(ex, q, "oauth_token");
        long time = Long.parseLong(timestamp);
        long newest = newestTimestamps.merge(signer, time, Math::max);
        if (time < newest - 60) {
            throw new Failure("Request out of sequence");
        }
    }

    private Object api(String path, Map<String, String> q) {
        if (path.endsWith("/")) {
            // The app's invokeRaw sends method codes it has no path for to the bare base URL.
            return command(q, EXECUTE);
        }
        String[] parts = path.split("/");
        String call = parts.length < 2 ? path : parts[parts.length - 2] + "/" + parts[parts.length - 1];
        switch (call) {
            case "clients/list": return wrap("client", clients.values());
            case "client/setPush": {
                Map<String, Object> c = clients.get(intParam(q, "id"));
                if (c == null) {
                    throw new Failure("Client \"" + q.get("id") + "\" does not exist");
                }
                c.put("push", intParam(q, "enable"));
                return success();
            }
            case "devices/list": return wrap("device", devices.values());
            case "device/info": return existingDevice(q);
            case "device/turnOn": return command(q, ON);
            case "device/turnOff": return command(q, OFF);
            case "device/bell": return command(q, BELL);
            case "device/toggle": return command(q, TOGGLE);
            case "device/dim": return command(q, DIM);
            case "device/learn": return command(q, LEARN);
            case "device/up": return command(q, UP);
            case "device/down": return command(q, DOWN);
            case "device/stop": return command(q, STOP);
            case "device/setName": editableDevice(q).put("name", required(q, "name")); return success();
            case "device/setParameter":
                editableDevice(q);
                parameters.computeIfAbsent(intParam(q, "id"), k -> new LinkedHashMap<>())
                        .put(required(q, "parameter"), required(q, "value"));
                return success();
            case "device/remove": {
                int id = (Integer) editableDevice(q).get("id");
                devices.remove(id);
                parameters.remove(id);
                jobs.values().removeIf(j -> j.get("deviceId").equals(id));
                return success();
            }
            case "device/add": return addDevice(q);
            case "sensors/list": {
                List<Map<String, Object>> shown = new ArrayList<>();
                for (Map<String, Object> s : sensors.values()) {
                    if ((Integer) s.get("ignored") == 0) {
                        shown.add(s);
                    }
                }
                return wrap("sensor", shown);
            }
            case "sensor/info": return existingSensor(q);
            case "sensor/setName": existingSensor(q).put("name", required(q, "name")); return success();
            case "sensor/setIgnore": existingSensor(q).put("ignored", intParam(q, "ignore") == 0 ? 0 : 1); return success();
            case "scheduler/jobList": return wrap("job", jobs.values());
            case "scheduler/setJob": return setJob(q);
            case "scheduler/removeJob":
                if (jobs.remove(intParam(q, "id")) == null) {
                    throw new Failure("Job \"" + q.get("id") + "\" does not exist");
                }
                return success();
            default: throw new Failure("Unknown method \"" + call + "\"");
        }
    }

    private static String required(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) {
            throw new Failure("Parameter \"" + key + "\" is missing");
        }
        return v;
    }

    private static int intParam(Map<String, String> q, String key) {
        String v = required(q, key);
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Failure("Parameter \"" + key + "\" is not a number: " + v);
        }
    }

    private Map<String, Object> existingDevice(Map<String, String> q) {
        Map<String, Object> d = devices.get(intParam(q, "id"));
        if (d == null) {
            throw new Failure("Device \"" + q.get("id") + "\" does not exist");
        }
        return d;
    }

    private Map<String, Object> editableDevice(Map<String, String> q) {
        Map<String, Object> d = existingDevice(q);
        if ((Integer) d.get("editable") == 0) {
            throw new Failure("Device \"" + q.get("id") + "\" is not editable");
        }
        return d;
    }

    private Map<String, Object> existingSensor(Map<String, String> q) {
        Map<String, Object> s = sensors.get(intParam(q, "id"));
        if (s == null) {
            throw new Failure("Sensor \"" + q.get("id") + "\" does not exist");
        }
        return s;
    }

    /** Runs a method on a device: it must be online and offer the method (toggle: toggle, or on and off). */
    private Map<String, Object> command(Map<String, String> q, int method) {
        Map<String, Object> d = existingDevice(q);
        int methods = (Integer) d.get("methods");
        boolean offered = (methods & method) != 0 || (method == TOGGLE && (methods & (ON | OFF)) == (ON | OFF));
        if (!offered) {
            throw new Failure("Device \"" + d.get("id") + "\" does not support method " + method);
        }
        if ((Integer) d.get("online") != 1) {
            throw new Failure("Device \"" + d.get("id") + "\" is offline");
        }
        int state = (Integer) d.get("state");
        switch (method) {
            case DIM:
                int level = intParam(q, "level");
                if (level < 0 || level > 255) {
                    throw new Failure("Level " + level + " is out of range 0-255");
                }
                d.put("state", DIM);
                d.put("statevalue", String.valueOf(level));
                break;
            case TOGGLE:
                boolean on = state == ON || (state == DIM && !"0".equals(d.get("statevalue")));
                d.put("state", on ? OFF : ON);
                break;
            case LEARN:
                break;
            default:
                d.put("state", method);
        }
        return success();
    }

    private Map<String, Object> addDevice(Map<String, String> q) {
        Map<String, Object> c = clients.get(intParam(q, "clientId"));
        if (c == null) {
            throw new Failure("Client \"" + q.get("clientId") + "\" does not exist");
        }
        if ((Integer) c.get("editable") == 0) {
            throw new Failure("Client \"" + q.get("clientId") + "\" is not editable");
        }
        String model = q.getOrDefault("model", "");
        int methods = model.startsWith("selflearning-dimmer") ? ON | OFF | DIM | LEARN
                : model.startsWith("bell") ? BELL
                : model.startsWith("selflearning") ? ON | OFF | LEARN
                : ON | OFF;
        int id = nextId++;
        Map<String, Object> d = device(id, required(q, "name"), methods, OFF, "", (Integer) c.get("id"));
        d.put("protocol", q.getOrDefault("protocol", ""));
        d.put("model", model);
        Map<String, Object> answer = success();
        answer.put("id", id);
        return answer;
    }

    private static final String[] JOB_FIELDS = {"deviceId", "method", "methodValue", "type", "hour", "minute",
            "offset", "randomInterval", "retries", "retryInterval", "weekdays", "active"};

    /** Creates (id 0) or updates a job from the given fields; an update keeps the fields not given. */
    private Map<String, Object> setJob(Map<String, String> q) {
        int id = intParam(q, "id");
        Map<String, Object> job;
        if (id == 0) {
            job = job(0, 0, ON, 0, "time", 0, 0, 0, "1,2,3,4,5,6,7", 1);
        } else if (jobs.containsKey(id)) {
            job = new LinkedHashMap<>(jobs.get(id));
        } else {
            throw new Failure("Job \"" + id + "\" does not exist");
        }
        boolean timing = false;
        for (String key : JOB_FIELDS) {
            if (!q.containsKey(key)) {
                continue;
            }
            if (key.equals("type") || key.equals("weekdays")) {
                job.put(key, required(q, key).toLowerCase());
            } else {
                job.put(key, intParam(q, key));
            }
            timing |= !key.equals("active");
        }
        if (!devices.containsKey(job.get("deviceId"))) {
            throw new Failure("Device \"" + job.get("deviceId") + "\" does not exist");
        }
        if (!List.of("time", "sunrise", "sunset").contains(job.get("type"))) {
            throw new Failure("Unknown job type \"" + job.get("type") + "\"");
        }
        if (id == 0 || timing) {
            job.put("nextRunTime", nextRunTime(job));
        }
        if (id == 0) {
            id = nextId++;
            job.put("id", id);
        }
        jobs.put(id, job);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", id);
        answer.put("nextRunTime", job.get("nextRunTime"));
        return answer;
    }

    /** The next run (epoch s) on one of the job's weekdays (Mon=1..Sun=7), in this machine's zone. */
    private static long nextRunTime(Map<String, Object> job) {
        String type = (String) job.get("type");
        // Sunrise and sunset are fixed clock times here, the same on every day of the year,
        // whereas the real service follows the sun for the home's place and date.
        LocalTime time = type.equals("sunrise") ? SUNRISE.plusMinutes((Integer) job.get("offset"))
                : type.equals("sunset") ? SUNSET.plusMinutes((Integer) job.get("offset"))
                : LocalTime.of(Math.floorMod((Integer) job.get("hour"), 24), Math.floorMod((Integer) job.get("minute"), 60));
        List<Integer> days = new ArrayList<>();
        for (String day : ((String) job.get("weekdays")).split(",")) {
            try {
                days.add(Integer.parseInt(day.trim()));
            } catch (NumberFormatException e) {
                throw new Failure("Bad weekdays \"" + job.get("weekdays") + "\"");
            }
        }
        ZonedDateTime now = ZonedDateTime.now();
        for (int i = 0; i <= 7; i++) {
            ZonedDateTime run = now.toLocalDate().plusDays(i).atTime(time).atZone(now.getZone());
            if (run.isAfter(now) && days.contains(run.getDayOfWeek().getValue())) {
                return run.toEpochSecond();
            }
        }
        throw new Failure("Bad weekdays \"" + job.get("weekdays") + "\"");
    }

    // ---- OAuth 1 sign-in ----

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** Reads oauth_* values from the Authorization header, then from the query. */
    private static String oauthParam(HttpExchange ex, Map<String, String> q, String name) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
            if (m.find()) {
                return decode(m.group(1));
            }
        }
        return q.get(name);
    }

    private void oauth(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String form = "application/x-www-form-urlencoded; charset=utf-8";
        String html = "text/html; charset=utf-8";
        if (path.endsWith("/oauth/requestToken")) {
            String rt = "RT" + token(), secret = token();
            synchronized (this) {
                requestTokens.put(rt, new String[] {secret, null});
            }
            send(ex, 200, form, "oauth_token=" + rt + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authorize")) {
            String rt = q.get("oauth_token");
            String verifier = token();
            synchronized (this) {
                String[] issued = rt == null ? null : requestTokens.get(rt);
                if (issued == null) {
                    send(ex, 400, html, "<html><body>Unknown request token</body></html>");
                    return;
                }
                issued[1] = verifier;
            }
            // Authorizes the request token at once, with no login or consent page, whereas the
            // real sign-in host makes the user sign in and approve the app first.
            ex.getResponseHeaders().set("Location", CALLBACK + "?oauth_token=" + rt + "&oauth_verifier=" + verifier);
            send(ex, 302, html, "");
        } else if (path.contains("/oauth/x-oauthflow:")) {
            send(ex, 200, html, "<html><body>Signed in. You may return to the app.</body></html>");
        } else if (path.endsWith("/oauth/accessToken")) {
            String rt = oauthParam(ex, q, "oauth_token");
            String verifier = oauthParam(ex, q, "oauth_verifier");
            String at = "AT" + token(), secret = token();
            synchronized (this) {
                String[] issued = rt == null ? null : requestTokens.get(rt);
                if (issued == null || (verifier != null && !verifier.equals(issued[1]))) {
                    send(ex, 401, form, "oauth_problem=token_rejected");
                    return;
                }
                requestTokens.remove(rt);
            }
            send(ex, 200, form, "oauth_token=" + at + "&oauth_token_secret=" + secret);
        } else {
            send(ex, 404, html, "<html><body>Not found</body></html>");
        }
    }
}
