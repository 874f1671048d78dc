/*
 * Tests user group operations. They cover deleting a group together with its members, role and
 * business role assignments and inheritance links; saving parent and child links and refusing
 * cycles and unknown groups; adding and removing members; saving and deleting group sync rules
 * with their operation bindings; and deleting business role assignments. groups() seeds bare
 * groups, and saveGroup feeds a group's parent and child ids to the save as JSON arrays with
 * counts. Inheritance links are read back from t_perm_usrgrpinherit through parents(). logOn runs
 * before each test and enables logging for the log assertions.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.entity;
import static kd.bos.permission.opplugin.OpTestSupport.load;
import static kd.bos.permission.opplugin.OpTestSupport.rows;
import static kd.bos.permission.opplugin.OpTestSupport.run;
import static kd.bos.permission.opplugin.OpTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** User groups, their members, rules and business roles. */
class UserGroupTest {

    @BeforeEach
    void logOn() {
        sql("update t_perm_setting set fvalue = '1' where fkey = 'perm_log_enable'");
    }

    private static void groups(int... ids) {
        for (int id : ids) {
            // Id 6001 becomes number G6001 and name Group 6001, the same values the delete log
            // text below expects.
            sql("insert into t_sec_usrgrp (fid, fnumber, fname) values (" + id + ", 'G" + id + "', 'Group " + id + "')");
        }
    }

    private static List<List<Object>> parents(long id) {
        // The parent ids of one group, ascending.
        return rows("select fparentgrpid from t_perm_usrgrpinherit where fusrgrpid = ? order by fparentgrpid", id);
    }

    private static OperationResult saveGroup(Object group, String parents, String children, String edit) {
        // An empty string must map to an empty array: "".split(",") returns one empty element,
        // which would count as one parent.
        String[] p = parents.isEmpty() ? new String[0] : parents.split(",");
        String[] c = children.isEmpty() ? new String[0] : children.split(",");
        // A Long loads the stored group for an edit, and anything else is taken as the number (and
        // name) of a new group.
        DynamicObject row = group instanceof Long ? BusinessDataServiceHelper.loadSingle(group, "bos_usrgrp")
                : entity("bos_usrgrp", Map.of("number", group, "name", group));
        // For example, parents "6012,6013" become parentCount 2 and parentUserGroupIds
        // "[6012,6013]".
        return run("save", "bos_usrgrp", Map.of("bos_perm_formop_invokeFromView", "true", "isEditOpStatus", edit,
                "parentCount", String.valueOf(p.length), "childrenCount", String.valueOf(c.length),
                "parentUserGroupIds", "[" + parents + "]", "childUserGroupIds", "[" + children + "]"), row);
    }

    @Test
    void deleteRemovesTheGroupAndEverythingReferringToItAndLogsIt() {
        groups(6001, 6002, 6003);
        // 6003 is a child of 6001 through fparentid, and 6001 is also an inherited parent of 6002
        // in t_perm_usrgrpinherit.
        sql("update t_sec_usrgrp set fparentid = 6001 where fid = 6003",
                "insert into t_sec_usrgrpstaff (fid, fusergroupid, fuserid) values (6001, 6001, 6101)",
                "insert into t_perm_usrgrprole (fid, fdimid, fusrgrpid, froleid, fdimtype) values (6001, 1, 6001, 'I6_R', 'org')",
                "insert into t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) values (6001, 6001, 6)",
                "insert into t_perm_usrgrpinherit (fid, fusrgrpid, fparentgrpid) values (6001, 6002, 6001)");

        // The group is named through usrGrpId, and no rows are passed.
        assertTrue(run("delete", "bos_usrgrp", Map.of("usrGrpId", "6001", "appIdFromView", "secm")).isSuccess());

        assertEquals(List.of(List.of(0L, 0L, 0L, 0L, 0L)), rows("select (select count(*) from t_sec_usrgrp where fid = 6001), "
                + "(select count(*) from t_sec_usrgrpstaff where fusergroupid = 6001), (select count(*) from t_perm_usrgrprole where fusrgrpid = 6001), "
                + "(select count(*) from t_perm_usrgrpbizrole where fusrgrpid = 6001), (select count(*) from t_perm_usrgrpinherit where fparentgrpid = 6001)"));
        // The child 6003 survives, but its parent pointer is cleared.
        assertEquals(List.of(List.of(6003L)), rows("select fid from t_sec_usrgrp where fid = 6003 and fparentid is null"));
        // The log text is built from the group's name, id and number.
        assertEquals(List.of(List.of("secm", "删除", "用户组：Group 6001 (id = 6001, number = G6001) 删除成功")),
                rows("select fappid, fopname, fopdesc from t_perm_operationlog where fobjkey = 'G6001'"));
    }

    @Test
    void saveLinksTwoParentsAndAChild() {
        groups(6011, 6012, 6013, 6014);
        assertTrue(saveGroup(6011L, "6012,6013", "6014", "true").isSuccess());
        assertEquals(List.of(List.of(6012L), List.of(6013L)), parents(6011));
        // Linking a child both records the inheritance row and, as the next check shows, sets the
        // child's fparentid.
        assertEquals(List.of(List.of(6011L)), parents(6014));
        assertEquals(List.of(List.of(6011L)), rows("select fparentid from t_sec_usrgrp where fid = 6014"));
    }

    @Test
    void saveLinksOnlyChildrenAndRefusesCyclesAndUnknownGroups() {
        groups(6021, 6022, 6023);
        // children only (the mended precedence): the child is linked and re-parented
        OperationResult onlyChildren = saveGroup("G6020", "", "6021", "false");
        assertTrue(onlyChildren.isSuccess());
        // The new group's id is only known from the success pks, so it is read there and used as
        // the expected parent.
        Object newId = onlyChildren.getSuccessPkIds().get(0);
        assertEquals(List.of(List.of(newId)), parents(6021));

        // 6023 inherits 6022: 6023 as 6022's parent, or 6022 as 6023's child, closes a cycle
        assertTrue(saveGroup(6023L, "6022", "", "false").isSuccess());
        // 6023 already inherits 6022, so making 6023 a parent of 6022 would close a cycle; the
        // message names G6023.
        OperationResult cycle = saveGroup(6022L, "6023", "", "false");
        assertFalse(cycle.isSuccess());
        assertTrue(cycle.getMessage().contains("G6023") && cycle.getMessage().contains("循环"), cycle.getMessage());
        // The same cycle, requested from the child side, is refused too.
        assertFalse(saveGroup(6023L, "", "6022", "false").isSuccess());
        assertEquals(List.of(), parents(6022));

        // a failed parent link fails the save even when the child link succeeds
        OperationResult unknown = saveGroup(6021L, "6999", "6022", "false");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage().contains("6999"), unknown.getMessage());
        // Neither side changes: 6021 still has only the new group as parent, and 6022 gains no
        // parent.
        assertEquals(List.of(List.of(newId)), parents(6021));
        assertEquals(List.of(), parents(6022));
    }

    @Test
    void assignAddsAndRemovesMembersAndLogsOnceWhenLogIsOn() {
        groups(6031, 6032);
        sql("insert into t_sec_usrgrpstaff (fid, fusergroupid, fuserid) values (6031, 6032, 6101)",
                "insert into t_sec_usrgrpstaff (fid, fusergroupid, fuserid) values (6032, 6032, 6102)");
        // the form sends group ids to users, the users added are recorded as added by hand
        assertTrue(run("btnok", "perm_usrgrp_assignuser", Map.of("increGAndUMap", "{\"6031\":[6101,6102]}",
                "cancelGAndUMap", "{\"6032\":[6101]}", "formIdentity", "perm_usrgrp_assignuser",
                "usrgrpid", "6031", "usrgrpnumber", "G6031", "usrgrpname", "Group 6031")).isSuccess());

        // coalesce turns a null from-type into '', so the untouched seeded row reads "" while the
        // added rows carry '1'.
        assertEquals(List.of(List.of(6031L, 6101L, "1"), List.of(6031L, 6102L, "1"), List.of(6032L, 6102L, "")),
                rows("select fusergroupid, fuserid, coalesce(ffromtype, '') from t_sec_usrgrpstaff where fusergroupid in (6031, 6032) order by 1, 2"));
        // One log row for 6031, whose after-data lists each affected group's members after the
        // change.
        assertEquals(List.of(List.of("perm_usrgrp_assignuser", "secm", "{\"6031\":[6101,6102],\"6032\":[6102]}")),
                rows("select fbusi_type, fapp_id, cast(fafter_data as varchar) from t_bd_log where fop_item_id = '6031'"));

        // With logging off, the later removal still applies (6031 keeps only 6102) but adds no log
        // row, so the count stays 1.
        sql("update t_perm_setting set fvalue = '0' where fkey = 'perm_log_enable'");
        run("btnok", "perm_usrgrp_assignuser", Map.of("cancelGAndUMap", "{\"6031\":[6101]}", "usrgrpid", "6031"));
        assertEquals(1, rows("select 1 from t_bd_log where fop_item_id = '6031'").size());
        assertEquals(1, rows("select 1 from t_sec_usrgrpstaff where fusergroupid = 6031").size());
    }

    private static List<List<Object>> bindings() {
        return rows("select fopkey from t_perm_usrgrpsyncbind where fentitynum = 'I6_ent' order by fopkey");
    }

    @Test
    void ruleSaveBindsItsOperationsAndTellsWhich() {
        groups(6041);
        DynamicObject rule = entity("perm_usrgrpsync_rule",
                Map.of("id", 6041L, "number", "I6_R1", "name", "R1", "sourceentity", "I6_ent", "operations", "save,audit"));
        // The entry row is built from the usrgrps property's entry type so it can join that
        // collection.
        DynamicObject grp = new DynamicObject(rule.getDynamicObjectType().getProperty("usrgrps").getEntryType());
        grp.set("usrgrp", 6041L);
        rule.getDynamicObjectCollection("usrgrps").add(grp);
        OperationResult saved = run("save", "perm_usrgrpsync_rule", Map.of(), rule);
        assertTrue(saved.isSuccess(), saved.getMessage());
        // One binding row per listed operation, read back in alphabetical order.
        assertEquals(List.of(List.of("audit"), List.of("save")), bindings());
        // The tip lists the new bindings in the order the operations field gives them.
        assertEquals("新增源实体操作绑定：I6_ent.save、I6_ent.audit", saved.getCustomData().get("perm_saveres_tipList"));
    }

    @Test
    void ruleDeleteDropsOnlyBindingsNoOtherRuleHolds() {
        // R51 lists submit and unsubmit, while R52 lists only submit; a binding row exists for
        // each of the two operations.
        sql("insert into t_perm_usrgrprule (fid, fnumber, fsourceentity, foperations) values (6051, 'I6_R51', 'I6_ent', 'submit,unsubmit')",
                "insert into t_perm_usrgrprule (fid, fnumber, fsourceentity, foperations) values (6052, 'I6_R52', 'I6_ent', 'submit')",
                "insert into t_perm_usrgrprule_grp (fentryid, fid, fusrgrpid) values (6051, 6051, 6041)",
                "insert into t_perm_usrgrpsyncbind (fid, fentitynum, fopkey) values (6051, 'I6_ent', 'submit')",
                "insert into t_perm_usrgrpsyncbind (fid, fentitynum, fopkey) values (6052, 'I6_ent', 'unsubmit')");
        var rule = BusinessDataServiceHelper.loadSingle(6051L, "perm_usrgrpsync_rule");
        assertTrue(run("delete", "perm_usrgrpsync_rule", Map.of(), rule).isSuccess());
        // submit stays because R52 still lists it, and unsubmit goes because only the deleted rule
        // held it.
        assertTrue(bindings().contains(List.of("submit")));
        assertFalse(bindings().contains(List.of("unsubmit")));
    }

    @Test
    void businessRoleDeleteRemovesTheAssignmentsAndLogsThem() {
        groups(6061);
        sql("insert into t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) values (6061, 6061, 61)",
                "insert into t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) values (6062, 6061, 62)",
                "insert into t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) values (6063, 6061, 63)");
        // Only 6061 and 6062 are deleted; 6063 is left as the control.
        assertTrue(run("delete", "perm_usrgrpbusirole", Map.of(), load("perm_usrgrpbusirole", 6061L, 6062L)).isSuccess());

        assertEquals(List.of(List.of(6063L)), rows("select fid from t_perm_usrgrpbizrole where fusrgrpid = 6061"));
        List<List<Object>> logs = rows("select fbusi_type, fop_item_number, cast(fpre_data as varchar) from t_bd_log where fop_item_id = '6061'");
        // Both deletions for group 6061 go into a single log row, whose pre-data names role 62 but
        // not the remaining 63.
        assertEquals(1, logs.size());
        assertEquals("busi_role_assignuserlist_del", logs.get(0).get(0));
        assertTrue(logs.get(0).get(2).toString().contains("\"bizRoleId\":62") && !logs.get(0).get(2).toString().contains("\"bizRoleId\":63"));
    }
}
