/*
 * Input for a before-save check: a list of imported user-role beans and a map of named parameters
 * the check needs. Only these two are stored.
 */
package kd.bos.permission.model.perm.req.bat;

import java.util.List;
import java.util.Map;

import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;

/**
 * 保存前校验请求：待校验数据及校验所需的参数
 */
public class PermBeforeSaveCheckReq {

    private List<UserComRoleImportBean> needCheckBeanList;
    /**
     * Values are untyped Object, so readers must cast each entry to the type the caller put there.
     */
    private Map<String, Object> checkNeedParamMap;

    /** 导入方式：只有新增一种，无人读取，不保存 */
    public void setEnumsImportType(EnumsImportType enumsImportType) { }
    /** 关键字段：无人读取，不保存 */
    public void setKeyFieldList(List<String> keyFieldList) { }
    public List<UserComRoleImportBean> getNeedCheckBeanList() { return needCheckBeanList; }
    public void setNeedCheckBeanList(List<UserComRoleImportBean> needCheckBeanList) { this.needCheckBeanList = needCheckBeanList; }
    public Map<String, Object> getCheckNeedParamMap() { return checkNeedParamMap; }
    public void setCheckNeedParamMap(Map<String, Object> checkNeedParamMap) { this.checkNeedParamMap = checkNeedParamMap; }
}
