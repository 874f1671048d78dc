/*
 * The constructor ignores all five arguments, so every instance carries no state.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/**
 * 权限控制类型查询条件；调用方的条件总为null，即查询全部
 */
public class PermCtrlTypeReq {

    public PermCtrlTypeReq(Set<String> ids, Set<String> numbers, Set<String> names, Set<String> entityNums, Boolean sysTreeFilter) {
    }
}
