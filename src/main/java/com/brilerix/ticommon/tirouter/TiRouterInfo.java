/*
 * Describes one server entry of a service route: the service name, a route-type code, an id and an
 * address. The TiFieldAnnotation ids number the fields, and TiRouter rebuilds these objects from
 * Notify header values through TiObjectConverter. The byte constructor resolves the name through
 * TiRouteService, where an undeclared id yields a null name. It stores the route type as code 0 to
 * 3, the same codes TiRouter's int constructor decodes.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiRouterInfo {
    @TiFieldAnnotation(id = 0x1)
    public String ServiceName;

    @TiFieldAnnotation(id = 0x2)
    public int RouteType;

    @TiFieldAnnotation(id = 0x3)
    public int Id;

    @TiFieldAnnotation(id = 0x4)
    public String IpAddress;

    public TiRouterInfo() {

    }

    public TiRouterInfo(String serviceName, int routeType, int id, String ipAddress) {
        ServiceName = serviceName;
        RouteType = routeType;
        Id = id;
        IpAddress = ipAddress;
    }

    public TiRouterInfo(byte serviceName, TiRouteType routeType, int id, String ipAddress) {
        ServiceName = TiRouteService.get(serviceName);

        switch (routeType) {
            case From:
                RouteType = 1;
                break;
            case To:
                RouteType = 2;
                break;
            case Random:
                RouteType = 3;
                break;
            case Default:
            default:
                RouteType = 0;
                break;
        }

        Id = id;
        IpAddress = ipAddress;
    }
}
