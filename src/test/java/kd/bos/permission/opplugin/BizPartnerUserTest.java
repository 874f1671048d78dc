/*
 * Tests for saving and deleting business-partner users through the bos_bizpartneruser operations,
 * run against seeded tables. Each test inserts orgs, partners, users and admin groups with raw
 * SQL, runs save or delete, and checks the operation result and the rows left behind. The tests
 * share the current user in RequestContext: they start as user 1, some switch to an administrator
 * id, and backToUserOne restores user 1. Errors are read per row through errors, keyed by the
 * primary key set with partnerUser.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.entity;
import static kd.bos.permission.opplugin.OpTestSupport.load;
import static kd.bos.permission.opplugin.OpTestSupport.rows;
import static kd.bos.permission.opplugin.OpTestSupport.run;
import static kd.bos.permission.opplugin.OpTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Business-partner users. */
class BizPartnerUserTest {

    /**
     * Resets this setting before every test, so each test that runs as user 1 starts from the same
     * value.
     */
    @BeforeEach
    void superAdminIsOne() {
        sql("update t_perm_setting set fvalue = '1' where fkey = 'super_admin_users'");
    }

    @AfterEach
    void backToUserOne() {
        // Several tests switch to an administrator whose scope covers only their own seeded orgs;
        // without this reset, later tests would run under that narrower scope.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Gives each row a fixed primary key, so success ids and error messages can be matched to the
     * row that caused them.
     */
    private static DynamicObject partnerUser(long id, Map<String, Object> values) {
        DynamicObject row = entity("bos_bizpartneruser", values);
        row.setPkValue(id);
        return row;
    }

    /**
     * Maps each error to its row's primary key; Collectors.toMap throws IllegalStateException on a
     * duplicate key, so two errors for one row fail the test instead of one error hiding the
     * other.
     */
    private static Map<Object, String> errors(OperationResult result) {
        return result.getAllErrorInfo().stream().collect(Collectors.toMap(e -> e.getPkValue(), e -> e.getMessage()));
    }

    /** An admin group administered by adminId with one org (and its sub-orgs). */
    private static void adminGroup(long groupId, long adminId, long orgId) {
        // Derives every value from the ids: adminGroup(10131, 10141, 10101) inserts user 10141
        // with phone 13910141, group 10131, membership row 10132 and org row 10133 with sub-orgs
        // included. Callers must keep groupId+1 and groupId+2 free in those tables.
        sql("insert into t_sec_user (fid, fnumber, fname, fphone) values (" + adminId + ", 'U" + adminId + "', '管理员" + adminId + "', '139" + adminId + "')",
                "insert into t_perm_admingroup (fid, fnumber, fname, flongnumber) values (" + groupId + ", 'G" + groupId + "', 'G', 'G" + groupId + "')",
                "insert into t_perm_admingroupuser (fid, fusergroupid, fuserid) values (" + (groupId + 1) + ", " + groupId + ", " + adminId + ")",
                "insert into t_perm_admingrouporg (fid, fusergroupid, forgid, fincludesuborg) values (" + (groupId + 2) + ", " + groupId + ", " + orgId + ", '1')");
    }

    @Test
    void saveCreatesOrLinksUsersWithinTheAdminsOrgs() {
        // Org 10102 is a child of 10101, so an administrator of 10101 with sub-orgs covers it,
        // while 10103 stands apart. User 10121 owns phone 13910121, which row 10153 reuses.
        sql("insert into t_org_org (fid, fnumber, fname) values (10101, 'O1', '总部')",
                "insert into t_org_org (fid, fnumber, fname, fparentid) values (10102, 'O2', '华东', 10101)",
                "insert into t_org_org (fid, fnumber, fname) values (10103, 'O3', '华南')",
                "insert into t_bd_bizpartner (fid, fnumber, fname, fusertype) values (10111, 'P1', '伙伴甲', '2')",
                "insert into t_sec_user (fid, fnumber, fname, fphone) values (10121, 'U10121', '老王', '13910121')");
        adminGroup(10131, 10141, 10101);

        // Runs as user 1. The first two rows have no matching user and need new ones. The third
        // carries an existing user's phone.
        OperationResult saved = run("save", "bos_bizpartneruser", Map.of(),
                partnerUser(10151, Map.of("username", "张三", "phone", "13910151", "org", 10102L, "bizpartner", 10111L)),
                partnerUser(10152, Map.of("username", "李四", "email", "li@p1", "org", 10102L, "bizpartner", 10111L)),
                partnerUser(10153, Map.of("username", "老王", "phone", "13910121", "org", 10102L, "bizpartner", 10111L)));
        assertTrue(saved.isSuccess());
        // Both new users take fusertypes "2", the partner's fusertype, and are saved enabled, with
        // the partner row in status C.
        assertEquals(List.of(List.of("张三", "2", "1", "C"), List.of("李四", "2", "1", "C")),
                rows("select u.fname, u.fusertypes, u.fenable, p.fstatus from t_bd_bizpartneruser p, t_sec_user u "
                        + "where p.fuserid = u.fid and p.fid in (10151, 10152) order by p.fid"));
        // Row 10153 is linked to the existing user 10121 found by phone, not to a new user, and
        // that user's types become "2".
        assertEquals(List.of(List.of(10121L, "2")),
                rows("select p.fuserid, u.fusertypes from t_bd_bizpartneruser p, t_sec_user u where p.fuserid = u.fid and p.fid = 10153"));

        // Administrator 10141 manages org 10101 and its sub-orgs, so 10103 is outside the scope.
        RequestContext.get().setCurrUserId(10141L);
        OperationResult outside = run("save", "bos_bizpartneruser", Map.of(),
                partnerUser(10154, Map.of("username", "王五", "phone", "13910154", "org", 10103L, "bizpartner", 10111L)));
        assertEquals(Map.of(10154L, "组织“华南”不在您管理的组织范围内，不能保存该伙伴用户。"), errors(outside));
        // The same row saves once the skipadminscopepermission option is "true".
        assertTrue(run("save", "bos_bizpartneruser", Map.of("skipadminscopepermission", "true"),
                partnerUser(10154, Map.of("username", "王五", "phone", "13910154", "org", 10103L, "bizpartner", 10111L))).isSuccess());

        // an administrator in charge of no org may save into none
        sql("insert into t_perm_admingroup (fid, fnumber, fname, flongnumber) values (10135, 'G10135', 'G', 'G10135')",
                "insert into t_perm_admingroupuser (fid, fusergroupid, fuserid) values (10136, 10135, 10142)");
        // Group 10135 has a member but no org rows, so even 10102, which was inside 10141's scope,
        // is refused.
        RequestContext.get().setCurrUserId(10142L);
        assertEquals(Map.of(10155L, "组织“华东”不在您管理的组织范围内，不能保存该伙伴用户。"), errors(run("save", "bos_bizpartneruser", Map.of(),
                partnerUser(10155, Map.of("username", "赵六", "phone", "13910155", "org", 10102L, "bizpartner", 10111L)))));
    }

    @Test
    void deleteHandsOverAdminKeepsOtherTypesAndSparesAdministrators() {
        // User 10221 belongs to both partner types through rows 10252 and 10253. User 10222
        // appears only as the admin row 10251. Row 10254 points at the administrator 10241, and
        // row 10255 has no user at all.
        sql("insert into t_bd_bizpartner (fid, fnumber, fname, fusertype) values (10211, 'P1', '伙伴甲', '2')",
                "insert into t_bd_bizpartner (fid, fnumber, fname, fusertype) values (10212, 'P2', '伙伴乙', '3')",
                "insert into t_sec_user (fid, fnumber, fname, fusertypes) values (10221, 'U10221', '两类', '2,3')",
                "insert into t_sec_user (fid, fnumber, fname, fusertypes) values (10222, 'U10222', '一类', '2')",
                "insert into t_bd_bizpartneruser (fid, fuserid, fusertype, fisadmin, fbizpartnerid) values "
                        + "(10251, 10222, '2', '1', 10211), (10252, 10221, '2', '0', 10211), (10253, 10221, '3', '0', 10212), "
                        + "(10254, 10241, '2', '0', 10211), (10255, null, '2', '0', 10211)");
        // Makes 10241 an administrator, which is what blocks the deletion of row 10254.
        adminGroup(10231, 10241, 10201);

        OperationResult deleted = run("delete", "bos_bizpartneruser", Map.of(), load("bos_bizpartneruser", 10251L, 10253L, 10254L, 10255L));
        // Row 10255 deletes even with a null user, and only 10254 is refused.
        assertEquals(List.of(10251L, 10253L, 10255L), deleted.getSuccessPkIds());
        assertEquals(Map.of(10254L, "管理员10241 : 该人员为管理员，不能禁用关联的人员基础资料。"), errors(deleted));
        // After the admin row 10251 is deleted, the partner's remaining row 10252 becomes its
        // admin. The refused row 10254 stays unchanged.
        assertEquals(List.of(List.of(10252L, "1"), List.of(10254L, "0")),
                rows("select fid, fisadmin from t_bd_bizpartneruser where fid between 10251 and 10254 order by fid"));
        // User 10221 loses type 3 but keeps type 2 and stays enabled through row 10252. User 10222
        // keeps "2" but is disabled. Arrays.asList is used because List.of rejects the null
        // fusertypes of 10241.
        assertEquals(List.of(List.of(10221L, "2", "1"), List.of(10222L, "2", "0"), Arrays.asList(10241L, null, "1")),
                rows("select fid, fusertypes, fenable from t_sec_user where fid in (10221, 10222, 10241) order by fid"));
    }

    @Test
    void saveRefusesIncompleteRowsAndTakenPhonesButLetsExtraUsersOutsideTheOrgs() {
        // User 10322 is listed as an added user of group 10331, and org 10302 is not among that
        // group's orgs.
        sql("insert into t_org_org (fid, fnumber, fname) values (10301, 'O1', '总部'), (10302, 'O2', '华南')",
                "insert into t_bd_bizpartner (fid, fnumber, fname, fusertype) values (10311, 'P1', '伙伴甲', '2')",
                "insert into t_sec_user (fid, fnumber, fname, fphone) values (10322, 'U10322', '额外', '13910322')",
                "insert into t_perm_admingroupadduser (fid, fusergroupid, fuserid) values (10333, 10331, 10322)");
        // The administrator's derived phone 13910341 is what row 10353 collides with.
        adminGroup(10331, 10341, 10301);

        RequestContext.get().setCurrUserId(10341L);
        // The first three rows each break one rule: no name, neither phone nor email, and a phone
        // already used. The fourth row sits in org 10302, outside the administrator's orgs.
        OperationResult result = run("save", "bos_bizpartneruser", Map.of(),
                partnerUser(10351, Map.of("phone", "13910351", "org", 10301L, "bizpartner", 10311L)),
                partnerUser(10352, Map.of("username", "无联系方式", "org", 10301L, "bizpartner", 10311L)),
                partnerUser(10353, Map.of("username", "撞管理员", "phone", "13910341", "org", 10301L, "bizpartner", 10311L)),
                partnerUser(10354, Map.of("username", "额外", "phone", "13910322", "user", 10322L, "org", 10302L, "bizpartner", 10311L)));
        // Row 10354 passes the org scope check because its user 10322 is one of the group's added
        // users.
        assertEquals(List.of(10354L), result.getSuccessPkIds());
        assertEquals(Map.of(10351L, "请填写姓名。", 10352L, "请填写手机号或邮箱。", 10353L, "13910341 已被其他人员使用。"), errors(result));
        // Refused rows leave no partner-user row, and the saved row keeps the given user rather
        // than getting a new one.
        assertEquals(List.of(List.of(10354L, 10322L)), rows("select fid, fuserid from t_bd_bizpartneruser where fid between 10351 and 10354"));
    }

    @Test
    void deleteMayNotLeaveAPartnerWithoutAdmin() {
        // Partner 10411 has exactly one admin row, 10451, and one plain row, 10452.
        sql("insert into t_bd_bizpartner (fid, fnumber, fname, fusertype) values (10411, 'P1', '伙伴甲', '2')",
                "insert into t_sec_user (fid, fnumber, fname) values (10421, 'U10421', 'A'), (10422, 'U10422', 'B')",
                "insert into t_bd_bizpartneruser (fid, fuserid, fusertype, fisadmin, fbizpartnerid) values "
                        + "(10451, 10421, '2', '1', 10411), (10452, 10422, '2', '0', 10411)");
        // Unlike the handover in the earlier delete test, both rows are deleted in one batch, so
        // no other row of the partner survives to take over as admin.
        OperationResult result = run("delete", "bos_bizpartneruser", Map.of(), load("bos_bizpartneruser", 10451L, 10452L));
        assertEquals(List.of(10452L), result.getSuccessPkIds());
        assertEquals(Map.of(10451L, "伙伴“伙伴甲”的管理员不能删除：删除后该伙伴将没有管理员。"), errors(result));
        // The refused admin row keeps fisadmin "1", and only it remains.
        assertEquals(List.of(List.of(10451L, "1")), rows("select fid, fisadmin from t_bd_bizpartneruser where fid in (10451, 10452)"));
    }
}
