// Stand-in for the app's REST API server (in-memory), used by tests and the start command.
// The app reaches it through the `primaerp.api.url` system property: every URL becomes
// `<base>/<original host><original path>?<original query>`, so the first path segment is the host.
package apiserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.Collectors;

public class ApiServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Set<String> ENTITIES = Set.of("clients", "projects", "tasks", "worktypes", "timerecords", "impulses", "locks");
    private static final Set<String> PRIVATE_USER_FIELDS = Set.of("password", "googleId", "googleAccessToken", "permissions", "confirmCode");
    /** Reference fields and the collection their `{"id":..}` points into. */
    private static final Map<String, String> REFS = Map.of("user", "users", "owner", "users", "client", "clients",
            "project", "projects", "task", "tasks", "workType", "worktypes");
    /** Granted to the owner created by sign-up: every permission name the app asks about. */
    private static final List<String> OWNER_PERMISSIONS = List.of("attendance:access", "attendance:record:create",
            "attendance:record:update", "attendance:record:delete", "attendance:clock:create", "attendance:clock:update",
            "attendance:clock:delete", "account:edit", "time:project:create", "time:project:create:personal",
            "time:project:update", "time:client:create", "time:client:update", "time:client:delete",
            "time:worktype:create", "time:worktype:update", "time:worktype:delete");
    private static final Pattern RELATIVE_DATE = Pattern.compile("@(-?\\d+)d(\\d\\d):(\\d\\d)");

    private static final class Tenant {
        JsonObject account = new JsonObject();
        JsonObject storage = new JsonObject();
        final Map<String, Map<String, JsonObject>> colls = new HashMap<>();
        final Map<String, Set<String>> members = new HashMap<>();

        Map<String, JsonObject> coll(String name) { return colls.computeIfAbsent(name, k -> new LinkedHashMap<>()); }
    }

    private record Session(String tenant, String userId, long expires) { }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String description) { super(description); this.status = status; }
    }

    private record Reply(int status, String type, String body) {
        static Reply json(int status, JsonElement e) { return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e)); }
        static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s); }
    }

    /** One call: host, path segments after `/v1`, decoded query, body, Authorization header. */
    private static final class Req {
        String method, host, body, auth, raw, path;
        List<String> seg;
        Map<String, String> q = new HashMap<>();
        Tenant tenant; String tenantName; JsonObject user;
    }

    private final Map<String, Tenant> tenants = new LinkedHashMap<>();
    private final Map<String, Session> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long accessMs = 60 * 60 * 1000L, refreshMs = 30L * 24 * 60 * 60 * 1000;
    private int failNext;
    private HttpServer server;

    public ApiServer(Path seedFile) {
        try {
            JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, JsonElement> te : seed.getAsJsonObject("tenants").entrySet()) {
                JsonObject src = relativeDates(te.getValue(), now).getAsJsonObject();
                Tenant t = new Tenant();
                for (Map.Entry<String, JsonElement> e : src.entrySet()) {
                    switch (e.getKey()) {
                        case "account": t.account = e.getValue().getAsJsonObject(); break;
                        case "storage": t.storage = e.getValue().getAsJsonObject(); break;
                        case "members":
                            for (Map.Entry<String, JsonElement> m : e.getValue().getAsJsonObject().entrySet())
                                for (JsonElement u : m.getValue().getAsJsonArray()) t.members.computeIfAbsent(m.getKey(), k -> new LinkedHashSet<>()).add(u.getAsString());
                            break;
                        default:
                            for (JsonElement x : e.getValue().getAsJsonArray()) store(t, e.getKey(), x.getAsJsonObject(), now);
                    }
                }
                tenants.put(te.getKey().toLowerCase(), t);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Binds 127.0.0.1 on a free port, starts, and returns the base URL. */
    public synchronized String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::exchange);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) {
        ApiServer s = new ApiServer(Paths.get(args.length > 0 ? args[0] : "stubs/apiserver/seed.json"));
        System.out.println(s.start());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** A copy of a stored object (collections: the entity ones, users, secretkeys, worktypelinks), or null. */
    public synchronized JsonObject entity(String tenant, String collection, String id) {
        Tenant t = tenants.get(tenant.toLowerCase());
        JsonObject o = t == null ? null : t.coll(collection).get(id);
        return o == null ? null : o.deepCopy();
    }

    /** Stores (or replaces) an entity; missing id, createdAt, updatedAt and version are filled in. */
    public synchronized void put(String tenant, String collection, JsonObject entity) {
        store(tenants.get(tenant.toLowerCase()), collection, entity.deepCopy(), System.currentTimeMillis());
    }

    /** Signs a user in without HTTP, as `/auth/login` would: the Login JSON. */
    public synchronized JsonObject login(String tenant, String email) {
        Tenant t = tenants.get(tenant.toLowerCase());
        JsonObject u = t == null ? null : userByEmail(t, email);
        if (u == null) throw new IllegalArgumentException("No user " + email + " in " + tenant);
        return issue(tenant.toLowerCase(), str(u, "id"));
    }

    /** Every access token issued so far stops working now (refresh tokens and secret keys still do). */
    public synchronized void expireTokens() {
        long past = System.currentTimeMillis() - 1;
        tokens.replaceAll((k, s) -> new Session(s.tenant, s.userId, past));
    }

    /** Lifetimes of tokens issued from now on (defaults: 1 hour, 30 days). */
    public synchronized void tokenLifetimes(long accessMillis, long refreshMillis) {
        accessMs = accessMillis;
        refreshMs = refreshMillis;
    }

    /** The next data call (an authenticated tenant call) is answered with this status and an ErrorObj body. */
    public synchronized void failNext(int status) { failNext = status; }

    /** Calls received so far, as `METHOD /host/path?query`. */
    public synchronized List<String> requests() { return new ArrayList<>(log); }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            String path = ex.getRequestURI().getPath(), rawQuery = ex.getRequestURI().getRawQuery();
            r.path = path;
            r.raw = r.method + " " + path + (rawQuery == null ? "" : "?" + rawQuery);
            List<String> parts = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            r.host = parts.isEmpty() ? "" : parts.get(0).toLowerCase();
            r.seg = parts.size() > 1 && parts.get(1).equals("v1") ? parts.subList(2, parts.size())
                    : parts.size() > 1 && parts.get(1).equals("oauth2") ? parts.subList(1, parts.size()) : null;
            if (rawQuery != null) for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                if (!kv.isEmpty()) r.q.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
            reply = handle(r);
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException | UnsupportedOperationException
                 | JsonParseException e) {
            reply = error(400, e.getMessage() == null ? e.toString() : e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.status == 204 ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (reply.status != 204 && bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return s.replace('+', ' '); }
    }

    private static Reply error(int status, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("description", description);
        return Reply.json(status, o);
    }

    private synchronized Reply handle(Req r) {
        log.add(r.raw);
        if (r.seg == null) throw new HttpError(404, "Unknown path " + r.path);
        if (r.host.equals("www.googleapis.com")) return googleUserInfo(r);
        if (r.host.startsWith("api.")) return register(r);
        r.tenantName = r.host.split("\\.")[0];
        r.tenant = tenants.get(r.tenantName);
        if (r.tenant == null) throw new HttpError(404, "Unknown account '" + r.tenantName + "'");
        if (at(r, 0, "auth")) return auth(r);

        Session s = tokens.get(r.q.get("token"));
        if (s == null || !s.tenant.equals(r.tenantName) || s.expires <= System.currentTimeMillis()
                || (r.user = r.tenant.coll("users").get(s.userId)) == null)
            throw new HttpError(401, "Missing, invalid or expired token");
        if (failNext != 0) {
            int status = failNext;
            failNext = 0;
            throw new HttpError(status, "Injected failure " + status);
        }
        if (at(r, 0, "users")) return users(r);
        if (at(r, 0, "accounts")) return accounts(r);
        if (at(r, 0, "storage") && r.method.equals("GET")) {
            JsonElement e = r.tenant.storage.get(String.join("/", r.seg.subList(1, r.seg.size())));
            if (e == null) throw new HttpError(404, "Nothing stored at " + String.join("/", r.seg));
            return Reply.json(200, e);
        }
        if (at(r, 0, "time") && r.seg.size() >= 2) return time(r);
        throw new HttpError(404, "Unknown path " + r.path);
    }

    private static boolean at(Req r, int i, String s) { return r.seg.size() > i && r.seg.get(i).equals(s); }

    private static void method(Req r, String... allowed) {
        if (!Arrays.asList(allowed).contains(r.method)) throw new HttpError(405, r.method + " not allowed on " + String.join("/", r.seg));
    }

    // ---------------------------------------------------------------- sign-in and tokens

    private Reply auth(Req r) {
        Tenant t = r.tenant;
        if (at(r, 1, "login") && r.seg.size() == 2) {
            method(r, "GET");
            JsonObject user = null;
            String a = r.auth == null ? "" : r.auth.trim();
            if (a.regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                String name = colon < 0 ? pair : pair.substring(0, colon), pw = colon < 0 ? "" : pair.substring(colon + 1);
                JsonObject u = userByEmail(t, name);
                if (u != null && !pw.isEmpty() && pw.equals(str(u, "password"))) user = u;
                else if (pw.isEmpty()) for (JsonObject k : t.coll("secretkeys").values())
                    if (name.equals(str(k, "secretKey"))) user = t.coll("users").get(refId(k, "user"));
            } else if (a.regionMatches(true, 0, "AccessToken ", 0, 12)) {
                Matcher provider = Pattern.compile("provider=\"([^\"]*)\"").matcher(a), token = Pattern.compile("token=\"([^\"]*)\"").matcher(a);
                if (provider.find() && token.find() && provider.group(1).equalsIgnoreCase("google"))
                    for (JsonObject u : t.coll("users").values())
                        if (str(u, "googleId") != null && sameHex(md5(str(u, "googleId")), token.group(1))) user = u;
            }
            if (user == null) throw new HttpError(401, "Wrong credentials");
            return Reply.json(200, issue(r.tenantName, str(user, "id")));
        }
        if (at(r, 1, "refreshtoken") && r.seg.size() == 2) {
            method(r, "GET");
            Session s = refreshTokens.get(r.q.get("refresh_token"));
            if (s == null || !s.tenant.equals(r.tenantName) || s.expires <= System.currentTimeMillis() || t.coll("users").get(s.userId) == null)
                throw new HttpError(401, "Invalid or expired refresh token");
            return Reply.json(200, issue(s.tenant, s.userId));
        }
        if (at(r, 1, "confirm") && r.seg.size() == 3) {
            method(r, "POST");
            for (JsonObject u : t.coll("users").values())
                if (r.seg.get(2).equals(str(u, "confirmCode"))) {
                    u.remove("confirmCode");
                    u.addProperty("confirmedEmail", true);
                    return Reply.text(200, "OK");
                }
            throw new HttpError(404, "Unknown confirmation code");
        }
        throw new HttpError(404, "Unknown path " + r.path);
    }

    private JsonObject issue(String tenant, String userId) {
        long now = System.currentTimeMillis();
        String token = randomHex(), refresh = randomHex();
        tokens.put(token, new Session(tenant, userId, now + accessMs));
        refreshTokens.put(refresh, new Session(tenant, userId, now + refreshMs));
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("expiration", String.valueOf(now + accessMs));
        o.addProperty("refreshToken", refresh);
        o.addProperty("refreshExpiration", String.valueOf(now + refreshMs));
        return o;
    }

    private Reply googleUserInfo(Req r) {
        if (!String.join("/", r.seg).equals("oauth2/v2/userinfo")) throw new HttpError(404, "Unknown path " + r.path);
        // This stub reads the token only from the access_token query parameter. Google's userinfo
        // endpoint also accepts it in an Authorization: Bearer header.
        String access = r.q.get("access_token");
        for (Tenant t : tenants.values())
            for (JsonObject u : t.coll("users").values())
                if (access != null && access.equals(str(u, "googleAccessToken"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", str(u, "googleId"));
                    o.addProperty("email", str(u, "email"));
                    // This stub always reports true, whereas Google reports whether the account's
                    // address is actually verified.
                    o.addProperty("verified_email", true);
                    o.addProperty("name", (nz(str(u, "firstName")) + " " + nz(str(u, "lastName"))).trim());
                    o.addProperty("given_name", str(u, "firstName"));
                    o.addProperty("family_name", str(u, "lastName"));
                    return Reply.json(200, o);
                }
        throw new HttpError(401, "Invalid Credentials");
    }

    // ---------------------------------------------------------------- register (no tenant in the host)

    private Reply register(Req r) {
        if (!at(r, 0, "register") || r.seg.size() != 2) throw new HttpError(404, "Unknown path " + r.path);
        switch (r.seg.get(1)) {
            case "findurl": {
                String email = r.q.get("email");
                for (Map.Entry<String, Tenant> t : tenants.entrySet())
                    if (email != null && userByEmail(t.getValue(), email) != null) return Reply.text(200, t.getKey());
                throw new HttpError(404, "No account for this e-mail");
            }
            case "checkurl": {
                String url = nz(r.q.get("url")).toLowerCase();
                if (!url.matches("[a-z0-9][a-z0-9-]{1,62}")) throw new HttpError(400, "Invalid address");
                if (tenants.containsKey(url)) throw new HttpError(409, "Address already used");
                return Reply.text(200, "OK");
            }
            case "checkemail": {
                if (emailUsed(r.q.get("email"))) throw new HttpError(409, "E-mail already used");
                return Reply.text(200, "OK");
            }
            case "signup": {
                method(r, "POST");
                JsonObject body = object(r.body), account = body.getAsJsonObject("account"), owner = body.getAsJsonObject("owner");
                if (account == null || owner == null) throw new HttpError(400, "account and owner are required");
                String name = nz(str(account, "urlPrefix")).toLowerCase(), email = str(owner, "email"), pw = str(owner, "password");
                if (!name.matches("[a-z0-9][a-z0-9-]{1,62}")) throw new HttpError(400, "Invalid address");
                if (email == null || pw == null || pw.isEmpty()) throw new HttpError(400, "owner.email and owner.password are required");
                if (tenants.containsKey(name)) throw new HttpError(409, "Address already used");
                if (emailUsed(email)) throw new HttpError(409, "E-mail already used");
                long now = System.currentTimeMillis();
                Tenant t = new Tenant();
                t.account = account.deepCopy();
                t.account.addProperty("id", UUID.randomUUID().toString());
                t.account.addProperty("createdAt", date(now));
                t.storage.add("projects/colors/private", new JsonObject());
                t.storage.add("worktype/icons/public", new JsonObject());
                JsonObject u = new JsonObject();
                for (String k : List.of("email", "password", "timeZone", "language")) if (owner.has(k)) u.add(k, owner.get(k));
                u.addProperty("id", UUID.randomUUID().toString());
                u.addProperty("created", date(now));
                u.addProperty("confirmedEmail", false);
                u.addProperty("confirmCode", randomHex());
                JsonArray perms = new JsonArray();
                OWNER_PERMISSIONS.forEach(perms::add);
                u.add("permissions", perms);
                store(t, "users", u, now);
                tenants.put(name, t);
                return Reply.text(200, name);
            }
            default: throw new HttpError(404, "Unknown path " + r.path);
        }
    }

    private boolean emailUsed(String email) {
        for (Tenant t : tenants.values()) if (email != null && userByEmail(t, email) != null) return true;
        return false;
    }

    // ---------------------------------------------------------------- users, accounts, permissions

    private Reply users(Req r) {
        Tenant t = r.tenant;
        String self = str(r.user, "id");
        if (r.seg.size() == 3 && at(r, 1, "@self") && at(r, 2, "$isPermitted")) {
            method(r, "GET");
            List<String> answers = new ArrayList<>();
            for (String p : nz(r.q.get("permissions")).split(","))
                if (!p.trim().isEmpty()) answers.add(String.valueOf(permitted(t, r.user, p.trim())));
            return Reply.text(200, "[" + String.join(",", answers) + "]");
        }
        if (r.seg.size() == 3 && at(r, 1, "@self") && at(r, 2, "secretkeys")) {
            Map<String, JsonObject> keys = t.coll("secretkeys");
            if (r.method.equals("GET")) {
                JsonArray a = new JsonArray();
                for (JsonObject k : keys.values()) if (self.equals(refId(k, "user"))) a.add(secretKeyView(t, k));
                return Reply.json(200, a);
            }
            method(r, "POST");
            JsonObject body = object(r.body);
            for (JsonObject k : keys.values())
                if (self.equals(refId(k, "user")) && body.size() > 0 && body.entrySet().stream().allMatch(e -> e.getValue().equals(k.get(e.getKey()))))
                    throw new HttpError(412, "An equal secret key exists");
            body.addProperty("id", UUID.randomUUID().toString());
            body.addProperty("secretKey", randomHex());
            body.add("user", ref(self));
            store(t, "secretkeys", body, System.currentTimeMillis());
            return created(r, secretKeyView(t, body));
        }
        if (r.seg.size() != 2) throw new HttpError(404, "Unknown path " + r.path);
        String id = r.seg.get(1).equals("@self") ? self : r.seg.get(1);
        JsonObject u = t.coll("users").get(id);
        if (u == null) throw new HttpError(404, "No user " + id);
        if (r.method.equals("GET")) return Reply.json(200, publicUser(u));
        method(r, "PUT");
        if (!id.equals(self)) throw new HttpError(403, "Only your own profile can be changed");
        mergeVersioned(r, u, Set.of("id", "email", "created", "createdAt", "updatedAt", "version"), PRIVATE_USER_FIELDS);
        return Reply.json(200, publicUser(u));
    }

    private Reply accounts(Req r) {
        Tenant t = r.tenant;
        if (r.seg.size() == 1) {
            method(r, "GET");
            JsonArray a = new JsonArray();
            a.add(t.account.deepCopy());
            return Reply.json(200, a);
        }
        if (r.seg.size() != 2 || !r.seg.get(1).equals(str(t.account, "id"))) throw new HttpError(404, "No account " + r.seg.get(r.seg.size() - 1));
        if (r.method.equals("GET")) return Reply.json(200, t.account.deepCopy());
        method(r, "PUT");
        if (!permitted(t, r.user, "account:edit")) throw new HttpError(403, "You may not change the account settings");
        mergeVersioned(r, t.account, Set.of("id", "createdAt", "updatedAt", "version"), Set.of());
        return Reply.json(200, t.account.deepCopy());
    }

    /** Exact names from the user's list; `time:project:update:<id>` also for `time:project:update` holders and the owner. */
    private boolean permitted(Tenant t, JsonObject user, String perm) {
        Set<String> perms = new HashSet<>();
        JsonElement list = user.get("permissions");
        if (list != null && list.isJsonArray()) list.getAsJsonArray().forEach(e -> perms.add(e.getAsString()));
        if (perms.contains(perm)) return true;
        if (perm.startsWith("time:project:update:")) {
            JsonObject p = t.coll("projects").get(perm.substring("time:project:update:".length()));
            return p != null && (perms.contains("time:project:update") || str(user, "id").equals(refId(p, "owner")));
        }
        return false;
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject o = u.deepCopy();
        PRIVATE_USER_FIELDS.forEach(o::remove);
        return o;
    }

    private static JsonObject secretKeyView(Tenant t, JsonObject k) {
        JsonObject o = k.deepCopy();
        JsonObject u = t.coll("users").get(refId(k, "user"));
        if (u != null) o.add("user", publicUser(u));
        return o;
    }

    // ---------------------------------------------------------------- /time/...

    private Reply time(Req r) {
        Tenant t = r.tenant;
        String coll = r.seg.get(1), self = str(r.user, "id");
        if (coll.equals("reports") && r.seg.size() == 3 && at(r, 2, "readtotals")) return readTotals(r);
        if (coll.equals("projects") && r.seg.size() == 3 && r.seg.get(2).startsWith("@")) {
            method(r, "GET");
            String which = r.seg.get(2);
            if (!which.equals("@member") && !which.equals("@editable")) throw new HttpError(404, "Unknown path " + r.path);
            return Reply.json(200, list(t, "projects", r.q, p -> which.equals("@member")
                    ? self.equals(refId(p, "owner")) || t.members.getOrDefault(str(p, "id"), Set.of()).contains(self)
                    : permitted(t, r.user, "time:project:update:" + str(p, "id"))));
        }
        if (coll.equals("projects") && r.seg.size() == 4) {
            String pid = r.seg.get(2);
            if (!t.coll("projects").containsKey(pid)) throw new HttpError(404, "No project " + pid);
            if (at(r, 3, "members")) {
                method(r, "POST");
                JsonObject body = object(r.body);
                String uid = body.has("user") ? refId(body, "user") : str(body, "id");
                if (uid == null || !t.coll("users").containsKey(uid)) throw new HttpError(400, "No such user " + uid);
                if (!permitted(t, r.user, "time:project:update:" + pid)) throw new HttpError(403, "You may not change this project");
                t.members.computeIfAbsent(pid, k -> new LinkedHashSet<>()).add(uid);
                JsonObject o = new JsonObject();
                o.add("project", ref(pid));
                o.add("user", ref(uid));
                return Reply.json(201, o);
            }
            if (at(r, 3, "worktypelinks")) {
                method(r, "GET");
                JsonArray a = new JsonArray();
                for (JsonObject link : t.coll("worktypelinks").values())
                    if (pid.equals(refId(link, "project"))) {
                        JsonObject o = link.deepCopy();
                        JsonObject wt = t.coll("worktypes").get(refId(link, "workType"));
                        if (wt != null) o.add("workType", wt.deepCopy());
                        a.add(o);
                    }
                return Reply.json(200, a);
            }
        }
        if (!ENTITIES.contains(coll) || r.seg.size() > 3) throw new HttpError(404, "Unknown path " + r.path);
        Map<String, JsonObject> items = t.coll(coll);
        if (r.seg.size() == 2 && r.method.equals("GET")) return Reply.json(200, list(t, coll, r.q, o -> true));
        if (!r.method.equals("GET") && coll.equals("locks")) throw new HttpError(405, "Locks are read-only");
        if (r.seg.size() == 2) {
            method(r, "POST");
            JsonObject body = object(r.body);
            String id = str(body, "id");
            if (id == null || id.isEmpty()) body.addProperty("id", id = UUID.randomUUID().toString());
            if (items.containsKey(id)) throw new HttpError(412, "An object with id " + id + " already exists");
            checkWrite(r, coll, "create", body);
            if ((coll.equals("timerecords") || coll.equals("impulses")) && refId(body, "user") == null) body.add("user", ref(self));
            if ((coll.equals("projects") || coll.equals("tasks")) && refId(body, "owner") == null) body.add("owner", ref(self));
            body.remove("createdAt");
            body.remove("updatedAt");
            body.remove("version");
            store(t, coll, body, System.currentTimeMillis());
            return created(r, named(t, body));
        }
        String id = r.seg.get(2);
        JsonObject stored = items.get(id);
        if (stored == null) throw new HttpError(404, "No " + coll + " object " + id);
        switch (r.method) {
            case "GET": return Reply.json(200, named(t, stored));
            case "PUT":
                checkWrite(r, coll, "update", stored);
                mergeVersioned(r, stored, Set.of("id", "createdAt", "updatedAt", "version"), Set.of());
                return Reply.json(200, "true".equalsIgnoreCase(r.q.get("response_object")) ? named(t, stored) : idOnly(id));
            case "DELETE":
                checkWrite(r, coll, "delete", stored);
                items.remove(id);
                return new Reply(204, null, null);
            default: throw new HttpError(405, r.method + " not allowed");
        }
    }

    /** The permission checks the app's own permission names imply (clients, work types, projects). */
    private void checkWrite(Req r, String coll, String action, JsonObject obj) {
        String perm;
        if (coll.equals("clients")) perm = "time:client:" + action;
        else if (coll.equals("worktypes")) perm = "time:worktype:" + action;
        else if (coll.equals("projects") && action.equals("create"))
            perm = permitted(r.tenant, r.user, "time:project:create") || !bool(obj, "personal") ? "time:project:create" : "time:project:create:personal";
        else if (coll.equals("projects")) perm = "time:project:update:" + str(obj, "id");
        else return;
        if (!permitted(r.tenant, r.user, perm)) throw new HttpError(403, "Missing permission " + perm);
    }

    /** PUT semantics: 409 when the body's version is older than the stored one (unless version_ignore=true);
     *  otherwise the body's fields replace the stored ones, version + 1, updatedAt = now. */
    private static void mergeVersioned(Req r, JsonObject stored, Set<String> kept, Set<String> hidden) {
        JsonObject body = object(r.body);
        JsonElement v = body.get("version");
        long current = stored.has("version") ? stored.get("version").getAsLong() : 0;
        if (!"true".equalsIgnoreCase(r.q.get("version_ignore")) && v != null && v.isJsonPrimitive() && v.getAsLong() < current)
            throw new HttpError(409, "Version " + v.getAsLong() + " is older than the stored version " + current);
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            if (!kept.contains(e.getKey()) && !hidden.contains(e.getKey())) stored.add(e.getKey(), e.getValue());
        stored.addProperty("version", current + 1);
        stored.addProperty("updatedAt", date(System.currentTimeMillis()));
    }

    /** POST answer: the object with response_object=true, else just its id. */
    private static Reply created(Req r, JsonObject o) {
        return Reply.json(201, "true".equalsIgnoreCase(r.q.get("response_object")) ? o : idOnly(str(o, "id")));
    }

    private static JsonObject idOnly(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    private JsonArray list(Tenant t, String coll, Map<String, String> q, Predicate<JsonObject> scope) {
        BiFunction<JsonObject, String, JsonElement> resolve = (o, path) -> resolve(t, o, path);
        Predicate<JsonObject> f = Filter.parse(q.get("$filter"), resolve);
        JsonArray a = new JsonArray();
        t.coll(coll).values().stream().filter(scope).filter(f).sorted(Filter.order(q.get("$orderby"), resolve))
                .forEach(o -> a.add(named(t, o)));
        return a;
    }

    private static final Map<String, String> REFERENCES = Map.of("client", "clients", "project", "projects",
            "task", "tasks", "workType", "worktypes", "owner", "users", "user", "users");

    /** A copy for the answer: references are not expanded, but carry the name (a user's nickName) beside the id. */
    private static JsonObject named(Tenant t, JsonObject o) {
        JsonObject copy = o.deepCopy();
        REFERENCES.forEach((key, coll) -> {
            String id = refId(copy, key);
            JsonObject target = id == null ? null : t.coll(coll).get(id);
            String name = coll.equals("users") ? "nickName" : "name";
            if (target != null && target.has(name) && !copy.getAsJsonObject(key).has(name))
                copy.getAsJsonObject(key).add(name, target.get(name));
        });
        return copy;
    }

    /** Reads `a/b/c` from an object; a reference that only carries an id is looked up in its collection. */
    private JsonElement resolve(Tenant t, JsonObject o, String path) {
        JsonElement cur = o;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (cur == null || !cur.isJsonObject()) return null;
            JsonObject obj = cur.getAsJsonObject();
            if (i > 0 && !obj.has(parts[i]) && REFS.containsKey(parts[i - 1]) && str(obj, "id") != null) {
                JsonObject full = t.coll(REFS.get(parts[i - 1])).get(str(obj, "id"));
                if (full != null) obj = full;
            }
            cur = obj.get(parts[i]);
        }
        return cur;
    }

    // ---------------------------------------------------------------- reports

    /**
     * Sums the stored time records matching `$filter`, grouped by the `summary` key (e.g. `project/id;`).
     * Times are milliseconds (the app shows them with ms → h:mm): time = all, billableTime = billable
     * records, effectiveTime = records whose work type is effective (the project's flag when the work type
     * has none); money = sum of `price` of billable records; averagePricePerHour = money / billable hours;
     * averageTime = time / number of distinct UTC days on which the records start. Records with no value
     * for the key are summed under "null".
     */
    private Reply readTotals(Req r) {
        method(r, "GET");
        Tenant t = r.tenant;
        String key = Arrays.stream(nz(r.q.get("summary")).split(";")).map(String::trim).filter(s -> !s.isEmpty()).findFirst()
                .orElseThrow(() -> new HttpError(400, "summary is required"));
        Map<String, double[]> sums = new LinkedHashMap<>(); // time, billable, effective, money
        Map<String, Set<LocalDate>> days = new HashMap<>();
        for (JsonElement e : list(t, "timerecords", r.q, o -> true)) {
            JsonObject rec = e.getAsJsonObject();
            JsonElement k = resolve(t, rec, key);
            String group = k == null || k.isJsonNull() || !k.isJsonPrimitive() ? "null" : k.getAsString();
            long duration = duration(rec);
            boolean billable = bool(rec, "billable");
            JsonElement eff = resolve(t, rec, "workType/effective");
            if (eff == null || eff.isJsonNull()) eff = resolve(t, rec, "project/effective");
            double[] s = sums.computeIfAbsent(group, g -> new double[4]);
            s[0] += duration;
            if (billable) s[1] += duration;
            if (eff != null && eff.isJsonPrimitive() && eff.getAsBoolean()) s[2] += duration;
            if (billable && rec.has("price") && rec.get("price").isJsonPrimitive()) s[3] += rec.get("price").getAsDouble();
            Long start = Filter.millis(rec.get("start"));
            if (start != null) days.computeIfAbsent(group, g -> new HashSet<>()).add(Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).toLocalDate());
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            double[] s = e.getValue();
            int dayCount = days.getOrDefault(e.getKey(), Set.of()).size();
            JsonObject o = new JsonObject();
            o.addProperty("time", (long) s[0]);
            o.addProperty("billableTime", (long) s[1]);
            o.addProperty("effectiveTime", (long) s[2]);
            o.addProperty("money", Math.round(s[3] * 100) / 100.0);
            o.addProperty("averagePricePerHour", s[1] > 0 ? Math.round(s[3] / (s[1] / 3_600_000.0) * 100) / 100.0 : 0.0);
            o.addProperty("averageTime", dayCount > 0 ? (long) (s[0] / dayCount) : 0L);
            out.add(e.getKey(), o);
        }
        return Reply.json(200, out);
    }

    /** As Impulse.getDuration: the `duration` field (ms) when non-zero, else stop - start, else 0. */
    private static long duration(JsonObject rec) {
        JsonElement d = rec.get("duration");
        if (d != null && d.isJsonPrimitive() && d.getAsLong() != 0) return d.getAsLong();
        Long start = Filter.millis(rec.get("start")), stop = Filter.millis(rec.get("stop"));
        return start != null && stop != null ? stop - start : 0;
    }

    // ---------------------------------------------------------------- storage and small helpers

    private void store(Tenant t, String coll, JsonObject o, long now) {
        if (str(o, "id") == null) o.addProperty("id", UUID.randomUUID().toString());
        if (!coll.equals("users")) {
            if (!o.has("createdAt") || o.get("createdAt").isJsonNull()) o.addProperty("createdAt", date(now));
            if (!o.has("updatedAt") || o.get("updatedAt").isJsonNull()) o.addProperty("updatedAt", date(now));
        }
        if (!o.has("version") || o.get("version").isJsonNull()) o.addProperty("version", 1);
        t.coll(coll).put(str(o, "id"), o);
    }

    /** Seed convenience: strings like `@-2d09:30` become `/Date(ms)/` of that UTC time, days from today. */
    private static JsonElement relativeDates(JsonElement e, long now) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(relativeDates(x, now)));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), relativeDates(x.getValue(), now)));
            return o;
        }
        Matcher m = e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? RELATIVE_DATE.matcher(e.getAsString()) : null;
        if (m == null || !m.matches()) return e;
        long midnight = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        return new JsonPrimitive(date(midnight + Long.parseLong(m.group(1)) * 86_400_000L
                + Long.parseLong(m.group(2)) * 3_600_000L + Long.parseLong(m.group(3)) * 60_000L));
    }

    private static JsonObject userByEmail(Tenant t, String email) {
        for (JsonObject u : t.coll("users").values()) if (email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    private static JsonObject object(String body) {
        JsonElement e = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
        if (!e.isJsonObject()) throw new HttpError(400, "A JSON object is expected");
        return e.getAsJsonObject();
    }

    private static JsonObject ref(String id) { return idOnly(id); }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase("true");
    }

    private static String refId(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? str(e.getAsJsonObject(), "id") : null;
    }

    private static String nz(String s) { return s == null ? "" : s; }

    static String date(long ms) { return "/Date(" + ms + ")/"; }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return String.format("%032x", new BigInteger(1, b));
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hex equality ignoring case and leading zeros (a BigInteger-based MD5 drops them). */
    private static boolean sameHex(String a, String b) {
        return a.replaceFirst("^0+", "").equalsIgnoreCase(b.trim().replaceFirst("^0+", ""));
    }
}
