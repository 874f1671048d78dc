package kd.bos.permission.log.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.log.model.PermLogBusiType;

public class ConstantsHelper {

    /**
     * 操作规则日志的影响用户说明
     */
    public static String getOprAffectUserDesc(String appId, PermLogBusiType busiType) {
        String busiDesc = null == busiType ? "" : busiType.getBusiTypeDesc();
        return String.format(ResManager.loadKDString("%1$s：影响应用（%2$s）中适用该操作规则的用户", "ConstantsHelper_0", "bos-permission-log"),
                busiDesc, appId);
    }
}
