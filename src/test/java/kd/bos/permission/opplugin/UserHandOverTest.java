/*
 * Runs the user handover bill end to end. Each test seeds three users and the first user's roles
 * and group with raw SQL, then saves or deletes perm_userhandover bills through the operation
 * runner. It then checks the tables by query. The holdings helper lists a user's roles and then
 * their group ids, so comparing two of its lists compares what each user holds. Each test works in
 * its own id range (11010, 11020, 11030, 11040), and every query filters by those ids, so one
 * test's rows are not read by another.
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

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;

/** User handover bills. */
class UserHandOverTest {

    /** Users id..id+2 (the last one disabled when asked); user id holds roles a and b and group id. */
    private static void users(long id, boolean lastDisabled) {
        // Sets perm_log_enable to '1' before any bill is saved, so the tests that read t_bd_log
        // run with that setting on.
        sql("update t_perm_setting set fvalue = '1' where fkey = 'perm_log_enable'");
        // Three users per call: for id 11030 they are 11030, 11031 and 11032, and with
        // lastDisabled only 11032 gets fenable '0'.
        for (long u = id; u < id + 3; u++) {
            sql("insert into t_sec_user (fid, fnumber, fname, fenable) values (" + u + ", 'u" + u + "', 'User " + u + "', '"
                    + (lastDisabled && u == id + 2 ? "0" : "1") + "')");
        }
        // Only the first user gets holdings: roles I11_RA and I11_RB in org 100, and a membership
        // whose group id equals the user id. So holdings(id) starts as [[I11_RA], [I11_RB], [id]].
        sql("insert into t_perm_userrole (fid, forgid, fuserid, froleid) values ('I11_" + id + "a', 100, " + id + ", 'I11_RA')",
                "insert into t_perm_userrole (fid, forgid, fuserid, froleid) values ('I11_" + id + "b', 100, " + id + ", 'I11_RB')",
                "insert into t_sec_usrgrpstaff (fid, fusergroupid, fuserid) values (" + id + ", " + id + ", " + id + ")");
    }

    /**
     * option carries operation variables such as fromUserCustomFilterList; the bill itself holds
     * only the giver and the receiver.
     */
    private static OperationResult save(long from, long to, Map<String, String> option) {
        return run("save", "perm_userhandover", option, entity("perm_userhandover", Map.of("bd_from", from, "bd_to", to)));
    }

    /**
     * Loads the stored bill by its pk and runs delete on it with no variables.
     */
    private static OperationResult delete(Object billId) {
        return run("delete", "perm_userhandover", Map.of(), load("perm_userhandover", billId));
    }

    private static List<List<Object>> holdings(long userId) {
        List<List<Object>> held = rows("select froleid from t_perm_userrole where fuserid = ? order by froleid", userId);
        // Group ids are appended after the role ids, which are sorted by role id, so a full
        // holding reads roles first and the group last.
        held.addAll(rows("select fusergroupid from t_sec_usrgrpstaff where fuserid = ?", userId));
        return held;
    }

    @Test
    void saveHandsRolesAndGroupToTheReceiverAndLogsOnce() {
        users(11010, false);
        OperationResult result = save(11010L, 11011L, Map.of());

        assertTrue(result.isSuccess());
        Object billId = result.getSuccessPkIds().get(0);
        // The receiver gets both roles and the giver's group 11010.
        assertEquals(List.of(List.of("I11_RA"), List.of("I11_RB"), List.of(11010L)), holdings(11011));
        // The giver's holdings are unchanged, so a handover copies the holdings rather than moving
        // them.
        assertEquals(holdings(11010), holdings(11011));
        assertEquals(List.of(List.of(11010L, 11011L, "User 11010", "User 11011")), rows(
                "select ffromuserid, ftouserid, ffromusername, ftousername from t_perm_userhandoverrecord where fbillid = ?", billId));
        // fop_item_id is compared with the bill pk as text, hence String.valueOf.
        List<List<Object>> logs = rows("select fbusi_type, fopbtn, fafter_data from t_bd_log where fop_item_id = ?", String.valueOf(billId));
        assertEquals(1, logs.size());
        assertEquals(List.of("userhandover_add", "保存"), logs.get(0).subList(0, 2));
        assertTrue(String.valueOf(logs.get(0).get(2)).contains("\"toUserName\":\"User 11011\""));
    }

    @Test
    void deleteIsRefusedAfterTheReceiverHandedOverAgainThenTakesBack() throws InterruptedException {
        users(11020, false);
        Object first = save(11020L, 11021L, Map.of()).getSuccessPkIds().get(0);
        // Pauses so the second bill is saved strictly after the first; the refusal below depends
        // on which bill came later.
        Thread.sleep(5);
        Object later = save(11021L, 11022L, Map.of()).getSuccessPkIds().get(0);

        // The first bill cannot be undone, because its receiver 11021 later handed over to 11022.
        OperationResult refused = delete(first);
        assertFalse(refused.isSuccess());
        assertEquals("接收人“User 11021”之后已将权限再交接给他人，不能删除本交接单。", refused.getAllErrorInfo().get(0).getMessage());
        // A refused delete leaves all three of 11021's holdings in place.
        assertEquals(3, holdings(11021).size());

        // Deleting in reverse order works: the later bill first, then the first one.
        assertTrue(delete(later).isSuccess());
        OperationResult deleted = delete(first);
        assertTrue(deleted.isSuccess());
        assertEquals("User 11020 交接给 User 11021", deleted.getBillNos().get(first));
        // After both deletes, neither receiver keeps anything, while the original giver still has
        // its three holdings.
        assertEquals(List.of(), holdings(11021));
        assertEquals(List.of(), holdings(11022));
        assertEquals(3, holdings(11020).size());
        assertEquals(List.of(), rows("select 1 from t_perm_userhandoverrecord where fbillid in (?, ?)", first, later));
        assertEquals(List.of(List.of("userhandover_del", "删除")),
                rows("select fbusi_type, fopbtn from t_bd_log where fop_item_id = ? and fbusi_type = 'userhandover_del'", String.valueOf(first)));
    }

    @Test
    void saveRefusesSameUserDisabledOrMissingReceiverAndFromUserOutsideTheRange() {
        users(11030, true);
        assertEquals("交接人与接收人不能是同一人。", save(11030L, 11030L, Map.of()).getAllErrorInfo().get(0).getMessage());
        assertEquals("接收人“User 11032”已禁用，不能接收交接。", save(11030L, 11032L, Map.of()).getAllErrorInfo().get(0).getMessage());
        assertEquals("接收人不存在。", save(11030L, 11039L, Map.of()).getAllErrorInfo().get(0).getMessage());

        // The filter admits only number u11031 among enabled users, so the giver 11030 (number
        // u11030) falls outside it.
        String outside = "{\"property\":\"number\",\"cp\":\"=\",\"value\":\"u11031\",\"nests\":[[\"and\",{\"property\":\"enable\",\"cp\":\"=\",\"value\":\"1\"}]]}";
        // The variable is a JSON list of filter strings, so each filter is JSON inside JSON.
        OperationResult refused = save(11030L, 11031L, Map.of("fromUserCustomFilterList", SerializationUtils.toJsonString(List.of(outside))));
        assertEquals("交接人不在可选范围内。", refused.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void deleteTakesBackOnlyWhatTheBillGaveNotWhatTheReceiverHeld() {
        users(11040, false);
        // Before the bill, 11041 already holds role I11_RA and group 11040.
        sql("insert into t_perm_userrole (fid, forgid, fuserid, froleid) values ('I11_11041a', 100, 11041, 'I11_RA')",
                "insert into t_sec_usrgrpstaff (fid, fusergroupid, fuserid) values (11041, 11040, 11041)");
        Object billId = save(11040L, 11041L, Map.of()).getSuccessPkIds().get(0);
        assertEquals(List.of(List.of("I11_RA"), List.of("I11_RB"), List.of(11040L)), holdings(11041));
        // Only one detail row is recorded, of type userrole: the bill notes I11_RB, which was new
        // to the receiver, and not I11_RA or the group, which it already had.
        assertEquals(List.of(List.of("userrole")), rows("select fdatatype from t_perm_userhandoverdetail where fbillid = ?", billId));

        assertTrue(delete(billId).isSuccess());
        // The delete takes back only I11_RB, leaving what the receiver held before the bill.
        assertEquals(List.of(List.of("I11_RA"), List.of(11040L)), holdings(11041));
    }
}
