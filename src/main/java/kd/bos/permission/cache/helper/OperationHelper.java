package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.PermResult;

/**
 * 操作结果处理
 */
public class OperationHelper {

    /**
     * 操作结果转为权限结果：失败时消息为结果消息与各错误信息（withPk 时带数据主键）以换行连接
     */
    public static PermResult returnPermResultByOpResult(OperationResult opResult, boolean withPk) {
        if (opResult.isSuccess()) {
            return PermResult.ok(opResult.getSuccessPkIds());
        }
        List<String> msgs = new ArrayList<>();
        if (null != opResult.getMessage() && !opResult.getMessage().isEmpty()) {
            msgs.add(opResult.getMessage());
        }
        for (OperateErrorInfo errorInfo : opResult.getAllErrorInfo()) {
            msgs.add(withPk ? errorInfo.getPkValue() + ": " + errorInfo.getMessage() : errorInfo.getMessage());
        }
        return PermResult.fail(String.join("\n", msgs));
    }
}
