// A stand-in for the IM+ gateway server. This is NOT the real server: it plays the IM networks
// (ICQ, AIM, MSN, Yahoo, Jabber, Google Talk, MySpace, Facebook, Twitter, VKontakte, Yandex, SMS)
// itself, with accounts, rosters, messages and a Twitter timeline that it keeps in memory, so the
// client can be run and tested on loopback. Billing (SMS) and licence (registration key)
// requests are always refused.
//
// Run:   java stubs/Gateway.java [--port N] [--http-port N] [--redirect-port N]
//                                [--version V --update-url U] [--data DIR]
// Stdin: "send LINE" pushes LINE to every live session, "quit" exits.
// Log:   "<< [sid] line" for every line received, ">> [sid] line" for every line sent,
//        "HTTP METHOD /path" for every HTTP request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Gateway {

    static final String HOST = "127.0.0.1";
    static final String NETWORKS = "IAMYJGPFTVXS";
    static final String[] NETWORK_NAMES = {"ICQ", "AIM", "MSN", "Yahoo", "Jabber", "Google Talk",
            "MySpace", "Facebook", "Twitter", "VKontakte", "Yandex", "SMS"};
    static final List<String> STATUSES = List.of("ONL", "AWY", "DND", "N/A", "INV", "OFL");
    static final List<String> TIMELINES = List.of("Home", "DirectMessages", "Favorites");
    static final Set<String> SESSION_COMMANDS = Set.of("Mode", "OAuth", "AvatarOpt", "Login",
            "Logout", "St", "Add", "Rem", "AResp", "Msg", "TwRefresh", "TwFav");
    static final Pattern DIRECT = Pattern.compile("d (\\S+) (.*)", Pattern.DOTALL);
    static final String BOUNDARY = "AVATARBOUNDARY";
    static final SecureRandom RANDOM = new SecureRandom();
    /** Guards all the state below; every request is handled while holding it. */
    static final Object LOCK = new Object();

    static int port = 30000, httpPort = 80, redirectPort = -1;
    static String version, updateUrl;
    static Path data;
    static PrintStream log;

    static final Set<String> installs = new HashSet<>();
    static final Set<String> redirected = new HashSet<>();
    static final Map<String, Session> sessions = new LinkedHashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, List<String>> waiting = new HashMap<>();
    static final List<Item> timeline = new ArrayList<>();
    static final Set<Conn> dirty = new LinkedHashSet<>();
    static long lastId;

    /** One protocol line: a command and its parameters. */
    record Line(String cmd, Map<String, String> params) {
        String get(String name) { return params.get(name); }
        String get(String name, String dflt) { return params.getOrDefault(name, dflt); }
        boolean is(String name) { return "true".equals(params.get(name)); }
    }

    /** A roster entry; an empty group is the default group. */
    record Entry(String nick, String group) {}

    /** A tweet, or a direct message when {@code to} is set. */
    record Item(long id, String author, String text, long time, String to) {}

    /** An account of one network, keyed by (network, login). */
    static final class Account {
        final char tr;
        final String login, password;
        final Map<String, Entry> roster = new LinkedHashMap<>();
        final Set<Long> favorites = new HashSet<>();
        final Set<String> sent = new HashSet<>();
        String status = "OFL", psm = "", token, secret;
        Session owner;

        Account(char tr, String login, String password) {
            this.tr = tr;
            this.login = login;
            this.password = password;
        }

        /** The status others see. */
        String shown() { return owner == null || status.equals("INV") ? "OFL" : status; }
    }

    /** A client session: bound to one socket, or polled over HTTP when conn is null. */
    static final class Session {
        final String sid, inst;
        final Conn conn;
        final List<String> queue = new ArrayList<>();
        final Map<Character, Account> accounts = new TreeMap<>();
        boolean avatars, oauth, offered;
        String tcp, poll;

        Session(String sid, String inst, Conn conn) {
            this.sid = sid;
            this.inst = inst;
            this.conn = conn;
        }

        void send(String line) {
            log(">>", sid, line);
            if (conn == null) {
                queue.add(line);
            } else {
                conn.pending.add(line);
                dirty.add(conn);
            }
        }
    }

    /** A socket connection, or one HTTP request (socket null). */
    static final class Conn {
        final Socket socket;
        final DataOutputStream out;
        final boolean main;
        final List<String> pending = new ArrayList<>();
        Session session;
        boolean started, refused;

        Conn(Socket socket, boolean main) throws IOException {
            this.socket = socket;
            this.main = main;
            out = socket == null ? null : new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
    }

    // ---------------------------------------------------------------- start-up

    public static void main(String[] args) throws Exception {
        log = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        data = home();
        for (int i = 0; i < args.length; i += 2) {
            String v = i + 1 < args.length ? args[i + 1] : usage();
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--http-port" -> httpPort = Integer.parseInt(v);
                case "--redirect-port" -> redirectPort = Integer.parseInt(v);
                case "--version" -> version = v;
                case "--update-url" -> updateUrl = v;
                case "--data" -> data = Path.of(v);
                default -> usage();
            }
        }
        data = data.toAbsolutePath().normalize();
        for (String[] f : records("twitter-seed.txt", 2)) {
            Matcher m = DIRECT.matcher(f[1]);
            boolean dm = m.matches();
            timeline.add(new Item(++lastId, f[0], dm ? m.group(2) : f[1], System.currentTimeMillis(), dm ? m.group(1) : null));
        }
        listen(port, true);
        if (redirectPort > 0) listen(redirectPort, false);
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", guard(Gateway::notFound));
        http.createContext("/gate", guard(Gateway::gate));
        http.createContext("/gate/get_avatar", guard(Gateway::avatars));
        http.createContext("/ws/", guard(Gateway::files));
        http.createContext("/oauth", guard(Gateway::oauth));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log.println("READY");
        Thread console = new Thread(Gateway::console, "console");
        console.setDaemon(true);
        console.start();
    }

    static String usage() {
        System.err.println("usage: java stubs/Gateway.java [--port N] [--http-port N] [--redirect-port N]"
                + " [--version V --update-url U] [--data DIR]");
        System.exit(2);
        return null;
    }

    /** The folder that holds Gateway.java (or the class files). */
    static Path home() {
        try {
            Path p = Path.of(Gateway.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return p.toString().endsWith(".java") ? p.getParent() : p;
        } catch (Exception e) {
            return Path.of("stubs");
        }
    }

    /** Reads "send LINE" and "quit" from stdin; EOF just ends this thread. */
    static void console() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
            for (String s; (s = in.readLine()) != null; ) {
                s = s.strip();
                if (s.equals("quit")) System.exit(0);
                if (!s.startsWith("send ")) continue;
                synchronized (LOCK) {
                    for (Session session : sessions.values()) session.send(s.substring(5).strip());
                    flush();
                }
            }
        } catch (IOException ignored) {
        }
    }

    static void listen(int port, boolean main) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, port));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, main), "socket-" + socket.getPort()).start();
                } catch (IOException e) {
                    System.err.println("accept: " + e);
                }
            }
        }, "listen-" + port).start();
    }

    /** Reads frames (0xFE, then writeUTF text) from one socket until it closes. */
    static void serve(Socket socket, boolean main) {
        Conn c = null;
        try (socket) {
            c = new Conn(socket, main);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                for (int b = in.read(); b != 0xFE; b = in.read()) {
                    if (b < 0) return;
                }
                String text = in.readUTF();
                synchronized (LOCK) {
                    handle(c, text);
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (LOCK) {
                if (c != null && c.session != null && sessions.get(c.session.sid) == c.session) end(c.session);
                flush();
            }
        }
    }

    // ---------------------------------------------------------------- wire format

    /** Parses "Command name(value) ..."; throws IllegalArgumentException when malformed. */
    static Line parse(String s) {
        int n = 0, len = s.length();
        while (n < len && letter(s.charAt(n))) n++;
        if (n == 0) throw new IllegalArgumentException("no command");
        String cmd = s.substring(0, n);
        Map<String, String> params = new LinkedHashMap<>();
        while (true) {
            int gap = n;
            while (n < len && s.charAt(n) == ' ') n++;
            if (n == len) break;
            int start = n;
            while (n < len && letter(s.charAt(n))) n++;
            if (gap == start || start == n || n == len || s.charAt(n) != '(') {
                throw new IllegalArgumentException("bad parameter at " + start);
            }
            String name = s.substring(start, n++);
            StringBuilder v = new StringBuilder();
            for (char ch; n < len && (ch = s.charAt(n)) != ')'; n++) {
                if (ch == '\\') {
                    int k = ++n < len ? "nr()\\l".indexOf(s.charAt(n)) : -1;
                    if (k < 0) throw new IllegalArgumentException("bad escape at " + n);
                    ch = "\n\r()\\|".charAt(k);
                }
                v.append(ch);
            }
            if (n++ == len) throw new IllegalArgumentException("unclosed value");
            params.put(name, v.toString());
        }
        return new Line(cmd, params);
    }

    static boolean letter(char ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
    }

    static String escape(String v) {
        StringBuilder b = new StringBuilder();
        for (char ch : v.toCharArray()) {
            int k = "\n\r()\\|".indexOf(ch);
            b.append(k < 0 ? String.valueOf(ch) : "\\" + "nr()\\l".charAt(k));
        }
        return b.toString();
    }

    /** Builds a line from name/value pairs; pairs whose value is null are left out. */
    static String line(String cmd, Object... pairs) {
        StringBuilder b = new StringBuilder(cmd);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null) continue;
            b.append(' ').append(pairs[i]).append('(').append(escape(String.valueOf(pairs[i + 1]))).append(')');
        }
        return b.toString();
    }

    static void log(String dir, String sid, String line) {
        log.println(dir + " [" + sid + "] " + line);
    }

    /** Writes the pending lines of every socket that has some, in as few frames as possible. */
    static void flush() {
        for (Conn c : dirty) {
            try {
                StringBuilder frame = new StringBuilder();
                for (String l : c.pending) {
                    if (frame.length() > 0 && utfLength(frame) + utfLength(l) + 1 > 65535) {
                        write(c, frame.toString());
                        frame.setLength(0);
                    }
                    frame.append(frame.length() > 0 ? "\n" : "").append(l);
                }
                write(c, frame.toString());
            } catch (IOException e) {
                close(c);
            }
            c.pending.clear();
        }
        dirty.clear();
    }

    static void write(Conn c, String frame) throws IOException {
        c.out.write(0xFE);
        c.out.writeUTF(frame);
        c.out.flush();
    }

    /** The length of the text in Java's modified UTF-8, as writeUTF counts it. */
    static int utfLength(CharSequence s) {
        return s.chars().map(ch -> ch >= 1 && ch <= 0x7F ? 1 : ch <= 0x7FF ? 2 : 3).sum();
    }

    static void close(Conn c) {
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- requests

    /** Handles one request: a socket frame or an HTTP body of one or more lines. */
    static void handle(Conn c, String text) {
        boolean first = !c.started, skip = false;
        c.started = true;
        c.refused = false;
        for (String s : text.split("[\n|]")) {
            s = s.strip();
            if (s.isEmpty()) continue;
            log("<<", c.session == null ? "-" : c.session.sid, s);
            if (skip) continue;
            try {
                Line l = parse(s);
                if (first && c.main && redirectPort > 0 && redirect(l)) {
                    reply(c, line("Rdr", "ip", HOST, "port", redirectPort));
                    skip = true;
                } else {
                    dispatch(c, l);
                }
            } catch (IllegalArgumentException e) {
                System.err.println("malformed line (" + e.getMessage() + "): " + s);
            }
            first = false;
        }
        flush();
    }

    static boolean redirect(Line l) {
        return switch (l.cmd()) {
            case "AskGateOpt" -> l.get("inst") == null || redirected.add(l.get("inst"));
            case "Id" -> redirected.add(l.get("inst", ""));
            default -> false;
        };
    }

    /** Answers the sender: its session if it has one, else the bare connection. */
    static void reply(Conn c, String line) {
        if (c.session != null) {
            c.session.send(line);
            return;
        }
        log(">>", "-", line);
        c.pending.add(line);
        if (c.socket != null) dirty.add(c);
    }

    static void dispatch(Conn c, Line l) {
        switch (l.cmd()) {
            case "AskGateOpt" -> {
                if (l.get("key") != null) {
                    refuseKey(c);
                } else {
                    String inst = newId();
                    installs.add(inst);
                    reply(c, line("Id", "inst", inst));
                }
            }
            case "UpdRg" -> refuseKey(c);
            case "Id" -> identify(c, l);
            case "Transp" -> networks(s -> reply(c, s));
            case "Nop" -> {
                if (l.is("back") && c.socket != null) reply(c, "Nop");
            }
            case "MsgAck" -> { }
            case "AvatarReq" -> avatarReady(c, l);
            case "Sms" -> reply(c, line("Err", "code", 40, "desc", "SMS is not available on this gateway."));
            case "SmsPrice" -> reply(c, line("SmsPrice", "credits", "not available"));
            case "SmsSt" -> reply(c, line("SmsSt", "credits", 0));
            case "SmsCode" -> reply(c, line("Err", "code", 41, "desc", "The voucher code was not accepted."));
            default -> {
                if (c.session != null) {
                    session(c.session, l);
                } else if (SESSION_COMMANDS.contains(l.cmd())) {
                    noSession(c);
                }
            }
        }
    }

    static void refuseKey(Conn c) {
        reply(c, line("Err", "code", 22, "desc", "The registration key was not accepted."));
    }

    /** Tells a client without a (known) session to identify again, once per request. */
    static void noSession(Conn c) {
        if (c.refused) return;
        c.refused = true;
        reply(c, line("Err", "code", 1, "desc", "No session. Send Id first."));
    }

    static void networks(Consumer<String> to) {
        for (int i = 0; i < NETWORKS.length(); i++) {
            to.accept(line("Transp", "tr", NETWORKS.charAt(i), "end", i == NETWORKS.length() - 1 ? "true" : null));
        }
    }

    /** Id inst(I): a new session; on a socket it replaces the older socket session of I. */
    static void identify(Conn c, Line l) {
        String inst = l.get("inst", "");
        if (!installs.contains(inst)) {
            reply(c, line("Err", "code", 30, "desc", "Unknown installation."));
            return;
        }
        Session s = new Session(newId(), inst, c.socket == null ? null : c);
        if (c.socket != null) {
            for (Session old : List.copyOf(sessions.values())) {
                if (old.conn == null || !old.inst.equals(inst)) continue;
                for (Account a : old.accounts.values()) {
                    a.owner = s;
                    s.accounts.put(a.tr, a);
                }
                old.accounts.clear();
                sessions.remove(old.sid);
                if (old.conn != c) close(old.conn);
            }
            if (c.session != null && sessions.get(c.session.sid) == c.session) end(c.session);
        }
        sessions.put(s.sid, s);
        c.session = s;
        s.send(line("Id", "sid", s.sid));
        networks(s::send);
    }

    /** Ends a session: its accounts go offline. */
    static void end(Session s) {
        sessions.remove(s.sid);
        for (Account a : List.copyOf(s.accounts.values())) offline(a);
    }

    static void session(Session s, Line l) {
        switch (l.cmd()) {
            case "Mode" -> {
                s.tcp = l.get("tcp");
                s.poll = l.get("poll");
            }
            case "OAuth" -> s.oauth = l.is("on");
            case "AvatarOpt" -> {
                s.avatars = l.is("on");
                if (s.avatars) s.accounts.values().forEach(Gateway::avatarHashes);
            }
            case "Login" -> login(s, l);
            default -> {
                Account a = s.accounts.get(network(l));
                if (a == null) return;
                switch (l.cmd()) {
                    case "Logout" -> offline(a);
                    case "St" -> {
                        a.status = status(l.get("status"), a.status);
                        a.psm = l.get("psm", a.psm);
                        announce(a);
                    }
                    case "Msg" -> message(a, l);
                    case "Add" -> add(a, l);
                    case "Rem" -> remove(a, l.get("id", ""));
                    case "AResp" -> authResponse(a, l);
                    case "TwRefresh" -> refresh(a);
                    case "TwFav" -> favorite(a, l);
                    default -> { }
                }
            }
        }
    }

    // ---------------------------------------------------------------- accounts and rosters

    static char network(Line l) {
        String tr = l.get("tr", "");
        return tr.length() == 1 && NETWORKS.indexOf(tr.charAt(0)) >= 0 ? tr.charAt(0) : 0;
    }

    static String key(char tr, String login) {
        return tr + "|" + login;
    }

    static String status(String s, String dflt) {
        return STATUSES.contains(s) ? s : dflt;
    }

    static void login(Session s, Line l) {
        char tr = network(l);
        String lgn = l.get("lgn", "");
        if (tr == 0 || lgn.isEmpty()) {
            s.send(line("Fail", "tr", l.get("tr"), "code", 1, "rsn", tr == 0 ? "Unknown network." : "The login is empty."));
            return;
        }
        boolean oauth = tr == 'T' || tr == 'F';
        Account a = accounts.get(key(tr, lgn));
        if (a == null) {
            a = new Account(tr, lgn, oauth ? "" : l.get("pwd", ""));
            for (String[] f : records("roster-seed.txt", 5)) {
                if (f[0].equals(String.valueOf(tr)) && f[1].equals(lgn)) {
                    a.roster.put(f[2], new Entry(f[3].isEmpty() ? f[2] : f[3], f[4]));
                }
            }
            accounts.put(key(tr, lgn), a);
        } else if (!oauth && !a.password.equals(l.get("pwd", ""))) {
            s.send(line("Fail", "tr", tr, "code", 2, "rsn", "Wrong password."));
            return;
        }
        if (oauth && !tokensMatch(a, l)) {
            s.send(line("Goto", "tr", tr, "url", "http://" + HOST + ":" + httpPort + "/oauth?tr=" + tr + "&lgn=" + urlEncode(lgn)));
            a.token = newToken();
            a.secret = tr == 'T' ? newToken() : null;
            s.send(line("Params", "tr", tr, tr == 'T' ? "accessToken" : "sessionKey", a.token, "accessTokenSecret", a.secret));
        }
        Account before = s.accounts.get(tr);
        if (before != null && before != a) offline(before);
        if (a.owner != null && a.owner != s) a.owner.accounts.remove(tr);
        a.owner = s;
        s.accounts.put(tr, a);
        a.status = status(l.get("status"), "ONL");
        a.psm = l.get("psm", "");
        Map<String, Entry> roster = rosterOf(a);
        StringBuilder text = new StringBuilder();
        roster.forEach((id, e) -> text.append(id).append('\t').append(e.nick()).append('\t').append(e.group()).append('\n'));
        s.send(line("Auth", "tr", tr, "status", a.status, "cleHash", md5(text.toString().getBytes(UTF_8))));
        if (roster.isEmpty()) s.send(line("Cle", "tr", tr, "end", "true"));
        int i = 0;
        for (Map.Entry<String, Entry> e : roster.entrySet()) s.send(cle(tr, e.getKey(), e.getValue(), ++i == roster.size()));
        for (String id : roster.keySet()) {
            if (tr == 'T') {
                s.send(line("St", "tr", tr, "id", id, "status", "ONL"));
            } else if (!shown(tr, id).equals("OFL")) {
                s.send(presence(tr, id));
            }
        }
        if (s.avatars) avatarHashes(a);
        List<String> queued = waiting.remove(key(tr, lgn));
        if (queued != null) queued.forEach(s::send);
        if (tr == 'T') refresh(a);
        if (version != null && !s.offered) {
            s.offered = true;
            s.send(line("UpdAvail", "ulevel", 2, "uversion", version, "uurl", updateUrl == null ? "" : updateUrl,
                    "unotes", "Bug fixes."));
        }
        announce(a);
    }

    static boolean tokensMatch(Account a, Line l) {
        return a.token != null && a.token.equals(l.get(a.tr == 'T' ? "accessToken" : "sessionKey"))
                && (a.tr != 'T' || a.secret.equals(l.get("accessTokenSecret")));
    }

    static Map<String, Entry> rosterOf(Account a) {
        if (a.tr != 'T') return a.roster;
        Map<String, Entry> timelines = new LinkedHashMap<>();
        TIMELINES.forEach(t -> timelines.put(t, new Entry(t, "")));
        return timelines;
    }

    static String cle(char tr, String id, Entry e, boolean last) {
        return line("Cle", "tr", tr, "id", id, "nick", e.nick(), "grpid", e.group().isEmpty() ? null : e.group(),
                "end", last ? "true" : null);
    }

    /** The status others see for the account (tr, id); OFL when there is no such account. */
    static String shown(char tr, String id) {
        Account b = accounts.get(key(tr, id));
        return b == null ? "OFL" : b.shown();
    }

    /** The St line that shows the account (tr, id) to others. */
    static String presence(char tr, String id) {
        String shown = shown(tr, id);
        String psm = shown.equals("OFL") ? "" : accounts.get(key(tr, id)).psm;
        return line("St", "tr", tr, "id", id, "status", shown, "psm", psm);
    }

    /** Sends the account's presence to every session whose account of that network lists it. */
    static void announce(Account a) {
        if (a.tr == 'T') return;
        for (Session s : sessions.values()) {
            Account w = s.accounts.get(a.tr);
            if (w != null && w.roster.containsKey(a.login)) s.send(presence(a.tr, a.login));
        }
    }

    static void offline(Account a) {
        if (a.owner == null) return;
        a.owner.accounts.remove(a.tr);
        a.owner = null;
        announce(a);
    }

    static void add(Account a, Line l) {
        String id = l.get("id", ""), nick = l.get("nick", "");
        if (a.tr == 'T' || id.isEmpty()) return;
        Entry old = a.roster.get(id);
        Entry e = new Entry(!nick.isEmpty() ? nick : old != null ? old.nick() : id, old != null ? old.group() : "");
        a.roster.put(id, e);
        a.owner.send(cle(a.tr, id, e, true));
        a.owner.send(presence(a.tr, id));
        Account b = accounts.get(key(a.tr, id));
        if (old == null && b != null && b.owner != null) {
            b.owner.send(line("AReq", "tr", a.tr, "id", a.login, "lgn", b.login, "msg", a.login + " wants to add you."));
        }
    }

    static void remove(Account a, String id) {
        if (a.tr == 'T') return;
        a.roster.remove(id);
        if (a.owner != null) a.owner.send(line("Rem", "tr", a.tr, "id", id));
    }

    /** The account b answers the authorization request of the account named by id. */
    static void authResponse(Account b, Line l) {
        Account a = accounts.get(key(b.tr, l.get("id", "")));
        if (a == null || a.tr == 'T') return;
        if (!l.is("accept")) {
            remove(a, b.login);
        } else if (a.owner != null) {
            a.owner.send(presence(b.tr, b.login));
        }
    }

    /** A chat message from account a; a Twitter "message" is a post to the timeline. */
    static void message(Account a, Line l) {
        if (a.tr == 'T') {
            tweet(a, l);
            return;
        }
        String to = l.get("id", "");
        a.owner.send(line("MsgAck", "msgId", l.get("msgId")));
        String m = line("Msg", "tr", a.tr, "id", a.login, "lgn", to, "text", l.get("text", ""),
                "time", System.currentTimeMillis(), "msgId", ++lastId);
        Account b = accounts.get(key(a.tr, to));
        if (b != null && b.owner != null) {
            b.owner.send(m);
        } else {
            waiting.computeIfAbsent(key(a.tr, to), k -> new ArrayList<>()).add(m);
        }
    }

    // ---------------------------------------------------------------- Twitter

    static void tweet(Account a, Line l) {
        a.owner.send(line("MsgAck", "msgId", l.get("msgId")));
        String text = l.get("text", "");
        Matcher m = DIRECT.matcher(text);
        boolean dm = m.matches();
        Item it = new Item(++lastId, a.login, dm ? m.group(2) : text, System.currentTimeMillis(), dm ? m.group(1) : null);
        timeline.add(it);
        offer(a, it, dm ? "DirectMessages" : "Home");
    }

    /** Sends the account every item it is entitled to and was not sent yet. */
    static void refresh(Account a) {
        if (a.tr != 'T') return;
        for (Item it : timeline) {
            if (it.to() == null) {
                offer(a, it, "Home");
            } else if (it.author().equals(a.login) || it.to().equals(a.login)) {
                offer(a, it, "DirectMessages");
            }
            if (a.favorites.contains(it.id())) offer(a, it, "Favorites");
        }
    }

    static void offer(Account a, Item it, String context) {
        if (!a.sent.add(context + " " + it.id())) return;
        boolean ownDm = context.equals("DirectMessages") && it.author().equals(a.login);
        String query = "twContactId=" + urlEncode(context) + "&twMsgId=" + urlEncode(String.valueOf(it.id()))
                + "&isFavorite=" + urlEncode(String.valueOf(a.favorites.contains(it.id())))
                + (ownDm ? "&twDirectMsgRecipient=" + urlEncode(it.to()) : "");
        a.owner.send(line("Msg", "tr", "T", "id", it.author(), "lgn", a.login, "text", it.text(),
                "time", it.time(), "msgId", it.id(), "extOpts", query));
    }

    static void favorite(Account a, Line l) {
        if (a.tr != 'T') return;
        long id;
        try {
            id = Long.parseLong(l.get("msgId", ""));
        } catch (NumberFormatException e) {
            return;
        }
        if (timeline.stream().noneMatch(it -> it.id() == id)) return;
        if (l.is("fav")) {
            a.favorites.add(id);
        } else {
            a.favorites.remove(id);
            a.sent.remove("Favorites " + id);
        }
    }

    // ---------------------------------------------------------------- avatars

    static Path avatarFile(char tr, String id) {
        try {
            if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith(".")) return null;
            Path p = data.resolve("avatars").resolve(tr + "_" + id + ".png");
            return Files.isRegularFile(p) ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void avatarHashes(Account a) {
        if (a.tr == 'T') return;
        for (String id : a.roster.keySet()) {
            String hash = "";
            try {
                Path p = avatarFile(a.tr, id);
                hash = p == null ? "" : md5(Files.readAllBytes(p));
            } catch (IOException ignored) {
            }
            a.owner.send(line("AvatarHash", "tr", a.tr, "id", id, "lgn", a.login, "hash", hash));
        }
    }

    /** AvatarReady with the file size, or an empty AvatarHash when there is no such avatar. */
    static void avatarReady(Conn c, Line l) {
        String tr = l.get("tr"), id = l.get("id", "");
        Path p = network(l) == 0 ? null : avatarFile(network(l), id);
        long size = -1;
        try {
            size = p == null ? -1 : Files.size(p);
        } catch (IOException ignored) {
        }
        reply(c, size >= 0
                ? line("AvatarReady", "tr", tr, "id", id, "lgn", l.get("lgn"), "size", size)
                : line("AvatarHash", "tr", tr, "id", id, "lgn", l.get("lgn"), "hash", ""));
    }

    // ---------------------------------------------------------------- HTTP

    /** Wraps a handler so that every exchange gets an answer and is closed. */
    static HttpHandler guard(HttpHandler h) {
        return x -> {
            try {
                synchronized (LOCK) {
                    log.println("HTTP " + x.getRequestMethod() + " " + x.getRequestURI().getPath());
                }
                h.handle(x);
            } catch (Exception e) {
                System.err.println("http " + x.getRequestURI() + ": " + e);
                respond(x, 500, "text/plain", "Internal error.\n".getBytes(UTF_8));
            } finally {
                x.close();
            }
        };
    }

    static void respond(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    static void notFound(HttpExchange x) throws IOException {
        respond(x, 404, "text/plain", "Not found.\n".getBytes(UTF_8));
    }

    /** POST /gate (no session yet) and POST /gate/im?sid=S: the lines queued for the session. */
    static void gate(HttpExchange x) throws IOException {
        if (!List.of("/gate", "/gate/", "/gate/im").contains(x.getRequestURI().getPath())) {
            notFound(x);
            return;
        }
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String sid = form(x.getRequestURI().getRawQuery()).get("sid");
        List<String> out;
        synchronized (LOCK) {
            Conn c = new Conn(null, false);
            Session known = sid == null ? null : sessions.get(sid);
            known = known != null && known.conn == null ? known : null;
            c.session = known;
            handle(c, body);
            if (sid != null && c.session == null) noSession(c);
            out = new ArrayList<>(c.pending);
            drain(known, out);
            if (c.session != known) drain(c.session, out);
        }
        respond(x, 200, "text/plain; charset=utf-8", String.join("\n", out).getBytes(UTF_8));
    }

    static void drain(Session s, List<String> out) {
        if (s == null) return;
        out.addAll(s.queue);
        s.queue.clear();
    }

    /** POST /gate/get_avatar: the requested avatars that exist, as multipart/mixed. */
    static void avatars(HttpExchange x) throws IOException {
        Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 1; f.containsKey("tr" + i); i++) {
            String tr = f.get("tr" + i), lgn = header(f.get("lgn" + i)), id = header(f.get("id" + i));
            Path p = tr.length() == 1 ? avatarFile(tr.charAt(0), id) : null;
            if (p == null) continue;
            byte[] image = Files.readAllBytes(p);
            b.write(("--" + BOUNDARY + "\r\nContent-Length: " + image.length + "\r\nIMPlus-Tr: " + tr
                    + "\r\nIMPlus-Lgn: " + lgn + "\r\nIMPlus-UserID: " + id + "\r\nIMPlus-Hash: " + md5(image)
                    + "\r\n\r\n").getBytes(UTF_8));
            b.write(image);
            b.write("\r\n".getBytes(UTF_8));
        }
        b.write(("--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
        respond(x, 200, "multipart/mixed; boundary=" + BOUNDARY, b.toByteArray());
    }

    static String header(String v) {
        return v == null ? "" : v.replaceAll("[\r\n]", "");
    }

    /** GET /ws/a.do (the banner list) and GET /ws/PATH (a file of the data folder). */
    static void files(HttpExchange x) throws IOException {
        String rel = x.getRequestURI().getPath().substring("/ws/".length());
        Path f = null;
        try {
            f = rel.equals("a.do") ? data.resolve("banners.txt") : data.resolve(rel).normalize();
        } catch (RuntimeException ignored) {
        }
        if (rel.isEmpty() || f == null || !f.startsWith(data) || !Files.isRegularFile(f)) {
            notFound(x);
            return;
        }
        String name = f.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        respond(x, 200, type, Files.readAllBytes(f));
    }

    /** GET /oauth?tr=c&lgn=L: the page a Goto line sends the user to. */
    static void oauth(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        String tr = q.getOrDefault("tr", ""), lgn = q.getOrDefault("lgn", "");
        int i = tr.length() == 1 ? NETWORKS.indexOf(tr.charAt(0)) : -1;
        String page = "<html><head><title>IM+</title></head><body><p>Your " + html(i < 0 ? "IM" : NETWORK_NAMES[i])
                + " account " + html(lgn) + " is validated. You can go back to IM+ now.</p></body></html>\n";
        respond(x, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(urlDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
        }
        return m;
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String urlEncode(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    /** The lines of a data file, split into the given number of '|' fields; '#' starts a comment line. */
    static List<String[]> records(String file, int fields) {
        List<String[]> out = new ArrayList<>();
        try {
            for (String s : Files.readAllLines(data.resolve(file), UTF_8)) {
                String[] f = s.split("\\|", fields);
                if (!s.isBlank() && !s.startsWith("#") && f.length == fields) out.add(f);
            }
        } catch (IOException e) {
            System.err.println("cannot read " + data.resolve(file) + ": " + e);
        }
        return out;
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String newId() {
        String id;
        do {
            id = HexFormat.of().toHexDigits(RANDOM.nextLong());
        } while (installs.contains(id) || sessions.containsKey(id));
        return id;
    }

    static String newToken() {
        return HexFormat.of().toHexDigits(RANDOM.nextLong()) + HexFormat.of().toHexDigits(RANDOM.nextLong());
    }
}
