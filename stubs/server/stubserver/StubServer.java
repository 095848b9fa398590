package stubserver;

import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import net.alvolia.meetyou.utils.Consts;

/**
 * Stand-in for the app's servers: one process serving HTTP, IM, social and upload on 127.0.0.1 at
 * the ports Consts names, with its state in memory and its files under root(). Tests call start()
 * and stop(); main() runs it on its own.
 */
public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final String HTTP_URL = "http://" + HOST + ":" + Consts.HTTP_PORT;

    static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }
    };

    static volatile boolean running;
    private static File root;
    private static UserStore users;
    private static HttpService http;
    private static ImPort im;
    private static LogonPort social, upload;
    private static ScheduledExecutorService timer;

    public static void main(String[] args) throws Exception {
        TiTracer.setTiTraceLevel(TiTraceLevel.Warn);
        start();
        new CountDownLatch(1).await();
    }

    /**
     * Does nothing when already running. Throws when the HTTP port is taken.
     */
    public static synchronized void start() {
        if (running)
            return;
        try {
            if (root == null)
                root = makeRoot();
            users = new UserStore();
            http = new HttpService(root);
            http.start();
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot start: " + e, e);
        }
        // TiSocketListener never releases its port, so the TCP listeners are made once and kept
        // for the life of the JVM; while stopped they close what they accept.
        if (im == null) {
            im = new ImPort();
            im.listen(Consts.IM_PORT);
            social = new SocialPort();
            social.listen(Consts.SOCIAL_PORT);
            upload = new UploadPort();
            upload.listen(Consts.UPLOAD_PORT);
        }
        timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                im.keepAlive();
            }
        }, 60, 60, TimeUnit.SECONDS);
        running = true;
        log("running on " + HOST + ": http " + Consts.HTTP_PORT + ", im " + Consts.IM_PORT + ", social "
                + Consts.SOCIAL_PORT + ", upload " + Consts.UPLOAD_PORT + "; files in " + root);
    }

    /**
     * Closes every connection and forgets all users and codes.
     */
    public static synchronized void stop() {
        if (!running)
            return;
        running = false;
        timer.shutdownNow();
        http.stop();
        im.closeAll();
        social.closeAll();
        upload.closeAll();
        HttpService.setLatestVersion(null, false, null, null, null);
    }

    /**
     * Stops the upload port alone, as when the upload server is down and the others still run.
     */
    public static synchronized void stopUploads() {
        upload.stopped = true;
        upload.closeAll();
    }

    public static File root() {
        return root;
    }

    public static UserStore users() {
        return users;
    }

    public static UserStore.User userByMobile(long mobile) {
        return users.userByMobile(mobile);
    }

    /**
     * The last SMS code sent to the mobile and not yet used, or null.
     */
    public static String lastSmsCode(long mobile) {
        return http == null ? null : http.smsCode(mobile);
    }

    /**
     * Offers the version to clients older than it (event 1, or 2 when forced); a null version
     * means no update.
     */
    public static void setLatestVersion(String version, boolean forced, String notes, String apkUrl, String md5) {
        HttpService.setLatestVersion(version, forced, notes, apkUrl, md5);
    }

    static void log(String text) {
        System.out.println("[stubserver] " + text);
    }

    private static File makeRoot() throws IOException {
        String dir = System.getProperty("stubserver.dir");
        File file = dir != null ? new File(dir) : Files.createTempDirectory("stubserver").toFile();
        new File(file, "files/launcher").mkdirs();
        return file.getCanonicalFile();
    }

    static ImPort im() {
        return im;
    }

    /**
     * The social server's posts, reports and events.
     */
    public static Social social() {
        return ((SocialPort) social).social;
    }

    private static Profiles profiles;
    private static UserStore profilesOf;

    /**
     * Forgotten with the users.
     */
    static synchronized Profiles profiles() {
        if (profilesOf != users) {
            profiles = new Profiles();
            profilesOf = users;
        }
        return profiles;
    }
}
