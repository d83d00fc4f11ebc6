/*
 * Stand-in for the monitoring server (not to be had here): a small HTTPS server on this machine,
 * port 443, answering every REST path the app calls from the participant and devices described
 * in stubs/monitoring-data.json. The app's own URLs stay as they are: stubs/hosts (given to the
 * JVM as -Djdk.net.hosts.file) points their host names here, and the certificate made at start,
 * in target/monitoring-server.jks, is the JVM's trust store (-Djavax.net.ssl.trustStore).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MonitoringServer {
    public static final String KEYSTORE = "target/monitoring-server.jks";
    private static final String DATA = "stubs/monitoring-data.json";
    private static final String DEVICE_LOG_HOST = "mobile.apps.console.ocp4.vendor.example";
    private static MonitoringServer instance;

    private final JsonObject data;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Map<String, String>> results = new ArrayList<>();
    private final List<Long> acknowledged = new ArrayList<>();
    private final List<JsonElement> watchData = new ArrayList<>();
    private final List<JsonElement> deviceLog = new ArrayList<>();
    private final List<String> crashReports = new ArrayList<>();
    private final List<ScheduledTest> schedule = new ArrayList<>();
    private int profileDownloads;
    private int failingUploads;
    private int failingStatus;
    private volatile boolean reachable = true;
    private volatile CountDownLatch held = new CountDownLatch(0);

    private MonitoringServer() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        reset();
    }

    /**
     * Starts the server once for this JVM; later calls return it with its state reset.
     */
    public static synchronized MonitoringServer start() throws Exception {
        if (instance == null) {
            MonitoringServer server = new MonitoringServer();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", exchange -> {
                try {
                    server.handle(exchange);
                } catch (InterruptedException e) {
                    exchange.close();
                }
            });
            https.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "MonitoringServer");
                thread.setDaemon(true);
                return thread;
            }));
            https.start();
            instance = server;
        }
        instance.reset();
        return instance;
    }

    /** A key pair and certificate for the app's host names, made with the JDK's keytool. */
    private static SSLContext sslContext() throws Exception {
        File store = new File(KEYSTORE);
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            String hosts = String.join(",", "dns:mobile.monitoring.example", "dns:directory.monitoring.example", "dns:" + DEVICE_LOG_HOST);
            run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=monitoring.example", "-ext", "SAN=" + hosts, "-keystore", KEYSTORE,
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
            File cert = new File(store.getParentFile(), "monitoring-server.cer");
            run(keytool, "-exportcert", "-alias", "server", "-file", cert.getPath(), "-keystore", KEYSTORE, "-storepass", "changeit");
            run(keytool, "-importcert", "-noprompt", "-alias", "trusted", "-file", cert.getPath(), "-keystore", KEYSTORE, "-storepass", "changeit");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    /** Forgets everything received and lays the schedule out again from now. */
    public synchronized void reset() {
        tokens.clear();
        results.clear();
        acknowledged.clear();
        watchData.clear();
        deviceLog.clear();
        crashReports.clear();
        schedule.clear();
        profileDownloads = 0;
        failingUploads = 0;
        reachable = true;
        held.countDown();
        long hour = System.currentTimeMillis() / 3600000 * 3600000;
        long id = 1001;
        for (JsonElement offset : participant().getAsJsonArray("scheduledTestsInHours")) {
            schedule.add(new ScheduledTest(id++, new Date(hour + offset.getAsLong() * 3600000)));
        }
    }

    // region What the app sent, and what tests may change

    public synchronized List<Map<String, String>> results() {
        return new ArrayList<>(results);
    }

    public synchronized List<Long> acknowledged() {
        return new ArrayList<>(acknowledged);
    }

    public synchronized List<JsonElement> watchData() {
        return new ArrayList<>(watchData);
    }

    public synchronized List<JsonElement> deviceLog() {
        return new ArrayList<>(deviceLog);
    }

    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    public synchronized int profileDownloads() {
        return profileDownloads;
    }

    /** A token for the device, as its activation at enrolment would have issued. */
    public synchronized String issueToken(String serial) {
        return tokens.computeIfAbsent(serial, key -> UUID.randomUUID().toString());
    }

    /** Tokens issued so far stop being accepted (401) until the device activates again. */
    public synchronized void revokeTokens() {
        tokens.replaceAll((serial, token) -> "revoked");
    }

    /** The next count result uploads are answered with status instead of being stored. */
    public synchronized void failUploads(int status, int count) {
        failingStatus = status;
        failingUploads = count;
    }

    /** Requests wait, as on a slow network, until release (at most 30 s). */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    /** While unreachable every request is answered 503, as a broken gateway would. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** The 16 bytes a breathalyzer answers to AUTH, and the digest it sends with a result. */
    public static byte[] deviceDigest(String secret, String text) {
        try {
            return MessageDigest.getInstance("MD5").digest((secret + ":" + text).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    private void handle(HttpExchange exchange) throws IOException, InterruptedException {
        try {
            held.await(30, TimeUnit.SECONDS);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            Answer answer;
            synchronized (this) {
                answer = !reachable ? new Answer(503, "") : route(exchange.getRequestMethod(), host, path, body);
            }
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Answer route(String method, String host, String path, byte[] body) {
        String[] parts = path.replaceAll("/+$", "").split("/");
        if (method.equals("GET") && path.startsWith("/rest/environment/")) {
            return environment(parts[3]);
        } else if (method.equals("POST") && path.startsWith("/rest/participant/activate")) {
            return activate(form(body));
        } else if (method.equals("GET") && path.matches("/rest/participant/[^/]+/token/[^/]*")) {
            // An empty token (the app's after a 401) is one the server did not issue.
            return participant(parts[3], parts.length == 6 ? parts[5] : "");
        } else if (method.equals("POST") && path.startsWith("/rest/testResult/update/")) {
            return testResult(Long.parseLong(parts[4]), multipart(body));
        } else if (method.equals("POST") && path.startsWith("/rest/notification/acknowledge/")) {
            Map<String, String> form = form(body);
            if (form.get("acknowledgedAt") == null) {
                return new Answer(400, "");
            }
            acknowledged.add(Long.parseLong(parts[4]));
            return new Answer(200, "");
        } else if (method.equals("POST") && path.startsWith("/rest/watch/data")) {
            JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray().forEach(watchData::add);
            return new Answer(200, "");
        } else if (method.equals("POST") && host.startsWith(DEVICE_LOG_HOST) && path.startsWith("/rest/device/log")) {
            JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray().forEach(deviceLog::add);
            return new Answer(200, "");
        } else if (method.equals("POST") && path.startsWith("/rest/util/crashReport")) {
            crashReports.add(new String(body, StandardCharsets.UTF_8));
            return new Answer(200, "");
        }
        return new Answer(404, "");
    }

    private Answer environment(String deviceName) {
        JsonObject device = device(deviceName);
        if (device == null) {
            return new Answer(404, "");
        }
        JsonArray keyValues = new JsonArray();
        keyValues.add(keyValue("data_uri", data.get("dataUri").getAsString()));
        keyValues.add(keyValue("use_base64", String.valueOf(device.has("useBase64") && device.get("useBase64").getAsBoolean())));
        return new Answer(200, keyValues.toString());
    }

    private Answer activate(Map<String, String> form) {
        JsonObject device = device(form.get("serialNumberHash"));
        if (device == null) {
            return new Answer(404, "");
        }
        String serial = device.get("serialNumber").getAsString();
        // A breathalyzer proves itself with its AUTH answer; a watch is known by its name bytes.
        byte[] auth = Base64.getMimeDecoder().decode(String.valueOf(form.get("deviceAuth")));
        byte[] expected = device.has("secret") ? deviceDigest(device.get("secret").getAsString(), serial)
                : device.get("nameAuth").getAsString().getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(auth, expected)) {
            return new Answer(403, "");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(serial, token);
        JsonObject settings = new JsonObject();
        settings.addProperty("token", token);
        settings.addProperty("checkinInterval", participant().get("checkinInterval").getAsInt());
        settings.addProperty("displayNextTestTime", participant().get("displayNextTestTime").getAsBoolean());
        settings.addProperty("isDebug", participant().get("isDebug").getAsBoolean());
        return new Answer(200, settings.toString());
    }

    private Answer participant(String serial, String token) {
        JsonObject device = device(serial);
        if (device == null) {
            return new Answer(404, "");
        }
        if (!token.equals(tokens.get(device.get("serialNumber").getAsString()))) {
            return new Answer(401, "");
        }
        profileDownloads++;
        JsonObject p = participant();
        JsonObject profile = new JsonObject();
        for (String key : new String[]{"id", "firstName", "lastName", "fullName", "status", "timeZone"}) {
            profile.add(key, p.get(key));
        }
        JsonArray assigned = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("devices")) {
            JsonObject assignment = new JsonObject();
            assignment.addProperty("id", element.getAsJsonObject().get("id").getAsLong() + 100);
            assignment.add("device", deviceJson(element.getAsJsonObject()));
            JsonObject testSchedule = p.getAsJsonObject("testSchedule").deepCopy();
            testSchedule.add("testType", p.get("testType"));
            testSchedule.add("testPeriods", new JsonArray());
            assignment.add("testSchedule", testSchedule);
            assignment.addProperty("testThreshold", "0.020");
            assigned.add(assignment);
        }
        profile.add("assignedDevices", assigned);
        JsonArray scheduled = new JsonArray();
        for (ScheduledTest test : schedule) {
            if (!test.taken && test.at.getTime() > System.currentTimeMillis()) {
                scheduled.add(scheduledTestJson(test));
            }
        }
        JsonObject breathalyzer = new JsonObject();
        breathalyzer.add("scheduledTests", scheduled);
        breathalyzer.addProperty("totalTestCount", results.size());
        JsonObject summaries = new JsonObject();
        summaries.add("Breathalyzer", breathalyzer);
        profile.add("testSummaryMap", summaries);
        JsonArray notifications = new JsonArray();
        for (JsonElement element : p.getAsJsonArray("pushNotifications")) {
            JsonObject source = element.getAsJsonObject();
            long id = source.get("id").getAsLong();
            if (!acknowledged.contains(id)) {
                JsonObject notification = new JsonObject();
                notification.addProperty("id", id);
                notification.addProperty("sentAt", dateFormat.format(new Date(System.currentTimeMillis() - source.get("minutesAgo").getAsLong() * 60000)));
                notification.add("message", source.get("message"));
                notifications.add(notification);
            }
        }
        profile.add("pendingPushNotifications", notifications);
        return new Answer(200, profile.toString());
    }

    private Answer testResult(long id, Map<String, String> fields) {
        String serial = fields.get("deviceName");
        if (serial == null || !String.valueOf(fields.get("token")).equals(tokens.get(serial))) {
            return new Answer(401, "");
        }
        if (failingUploads > 0) {
            failingUploads--;
            return new Answer(failingStatus, "");
        }
        for (Map<String, String> stored : results) {
            if (stored.get("id").equals(String.valueOf(id)) && stored.get("takenAt").equals(fields.get("takenAt"))) {
                return new Answer(204, "");
            }
        }
        Map<String, String> result = new LinkedHashMap<>(fields);
        result.put("id", String.valueOf(id));
        JsonObject device = device(serial);
        if (fields.get("encryptedData") != null && device != null && device.has("secret")) {
            byte[] digest = Base64.getMimeDecoder().decode(fields.get("encryptedData"));
            result.put("digestValid", String.valueOf(MessageDigest.isEqual(digest,
                    deviceDigest(device.get("secret").getAsString(), fields.get("visualConfirmationCode")))));
        }
        results.add(result);
        for (ScheduledTest test : schedule) {
            test.taken |= test.id == id;
        }
        for (ScheduledTest test : schedule) {
            if (!test.taken && test.at.getTime() > System.currentTimeMillis()) {
                return new Answer(200, scheduledTestJson(test).toString());
            }
        }
        return new Answer(200, "{}");
    }

    private JsonObject scheduledTestJson(ScheduledTest test) {
        JsonObject json = new JsonObject();
        json.addProperty("id", test.id);
        json.add("device", deviceJson(breathalyzer()));
        json.add("testType", participant().get("testType"));
        json.addProperty("scheduledAt", dateFormat.format(test.at));
        json.addProperty("testThreshold", "0.020");
        return json;
    }

    private static JsonObject deviceJson(JsonObject device) {
        JsonObject json = new JsonObject();
        for (String key : new String[]{"id", "serialNumber", "macAddress", "deviceTypeName"}) {
            json.add(key, device.get(key));
        }
        return json;
    }

    private JsonObject participant() {
        return data.getAsJsonObject("participant");
    }

    private JsonObject breathalyzer() {
        return data.getAsJsonArray("devices").get(0).getAsJsonObject();
    }

    /** A device by its serial number or by its Bluetooth name. */
    private JsonObject device(String key) {
        for (JsonElement element : data.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            if (device.get("serialNumber").getAsString().equals(key) || device.get("name").getAsString().equals(key)) {
                return device;
            }
        }
        return null;
    }

    private static JsonObject keyValue(String key, String value) {
        JsonObject pair = new JsonObject();
        pair.addProperty("key", key);
        pair.addProperty("value", value);
        return pair;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The app's multipart body (boundary *TRAC*); a binary image part is kept as its size. */
    private static Map<String, String> multipart(byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("\r\n--\\*TRAC\\*")) {
            int nameStart = part.indexOf("name=\"");
            int valueStart = part.indexOf("\r\n\r\n");
            if (nameStart >= 0 && valueStart > nameStart) {
                String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
                String value = part.substring(valueStart + 4);
                fields.put(name, name.equals("imageFileData") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (fields.containsKey("imageFileData")) {
            fields.put("imageBytes", String.valueOf(fields.get("imageFileData").length()));
        }
        return fields;
    }

    private static final class ScheduledTest {
        final long id;
        final Date at;
        boolean taken;

        ScheduledTest(long id, Date at) {
            this.id = id;
            this.at = at;
        }
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
