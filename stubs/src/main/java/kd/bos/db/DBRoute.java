/* Stand-in for the host platform: database routes; every route points at the one database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute permission = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute meta = new DBRoute();
    public static final DBRoute base = new DBRoute();
    public static final DBRoute log = new DBRoute();
}
