/*
 * Mutable snapshot of a field permission scheme with its list of field entries. enable is kept as
 * a string, not a boolean. entries starts as an empty list, so getEntries returns a usable list
 * until setEntries replaces it. Entry has its own controlMode, separate from the scheme-level one,
 * and nothing here links the two.
 */
package kd.bos.permission.model.perm;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段权限方案（权限日志快照）：方案本身及其字段分录
 */
public class FieldPermScheme {

    private Long id;
    private String number;
    private String name;
    private String enable;
    private String fieldFrom;
    private String controlFieldType;
    private String controlMode;
    /**
     * getEntries returns this list itself, so callers may add entries directly; setEntries swaps
     * in the given reference, and passing null makes later getEntries calls return null.
     */
    private List<Entry> entries = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getFieldFrom() {
        return fieldFrom;
    }

    public void setFieldFrom(String fieldFrom) {
        this.fieldFrom = fieldFrom;
    }

    public String getControlFieldType() {
        return controlFieldType;
    }

    public void setControlFieldType(String controlFieldType) {
        this.controlFieldType = controlFieldType;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    /**
     * 字段分录：实体上受控的字段及其控制方式
     */
    public static class Entry {

        /**
         * Entry fields are null until set; the nested class is static, so an Entry needs no
         * enclosing scheme and can be built on its own.
         */
        private String entityType;
        private String fieldKey;
        private String controlMode;

        public String getEntityType() {
            return entityType;
        }

        public void setEntityType(String entityType) {
            this.entityType = entityType;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public String getControlMode() {
            return controlMode;
        }

        public void setControlMode(String controlMode) {
            this.controlMode = controlMode;
        }
    }
}
