/*
 * Stand-in for the host platform: the licence server. It refuses every request: it grants
 * nothing, logs one line saying so, and returns.
 */
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseServiceHelper {

    private static final Log LOG = LogFactory.getLog(LicenseServiceHelper.class);

    public static void addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntityMap) {
        LOG.warn("licence refused: no licence granted to users {} for {}", userIds, appEntityMap);
    }

    public static void addUser2LicGroupDif(long userId) {
        LOG.warn("licence refused: no licence group granted to user {}", userId);
    }
}
