/* Stand-in for the host platform: the context of the current request (user, account, language, client, IP). */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    /**
     * The user, account, language, client and IP are fixed defaults in this stub, not taken from a
     * login as on the platform; only the user id can be set.
     */
    private long currUserId = 1L;
    private String accountId = "security";
    private Lang lang = Lang.zh_CN;
    private String client = "web";
    private String loginIP = "127.0.0.1";

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /**
     * Only the user id is carried over here; the copy's account, language, client and IP are the
     * defaults, while the platform's copy keeps the whole context.
     */
    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.currUserId = currUserId;
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
