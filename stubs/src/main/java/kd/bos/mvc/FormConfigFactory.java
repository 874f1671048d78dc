/* Stand-in for the host platform: form configuration. There are no forms here; it records the users whose form data-rights display was cancelled. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormConfigFactory {

    private static final Log LOG = LogFactory.getLog(FormConfigFactory.class);
    private static final List<Long> CANCELLED = new ArrayList<>();

    public static synchronized void cancelShowFormDataRights(List<Long> userIds) {
        CANCELLED.addAll(userIds);
        LOG.info("form data-rights display cancelled for users {}", userIds);
    }

    public static synchronized List<Long> getCancelledUserIds() {
        return new ArrayList<>(CANCELLED);
    }
}
