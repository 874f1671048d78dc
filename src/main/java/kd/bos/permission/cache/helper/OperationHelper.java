/*
 * Turns a failed operation result into a failed PermResult carrying its messages joined with line
 * breaks.
 */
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
     * 失败的操作结果转为权限结果：消息为结果消息与各错误信息以换行连接。
     * 调用方只对失败的结果调用，且总是传 withPk = false（不再读取）
     */
    public static PermResult returnPermResultByOpResult(OperationResult opResult, boolean withPk) {
        List<String> msgs = new ArrayList<>();
        // A null or empty summary is left out, so the text starts with the first error; null error
        // messages still appear as "null". Example: summary "Save failed" with errors e1, e2 gives
        // "Save failed\ne1\ne2".
        if (null != opResult.getMessage() && !opResult.getMessage().isEmpty()) {
            msgs.add(opResult.getMessage());
        }
        for (OperateErrorInfo errorInfo : opResult.getAllErrorInfo()) {
            msgs.add(errorInfo.getMessage());
        }
        return PermResult.fail(String.join("\n", msgs));
    }
}
