/*
 * Tests of baritem_save on perm_usrgrp_assignrole (roles of a user group) and perm_role_assignuser
 * (users of a role). The work is passed in option maps. pgcache_batchAddDataMap keys such as
 * "bos_org$7203$7204" map to items like "role$I7_R1", and each dimension is paired with each item.
 * pgcache_loadedAndModifiedDataMap holds per-item JSON edits, and pgcache_notLoadedButDel_LeftIds
 * lists "type$id" deletes. With perm_log_enable on, each save writes a PERM row to t_bd_log whose
 * compressed diff the tests decode.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.rows;
import static kd.bos.permission.opplugin.OpTestSupport.run;
import static kd.bos.permission.opplugin.OpTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.cache.util.StrUtil;

/** Background saves of a user group's roles and of a role's users. */
class AssignSaveTest {

    /**
     * Two edits per item: an UPDATE of the first dimension with includeSub true and a time range,
     * and a DELETE of the second. %s injects the roleId or userId field.
     */
    private static final String EDITS = "[{\"dataStatus\":\"UPDATE\",\"dimId\":%d,%s,\"includeSub\":true,\"dimType\":\"bos_org\","
            + "\"startTime\":\"2024-01-01\",\"endTime\":\"2030-12-31\"},{\"dataStatus\":\"DELETE\",\"dimId\":%d,%s,\"dimType\":\"bos_org\"}]";

    private static void logOn(boolean on) {
        // Switches whether saves write PERM log rows.
        sql("update t_perm_setting set fvalue = '" + (on ? "1" : "0") + "' where fkey = 'perm_log_enable'");
    }

    private static String logParams(String itemKey, String itemId) {
        // The save's log parameters; itemKey and itemId tie the log row to the user group or role
        // through fop_item_id.
        return "{\"" + itemKey + "\":\"" + itemId + "\",\"appId\":\"secm\",\"formNum\":\"f\",\"oper_id\":1,\"oper_org_id\":1}";
    }

    /** The diff of each PERM log row of the item: "add" and "del" as sets of "dimId" values. */
    private static List<JsonNode> diffs(String itemId) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        List<JsonNode> diffs = new ArrayList<>();
        // fextra is JSON whose diff_content field is a StrUtil-compressed JSON diff; both layers
        // are parsed.
        for (List<Object> row : rows("select cast(fextra as varchar) from t_bd_log where flogtype = 'PERM' and fop_item_id = ? order by fid", itemId)) {
            diffs.add(mapper.readTree(StrUtil.uncompress(mapper.readTree((String) row.get(0)).get("diff_content").asText())));
        }
        return diffs;
    }

    private static Set<Long> dims(JsonNode list, String field) {
        // TreeSet, so the comparison ignores order and duplicates.
        Set<Long> ids = new TreeSet<>();
        list.forEach(n -> ids.add(n.get(field).asLong()));
        return ids;
    }

    @Test
    void usrGrpSaveBatchAddsEditsDeletesAndLogsTheDiff() throws Exception {
        logOn(true);
        // Group 7001 (with user 7101) holds role I7_R1 on organisations 7201 and 7202.
        sql("insert into t_sec_usrgrpstaff (fid, fusergroupid, fuserid) values (7011, 7001, 7101)",
                "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) values (7501, 7001, 'I7_R1', 'bos_org', 7201)",
                "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) values (7502, 7001, 'I7_R1', 'bos_org', 7202)");
        String edits = String.format(EDITS, 7201, "\"roleId\":\"I7_R1\"", 7202, "\"roleId\":\"I7_R1\"");
        OperationResult result = run("baritem_save", "perm_usrgrp_assignrole", Map.of("usrGrpId", "7001",
                "pgcache_batchAddDataMap", "{\"bos_org$7203$7204\":[\"role$I7_R1\"]}",
                "pgcache_loadedAndModifiedDataMap", new ObjectMapper().writeValueAsString(Map.of("I7_R1", edits)),
                "bos_perm_saveOpLogParams", logParams("usrGrpId", "7001")));

        assertTrue(result.isSuccess());
        // 7201 is updated to include subordinates, 7202 is deleted, and the batch adds 7203 and
        // 7204 with fincludesub "0".
        assertEquals(List.of(List.of(7201L, "1"), List.of(7203L, "0"), List.of(7204L, "0")),
                rows("select fdimid, fincludesub from t_perm_usrgrprole where fusrgrpid = 7001 order by fdimid"));
        List<JsonNode> diffs = diffs("7001");
        assertEquals(1, diffs.size());
        assertEquals(Set.of(7201L, 7203L, 7204L), dims(diffs.get(0).get("add"), "dimId"));
        // The edit of 7201 is logged as a delete plus an add of the same dimension, so 7201 is in
        // both sets.
        assertEquals(Set.of(7201L, 7202L), dims(diffs.get(0).get("del"), "dimId"));

        // A blank group id fails before any change.
        OperationResult empty = run("baritem_save", "perm_usrgrp_assignrole", Map.of("usrGrpId", ""));
        assertFalse(empty.isSuccess());
        assertEquals("请选择用户组", empty.getMessage());
    }

    @Test
    void roleSaveBatchAddsEditsDeletesAndLogsTheDiff() throws Exception {
        logOn(true);
        sql("insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) values ('I7_UR1', 7111, 'I7_R2', 'bos_org', 7211)",
                "insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) values ('I7_UR2', 7112, 'I7_R2', 'bos_org', 7212)");
        String edits = String.format(EDITS, 7211, "\"userId\":7111", 7212, "\"userId\":7112");
        OperationResult result = run("baritem_save", "perm_role_assignuser", Map.of("roleId", "I7_R2",
                "pgcache_batchAddDataMap", "{\"bos_org$7213$7214\":[\"user$7111\"]}",
                "pgcache_loadedAndModifiedDataMap", new ObjectMapper().writeValueAsString(Map.of("7111", edits)),
                "bos_perm_saveOpLogParams", logParams("roleId", "I7_R2")));

        assertTrue(result.isSuccess());
        // 7211 is updated for user 7111, 7212 (user 7112) is deleted, and the batch adds 7213 and
        // 7214 for 7111.
        assertEquals(List.of(List.of(7211L, 7111L, "1"), List.of(7213L, 7111L, "0"), List.of(7214L, 7111L, "0")),
                rows("select forgid, fuserid, fisincludesuborg from t_perm_userrole where froleid = 'I7_R2' order by forgid"));
        List<JsonNode> diffs = diffs("I7_R2");
        assertEquals(1, diffs.size());
        // The role-side diff names the organisation forgid, where the group side used dimId.
        assertEquals(Set.of(7211L, 7213L, 7214L), dims(diffs.get(0).get("add"), "forgid"));
        assertEquals(Set.of(7211L, 7212L), dims(diffs.get(0).get("del"), "forgid"));

        OperationResult empty = run("baritem_save", "perm_role_assignuser", Map.of("roleId", ""));
        assertFalse(empty.isSuccess());
        assertEquals("请选择角色", empty.getMessage());
    }

    @Test
    void notLoadedDeletesTakeExactDimensionPairsAndWholeRolesOrUsers() {
        logOn(false);
        sql("insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) values (7521, 7002, 'I7_R3', 'bos_org', 7221)",
                "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) values (7522, 7002, 'I7_R3', 'bos_org', 7222)",
                "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) values (7523, 7002, 'I7_R3', 'bos_dept', 7221)",
                "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) values (7524, 7002, 'I7_R4', 'bos_org', 7223)",
                "insert into t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid) values (7525, 7003, 'I7_R3', 'bos_org', 7221)");
        // The type and id filters cross: bos_org 7222 and bos_dept 7221 match the query but not a pair.
        assertTrue(run("baritem_save", "perm_usrgrp_assignrole", Map.of("usrGrpId", "7002",
                "pgcache_notLoadedButDel_LeftIds", "[\"bos_org$7221\",\"bos_dept$7222\"]")).isSuccess());
        assertEquals(List.of(List.of(7522L), List.of(7523L), List.of(7524L), List.of(7525L)),
                rows("select fid from t_perm_usrgrprole where fid between 7521 and 7525 order by fid"));

        assertTrue(run("baritem_save", "perm_usrgrp_assignrole", Map.of("usrGrpId", "7002",
                "pgcache_notLoadedButDel_LeftIds", "[\"role$I7_R3\",\"bos_org$7223\"]")).isSuccess());
        // "role$I7_R3" removes every I7_R3 row of group 7002 (7522, 7523), and "bos_org$7223"
        // removes 7524. 7525 belongs to group 7003.
        assertEquals(List.of(List.of(7525L)),
                rows("select fid from t_perm_usrgrprole where fid between 7521 and 7525 order by fid"));

        sql("insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) values "
                + "('I7_UR61', 7141, 'I7_R6', 'bos_org', 7241), ('I7_UR62', 7142, 'I7_R6', 'bos_org', 7242), ('I7_UR63', 7143, 'I7_R6', 'bos_org', 7243)");
        assertTrue(run("baritem_save", "perm_role_assignuser", Map.of("roleId", "I7_R6",
                "pgcache_notLoadedButDel_LeftIds", "[\"user$7141\",\"bos_org$7242\"]")).isSuccess());
        // "user$7141" drops all of that user's rows for the role, and "bos_org$7242" drops the
        // 7242 row, leaving only I7_UR63.
        assertEquals(List.of(List.of("I7_UR63")), rows("select fid from t_perm_userrole where froleid = 'I7_R6'"));
    }

    @Test
    void repeatedBatchAddInsertsOnceAndLogsOnce() throws Exception {
        logOn(true);
        // Users 7131 and 7132 each get the role on organisation 7231.
        Map<String, String> option = Map.of("roleId", "I7_R5", "pgcache_batchAddDataMap", "{\"user$7131$7132\":[\"bos_org$7231\"]}",
                "bos_perm_saveOpLogParams", logParams("roleId", "I7_R5"));
        assertTrue(run("baritem_save", "perm_role_assignuser", option).isSuccess());
        assertTrue(run("baritem_save", "perm_role_assignuser", option).isSuccess());

        assertEquals(List.of(List.of(7131L, 7231L), List.of(7132L, 7231L)),
                rows("select fuserid, forgid from t_perm_userrole where froleid = 'I7_R5' order by fuserid"));
        List<JsonNode> diffs = diffs("I7_R5");
        // The second identical save inserts nothing and writes no log row, so there is one diff
        // listing both users.
        assertEquals(1, diffs.size());
        assertEquals(Set.of(7131L, 7132L), dims(diffs.get(0).get("add"), "fuserid"));
    }
}
