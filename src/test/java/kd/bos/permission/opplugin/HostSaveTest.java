/*
 * Saves perm_userdispermdetail and perm_userbizrole entities through run, then reads the stored
 * rows back with SQL.
 */
package kd.bos.permission.opplugin;

import static kd.bos.permission.opplugin.OpTestSupport.entity;
import static kd.bos.permission.opplugin.OpTestSupport.rows;
import static kd.bos.permission.opplugin.OpTestSupport.run;
import static kd.bos.permission.opplugin.OpTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Saves that the host does, through the registered plug-ins. */
class HostSaveTest {

    @Test
    void savesUserDisabledPermissionDetails() {
        sql("insert into t_sec_user (fid, fnumber, fname) values (3401, 'u3401', 'Detail user')");
        // Only user 3401 is seeded, and the check reads back just the entity type and permission
        // item under that user.
        OperationResult result = run("save", "perm_userdispermdetail", Map.of(),
                entity("perm_userdispermdetail", Map.of("user", 3401L, "app", "secm", "entitytype", "bos_user", "permitem", "view")));
        assertTrue(result.isSuccess());
        assertEquals(List.of(List.of("bos_user", "view")), rows("select fentitytypeid, fpermitemid from t_perm_userdispermdetail where fuserid = 3401"));
    }

    @Test
    void savesUserBusinessRole() {
        OperationResult result = run("save", "perm_userbizrole", Map.of(),
                entity("perm_userbizrole", Map.of("user", 2401L, "bizrole", 77L)));
        assertTrue(result.isSuccess());
        // The row is found by the pk the save returned, so ids left by other tests cannot match
        // it.
        assertEquals(List.of(List.of(2401L, 77L)), rows("select fuserid, fbizroleid from t_perm_userbizrole where fid = ?", result.getSuccessPkIds().get(0)));
    }
}
