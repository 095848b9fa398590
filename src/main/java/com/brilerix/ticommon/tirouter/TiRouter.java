/*
 * Keeps one router per service id; each router holds the server entries of its service and one
 * lazily opened connection per entry. initialize connects to a configuration endpoint and sends
 * Register. Notify requests arriving there carry one serialized TiRouterInfo per header, and these
 * are grouped into routers in a pending table. A Register received on that connection then swaps
 * the pending table in as active and reports success. Callers fetch a router with get and call
 * createTransaction, which picks an entry by route type, connects on demand and opens the
 * transaction. A disconnect clears the entry's slot so the next request reconnects.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiContainer;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Random;

public class TiRouter implements TiTransactionReceived {

    private static final TiTracer tracer = TiTracer.create(TiRouter.class);

    private static TiCallback<Boolean> initCallback;
    private static Random random = new Random(System.nanoTime());
    /**
     * Router table indexed by unsigned service id; a Register received from the configuration
     * endpoint replaces it as a whole with pendingRouters.
     */
    private static TiRouter[] activeRouters = new TiRouter[256];
    /**
     * Filled by stageRouter while Notify requests arrive; each initialize call starts it empty.
     */
    private static TiRouter[] pendingRouters;

    /**
     * A single connector serves the configuration connection and every server connection.
     */
    private static TiSocketConnector socketConnector = new TiSocketConnector(10, 32768, 300);
    private static TiTransactionReceived transactionListener = new TiTransactionReceived() {
        @Override
        public void transactionCreated(TiConnection connection, TiTransaction transaction) {

            TiRequest req = transaction.getRequest();

            // Consecutive headers with the same ServiceName go into one router, whose route type
            // comes from the group's first header. A change of name stages the finished router and
            // starts a new one. For example, headers for CFG, CFG, DTS give a CFG router with two
            // entries and a DTS router with one. A name that reappears later starts a fresh router
            // that replaces the earlier one in its slot.
            if (req.getMethod() == TiRequestMethod.Notify) {
                TiRouter newRouter = null;

                for (TiHeader h : req.getHeaders()) {
                    TiRouterInfo info = TiObjectConverter.getObject(TiRouterInfo.class, h.getValue());

                    if (newRouter == null || !newRouter.getName().equals(info.ServiceName)) {
                        if (newRouter != null) {
                            stageRouter(newRouter);
                        }
                        newRouter = new TiRouter(info.ServiceName, info.RouteType);
                    }

                    newRouter.addRouter(info);
                }

                // The loop leaves the last group open, so it is staged here.
                stageRouter(newRouter);
            } else if (req.getMethod() == TiRequestMethod.Register) {
                // Services missing from the Notify data end up null in the new active table.
                activeRouters = pendingRouters;
                initCallback.process(true);
            }
        }

        @Override
        public void disconnected(TiConnection connection) {

        }
    };

    public static void initialize(String ipEndPoint) {
        initialize(ipEndPoint, new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
            }
        });
    }

    /**
     * Success is reported later, by the listener when Register comes back. Failure is reported
     * here, through connectFailed or the catch block.
     */
    public static void initialize(String ipEndPoint, TiCallback<Boolean> callback) {
        initCallback = callback;
        pendingRouters = new TiRouter[256];

        try {
            socketConnector.connect(ipEndPoint,
                    new TiEventSocketConnect() {
                        @Override
                        public void connected(TiConnection connection) {

                            connection.setEvent(transactionListener);

                            TiRequest req = new TiRequest(TiRequestMethod.Register);
                            TiTransaction tran = connection.createTransaction(req);

                            tran.sendRequest();
                        }

                        @Override
                        public void connectFailed() {
                            initCallback.process(false);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            tracer.Critical(ex);
            initCallback.process(false);
        }
    }


    /**
     * routerId is a position in the router's entry list, not an entry's Id field. Returns null
     * when no router exists for the service.
     */
    public static TiRouterInfo getRouterInfo(byte serviceId, int routerId) {
        TiRouter router = get(serviceId);
        return router != null ? router.routerInfos.get(routerId) : null;
    }

    /**
     * init sizes the connection array to the entry count at this moment, so every addRouter call
     * for this router must come before staging. Names that TiRouteService does not know are logged
     * and dropped.
     */
    private static void stageRouter(TiRouter router) {
        router.init();

        int serviceId = TiRouteService.get(router.getName());
        if (serviceId >= 0 && serviceId < pendingRouters.length) {
            pendingRouters[serviceId] = router;
        } else if (tracer.ErrorAvailable()) {
            tracer.Error("Unknown router service name: " + router.getName());
        }
    }

    public static TiRouter get(byte serviceId) {
        int id = serviceId & 0xff;
        return activeRouters[id];
    }

    /**
     * Writes straight into the active table; a later Register from the configuration endpoint
     * replaces the whole table, including this entry.
     */
    public static void setRouter(byte serviceId, TiRouter router) {
        int id = serviceId & 0xff;
        activeRouters[id] = router;
    }

    /**
     * An entry's position in this list is its routing index and its slot in connections.
     */
    private ArrayList<TiRouterInfo> routerInfos = new ArrayList<TiRouterInfo>();

    private TiConnection[] connections;

    private String _serviceName;
    private TiRouteType routeType;

    /**
     * Codes 1, 2 and 3 mean From, To and Random; any other value means Default, matching the codes
     * TiRouterInfo writes.
     */
    public TiRouter(String serviceName, int routeType) {
        _serviceName = serviceName;

        switch (routeType) {
            case 1:
                this.routeType = TiRouteType.From;
                break;
            case 2:
                this.routeType = TiRouteType.To;
                break;
            case 3:
                this.routeType = TiRouteType.Random;
                break;
            default:
                this.routeType = TiRouteType.Default;
                break;
        }
    }

    public TiRouter(String serviceName, TiRouteType routerType) {
        _serviceName = serviceName;
        routeType = routerType;
    }

    /**
     * Must run after all entries are added and before any createTransaction call; it discards
     * every open connection reference.
     */
    public void init() {
        connections = new TiConnection[routerInfos.size()];
    }

    public int getSize() {
        return routerInfos.size();
    }

    /**
     * From and To pass the header's long value to the long overload, which takes it modulo the
     * entry count; for example, To = 1005 with 4 entries selects entry 1. Random passes -1 and
     * Default passes 0.
     */
    public TiTransaction createTransaction(TiRequest req) {
        switch (routeType) {
            case From:
                return createTransaction(req.getHeader(TiHeaderType.From).getLong(), req);
            case To:
                return createTransaction(req.getHeader(TiHeaderType.To).getLong(), req);
            case Random:
                return createTransaction(-1L, req);
            case Default:
            default:
                return createTransaction(0L, req);
        }
    }

    /**
     * Uses routerId directly as the list index. When the slot has no live connection, it connects
     * while holding the entry's monitor and waits for a callback. The connected callback stores
     * the connection and creates the transaction itself. If no transaction comes back, it falls
     * back to the connection read before the attempt, which may be null or closed.
     */
    public TiTransaction createTransaction(final int routerId, final TiRequest req) {
        TiConnection conn = null;
        TiTransaction transaction = null;

        if (connections.length > routerId) conn = connections[routerId];

        if ((conn == null || !conn.isConnected()) && routerInfos.size() > routerId) {

            final TiContainer container = new TiContainer();

            final TiRouterInfo info = routerInfos.get(routerId);

            if (info != null) {
                synchronized (info) {
                    try {
                        socketConnector.connect(info.IpAddress, new TiEventSocketConnect() {
                            @Override
                            public void connected(final TiConnection connection) {
                                connection.setEvent(TiRouter.this);
                                connection.setAgent(info);

                                connections[routerId] = connection;
                                container.Object = connection.createTransaction(req);

                                synchronized (info) {
                                    info.notify();
                                }
                            }

                            @Override
                            public void connectFailed() {
                                synchronized (info) {
                                    info.notify();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // wait releases the entry's monitor so the callback's synchronized notify
                        // can run. After 15000 ms it gives up and returns without a transaction.
                        info.wait(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }     // synchronized (info)

                // The container carries the transaction out of the anonymous callback.
                if (container.Object != null) {
                    return (TiTransaction) container.Object;
                }
            }
        }   // if ((conn == null || !conn.isConnected()) && routerInfos.size() > routerId)

        if (conn != null) {
            transaction = conn.createTransaction(req);
        } else {
            if (tracer.ErrorAvailable()) {
                tracer.Error("Router Name: " + getName() + ". Router Id: " + routerId + " is Null. connArray length is " + connections.length + ". _routerInfoList.size() is " + routerInfos.size() + ".");
            }
        }

        return transaction;
    }

    /**
     * Needs at least one entry, because every branch indexes or divides by connections.length. A
     * positive rid picks rid modulo the entry count: rid 7 with 3 entries gives 1. Zero picks
     * entry 0, and a negative rid picks a random entry from 0 to length-1.
     */
    public TiTransaction createTransaction(long rid, final TiRequest req) {
        TiConnection conn = null;
        TiTransaction transaction = null;

        int routerId = 0;

        if (rid > 0) {
            routerId = (int) (rid % connections.length);
            conn = connections[routerId];
        } else if (rid == 0) {
            conn = connections[routerId];
        } else if (rid < 0) {
            routerId = random.nextInt(connections.length);
            conn = connections[routerId];
        }

        final int serverId = routerId;

        // Only an empty or closed slot whose index has an entry triggers a connect; otherwise the
        // existing connection is used as is.
        if ((conn == null || !conn.isConnected()) && routerInfos.size() > serverId) {
            final TiRouterInfo info = routerInfos.get(serverId);

            if (info != null) {
                conn = getConnection(serverId, info);
            }
        }

        if (conn != null) {
            transaction = conn.createTransaction(req);
        } else {
            if (tracer.ErrorAvailable()) {
                tracer.Error("[" + _serviceName + "] Router Id: " + routerId + " is Null. connArray length is " + connections.length + ". _routerInfoList.size() is " + routerInfos.size() + ".\r\n" + req);
            }
        }

        return transaction;
    }

    /**
     * Synchronized on the router so that only one thread connects at a time. Threads that waited
     * find the slot filled and reuse it. The result is whatever the slot holds after at most 15000
     * ms, which is null when the connect fails or times out.
     */
    private synchronized TiConnection getConnection(final int routerId, final TiRouterInfo info) {
        if (connections[routerId] != null) {
            return connections[routerId];
        } else {
            synchronized (info) {
                try {
                    socketConnector.connect(info.IpAddress, new TiEventSocketConnect() {
                        @Override
                        public void connected(TiConnection connection) {
                            connection.setEvent(TiRouter.this);
                            connection.setAgent(info);
                            connections[routerId] = connection;

                            synchronized (info) {
                                info.notify();
                            }
                        }

                        @Override
                        public void connectFailed() {
                            synchronized (info) {
                                info.notify();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    tracer.Critical(ex);
                    return connections[routerId];
                }

                try {
                    info.wait(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return connections[routerId];
            }     // synchronized (info)
        }
    }

    public synchronized void addRouter(TiRouterInfo newRouter) {
        routerInfos.add(newRouter);
    }

    public String getName() {
        return _serviceName;
    }

    /**
     * Transactions arriving on server connections are ignored.
     */
    @Override
    public void transactionCreated(TiConnection conn, TiTransaction trans) {

    }

    @Override
    public void disconnected(TiConnection connection) {
        // The agent is the entry stored at connect time. Its Id picks the slot to clear, so the
        // correct slot is cleared only when each entry's Id equals its list position.
        TiRouterInfo info = (TiRouterInfo) connection.getAgent();
        if (info != null && connections != null && info.Id >= 0 && info.Id < connections.length) {
            connections[info.Id] = null;
        }
    }
}
