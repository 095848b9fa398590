/*
 * Runs the messenger as a long-lived Android service that routes local broadcasts to processors
 * and keeps the server connection going. onCreate runs init when no login info is loaded, then
 * installs an exception handler, tracing, the cleaner wake-up hook and broadcast listeners. init
 * loads the login, goes foreground, builds the processor table and hooks network changes. Each
 * broadcast transaction is dispatched first by request method, and Service requests then by event.
 * onDestroy starts the service again while a user is loaded and then exits the process.
 */
package com.brilerix.im.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.notification.TiNotification;
import com.brilerix.im.processor.TiBroadcastProcessGroupMessage;
import com.brilerix.im.processor.TiBroadcastProcessGroupService;
import com.brilerix.im.processor.TiBroadcastProcessMessage;
import com.brilerix.im.processor.TiProcessAcceptContact;
import com.brilerix.im.processor.TiProcessAddContact;
import com.brilerix.im.processor.TiProcessBlockContact;
import com.brilerix.im.processor.TiProcessDeleteChatListModel;
import com.brilerix.im.processor.TiProcessDeleteChatMessages;
import com.brilerix.im.processor.TiProcessDeleteContact;
import com.brilerix.im.processor.TiProcessDeleteRequest;
import com.brilerix.im.processor.TiProcessDetectContacts;
import com.brilerix.im.processor.TiProcessDetectMobile;
import com.brilerix.im.processor.TiProcessGetGuildMembers;
import com.brilerix.im.processor.TiProcessGetUserInfo;
import com.brilerix.im.processor.TiProcessRecallChatMessages;
import com.brilerix.im.processor.TiProcessRejectContact;
import com.brilerix.im.processor.TiProcessUpdateChatListModel;
import com.brilerix.im.processor.TiProcessUpdateMyUserInfo;
import com.brilerix.im.processor.TiUpdateGroupInfoReadPos;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessMethod;
import com.brilerix.im.service.tibroadcast.TiBroadcastReceived;
import com.brilerix.im.service.tibroadcast.TiProcessCommonTransaction;
import com.brilerix.im.util.DefaultExceptionHandler;
import com.brilerix.ticommon.ticleaner.TiCleaner;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.Consts;

public class TiMessengerService extends Service {

    private static final TiTracer tracer = TiTracer.create(TiMessengerService.class);
    private static final String TAG = TiMessengerService.class.getSimpleName();
    /**
     * Assigned only in init, so getInstance returns null until init has run.
     */
    private static TiMessengerService instance;

    /**
     * Dispatch table indexed by request method, built by initProcessors; slots left null make the
     * dispatcher drop that method.
     */
    private TiBroadcastProcessEvent[] processors;
    private TiNotification notifier;
    /**
     * Tells the first onStart apart from later ones, which only refresh the keep-alive.
     */
    private boolean started = false;
    /**
     * Created in onCreate on the calling thread's looper and used only to schedule cleaner
     * wake-ups.
     */
    private Handler handler;

    @Override
    public void onCreate() {

        // init runs before super.onCreate and only when no login info is loaded yet.
        if (LoginInfo.getInstance() == null)
            this.init();
        super.onCreate();

        DefaultExceptionHandler exc = new DefaultExceptionHandler(this);
        // Replaces the process-wide default handler, so an uncaught exception on any thread goes
        // to DefaultExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(exc);

        // File tracing under the data path's log folder is turned on only when LOG_TICOMMON_TRACE
        // is 0.
        if (Consts.LOG_TICOMMON_TRACE == 0)
        {
            TiTracer.initialize(TiTraceLevel.Debug, "Service", Consts.getDataPath() + "log/");
        }

        handler = new Handler();

        // The cleaner calls fixSleep with a delay in milliseconds; the callback posts a runnable
        // that calls wakeup(0L) after it, so 5000 wakes the cleaner five seconds later.
        TiCleaner.Instance.fixSleep = new TiCallback() {
            @Override
            public void process(Object o) {
                postDelayedWakeup((Long)o);
            }

            public void postDelayedWakeup(Long delayMillis) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TiCleaner.Instance.wakeup(0L);
                    }
                }, delayMillis);
            }
        };

        tracer.Info( "MessengerService onCreate(), LoginInfo.getInstance(): " + LoginInfo.getInstance());
        if (LoginInfo.getInstance() != null && LoginInfo.getInstance().userInfo != null && LoginInfo.getInstance().userInfo.userId > 0) {
        }

        // These three listeners are fields so onDestroy can unregister them; the anonymous
        // listeners registered below stay registered.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.EXITAPPLICATION, stopListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.NOTIFY_LOGOFF, logoffListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.ENTER_CHAT_ACTIVITY, sessionListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CLEAN_NOTIFICATION, new TiBroadcastListener() {
            @Override
            public void receive(TiMessage msg) {
                // A null message clears every notification; otherwise the long in header 1 selects
                // the one notification to cancel.
                if (msg == null)
                    notifier.cancelAllNotify();
                else
                    notifier.cancelNotify(msg.getHeader((byte) 1).getLong());
            }
        });

        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE, new TiBroadcastListener() {
            @Override
            public void receive(TiMessage msg) {
                // Events 2 and 4 each clear one reminder mark and save it at once; any other event
                // is ignored.
                switch (msg.getEvent()) {
                    case 2:
                        LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY, false);
                        LoginInfo.saveInstance();
                        break;
                    case 4:
                        LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_NEW_CONTACT, false);
                        LoginInfo.saveInstance();
                        break;
                }
            }
        });

        TiBroadcast.registerBroadcastListener(TiBroadcastType.DISABLE_SYSTEM_NOTIFICATION, new TiBroadcastListener() {
            @Override
            public void receive(TiMessage msg) {
                // The mark follows whether a message was sent: a non-null message sets it and a
                // null one clears it.
                LoginInfo.getInstance().setMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION, msg != null);
                LoginInfo.saveInstance();
            }
        });
    }

    public void showNotification(int msgType, boolean isGroup, Long objId, String nickName, String msgTxt) {
        // notifier is created in init, so this works only after init has run.
        notifier.notification(msgType, isGroup, objId, nickName, msgTxt);
    }

    public static TiMessengerService getInstance() {
        return instance;
    }

    public void init() {

        // The saved login is loaded first; the rest of init and the later lifecycle checks read
        // it.
        LoginInfo.setInstance(TiLoginInfoDb.getInstance(this));

        Notification notification = new Notification();
        // The flags mark the foreground notification as ongoing and not clearable.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(0, notification);

        initProcessors();
        instance = this;
        this.notifier = new TiNotification(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(1000);
        // The callback is added before the receiver is registered, so the first connectivity event
        // already reaches connectionCallback.
        TiNetworkChangeReceiver.getInstance().addCallback(connectionCallback);
        this.registerReceiver(TiNetworkChangeReceiver.getInstance(), intentFilter);

        TiBroadcast.registerBroadcastListener(TiBroadcastType.NEW_MESSAGE, unreadListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.DELETE_CHAT_MESSAGE, deleteMessageListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.DELETE_GROUP_MESSAGE, deleteGroupMessageListener);

        TiBroadcast.registerBroadcastListener(TiBroadcastType.GET_LOGON_STATUS, loginStateListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.PLEASE_RECONNECT, new TiBroadcastListener() {
            @Override
            public void receive(TiMessage msg) {
                // A reconnect request is acted on only while the network is reported available;
                // otherwise it is dropped.
                if (TiNetworkChangeReceiver
                        .NetWorkAvailable(TiMessengerService.getInstance())) {
                    TiMessenger.getInstance().connect();
                }
            }
        });

    }

    private void initProcessors() {
        // TiBroadcast is initialized before the processors are filled in and before the
        // transaction hook is set.
        TiBroadcast.initialize(this, 0x1e, true);

        // Indexed by the request method.
        processors = new TiBroadcastProcessEvent[128];

        TiBroadcastProcessMethod processService = new TiBroadcastProcessMethod();
        // Service requests get a second table of 256 events; each slot holds one processor
        // instance shared by every broadcast with that event.
        processService.Events = new TiBroadcastProcessEvent[256];
        processService.Events[TiBroadcast.SEND_ADD_CONTACT] = new TiProcessAddContact();
        processService.Events[TiBroadcast.SEND_ACCEPT_CONTACT] = new TiProcessAcceptContact();
        processService.Events[TiBroadcast.SEND_REJECT_CONTACT] = new TiProcessRejectContact();
        processService.Events[TiBroadcast.SEND_BLOCK_CONTACT] = new TiProcessBlockContact();
        processService.Events[TiBroadcast.SEND_DELETE_CONTACT] = new TiProcessDeleteContact();

        processService.Events[TiBroadcast.SEND_DELETE_REQUEST] = new TiProcessDeleteRequest();

        processService.Events[TiBroadcast.SERVICE_UPDATE_MY_USER_INFO] = new TiProcessUpdateMyUserInfo();

        processService.Events[TiBroadcast.SERVICE_GET_USER_INFO] = new TiProcessGetUserInfo();

        processService.Events[TiBroadcast.SERVICE_DETECT_MOBILE] = new TiProcessDetectMobile();
        processService.Events[TiBroadcast.SERVICE_DETECT_CONTACTS] = new TiProcessDetectContacts();

        processService.Events[TiBroadcast.SERVICE_GET_GUILD_MEMBERS] = new TiProcessGetGuildMembers();

        processService.Events[TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL] = new TiProcessUpdateChatListModel();
        processService.Events[TiBroadcast.SERVICE_DELETE_CHAT_LIST_MODEL] = new TiProcessDeleteChatListModel();

        processService.Events[TiBroadcast.SERVICE_DELETE_CHAT_MESSAGES] = new TiProcessDeleteChatMessages();

        processService.Events[TiBroadcast.SERVICE_RECALL_CHAT_MESSAGES] = new TiProcessRecallChatMessages();

        processService.Events[TiBroadcast.SERVICE_UPDATE_GROUP_READ_POS] = new TiUpdateGroupInfoReadPos();

        processService.Others = new TiProcessCommonTransaction();
        // The Service slot holds the nested event table, while Message, GroupService and
        // GroupMessage map straight to singleton processors.
        processors[TiRequestMethod.Service] = processService;

        processors[TiRequestMethod.Message] = TiBroadcastProcessMessage.getInstance();
        processors[TiRequestMethod.GroupService] = TiBroadcastProcessGroupService.getInstance();
        processors[TiRequestMethod.GroupMessage] = TiBroadcastProcessGroupMessage.getInstance();

        // Every broadcast transaction passes through this hook; the request method must be below
        // 128 to index processors, and a method with no processor gets no response.
        TiBroadcast.setTransactionCreated(new TiBroadcastReceived() {
            @Override
            public void transactionCreated(TiBroadcast trans) {
                TiBroadcastProcessEvent processor = processors[trans.getRequest().getMethod()];
                if (processor != null)
                    processor.process(trans);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tracer.Info("MessengerService onStartCommand()");
        int i;
        if (LoginInfo.getInstance() != null && LoginInfo.getInstance().userInfo != null) {
            tracer.Info("LoginInfo.getInstance(): " + LoginInfo.getInstance().userId + ", userInfo: " + LoginInfo.getInstance().userInfo.userId);
            i = 1;
        } else {
            tracer.Info("LoginInfo.getInstance(): " + LoginInfo.getInstance());
            i = 0;
        }
        return super.onStartCommand(intent, i, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        tracer.Info("MessengerService onStart()");
        // A repeat start only refreshes the keep-alive; the first start stops the service when no
        // login is loaded.
        if (started) {
            tracer.Info("MessengerService onStart(), Started.");
            TiMessenger.getInstance().keepAlive();
        } else {
            tracer.Info("MessengerService onStart(), Starting.");
            started = true;
            if (LoginInfo.getInstance() == null) {
                stopSelf();
            } else {
                TiMessenger.getInstance().keepAlive();
            }
            super.onStart(intent, startId);
        }
    }

    @Override
    public void onDestroy() {

        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.ENTER_CHAT_ACTIVITY, sessionListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.NOTIFY_LOGOFF, logoffListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.EXITAPPLICATION, stopListener);
        TiNetworkChangeReceiver.getInstance().removeCallback(connectionCallback);

        // While a user is loaded, a new start of this service is requested before System.exit ends
        // the current process, so only a state without a user lets it stay down.
        if (LoginInfo.getInstance() != null && LoginInfo.getInstance().userInfo != null) {
            tracer.Info("MessengerService onDestroy(), Restarting");
            Intent localIntent = new Intent();
            localIntent.setClass(this, TiMessengerService.class);
            this.startService(localIntent);
        } else {
            tracer.Info("MessengerService onDestroy()");
        }
        System.exit(0);
    }

    /**
     * The network receiver passes true when the network comes up, forcing a fresh connection by
     * disconnecting first; false only disconnects.
     */
    private TiCallback<Boolean> connectionCallback = new TiCallback<Boolean>() {
        @Override
        public void process(Boolean aBoolean) {
            if (aBoolean) {
                TiMessenger.getInstance().disconnect();
                TiMessenger.getInstance().connect();
            } else {
                TiMessenger.getInstance().disconnect();
            }
        }
    };

    private TiBroadcastListener logoffListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Logoff runs before stopSelf, so onDestroy sees the state after logoff when it
            // decides whether to restart.
            LoginInfo.logoff();
            stopSelf();
        }
    };

    private TiBroadcastListener stopListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            stopSelf();
        }
    };

    private TiBroadcastListener sessionListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // A message marks the chat the user has open: header 1 gives the session id, and a
            // Type above 0 means a group. The notifier records both, and that session's unread
            // count is cleared. A null message means no chat is open, which resets the id to -1
            // and the type to null.
            if (msg != null) {
                long sessionId = msg.getHeader((byte) 1).getLong();
                int sessionType = msg.getHeader(TiHeaderType.Type).getInt();
                notifier.setBanUserId(sessionId);
                notifier.setSessionType(sessionType > 0);
                TiChatListDb.cleanUnreadCount(HuiyouApplication.getInstance(), sessionId, sessionType > 0);
            } else {
                notifier.setBanUserId(-1L);
                notifier.setSessionType(null);
            }
        }
    };

    private TiBroadcastListener unreadListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            if (msg.getHeader(TiHeaderType.From) != null) {
                // A message counts as a group message when its id is GroupMessage or GroupNotify,
                // or when it carries header 3.
                boolean isGroup = msg.getId() == TiRequestMethod.GroupMessage || msg.getId() == TiRequestMethod.GroupNotify || msg.getHeader((byte) 3) != null;
                // Notification type 1 with a fixed title and text; only the sender id from the
                // From header varies.
                showNotification(1, isGroup, msg.getHeader(TiHeaderType.From).getLong(), "社群家", "您有未读消息");
            }
        }
    };

    private TiBroadcastListener deleteMessageListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // The delete is announced to remote listeners only when a row was removed, so deleting
            // the same message twice announces it once.
            if (TiChatMessageDb.delete(TiMessengerService.this, msg.getHeader(TiHeaderType.To).getLong(), msg.getHeader(TiHeaderType.Key).getString(), msg.getHeader((byte) 6).getInt()) > 0)
                TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DELETE_CHAT_MESSAGE, msg);
        }
    };

    private TiBroadcastListener deleteGroupMessageListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Same rule for group messages, matched by the To and Key headers only.
            if (TiGroupMessageDb.delete(TiMessengerService.this, msg.getHeader(TiHeaderType.To).getLong(), msg.getHeader(TiHeaderType.Key).getString()) > 0)
                TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DELETE_GROUP_MESSAGE, msg);
        }
    };

    private TiBroadcastListener loginStateListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // A null payload reports logged in, and a new TiMessage built with 1 reports logged
            // out.
            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.LOGON_STATUS, TiMessenger.isLogin() ? null : new TiMessage((byte) 1));
        }
    };

    /**
     * Returns the session id last set by sessionListener, or -1 when no chat is open.
     */
    public long getCurrentSessionId() {
        return notifier.getBanUserId();
    }
    /**
     * null when no chat is open; otherwise whether the open chat is a group.
     */
    public Boolean getCurrentIsGroup() {
        return notifier.getSessionIsGroup();
    }
}
