/* Stand-in for the host platform: form sessions. There are no form views here, so a view lookup finds none. */
package kd.bos.mvc;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public Object getViewNoPlugin(String pageId) {
        return null;
    }
}
