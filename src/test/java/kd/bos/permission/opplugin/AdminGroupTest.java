/*
 * JUnit tests that run save operations on admin groups and their assignment entities through
 * OpTestSupport.run, then check the returned messages and the table rows. Before each test a
 * fixture rebuilds a three-level group tree: 总部组 9101 > 华东组 9102 > 上海组 9103. The top group holds
 * apps, business units, organisations and function permissions, and user 9501 is its admin. The
 * tests save rows for 华东组 or for new subgroups. They check that values outside the parent's range,
 * or still used by a subgroup, are refused with one message each, while the valid rows are saved.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.entity;
import static kd.bos.permission.opplugin.OpTestSupport.messages;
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Admin groups and their app / business-unit / function-permission / organisation assignments. */
class AdminGroupTest {

    /** 总部组 9101 (admin 9501) > 华东组 9102 > 上海组 9103; the top group holds apps hr, fi, orgs 9401, 9402, items view, save. */
    @BeforeEach
    void tree() {
        // Merges are repeatable across runs. The fixture disables every other admin scheme, sets
        // the level limit to 5, and supplies the names (人力, 财务, 供应链, 华北公司, …) that appear in the
        // expected messages.
        sql("update t_perm_adminscheme set fenable = '0' where fid <> 9001",
                "merge into t_perm_adminscheme (fid, fnumber, fname, fenable) key(fid) values (9001, 'I9S', 'S', '1')",
                "merge into t_perm_admintype key(fid) values (9011, 'I9T', 'T')",
                "update t_perm_setting set fvalue = '5' where fkey = 'admin_level_limit'",
                "merge into t_perm_admingroup (fid, fnumber, fname, fparentid, flongnumber, flevel, fadminschemeid, fadmintypeid) key(fid) values (9101, 'I9R', '总部组', null, 'I9R', 1, 9001, 9011)",
                "merge into t_perm_admingroup (fid, fnumber, fname, fparentid, flongnumber, flevel, fadminschemeid, fadmintypeid) key(fid) values (9102, 'I9C', '华东组', 9101, 'I9R.I9C', 2, 9001, 9011)",
                "merge into t_perm_admingroup (fid, fnumber, fname, fparentid, flongnumber, flevel, fadminschemeid, fadmintypeid) key(fid) values (9103, 'I9D', '上海组', 9102, 'I9R.I9C.I9D', 3, 9001, 9011)",
                "merge into t_perm_admingroupuser key(fid) values (9201, 9101, 9501)",
                "merge into t_meta_bizapp key(fid) values ('i9_hr', 'i9_hr', '人力', 'c9'), ('i9_fi', 'i9_fi', '财务', 'c9'), ('i9_scm', 'i9_scm', '供应链', 'c9')",
                "merge into t_meta_objecttype key(fid) values ('i9_bill', '报销单', 'i9_fi')",
                "merge into t_perm_permitem key(fid) values ('i9_view', 'view', '查看'), ('i9_save', 'save', '保存'), ('i9_del', 'del', '删除')",
                "merge into t_org_org (fid, fnumber, fname) key(fid) values (9401, 'O1', '华东公司'), (9402, 'O2', '华南公司'), (9403, 'O3', '华北公司')");
        // Clears the four assignment tables for groups 9100–9199 so the plain inserts below, and
        // rows saved by earlier tests, do not carry over.
        for (String table : List.of("app", "bizunit", "funperm", "org")) {
            sql("delete from t_perm_admingroup" + table + " where fusergroupid between 9100 and 9199");
        }
        // 9101 holds apps hr and fi; 9102 and 9103 hold only hr. Business units and organisations
        // 9401 and 9402 belong to 9101 alone, as do view and save on i9_fi/i9_bill.
        sql("insert into t_perm_admingroupapp values (9301, 9101, 'i9_hr'), (9302, 9101, 'i9_fi'), (9303, 9102, 'i9_hr'), (9304, 9103, 'i9_hr')",
                "insert into t_perm_admingroupbizunit (fid, fusergroupid, forgid) values (9321, 9101, 9401), (9322, 9101, 9402)",
                "insert into t_perm_admingrouporg (fid, fusergroupid, forgid) values (9311, 9101, 9401), (9312, 9101, 9402)",
                "insert into t_perm_admingroupfunperm values (9331, 9101, 'i9_fi', 'i9_bill', 'i9_view'), (9332, 9101, 'i9_fi', 'i9_bill', 'i9_save')");
        // The operations run as 9501, the admin of the top group.
        RequestContext.get().setCurrUserId(9501);
    }

    private static DynamicObject newGroup(String number, long parent, int level) {
        // The name is the number plus "组", which is how groups are named in the expected messages,
        // e.g. "I9Q组".
        return entity("perm_admingroup", Map.of("number", number, "name", number + "组", "parent", parent, "level", level));
    }

    @Test
    void newSubgroupTakesItsPlaceUnderTheParentOnlyForAnAdminWithinTheLevelLimit() {
        OperationResult saved = run("save", "perm_admingroup", Map.of(), newGroup("I9N", 9102, 3));
        assertTrue(saved.isSuccess(), messages(saved)::toString);
        // Long number "I9R.I9C" + ".I9N", with the level as given. Scheme 9001 and type 9011 come
        // from the parent, and the group is saved as a leaf with status "C" and enabled.
        assertEquals(List.of(List.of("I9R.I9C.I9N", 3, 9001L, 9011L, "1", "C", "1")),
                rows("select flongnumber, flevel, fadminschemeid, fadmintypeid, fisleaf, fstatus, fenable from t_perm_admingroup where fnumber = 'I9N'"));
        // under a domain the new group joins that domain
        sql("update t_perm_admingroup set fisdomain = '1', fdomainid = 9102 where fid = 9102");
        assertTrue(run("save", "perm_admingroup", Map.of(), newGroup("I9M", 9102, 3)).isSuccess());
        // Resets 9102 before the assertion so later saves under it are not treated as being in a
        // domain. The new group I9M keeps fisdomain "1" and fdomainid 9102.
        sql("update t_perm_admingroup set fisdomain = '0', fdomainid = null where fid = 9102");
        assertEquals(List.of(List.of("1", 9102L)), rows("select fisdomain, fdomainid from t_perm_admingroup where fnumber = 'I9M'"));

        RequestContext.get().setCurrUserId(9502);
        // User 9502 has no admin group row, so the save is refused.
        assertEquals(List.of("当前用户不是管理员。"), messages(run("save", "perm_admingroup", Map.of(), newGroup("I9P", 9102, 3))));
        RequestContext.get().setCurrUserId(9501);
        sql("update t_perm_setting set fvalue = '3' where fkey = 'admin_level_limit'");
        // With the limit lowered to 3, a level-4 group under 9103 is refused.
        assertEquals(List.of("只允许创建3级管理员。"), messages(run("save", "perm_admingroup", Map.of(), newGroup("I9L", 9103, 4))));
    }

    @Test
    void pendingAppChangesAreCheckedPerAppAgainstTheParentAndTheSubgroups() {
        DynamicObject fresh = newGroup("I9Q", 9102, 3);
        fresh.set("id", 9150L);
        // I9Q's parent 9102 holds only hr, so fi and scm are reported one by one. hr, which is
        // both added and deleted, raises no app message.
        OperationResult refused = run("save", "perm_admingroup", Map.of(
                "willAddAppMap", "{\"I9Q\":[{\"appId\":\"i9_hr\"},{\"appId\":\"i9_fi\"},{\"appId\":\"i9_scm\"}]}",
                "willDelAppMap", "{\"I9Q\":[{\"appId\":\"i9_hr\"}]}"), fresh);
        assertEquals(List.of("您无权修改管理员组编码为“I9Q组”的分组授权信息。", "您在管理员组“I9Q组”的应用范围中没有“财务”的权限。",
                "您在管理员组“I9Q组”的应用范围中没有“供应链”的权限。"), messages(refused));

        // 华东组 gives up hr for fi, but 上海组 still holds hr: reported on the group, which is not saved
        DynamicObject east = BusinessDataServiceHelper.loadSingle(9102L, "perm_admingroup");
        east.set("name", "华东大区组");
        OperationResult narrowed = run("save", "perm_admingroup", Map.of("willAddAppMap", "{\"I9C\":[{\"appId\":\"i9_fi\"}]}",
                "willDelAppMap", "{\"I9C\":[{\"appId\":\"i9_hr\"}]}"), east);
        // Deleting hr from 9102 conflicts with 上海组 9103, which still holds hr. Adding fi is
        // allowed because 9101 has fi.
        assertEquals(List.of("下级管理员组“上海组”已有超出本组应用范围的应用：人力。"), messages(narrowed));
        // The unchanged name shows the group itself was not saved.
        assertEquals(List.of(List.of("华东组")), rows("select fname from t_perm_admingroup where fid = 9102"));
    }

    private static DynamicObject assign(String entity, Object... kv) {
        // A mutable copy, since Map.of is immutable. Every row targets 9102, and kv alternates key
        // and value.
        Map<String, Object> values = new java.util.HashMap<>(Map.of("usergroup", 9102L));
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], kv[i + 1]);
        }
        return entity(entity, values);
    }

    @Test
    void everyAppRowIsCheckedEvenAfterABadOne() {
        OperationResult result = run("save", "perm_admingroupapp", Map.of(), assign("perm_admingroupapp", "app", "i9_scm"),
                assign("perm_admingroupapp", "app", "i9_fi"), assign("perm_admingroupapp", "app", "i9_scm"));
        // scm is outside 9101's apps hr and fi, so each of the two scm rows gets its own message.
        // Only fi is saved.
        assertEquals(List.of("您在管理员组“华东组”的应用范围中没有“供应链”的权限。", "您在管理员组“华东组”的应用范围中没有“供应链”的权限。"), messages(result));
        // fid > 9400 leaves out the fixture row 9303 (hr) of 9102.
        assertEquals(List.of(List.of("i9_fi")), rows("select fappid from t_perm_admingroupapp where fusergroupid = 9102 and fid > 9400"));
    }

    @Test
    void businessUnitsInsideTheParentRangeAreSavedAndOthersRefused() {
        OperationResult result = run("save", "perm_admingroupbizunit", Map.of(), assign("perm_admingroupbizunit", "org", 9401L),
                assign("perm_admingroupbizunit", "org", 9403L));
        // 9403 is not among 9101's business units 9401 and 9402.
        assertEquals(List.of("您在管理员组“华东组”的业务单元管辖范围中没有“华北公司”的权限。"), messages(result));
        assertEquals(List.of(List.of(9401L)), rows("select forgid from t_perm_admingroupbizunit where fusergroupid = 9102"));
    }

    @Test
    void functionPermissionsMustMatchTheParentsAppEntityAndItem() {
        OperationResult result = run("save", "perm_admingroupfunperm", Map.of(),
                assign("perm_admingroupfunperm", "app", "i9_fi", "entitynum", "i9_bill", "permitem", "i9_view"),
                assign("perm_admingroupfunperm", "app", "i9_fi", "entitynum", "i9_bill", "permitem", "i9_del"),
                assign("perm_admingroupfunperm", "app", "i9_hr", "entitynum", "i9_bill", "permitem", "i9_view"));
        // The del item is missing for i9_bill, which is reported as app-entity-item names. The hr
        // row fails at the app level, because 9101 has no function permission in hr.
        assertEquals(List.of("您在管理员组“华东组”的功能范围中没有以下权限：\r\n财务-报销单-删除。", "管理员组“华东组”的功能范围中没有应用“人力”的权限。"),
                messages(result));
        assertEquals(List.of(List.of("i9_view")), rows("select fpermitemid from t_perm_admingroupfunperm where fusergroupid = 9102"));
    }

    @Test
    void organisationsOutsideTheParentOrStillUsedBelowAreRefused() {
        OperationResult result = run("save", "perm_admingrouporg", Map.of(), assign("perm_admingrouporg", "org", 9402L),
                assign("perm_admingrouporg", "org", 9403L));
        assertEquals(List.of("您在管理员组“华东组”的行政组织管辖范围中没有“华北公司”的权限。"), messages(result));
        // The 9402 row is saved despite the refused 9403 row.
        assertEquals(1, result.getSuccessPkIds().size());

        // Gives 上海组 organisation 9403, which lies outside 9102's range (9402 from above).
        sql("insert into t_perm_admingrouporg (fid, fusergroupid, forgid) values (9313, 9103, 9403)");
        OperationResult below = run("save", "perm_admingrouporg", Map.of(), assign("perm_admingrouporg", "org", 9401L));
        assertEquals(List.of("下级管理员组“上海组”已有超出本组行政组织管辖范围的组织：华北公司。"), messages(below));
        // The subgroup conflict fails the whole save, not just one row.
        assertFalse(below.isSuccess());
    }
}
