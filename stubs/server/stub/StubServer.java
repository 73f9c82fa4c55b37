/*
 * Stand-in server for this machine only, replacing two servers that can't be had here:
 * - the game's CDN: files under stubs/cdn/ (GET /Client/web/...), a copy of the game folder with
 *   newer versions than the app's assets;
 * - the SDK's server (Constants.baseUrl): the API that ServerApi posts to (/api/...) and the pages
 *   the SDK shows. Accounts, codes and orders live in memory; SMS codes are printed to this
 *   console instead of sent; sign-in is not rebuilt beyond checking accounts against this memory,
 *   and the pay page always answers unpaid.
 * Start: java stubs/server/stub/StubServer.java [port] (port 8765 by default, as the manifest's
 * yyrh_server_url says; the CDN host is mapped here by the run that hosts the app).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class StubServer {

    static class Account {
        String userId;
        String name;
        String pwd;
        String token;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Random random = new Random();
    private final File cdnRoot;
    private int nextUserId = 10001;

    StubServer(File cdnRoot) {
        this.cdnRoot = cdnRoot;
    }

    public static HttpServer start(int port, File cdnRoot) throws IOException {
        StubServer stub = new StubServer(cdnRoot);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + ", CDN files from " + cdnRoot);
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, new File(args.length > 1 ? args[1] : "stubs/cdn"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/api/")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String answer;
            synchronized (this) {
                answer = api(path.substring(5), form, base);
            }
            send(exchange, 200, "application/json; charset=utf-8", answer);
        } else if (path.endsWith(".html") && !path.startsWith("/Client/")) {
            send(exchange, 200, "text/html; charset=utf-8", page(path, exchange.getRequestURI().getQuery()));
        } else {
            File file = new File(cdnRoot, path);
            if (!path.contains("..") && file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream os = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), os);
                }
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private String api(String name, Map<String, String> form, String base) {
        System.out.println("api " + name + " " + form);
        if (form.getOrDefault("game_code", "").isEmpty()) {
            return fail("游戏参数错误");
        }
        switch (name) {
            case "init":
                return ok("初始化成功", "\"float_menu\":true,\"real_name\":true");
            case "login": {
                String token = form.getOrDefault("token", "");
                if (token.isEmpty()) {
                    return fail("渠道登录失败");
                }
                Account account = accounts.get("channel:" + token);
                if (account == null) {
                    account = newAccount("channel:" + token, null);
                }
                return user("登录成功", account);
            }
            case "account_login": {
                Account account = accounts.get(form.get("uname"));
                if (account == null) {
                    return fail("账号不存在");
                }
                if (account.pwd == null || !account.pwd.equals(form.get("pwd"))) {
                    return fail("密码错误");
                }
                return user("登录成功", account);
            }
            case "register": {
                String uname = form.getOrDefault("uname", "");
                if (accounts.containsKey(uname)) {
                    return fail("账号已存在");
                }
                return user("注册成功", newAccount(uname, form.get("pwd")));
            }
            case "send_code": {
                String code = String.valueOf(100000 + random.nextInt(900000));
                codes.put(code, form.get("phone"));
                System.out.println("[SMS] to " + form.get("phone") + " (" + form.get("action") + "): code " + code);
                return ok("验证码已发送", "");
            }
            case "phone_register": {
                // The secret is taken as opaque: this stand-in holds no private key.
                String phone = codes.remove(form.getOrDefault("code", ""));
                if (phone == null) {
                    return fail("验证码错误");
                }
                if (accounts.containsKey(phone)) {
                    return fail("手机号已注册");
                }
                return user("注册成功", newAccount(phone, form.get("secret")));
            }
            case "create_order": {
                if (form.getOrDefault("uid", "").isEmpty()) {
                    return fail("请先登录");
                }
                String orderId = "O" + System.currentTimeMillis() + random.nextInt(1000);
                orders.put(orderId, form);
                return ok("下单成功", "\"order_id\":\"" + orderId + "\",\"url\":\"" + base + "/pay.html?order_id=" + orderId + "\"");
            }
            case "upload_role":
                System.out.println("[role] recorded " + form);
                return ok("上报成功", "");
            default:
                return fail("未知接口");
        }
    }

    private Account newAccount(String name, String pwd) {
        Account account = new Account();
        account.userId = String.valueOf(nextUserId++);
        account.name = name;
        account.pwd = pwd;
        account.token = Long.toHexString(random.nextLong());
        accounts.put(name, account);
        return account;
    }

    private String page(String path, String query) {
        String body;
        switch (path) {
            case "/protocol.html":
                body = "<h3>用户协议</h3><p>本协议是您与游戏运营方之间的约定。</p>";
                break;
            case "/list.html":
                body = "<h3>用户中心</h3><p>" + query + "</p>";
                break;
            case "/user_info_bind.html":
                body = "<h3>实名认证</h3><p>" + query + "</p>";
                break;
            case "/pay.html":
                String orderId = query == null ? "" : query.replace("order_id=", "");
                body = "<h3>充值</h3><p>订单 " + orderId + (orders.containsKey(orderId) ? " 未支付" : " 不存在") + "</p>";
                break;
            default:
                body = "<p>not found</p>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    private static String user(String msg, Account account) {
        return ok(msg, "\"user_id\":\"" + account.userId + "\",\"uname\":" + quote(account.name)
                + ",\"token\":\"" + account.token + "\",\"real_name_bound\":false");
    }

    private static String ok(String msg, String data) {
        return "{\"code\":0,\"msg\":" + quote(msg) + ",\"data\":{" + data + "}}";
    }

    private static String fail(String msg) {
        return "{\"code\":1,\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
