/* Stand-in for the host platform: database routes; every route points at the one database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute permission = new DBRoute("permission");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
