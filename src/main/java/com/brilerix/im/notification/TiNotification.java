/*
 * Builds Android system notifications for incoming chat messages and keeps the launcher badge
 * count up to date. notification() drops messages for the banned session and for groups that
 * reject push. showNotification() then builds a Notification and queues it under an id derived
 * from the session. A background thread started in the constructor drains that queue and posts
 * through NotificationManager, throttling each id to roughly one post per 500 ms. The queue, the
 * last-post times and the delayed runnables sit in concurrent maps shared by caller threads and
 * that loop thread. The notificationManager object also serves as the monitor the loop waits on.
 */
package com.brilerix.im.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.service.TiMessengerService;

import java.util.concurrent.ConcurrentHashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.LauncherActivity;

public class TiNotification {


    public static final String CHAT_SESSION_ID = "CHATSESSIONID";
    public static final String IS_GROUP = "ISGROUP";
    private static final String TAG = TiNotification.class.getSimpleName();
    /**
     * Delayed posts from the loop run on this Handler, which is bound to the Looper of the thread
     * that initialises the class.
     */
    private static Handler handler = new Handler();

    /**
     * 屏蔽用户的聊天
     */
    private long banUserId;

    private long[] vibratePattern;
    private Context context;
    private NotificationCompat.Builder builder;
    /**
     * Notifications waiting to be posted, keyed by notification id. A newer entry for the same id
     * replaces an older one that has not been posted yet.
     */
    private ConcurrentHashMap<Integer, Notification> pendingNotifications;
    /**
     * For each id, the time in ms after which the next notification may be posted immediately
     * instead of being delayed.
     */
    private ConcurrentHashMap<Integer, Long> lastPostTimes;
    /**
     * Delayed post for an id, which the loop removes from the handler before posting or scheduling
     * a newer notification for that id.
     */
    private ConcurrentHashMap<Integer, Runnable> pendingRunnables;
    NotificationManager notificationManager;
    private Bitmap largeIcon;
    private Thread notifyThread;
    // posts queued notifications, throttled to one per id every 500 ms
    private Runnable notifyLoop = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    // Each pass handles every queued id. An id with no recorded post time is
                    // posted at once. An id whose 500 ms window has passed is also posted at once.
                    // Otherwise the post is scheduled 500 ms later on the handler.
                    for (final Integer chatSessionId : pendingNotifications.keySet()) {
                        Long lastPostTime = lastPostTimes.get(chatSessionId);
                        final Notification notification = pendingNotifications.get(chatSessionId);
                        // cancelAllNotify may have cleared the queue since keySet() was read.
                        if (notification == null)
                            continue;
                        if (lastPostTime == null) {
                            if (notification != null) {
                                notificationManager.notify((int) chatSessionId, notification);
                                lastPostTimes.put(chatSessionId, System.currentTimeMillis() + 500);
                            }
                        } else if (lastPostTime < System.currentTimeMillis()) {
                            notificationManager.notify((int) chatSessionId, notification);
                            Runnable r = pendingRunnables.get(chatSessionId);
                            if (r != null) {
                                handler.removeCallbacks(r);
                            }
                            lastPostTimes.put(chatSessionId, System.currentTimeMillis() + 500);
                        } else {
                            // Any delayed post already scheduled for this id is cancelled first,
                            // so that after a burst only the newest notification is shown.
                            Runnable r = pendingRunnables.get(chatSessionId);
                            if (r != null) {
                                handler.removeCallbacks(r);
                            }
                            r = new Runnable() {
                                @Override
                                public void run() {
                                    // The delayed post clears the id's timing, so the next
                                    // notification for that id goes out immediately.
                                    notificationManager.notify((int) chatSessionId, notification);
                                    pendingRunnables.remove(chatSessionId);
                                    lastPostTimes.remove(chatSessionId);
                                }
                            };
                            handler.postDelayed(r, 500);
                        }
                        // The two-argument remove drops the entry only if it still holds the
                        // notification just handled. One queued meanwhile for the same id stays
                        // for the next pass.
                        pendingNotifications.remove(chatSessionId, notification);
                    }
                    // Between passes the thread sleeps 2 s. If the queue is then empty, it blocks
                    // on notificationManager until notify(int, Notification) signals it.
                    Thread.sleep(2000);

                    synchronized (notificationManager) {
                        if (pendingNotifications.keySet().size() == 0) {
                            notificationManager.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop carries on.
                    e.printStackTrace();
                }
            }
        }
    };


    private Boolean sessionIsGroup;

    @SuppressLint("NewApi")
    public TiNotification(Context context) {
        this.context = context;
        builder = new NotificationCompat.Builder(this.context);
        builder
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setVibrate(vibratePattern)
                .setSmallIcon(R.drawable.ic_48_white);

        pendingNotifications = new ConcurrentHashMap<>();
        lastPostTimes = new ConcurrentHashMap<>();
        pendingRunnables = new ConcurrentHashMap<>();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        largeIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_72);


        // Four-step pattern alternating 200 ms and 250 ms. showNotification() applies it to every
        // notification it builds.
        vibratePattern = new long[]{200, 250, 200, 250};

        // One loop thread is started per instance and runs for as long as the process does.
        notifyThread = new Thread(notifyLoop);
        notifyThread.setName("TiNotification");
        notifyThread.start();


    }

    public void setBanUserId(long id) {
        banUserId = id;
    }

    public Long getBanUserId() {
        return banUserId;
    }

    /**
     * A negative count recomputes the badge from the chat list's unread total in the database.
     * Zero clears the badge, and a positive count is shown as given.
     */
    public static void showCount(Context context, int count) {
        if (count < 0) {
            BadgeUtil.setBadgeCount(context, TiChatListDb.getChatListUnreadCount(context));
        } else if (count == 0) {
            BadgeUtil.resetBadgeCount(context);
        } else {
            BadgeUtil.setBadgeCount(context, count);
        }
    }

    /**
     * 当前的通知
     */
    public void notification(int count, boolean isGroup, long sessionId, String sessionName, String displayName) {
        // Messages for the session stored by setBanUserId() produce no notification at all.
        if (banUserId != sessionId) {
            // Example: count 3, sessionName "Team" and displayName "Hi" give "[3条]Team: Hi". A
            // count of 1 gives "Team: Hi".
            String text = count > 1 ? "[" + count + "条]" + sessionName + ": " + displayName : sessionName + ": " + displayName;
            if (isGroup) {
                TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(context, sessionId);
                // A group with push rejected is dropped silently, before any badge update.
                if (groupInfo.isRejectPUSH())
                    return;
            }
            showNotification(context, isGroup, sessionId, sessionName, text, System.currentTimeMillis(), largeIcon);
        }
    }

    /**
     * Queues the notification under the same monitor the loop waits on.
     * notificationManager.notify() here is Object.notify(), which wakes the loop thread; it is not
     * a NotificationManager post.
     */
    private void notify(int key, Notification n) {
        synchronized (notificationManager) {
            pendingNotifications.put(key, n);
            notificationManager.notify();
        }
    }

    private void showNotification(Context context, boolean isGroup, Long sessionId, String sessionName, String content, long when, Bitmap largeIcon) {
        // When the DISABLE_SYSTEM_NOTIFICATION mark is set, nothing happens, not even a badge
        // update.
        if (!LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION)) {

            // The badge is refreshed from the database's unread count, not from the count passed
            // to notification().
            showCount(TiMessengerService.getInstance(), -1);

            Intent intent = new Intent(context, LauncherActivity.class);

            intent.putExtra(TiNotification.CHAT_SESSION_ID, sessionId);
            intent.putExtra(TiNotification.IS_GROUP, isGroup);

            // sessionId.hashCode() as the request code gives each session its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes that intent's extras. For a Long, hashCode XORs
            // the high and low 32 bits, so 42 maps to 42.
            PendingIntent p = PendingIntent.getActivity(
                    context,
                    sessionId.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder nb = new NotificationCompat.Builder(context);


            nb.setContentTitle(sessionName)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setVibrate(vibratePattern)
                    .setLights(0xFF0000, 200, 600)
                    .setContentInfo("")
                    .setContentIntent(p)
                    .setTicker(content)
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.ic_48_white);

            if (largeIcon != null) {
                nb.setLargeIcon(largeIcon);
            }

            Notification n = nb.build();

            // The same hashCode is the notification id, so a new message replaces that session's
            // existing notification and cancelNotify(sessionId) can remove it.
            notify(sessionId.hashCode(), n);

        }
    }

    /**
     * Queued entries and timings are cleared before cancelling, so notifications still in the
     * queue are dropped rather than posted later. The badge is then reset to 0.
     */
    public void cancelAllNotify() {
        pendingNotifications.clear();
        lastPostTimes.clear();
        notificationManager.cancelAll();
        showCount(TiMessengerService.getInstance(), 0);
    }

    /**
     * Removes only the one session's notification; the badge and any queued entry are left as they
     * are.
     */
    public void cancelNotify(Long sessionId) {
        if (notificationManager != null) {
            notificationManager.cancel(sessionId.hashCode());
        }
    }


    public void setSessionType(Boolean isGroup) {
        sessionIsGroup = isGroup;
    }

    public Boolean getSessionIsGroup() {
        return sessionIsGroup;
    }
}
