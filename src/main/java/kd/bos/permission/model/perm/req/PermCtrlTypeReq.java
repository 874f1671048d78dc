package kd.bos.permission.model.perm.req;

import java.util.Set;

/**
 * 权限控制类型查询条件；为null的条件不限制
 */
public class PermCtrlTypeReq {

    private final Set<String> ids;
    private final Set<String> numbers;
    private final Set<String> names;
    private final Set<String> entityNums;
    private final Boolean sysTreeFilter;

    public PermCtrlTypeReq(Set<String> ids, Set<String> numbers, Set<String> names, Set<String> entityNums, Boolean sysTreeFilter) {
        this.ids = ids;
        this.numbers = numbers;
        this.names = names;
        this.entityNums = entityNums;
        this.sysTreeFilter = sysTreeFilter;
    }

    public Set<String> getIds() { return ids; }
    public Set<String> getNumbers() { return numbers; }
    public Set<String> getNames() { return names; }
    public Set<String> getEntityNums() { return entityNums; }
    public Boolean getSysTreeFilter() { return sysTreeFilter; }
}
