/*
 * Tests the operations on operation rules. The perm_operationruleassign operations enable or
 * disable a rule's entity-type bindings from a JSON entity-to-app map and delete rules. The btnok
 * operations edit one rule object's directors, exception roles, and exception users and user
 * groups. Each test seeds a rule and its rule object through rule(), runs an operation whose
 * inputs arrive only as JSON option variables (no rows), and then reads back the data tables and
 * t_bd_log. logOn runs before each test and turns logging on, so the log assertions have rows to
 * find.
 */
package kd.bos.permission.opplugin;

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

/** Operation rules. */
class OperationRuleTest {

    /**
     * merge with key(fid) keeps the two entity type rows from failing on a duplicate key when they
     * already exist; the map in the enable test names both of them.
     */
    @BeforeEach
    void logOn() {
        sql("update t_perm_setting set fvalue = '1' where fkey = 'perm_log_enable'",
                "merge into t_meta_objecttype key(fid) values ('I5_E1', 'E1', 'secm'), ('I5_E2', 'E2', 'secm')");
    }

    /** A rule with one rule object bound to I5_E1 / secm. */
    private static void rule(String rule, String obj, String enabled) {
        // Ids and the enabled flag are concatenated straight into the SQL. The flag is the string
        // '0' or '1', matching the fobjenabled values the tests compare against.
        sql("insert into t_perm_operationrule values ('" + rule + "', '" + rule + "', 'Name " + rule + "')",
                "insert into t_perm_operationruleobj values ('" + obj + "', '" + rule + "', 'I5_E1', 'secm', '" + enabled + "')");
    }

    private static List<List<Object>> bindings(String rule) {
        // Ordering by entity type gives I5_E1 before I5_E2; each row is [entity type, app, enabled
        // flag].
        return rows("select fentitytypeid, fbizappid, fobjenabled from t_perm_operationruleobj where foperationruleid = ? order by fentitytypeid", rule);
    }

    private static List<List<Object>> logs(String itemId) {
        // Each row is [business type, pre-data, after-data] for one logged change to the given
        // item id.
        return rows("select fbusi_type, fpre_data, fafter_data from t_bd_log where fop_item_id = ? order by fid", itemId);
    }

    @Test
    void enableBindsAndCreatesThenDisableTurnsOffAndEmptyMapFails() {
        rule("I5_R8", "I5_O8", "0");
        // I5_E2 has an empty app list, yet the expected bindings below show it still ends up bound
        // to secm.
        String map = "{\"I5_E1\":[\"secm\"],\"I5_E2\":[]}";
        assertTrue(run("enable", "perm_operationruleassign", Map.of("entityAppMap", map, "opRuleId", "I5_R8", "enable", "true")).isSuccess());
        // Enabling flips the seeded I5_E1 object from '0' to '1' and adds a new binding for I5_E2.
        assertEquals(List.of(List.of("I5_E1", "secm", "1"), List.of("I5_E2", "secm", "1")), bindings("I5_R8"));

        assertTrue(run("disable", "perm_operationruleassign", Map.of("entityAppMap", map, "opRuleId", "I5_R8", "enable", "false")).isSuccess());
        // Disabling with the same map keeps both binding rows and only sets their flags to '0'.
        assertEquals(List.of(List.of("I5_E1", "secm", "0"), List.of("I5_E2", "secm", "0")), bindings("I5_R8"));

        // An empty JSON object is treated as a missing map, so the operation fails with the null
        // message instead of doing nothing.
        OperationResult empty = run("enable", "perm_operationruleassign", Map.of("entityAppMap", "{}", "opRuleId", "I5_R8", "enable", "true"));
        assertFalse(empty.isSuccess());
        assertEquals("entityAppMap can't be null.", empty.getMessage());
    }

    @Test
    void deleteRemovesRulesAndBindingsAndLogsEach() {
        rule("I5_R9A", "I5_O9A", "1");
        rule("I5_R9B", "I5_O9B", "1");
        // delOpRuleIds picks the rules to delete, and allSelOpRuleMap supplies each rule's display
        // name; the name B shows up below in the log text for I5_R9B.
        assertTrue(run("delete", "perm_operationruleassign", Map.of("delOpRuleIds", "[\"I5_R9A\",\"I5_R9B\"]",
                "allSelOpRuleMap", "{\"I5_R9A\":\"A\",\"I5_R9B\":\"B\"}")).isSuccess());
        // The like pattern covers both I5_R9A and I5_R9B, so a count of 0 means both rules are
        // gone.
        assertEquals(List.of(List.of(0L)), rows("select count(*) from t_perm_operationrule where fid like 'I5_R9%'"));
        assertEquals(List.of(), bindings("I5_R9A"));
        assertEquals(List.of(List.of("删除", "特殊数据权限规则：B，删除成功", "secm")),
                rows("select fopname, fopdesc, fappid from t_perm_operationlog where fobjkey = 'I5_R9B'"));
        List<List<Object>> logs = logs("I5_R9A");
        // The first t_bd_log row for the rule is a deletion whose pre-data still names the rule
        // object I5_O9A, so the binding was captured before it was removed.
        assertEquals("opr_del", logs.get(0).get(0));
        assertTrue(String.valueOf(logs.get(0).get(1)).contains("I5_O9A"));
    }

    @Test
    void directorEditDeletesListedAndSavesNewWithImages() {
        rule("I5_R10", "I5_O10", "1");
        // Both directors hang on rule object I5_O10 under org 5001.
        sql("insert into t_perm_director values ('I5_D1', 'I5_O10', 'DT1', 5001), ('I5_D2', 'I5_O10', 'DT2', 5001)");
        // oldPkIds lists the director rows to delete, and forSaveObjs holds new rows whose org
        // arrives as a string.
        assertTrue(run("btnok", "perm_director_edit", Map.of("opRuleObjId", "I5_O10", "oldPkIds", "[\"I5_D1\"]",
                "forSaveObjs", "[{\"operationruleobj\":\"I5_O10\",\"director\":\"DT3\",\"org\":\"5002\"}]")).isSuccess());
        // I5_D1 (DT1) is deleted, DT2 is untouched, and DT3 is stored with org 5002 as a number.
        assertEquals(List.of(List.of("DT2", 5001L), List.of("DT3", 5002L)),
                rows("select fdirectorid, forgid from t_perm_director where foperationruleobjid = 'I5_O10' order by fdirectorid"));
        // The director edit is logged under the rule id, not the rule object id; its pre-data
        // holds the deleted DT1 and its after-data the new DT3.
        List<Object> log = logs("I5_R10").get(0);
        assertEquals("opr_director", log.get(0));
        assertNotEquals(log.get(1), log.get(2));
        assertTrue(String.valueOf(log.get(1)).contains("DT1") && String.valueOf(log.get(2)).contains("DT3"));
    }

    @Test
    void exceptRoleEditReplacesTheRoles() {
        rule("I5_R11", "I5_O11", "1");
        sql("insert into t_perm_exceptrole values ('I5_X1', 'I5_O11', 'R0')");
        // No delete list is passed, yet the seeded R0 disappears, so the insert list replaces the
        // object's roles as a whole.
        assertTrue(run("btnok", "perm_exceptrole_edit", Map.of("CustParam_OperationRuleObjId", "I5_O11",
                "listForInsertObj", "[{\"operationruleobj\":\"I5_O11\",\"role\":\"R1\"}]")).isSuccess());
        assertEquals(List.of(List.of("R1")), rows("select froleid from t_perm_exceptrole where foperationruleobjid = 'I5_O11'"));
        // Unlike the director edit, the exception role edit is logged under the rule object id.
        assertEquals("opr_exrole", logs("I5_O11").get(0).get(0));
    }

    @Test
    void exceptUserEditDeletesInsertsAndUpdatesUsersAndGroups() {
        rule("I5_R12", "I5_O12", "1");
        sql("insert into t_perm_exceptuser values ('I5_U1', 'I5_O12', 5011), ('I5_U2', 'I5_O12', 5012)",
                "insert into t_perm_exceptusrgrp values ('I5_G1', 'I5_O12', 5021)");
        // CHANGE_USER and CHANGE_USERGROUP both set to "1" let the user lists and the group list
        // apply; update rows name the target row through their pk field.
        OperationResult result = run("btnok", "perm_exceptuser_edit", Map.of("CustParam_OperationRuleObjId", "I5_O12",
                "CHANGE_USER", "1", "CHANGE_USERGROUP", "1", "forDeleteIds_excUser", "[\"I5_U1\"]",
                "listForInsertObj_exceptUser", "[{\"operationruleobj\":\"I5_O12\",\"user\":\"5013\"}]",
                "listForUpdateObj_exceptUser", "[{\"OpRuleExcUserObjPkId\":\"I5_U2\",\"operationruleobj\":\"I5_O12\",\"user\":\"5014\"}]",
                "listForUpdateObj_exceptUserGroup", "[{\"OpRuleExcUserGroupPkId\":\"I5_G1\",\"operationruleobj\":\"I5_O12\",\"usergroup\":\"5022\"}]"));
        assertTrue(result.isSuccess());
        assertEquals("例外用户设置成功。", result.getMessage());
        // I5_U1 (5011) is deleted, 5013 is inserted, and I5_U2 is changed from 5012 to 5014,
        // giving 5013 and 5014 in fuserid order.
        assertEquals(List.of(List.of(5013L), List.of(5014L)), rows("select fuserid from t_perm_exceptuser where foperationruleobjid = 'I5_O12' order by fuserid"));
        // The group row keeps its id I5_G1 and only its group changes to 5022, so the update works
        // in place.
        assertEquals(List.of(List.of("I5_G1", 5022L)), rows("select fid, fusergroupid from t_perm_exceptusrgrp where foperationruleobjid = 'I5_O12'"));
        // One log row for users and one for groups, in fid order.
        assertEquals(List.of(List.of("opr_exusr"), List.of("opr_exusrgrp")), rows("select fbusi_type from t_bd_log where fop_item_id = 'I5_O12' order by fid"));
    }

    @Test
    void badInputFailsWithoutChangesAndRollsBackTheRoleDelete() {
        rule("I5_R13", "I5_O13", "1");
        sql("insert into t_perm_director values ('I5_D13', 'I5_O13', 'DT1', 5001)",
                "insert into t_perm_exceptrole values ('I5_X13', 'I5_O13', 'R0')",
                "insert into t_perm_exceptuser values ('I5_U13', 'I5_O13', 5011)");
        // oldPkIds that is not JSON fails while the delete ids are read.
        OperationResult director = run("btnok", "perm_director_edit", Map.of("opRuleObjId", "I5_O13", "oldPkIds", "not json"));
        assertEquals("forDeleteIds initial error.", director.getMessage());
        // A broken insert list fails the role edit with a message that starts with the save-error
        // prefix.
        OperationResult role = run("btnok", "perm_exceptrole_edit", Map.of("CustParam_OperationRuleObjId", "I5_O13", "listForInsertObj", "not json"));
        assertFalse(role.isSuccess());
        assertTrue(role.getMessage().startsWith("保存出错："));
        // The user edit would delete I5_U13 but then hits an insert row with an empty user and
        // fails.
        OperationResult user = run("btnok", "perm_exceptuser_edit", Map.of("CustParam_OperationRuleObjId", "I5_O13", "CHANGE_USER", "1",
                "forDeleteIds_excUser", "[\"I5_U13\"]", "listForInsertObj_exceptUser", "[{\"operationruleobj\":\"I5_O13\",\"user\":\"\"}]"));
        assertFalse(user.isSuccess());
        // Every seeded row still counts 1, so the failed edits leave no partial change, including
        // the role row the replacing edit removes first.
        assertEquals(List.of(List.of(1L, 1L, 1L)), rows("select (select count(*) from t_perm_director where fid = 'I5_D13'),"
                + " (select count(*) from t_perm_exceptrole where fid = 'I5_X13'), (select count(*) from t_perm_exceptuser where fid = 'I5_U13')"));
    }
}
