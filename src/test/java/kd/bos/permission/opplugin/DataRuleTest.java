/*
 * Tests for the save, disable, enable and delete operations of perm_datarule, checking table
 * state, the t_bd_log rows each operation writes and the role references that block deletion.
 * Logging and change notices are switched on before each test, and logs reads a rule's log rows
 * back in the order they were written. One test flips the role_datarule_new_model setting and
 * restores it in a finally block.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.entity;
import static kd.bos.permission.opplugin.OpTestSupport.load;
import static kd.bos.permission.opplugin.OpTestSupport.rows;
import static kd.bos.permission.opplugin.OpTestSupport.run;
import static kd.bos.permission.opplugin.OpTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Data rules. */
class DataRuleTest {

    @BeforeEach
    void logOn() {
        // Switches both settings on before each test, so every operation writes the log rows the
        // assertions read.
        sql("update t_perm_setting set fvalue = '1' where fkey in ('perm_log_enable', 'authority_change_notice')");
    }

    private static List<List<Object>> logs(Object itemId) {
        // Returns business type, button, before data and after data for one item, ordered by fid
        // so rows come back in write order. The id is passed as a String to match fop_item_id.
        return rows("select fbusi_type, fopbtn, fpre_data, fafter_data from t_bd_log where fop_item_id = ? order by fid", String.valueOf(itemId));
    }

    @Test
    void saveAddsThenModifiesAndCancelsHoldersFormRights() {
        // Only the success pk reveals the new rule's generated id.
        OperationResult added = run("save", "perm_datarule", Map.of(),
                entity("perm_datarule", Map.of("number", "DR11", "name", "Rule 11", "entity", "bos_user")));
        assertTrue(added.isSuccess());
        Object id = added.getSuccessPkIds().get(0);
        // Gives user 1101 role R11, which holds the new rule, so changing the rule affects 1101.
        sql("insert into t_perm_role (fid, fnumber, fname) values ('R11', 'R11', 'Role 11')",
                "insert into t_perm_userrole (fid, fuserid, froleid) values ('UR11', 1101, 'R11')",
                "insert into t_perm_roledatarule (fid, froleid, fdataruleid) values (11, 'R11', " + id + ")");

        // Reloads the stored rule, so the second save is a modification of an existing row and not
        // a second add.
        var rule = BusinessDataServiceHelper.loadSingle(id, "perm_datarule");
        rule.set("name", "Rule 11 renamed");
        assertTrue(run("save", "perm_datarule", Map.of(), rule).isSuccess());

        List<List<Object>> logs = logs(id);
        assertEquals(2, logs.size());
        assertEquals("dr_add_save", logs.get(0).get(0));
        assertTrue(String.valueOf(logs.get(0).get(3)).contains("Rule 11"));
        assertEquals("dr_modify_save", logs.get(1).get(0));
        // A modification stores distinct before and after snapshots.
        assertNotEquals(logs.get(1).get(2), logs.get(1).get(3));
        assertTrue(String.valueOf(logs.get(1).get(3)).contains("Rule 11 renamed"));
        List<Long> cancelled = FormConfigFactory.getCancelledUserIds();
        // Only the last cancelled id is checked, since the list may hold ids from earlier
        // operations.
        assertEquals(1101L, cancelled.get(cancelled.size() - 1));
    }

    @Test
    void disableThenEnableFlipsRulesAndLogsWithTheButton() {
        sql("insert into t_perm_datarule (fid, fnumber, fname, fentitynum) values (1201, 'DR1201', 'A', 'bos_user')",
                "insert into t_perm_datarule (fid, fnumber, fname, fentitynum) values (1202, 'DR1202', 'B', 'bos_user')");
        // The same loaded rules are reused for both disable and enable.
        var rules = load("perm_datarule", 1201L, 1202L);
        assertTrue(run("disable", "perm_datarule", Map.of(), rules).isSuccess());
        assertEquals(List.of(List.of("0"), List.of("0")), rows("select fenable from t_perm_datarule where fid in (1201, 1202)"));
        // The log row records the button caption next to the business type.
        assertEquals(List.of("dr_disable", "禁用"), logs(1201).get(0).subList(0, 2));
        assertEquals(List.of("dr_disable", "禁用"), logs(1202).get(0).subList(0, 2));

        assertTrue(run("enable", "perm_datarule", Map.of(), rules).isSuccess());
        assertEquals(List.of(List.of("1"), List.of("1")), rows("select fenable from t_perm_datarule where fid in (1201, 1202)"));
        // The second log row of 1201 is the enable, after the disable.
        assertEquals(List.of("dr_enable", "启用"), logs(1201).get(1).subList(0, 2));
    }

    @Test
    void deleteRefusesARuleARoleHoldsAndDeletesAFreeOne() {
        sql("insert into t_perm_datarule (fid, fnumber, fname, fentitynum) values (1301, 'DR1301', 'Held', 'bos_user')",
                "insert into t_perm_datarule (fid, fnumber, fname, fentitynum) values (1302, 'DR1302', 'Free', 'bos_user')",
                "insert into t_perm_role (fid, fnumber, fname) values ('R13', 'R13', 'Role 13')",
                "insert into t_perm_roledatarule_prop (fid, froleid, fdataruleid) values (13, 'R13', 1301)");
        // Rule 1301 is held through the role's prop table, while 1302 has no reference.
        OperationResult result = run("delete", "perm_datarule", Map.of(), load("perm_datarule", 1301L, 1302L));

        // The operation reports failure overall while still deleting the free rule.
        assertFalse(result.isSuccess());
        assertEquals(List.of(1302L), result.getSuccessPkIds());
        assertEquals("编码：DR1301的数据规则被角色（Role 13）引用，不能删除。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(List.of(List.of(1301L)), rows("select fid from t_perm_datarule where fid in (1301, 1302)"));
        // Only the rule that was deleted gets a dr_del log.
        assertEquals("dr_del", logs(1302).get(0).get(0));
    }

    @Test
    void deleteRefusesARuleHeldThroughARuleSetInTheOldModel() {
        // In the old model the reference runs role R14 to rule set 1410, then entry 1420, then
        // rule 1401. Each link sits in its own table.
        sql("update t_perm_setting set fvalue = '0' where fkey = 'role_datarule_new_model'",
                "insert into t_perm_datarule (fid, fnumber, fname, fentitynum) values (1401, 'DR1401', 'Old', 'bos_user')",
                "insert into t_perm_role (fid, fnumber, fname) values ('R14', 'R14', 'Role 14')",
                "insert into t_perm_roledatarules (fid, froleid, fdatarulesid) values (14, 'R14', 1410)",
                "insert into t_perm_datarules_entry (fentryid, fid, fdataruleid) values (14, 1410, 1420)",
                "insert into t_perm_datarule_entry (fid, fdataruleid) values (1420, 1401)");
        // The finally block sets the model back to "1" even if the assertion fails, since logOn
        // does not reset it for later tests.
        try {
            OperationResult result = run("delete", "perm_datarule", Map.of(), load("perm_datarule", 1401L));
            assertEquals("编码：DR1401的数据规则被角色（Role 14）引用，不能删除。", result.getAllErrorInfo().get(0).getMessage());
        } finally {
            sql("update t_perm_setting set fvalue = '1' where fkey = 'role_datarule_new_model'");
        }
    }
}
