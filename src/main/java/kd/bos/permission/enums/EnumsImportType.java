package kd.bos.permission.enums;

/**
 * 导入方式
 */
public enum EnumsImportType {
    /** 新增：已存在的数据不能再导入 */
    NEW
}
