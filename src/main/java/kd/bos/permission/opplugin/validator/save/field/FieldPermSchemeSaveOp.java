/*
 * Registers the field permission scheme save validator and prepares data for the permission log.
 * Before the transaction it picks an add or modify log type and snapshots the scheme as it was
 * before saving. After a successful save it clears all permission caches and, with logging on,
 * passes that snapshot together with the saved entity to FieldPermSchemeOpUtil.ready2PermLog. The
 * two transaction hooks share permLogBusiType and preData, so the before hook must run first for
 * the log call to carry them. Both hooks look only at the first data entity.
 */
package kd.bos.permission.opplugin.validator.save.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.FieldPermSchemeLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.opplugin.FieldPermSchemeOpUtil;

public class FieldPermSchemeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Stays null when permission logging is off or there are no entities, and is then passed to
     * the log map as null.
     */
    private PermLogBusiType permLogBusiType = null;
    /**
     * Snapshot of the first entity taken before the save, so the log can compare old and new
     * values.
     */
    private String preData = null;

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new FieldPermSchemeSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if (PermCommonUtil.isEnablePermLog()) {
            DynamicObject[] dataEntArr = e.getDataEntities();
            if(dataEntArr.length == 0){
                return;
            }
            // An unsaved record has a null or zero primary key here. For example, pk 0 selects
            // "fps_add_save" and pk 123 selects "fps_modify_save".
            Long mainId =  (Long) dataEntArr[0].getPkValue();
            this.permLogBusiType = (null != mainId && 0L != mainId) ? PermLogService.getPermLogBusiType("fps_modify_save") : PermLogService.getPermLogBusiType("fps_add_save");
            this.preData = FieldPermSchemeLogHelper.snapshot(mainId,false);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperationResult operationResult = getOperationResult();
        // A missing operation result counts as failure, so the caches and the log are left
        // untouched.
        boolean success = null == operationResult ? false : operationResult.isSuccess();
        if (success) {
            // Runs on every successful save, whether or not logging is enabled, so later
            // permission reads see the changed scheme.
            CacheMrg.clearAllCache();
            if (PermCommonUtil.isEnablePermLog()) {
                // Only the first successful pk is logged, so in a batch save the other records get
                // no log entry from this call.
                long successPkId = (Long) operationResult.getSuccessPkIds().get(0);
                String opbtn = ConstantsHelper.getSave();
                String operateKey = e.getOperationKey();
                Map<String, Object> paramMap = new HashMap<String, Object>(8);
                paramMap.put("operateKey",operateKey);
                paramMap.put("successPkId",successPkId);
                paramMap.put("opbtn",opbtn);
                paramMap.put("PermLogBusiType",this.permLogBusiType);
                paramMap.put("preData",this.preData);
                DynamicObject[] dataEntArr = e.getDataEntities();
                // The map is already built, but without an entity nothing is sent to the log.
                if(dataEntArr.length == 0){
                    return;
                }
                DynamicObject dObj = dataEntArr[0];
                paramMap.put("dObj",dObj);
                // The business app id set on the option by the calling view, or null when it is
                // absent.
                String appIdFromView = this.getOption().getVariableValue("currbizappid", null);
                paramMap.put("appIdFromView",appIdFromView);
                FieldPermSchemeOpUtil.ready2PermLog(paramMap);
            }
        }
    }

}
