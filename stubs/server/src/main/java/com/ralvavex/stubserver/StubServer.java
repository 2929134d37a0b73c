/*
 * Replacement server for the Ralvavex chat app (a stand-in: the app's real server is not available).
 *
 * Written only from the app's own calls (network/WebSocketManager.kt, network/WebSocketService.kt,
 * repository/*.kt, network/MediaAuth.kt, utils/AppUpdateHelper.kt).
 * It does the real work with no canned answers: it stores accounts, public keys, friendships, 1:1 and group
 * messages, groups, settings and files (in memory, or in a data folder when one is given) and relays between
 * connected users. One WebSocket on "/" (text frames, one JSON object each) and a few HTTP endpoints share
 * one host and port.
 *
 * Settings (arguments override the environment):
 *   --port N            PORT              default 8080 (0 = any free port)
 *   --bind ADDR         BIND              default 127.0.0.1
 *   --password P        SERVER_PASSWORD   shared server password (blank = any password is accepted)
 *   --data DIR          DATA_DIR          data folder (absent = memory only, files in a temp folder)
 *   --no-challenge      AUTH_CHALLENGE=0  skip the auth_challenge/auth_response key proof
 *   --version-code N    APK_VERSION_CODE  app version offered by /api/version (0 = none)
 *   --version-name S    APK_VERSION_NAME
 *   --apk FILE          APK_FILE          APK served at the APK path
 *   --apk-path P        APK_PATH          download path of the APK (default /download/app.apk): set it to the
 *                                         path the app's update code names
 *   --update-sender S   UPDATE_SENDER     sender of the update announcement (default "Updates"): set it to the
 *                                         sender name WebSocketService checks
 *
 * In-process use (tests): StubServer s = StubServer.start(0, "127.0.0.1", "pw", null); s.port(); s.stop();
 */
package com.ralvavex.stubserver;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The replacement server. All protocol state is guarded by this object's monitor, so frames are handled one at a
 * time in arrival order; sends are asynchronous and keep per-connection order.
 */
public final class StubServer {

    /** How many messages a history reply carries at most (the newest ones). */
    static final int HISTORY_LIMIT = 1000;
    static final Set<String> PRESENCE_MODES = Set.of("online", "afk", "dnd", "busy", "brb", "invisible");
    static final Set<String> RELAYED = Set.of("call_offer", "call_accept", "call_reject", "call_end", "audio_frame",
        "video_call_offer", "video_call_accept", "video_call_reject", "video_call_end", "video_frame",
        "video_audio_frame");
    static final DateTimeFormatter ISO =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    // ── Settings ─────────────────────────────────────────────────────────────────────────────

    /** Server settings; [fromEnvAndArgs] reads them from the environment and the command line. */
    public static final class Settings {
        public int port = 8080;
        public String bind = "127.0.0.1";
        public String password = "";
        /** Data folder; null keeps the state in memory and the files in a temporary folder. */
        public File dataDir;
        /** When true, register/login are answered with auth_challenge and need a valid auth_response. */
        public boolean challenge = true;
        public int versionCode;
        public String versionName = "";
        public File apkFile;
        /** Download path of the APK that the app's update code names. */
        public String apkPath = "/download/app.apk";
        /** Sender name of the update announcement that WebSocketService.kt turns into an update notice. */
        public String updateSender = "Updates";

        /** Reads PORT, BIND, SERVER_PASSWORD, DATA_DIR, AUTH_CHALLENGE, APK_VERSION_CODE/NAME, APK_FILE, APK_PATH,
         *  UPDATE_SENDER, then the arguments (--port, --bind, --password, --data, --no-challenge, --version-code,
         *  --version-name, --apk, --apk-path, --update-sender). */
        public static Settings fromEnvAndArgs(Map<String, String> env, String[] args) {
            Settings s = new Settings();
            Map<String, String> v = new HashMap<>();
            String[][] envNames = {{"PORT", "port"}, {"BIND", "bind"}, {"SERVER_PASSWORD", "password"},
                {"DATA_DIR", "data"}, {"AUTH_CHALLENGE", "challenge"}, {"APK_VERSION_CODE", "version-code"},
                {"APK_VERSION_NAME", "version-name"}, {"APK_FILE", "apk"}, {"APK_PATH", "apk-path"},
                {"UPDATE_SENDER", "update-sender"}};
            for (String[] e : envNames) if (env.get(e[0]) != null && !env.get(e[0]).isEmpty()) v.put(e[1], env.get(e[0]));
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                if (a.equals("--no-challenge")) v.put("challenge", "0");
                else if (a.startsWith("--") && a.contains("=")) v.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
                else if (a.startsWith("--") && i + 1 < args.length) v.put(a.substring(2), args[++i]);
                else throw new IllegalArgumentException("Unknown argument: " + a);
            }
            if (v.containsKey("port")) s.port = Integer.parseInt(v.get("port"));
            if (v.containsKey("bind")) s.bind = v.get("bind");
            if (v.containsKey("password")) s.password = v.get("password");
            if (v.containsKey("data")) s.dataDir = new File(v.get("data"));
            if (v.containsKey("challenge")) s.challenge = !Set.of("0", "false", "no", "off").contains(v.get("challenge").toLowerCase());
            if (v.containsKey("version-code")) s.versionCode = Integer.parseInt(v.get("version-code"));
            if (v.containsKey("version-name")) s.versionName = v.get("version-name");
            if (v.containsKey("apk")) s.apkFile = new File(v.get("apk"));
            if (v.containsKey("apk-path")) s.apkPath = v.get("apk-path");
            if (v.containsKey("update-sender")) s.updateSender = v.get("update-sender");
            return s;
        }
    }

    // ── Stored state (serialised to DATA_DIR/state.bin) ───────────────────────────────────────

    /** One account. */
    static final class User implements Serializable {
        private static final long serialVersionUID = 1L;
        String name, publicKey, createdAt, displayName = "", avatarShape, settings, presence = "online", lastSeen;
        /** Stable file stem of this user's picture and banner, kept across renames. */
        String mediaId = UUID.randomUUID().toString();
        String picMime, bannerMime;
        boolean discoverable = true, bannerHidden;
        int notifiedVersion;
        Set<String> contacts = new TreeSet<>();
    }

    /** One stored 1:1 message (to set) or group message (groupId set); payload and timestamp are the client's. */
    static final class Msg implements Serializable {
        private static final long serialVersionUID = 1L;
        String id, from, to, groupId, payload, timestamp;
        boolean deleted;
    }

    static final class Group implements Serializable {
        private static final long serialVersionUID = 1L;
        String id, name, createdBy, createdAt;
        List<String> members = new ArrayList<>();
    }

    static final class FileMeta implements Serializable {
        private static final long serialVersionUID = 1L;
        String id, name, mime, uploadedBy, uploadedAt, conversation;
        long size;
    }

    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, Msg> messages = new LinkedHashMap<>();
        Map<String, Group> groups = new LinkedHashMap<>();
        Map<String, FileMeta> files = new LinkedHashMap<>();
        /** Pending friend requests as pair keys "from\nto". */
        Set<String> requests = new LinkedHashSet<>();
        /** Message ids waiting for an offline recipient. */
        Map<String, List<String>> queued = new HashMap<>();
        /** Other events (JSON texts) waiting for an offline user. */
        Map<String, List<String>> outbox = new HashMap<>();
        /** "reader\nsender" → newest timestamp of sender's messages the reader has received / read. */
        Map<String, String> delivered = new HashMap<>();
        Map<String, String> read = new HashMap<>();
    }

    /** One WebSocket connection and its login progress. */
    static final class Conn {
        final Session session;
        boolean authed;
        String user;
        String pendingType, pendingName, pendingKey;
        byte[] nonce;

        Conn(Session session) { this.session = session; }
    }

    // ── Instance ─────────────────────────────────────────────────────────────────────────────

    private final Settings cfg;
    private final File filesDir, mediaDir, stateFile;
    private final boolean tempData;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService saver;
    private final Map<String, Conn> conns = new HashMap<>();
    private final Map<String, List<Conn>> online = new HashMap<>();
    private State st = new State();
    private boolean saveScheduled;
    private Javalin app;

    private StubServer(Settings cfg) throws IOException {
        this.cfg = cfg;
        File root = cfg.dataDir;
        tempData = root == null;
        if (tempData) root = Files.createTempDirectory("ralvavex-stub").toFile();
        filesDir = new File(root, "files");
        mediaDir = new File(root, "media");
        Files.createDirectories(filesDir.toPath());
        Files.createDirectories(mediaDir.toPath());
        stateFile = tempData ? null : new File(root, "state.bin");
        if (stateFile != null && stateFile.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(stateFile.toPath()))) {
                st = (State) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        saver = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-server-save");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts a server with [port] (0 = a free port), [bindAddress], [serverPassword] and [dataDir] (null =
     *  memory only); the other settings take their defaults. */
    public static StubServer start(int port, String bindAddress, String serverPassword, File dataDir) {
        Settings s = new Settings();
        s.port = port;
        s.bind = bindAddress;
        s.password = serverPassword == null ? "" : serverPassword;
        s.dataDir = dataDir;
        return start(s);
    }

    /** Starts a server with [settings] and returns it once it listens. */
    public static StubServer start(Settings settings) {
        try {
            StubServer server = new StubServer(settings);
            server.startHttp();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub server: " + e.getMessage(), e);
        }
    }

    /** The port the server listens on (the real one when 0 was asked for). */
    public int port() { return app.port(); }

    /** Base URL for the app's server setting, e.g. http://127.0.0.1:8080 (WebSocket on the same URL). */
    public String url() { return "http://" + cfg.bind + ":" + port(); }

    /** Stops listening, writes the state to the data folder and removes a temporary data folder. */
    public void stop() {
        app.stop();
        saver.shutdownNow();
        save();
        if (tempData) deleteTree(filesDir.getParentFile());
    }

    /** Command-line start: settings from the environment and the arguments; runs until stopped. */
    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        StubServer server = start(Settings.fromEnvAndArgs(System.getenv(), args));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Ralvavex stub server listening on " + server.url() + " (WebSocket on /)"
            + (server.cfg.dataDir != null ? ", data in " + server.cfg.dataDir : ", data in memory"));
        Thread.currentThread().join();
    }

    private void startHttp() {
        app = Javalin.create(c -> {
            c.showJavalinBanner = false;
            c.startupWatcherEnabled = false;
            c.http.maxRequestSize = 1L << 32;
            c.http.disableCompression();
            c.jetty.modifyWebSocketServletFactory(f -> {
                f.setMaxTextMessageSize(16 * 1024 * 1024);
                f.setMaxFrameSize(16 * 1024 * 1024);
                f.setIdleTimeout(Duration.ofMinutes(10));
            });
        });
        app.ws("/", ws -> {
            ws.onConnect(ctx -> {
                synchronized (this) { conns.put(ctx.sessionId(), new Conn(ctx.session)); }
            });
            ws.onMessage(ctx -> onFrame(ctx, ctx.message()));
            ws.onClose(ctx -> dropConnection(ctx));
            ws.onError(ctx -> dropConnection(ctx));
        });
        app.put("/upload", this::upload);
        app.get("/file/{id}", this::getFile);
        app.put("/profile_pic", ctx -> putMedia(ctx, false));
        app.put("/banner_pic", ctx -> putMedia(ctx, true));
        app.get("/profile_pic/{name}", ctx -> getMedia(ctx, false));
        app.get("/banner_pic/{name}", ctx -> getMedia(ctx, true));
        app.get("/files", this::listFiles);
        app.get("/api/version", this::version);
        app.get(cfg.apkPath, this::apk);
        app.start(cfg.bind, cfg.port);
    }

    // ── WebSocket: connection bookkeeping and dispatch ───────────────────────────────────────

    private void onFrame(WsContext ctx, String text) {
        JSONObject m;
        try {
            m = new JSONObject(text);
        } catch (Exception e) {
            return; // not a JSON object
        }
        synchronized (this) {
            Conn c = conns.get(ctx.sessionId());
            if (c == null) return;
            try {
                handle(c, m);
            } catch (Exception e) {
                System.err.println("stub server: " + m.optString("type") + " failed: " + e);
            }
        }
    }

    /** Forgets a closed connection; on a user's last connection tells the contacts it went offline. */
    private synchronized void dropConnection(WsContext ctx) {
        Conn c = conns.remove(ctx.sessionId());
        if (c == null || c.user == null) return;
        List<Conn> list = online.get(c.user);
        if (list != null) {
            list.remove(c);
            if (!list.isEmpty()) return;
            online.remove(c.user);
        }
        User u = st.users.get(c.user);
        if (u == null || "invisible".equals(u.presence)) return;
        u.lastSeen = now();
        toContacts(u, status(u));
        dirty();
    }

    private void handle(Conn c, JSONObject m) {
        String type = str(m, "type");
        switch (type) {
            case "auth":
                if (cfg.password.isEmpty() || cfg.password.equals(str(m, "password"))) c.authed = true;
                else fail(c, "Wrong server password");
                return;
            case "register":
            case "login":
                beginLogin(c, type, str(m, "name"), str(m, "publicKey"));
                return;
            case "auth_response":
                finishChallenge(c, str(m, "signature"));
                return;
            default:
                break;
        }
        User me = c.user == null ? null : st.users.get(c.user);
        if (me == null) return; // frames before login are ignored
        if (RELAYED.contains(type)) {
            relayCall(c, me, type, m);
            return;
        }
        switch (type) {
            case "search": search(c, me, str(m, "query").trim()); break;
            case "friend_request": friendRequest(me, str(m, "to")); break;
            case "friend_response": friendResponse(me, str(m, "to"), m.optBoolean("accepted", false)); break;
            case "remove_contact":
            case "remove_friend": removeContact(me, str(m, "target")); break;
            case "set_discoverable": me.discoverable = m.optBoolean("discoverable", true); dirty(); break;
            case "private_message": privateMessage(c, me, m); break;
            case "message_delivered": receipt(me, str(m, "messageId"), false); break;
            case "read_receipt": receipt(me, str(m, "messageId"), true); break;
            case "conversation_read": conversationRead(c, me, str(m, "to")); break;
            case "typing": typing(me, str(m, "to")); break;
            case "delete_message": deleteMessage(c, me, str(m, "messageId")); break;
            case "get_public_key": publicKey(c, str(m, "target")); break;
            case "history_request": history(c, me, str(m, "with")); break;
            case "groups_request":
                for (Group g : st.groups.values()) if (g.members.contains(me.name)) send(c, groupCreated(g));
                break;
            case "create_group": createGroup(me, str(m, "name"), m.optJSONArray("members")); break;
            case "group_message": groupMessage(me, m); break;
            case "group_history_request": groupHistory(c, me, str(m, "groupId")); break;
            case "leave_group": leaveGroup(me, str(m, "groupId")); break;
            case "set_presence": setPresence(me, str(m, "presence")); break;
            case "set_avatar_shape": setAvatarShape(me, str(m, "avatarShape")); break;
            case "save_settings": saveSettings(c, me, m.optJSONObject("settings")); break;
            case "check_username": checkUsername(c, str(m, "name")); break;
            case "change_username": changeUsername(me, str(m, "newName")); break;
            case "panic_wipe": panicWipe(c, me); break;
            default: break; // unknown types are ignored
        }
    }

    // ── Login ────────────────────────────────────────────────────────────────────────────────

    /** Checks a register/login and either sends auth_challenge or completes it at once (challenge off). */
    private void beginLogin(Conn c, String type, String name, String key) {
        if (c.user != null) return;
        if (!c.authed && !cfg.password.isEmpty()) { fail(c, "Server password required"); return; }
        if (!validName(name)) { fail(c, "Invalid username"); return; }
        if (key.isBlank()) { fail(c, "Missing public key"); return; }
        User u = st.users.get(name);
        if (type.equals("login") && u == null) { fail(c, "Unknown user: " + name); return; }
        if (type.equals("register") && u != null && !u.publicKey.equals(key)) { fail(c, "Username already taken"); return; }
        if (!cfg.challenge) { completeLogin(c, type, name, key); return; }
        if (parseKey(key) == null) { fail(c, "Invalid public key"); return; }
        c.pendingType = type;
        c.pendingName = name;
        c.pendingKey = key;
        c.nonce = new byte[32];
        random.nextBytes(c.nonce);
        send(c, obj("auth_challenge").p("nonce", Base64.getEncoder().encodeToString(c.nonce)));
    }

    /** Verifies SHA256withRSA over the nonce with the key sent in this connection's register/login. */
    private void finishChallenge(Conn c, String signature) {
        if (c.nonce == null || c.user != null) return;
        boolean ok;
        try {
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(parseKey(c.pendingKey));
            v.update(c.nonce);
            ok = v.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            ok = false;
        }
        c.nonce = null;
        if (!ok) { fail(c, "Authentication failed: key error. You may need to create a new account."); return; }
        completeLogin(c, c.pendingType, c.pendingName, c.pendingKey);
    }

    /** Logs the connection in (creating the account on a first register), then pushes what the app never asks
     *  for: friend requests, queued messages, other queued events, contacts_list, groups, presence. */
    private void completeLogin(Conn c, String type, String name, String key) {
        User u = st.users.get(name);
        if (type.equals("login") && u == null) { fail(c, "Unknown user: " + name); return; }
        if (type.equals("register") && u != null && !u.publicKey.equals(key)) { fail(c, "Username already taken"); return; }
        if (u == null) {
            u = new User();
            u.name = name;
            u.publicKey = key;
            u.createdAt = now();
            st.users.put(name, u);
        }
        boolean rotated = !u.publicKey.equals(key);
        u.publicKey = key;
        c.user = name;
        List<Conn> sessions = online.computeIfAbsent(name, k -> new ArrayList<>());
        boolean first = sessions.isEmpty();
        sessions.add(c);

        if (type.equals("register")) send(c, obj("register_ok").p("name", name));
        J ok = obj("login_ok").p("name", name).p("displayName", u.displayName).p("signupName", name)
            .p("hasPic", u.picMime != null).p("hasBanner", u.bannerMime != null).p("presence", u.presence);
        if (u.settings != null) ok.p("settings", parse(u.settings));
        if (u.avatarShape != null) ok.p("avatarShape", u.avatarShape);
        send(c, ok);
        if (rotated) toContacts(u, obj("public_key_updated").p("name", name).p("publicKey", key));

        for (String r : st.requests) {
            String[] p = r.split("\n");
            if (p[1].equals(name)) send(c, obj("friend_request").p("from", p[0]));
        }
        List<String> queued = st.queued.remove(name);
        if (queued != null) for (String id : queued) {
            Msg msg = st.messages.get(id);
            if (msg != null && !msg.deleted) send(c, privateJson("private_message", msg));
        }
        List<String> outbox = st.outbox.remove(name);
        if (outbox != null) for (String text : outbox) sendText(c, text);
        send(c, contactsList(u));
        for (Group g : st.groups.values()) if (g.members.contains(name)) send(c, groupCreated(g));
        for (String other : u.contacts) {
            User o = st.users.get(other);
            if (o != null) send(c, status(o));
        }
        if (cfg.versionCode > 0 && u.notifiedVersion < cfg.versionCode) {
            u.notifiedVersion = cfg.versionCode;
            String v = cfg.versionName.isBlank() ? "" : " " + cfg.versionName;
            send(c, obj("private_message").p("from", cfg.updateSender).p("to", name)
                .p("payload", "A new version of the app" + v + " is available.\nDownload: " + cfg.apkPath)
                .p("timestamp", now()).p("messageId", UUID.randomUUID().toString()));
        }
        if (first && !"invisible".equals(u.presence)) toContacts(u, status(u));
        dirty();
    }

    /** Sends login_error and closes the connection (the app ignores errors once set up, so closing matters). */
    private void fail(Conn c, String message) {
        send(c, obj("login_error").p("message", message));
        try { c.session.close(1008, message.length() > 100 ? message.substring(0, 100) : message); } catch (Exception ignored) { }
    }

    private JSONObject contactsList(User u) {
        JSONArray names = new JSONArray();
        J keys = new J(), display = new J(), pics = new J(),
            banners = new J(), shapes = new J();
        for (String n : u.contacts) {
            User o = st.users.get(n);
            if (o == null) continue;
            names.put(n);
            keys.p(n, o.publicKey);
            if (!o.displayName.isBlank()) display.p(n, o.displayName);
            pics.p(n, o.picMime != null);
            banners.p(n, o.bannerMime != null && !o.bannerHidden);
            if (o.avatarShape != null) shapes.p(n, o.avatarShape);
        }
        return obj("contacts_list").p("contacts", names).p("publicKeys", keys).p("displayNames", display)
            .p("contactPics", pics).p("contactBanners", banners).p("contactAvatarShapes", shapes);
    }

    /** online_status of [u] as its contacts see it: invisible users look offline. */
    private JSONObject status(User u) {
        J o = obj("online_status").p("name", u.name);
        if (online.containsKey(u.name) && !"invisible".equals(u.presence)) {
            return o.p("online", true).p("presence", u.presence);
        }
        o.p("online", false);
        if (u.lastSeen != null) o.p("lastSeen", u.lastSeen);
        return o;
    }

    // ── Contacts ─────────────────────────────────────────────────────────────────────────────

    /** Exact-name search among discoverable users, never the caller. */
    private void search(Conn c, User me, String query) {
        User t = st.users.get(query);
        boolean found = t != null && t.discoverable && !t.name.equals(me.name);
        send(c, obj("search_result").p("found", found).p("name", found ? t.name : "").p("query", query));
    }

    /** Stores a request (pushed at each login until answered) and forwards it; a crossing request accepts. */
    private void friendRequest(User me, String to) {
        User t = st.users.get(to);
        if (t == null || to.equals(me.name)) return;
        if (me.contacts.contains(to)) {
            toUser(me.name, obj("friend_accepted").p("name", to).p("publicKey", t.publicKey));
            return;
        }
        if (st.requests.contains(pair(to, me.name))) { makeFriends(t, me); return; }
        if (st.requests.add(pair(me.name, to))) toUser(to, obj("friend_request").p("from", me.name));
        dirty();
    }

    /** Answers a pending request from [requester]: friends on accept, friend_declined otherwise. */
    private void friendResponse(User me, String requester, boolean accepted) {
        User r = st.users.get(requester);
        if (r == null || !st.requests.remove(pair(requester, me.name))) return;
        if (accepted) makeFriends(r, me);
        else toUser(requester, obj("friend_declined").p("name", me.name));
        dirty();
    }

    /** Makes [a] and [b] contacts and tells both sides (friend_accepted, presence and profile). */
    private void makeFriends(User a, User b) {
        st.requests.remove(pair(a.name, b.name));
        st.requests.remove(pair(b.name, a.name));
        a.contacts.add(b.name);
        b.contacts.add(a.name);
        for (User[] p : new User[][] {{a, b}, {b, a}}) {
            toUser(p[0].name, obj("friend_accepted").p("name", p[1].name).p("publicKey", p[1].publicKey));
            toUser(p[0].name, status(p[1]));
            if (!p[1].displayName.isBlank() || p[1].avatarShape != null || p[1].picMime != null) {
                toUser(p[0].name, profileUpdated(p[1]));
            }
        }
        dirty();
    }

    /** Drops the friendship (and any request between the two); the other side gets contact_removed_by_peer. */
    private void removeContact(User me, String target) {
        boolean requests = st.requests.remove(pair(me.name, target)) | st.requests.remove(pair(target, me.name));
        User t = st.users.get(target);
        if (!me.contacts.remove(target) && !requests) return;
        if (t != null && t.contacts.remove(me.name)) deliverOrKeep(target, obj("contact_removed_by_peer").p("name", me.name));
        dirty();
    }

    private void publicKey(Conn c, String target) {
        User t = st.users.get(target);
        if (t != null) send(c, obj("public_key_response").p("name", target).p("publicKey", t.publicKey));
    }

    // ── 1:1 messages ─────────────────────────────────────────────────────────────────────────

    /** Stores a message once per messageId, acks it, delivers or queues it, and echoes it to the sender's
     *  other connections. A resent messageId is acked again and not delivered twice. */
    private void privateMessage(Conn c, User me, JSONObject m) {
        String id = str(m, "messageId"), to = str(m, "to");
        if (id.isBlank() || to.isBlank()) return;
        Msg old = st.messages.get(id);
        if (old != null) {
            if (me.name.equals(old.from)) send(c, obj("message_sent").p("messageId", id));
            return;
        }
        if (!st.users.containsKey(to) || !me.contacts.contains(to)) {
            send(c, obj("error").p("message", "Not a contact: " + to).p("messageId", id));
            return;
        }
        Msg msg = new Msg();
        msg.id = id;
        msg.from = me.name;
        msg.to = to;
        msg.payload = str(m, "payload");
        msg.timestamp = str(m, "timestamp").isBlank() ? now() : str(m, "timestamp");
        st.messages.put(id, msg);
        send(c, obj("message_sent").p("messageId", id).p("to", to));
        if (online.containsKey(to)) toUser(to, privateJson("private_message", msg));
        else st.queued.computeIfAbsent(to, k -> new ArrayList<>()).add(id);
        toOthers(me.name, c, privateJson("message_echo", msg));
        dirty();
    }

    private static JSONObject privateJson(String type, Msg msg) {
        return obj(type).p("from", msg.from).p("to", msg.to).p("payload", msg.payload)
            .p("timestamp", msg.timestamp).p("messageId", msg.id);
    }

    /** Forwards message_delivered / read_receipt of a 1:1 message to its sender and records the cut-off that
     *  history_response reports as peerLastDeliveredTs / peerLastReadTs. */
    private void receipt(User me, String id, boolean read) {
        Msg msg = st.messages.get(id);
        if (msg == null || msg.groupId != null || !me.name.equals(msg.to)) return;
        bump(st.delivered, pair(me.name, msg.from), msg.timestamp);
        if (read) bump(st.read, pair(me.name, msg.from), msg.timestamp);
        toUser(msg.from, obj(read ? "read_receipt" : "message_delivered").p("messageId", id).p("from", me.name));
        dirty();
    }

    /** "I read the chat with [with]" is echoed as {with} to the reader's other connections only. */
    private void conversationRead(Conn c, User me, String with) {
        if (!with.isBlank()) toOthers(me.name, c, obj("conversation_read").p("with", with));
    }

    /** typing → private_typing {from} to the contact, or to the other members of a group with from = the group's id,
     *  since the app keys each chat, and the typing it shows there, by that id. */
    private void typing(User me, String to) {
        Group g = st.groups.get(to);
        if (g != null) {
            if (!g.members.contains(me.name)) return;
            for (String n : g.members) {
                if (!n.equals(me.name)) toUser(n, obj("private_typing").p("from", to).p("to", n).p("groupId", to));
            }
        } else if (me.contacts.contains(to)) {
            toUser(to, obj("private_typing").p("from", me.name).p("to", to));
        }
    }

    /** Marks the sender's own message deleted (history leaves it out) and sends message_deleted to the peer or
     *  the group's members (kept for them while offline) and to the sender's other connections. */
    private void deleteMessage(Conn c, User me, String id) {
        Msg msg = st.messages.get(id);
        if (msg == null || !me.name.equals(msg.from) || msg.deleted) return;
        msg.deleted = true;
        J ev = obj("message_deleted").p("messageId", id).p("from", me.name);
        if (msg.groupId != null) {
            ev.p("groupId", msg.groupId);
            Group g = st.groups.get(msg.groupId);
            if (g != null) for (String n : g.members) if (!n.equals(me.name)) deliverOrKeep(n, ev);
        } else {
            List<String> q = st.queued.get(msg.to);
            if (q == null || !q.remove(id)) deliverOrKeep(msg.to, ev);
        }
        toOthers(me.name, c, ev);
        dirty();
    }

    /** history_request {with} → the undeleted conversation, oldest first, with the peer's receipt cut-offs. */
    private void history(Conn c, User me, String with) {
        if (with.isBlank()) return;
        JSONArray list = messageList(x -> x.groupId == null
            && (me.name.equals(x.from) && with.equals(x.to) || with.equals(x.from) && me.name.equals(x.to)));
        send(c, obj("history_response").p("with", with).p("messages", list)
            .p("peerLastDeliveredTs", st.delivered.getOrDefault(pair(with, me.name), ""))
            .p("peerLastReadTs", st.read.getOrDefault(pair(with, me.name), "")));
    }

    private JSONArray messageList(Predicate<Msg> filter) {
        List<Msg> hits = new ArrayList<>();
        for (Msg x : st.messages.values()) if (!x.deleted && filter.test(x)) hits.add(x);
        hits.sort(Comparator.comparing(x -> x.timestamp));
        JSONArray out = new JSONArray();
        for (Msg x : hits.subList(Math.max(0, hits.size() - HISTORY_LIMIT), hits.size())) {
            J o = new J().p("messageId", x.id).p("from", x.from).p("payload", x.payload)
                .p("timestamp", x.timestamp);
            out.put(x.groupId == null ? o.p("to", x.to) : o.p("groupId", x.groupId));
        }
        return out;
    }

    // ── Groups ───────────────────────────────────────────────────────────────────────────────

    /** Creates a group of the creator and the named existing users; group_created goes to every member. */
    private void createGroup(User me, String name, JSONArray members) {
        Group g = new Group();
        g.id = "grp-" + UUID.randomUUID();
        g.name = name.isBlank() ? "Group" : name.trim();
        g.createdBy = me.name;
        g.createdAt = now();
        g.members.add(me.name);
        for (int i = 0; members != null && i < members.length(); i++) {
            String n = members.isNull(i) ? "" : members.optString(i);
            if (st.users.containsKey(n) && !g.members.contains(n)) g.members.add(n);
        }
        st.groups.put(g.id, g);
        for (String n : g.members) toUser(n, groupCreated(g));
        dirty();
    }

    private static JSONObject groupCreated(Group g) {
        return obj("group_created").p("groupId", g.id).p("name", g.name).p("createdBy", g.createdBy)
            .p("timestamp", g.createdAt).p("members", new JSONArray(g.members));
    }

    /** Stores a member's group message (from = sender, once per messageId) and fans it out to the others. */
    private void groupMessage(User me, JSONObject m) {
        Group g = st.groups.get(str(m, "groupId"));
        String id = str(m, "messageId");
        if (g == null || !g.members.contains(me.name) || id.isBlank() || st.messages.containsKey(id)) return;
        postGroupMessage(g, me.name, id, str(m, "payload"), str(m, "timestamp").isBlank() ? now() : str(m, "timestamp"));
    }

    private void postGroupMessage(Group g, String from, String id, String payload, String timestamp) {
        Msg msg = new Msg();
        msg.id = id;
        msg.from = from;
        msg.groupId = g.id;
        msg.payload = payload;
        msg.timestamp = timestamp;
        st.messages.put(id, msg);
        J ev = obj("group_message").p("groupId", g.id).p("from", from).p("payload", payload)
            .p("timestamp", timestamp).p("messageId", id);
        for (String n : g.members) if (!n.equals(from)) toUser(n, ev);
        dirty();
    }

    private void groupHistory(Conn c, User me, String groupId) {
        Group g = st.groups.get(groupId);
        if (g == null || !g.members.contains(me.name)) return;
        send(c, obj("group_history_response").p("groupId", groupId).p("messages", messageList(x -> groupId.equals(x.groupId))));
    }

    /** Removes the member; the rest get group_updated and a {"_sys":"<name> left"} message. */
    private void leaveGroup(User me, String groupId) {
        Group g = st.groups.get(groupId);
        if (g == null || !g.members.remove(me.name)) return;
        if (g.members.isEmpty()) {
            st.groups.remove(groupId);
        } else {
            J upd = obj("group_updated").p("groupId", groupId).p("members", new JSONArray(g.members));
            for (String n : g.members) toUser(n, upd);
            postGroupMessage(g, me.name, UUID.randomUUID().toString(),
                new J().p("_sys", me.name + " left").toString(), now());
        }
        dirty();
    }

    // ── Presence, profile, settings ──────────────────────────────────────────────────────────

    private static String normalizePresence(String raw) {
        String s = raw.trim().toLowerCase();
        if (s.equals("away")) s = "afk";
        if (s.equals("do_not_disturb") || s.equals("do not disturb")) s = "dnd";
        return PRESENCE_MODES.contains(s) ? s : null;
    }

    /** Stores the mode, answers presence_ok (all own connections) and tells the contacts; invisible = offline. */
    private void setPresence(User me, String raw) {
        String mode = normalizePresence(raw);
        if (mode == null) return;
        boolean wasInvisible = "invisible".equals(me.presence);
        me.presence = mode;
        toUser(me.name, obj("presence_ok").p("presence", mode));
        if (mode.equals("invisible")) {
            if (!wasInvisible) {
                me.lastSeen = now();
                toContacts(me, status(me));
            }
        } else {
            toContacts(me, status(me));
        }
        dirty();
    }

    private void setAvatarShape(User me, String shape) {
        if (shape.isBlank()) return;
        me.avatarShape = shape;
        toContacts(me, profileUpdated(me));
        toUser(me.name, profileUpdated(me));
        dirty();
    }

    private static JSONObject profileUpdated(User u) {
        J o = obj("profile_updated").p("name", u.name);
        if (!u.displayName.isBlank()) o.p("displayName", u.displayName);
        if (u.avatarShape != null) o.p("avatarShape", u.avatarShape);
        return o;
    }

    /** Keeps the settings object verbatim (returned in login_ok.settings) and applies the keys the server uses:
     *  discoverable, myDisplayName (the displayName), avatarShape, bannerHiddenFromContacts. */
    private void saveSettings(Conn c, User me, JSONObject s) {
        if (s == null) return;
        me.settings = s.toString();
        if (s.has("discoverable") && !s.isNull("discoverable")) me.discoverable = s.optBoolean("discoverable", true);
        if (s.has("bannerHiddenFromContacts") && !s.isNull("bannerHiddenFromContacts")) {
            me.bannerHidden = s.optBoolean("bannerHiddenFromContacts", false);
        }
        boolean changed = false;
        if (s.has("myDisplayName") && !s.isNull("myDisplayName")) {
            String dn = s.optString("myDisplayName").trim();
            if (!dn.equals(me.displayName)) { me.displayName = dn; changed = true; }
        }
        String shape = str(s, "avatarShape").trim();
        if (!shape.isBlank() && !shape.equals(me.avatarShape)) { me.avatarShape = shape; changed = true; }
        if (changed) {
            toContacts(me, profileUpdated(me));
            toOthers(me.name, c, profileUpdated(me));
        }
        dirty();
    }

    private void checkUsername(Conn c, String name) {
        send(c, obj("username_check_result").p("name", name).p("available", validName(name) && !st.users.containsKey(name)));
    }

    /** Renames the account everywhere; username_change_ok to the user's connections, contact_renamed to contacts
     *  (kept for offline ones) and group_updated to the members of its groups. */
    private void changeUsername(User me, String newName) {
        if (!validName(newName) || st.users.containsKey(newName)) {
            toUser(me.name, obj("username_change_error").p("newName", newName)
                .p("message", validName(newName) ? "Username already taken" : "Invalid username"));
            return;
        }
        String old = me.name;
        st.users.remove(old);
        me.name = newName;
        st.users.put(newName, me);
        for (User o : st.users.values()) if (o.contacts.remove(old)) o.contacts.add(newName);
        Set<String> reqs = new LinkedHashSet<>();
        for (String r : st.requests) {
            String[] p = r.split("\n");
            reqs.add(pair(p[0].equals(old) ? newName : p[0], p[1].equals(old) ? newName : p[1]));
        }
        st.requests = reqs;
        for (Msg x : st.messages.values()) {
            if (old.equals(x.from)) x.from = newName;
            if (old.equals(x.to)) x.to = newName;
        }
        for (FileMeta f : st.files.values()) {
            if (old.equals(f.uploadedBy)) f.uploadedBy = newName;
            if (old.equals(f.conversation)) f.conversation = newName;
        }
        for (Map<String, List<String>> q : List.of(st.queued, st.outbox)) if (q.containsKey(old)) q.put(newName, q.remove(old));
        for (Map<String, String> cut : List.of(st.delivered, st.read)) {
            Map<String, String> copy = new HashMap<>();
            for (Map.Entry<String, String> e : cut.entrySet()) {
                String[] p = e.getKey().split("\n");
                copy.put(pair(p[0].equals(old) ? newName : p[0], p[1].equals(old) ? newName : p[1]), e.getValue());
            }
            cut.clear();
            cut.putAll(copy);
        }
        List<Conn> sessions = online.remove(old);
        if (sessions != null) {
            online.put(newName, sessions);
            for (Conn s : sessions) s.user = newName;
        }
        toUser(newName, obj("username_change_ok").p("newName", newName).p("oldName", old));
        for (String n : me.contacts) deliverOrKeep(n, obj("contact_renamed").p("oldName", old).p("newName", newName));
        for (Group g : st.groups.values()) {
            if (old.equals(g.createdBy)) g.createdBy = newName;
            int i = g.members.indexOf(old);
            if (i < 0) continue;
            g.members.set(i, newName);
            J upd = obj("group_updated").p("groupId", g.id).p("members", new JSONArray(g.members));
            for (String n : g.members) toUser(n, upd);
        }
        dirty();
    }

    /** Deletes the account with its keys, messages, files, pictures, requests and friendships; wipe_complete to
     *  the sender, account_wiped to its other connections, contact_removed_by_peer to its contacts. */
    private void panicWipe(Conn c, User me) {
        String name = me.name;
        for (String n : me.contacts) {
            User o = st.users.get(n);
            if (o != null) o.contacts.remove(name);
            deliverOrKeep(n, obj("contact_removed_by_peer").p("name", name));
        }
        st.requests.removeIf(r -> List.of(r.split("\n")).contains(name));
        st.messages.values().removeIf(x -> name.equals(x.from) || name.equals(x.to));
        st.files.values().removeIf(f -> {
            if (!name.equals(f.uploadedBy)) return false;
            new File(filesDir, f.id).delete();
            return true;
        });
        new File(mediaDir, me.mediaId + ".pic").delete();
        new File(mediaDir, me.mediaId + ".banner").delete();
        for (Group g : new ArrayList<>(st.groups.values())) {
            if (!g.members.remove(name)) continue;
            if (g.members.isEmpty()) {
                st.groups.remove(g.id);
                continue;
            }
            J upd = obj("group_updated").p("groupId", g.id).p("members", new JSONArray(g.members));
            for (String n : g.members) toUser(n, upd);
        }
        st.queued.remove(name);
        st.outbox.remove(name);
        st.delivered.keySet().removeIf(k -> List.of(k.split("\n")).contains(name));
        st.read.keySet().removeIf(k -> List.of(k.split("\n")).contains(name));
        st.users.remove(name);
        List<Conn> sessions = online.remove(name);
        if (sessions != null) for (Conn s : sessions) {
            send(s, obj(s == c ? "wipe_complete" : "account_wiped"));
            s.user = null;
            try { s.session.close(1000, "Account wiped"); } catch (Exception ignored) { }
        }
        dirty();
    }

    // ── Calls ────────────────────────────────────────────────────────────────────────────────

    /** Relays call signalling and media to `to` with from = sender; nothing is stored. An offer to an offline
     *  user or a non-contact is answered with call_reject / video_call_reject from the callee's name. */
    private void relayCall(Conn c, User me, String type, JSONObject m) {
        String to = str(m, "to");
        if (online.containsKey(to) && me.contacts.contains(to)) {
            set(m, "from", me.name);
            toUser(to, m);
        } else if (type.equals("call_offer") || type.equals("video_call_offer")) {
            send(c, obj(type.startsWith("video") ? "video_call_reject" : "call_reject").p("from", to).p("to", me.name));
        }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────

    /** The user named by x-username when it exists and x-password is the server password (when one is set);
     *  otherwise answers 401 and returns null. [passwordOptional] accepts a request without x-password. */
    private String httpUser(Context ctx, boolean passwordOptional) {
        String user = ctx.header("x-username"), pass = ctx.header("x-password");
        boolean passOk = cfg.password.isEmpty() || cfg.password.equals(pass) || passwordOptional && pass == null;
        synchronized (this) {
            if (user != null && st.users.containsKey(user) && passOk) return user;
        }
        ctx.status(401).result("unauthorized");
        return null;
    }

    /** PUT /upload: raw body stored under a new fileId; a group conversation also gets a group_message with
     *  {"_att":{fileId,name,mime,size}} from the uploader. Answers {"fileId"}. */
    private void upload(Context ctx) throws IOException {
        String user = httpUser(ctx, false);
        if (user == null) return;
        String conv = ctx.header("x-conversation-with") == null ? "" : ctx.header("x-conversation-with");
        String name = decode(ctx.header("x-filename"));
        String id = UUID.randomUUID().toString().replace("-", "");
        File f = new File(filesDir, id);
        try (InputStream in = ctx.req().getInputStream()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FileMeta meta = new FileMeta();
        meta.id = id;
        meta.name = name.isBlank() ? "file" : name;
        meta.mime = mime(ctx);
        meta.size = f.length();
        meta.uploadedBy = user;
        meta.uploadedAt = now();
        meta.conversation = conv;
        synchronized (this) {
            st.files.put(id, meta);
            Group g = st.groups.get(conv);
            if (g != null && g.members.contains(user)) {
                J att = new J().p("fileId", id).p("name", meta.name).p("mime", meta.mime)
                    .p("size", meta.size);
                postGroupMessage(g, user, UUID.randomUUID().toString(), new J().p("_att", att).toString(), meta.uploadedAt);
            }
            dirty();
        }
        ctx.contentType("application/json").result(new J().p("fileId", id).toString());
    }

    /** GET /file/{id}: the bytes with their Content-Type; a Range request gets 206. */
    private void getFile(Context ctx) throws IOException {
        FileMeta meta;
        synchronized (this) { meta = st.files.get(ctx.pathParam("id")); }
        if (meta == null) { ctx.status(404).result("not found"); return; }
        serve(ctx, new File(filesDir, meta.id), meta.mime);
    }

    /** PUT /profile_pic or /banner_pic: stores the picture; contacts get profile_updated / banner_updated. */
    private void putMedia(Context ctx, boolean banner) throws IOException {
        String user = httpUser(ctx, false);
        if (user == null) return;
        String mediaId;
        synchronized (this) { mediaId = st.users.get(user).mediaId; }
        File tmp = new File(mediaDir, mediaId + ".upload");
        try (InputStream in = ctx.req().getInputStream()) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        synchronized (this) {
            User u = st.users.get(user);
            if (u == null || !u.mediaId.equals(mediaId)) { tmp.delete(); ctx.status(404); return; }
            Files.move(tmp.toPath(), new File(mediaDir, mediaId + (banner ? ".banner" : ".pic")).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            if (banner) {
                u.bannerMime = mime(ctx);
                if (!u.bannerHidden) toContacts(u, obj("banner_updated").p("name", user));
            } else {
                u.picMime = mime(ctx);
                toContacts(u, profileUpdated(u));
            }
            dirty();
        }
        ctx.contentType("application/json").result("{\"ok\":true}");
    }

    /** GET /profile_pic/{name} or /banner_pic/{name}: the picture, or 404 when the user has none. */
    private void getMedia(Context ctx, boolean banner) throws IOException {
        String uri = ctx.req().getRequestURI();
        String name = decode(uri.substring(uri.lastIndexOf('/') + 1));
        String mime = null, mediaId = null;
        synchronized (this) {
            User u = st.users.get(name);
            if (u != null) {
                mime = banner ? u.bannerMime : u.picMime;
                mediaId = u.mediaId;
            }
        }
        if (mime == null) { ctx.status(404).result("not found"); return; }
        serve(ctx, new File(mediaDir, mediaId + (banner ? ".banner" : ".pic")), mime);
    }

    /** GET /files?with=<user or groupId> (x-username): files shared between the two users, or in the group. */
    private void listFiles(Context ctx) {
        String user = httpUser(ctx, true);
        if (user == null) return;
        String with = ctx.queryParam("with") == null ? "" : ctx.queryParam("with");
        List<FileMeta> hits = new ArrayList<>();
        synchronized (this) {
            Group g = st.groups.get(with);
            if (g != null && !g.members.contains(user)) { ctx.status(403).result("not a member"); return; }
            for (FileMeta f : st.files.values()) {
                boolean match = g != null ? with.equals(f.conversation)
                    : user.equals(f.uploadedBy) && with.equals(f.conversation) || with.equals(f.uploadedBy) && user.equals(f.conversation);
                if (match) hits.add(f);
            }
        }
        JSONArray out = new JSONArray();
        for (int i = hits.size() - 1; i >= 0; i--) {
            FileMeta f = hits.get(i);
            out.put(new J().p("fileId", f.id).p("fileName", f.name).p("mimeType", f.mime)
                .p("size", f.size).p("uploadedBy", f.uploadedBy).p("uploadedAt", f.uploadedAt));
        }
        ctx.contentType("application/json").result(out.toString());
    }

    /** GET /api/version: {versionCode, versionName, apkUrl, apkMtime} from the settings (versionCode 0 = none). */
    private void version(Context ctx) {
        long mtime = cfg.apkFile != null && cfg.apkFile.isFile() ? cfg.apkFile.lastModified() : 0L;
        ctx.contentType("application/json").result(new J().p("versionCode", cfg.versionCode)
            .p("versionName", cfg.versionName).p("apkUrl", cfg.apkPath).p("apkMtime", mtime).toString());
    }

    private void apk(Context ctx) throws IOException {
        if (cfg.apkFile == null || !cfg.apkFile.isFile()) { ctx.status(404).result("no apk"); return; }
        ctx.header("Content-Disposition", "attachment; filename=\"" + cfg.apkPath.substring(cfg.apkPath.lastIndexOf('/') + 1) + "\"");
        serve(ctx, cfg.apkFile, "application/vnd.android.package-archive");
    }

    /** Writes [f] with [mime]; a single "Range: bytes=a-b", "a-" or "-n" gets 206 with Content-Range, an
     *  unsatisfiable one 416. */
    private static void serve(Context ctx, File f, String mime) throws IOException {
        if (!f.isFile()) { ctx.status(404).result("not found"); return; }
        long len = f.length(), start = 0, end = len - 1;
        boolean partial = false;
        String range = ctx.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, len - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    String e = spec.substring(dash + 1);
                    if (!e.isEmpty()) end = Math.min(Long.parseLong(e), len - 1);
                }
                partial = dash >= 0;
            } catch (NumberFormatException ignored) {
                partial = false;
            }
            if (partial && (start >= len || start > end)) {
                ctx.status(416).header("Content-Range", "bytes */" + len);
                return;
            }
        }
        if (!partial) { start = 0; end = len - 1; }
        ctx.status(partial ? 206 : 200).contentType(mime).header("Accept-Ranges", "bytes");
        if (partial) ctx.header("Content-Range", "bytes " + start + "-" + end + "/" + len);
        ctx.res().setContentLengthLong(end - start + 1);
        if (ctx.method().name().equals("HEAD")) return;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            OutputStream out = ctx.res().getOutputStream();
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            long left = end - start + 1;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
            out.flush();
        }
    }

    private static String mime(Context ctx) {
        String m = ctx.header("x-mime-type");
        if (m == null || m.isBlank()) m = ctx.header("Content-Type");
        return m == null || m.isBlank() ? "application/octet-stream" : m.split(";")[0].trim();
    }

    // ── Sending ──────────────────────────────────────────────────────────────────────────────

    private static void send(Conn c, JSONObject o) { sendText(c, o.toString()); }

    private static void sendText(Conn c, String text) {
        try {
            if (c.session.isOpen()) c.session.getRemote().sendString(text, WriteCallback.NOOP);
        } catch (Exception ignored) {
            // a closing connection drops the frame
        }
    }

    /** Sends to every connection of [user]. */
    private void toUser(String user, JSONObject o) {
        List<Conn> list = online.get(user);
        if (list == null) return;
        String text = o.toString();
        for (Conn c : list) sendText(c, text);
    }

    /** Sends to [user]'s connections except [except]. */
    private void toOthers(String user, Conn except, JSONObject o) {
        List<Conn> list = online.get(user);
        if (list != null) for (Conn c : list) if (c != except) send(c, o);
    }

    /** Sends to every connected contact of [u]. */
    private void toContacts(User u, JSONObject o) {
        for (String n : u.contacts) toUser(n, o);
    }

    /** Sends now, or keeps the event for the user's next login. */
    private void deliverOrKeep(String user, JSONObject o) {
        if (online.containsKey(user)) toUser(user, o);
        else if (st.users.containsKey(user)) st.outbox.computeIfAbsent(user, k -> new ArrayList<>()).add(o.toString());
    }

    // ── Persistence ──────────────────────────────────────────────────────────────────────────

    /** Schedules a write of the state to the data folder (no-op when the state lives in memory only). */
    private void dirty() {
        if (stateFile == null || saveScheduled) return;
        saveScheduled = true;
        try {
            saver.schedule(this::save, 200, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            saveScheduled = false;
        }
    }

    private synchronized void save() {
        saveScheduled = false;
        if (stateFile == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(st); }
            File tmp = new File(stateFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), bytes.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("stub server: cannot save state: " + e);
        }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // ── Small helpers ────────────────────────────────────────────────────────────────────────

    static String now() { return ISO.format(Instant.now()); }

    static J obj(String type) { return new J().p("type", type); }

    /** A JSONObject with a fluent [p] that throws no checked exception: the code must compile against both
     *  Maven's org.json (unchecked JSONException) and Android's (checked), which the app's tests provide. */
    static final class J extends JSONObject {
        J p(String key, Object value) {
            set(this, key, value);
            return this;
        }
    }

    static void set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad JSON value for " + key, e);
        }
    }

    /** Parses a JSON object text; null when it is not one. */
    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** The string value of [key], "" when absent or JSON null (org.json and Android's differ on null). */
    static String str(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optString(key, "") : "";
    }

    static String pair(String a, String b) { return a + "\n" + b; }

    /** Keeps the larger (later) of the stored and the given timestamp; they compare as strings like in the app. */
    static void bump(Map<String, String> cut, String key, String ts) {
        String old = cut.get(key);
        if (ts != null && (old == null || ts.compareTo(old) > 0)) cut.put(key, ts);
    }

    /** A username: 1-64 printable ASCII characters (the app sends it raw in the x-username header, and OkHttp
     *  rejects other header characters), no surrounding spaces, no slashes, not the update sender. */
    boolean validName(String n) {
        if (n == null || n.isBlank() || n.length() > 64 || !n.equals(n.strip()) || n.equalsIgnoreCase(cfg.updateSender)) return false;
        for (char ch : n.toCharArray()) if (ch < 0x20 || ch > 0x7e || ch == '/' || ch == '\\') return false;
        return true;
    }

    static PublicKey parseKey(String b64) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(b64)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Percent-decodes a header or path value ('+' as space, as URL encoders write it). */
    static String decode(String s) {
        if (s == null) return "";
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
