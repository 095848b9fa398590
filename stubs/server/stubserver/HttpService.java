package stubserver;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alvolia.meetyou.utils.Consts;

/**
 * The HTTP side of the stand-in server, on the paths of Consts: SMS codes (it also stands in for
 * the SMS gateway and prints each code), registration, version check, launcher images, the network
 * check and the static files under root() (avatar, images, voice, files) with Range support.
 */
class HttpService implements HttpHandler {
    /**
     * The server's copy of the key of Consts.getREGKEY().
     */
    static final byte[] REGKEY = "MeetYou-LocalKey".getBytes(StandardCharsets.UTF_8);
    static final long CODE_MILLIS = 10 * 60 * 1000;
    private static final String[] STATIC_PATHS = {"/avatar/", "/images/", "/voice/", "/files/"};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern LAUNCHER_FILE = Pattern.compile("(\\d+)x(\\d+)\\.\\w+");

    private static final String[][] INDUSTRIES = {
            {"信息技术", "软件开发", "互联网", "电子商务", "通信"},
            {"金融", "银行", "证券", "保险", "投资"},
            {"制造业", "机械", "电子", "汽车", "纺织"},
            {"教育", "学前教育", "中小学教育", "高等教育", "职业培训"},
            {"医疗健康", "医院", "医药", "医疗器械"},
            {"房地产", "房地产开发", "物业管理", "建筑装修"},
            {"文化传媒", "广告", "出版", "影视"},
            {"生活服务", "餐饮", "酒店", "物流", "零售"}};
    private static final String[][] RESOURCES = {
            {"资金", "天使投资", "银行贷款", "融资租赁"},
            {"人才", "技术人才", "管理人才", "销售人才"},
            {"渠道", "线上渠道", "线下门店", "海外渠道"},
            {"场地", "办公场地", "厂房", "仓库"},
            {"技术", "专利", "软件", "咨询服务"}};

    /**
     * version, event ("1" optional, "2" forced), notes, apk url, md5; null when there is no update.
     */
    private static volatile String[] latest;

    static class Code {
        final String value;
        final long time = System.currentTimeMillis();

        Code(String value) {
            this.value = value;
        }
    }

    private final File root;
    final ConcurrentHashMap<Long, Code> codes = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    private HttpServer server;

    HttpService(File root) {
        this.root = root;
    }

    static void setLatestVersion(String version, boolean forced, String notes, String apkUrl, String md5) {
        latest = version == null ? null : new String[] {version, forced ? "2" : "1", notes, apkUrl, md5};
    }

    void start() throws IOException {
        Files.write(new File(root, "files/industry.txt").toPath(), labels("行业", INDUSTRIES).getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(root, "files/resource.txt").toPath(), labels("资源", RESOURCES).getBytes(StandardCharsets.US_ASCII));
        server = HttpServer.create(new InetSocketAddress(StubServer.HOST, Consts.HTTP_PORT), 64);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(StubServer.DAEMON));
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    String smsCode(long mobile) {
        Code code = codes.get(mobile);
        return code == null ? null : code.value;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/register/sms":
                    sendSms(ex, Long.parseLong(query.get("id")), query.get("key"));
                    break;
                case "/register/check":
                    register(ex, Long.parseLong(query.get("id")), query.get("key"));
                    break;
                case "/version":
                    send(ex, 200, version(query.get("a")));
                    break;
                case "/launcher/images":
                    send(ex, 200, launcherImages());
                    break;
                case "/bind/sms":
                case "/bind/check":
                    StubServer.profiles().bind(this, ex, path, query);
                    break;
                case "/h5/license.html":
                    Guilds.send(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>社群家用户协议</title></head><body><h1>社群家用户协议</h1>"
                            + "<p>注册登录即表示您同意本协议。</p></body></html>");
                    break;
                case "/h5/walletlicense.html":
                    Guilds.send(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>提现协议</title></head><body><h1>提现协议</h1>"
                            + "<p>提现金额不超过钱包余额，须输入支付密码。</p></body></html>");
                    break;
                case "/ping":
                    send(ex, 200, "OK");
                    break;
                default:
                    if (!Guilds.page(ex, path, query) && !Wallet.page(ex, path) && !Events.page(ex, path, query))
                        sendFile(ex, path);
                    break;
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "bad request");
        } catch (RuntimeException e) {
            StubServer.log("http: " + e + " on " + ex.getRequestURI());
            send(ex, 500, "error");
        } finally {
            ex.close();
        }
    }

    /**
     * key = hex MD5(REGKEY || mobile as 8 bytes), as ProcessSendSMS signs it.
     */
    private void sendSms(HttpExchange ex, long mobile, String key) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(24);
        buffer.put(REGKEY);
        buffer.putLong(mobile);
        if (!TiHelperHex.getHexString(TiHelperDigest.md5(buffer.array())).equalsIgnoreCase(key)) {
            send(ex, 403, "bad key");
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, new Code(code));
        StubServer.log("SMS to " + mobile + ": 验证码 " + code);
        send(ex, 200, "OK");
    }

    /**
     * 500 when no code is waiting for the mobile or it is too old (the app says the code expired),
     * 403 for a wrong code; otherwise the login (h12: h1 userId, h3 token, h4 password) and the
     * user's info in the body, as hex.
     */
    private void register(HttpExchange ex, long mobile, String key) throws IOException {
        Code code = codes.get(mobile);
        if (code == null || System.currentTimeMillis() - code.time > CODE_MILLIS) {
            send(ex, 500, "code expired");
            return;
        }
        if (!code.value.equals(key)) {
            send(ex, 403, "wrong code");
            return;
        }
        codes.remove(mobile);
        UserStore.User user = StubServer.users().register(mobile);
        TiMessage login = new TiMessage((byte) 1);
        login.addHeader((byte) 1, user.userId);
        login.addHeader((byte) 3, user.token);
        login.addHeader((byte) 4, user.password);
        TiMessage msg = new TiResponse((byte) -16);
        msg.addHeader((byte) 12, login);
        msg.setBody(TiObjectConverter.getBytes(user.info));
        send(ex, 200, TiHelperHex.getHexString(msg.toBytes()));
    }

    /**
     * With an update: event 1 or 2, h10 notes, h7 md5 (lower case), body = apk url.
     */
    private static String version(String current) {
        String[] update = latest;
        TiMessage msg = new TiResponse((byte) -16);
        if (update != null && compareVersions(update[0], current) > 0) {
            msg.setEvent(Integer.parseInt(update[1]));
            if (update[2] != null)
                msg.addHeader((byte) 10, update[2]);
            msg.addHeader((byte) 7, update[4] == null ? "" : update[4].toLowerCase());
            msg.setBody(update[3] == null ? "" : update[3]);
        }
        return TiHelperHex.getHexString(msg.toBytes());
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = (b == null ? "" : b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q)
                return Long.compare(p, q);
        }
        return 0;
    }

    /**
     * One androidlist entry per image root()/files/launcher/WxH.ext; the id changes with the files.
     */
    private String launcherImages() {
        File[] files = new File(root, "files/launcher").listFiles();
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        StringBuilder list = new StringBuilder();
        int id = 0;
        for (File file : files) {
            Matcher m = LAUNCHER_FILE.matcher(file.getName());
            if (!m.matches())
                continue;
            if (list.length() > 0)
                list.append(',');
            list.append("{\"resolution\":\"").append(m.group(1)).append('*').append(m.group(2))
                    .append("\",\"picurl\":\"").append(StubServer.HTTP_URL).append("/files/launcher/").append(file.getName()).append("\"}");
            id = 31 * id + (file.getName() + file.length() + file.lastModified()).hashCode();
        }
        return "{\"status\":\"OK\",\"data\":{\"id\":" + id + ",\"begindatetime\":0,\"enddatetime\":4102444800000,\"picurl\":\""
                + StubServer.HTTP_URL + "/\",\"showtime\":3},\"androidlist\":[" + list + "]}";
    }

    /**
     * Hex of a TiLabelInfo root whose children carry their own children.
     */
    private static String labels(String name, String[][] tree) {
        TiLabelInfo top = label(0, name, null);
        top.subLabels = new ArrayList<>();
        for (int i = 0; i < tree.length; i++) {
            TiLabelInfo parent = label((i + 1) * 100, tree[i][0], null);
            parent.subLabels = new ArrayList<>();
            for (int j = 1; j < tree[i].length; j++)
                parent.subLabels.add(label(parent.labelId + j, tree[i][j], parent));
            top.subLabels.add(parent);
        }
        return TiHelperHex.getHexString(TiObjectConverter.getBytes(top));
    }

    private static TiLabelInfo label(int id, String name, TiLabelInfo parent) {
        TiLabelInfo label = new TiLabelInfo();
        label.labelId = id;
        label.labelName = name;
        if (parent != null) {
            label.parentId = parent.labelId;
            label.parentName = parent.labelName;
        }
        return label;
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        boolean served = false;
        for (String prefix : STATIC_PATHS)
            served |= path.startsWith(prefix);
        File file = new File(root, path).getCanonicalFile();
        if (!served || !file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        long length = file.length();
        long start = 0, end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty())
                end = Math.min(end, Long.parseLong(m.group(2)));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0)
                    break;
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * The app puts values in unencoded, so a value that does not decode is kept as it is.
     */
    private static Map<String, String> query(String raw) {
        HashMap<String, String> query = new HashMap<>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0)
                continue;
            String value = pair.substring(i + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
            }
            query.put(pair.substring(0, i), value);
        }
        return query;
    }
}
