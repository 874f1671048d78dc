/*
 * Tests deleting common roles and business roles, and saving user-role assignments with the
 * permission validator on. data() runs once per class and inserts users 8001–8004, an org tree
 * (8102 under 8101, plus a separate 8103) and admin groups (8202 under 8201, plus 8203). It makes
 * 8003 an admin of 8201 over org 8101 with sub-orgs. settings() runs before each test and makes
 * users 1 and 8004 super admins and turns time validation on. Tests switch the current user
 * through RequestContext, and asSuperAdmin puts user 1 back afterwards so later tests do not run
 * as a limited admin.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.entity;
import static kd.bos.permission.opplugin.OpTestSupport.load;
import static kd.bos.permission.opplugin.OpTestSupport.messages;
import static kd.bos.permission.opplugin.OpTestSupport.rows;
import static kd.bos.permission.opplugin.OpTestSupport.run;
import static kd.bos.permission.opplugin.OpTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Delete common roles, delete business roles, save a user's role assignment. */
class RoleTest {

    @BeforeAll
    static void data() {
        sql("insert into t_sec_user (fid, fnumber, fname) values (8001, 'I8_u1', 'Alice')",
                "insert into t_sec_user (fid, fnumber, fname) values (8002, 'I8_u2', 'Bob')",
                "insert into t_sec_user (fid, fnumber, fname) values (8003, 'I8_admin', 'Admin')",
                "insert into t_sec_user (fid, fnumber, fname) values (8004, 'I8_super', 'Super')",
                "insert into t_org_org (fid, fnumber, fname, flongnumber) values (8101, 'I8_O1', 'HQ', 'I8_O1')",
                "insert into t_org_org (fid, fnumber, fname, fparentid, flongnumber) values (8102, 'I8_O2', 'Branch', 8101, 'I8_O1.I8_O2')",
                "insert into t_org_org (fid, fnumber, fname, flongnumber) values (8103, 'I8_O3', 'Other', 'I8_O3')",
                "insert into t_perm_admingroup (fid, fnumber, fname, flongnumber) values (8201, 'I8_G1', 'G1', 'I8_G1')",
                "insert into t_perm_admingroup (fid, fnumber, fname, fparentid, flongnumber) values (8202, 'I8_G11', 'G11', 8201, 'I8_G1.I8_G11')",
                "insert into t_perm_admingroup (fid, fnumber, fname, flongnumber) values (8203, 'I8_G2', 'G2', 'I8_G2')",
                "insert into t_perm_admingroupuser (fid, fusergroupid, fuserid) values (8211, 8201, 8003)",
                "insert into t_perm_admingrouporg (fid, fusergroupid, forgid, fincludesuborg) values (8221, 8201, 8101, '1')");
    }

    @BeforeEach
    void settings() {
        sql("update t_perm_setting set fvalue = '1,8004' where fkey = 'super_admin_users'",
                "update t_perm_setting set fvalue = '1' where fkey = 'perm_validate_time'");
    }

    @AfterEach
    void asSuperAdmin() {
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Pks go through String.valueOf, so numeric pks such as 8401L become the key "8401". Each pk's
     * messages stay in the order the result reports them.
     */
    private static Map<Object, List<String>> errors(OperationResult result) {
        return result.getAllErrorInfo().stream().collect(Collectors.groupingBy(e -> String.valueOf(e.getPkValue()),
                Collectors.mapping(e -> e.getMessage(), Collectors.toList())));
    }

    @Test
    void deleteRolesRefusesAssignedAndSystemRolesAndDeletesAFreeOneWithWhatItHolds() {
        // I8_RF is not assigned to any user but holds data rule 8399 and a link to admin group
        // 8201; that link alone makes it refuse deletion.
        sql("update t_perm_setting set fvalue = '1' where fkey = 'perm_log_enable'",
                "insert into t_perm_role (fid, fnumber, fname) values ('I8_RA', 'I8_RA', 'Assigned')",
                "insert into t_perm_role (fid, fnumber, fname, fissystem) values ('I8_RS', 'I8_RS', 'System', '1')",
                "insert into t_perm_role (fid, fnumber, fname) values ('I8_RF', 'I8_RF', 'Free')",
                "insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) values ('I8_UR1', 8001, 'I8_RA', 'bos_org', 8101)",
                "insert into t_perm_roledatarule (fid, froleid, fdataruleid) values (8301, 'I8_RF', 8399)",
                "insert into t_perm_admingrouprole (fid, fadmingroupid, froleid) values (8302, 8201, 'I8_RF')");
        // the public scope alone refuses; once withdrawn the role goes with its data rule
        assertEquals(List.of("该通用角色已经配置“公开范围”。"), errors(run("delete", "perm_role", Map.of(), load("perm_role", "I8_RF"))).get("I8_RF"));
        // Removing the admin group link withdraws the public scope, so I8_RF becomes deletable.
        sql("delete from t_perm_admingrouprole where fid = 8302");

        // Deleting all three roles together refuses each blocked row on its own: I8_RA for its
        // user assignment, I8_RS for being a system role. Only I8_RF is deleted.
        OperationResult result = run("delete", "perm_role", Map.of(), load("perm_role", "I8_RA", "I8_RS", "I8_RF"));
        assertEquals(List.of("I8_RF"), result.getSuccessPkIds());
        assertEquals(Map.of("I8_RA", List.of("存在引用不能被删除。该通用角色已分配用户。"), "I8_RS", List.of("系统角色不能被删除。")), errors(result));
        assertEquals(List.of(List.of("I8_RA"), List.of("I8_RS")), rows("select fid from t_perm_role where fid like 'I8_R%' order by fid"));
        // The data rule row of I8_RF is removed along with the role.
        assertTrue(rows("select 1 from t_perm_roledatarule where fid = 8301").isEmpty());
        List<List<Object>> logs = rows("select fbusi_type, fop_item_number, fpre_data from t_bd_log where fop_item_id = 'I8_RF'");
        assertEquals(List.of("common_role_del", "I8_RF"), logs.get(0).subList(0, 2));
        // The pre-data JSON keeps the removed data rule, with fdataruleid 8399.
        assertTrue(String.valueOf(logs.get(0).get(2)).contains("\"fdataruleid\":8399"));
    }

    @Test
    void onlyAnAdminOfTheRolesGroupMayDeleteIt() {
        // I8_RG11 belongs to sub group 8202 under 8201, and I8_RG2 belongs to the unrelated group
        // 8203.
        sql("insert into t_perm_role (fid, fnumber, fname) values ('I8_RG11', 'I8_RG11', 'Sub group role')",
                "insert into t_perm_role (fid, fnumber, fname) values ('I8_RG2', 'I8_RG2', 'Other group role')",
                "insert into t_perm_roleadmgrp (froleid, fadmingroupid) values ('I8_RG11', 8202)",
                "insert into t_perm_roleadmgrp (froleid, fadmingroupid) values ('I8_RG2', 8203)");
        // User 8002 belongs to no admin group, so it gets the not-an-admin message rather than the
        // out-of-scope one.
        RequestContext.get().setCurrUserId(8002L);
        assertEquals(List.of("当前用户不是管理员，不能修改通用角色。"), errors(run("delete", "perm_role", Map.of(), load("perm_role", "I8_RG2"))).get("I8_RG2"));

        // User 8003 administers 8201; the results show that covers sub group 8202 but not 8203.
        RequestContext.get().setCurrUserId(8003L);
        OperationResult result = run("delete", "perm_role", Map.of(), load("perm_role", "I8_RG11", "I8_RG2"));
        assertEquals(List.of("I8_RG11"), result.getSuccessPkIds());
        assertEquals(Map.of("I8_RG2", List.of("该通用角色所属的管理员分组不在当前用户可操作的范围内，不能修改。")), errors(result));
        // The role's admin group link is deleted along with the role.
        assertTrue(rows("select 1 from t_perm_roleadmgrp where froleid = 'I8_RG11'").isEmpty());
    }

    @Test
    void deleteBusinessRolesRefusesOnesWithMembersAndDeletesAnIdleOneWithItsCommonRoles() {
        // 8401 has a user, 8402 has a user group (8999), and 8403 has no members but bundles
        // common role I8_RB.
        sql("insert into t_perm_busirole (fid, fnumber, fname) values (8401, 'I8_B1', 'With user')",
                "insert into t_perm_busirole (fid, fnumber, fname) values (8402, 'I8_B2', 'With group')",
                "insert into t_perm_busirole (fid, fnumber, fname) values (8403, 'I8_B3', 'Idle')",
                "insert into t_perm_userbizrole (fid, fuserid, fbizroleid) values (8411, 8001, 8401)",
                "insert into t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) values (8412, 8999, 8402)",
                "insert into t_perm_role (fid, fnumber, fname) values ('I8_RB', 'I8_RB', 'Bundled')",
                "insert into t_perm_bizrolecomrole (fid, fbizroleid, froleid) values (8421, 8403, 'I8_RB')");
        // a common role bundled in a business role cannot go first
        assertEquals(List.of("存在引用不能被删除。该通用角色被业务角色（编码：I8_B3）所引用。"),
                errors(run("delete", "perm_role", Map.of(), load("perm_role", "I8_RB"))).get("I8_RB"));

        // Business role pks are longs, so the success ids and the error keys below are numeric,
        // turned into strings by errors().
        OperationResult result = run("delete", "perm_busirole", Map.of(), load("perm_busirole", 8401L, 8402L, 8403L));
        assertEquals(List.of(8403L), result.getSuccessPkIds());
        assertEquals(Map.of("8401", List.of("存在引用不能被删除。该业务角色已分配用户。"), "8402", List.of("存在引用不能被删除。该业务角色已分配用户组。")), errors(result));
        // Deleting 8403 also removes its bundle row 8421, which frees I8_RB for the delete on the
        // next line.
        assertTrue(rows("select 1 from t_perm_bizrolecomrole where fid = 8421").isEmpty());
        assertTrue(run("delete", "perm_role", Map.of(), load("perm_role", "I8_RB")).isSuccess());
    }

    /**
     * The dimension is always bos_org with the given org. user is omitted when null so the
     * empty-user check can fire. more holds key/value pairs, for example ("includesuborg", true)
     * sets includesuborg to true. The values are copied into a HashMap because Map.of cannot take
     * the extra puts.
     */
    private static DynamicObject userRole(Object user, String role, long org, Object... more) {
        Map<String, Object> values = new HashMap<>(Map.of("role", role, "itemclasstypefield", "bos_org", "itemclass", org));
        if (null != user) {
            values.put("user", user);
        }
        for (int i = 0; i < more.length; i += 2) {
            values.put((String) more[i], more[i + 1]);
        }
        return entity("perm_userrole", values);
    }

    private static List<String> saveErrors(DynamicObject... rows) {
        // NEED_EXECUTE_PERM_VALIDATOR set to "1" makes the save run the permission checks; the
        // messages come back in row order.
        return messages(run("save", "perm_userrole", Map.of("NEED_EXECUTE_PERM_VALIDATOR", "1"), rows));
    }

    @Test
    void saveUserRoleRefusesBadRowsAndSavesAValidOne() {
        sql("insert into t_perm_role (fid, fnumber, fname) values ('I8_RU', 'I8_RU', 'Granted')",
                "insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) values ('I8_UR2', 8001, 'I8_RU', 'bos_org', 8101)");
        // The rows are a missing user, an unknown role, a duplicate of seeded I8_UR2 (8001, I8_RU,
        // org 8101), and a valid row for 8002 at org 8102 with sub-orgs. Only the first three
        // yield errors.
        List<String> errors = saveErrors(userRole(null, "I8_RU", 8101), userRole(8002L, "I8_NONE", 8101),
                userRole(8001L, "I8_RU", 8101), userRole(8002L, "I8_RU", 8102, "includesuborg", true));
        assertEquals(List.of("用户不能为空。", "角色不存在。", "用户“I8_u1”已在维度“I8_O1”下分配了角色“I8_RU”。"), errors);
        // Only the valid row is stored, with its include-sub-org flag saved as '1'.
        assertEquals(List.of(List.of("bos_org", 8102L, "1")),
                rows("select fdimtype, forgid, fisincludesuborg from t_perm_userrole where fuserid = 8002 and froleid = 'I8_RU'"));
    }

    @Test
    void saveUserRoleKeepsToWhatTheAdminMayGrantAndToEnabledRolesAndValidTimes() {
        sql("insert into t_perm_role (fid, fnumber, fname) values ('I8_RT', 'I8_RT', 'Timed')",
                "insert into t_perm_role (fid, fnumber, fname, fenable) values ('I8_RD', 'I8_RD', 'Disabled', '0')");
        RequestContext.get().setCurrUserId(8003L);
        // Both are epoch milliseconds and start is the later one, so endtime = before falls ahead
        // of starttime.
        Date start = new Date(1_800_000_000_000L);
        Date before = new Date(1_700_000_000_000L);
        // One message per row, in row order: the disabled role, org 8103 outside 8003's org 8101
        // scope, super admin 8004 as target user, and the reversed times.
        assertEquals(List.of("角色“I8_RD”已禁用，不能分配。", "无权在维度“I8_O3”下分配角色。", "无权为用户“I8_super”分配角色。",
                "失效时间不能早于生效时间。"), saveErrors(userRole(8002L, "I8_RD", 8102), userRole(8002L, "I8_RT", 8103),
                userRole(8004L, "I8_RT", 8101), userRole(8001L, "I8_RT", 8102, "starttime", start, "endtime", before)));

        RequestContext.get().setCurrUserId(8002L);
        // A non-admin gets two messages for a single row, the user check before the dimension
        // check.
        assertEquals(List.of("无权为用户“I8_u1”分配角色。", "无权在维度“I8_O1”下分配角色。"), saveErrors(userRole(8001L, "I8_RT", 8101)));

        // With time validation off, the row with reversed times that failed above now passes as
        // user 8003.
        sql("update t_perm_setting set fvalue = '0' where fkey = 'perm_validate_time'");
        RequestContext.get().setCurrUserId(8003L);
        assertEquals(List.of(), saveErrors(userRole(8001L, "I8_RT", 8102, "starttime", start, "endtime", before)));
    }
}
