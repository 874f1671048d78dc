/*
 * Keeps the table t_perm_usrgrpsyncbind in step with the source entity and operations named on
 * user group rules. Each rule row stores an entity number and a comma-separated operation list.
 * bindings() expands these into "entity.operation" strings: for example, "e1" with "save,audit"
 * gives "e1.save" and "e1.audit". The save and delete handlers read an earlier snapshot of such
 * bindings from the request's custom parameters. They insert bindings that are missing from the
 * table. A dropped binding is deleted only when no rule in t_perm_usrgrprule still yields it.
 */
package kd.bos.permission.service.usrgrp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.util.StringUtils;

/**
 * 用户组规则服务。规则指定源业务实体及其操作，以及由它填充的用户组；
 * 源实体操作绑定（t_perm_usrgrpsyncbind，形如 实体编码.操作编码）随规则的保存、删除增减。
 */
public class UsrGrpRuleService {

    /**
     * Project name passed to ResManager.loadKDString for the two result messages.
     */
    private static final String PROJECT = "bos-permission-service";

    /**
     * 规则ID → 其源实体操作绑定
     */
    public static Map<String, String[]> getSourceEntOperMap(GetUsrGrpRuleReq req) {
        Map<String, String[]> map = new LinkedHashMap<>();
        // A null or empty id set returns an empty map and runs no query.
        if (null == req.getMainIdSet() || req.getMainIdSet().isEmpty()) {
            return map;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fsourceentity, foperations from t_perm_usrgrprule where ");
        // Ids are converted to Long for the numeric fid column, so a non-numeric id makes
        // Long.valueOf throw NumberFormatException.
        sql.appendIn("fid", req.getMainIdSet().stream().map(Long::valueOf).toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                // Keyed by fid as text. A rule with a blank entity or a blank operation list maps
                // to an empty array.
                map.put(rs.getString(1), bindings(rs.getString(2), rs.getString(3)).toArray(new String[0]));
            }
            return map;
        });
    }

    /**
     * 删除前的绑定快照：这些规则的源实体操作绑定（同 {@link #getSourceEntOperMap}）
     */
    public static Map<String, String[]> getGrpSourceEntOperMap(GetUsrGrpRuleReq req) {
        // Delegates unchanged, so the save snapshot and the delete snapshot have the same shape: a
        // rule id mapped to a binding array.
        return getSourceEntOperMap(req);
    }

    /**
     * 规则保存后：当前规则的绑定缺少的补上；保存前有（preSourceEntOperMap）、现在没有且不再被任何规则使用的绑定移除；
     * 结果消息列出新增与移除的绑定
     */
    public PermResult afterMainEntitySave(PermOperationReq req) throws IOException {
        // Bindings the rules held before the save; the set is empty when no snapshot was passed.
        Set<String> pre = readBindings(req, "preSourceEntOperMap");
        GetUsrGrpRuleReq ruleReq = new GetUsrGrpRuleReq();
        ruleReq.setMainIdSet(req.getMainIdSet());
        Set<String> cur = new LinkedHashSet<>();
        // Union over all saved rules; the set drops a binding that two rules share.
        getSourceEntOperMap(ruleReq).values().forEach(bindings -> cur.addAll(Arrays.asList(bindings)));

        List<String> added = new ArrayList<>(cur);
        // Only bindings absent from the table are inserted. For example, cur {e1.save, e1.audit}
        // with table {e1.save} gives added [e1.audit].
        added.removeAll(existingBindings());
        addBindings(added);
        // Keeps the bindings the saved rules no longer name. For example, pre {e1.save, e1.submit}
        // minus cur {e1.save, e1.audit} leaves {e1.submit}.
        pre.removeAll(cur);
        // Only the candidates that no rule still uses are actually deleted; the returned list
        // names just those.
        List<String> removed = removeUnheldBindings(pre);

        List<String> tips = new ArrayList<>(2);
        if (!added.isEmpty()) {
            tips.add(ResManager.loadKDString("新增源实体操作绑定：%1$s", "UsrGrpRuleService_0", PROJECT, String.join("、", added)));
        }
        if (!removed.isEmpty()) {
            tips.add(ResManager.loadKDString("移除源实体操作绑定：%1$s", "UsrGrpRuleService_1", PROJECT, String.join("、", removed)));
        }
        PermResult result = PermResult.ok();
        // When nothing was added or removed, the message stays null; otherwise the tips are joined
        // with "；".
        result.setMsg(tips.isEmpty() ? null : String.join("；", tips));
        return result;
    }

    /**
     * 规则删除后：删除前这些规则持有（preGrpSourceEntOperMap）、现已无规则使用的绑定被移除
     */
    public void afterDel(PermOperationReq req) throws IOException {
        // Runs after the rows are deleted, so the deleted rules no longer count as holders. Only
        // bindings another rule still yields survive.
        removeUnheldBindings(readBindings(req, "preGrpSourceEntOperMap"));
    }

    /**
     * 自定义参数中压缩的绑定快照（ID → 绑定数组）里的全部绑定
     */
    private static Set<String> readBindings(PermOperationReq req, String key) throws IOException {
        Set<String> set = new LinkedHashSet<>();
        // A missing parameter map or key, or a blank value, yields an empty set.
        Object value = null == req.getCustomParamMap() ? null : req.getCustomParamMap().get(key);
        if (null == value || StringUtils.isEmpty(value.toString())) {
            return set;
        }
        // The value is StrUtil-compressed JSON of a map from rule id to binding array. The arrays
        // come back as lists.
        Map<?, ?> map = SerializationUtils.fromJsonString(StrUtil.uncompress(value.toString()), Map.class);
        // Rule ids are dropped; every binding of every rule is merged into one set.
        map.values().forEach(bindings -> ((List<?>) bindings).forEach(binding -> set.add(String.valueOf(binding))));
        return set;
    }

    /**
     * Trims the entity and each operation and skips blank operations. For example, "e1" with
     * "save, ,audit" gives {e1.save, e1.audit}. An empty entity or operation list gives an empty
     * set.
     */
    private static Set<String> bindings(String entityNum, String operations) {
        Set<String> set = new LinkedHashSet<>();
        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(operations)) {
            return set;
        }
        for (String op : operations.split(",")) {
            if (!op.trim().isEmpty()) {
                set.add(entityNum.trim() + "." + op.trim());
            }
        }
        return set;
    }

    /**
     * Reads the whole bind table and joins entity and operation key with a dot, so the result
     * compares directly with bindings() output.
     */
    private static Set<String> existingBindings() {
        return DB.query(DBRoute.permission, "select fentitynum, fopkey from t_perm_usrgrpsyncbind", rs -> {
            Set<String> set = new LinkedHashSet<>();
            while (rs.next()) {
                set.add(rs.getString(1) + "." + rs.getString(2));
            }
            return set;
        });
    }

    /**
     * Takes one generated id per binding and splits each binding at its first dot: "e1.save"
     * becomes the row (id, "e1", "save").
     */
    private static void addBindings(List<String> bindings) {
        List<Object[]> params = new ArrayList<>(bindings.size());
        long[] ids = DB.genLongIds("t_perm_usrgrpsyncbind", bindings.size());
        for (int i = 0; i < ids.length; i++) {
            String binding = bindings.get(i);
            int dot = binding.indexOf('.');
            params.add(new Object[] {ids[i], binding.substring(0, dot), binding.substring(dot + 1)});
        }
        DB.executeBatch(DBRoute.permission, "insert into t_perm_usrgrpsyncbind (fid, fentitynum, fopkey) values (?, ?, ?)", params);
    }

    /**
     * 移除候选中不再被任何规则使用的绑定，返回移除的绑定
     */
    private static List<String> removeUnheldBindings(Set<String> candidates) {
        List<String> removed = new ArrayList<>();
        if (candidates.isEmpty()) {
            return removed;
        }
        // Reads every rule. After a save, the saved rule is already stored, so its current
        // bindings count as held.
        Set<String> held = DB.query(DBRoute.permission, "select fsourceentity, foperations from t_perm_usrgrprule", rs -> {
            Set<String> set = new LinkedHashSet<>();
            while (rs.next()) {
                set.addAll(bindings(rs.getString(1), rs.getString(2)));
            }
            return set;
        });
        Set<String> existing = existingBindings();
        List<Object[]> params = new ArrayList<>();
        for (String binding : candidates) {
            // A candidate is deleted only if no rule yields it and it is present in the table. The
            // returned list therefore names only rows that existed.
            if (!held.contains(binding) && existing.contains(binding)) {
                int dot = binding.indexOf('.');
                params.add(new Object[] {binding.substring(0, dot), binding.substring(dot + 1)});
                removed.add(binding);
            }
        }
        // Rows are matched by the entity and operation pair, not by fid.
        DB.executeBatch(DBRoute.permission, "delete from t_perm_usrgrpsyncbind where fentitynum = ? and fopkey = ?", params);
        return removed;
    }
}
