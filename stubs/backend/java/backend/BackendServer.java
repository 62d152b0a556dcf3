/*
 * Stands in for the app's backend server, which can't be had: the auth server (auth_server_url,
 * api/v1/users..., api/v1/devices) and the app server (app_server_url, api/v1/user, events,
 * messages, keys, children, documents, holidays, states, remote_logs) in one HTTPS server on the
 * JDK's HttpsServer, data in memory. Every reply is computed from what was stored: accounts with
 * salted PBKDF2 password hashes, sessions with refresh tokens and expiring access tokens, password
 * reset tokens (the "mail" is the reset link printed to stdout), app users with keys and metadata,
 * partners linked by invitation codes, children with per-user relations, events and messages with
 * their per-user rows, attachments served without authorization, shared keys, documents,
 * holidays, selected states, remote logs and the per-user news kinds.
 *
 * TLS 1.2 only, ECDHE-RSA suites, with the self-signed RSA key pair the build writes to
 * target/backend.p12 (system property backend.keystore). Port 8443 (backend.port), access token
 * lifetime 3600 s (backend.tokenLifetimeSeconds).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class BackendServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8443;
    private static volatile long tokenLifetimeMillis = Long.getLong("backend.tokenLifetimeSeconds", 3600L) * 1000L;

    private static final String[] SUITES = {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"};
    private static final List<String> STATES = Arrays.asList("BW", "BY", "BE", "BB", "HB", "HH", "HE",
            "MV", "NI", "NW", "RP", "SL", "SN", "ST", "SH", "TH");
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendServer shared;

    static final class Account {
        long id;
        String email, firstName, lastName, createdAt, deletedAt;
        byte[] salt, hash;
    }

    static final class Session {
        long account;
        String refresh;
    }

    static final class Access {
        Session session;
        long expires;
    }

    static final class AppUser {
        String uuid, metadata = "", publicKey = "";
        List<String> states = new ArrayList<>();
    }

    static final class Child {
        long id;
        String name, encryptedKey;
        Map<Long, Row> users = new LinkedHashMap<>();
    }

    /** A user's row on a child, event or message: status (settings for a child), deletion, key. */
    static final class Row {
        int status;
        String deletedAt, encryptedKey;

        Row(int status) {
            this.status = status;
        }
    }

    static final class Invitation {
        long inviter;
        List<Long> children;
        boolean used;
    }

    static final class Event {
        long id, author, updated;
        Object title, start, end, allDay;
        String notes, createdAt, deletedAt;
        Long keyId;
        Map<Long, Row> users = new LinkedHashMap<>();
        Map<Long, Row> children = new LinkedHashMap<>();
    }

    static final class Message {
        long id, author, updated;
        int type;
        String content, createdAt;
        Long keyId, eventId, childId;
        Part file;
        Map<Long, Row> users = new LinkedHashMap<>();
    }

    static final class Doc {
        long id, category;
        String title, description, from, to;
        Part file;
    }

    record Part(String fileName, String type, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    record Reply(int status, String type, byte[] body) {
    }

    private final HttpsServer server;
    private long nextId = 1;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final Map<String, Long> resetTokens = new HashMap<>();
    private final Map<String, String> mailedResetTokens = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Map<Long, AppUser> users = new HashMap<>();
    private final Map<Long, Set<Long>> partners = new HashMap<>();
    private final Map<Long, Child> children = new LinkedHashMap<>();
    private final Map<String, Invitation> invitations = new HashMap<>();
    private final Map<Long, Event> events = new LinkedHashMap<>();
    private final Map<Long, Message> messages = new LinkedHashMap<>();
    private final Map<Long, Map<Long, String>> keys = new LinkedHashMap<>();
    private final Map<Long, String> categories = new LinkedHashMap<>();
    private final Map<Long, Doc> documents = new LinkedHashMap<>();
    private final List<Map<String, Object>> holidays = new ArrayList<>();
    private final List<Map<String, Object>> schoolHolidays = new ArrayList<>();
    private final Map<Long, Map<String, Object>> remoteLogs = new LinkedHashMap<>();
    /** Per user: kind of data -> epoch second of its last change, for user/news. */
    private final Map<Long, Map<String, Long>> news = new HashMap<>();
    private final Map<String, Long> newsForAll = new HashMap<>();

    private BackendServer(int port) throws IOException, GeneralSecurityException {
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setProtocols(new String[] {"TLSv1.2"});
                ssl.setCipherSuites(SUITES);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", this);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        seed();
    }

    /**
     * Starts the server on the default port (or backend.port) once per JVM. A Robolectric sandbox
     * loads a copy of this class of its own: every copy hands on to the one on the system class
     * path, so all tests of a JVM share one server.
     */
    public static void startOnce() {
        if (root() != BackendServer.class) {
            onRoot("startOnce", new Class<?>[0]);
            return;
        }
        synchronized (BackendServer.class) {
            if (shared == null) {
                try {
                    shared = new BackendServer(Integer.getInteger("backend.port", DEFAULT_PORT));
                } catch (IOException | GeneralSecurityException e) {
                    throw new IllegalStateException("backend: cannot start", e);
                }
                shared.server.start();
            }
        }
    }

    /** The reset token last mailed to this address by the running server, or null. */
    public static String lastResetToken(String email) {
        if (root() != BackendServer.class) return (String) onRoot("lastResetToken", new Class<?>[] {String.class}, email);
        synchronized (shared) {
            return shared.mailedResetTokens.get(email);
        }
    }

    /** The log file this account last sent to remote_logs, or null. */
    public static String lastRemoteLog(String email) {
        if (root() != BackendServer.class) return (String) onRoot("lastRemoteLog", new Class<?>[] {String.class}, email);
        synchronized (shared) {
            Account a = shared.byEmail(email);
            String log = null;
            for (Map<String, Object> entry : shared.remoteLogs.values()) {
                if (a != null && entry.get("user_id").equals(a.id)) log = (String) entry.get("log");
            }
            return log;
        }
    }

    /** The e-mail of the account the running server keeps this push token for (devices), or null. */
    public static String deviceOwner(String token) {
        if (root() != BackendServer.class) return (String) onRoot("deviceOwner", new Class<?>[] {String.class}, token);
        synchronized (shared) {
            Map<String, Object> device = shared.devices.get(token);
            return device == null ? null : shared.accounts.get((Long) device.get("user_id")).email;
        }
    }

    /** Sets the lifetime of access tokens signed from now on; returns the one before. */
    public static long setTokenLifetime(long millis) {
        if (root() != BackendServer.class) return (Long) onRoot("setTokenLifetime", new Class<?>[] {long.class}, millis);
        long before = tokenLifetimeMillis;
        tokenLifetimeMillis = millis;
        return before;
    }

    private static Class<?> root() {
        try {
            return Class.forName(BackendServer.class.getName(), false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return BackendServer.class;
        }
    }

    private static Object onRoot(String method, Class<?>[] types, Object... args) {
        try {
            return root().getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("backend: listening on https://localhost:" + shared.server.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }

    // ---- seeded data: LAG documents, holidays and school holidays ----

    private void seed() throws IOException {
        long lag = nextId++;
        categories.put(lag, "LAG");
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, new Color(0x2E7D6B).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Doc doc = new Doc();
        doc.id = nextId++;
        doc.category = lag;
        doc.title = "Beratung für getrennt erziehende Eltern";
        doc.description = "Die Landesarbeitsgemeinschaft berät Eltern zu Umgang, Sorgerecht und Unterhalt.";
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        doc.from = year + "-01-01T00:00:00.000Z";
        doc.to = (year + 1) + "-12-31T23:59:59.000Z";
        doc.file = new Part("lag_beratung.png", "image/png", png.toByteArray());
        documents.put(doc.id, doc);
        newsForAll.put("document", now() / 1000);

        for (int y = year; y <= year + 1; y++) {
            LocalDate easter = easterSunday(y);
            holiday(LocalDate.of(y, 1, 1), "Neujahr", STATES);
            holiday(LocalDate.of(y, 1, 6), "Heilige Drei Könige", List.of("BW", "BY", "ST"));
            holiday(LocalDate.of(y, 3, 8), "Internationaler Frauentag", List.of("BE", "MV"));
            holiday(easter.minusDays(2), "Karfreitag", STATES);
            holiday(easter.plusDays(1), "Ostermontag", STATES);
            holiday(LocalDate.of(y, 5, 1), "Tag der Arbeit", STATES);
            holiday(easter.plusDays(39), "Christi Himmelfahrt", STATES);
            holiday(easter.plusDays(50), "Pfingstmontag", STATES);
            holiday(easter.plusDays(60), "Fronleichnam", List.of("BW", "BY", "HE", "NW", "RP", "SL"));
            holiday(LocalDate.of(y, 8, 15), "Mariä Himmelfahrt", List.of("SL"));
            holiday(LocalDate.of(y, 9, 20), "Weltkindertag", List.of("TH"));
            holiday(LocalDate.of(y, 10, 3), "Tag der Deutschen Einheit", STATES);
            holiday(LocalDate.of(y, 10, 31), "Reformationstag",
                    List.of("BB", "HB", "HH", "MV", "NI", "SN", "ST", "SH", "TH"));
            holiday(LocalDate.of(y, 11, 1), "Allerheiligen", List.of("BW", "BY", "NW", "RP", "SL"));
            LocalDate repentance = LocalDate.of(y, 11, 22);
            while (repentance.getDayOfWeek().getValue() != 3) repentance = repentance.minusDays(1);
            holiday(repentance, "Buß- und Bettag", List.of("SN"));
            holiday(LocalDate.of(y, 12, 25), "1. Weihnachtstag", STATES);
            holiday(LocalDate.of(y, 12, 26), "2. Weihnachtstag", STATES);
        }
        // A small sample of school holiday periods: state, name, first and last day.
        String[][] periods = {
                {"BY", "Weihnachtsferien", "2026-12-24", "2027-01-08"}, {"BY", "Sommerferien", "2027-08-02", "2027-09-13"},
                {"BE", "Weihnachtsferien", "2026-12-23", "2027-01-02"}, {"BE", "Sommerferien", "2027-07-01", "2027-08-13"},
                {"NW", "Weihnachtsferien", "2026-12-23", "2027-01-06"}, {"NW", "Sommerferien", "2027-07-19", "2027-08-31"}};
        for (String[] p : periods) {
            schoolHolidays.add(obj("name", p[1], "state", obj("symbol", p[0]), "holiday_periods",
                    List.of(obj("start", p[2] + "T00:00:00.000Z", "end", p[3] + "T23:59:59.000Z"))));
        }
    }

    private void holiday(LocalDate date, String name, List<String> states) {
        List<Object> symbols = new ArrayList<>();
        for (String s : states) symbols.add(obj("symbol", s));
        holidays.add(obj("date", date.toString(), "name", name, "nationwide", states.size() == STATES.size(),
                "states", symbols));
    }

    /** Gregorian Easter Sunday (anonymous Gregorian algorithm). */
    private static LocalDate easterSunday(int y) {
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        return LocalDate.of(y, (h + l - 7 * m + 114) / 31, (h + l - 7 * m + 114) % 31 + 1);
    }

    // ---- HTTP ----

    /** One request as read from the exchange. */
    static final class Req {
        String method, path, contentType, authorization, host;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        long id;
        Map<String, Object> json;

        Map<String, Object> json() {
            if (json == null) json = map(Json.parse(new String(body, StandardCharsets.UTF_8)));
            return json;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getRawPath().substring(1);
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) q.query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
            q.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            q.authorization = ex.getRequestHeaders().getFirst("Authorization");
            q.host = ex.getRequestHeaders().getFirst("Host");
            q.body = ex.getRequestBody().readAllBytes();
            Reply reply;
            synchronized (this) {
                try {
                    reply = route(q);
                } catch (RuntimeException e) {
                    System.out.println("backend: bad request " + q.method + " " + q.path + ": " + e);
                    reply = json(400, obj("status", "error", "error", "bad_request"));
                }
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.status() == 204) {
                ex.sendResponseHeaders(204, -1);
            } else {
                ex.sendResponseHeaders(reply.status(), reply.body().length);
                ex.getResponseBody().write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(Req q) {
        if (q.path.equals("robots.txt")) {
            return new Reply(200, "text/plain", "User-agent: *\nDisallow: /\n".getBytes(StandardCharsets.UTF_8));
        }
        String[] seg = q.path.split("/");
        if (q.method.equals("GET") && seg.length == 4 && seg[0].equals("files") && seg[2].matches("\\d+")) {
            Object owner = seg[1].equals("messages") ? messages.get(Long.parseLong(seg[2]))
                    : seg[1].equals("documents") ? documents.get(Long.parseLong(seg[2])) : null;
            Part file = owner instanceof Message ? ((Message) owner).file : owner instanceof Doc ? ((Doc) owner).file : null;
            if (file != null && file.fileName().equals(decode(seg[3]))) {
                return new Reply(200, file.type(), file.data());
            }
            return json(404, obj("status", "error", "error", "not_found"));
        }
        if (!q.path.startsWith("api/v1/")) return json(404, obj("status", "error", "error", "not_found"));
        StringBuilder key = new StringBuilder(q.method).append(' ');
        for (int i = 2; i < seg.length; i++) {
            if (seg[i].matches("\\d+")) q.id = Long.parseLong(seg[i]);
            key.append(i > 2 ? "/" : "").append(seg[i].matches("\\d+") ? ":id" : seg[i]);
        }
        String route = key.toString();
        switch (route) {
            case "POST users/sign_in": return signIn(q);
            case "POST users": return register(q);
            case "POST users/password": return requestPasswordReset(q);
            case "PUT users/password": return resetPassword(q);
            default: break;
        }
        Access access = accessTokens.get(q.authorization == null ? "" : q.authorization.replaceFirst("^Bearer ", ""));
        if (access == null || access.expires < now()) {
            return json(401, obj("status", "error", "errors", obj("access_token", access == null ? "invalid" : "expired")));
        }
        Account me = accounts.get(access.session.account);
        switch (route) {
            case "PUT users": return updateAccount(me, q);
            case "DELETE users": return deleteAccount(me);
            case "DELETE users/sign_out": return signOut(access.session);
            case "POST devices": return storeDevice(me, q);
            case "POST user": return registerAppUser(me, q);
            default: break;
        }
        AppUser user = users.get(me.id);
        if (user == null) return json(401, obj("status", "error", "errors", obj("user", "user_not_registered_for_this_app")));
        switch (route) {
            case "GET user": return ok("user", userJson(me, user), "states", states(user), "partners", partnersJson(me.id),
                    "children", childrenJson(me.id));
            case "PATCH user/:id": return updateAppUser(me, user, q);
            case "GET user/news": return userNews(me, q);
            case "POST states": return selectStates(me, user, q);
            case "POST children": return createChild(me, q);
            case "PUT children/:id": return updateChild(me, q);
            case "DELETE children/:id": return deleteChild(me, q);
            case "POST children/invitation": return createInvitation(me, q);
            case "GET children/follow_invitation": return followInvitation(me, q);
            case "GET events": return listEvents(me, q);
            case "POST events": return createEvent(me, q);
            case "PUT events/:id": return updateEvent(me, q);
            case "DELETE events/:id": return deleteEvent(me, q);
            case "GET messages": return listMessages(me, q);
            case "POST messages": return createMessage(me, q);
            case "PUT messages/:id": return updateMessage(me, q);
            case "DELETE messages/:id": return deleteMessage(me, q);
            case "GET keys": return listKeys(me);
            case "GET keys/:id": return getKey(me, q);
            case "POST keys": return createKey(me, q);
            case "POST keys/partner_key": return sharePartnerKey(me, map(q.json().get("key")), num(map(q.json().get("key")), "key_id"));
            case "PUT keys/:id": return sharePartnerKey(me, q.json(), q.id);
            case "GET documents": return listDocuments(q);
            case "GET holidays": return ok("holidays", holidays, "school_holidays", schoolHolidays);
            case "POST remote_logs": return storeRemoteLog(me, q);
            default: return json(404, obj("status", "error", "error", "not_found"));
        }
    }

    // ---- accounts and sessions (auth server) ----

    private Reply register(Req q) {
        Map<String, Object> in = map(q.json().get("user"));
        String email = str(in, "email"), password = str(in, "password");
        Map<String, Object> errors = new LinkedHashMap<>();
        for (String field : new String[] {"first_name", "last_name", "email", "password"}) {
            if (blank(str(in, field))) errors.put(field, List.of("can't be blank"));
        }
        emailErrors(email, null, errors);
        if (!blank(password) && password.length() < 6) errors.put("password", List.of("is too short (minimum is 6 characters)"));
        if (!errors.isEmpty()) return json(422, obj("errors", errors));
        Account a = new Account();
        a.id = nextId++;
        a.email = email.trim();
        a.firstName = str(in, "first_name");
        a.lastName = str(in, "last_name");
        a.createdAt = iso(now());
        setPassword(a, password);
        accounts.put(a.id, a);
        return json(201, obj("id", a.id, "email", a.email, "first_name", a.firstName, "last_name", a.lastName,
                "created_at", a.createdAt));
    }

    private void emailErrors(String email, Account self, Map<String, Object> errors) {
        if (blank(email)) return;
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", List.of("is invalid"));
        } else {
            Account other = byEmail(email);
            if (other != null && other != self) errors.put("email", List.of("has already been taken"));
        }
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.deletedAt == null && email != null && a.email.equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    private Reply signIn(Req q) {
        Map<String, Object> in = map(q.json().get("user"));
        Session session;
        if ("token".equals(str(in, "auth_by"))) {
            session = sessions.get(str(in, "token"));
            if (session == null || accounts.get(session.account).deletedAt != null) {
                return json(401, obj("errors", "invalid_refresh_token"));
            }
        } else {
            Account a = byEmail(str(in, "email"));
            String password = str(in, "password");
            if (a == null || password == null || !MessageDigest.isEqual(hash(password, a.salt), a.hash)) {
                return json(401, obj("errors", "login_wrong_credentials"));
            }
            session = new Session();
            session.account = a.id;
            session.refresh = token();
            sessions.put(session.refresh, session);
        }
        Access access = new Access();
        access.session = session;
        access.expires = now() + tokenLifetimeMillis;
        String accessToken = token();
        accessTokens.put(accessToken, access);
        Account a = accounts.get(session.account);
        return json(200, obj("user", obj("id", a.id, "firstName", a.firstName, "lastName", a.lastName, "email", a.email,
                "accessToken", accessToken, "refreshToken", session.refresh, "tokenInfo", obj("exp", iso(access.expires)))));
    }

    private Reply signOut(Session session) {
        sessions.remove(session.refresh);
        accessTokens.values().removeIf(access -> access.session == session);
        return ok();
    }

    private Reply updateAccount(Account me, Req q) {
        Map<String, Object> in = map(q.json().get("user"));
        String current = str(in, "current_password"), email = str(in, "email"), password = str(in, "password");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (current == null || !MessageDigest.isEqual(hash(current, me.salt), me.hash)) {
            errors.put("current_password", List.of("is invalid"));
        }
        emailErrors(email, me, errors);
        if (password != null && password.length() < 6) errors.put("password", List.of("is too short (minimum is 6 characters)"));
        if (!errors.isEmpty()) return json(422, obj("status", "error", "errors", errors));
        if (!blank(str(in, "first_name"))) me.firstName = str(in, "first_name");
        if (!blank(str(in, "last_name"))) me.lastName = str(in, "last_name");
        if (!blank(email)) me.email = email.trim();
        if (password != null) setPassword(me, password);
        touch("user", withPartners(me.id));
        return ok("user", obj("id", me.id, "first_name", me.firstName, "last_name", me.lastName, "email", me.email));
    }

    private Reply deleteAccount(Account me) {
        me.deletedAt = iso(now());
        sessions.values().removeIf(session -> session.account == me.id);
        accessTokens.values().removeIf(access -> access.session.account == me.id);
        touch("user", partnersOf(me.id));
        return ok();
    }

    private Reply requestPasswordReset(Req q) {
        String email = str(map(q.json().get("user")), "email");
        Account a = byEmail(email);
        if (a == null) return json(404, obj("status", "error", "errors", obj("email", List.of("not found"))));
        String token = token();
        resetTokens.put(token, a.id);
        mailedResetTokens.put(a.email, token);
        System.out.println("backend: mail to " + a.email + ": set a new password at https://" + host(q)
                + "/users/password/edit?reset_password_token=" + token);
        return ok();
    }

    private Reply resetPassword(Req q) {
        Map<String, Object> in = map(q.json().get("user"));
        String token = str(in, "reset_password_token"), password = str(in, "password");
        Long account = token == null ? null : resetTokens.get(token);
        Map<String, Object> errors = new LinkedHashMap<>();
        if (account == null || accounts.get(account).deletedAt != null) errors.put("reset_password_token", List.of("is invalid"));
        if (password == null || password.length() < 6) errors.put("password", List.of("is too short (minimum is 6 characters)"));
        else if (!password.equals(str(in, "password_confirmation"))) errors.put("password_confirmation", List.of("doesn't match Password"));
        if (!errors.isEmpty()) return json(422, obj("status", "error", "errors", errors));
        resetTokens.remove(token);
        setPassword(accounts.get(account), password);
        return ok();
    }

    private Reply storeDevice(Account me, Req q) {
        Map<String, Object> in = map(q.json().get("device"));
        if (blank(str(in, "device_token"))) return json(422, obj("status", "error", "errors", obj("device_token", List.of("can't be blank"))));
        devices.put(str(in, "device_token"), obj("user_id", me.id, "application_id", in.get("application_id"),
                "android", in.get("android")));
        return ok();
    }

    // ---- the app-server user, partners and news ----

    private Reply registerAppUser(Account me, Req q) {
        AppUser user = users.get(me.id);
        if (user == null) {
            user = new AppUser();
            user.uuid = java.util.UUID.randomUUID().toString();
            Map<String, Object> in = q.json();
            if (str(in, "metadata") != null) user.metadata = str(in, "metadata");
            if (str(in, "public_key") != null) user.publicKey = str(in, "public_key");
            users.put(me.id, user);
        }
        return ok("user", userJson(me, user));
    }

    private Reply updateAppUser(Account me, AppUser user, Req q) {
        Map<String, Object> in = map(q.json().get("user"));
        String publicKey = str(in, "public_key");
        if (publicKey != null && !user.publicKey.isEmpty() && !publicKey.equals(user.publicKey)) {
            touch("key", partnersOf(me.id));
        }
        if (publicKey != null) user.publicKey = publicKey;
        if (str(in, "metadata") != null) user.metadata = str(in, "metadata");
        touch("user", withPartners(me.id));
        return ok("user", userJson(me, user));
    }

    private Reply userNews(Account me, Req q) {
        long since = Long.parseLong(q.query.getOrDefault("last_req", "0"));
        Map<String, Long> changes = new HashMap<>(newsForAll);
        changes.putAll(news.getOrDefault(me.id, Map.of()));
        List<String> kinds = new ArrayList<>();
        changes.forEach((kind, second) -> {
            if (second >= since) kinds.add(kind);
        });
        return ok("updated", now() / 1000, "updateinfos", kinds);
    }

    private Reply selectStates(Account me, AppUser user, Req q) {
        List<String> symbols = new ArrayList<>();
        for (Object s : list(q.json().get("state_symbols"))) {
            String symbol = String.valueOf(s).trim().toUpperCase();
            if (!STATES.contains(symbol)) return json(422, obj("status", "error", "errors", obj("state_symbols", List.of("is invalid"))));
            if (!symbols.contains(symbol)) symbols.add(symbol);
        }
        user.states = symbols;
        touch("user", List.of(me.id));
        return new Reply(204, "application/json", new byte[0]);
    }

    private Map<String, Object> userJson(Account a, AppUser u) {
        return obj("id", a.id, "uuid", u.uuid, "first_name", a.firstName, "last_name", a.lastName, "email", a.email,
                "deleted_at", a.deletedAt, "public_key", u.publicKey, "metadata", u.metadata);
    }

    private List<Object> states(AppUser u) {
        List<Object> out = new ArrayList<>();
        for (String s : u.states) out.add(obj("symbol", s));
        return out;
    }

    private List<Object> partnersJson(long id) {
        List<Object> out = new ArrayList<>();
        for (long p : partnersOf(id)) {
            Account a = accounts.get(p);
            AppUser u = users.get(p);
            out.add(obj("id", p, "first_name", a.firstName, "last_name", a.lastName, "email", a.email,
                    "public_key", u == null ? "" : u.publicKey, "deleted_at", a.deletedAt));
        }
        return out;
    }

    private Set<Long> partnersOf(long id) {
        return partners.getOrDefault(id, Set.of());
    }

    private Set<Long> withPartners(long id) {
        Set<Long> out = new LinkedHashSet<>(partnersOf(id));
        out.add(id);
        return out;
    }

    private void touch(String kind, Collection<Long> userIds) {
        for (long id : userIds) news.computeIfAbsent(id, k -> new HashMap<>()).put(kind, now() / 1000);
    }

    // ---- children and invitations ----

    private Reply createChild(Account me, Req q) {
        Map<String, Object> in = map(q.json().get("child"));
        if (blank(str(in, "name"))) return json(422, obj("status", "error", "errors", obj("name", List.of("can't be blank"))));
        Child c = new Child();
        c.id = nextId++;
        c.name = str(in, "name");
        c.encryptedKey = str(in, "encrypted_key");
        c.users.put(me.id, new Row(7));
        children.put(c.id, c);
        touch("user", List.of(me.id));
        return ok("child", childJson(c));
    }

    private Reply updateChild(Account me, Req q) {
        Child c = children.get(q.id);
        if (c == null || !c.users.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        Map<String, Object> in = map(q.json().get("child"));
        if (in.containsKey("name") && blank(str(in, "name"))) {
            return json(422, obj("status", "error", "errors", obj("name", List.of("can't be blank"))));
        }
        if (str(in, "name") != null) c.name = str(in, "name");
        if (num(in, "settings") != null) c.users.get(me.id).status = num(in, "settings").intValue() & 7;
        touch("user", c.users.keySet());
        return ok("child", childJson(c));
    }

    private Reply deleteChild(Account me, Req q) {
        Child c = children.get(q.id);
        if (c == null || !c.users.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        c.users.get(me.id).deletedAt = iso(now());
        touch("user", c.users.keySet());
        return ok();
    }

    private Map<String, Object> childJson(Child c) {
        List<Object> rows = new ArrayList<>();
        c.users.forEach((user, row) -> rows.add(obj("user_id", user, "deleted", row.deletedAt != null,
                "settings", row.status, "deleted_at", row.deletedAt, "encrypted_key", c.encryptedKey)));
        return obj("id", c.id, "name", c.name, "children_users", rows);
    }

    private List<Object> childrenJson(long user) {
        List<Object> out = new ArrayList<>();
        for (Child c : children.values()) {
            if (c.users.containsKey(user)) out.add(childJson(c));
        }
        return out;
    }

    /** The user's children whose relation row is not deleted. */
    private boolean ownsChild(long user, Long child) {
        Child c = child == null ? null : children.get(child);
        return c != null && c.users.containsKey(user) && c.users.get(user).deletedAt == null;
    }

    private Reply createInvitation(Account me, Req q) {
        List<Long> ids = new ArrayList<>();
        for (Object id : list(map(q.json().get("children")).get("ids"))) {
            if (id instanceof Long && ownsChild(me.id, (Long) id)) ids.add((Long) id);
        }
        if (ids.isEmpty()) return json(422, obj("status", "error", "errors", obj("children", "connect_children_not_selected")));
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder token = new StringBuilder();
        while (token.length() < 20) token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        Invitation invitation = new Invitation();
        invitation.inviter = me.id;
        invitation.children = ids;
        invitations.put(token.toString(), invitation);
        return ok("token", token.toString());
    }

    private Reply followInvitation(Account me, Req q) {
        Invitation invitation = invitations.get(q.query.getOrDefault("token", "").trim());
        if (invitation == null || invitation.used || accounts.get(invitation.inviter).deletedAt != null) {
            return json(422, obj("status", "error", "errors", obj("token", "invitation_token_invalid")));
        }
        if (invitation.inviter == me.id) return json(422, obj("status", "error", "errors", obj("token", "invitation_token_own")));
        invitation.used = true;
        partners.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(invitation.inviter);
        partners.computeIfAbsent(invitation.inviter, k -> new LinkedHashSet<>()).add(me.id);
        Set<Long> concerned = withPartners(me.id);
        for (long id : invitation.children) {
            Child c = children.get(id);
            Row row = c.users.get(me.id);
            if (row == null) c.users.put(me.id, new Row(7));
            else row.deletedAt = null;
            concerned.addAll(c.users.keySet());
        }
        // the new partners see each other's events that are not tied to children
        for (Event e : events.values()) {
            long other = e.author == me.id ? invitation.inviter : e.author == invitation.inviter ? me.id : 0;
            if (other != 0 && e.children.isEmpty() && e.users.putIfAbsent(other, new Row(0)) == null) changed(e);
        }
        touch("user", concerned);
        return ok();
    }

    // ---- events ----

    private Reply listEvents(Account me, Req q) {
        long since = Long.parseLong(q.query.getOrDefault("last_req", "0"));
        List<Object> out = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.users.containsKey(me.id) && e.updated / 1000 >= since) out.add(eventJson(e));
        }
        return ok("events", out);
    }

    private Reply createEvent(Account me, Req q) {
        Map<String, Object> in = q.json(), data = map(in.get("event"));
        if (str(data, "notes") == null) return json(422, obj("status", "error", "errors", obj("notes", List.of("can't be blank"))));
        Event e = new Event();
        e.id = nextId++;
        e.author = me.id;
        e.createdAt = iso(now());
        e.keyId = num(data, "key_id");
        setEventData(e, data);
        Long status = num(in, "status");
        e.users.put(me.id, new Row(status == null ? 0 : status.intValue()));
        for (Object child : list(in.get("children_ids"))) {
            if (child instanceof Long && ownsChild(me.id, (Long) child)) {
                e.children.put((Long) child, new Row(0));
                children.get(child).users.forEach((user, row) -> {
                    if (row.deletedAt == null) e.users.putIfAbsent(user, new Row(0));
                });
            }
        }
        if (e.children.isEmpty()) {
            for (long p : partnersOf(me.id)) {
                if (accounts.get(p).deletedAt == null) e.users.put(p, new Row(0));
            }
        }
        events.put(e.id, e);
        changed(e);
        return ok("event", eventJson(e));
    }

    private Reply updateEvent(Account me, Req q) {
        Event e = events.get(q.id);
        if (e == null || !e.users.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        Map<String, Object> data = map(q.json().get("event"));
        setEventData(e, data);
        if (num(data, "status") != null) e.users.get(me.id).status = num(data, "status").intValue();
        changed(e);
        return ok("event", eventJson(e));
    }

    private Reply deleteEvent(Account me, Req q) {
        Event e = events.get(q.id);
        if (e == null || !e.users.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        e.users.get(me.id).deletedAt = iso(now());
        if (e.deletedAt == null) e.deletedAt = iso(now());
        changed(e);
        return ok();
    }

    private static void setEventData(Event e, Map<String, Object> data) {
        if (data.containsKey("title")) e.title = data.get("title");
        if (data.containsKey("start")) e.start = data.get("start");
        if (data.containsKey("end")) e.end = data.get("end");
        if (data.containsKey("all_day")) e.allDay = data.get("all_day");
        if (str(data, "notes") != null) e.notes = str(data, "notes");
    }

    private void changed(Event e) {
        e.updated = now();
        touch("event", e.users.keySet());
    }

    private Map<String, Object> eventJson(Event e) {
        List<Object> users = new ArrayList<>(), kids = new ArrayList<>();
        e.users.forEach((user, row) -> users.add(obj("user_id", user, "status", row.status, "deleted_at", row.deletedAt)));
        e.children.forEach((child, row) -> kids.add(obj("child_id", child, "deleted_at", row.deletedAt)));
        return obj("id", e.id, "user_id", e.author, "title", e.title, "start", e.start, "end", e.end, "all_day", e.allDay,
                "notes", e.notes, "key_id", e.keyId, "created_at", e.createdAt, "updated_at", iso(e.updated),
                "deleted_at", e.deletedAt, "events_users", users, "children_events", kids);
    }

    // ---- messages ----

    private Reply listMessages(Account me, Req q) {
        long since = Long.parseLong(q.query.getOrDefault("last_req", "0"));
        List<Object> out = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.users.containsKey(me.id) && m.updated / 1000 >= since) out.add(messageJson(m, q));
        }
        return ok("messages", out);
    }

    private Reply createMessage(Account me, Req q) {
        Map<String, Part> in = multipart(q);
        Long partner = number(in.get("partner_id"));
        Map<String, Object> errors = new LinkedHashMap<>();
        if (partner == null || !partnersOf(me.id).contains(partner)) errors.put("partner_id", List.of("is invalid"));
        Message m = new Message();
        m.eventId = number(in.get("message[event_id]"));
        Event event = m.eventId == null ? null : events.get(m.eventId);
        if (m.eventId != null && (event == null || !event.users.containsKey(me.id))) errors.put("event_id", List.of("is invalid"));
        m.childId = number(in.get("message[child_id]"));
        if (m.childId != null && !ownsChild(me.id, m.childId)) errors.put("child_id", List.of("is invalid"));
        Long type = number(in.get("message[message_type]"));
        if (type == null) errors.put("message_type", List.of("can't be blank"));
        if (!errors.isEmpty()) return json(422, obj("status", "error", "errors", errors));
        m.id = nextId++;
        m.author = me.id;
        m.type = type.intValue();
        m.content = in.containsKey("message[content]") ? in.get("message[content]").text() : "";
        m.keyId = number(in.get("message[key_id]"));
        m.file = in.get("message[document]");
        try {
            m.createdAt = iso(LocalDateTime.parse(in.get("message[created_at]").text(),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli());
        } catch (RuntimeException e) {
            m.createdAt = iso(now());
        }
        // both rows start at 1 (on the server); the partner's app adds 2 (received) and 4 (read)
        m.users.put(me.id, new Row(1));
        m.users.put(partner, new Row(1));
        messages.put(m.id, m);
        changed(m);
        return ok("message", messageJson(m, q));
    }

    private Reply updateMessage(Account me, Req q) {
        Message m = messages.get(q.id);
        if (m == null || !m.users.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        Long status = num(q.json(), "status");
        if (status == null) return json(422, obj("status", "error", "errors", obj("status", List.of("can't be blank"))));
        m.users.get(me.id).status = status.intValue();
        changed(m);
        return ok();
    }

    private Reply deleteMessage(Account me, Req q) {
        Message m = messages.get(q.id);
        if (m == null || !m.users.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        m.users.get(me.id).deletedAt = iso(now());
        changed(m);
        return ok();
    }

    private void changed(Message m) {
        m.updated = now();
        touch("message", m.users.keySet());
    }

    private Map<String, Object> messageJson(Message m, Req q) {
        List<Object> users = new ArrayList<>();
        m.users.forEach((user, row) -> users.add(obj("user_id", user, "status", row.status, "deleted_at", row.deletedAt)));
        return obj("id", m.id, "user_id", m.author, "content", m.content, "message_type", m.type, "key_id", m.keyId,
                "event_id", m.eventId, "child_id", m.childId, "created_at", m.createdAt,
                "image_filename", m.file == null ? null : m.file.fileName(),
                "image_url", m.file == null ? null : fileUrl(q, "messages", m.id, m.file),
                "messages_users", users);
    }

    private static String fileUrl(Req q, String kind, long id, Part file) {
        return "https://" + host(q) + "/files/" + kind + "/" + id + "/"
                + URLEncoder.encode(file.fileName(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- shared keys: one copy of each key per user, encrypted for that user ----

    private Reply listKeys(Account me) {
        List<Object> mine = new ArrayList<>(), keysAndUsers = new ArrayList<>();
        keys.forEach((id, copies) -> {
            if (!copies.containsKey(me.id)) return;
            mine.add(obj("key_id", id, "encrypted_key", copies.get(me.id)));
            keysAndUsers.add(obj("id", id, "users", keyUsers(copies)));
        });
        return ok("my_keys", mine, "keys_and_users", keysAndUsers);
    }

    private Reply getKey(Account me, Req q) {
        Map<Long, String> copies = keys.get(q.id);
        if (copies == null || !copies.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        return ok("my_key", obj("key_id", q.id, "encrypted_key", copies.get(me.id)),
                "keys_and_users", obj("id", q.id, "users", keyUsers(copies)));
    }

    private Reply createKey(Account me, Req q) {
        String encrypted = str(map(q.json().get("key")), "encrypted_key");
        if (blank(encrypted)) return json(422, obj("status", "error", "errors", obj("encrypted_key", List.of("can't be blank"))));
        long id = nextId++;
        Map<Long, String> copies = new LinkedHashMap<>();
        copies.put(me.id, encrypted);
        keys.put(id, copies);
        return ok("key_user", obj("key_id", id, "user_id", me.id));
    }

    /** Stores the copy of a key the user holds for one of their partners (POST partner_key, PUT keys/:id). */
    private Reply sharePartnerKey(Account me, Map<String, Object> in, Long keyId) {
        Map<Long, String> copies = keyId == null ? null : keys.get(keyId);
        Long partner = num(in, "partner_id");
        String encrypted = str(in, "encrypted_key");
        if (copies == null || !copies.containsKey(me.id)) return json(404, obj("status", "error", "error", "not_found"));
        if (partner == null || !partnersOf(me.id).contains(partner) || blank(encrypted)) {
            return json(422, obj("status", "error", "errors", obj("partner_id", List.of("is invalid"))));
        }
        boolean replaced = copies.put(partner, encrypted) != null;
        if (replaced) touch("keys_updated", List.of(partner));
        return ok("key_user", obj("key_id", keyId, "user_id", partner));
    }

    private static List<Object> keyUsers(Map<Long, String> copies) {
        List<Object> out = new ArrayList<>();
        for (long user : copies.keySet()) out.add(obj("id", user));
        return out;
    }

    // ---- documents and remote logs ----

    private Reply listDocuments(Req q) {
        List<Object> out = new ArrayList<>();
        categories.forEach((id, name) -> {
            List<Object> docs = new ArrayList<>();
            for (Doc d : documents.values()) {
                if (d.category != id) continue;
                docs.add(obj("id", d.id, "title", d.title, "description", d.description, "document_category_id", d.category,
                        "from", d.from, "to", d.to, "image_filename", d.file.fileName(),
                        "image_url", fileUrl(q, "documents", d.id, d.file)));
            }
            out.add(obj("category", obj("id", id, "name", name), "documents", docs));
        });
        return ok("document_categories", out);
    }

    private Reply storeRemoteLog(Account me, Req q) {
        Map<String, Part> in = multipart(q);
        Part file = in.get("remote_log[log_file]");
        if (file == null) return json(422, obj("status", "error", "errors", obj("log_file", List.of("can't be blank"))));
        long id = nextId++;
        remoteLogs.put(id, obj("user_id", me.id, "content", in.containsKey("remote_log[content]") ? in.get("remote_log[content]").text() : "",
                "filename", in.containsKey("remote_log[filename]") ? in.get("remote_log[filename]").text() : file.fileName(),
                "log", file.text(), "created_at", iso(now())));
        return ok("id", id);
    }

    // ---- helpers ----

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> multipart(Req q) {
        Map<String, Part> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(q.contentType == null ? "" : q.contentType);
        if (!boundary.find()) return parts;
        String body = new String(q.body, StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int head = chunk.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = chunk.substring(0, head);
            Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
            if (!name.find()) continue;
            String content = chunk.substring(head + 4, Math.max(head + 4, chunk.length() - 2));
            parts.put(name.group(1), new Part(fileName.find() ? fileName.group(1) : null,
                    type.find() ? type.group(1).trim() : "application/octet-stream",
                    content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static Long number(Part part) {
        String text = part == null ? "" : part.text().trim();
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    private void setPassword(Account a, String password) {
        a.salt = new byte[16];
        RANDOM.nextBytes(a.salt);
        a.hash = hash(password, a.salt);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String host(Req q) {
        return q.host != null ? q.host : "localhost:" + DEFAULT_PORT;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : List.of();
    }

    static String str(Map<String, Object> m, String key) {
        return m.get(key) instanceof String ? (String) m.get(key) : null;
    }

    static Long num(Map<String, Object> m, String key) {
        return m.get(key) instanceof Long ? (Long) m.get(key) : null;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object... keysAndValues) {
        Map<String, Object> body = obj("status", "success");
        body.putAll(obj(keysAndValues));
        return json(200, body);
    }
}
