// Stand-in for the account server that the SDK signs in to (accounts, SMS verify codes, billing).
// A plain JDK HTTP server on this machine that keeps its accounts in memory; it prints the verify
// codes that the real service would send by SMS, and its billing always answers unpaid.
// Start: java stubs/accountserver/AccountServer.java [port]   (port 8090 by default, as DYSDK.SERVER)
package accountserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class AccountServer {
    static class Account {
        String name;
        String password;
        String openId;
        boolean guest;
    }

    public final HttpServer http;
    // telephone -> the verify code last sent to it
    public final Map<String, String> codes = new HashMap<>();
    // the request URIs as an access log keeps them (a form sent by POST stays out of it)
    public final List<String> uris = new CopyOnWriteArrayList<>();
    final Map<String, Account> accounts = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final String key = Long.toHexString(random.nextLong());
    boolean keyGiven = false;
    int lastId = 10000;

    public AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/key", p -> {
            keyGiven = true;
            return "{\"errorCode\":0,\"errorMsg\":\"\",\"data\":{\"key\":\"" + key + "\"}}";
        });
        route("/login", this::login);
        route("/quickRegister", p -> session(newAccount("guest" + (lastId + 1), randomDigits(8), true)));
        route("/genVerify", this::genVerify);
        route("/register", this::register);
        route("/reset", this::reset);
        route("/bind", this::bind);
        route("/pay", p -> {
            System.out.println("pay by " + p.get("username") + ": " + p.get("order") + " (billing stand-in: unpaid)");
            return error(10, "支付未完成");
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new AccountServer(port);
        System.out.println("account server stand-in on http://127.0.0.1:" + port);
    }

    // answers GET <path>?k=v&..., or POST <path> with the form k=v&... as its body, with JSON;
    // once a key is handed out, every other request must carry its sign
    void route(String path, Function<Map<String, String>, String> handler) {
        http.createContext(path, exchange -> {
            Map<String, String> params = new HashMap<>();
            uris.add(exchange.getRequestURI().toString());
            String query = exchange.getRequestURI().getRawQuery();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            String body;
            if (keyGiven && !path.equals("/key") && !sign(params).equals(params.get("sign"))) {
                body = error(2, "签名错误");
            } else {
                body = handler.apply(params);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    // MD5 of the params sorted by name (sign left out), "k=v" joined by '&', followed by the key;
    // the digest's bytes are written as signed decimals, as the SDK writes them
    String sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.append(key).toString().getBytes())) {
                hex.append(b);
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String login(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        if (account == null || !account.password.equals(p.get("password"))) {
            return error(3, "帐号或密码错误");
        }
        return session(account);
    }

    String genVerify(Map<String, String> p) {
        String telephone = p.get("telephone");
        if (telephone == null || telephone.isEmpty()) {
            return error(4, "手机号不能为空");
        }
        String code = randomDigits(6);
        codes.put(telephone, code);
        System.out.println("verify code for " + telephone + ": " + code);
        return error(0, "");
    }

    String register(Map<String, String> p) {
        String name = p.get("username");
        if (!codes.remove(name, p.get("code"))) {
            return error(5, "验证码错误");
        }
        if (accounts.containsKey(name)) {
            return error(6, "帐号已存在");
        }
        return session(newAccount(name, p.get("password"), false));
    }

    String reset(Map<String, String> p) {
        String name = p.get("username");
        if (!codes.remove(name, p.get("code"))) {
            return error(5, "验证码错误");
        }
        Account account = accounts.get(name);
        if (account == null || account.guest) {
            return error(7, "帐号不存在");
        }
        account.password = p.get("password");
        return session(account);
    }

    String bind(Map<String, String> p) {
        String name = p.get("newUsername");
        if (!codes.remove(name, p.get("code"))) {
            return error(5, "验证码错误");
        }
        Account guest = accounts.get(p.get("oldUsername"));
        if (guest == null || !guest.guest || !guest.password.equals(p.get("oldPassword"))) {
            return error(8, "游客帐号或密码错误");
        }
        if (accounts.containsKey(name)) {
            return error(6, "帐号已存在");
        }
        accounts.remove(guest.name);
        guest.name = name;
        guest.password = p.get("newPassword");
        guest.guest = false;
        accounts.put(name, guest);
        return session(guest);
    }

    Account newAccount(String name, String password, boolean guest) {
        Account account = new Account();
        account.name = name;
        account.password = password;
        account.openId = "dy" + (++lastId);
        account.guest = guest;
        accounts.put(name, account);
        return account;
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    // a fresh token for a signed-in account; names and passwords hold only letters and digits
    static String session(Account a) {
        return "{\"errorCode\":0,\"errorMsg\":\"\",\"data\":{\"token\":\"" + UUID.randomUUID() + "\",\"name\":\""
                + a.name + "\",\"password\":\"" + a.password + "\",\"openId\":\"" + a.openId + "\"}}";
    }

    static String error(int code, String msg) {
        return "{\"errorCode\":" + code + ",\"errorMsg\":\"" + msg + "\"}";
    }
}
