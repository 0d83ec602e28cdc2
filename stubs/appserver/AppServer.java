/* Stand-in for the app's own server, which can't be had: the sign-in, account and billing service the code
   calls at vc.service.example (https), app-server.example, service.example, app.example, help.example and
   docs.example, and www.baidu.com, which the app asks for the time. A small local HTTP and HTTPS server on the
   JDK's com.sun.net.httpserver that answers the pages the code calls, in the form the code reads them: the API
   pages POST form params and get Base64 of JSON (VoiceUtil.decode); the redeem-code check (convert_code.jsp)
   and the banner data (app_data.jsp) get plain JSON; help pages get a small HTML page; a banner's picture is a
   plain one-colour PNG made here; www.baidu.com answers with its Date header.

   start() points the run's HTTP connections at it through the JVM's proxy settings (http.proxyHost/Port and
   https.proxyHost/Port): a small proxy in front hands plain requests to the HTTP server and CONNECT tunnels to
   the HTTPS server, whose certificate for the code's hosts is made at run time (keytool), with a trust store
   holding only it that becomes HttpsURLConnection's default; stop() undoes that. The URLs in the code stay as
   they are; other hosts are not reached (https ones fail the certificate check).

   Billing answers unpaid: user_pay.jsp reports an order paid only after a test's own setOrderPaid call; a
   redeem code exists only after addRedeemCode; an account exists after user_login.jsp or addAccount; a newer
   version only after publishVersion (otherwise the client's own version is the newest); a banner only after
   addBanner. */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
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
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class AppServer {
    /** The hosts the code names; the HTTPS certificate covers them. */
    private static final String[] HOSTS = {"vc.service.example", "app-server.example", "service.example",
            "app.example", "help.example", "docs.example", "www.baidu.com"};
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final String STORE_PASSWORD = "stand-in";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Where app_data.jsp says banner N's picture is ("N.png" is appended). */
    static final String BANNER_PICTURE_URL = "http://service.example/audiocut/banner/";
    /** The banners' picture colours, one per banner in turn, so that the pages tell apart. */
    private static final int[] BANNER_COLOURS = {0xFF3F51B5, 0xFF00897B, 0xFFEF6C00};
    /** Where check_update.jsp says the new version's package is. */
    static final String DOWNLOAD_URL = "https://vc.service.example/audiocut/download/audiocut.apk";

    private static AppServer running;
    private static File keyStoreFile;

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "app-server");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ServerSocket proxySocket;
    private final Map<String, String> savedProperties = new HashMap<>();
    private SSLSocketFactory savedSocketFactory;

    /** The goods on sale: id, name, price (yuan), days of membership. */
    private static final Object[][] GOODS = {
            {1, "1个月", 18.6, 31},
            {2, "12个月", 58.0, 366},
            {3, "永久会员", 98.0, 36600},
    };

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Boolean> paidOrders = new HashMap<>();
    /** Orders already turned into membership, by order id: the openId they went to. */
    private final Map<String, String> appliedOrders = new HashMap<>();
    private final Map<String, Float> redeemCodes = new HashMap<>();
    private int publishedVersion;
    private String publishedVersionName = "";
    private String publishedUpdateInfo = "";
    /** The banners' links, in the order app_data.jsp lists them. */
    private final List<String> bannerUrls = new ArrayList<>();

    static final class Account {
        int userId;
        String username = "";
        String nickname = "";
        String avatarUrl = "";
        String password;
        long expireVipDate;
    }

    private AppServer() {
    }

    /** Starts the stand-in (once; later calls return the running one) and points the run at it. */
    public static synchronized AppServer start() {
        if (running == null) {
            AppServer server = new AppServer();
            try {
                server.open();
            } catch (Exception e) {
                server.close();
                throw new IllegalStateException("the server stand-in did not start", e);
            }
            running = server;
        }
        return running;
    }

    /** Stops the stand-in, forgets its state and gives the run its own connection settings back. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The running stand-in, null when none is. */
    public static synchronized AppServer get() {
        return running;
    }

    // ---- what a test may set: the service's own records ----

    /** Records the order as paid, as the payment provider would tell the service. */
    public synchronized void setOrderPaid(String orderId) {
        paidOrders.put(orderId, true);
    }

    /** A redeem code worth price yuan; "ONE..." codes can be used once, "ALWAYS..." codes again and again. */
    public synchronized void addRedeemCode(String code, float price) {
        redeemCodes.put(code, price);
    }

    /** An account as the sign-in would have made it; expireVipDate 0 for none. */
    public synchronized void addAccount(String openId, String nickname, String password, long expireVipDate) {
        Account account = account(openId);
        account.nickname = nickname;
        account.password = password;
        account.expireVipDate = expireVipDate;
    }

    /** From now on app_config.jsp and check_update.jsp report this version as the newest. */
    public synchronized void publishVersion(int versionCode, String versionName, String updateInfo) {
        publishedVersion = versionCode;
        publishedVersionName = versionName;
        publishedUpdateInfo = updateInfo;
    }

    /** From now on app_data.jsp lists one more banner, whose tap opens url; its picture is served here. */
    public synchronized void addBanner(String url) {
        bannerUrls.add(url);
    }

    // ---- the server ----

    private void open() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        KeyStore keyStore = loadKeyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("app-server", keyStore.getCertificate("app-server"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        HttpHandler handler = this::handle;
        httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        httpServer.createContext("/", handler);
        httpServer.setExecutor(executor);
        httpServer.start();
        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        httpsServer.createContext("/", handler);
        httpsServer.setExecutor(executor);
        httpsServer.start();
        proxySocket = new ServerSocket(0, 50, loopback);
        executor.execute(this::acceptProxyClients);

        for (String key : PROXY_KEYS) {
            savedProperties.put(key, System.getProperty(key));
        }
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", loopback.getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(proxySocket.getLocalPort()));
        }
        savedSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    private void close() {
        if (savedSocketFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(savedSocketFactory);
        }
        for (Map.Entry<String, String> entry : savedProperties.entrySet()) {
            if (entry.getValue() == null) {
                System.clearProperty(entry.getKey());
            } else {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        if (proxySocket != null) {
            try {
                proxySocket.close();
            } catch (IOException ignored) {
            }
        }
        executor.shutdownNow();
    }

    /** A key and self-signed certificate for the code's hosts, made once a run with the JDK's keytool. */
    private static KeyStore loadKeyStore() throws Exception {
        if (keyStoreFile == null) {
            File dir = Files.createTempDirectory("app-server").toFile();
            File file = new File(dir, "app-server.p12");
            StringBuilder names = new StringBuilder();
            for (String host : HOSTS) {
                names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
            }
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "app-server",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=" + HOSTS[0], "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", file.getAbsolutePath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            if (process.waitFor() != 0 || !file.isFile()) {
                throw new IOException("keytool failed: " + output);
            }
            file.deleteOnExit();
            dir.deleteOnExit();
            keyStoreFile = file;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        return keyStore;
    }

    // ---- the proxy: CONNECT leads to the HTTPS server, other requests go to the HTTP server ----

    private void acceptProxyClients() {
        while (!proxySocket.isClosed()) {
            try {
                final Socket client = proxySocket.accept();
                executor.execute(() -> proxy(client));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                return;
            }
        }
    }

    private void proxy(Socket client) {
        try (Socket browser = client) {
            InputStream in = browser.getInputStream();
            OutputStream out = browser.getOutputStream();
            String head = readHead(in);
            boolean connect = head.startsWith("CONNECT ");
            InetSocketAddress target = (connect ? httpsServer : httpServer).getAddress();
            try (Socket upstream = new Socket(target.getAddress(), target.getPort())) {
                if (connect) {
                    out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } else {
                    upstream.getOutputStream().write(toOriginForm(head).getBytes(StandardCharsets.ISO_8859_1));
                }
                executor.execute(() -> pump(in, upstream));
                pump(upstream.getInputStream(), browser);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * A proxy request's head as the server takes it: the absolute URI in the request line becomes
     * its path and query ("/" for none), and the connection closes after one reply.
     */
    private static String toOriginForm(String head) {
        String[] lines = head.split("\r\n");
        String[] request = lines[0].split(" ");
        URI uri = URI.create(request[1]);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        StringBuilder sb = new StringBuilder(request[0]).append(' ').append(path)
                .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(' ').append(request[2]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].toLowerCase(java.util.Locale.ROOT);
            if (!lines[i].isEmpty() && !name.startsWith("connection:") && !name.startsWith("proxy-connection:")) {
                sb.append(lines[i]).append("\r\n");
            }
        }
        return sb.append("Connection: close\r\n\r\n").toString();
    }

    /** Copies until the end of from, then ends the output of the socket it goes to. */
    private static void pump(InputStream from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** The request line and headers, up to the blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) != -1) {
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString("ISO-8859-1");
    }

    // ---- the pages ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.contains(":")) {
                    host = host.substring(0, host.indexOf(':'));
                }
            }
            Map<String, String> params = new HashMap<>();
            parseForm(uri.getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            String path = uri.getPath() == null ? "" : uri.getPath();
            if ("www.baidu.com".equals(host)) {
                send(exchange, 200, "text/html; charset=utf-8", page("time").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.endsWith("/download/audiocut.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", packageBytes());
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/banner/") && name.matches("\\d+\\.png")) {
                send(exchange, 200, "image/png", bannerPicture(Integer.parseInt(name.substring(0, name.indexOf('.')))));
                return;
            }
            JSONObject reply;
            switch (name) {
                case "app_data.jsp":
                    send(exchange, 200, "application/json; charset=utf-8",
                            appData().toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "convert_code.jsp":
                    send(exchange, 200, "application/json; charset=utf-8",
                            redeem(params.get("code")).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "app_config.jsp":
                    reply = appConfig(params);
                    break;
                case "user_login.jsp":
                    reply = login(params);
                    break;
                case "verify_login.jsp":
                    reply = verifyLogin(params);
                    break;
                case "modify_password.jsp":
                    reply = modifyPassword(params);
                    break;
                case "delete_user_ready.jsp":
                    reply = deleteUser(params);
                    break;
                case "check_update.jsp":
                    reply = checkUpdate(params);
                    break;
                case "pay_goods_list.jsp":
                    reply = goodsList();
                    break;
                case "user_pay.jsp":
                    reply = userPay(params);
                    break;
                case "pay_limit.jsp":
                    reply = new JSONObject().put("payLimit", "0");
                    break;
                default:
                    if (name.endsWith(".jsp")) {
                        send(exchange, 200, "text/html; charset=utf-8", page(name).getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                    return;
            }
            byte[] body = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, "text/plain; charset=utf-8", body);
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject appData() throws JSONException {
        JSONArray banners = new JSONArray();
        for (int i = 0; i < bannerUrls.size(); i++) {
            banners.put(new JSONObject().put("picture", BANNER_PICTURE_URL + i + ".png").put("url", bannerUrls.get(i)));
        }
        return new JSONObject().put("bannerGalleryBeanList", banners);
    }

    /** Banner n's picture: a 720 x 280 PNG of one colour. */
    private static byte[] bannerPicture(int n) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(720, 280, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[720 * 280];
        Arrays.fill(pixels, BANNER_COLOURS[n % BANNER_COLOURS.length]);
        image.setRGB(0, 0, 720, 280, pixels, 0, 720);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private synchronized JSONObject appConfig(Map<String, String> params) throws JSONException {
        return new JSONObject().put("code", 200)
                .put("payOpen", 1).put("wxPay", 1).put("aliPay", 1).put("qqPay", 1)
                .put("latestVersion", newestVersion(params))
                .put("freeSaveLimit", 3)
                .put("serverTime", System.currentTimeMillis());
    }

    private synchronized JSONObject login(Map<String, String> params) throws JSONException {
        String openId = params.get("openId");
        if (isEmpty(openId)) {
            return error(400, "登录信息不完整");
        }
        Account account = account(openId);
        if (!isEmpty(params.get("nickname"))) {
            account.nickname = params.get("nickname");
        }
        if (!isEmpty(params.get("avatarUrl"))) {
            account.avatarUrl = params.get("avatarUrl");
        }
        return user(account);
    }

    private synchronized JSONObject verifyLogin(Map<String, String> params) throws JSONException {
        Account account = accounts.get(params.get("openId"));
        return account == null ? error(401, "登录已失效，请重新登录") : user(account);
    }

    private synchronized JSONObject modifyPassword(Map<String, String> params) throws JSONException {
        Account account = accounts.get(params.get("openId"));
        if (account == null) {
            return error(401, "登录已失效，请重新登录");
        }
        if (account.password == null || !account.password.equals(params.get("oldPassword"))) {
            return error(400, "原密码错误");
        }
        account.password = params.get("newPassword");
        return new JSONObject().put("code", 200);
    }

    private synchronized JSONObject deleteUser(Map<String, String> params) throws JSONException {
        if (accounts.remove(params.get("openId")) == null) {
            return error(400, "账号不存在");
        }
        return new JSONObject().put("code", 200);
    }

    private synchronized JSONObject checkUpdate(Map<String, String> params) throws JSONException {
        int newest = newestVersion(params);
        return new JSONObject().put("code", 200)
                .put("versionCode", newest)
                .put("versionName", newest == publishedVersion ? publishedVersionName : params.get("versionName"))
                .put("updateInfo", newest == publishedVersion ? publishedUpdateInfo : "")
                .put("downloadUrl", DOWNLOAD_URL);
    }

    private JSONObject goodsList() throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] goods : GOODS) {
            list.put(new JSONObject().put("categoryName", "VIP会员").put("goodsId", goods[0])
                    .put("name", goods[1]).put("price", goods[2]).put("describe", "全部功能，" + goods[3] + "天"));
        }
        return new JSONObject().put("code", 200).put("goodsList", list);
    }

    /** Paid only when a test has set the order paid; each paid order gives its goods' days once. */
    private synchronized JSONObject userPay(Map<String, String> params) throws JSONException {
        String orderId = params.get("orderId");
        String openId = params.get("openId");
        if (isEmpty(orderId) || isEmpty(openId)) {
            return error(300, "订单信息不完整");
        }
        String appliedTo = appliedOrders.get(orderId);
        if (appliedTo != null) {
            return new JSONObject().put("code", 200).put("openId", appliedTo)
                    .put("expireVipDateL", account(appliedTo).expireVipDate);
        }
        if (!paidOrders.containsKey(orderId)) {
            return error(400, "未查询到该订单的支付结果，请稍后再试");
        }
        Object[] goods = null;
        for (Object[] g : GOODS) {
            if (String.valueOf(g[0]).equals(params.get("goodsId"))) {
                goods = g;
            }
        }
        if (goods == null) {
            return error(300, "商品不存在");
        }
        Account account = account(openId);
        long from = Math.max(System.currentTimeMillis(), account.expireVipDate);
        account.expireVipDate = from + (Integer) goods[3] * DAY_MS;
        appliedOrders.put(orderId, openId);
        return new JSONObject().put("code", 200).put("openId", openId).put("expireVipDateL", account.expireVipDate);
    }

    private synchronized JSONObject redeem(String code) throws JSONException {
        Float price = code == null ? null : redeemCodes.get(code);
        if (price == null) {
            return error(404, "兑换码不存在");
        }
        if (!code.startsWith("ALWAYS")) {
            redeemCodes.remove(code);
        }
        return new JSONObject().put("code", 200).put("price", String.valueOf(price));
    }

    private int newestVersion(Map<String, String> params) {
        int client = 0;
        try {
            client = Integer.parseInt(params.get("versionCode"));
        } catch (NumberFormatException ignored) {
        }
        return Math.max(client, publishedVersion);
    }

    private Account account(String openId) {
        Account account = accounts.get(openId);
        if (account == null) {
            account = new Account();
            account.userId = accounts.size() + 1;
            accounts.put(openId, account);
        }
        return account;
    }

    private static JSONObject user(Account account) throws JSONException {
        JSONObject json = new JSONObject().put("code", 200)
                .put("userId", account.userId).put("username", account.username)
                .put("nickname", account.nickname).put("avatarUrl", account.avatarUrl);
        if (account.expireVipDate > 0) {
            json.put("expireVipDateL", account.expireVipDate);
        }
        return json;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("errorMessage", message);
    }

    private static String page(String name) {
        return "<html><head><meta charset=\"utf-8\"></head><body><p>" + name + "</p></body></html>";
    }

    /** The new version's package: a zip that names itself. */
    private synchronized byte[] packageBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionCode=" + publishedVersion + "\nversionName=" + publishedVersionName + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                into.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
