/*
 * Builds and submits one permission-log record for an operation on a field permission scheme.
 * ready2PermLog reads all of its inputs from a caller-supplied map: the operation key, the saved
 * primary key, the button, the business type, a prior snapshot, the saved object and the app id
 * from the view. It then takes a fresh snapshot of the scheme and hands a single-row record to
 * BDLogHelper under the PERM log type. Nothing is done when permission logging is disabled.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.FieldPermSchemeLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.util.PermLogUtil;

public class FieldPermSchemeOpUtil {

    private static final Log logger = LogFactory.getLog( FieldPermSchemeOpUtil.class);

    /**
     * Keys are read by exact name and cast directly, so a value of another type throws
     * ClassCastException before the try block, and a missing "dObj" throws NullPointerException at
     * the number lookup.
     */
    public static void ready2PermLog(Map<String, Object> paramMap){

        if(!PermCommonUtil.isEnablePermLog()){
            return;
        }

        String operateKey = (String)paramMap.get("operateKey");
        Long successPkId = (Long)paramMap.get("successPkId");
        // If "successPkId" is absent, String.valueOf on the null Long gives the text "null" as
        // opItemId.
        String opItemId = String.valueOf(successPkId);
        String opbtn = (String)paramMap.get("opbtn");

        PermLogBusiType permLogBusiType = (PermLogBusiType)paramMap.get("PermLogBusiType");

        String preData = (String)paramMap.get("preData");
        DynamicObject dObj = (DynamicObject)paramMap.get("dObj");
        String appIdFromView = (String)paramMap.get("appIdFromView");

        String number = dObj.getString("number");
        String name = dObj.getLocaleString("name").getLocaleValue();
        // The after-image is taken outside the try block, so a failure while snapshotting reaches
        // the caller instead of being logged as a warning.
        String afterData = FieldPermSchemeLogHelper.snapshot(successPkId, true);

        // From here on, a failure in the app lookup or in the log submission is caught and only
        // logged, so it does not abort the caller's operation.
        try {
            String formNum = dObj.getDataEntityType().getName();
            final String appId = AppHelper.getCurAppId(formNum, appIdFromView);
            final String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            // A missing business type becomes an empty string in both busi_from and busi_type,
            // never null.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);

            map.put("op", operateKey);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.field.FieldPermSchemePlugin.addPermLog");
            map.put("op_item_id", opItemId );
            map.put("op_item_number", number);
            map.put("op_item_name", name);

            map.put("pre_data", preData);
            map.put("after_data", afterData);

            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.warn("FieldPermSchemePlugin.addPermLog error, opItemId:{}, opItemName:{}", opItemId, name, e);
        }

    }
}
