// Stand-in for the charging backend that NoaApi calls, which cannot be had here. It keeps a couple
// of accounts and a handful of sites in São Paulo in memory and answers exactly NoaApi's calls,
// computing each answer from the request: distances, availability, wallet checks, and sessions
// whose energy and cost follow from the time elapsed.
// Run alone: java stubs/NoaBackend.java [port] (the port defaults to the one of the app's
// api_base_url setting). The tests start it in-process through start(port).
package br.com.ralrirel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NoaBackend {
    static final double MIN_WALLET_TO_START = 5.0;
    // A session reports STARTING for this long, then charges at the connector's full power.
    static final long STARTING_SEC = 3;
    static final double BATTERY_KWH = 60, START_SOC_PCT = 20;
    static final Set<String> BUSY = Set.of("PREPARING", "CHARGING", "SUSPENDED_EV", "SUSPENDED_EVSE",
        "FINISHING", "OCCUPIED", "RESERVED");

    static final class Account {
        final String email, password, token, vehicleId;
        double wallet;

        Account(String email, String password, String token, String vehicleId, double wallet) {
            this.email = email; this.password = password; this.token = token;
            this.vehicleId = vehicleId; this.wallet = wallet;
        }
    }

    static final class Site {
        final String id, name, address, city = "São Paulo", state = "SP";
        final double lat, lng;
        final boolean active, is24h;
        final List<Connector> connectors = new ArrayList<>();

        Site(String id, String name, String address, double lat, double lng, boolean active, boolean is24h) {
            this.id = id; this.name = name; this.address = address;
            this.lat = lat; this.lng = lng; this.active = active; this.is24h = is24h;
        }

        Site add(String id, String chargePoint, String type, String powerType, double kw, String status,
                 double price, double startFee) {
            connectors.add(new Connector(this, id, chargePoint, type, powerType, kw, status, price, startFee));
            return this;
        }
    }

    static final class Connector {
        final Site site;
        final String id, chargePointName, type, powerType;
        final double maxPowerKw, pricePerKwh, startFee;
        String status;

        Connector(Site site, String id, String chargePointName, String type, String powerType, double maxPowerKw,
                  String status, double pricePerKwh, double startFee) {
            this.site = site; this.id = id; this.chargePointName = chargePointName; this.type = type;
            this.powerType = powerType; this.maxPowerKw = maxPowerKw; this.status = status;
            this.pricePerKwh = pricePerKwh; this.startFee = startFee;
        }

        boolean canStart() {
            return site.active && (status.equals("AVAILABLE") || status.equals("PREPARING"));
        }
    }

    static final class Session {
        final String id;
        final Account account;
        final Connector connector;
        final long startedAt = System.currentTimeMillis();
        long endedAt;

        Session(String id, Account account, Connector connector) {
            this.id = id; this.account = account; this.connector = connector;
        }

        long durationSec() {
            return ((endedAt > 0 ? endedAt : System.currentTimeMillis()) - startedAt) / 1000;
        }

        double energyKwh() {
            return connector.maxPowerKw * Math.max(0, durationSec() - STARTING_SEC) / 3600.0;
        }

        double total() {
            return Math.round((energyKwh() * connector.pricePerKwh + connector.startFee) * 100) / 100.0;
        }

        String status() {
            if (endedAt > 0) return "COMPLETED";
            return durationSec() < STARTING_SEC ? "STARTING" : "CHARGING";
        }
    }

    /** An answer other than 200: its status code and the message that the app shows. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final List<Account> accounts = List.of(
        new Account("motorista@exemplo.com.br", "recarga123", "tok-motorista", "veh-1", 120.0),
        new Account("saldo.baixo@exemplo.com.br", "recarga123", "tok-saldo-baixo", "veh-2", 3.5));
    final List<Site> sites = List.of(
        new Site("paulista", "Eletroposto Paulista", "Av. Paulista, 1578", -23.5614, -46.6559, true, true)
            .add("c-101", "Paulista DC 1", "CCS2", "DC", 150, "AVAILABLE", 2.49, 2.0)
            .add("c-102", "Paulista DC 1", "CHADEMO", "DC", 50, "AVAILABLE", 2.49, 2.0)
            .add("c-103", "Paulista AC", "TYPE2", "AC", 22, "CHARGING", 1.79, 0),
        new Site("ibirapuera", "Parque Ibirapuera", "Av. Pedro Álvares Cabral, s/n", -23.5874, -46.6576, true, false)
            .add("c-201", "Ibirapuera AC", "TYPE2", "AC", 7.4, "AVAILABLE", 1.59, 0)
            .add("c-202", "Ibirapuera AC", "TYPE2", "AC", 7.4, "FAULTED", 1.59, 0),
        new Site("eldorado", "Shopping Eldorado", "Av. Rebouças, 3970", -23.5726, -46.6961, true, false)
            .add("c-301", "Eldorado DC", "CCS2", "DC", 60, "CHARGING", 2.19, 1.5)
            .add("c-302", "Eldorado DC", "CCS2", "DC", 60, "OCCUPIED", 2.19, 1.5),
        new Site("pinheiros", "Posto Pinheiros", "R. dos Pinheiros, 870", -23.5665, -46.6846, false, true)
            .add("c-401", "Pinheiros AC", "TYPE2", "AC", 22, "UNAVAILABLE", 1.69, 0));
    final List<Session> sessions = new ArrayList<>();

    /** Serves on the loopback address; requests are handled one at a time. */
    public static HttpServer start(int port) throws IOException {
        NoaBackend backend = new NoaBackend();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
            Matcher m = Pattern.compile("\"api_base_url\">[a-z]+://[^:/]+:(\\d+)").matcher(strings);
            if (!m.find()) throw new IllegalStateException("api_base_url has no port");
            port = Integer.parseInt(m.group(1));
        }
        start(port);
        System.out.println("Charging backend stand-in on http://127.0.0.1:" + port + "/");
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex);
            if (answer == null) code = 204;
        } catch (Refusal r) {
            code = r.code;
            answer = Map.of("message", r.getMessage());
        }
        byte[] bytes = answer == null ? new byte[0] : json(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    Object route(String method, String path, HttpExchange ex) throws IOException {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + String.join("/", parts).replaceAll("(sites|sessions)/(?!active$)[^/]+", "$1/{id}");
        if (route.equals("POST auth/login")) {
            Map<String, String> body = body(ex);
            Account account = accounts.stream()
                .filter(a -> a.email.equalsIgnoreCase(body.get("email")) && a.password.equals(body.get("password")))
                .findFirst().orElseThrow(() -> new Refusal(401, "E-mail ou senha incorretos."));
            return Map.of("token", account.token);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account account = accounts.stream().filter(a -> ("Bearer " + a.token).equals(auth)).findFirst()
            .orElseThrow(() -> new Refusal(401, "Sua sessão expirou. Entre de novo."));
        switch (route) {
            case "GET sites": {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                List<Map<String, Object>> list = new ArrayList<>();
                for (Site site : sites) {
                    Map<String, Object> json = site(site);
                    if (query.containsKey("lat") && query.containsKey("lng")) {
                        json.put("distanceKm", distanceKm(Double.parseDouble(query.get("lat")),
                            Double.parseDouble(query.get("lng")), site.lat, site.lng));
                    }
                    list.add(json);
                }
                list.sort(Comparator.comparingDouble(s -> s.get("distanceKm") == null ? 0 : (Double) s.get("distanceKm")));
                return list;
            }
            case "GET sites/{id}": {
                Site site = sites.stream().filter(s -> s.id.equals(parts[1])).findFirst()
                    .orElseThrow(() -> new Refusal(404, "Eletroposto não encontrado."));
                Map<String, Object> json = site(site);
                List<Map<String, Object>> connectors = new ArrayList<>();
                for (Connector c : site.connectors) {
                    connectors.add(map("id", c.id, "chargePointName", c.chargePointName, "type", c.type,
                        "powerType", c.powerType, "maxPowerKw", c.maxPowerKw, "status", c.status,
                        "canStart", c.canStart(), "pricePerKwh", c.pricePerKwh, "startFee", c.startFee));
                }
                json.put("connectors", connectors);
                return json;
            }
            case "GET wallet":
                return Map.of("available", account.wallet);
            case "GET vehicles/default":
                return Map.of("id", account.vehicleId);
            case "GET sessions/active":
                return sessions.stream().filter(s -> s.account == account && s.endedAt == 0).findFirst()
                    .map(NoaBackend::session).orElse(null);
            case "POST sessions": {
                String connectorId = body(ex).get("connectorId");
                Connector connector = sites.stream().flatMap(s -> s.connectors.stream())
                    .filter(c -> c.id.equals(connectorId)).findFirst()
                    .orElseThrow(() -> new Refusal(404, "Conector não encontrado."));
                if (!connector.canStart()) throw new Refusal(409, "Este conector não está disponível.");
                if (account.wallet < MIN_WALLET_TO_START) {
                    throw new Refusal(409, "Saldo insuficiente na carteira.");
                }
                Session session = new Session("ses-" + (sessions.size() + 1), account, connector);
                sessions.add(session);
                connector.status = "CHARGING";
                return session(session);
            }
            case "GET sessions/{id}":
                return session(own(account, parts[1]));
            case "POST sessions/{id}/stop": {
                Session session = own(account, parts[1]);
                if (session.endedAt > 0) throw new Refusal(409, "Esta recarga já terminou.");
                session.endedAt = System.currentTimeMillis();
                account.wallet -= session.total();
                session.connector.status = "AVAILABLE";
                return session(session);
            }
            default:
                throw new Refusal(404, "Caminho desconhecido: " + path);
        }
    }

    Session own(Account account, String id) {
        return sessions.stream().filter(s -> s.id.equals(id) && s.account == account).findFirst()
            .orElseThrow(() -> new Refusal(404, "Recarga não encontrada."));
    }

    static Map<String, Object> site(Site site) {
        long available = site.connectors.stream().filter(c -> c.status.equals("AVAILABLE")).count();
        long busy = site.connectors.stream().filter(c -> BUSY.contains(c.status)).count();
        return map("id", site.id, "name", site.name, "address", site.address, "city", site.city,
            "state", site.state, "lat", site.lat, "lng", site.lng, "active", site.active, "is24h", site.is24h,
            "available", available, "busy", busy, "total", site.connectors.size(),
            "maxPowerKw", site.connectors.stream().mapToDouble(c -> c.maxPowerKw).max().orElse(0),
            "minPricePerKwh", site.connectors.stream().<Double>map(c -> c.pricePerKwh).min(Double::compare).orElse(null));
    }

    static Map<String, Object> session(Session s) {
        String status = s.status();
        double energy = s.energyKwh();
        return map("id", s.id, "status", status, "energyKwh", energy,
            "powerKw", status.equals("CHARGING") ? s.connector.maxPowerKw : 0.0,
            "socPct", Math.min(100, START_SOC_PCT + energy / BATTERY_KWH * 100), "total", s.total(),
            "durationSec", s.durationSec(), "connectorType", s.connector.type, "siteName", s.connector.site.name,
            "failureReason", null);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The request's flat JSON object; NoaApi sends only strings and nulls. */
    static Map<String, String> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|null)").matcher(text);
        Map<String, String> body = new HashMap<>();
        while (m.find()) body.put(m.group(1), m.group(2) == null ? null : unescape(m.group(2)));
        return body;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // Credentials hold no control characters: an escape is the character itself, or u and four hex digits.
            char e = s.charAt(++i);
            if (e == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(e);
            }
        }
        return out.toString();
    }

    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map) {
            List<String> fields = new ArrayList<>();
            ((Map<?, ?>) value).forEach((k, v) -> fields.add(json(k) + ":" + json(v)));
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(json(item));
            return "[" + String.join(",", items) + "]";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
