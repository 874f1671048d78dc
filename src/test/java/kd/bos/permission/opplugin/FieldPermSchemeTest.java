/*
 * Tests for the perm_fieldscheme operations and for submitting perm_encryptscheme. Field schemes
 * are checked for refused incomplete rows and for JSON snapshots in t_bd_log across add, modify,
 * disable and enable. Deletion is refused for disabled or referenced schemes, and the test checks
 * the ignore list of reference entities left in the operate option. Encryption-scheme submits are
 * checked for the stored key length and for a batch with unusable lengths that stores no rows.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.entity;
import static kd.bos.permission.opplugin.OpTestSupport.load;
import static kd.bos.permission.opplugin.OpTestSupport.messages;
import static kd.bos.permission.opplugin.OpTestSupport.rows;
import static kd.bos.permission.opplugin.OpTestSupport.run;
import static kd.bos.permission.opplugin.OpTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Field-permission schemes and the encryption-scheme submit. */
class FieldPermSchemeTest {

    /**
     * Option passed to every save in this file; the refusal messages are asserted with it set.
     */
    private static final Map<String, String> CHECK = Map.of("NEED_EXECUTE_PERM_VALIDATOR", "1");

    @BeforeEach
    void logOn() {
        // Logging is switched on before each test, so every operation leaves rows for logs to
        // read.
        sql("update t_perm_setting set fvalue = '1' where fkey = 'perm_log_enable'");
    }

    private static List<List<Object>> logs(Object itemId) {
        // Casts both snapshot columns to varchar, so they come back as strings that can be
        // compared and parsed as JSON.
        return rows("select fbusi_type, fopbtn, cast(fpre_data as varchar), cast(fafter_data as varchar) from t_bd_log where fop_item_id = ? order by fid", String.valueOf(itemId));
    }

    @Test
    void saveRefusesIncompleteSchemesAndLogsTheSnapshotOfANewOne() throws Exception {
        // Each of the three rows is missing something different and yields one message, listed in
        // row order.
        OperationResult refused = run("save", "perm_fieldscheme", CHECK,
                entity("perm_fieldscheme", Map.of("number", "FS4001")),
                entity("perm_fieldscheme", Map.of("number", "FS4002", "fieldfrom", "1", "controlfieldtype", "amount")),
                entity("perm_fieldscheme", Map.of("number", "FS4003", "fieldfrom", "2")));
        assertFalse(refused.isSuccess());
        assertEquals(List.of("字段来源不能为空。", "字段来源为“按字段类型”时，控制方式必须填写。", "字段来源为“按字段”时，字段权限分录至少需要一行。"),
                messages(refused));

        DynamicObject scheme = entity("perm_fieldscheme", Map.of("number", "FS4004", "name", "Phones", "fieldfrom", "2"));
        // The entry row is built from the entry type of the fieldperm_entry property, so it fits
        // the scheme's collection.
        DynamicObject row = new DynamicObject(scheme.getDynamicObjectType().getProperty("fieldperm_entry").getEntryType());
        row.set("entitytype", "bos_user");
        row.set("fieldkey", "phone");
        scheme.getDynamicObjectCollection("fieldperm_entry").add(row);
        OperationResult saved = run("save", "perm_fieldscheme", CHECK, scheme);
        assertTrue(saved.isSuccess());
        Object id = saved.getSuccessPkIds().get(0);
        List<Object> log = logs(id).get(0);
        // A new scheme has an empty before snapshot.
        assertEquals(List.of("fps_add_save", "保存", ""), log.subList(0, 3));
        // The after snapshot is JSON that maps onto FieldPermScheme, including the id, number,
        // name and first entry's field key.
        FieldPermScheme after = new ObjectMapper().readValue(String.valueOf(log.get(3)), FieldPermScheme.class);
        assertEquals(List.of(id, "FS4004", "Phones", "phone"), List.of(after.getId(), after.getNumber(), after.getName(), after.getEntries().get(0).getFieldKey()));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "perm_fieldscheme");
        stored.set("name", "Phones renamed");
        assertTrue(run("save", "perm_fieldscheme", CHECK, stored).isSuccess());
        List<Object> modified = logs(id).get(1);
        assertEquals("fps_modify_save", modified.get(0));
        // The modify log's before data equals the add's after data, so snapshots chain from one
        // save to the next.
        assertEquals(log.get(3), modified.get(2));
        assertTrue(String.valueOf(modified.get(3)).contains("Phones renamed"));
    }

    @Test
    void disableThenEnableFlipsSchemesAndLogsEach() {
        sql("insert into t_perm_fieldscheme (fid, fnumber, fname, ffieldfrom) values (4011, 'FS4011', 'A', '1')",
                "insert into t_perm_fieldscheme (fid, fnumber, fname, ffieldfrom) values (4012, 'FS4012', 'B', '1')");
        assertTrue(run("disable", "perm_fieldscheme", Map.of(), load("perm_fieldscheme", 4011L, 4012L)).isSuccess());
        assertEquals(List.of(List.of("0"), List.of("0")), rows("select fenable from t_perm_fieldscheme where fid in (4011, 4012)"));
        assertTrue(run("enable", "perm_fieldscheme", Map.of(), load("perm_fieldscheme", 4011L, 4012L)).isSuccess());
        assertEquals(List.of(List.of("1"), List.of("1")), rows("select fenable from t_perm_fieldscheme where fid in (4011, 4012)"));

        // Each scheme gets a disable row and then an enable row, and each of those rows has
        // different before and after data.
        List<List<Object>> logs = logs(4012);
        assertEquals(List.of("fps_disable", "禁用"), logs.get(0).subList(0, 2));
        assertEquals(List.of("fps_enable", "启用"), logs.get(1).subList(0, 2));
        assertNotEquals(logs.get(1).get(2), logs.get(1).get(3));
        assertEquals(2, logs(4011).size());
    }

    @Test
    void deleteRefusesDisabledAndReferencedSchemesAndIgnoresTheSchemeEntities() {
        // Each scheme covers one case: 4021 is disabled, 4022 is held by two roles, 4023 by a user
        // and 4024 by nothing. I4_D1 is a design whose parent is perm_rolefieldscheme.
        sql("insert into t_perm_fieldscheme (fid, fnumber, fname, fenable) values (4021, 'FS4021', 'Off', '0')",
                "insert into t_perm_fieldscheme (fid, fnumber, fname) values (4022, 'FS4022', 'Role held')",
                "insert into t_perm_fieldscheme (fid, fnumber, fname) values (4023, 'FS4023', 'User held')",
                "insert into t_perm_fieldscheme (fid, fnumber, fname) values (4024, 'FS4024', 'Free')",
                "insert into t_perm_role (fid, fnumber, fname) values ('I4_R1', 'I4_R1', 'Clerk')",
                "insert into t_perm_role (fid, fnumber, fname) values ('I4_R2', 'I4_R2', 'Auditor')",
                "insert into t_perm_rolefieldscheme (fid, froleid, ffieldschemeid) values (4031, 'I4_R1', 4022)",
                "insert into t_perm_rolefieldscheme (fid, froleid, ffieldschemeid) values (4032, 'I4_R2', 4022)",
                "insert into t_sec_user (fid, fnumber, fname) values (4041, 'I4_U1', 'Alice')",
                "insert into t_perm_userfieldscheme (fid, fuserid, ffieldschemeid) values (4051, 4041, 4023)",
                "insert into t_meta_entitydesign (fid, fnumber, fparentid) values ('I4_D1', 'I4_rolefs_ext', 'perm_rolefieldscheme')");
        // The option is built here, not through run, so its variables can be read after the
        // operation.
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate("delete", "perm_fieldscheme", load("perm_fieldscheme", 4021L, 4022L, 4023L, 4024L), option);

        assertEquals(List.of(4024L), result.getSuccessPkIds());
        // One message per refused scheme. The role names are joined in insert order.
        assertEquals(List.of("删除失败，“禁用”状态的“字段权限方案”不允许删除。",
                "编码：FS4022的字段方案被通用角色（Clerk、Auditor）引用，不能删除。如不需要使用，可以将其禁用。",
                "编码：FS4023的字段方案被用户（Alice）引用，不能删除。如不需要使用，可以将其禁用。"), messages(result));
        assertEquals(List.of(List.of(4021L), List.of(4022L), List.of(4023L)), rows("select fid from t_perm_fieldscheme where fid between 4021 and 4024 order by fid"));
        // The ignore list names the scheme entity, the two reference entities and the design
        // extending perm_rolefieldscheme.
        assertTrue(Set.of(option.getVariableValue("ignorerefentityids").split(","))
                .containsAll(Set.of("perm_fieldscheme", "perm_rolefieldscheme", "perm_userfieldscheme", "I4_rolefs_ext")));
        assertEquals("fps_del", logs(4024).get(0).get(0));
    }

    @Test
    void submitStoresAnAes256KeyAndCancelsOnAnUnsupportedOrUnusableScheme() {
        OperationResult ok = run("submit", "perm_encryptscheme", Map.of(),
                entity("perm_encryptscheme", Map.of("number", "ES4001", "algorithm", "AES", "length", "256")));
        assertTrue(ok.isSuccess());
        String key = String.valueOf(rows("select fschemekey from t_perm_encryptscheme where fnumber = 'ES4001'").get(0).get(0));
        // A 256-bit AES key is 32 bytes, so the stored Base64 key must decode to 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(key).length);

        // Three rows yield only two messages, and none of them is stored, not even the 128-bit
        // row, so the whole submit is cancelled.
        OperationResult refused = run("submit", "perm_encryptscheme", Map.of(),
                entity("perm_encryptscheme", Map.of("number", "ES4002", "algorithm", "AES", "length", "512")),
                entity("perm_encryptscheme", Map.of("number", "ES4004", "algorithm", "AES", "length", "100")),
                entity("perm_encryptscheme", Map.of("number", "ES4005", "algorithm", "AES", "length", "128")));
        assertFalse(refused.isSuccess());
        assertEquals(List.of("提交失败，当前环境暂不支持密钥长度为512的[AES]加密算法。", "提交失败，请检查日志。"), messages(refused));
        assertEquals(List.of(), rows("select fid from t_perm_encryptscheme where fnumber in ('ES4002', 'ES4004', 'ES4005')"));
    }
}
