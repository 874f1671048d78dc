/*
 * Saves a role's user assignments in t_perm_userrole from edits that a form page passes as JSON
 * strings in operation option variables. After the operation transaction,
 * afterExecuteOperationTransaction builds the delete, insert and update parameters on the calling
 * thread. It then queues a task on a single-thread pool, and that task writes everything in one
 * transaction through save2DB, including batch-add keys expanded into every dimension-user pair
 * not yet stored. When permission logging is on, the task reads the affected PermUserRole rows
 * before and after the write and compares them; busiAfterSave uses that difference to cancel open
 * forms, add licenses and write the log, then clears permission caches. Success is reported as
 * soon as the task is queued, before any row is written.
 */
package kd.bos.permission.opplugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class RoleAssignUserSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(RoleAssignUserSaveOp.class);

    /**
     * With one thread, save tasks queued by every instance of this plug-in run one at a time in
     * submission order.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("RoleAssignUserSaveOp", 1);

    /**
     * Option key holding a JSON list of "dimType$id" or "user$id" strings for left-tree entries
     * deleted without being loaded; read by getNotLoadedButDelDataParam.
     */
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";

    /**
     * Option key holding a JSON map from a batch-add key (a type followed by "$"-separated ids) to
     * the list of selected ids; expanded by saveBatchAddData.
     */
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";

    /**
     * Option key holding "true" or "false"; commRoleAssignUserMulti2PermLog uses it to choose
     * between two log business types.
     */
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";

    /**
     * Option key holding a JSON map whose values are JSON arrays of DimUserEdit rows.
     */
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";

    /**
     * End time written into every batch-added row, parsed with the pattern yyyy-MM-dd HH:mm:ss in
     * handleInsertParamListAndSave.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    /**
     * Also called on the pool thread by saveBatchAddData, so both threads read the role id from
     * the same operation option.
     */
    private String getRoleId() {
        OperateOption opt = getOption();
        // "noValue" is passed as the fallback for a missing variable, so the empty check in
        // afterExecuteOperationTransaction only rejects an explicitly empty value.
        String roleId = opt.getVariableValue("roleId", "noValue");
        return roleId;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        OperateOption opt = getOption();
        //参数
        String roleId = getRoleId();
        if (StringUtils.isEmpty(roleId)) {
            throw new KDBizException(ResManager.loadKDString("请选择角色", "RoleAssignUserMultiTask_3", "bos-permission-formplugin"));
        }

        try {
            // Both parameter maps are complete before the task is queued; the task only reads them
            // and merges their log sets.
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(roleId);
            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(roleId);

            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log = new HashSet<>(8);
            Set<Long> userId4log = new HashSet<>(8);
            // 日志，收集参数，涉及的被授权维度类型/被授权ID/主人员ID，设置到日志的相关字段
            if (PermCommonUtil.isEnablePermLog()) {
                //获取批量添加的数据
                String jsonMap = opt.getVariableValue(PGCACHE_BATCHADDDATAMAP);
                // Batch-add keys are parsed here only to widen the logging scope, and the values
                // are ignored. For example, key "user$7$8" adds users 7 and 8, and key
                // "bos_org$100$200" adds type bos_org and ids 100 and 200. With logging off all
                // three sets stay empty.
                if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
                    Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap ,Map.class);
                    if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
                        //遍历key获取维度类型和用户id
                        for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                            String key = entry.getKey();
                            // Any key containing "user$" is treated as a user list; every other
                            // key is read as a dimension type followed by dimension ids.
                            if (key.contains("user$")) {
                                String[] userSplit = key.split("\\$");
                                if (userSplit.length == 0) {
                                    continue;
                                }
                                // Index 0 holds the "user" or dimension-type token, so the ids
                                // start at index 1.
                                for (int i = 1; i < userSplit.length; i++) {
                                    String userId = userSplit[i];
                                    userId4log.add(Long.valueOf(userId));
                                }
                            } else {
                                String[] dimSplit = key.split("\\$");
                                if (dimSplit.length == 0) {
                                    continue;
                                }
                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for (int i = 1; i < dimSplit.length; i++) {
                                    Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }
                        }
                    }
                }
            }
            // 保存与保存后逻辑在后台线程中执行
            pool.submit(new Callable<Object>() {
                // The three sources are merged into the sets owned by notLoadedButDelDataParamMap,
                // which adds entries to that map's sets. The result is the whole user,
                // dimension-id and dimension-type scope used by the before and after queries.
                @Override
                public Object call() throws Exception {
                    Set<String> dimTypeForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("dimTypeForlogSet");
                    dimTypeForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll(dimType4log);
                    Set<Long> dimIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("dimIdForlogSet");
                    dimIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll(dimId4log);
                    Set<Long> userIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("userIdForlogSet");
                    userIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("userIdForlogSet"));
                    userIdForlogSet.addAll(userId4log);

                    List<PermUserRole> preList = new ArrayList<>(10);
                    List<PermUserRole> afterList = new ArrayList<>(10);
                    Map<String, Object> diffMap = new HashMap<>(8);

                    if (PermCommonUtil.isEnablePermLog()) {
                        List<Object[]> insertParamList = null == loadedAndModifiedDataParamMap.get("insertParamList") ? new ArrayList<>(0) : (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
                        List<Object[]> updateParamList = null == loadedAndModifiedDataParamMap.get("updateParamList") ? new ArrayList<>(0) : (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
                        // The snapshot must be taken before save2DB and the second one after it.
                        // Both are limited to this role and the merged scope, so the comparison
                        // only covers rows this save can change.
                        preList = OrgUserHelper.getPURList(Sets.newHashSet(roleId), null, userIdForlogSet, dimIdForlogSet
                                , dimTypeForlogSet, true);
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap);

                        afterList = OrgUserHelper.getPURList(Sets.newHashSet(roleId), null, userIdForlogSet, dimIdForlogSet
                                , dimTypeForlogSet, true);
                        // The result holds "del" and "add" lists of PermUserRole, which
                        // busiAfterSave reads to find changed users.
                        diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    } else {
                        // With logging off, diffMap stays empty, so busiAfterSave skips form
                        // cancellation and passes an empty user list to licensing.
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap);
                    }
                    // 执行与保存后相关的个性化逻辑
                    busiAfterSave(roleId, diffMap);
                    return 1;
                }
            });


            // Set as soon as the task is queued, so the caller sees success even if the background
            // write later rolls back.
            operationResult.setSuccess(true);
            operationResult.setMessage(ResManager.loadKDString("保存成功。",
                    "RoleAssignUserMultiTask_8", "bos-permission-formplugin"));

        } catch (Exception ex) {
            // Only exceptions raised on the calling thread reach this handler; exceptions inside
            // the queued task stay in the Future that submit returns.
            log.error("RoleAssignUserSaveOp error", ex);
            throw ex;
        }

    }

    /**
     * 获取未加载但被删除的左树数据（组织/用户）的删除参数
     *
     * @param roleId 角色ID
     */
    private Map<String, Object> getNotLoadedButDelDataParam(String roleId) {
        // The returned map always holds deleteSql, deleteParamList and the three log sets;
        // "deleteSqlBuilder" is added only when matching dimension rows exist.
        OperateOption opt = getOption();

        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<Long> userIdForlogSet = new HashSet<>(8);

        Map<String, Object> map = new HashMap<>(8);
        // These defaults let save2DB call isEmpty on deleteParamList even when nothing was
        // deleted.
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList<>(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("userIdForlogSet", userIdForlogSet);

        String delDimIds = opt.getVariableValue(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        // A serialized empty list "[]" is treated the same as a missing value.
        if (StringUtils.isEmpty(delDimIds) || Objects.equals("[]", delDimIds)) {
            return map;
        }
        List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
        List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());

        //被删除的 被授予维度类型+维度id 合并串集合
        Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
        // Each entry is "type$id". For example, "user$5" adds user 5, while "bos_org$100" adds
        // type bos_org and id 100 and records the joined string "bos_org100".
        for (String delLeftIds : delLeftIdsList) {
            String[] split = delLeftIds.split("\\$");
            if ("user".equals(split[0])) {
                // 删除指定主用户与被授权人员
                userIdForlogSet.add(Long.valueOf(split[1]));
            } else {
                // Type and id are joined without a separator so the value matches the
                // CONCAT(fdimtype, forgid) column of the query below.
                String dimType = split[0];
                Long dimId = Long.valueOf(split[1]);
                // 日志 被授权维度类型/被授权ID
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                // 删除指定被授权维度下被授权人员
                delDimInfoStrSet.add(dimType + dimId);
            }
        }

        // 处理交集，先查询条件语句查询目标数据
        if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
            // The separate IN lists on type and id can return mismatched pairs. For example,
            // deleting bos_org$1 and x$2 also matches a row of type bos_org with id 2. The check
            // against delDimInfoStrSet keeps only exact pairs.
            SqlBuilder sb = new SqlBuilder();
            sb.append("select CONCAT(fdimtype,forgid) as res, fid ");
            sb.append("from t_perm_userrole ");
            sb.append(" where froleid = ?", roleId);

            if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
                sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
            }

            if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
                sb.appendIn (" and forgid ", dimIdForlogSet.toArray());
            }

            // The rows are read on the basedata route, while save2DB runs the resulting delete on
            // the permission route.
            Set<String> delUserRoleIds = DB.query(DBRoute.basedata, sb, rs -> {
                Set<String> result = new HashSet<>(10);
                while (rs.next()) {
                    String res = rs.getString("res");
                    if (delDimInfoStrSet.contains(res)) {
                        result.add(rs.getString("fid"));
                    }
                }
                return result;
            });

            // 交集结果ID执行删除
            if (!delUserRoleIds.isEmpty()) {
                // Deletion by fid is only prepared here; it runs inside save2DB's transaction.
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_perm_userrole ");
                sqlBuilder.appendIn (" where fid ", delUserRoleIds.toArray());
                map.put("deleteSqlBuilder", sqlBuilder);
            }
        }

        if (null == userIdForlogSet || userIdForlogSet.isEmpty()) {
            return map;
        }

        // User ids are Longs turned into a literal IN list; only roleId is bound as a parameter.
        List<String> userIdList = userIdForlogSet.stream().map(String::valueOf).collect(Collectors.toList());
        String userIdStr = String.join(",", userIdList);

        map.put("deleteSql", "delete from t_perm_userrole where froleid = ? and fuserid in (" + userIdStr + ")");
        // A single parameter row carries roleId for the one placeholder in deleteSql.
        deleteParamList.add(new Object[]{roleId});
        map.put("deleteParamList", deleteParamList);
        return map;
    }


    /**
     * 获取单据列表加载后或者修改后的数据的参数
     * 参数：
     * sql(新增、修改、删除)
     * List<Object[]> 各操作类型对应的数据行参数
     */
    private Map<String, Object> getLoadedAndModifiedDataParam(String roleId) {
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<Long> userIdForlogSet = new HashSet<>(8);

        // Every key below is always present, with empty lists when nothing was edited, so save2DB
        // can cast and call isEmpty without null checks.
        Map<String, Object> map = new HashMap<>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("userIdForlogSet", userIdForlogSet);
        //1、新增
        StringBuilder insertSql = new StringBuilder("insert into t_perm_userrole(fid, forgid, fuserid, froleid, "
                + "fisincludesuborg, fsource, fdimtype, fstarttime, fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, "
                + "fmodifierfield, fmodifydatefield) ").append("values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        map.put("insertSql", insertSql.toString());
        map.put("insertParamList", new ArrayList<>(1));

        //2、修改 是否包含下级、起止时间
        StringBuilder updateSql = new StringBuilder("update t_perm_userrole set fisincludesuborg = ? , fstarttime = ? , fendtime = ? , "
                + "ffromtypedesc = ?, fmodifierfield = ?, fmodifydatefield = ? ").append(" where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        // The WHERE clause matches on role, dimension id, dimension type and user. UPDATE
        // parameter rows therefore put the five SET values first, followed by those four keys in
        // that order.
        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList<>(1));

        //3、删除
        StringBuilder deleteSql = new StringBuilder("delete from t_perm_userrole where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList<>(1));

        // Only the map values are used; each one is a JSON array of DimUserEdit.
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
        Collection<String> values = loadedAndModifiedDataMap.values();
        if (values.isEmpty()) {
            return map;
        }
        List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
        for (String value : values) {
            // Empty values are skipped so deserialization never sees a blank string.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
        }
        int size = dimUserEdits.size();

        // One id is generated per edit, but only INSERT rows use one. Because index advances only
        // on INSERT, it never passes size.
        String[] ids = DB.genStringIds("t_perm_userrole", size);
        int index = 0;

        List<Object[]> insertParamList = new ArrayList<>(size);
        List<Object[]> updateParamList = new ArrayList<>(size);
        List<Object[]> deleteParamList = new ArrayList<>(size);
        // The source description, current user and timestamp are shared by every row written in
        // this save.
        String fromtypedesc = PermLogService.getPermLogBusiType("common_role_assignuser").getBusiType();
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        for (DimUserEdit dimUserEdit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
            Long dimId = dimUserEdit.getDimId();
            Long userId = dimUserEdit.getUserId();
            Boolean includeSub = dimUserEdit.getIncludeSub();
            String dimType = dimUserEdit.getDimType();
            Date startTime = dimUserEdit.getStartTime();
            Date endTime = dimUserEdit.getEndTime();

            if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                // Values follow the column order of insertSql, including the char '2' written to
                // fsource.
                insertParamList.add(new Object[]{ids[index++], dimId, userId, roleId, includeSub, '2',
                        dimType, startTime, endTime, fromtypedesc, currUserId, curTime, currUserId, curTime});
            } else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                // Values follow updateSql's placeholders: includeSub, start, end, source
                // description, modifier and modify time, then role, dimension id, dimension type
                // and user.
                updateParamList.add(new Object[]{includeSub, startTime, endTime, fromtypedesc, currUserId, curTime, roleId, dimId, dimType, userId});
            } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                deleteParamList.add(new Object[]{roleId, dimId, dimType, userId});
            }

            // 日志 被授权维度类型/被授权ID/主人员ID
            dimTypeForlogSet.add(dimType);
            // Every edited row widens the logging scope, whatever its status.
            dimIdForlogSet.add(dimId);
            userIdForlogSet.add(userId);
        }
        map.put("insertParamList", insertParamList);
        map.put("updateParamList", updateParamList);
        map.put("deleteParamList", deleteParamList);
        return map;
    }

    /**
     * 执行插入、编辑、删除操作
     *
     * @param notLoadedButDelDataParamMap
     * @param loadedAndModifiedDataParamMap
     */
    private void save2DB(Map<String, Object> notLoadedButDelDataParamMap
            , Map<String, Object> loadedAndModifiedDataParamMap) {
        // TX.required wraps every statement, including the batch add, so any failure rolls back
        // the whole save. The order is: deletes of unloaded entries, then edit inserts, edit
        // updates, edit deletes, and finally the batch add.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 执行未加载但被删除数据的删除
                List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get("deleteParamList");
                if (!notLoadedButDelDataParamList.isEmpty()) {
                    String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
                }
                if ((notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null)) {
                    DB.execute(DBRoute.permission, (SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                }

                // 往userrole表中添加
                List<Object[]> insertParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
                if (!insertParamList.isEmpty()) {
                    String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
                }

                // 往userrole表中修改
                List<Object[]> updateParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
                if (!updateParamList.isEmpty()) {
                    String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
                }

                // 往userrole表中删除
                List<Object[]> deleteParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("deleteParamList");
                if (!deleteParamList.isEmpty()) {
                    String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
                }

                // Runs last, after the explicit edits; its own query decides which pairs are new.
                saveBatchAddData();
            } catch (Exception e) {
                // The rollback mark is set before rethrowing, and the message is carried into a
                // KDBizException with error code "0".
                txHandle.markRollback();
                log.warn("RoleAssignUserMultiTask.save2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 保存切换左右树选中维度批量添加的数据
     *
     * key形如 user$1$2$3
     * key形如 dimType$1$2$3
     * value：左树选中id集合
     * 根据key以”$“拆分 没有user切换 表示左树user，右树dimType$1$2$3  所有组合添加
     * 有user切换 表示左树dimType$1$2$3，右树用户，所有组合添加
     */
    private void saveBatchAddData() {

        String roleId = getRoleId();
        // Read again from the option on the pool thread, the same string that
        // afterExecuteOperationTransaction parsed for logging.
        String jsonMap = getOption().getVariableValue(PGCACHE_BATCHADDDATAMAP);
        if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
            return;
        }
        Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap ,Map.class);
        if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (null == value || value.isEmpty()) {
                continue;
            }
            // A key containing "user$" lists user ids and its values are "type$id" dimensions; any
            // other key is "type$id$id…" and its values are "user$id" entries. Both branches write
            // every dimension-user pair.
            if (key.contains("user$")) {
                saveUserLeft(roleId, key, value);
            } else {
                saveUserRight(roleId, key, value);
            }
        }
    }

    private void saveUserRight(String roleId, String key, List<String> value) {
        // Example: key "bos_org$10$11" with value ["user$7","user$8"] yields bos_org$10$7,
        // bos_org$10$8, bos_org$11$7 and bos_org$11$8.
        String[] dimSplit = key.split("\\$");
        if (dimSplit.length == 0) {
            return;
        }
        // The three query sets narrow the lookup of existing rows; dimUserStrSet holds the
        // candidate pairs.
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<Long> queryDBUserIdSet = new HashSet<>(8);
        Set<String> dimUserStrSet = new HashSet<>(8);
        String dimType = dimSplit[0];
        queryDBDimTypeSet.add(dimType);
        for (int i = 1; i < dimSplit.length; i++) {
            // 当收集到的维度人员组合超过100万，先查询DB进行过滤
            if (dimUserStrSet.size() > 1000000) {
                // 查询DB已存在的维度人员组合，取差集dbNotExistsDimUserSet
                Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
                // Pairs are flushed in chunks once more than 1,000,000 have been collected.
                // Sets.difference returns a live view, so it is consumed by
                // handleInsertParamListAndSave before the sets are cleared.
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
                // 新增
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
                // 清空收集临时数据
                dimUserStrSet.clear();
                // The dimension type is left in place because every pair from this key shares it.
                queryDBDimIdSet.clear();
                queryDBUserIdSet.clear();
            }
            Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for (String v : value) {
                // Each value is "user$id", so index 1 is the user id.
                String userId = v.split("\\$")[1];
                queryDBUserIdSet.add(Long.valueOf(userId));
                // Pairs use the form type$dimId$userId, which handleInsertParamListAndSave splits
                // into the dimension type, dimension id and user id.
                dimUserStrSet.add(dimType + "$" + dimId + "$" + userId);
            }
        }
        // 查询DB已存在的维度人员组合，取差集dbNotExistsDimUserSet
        Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
        // Pairs already stored for the role are removed, so running the same batch add again
        // inserts nothing new.
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
        // 新增
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
    }

    private static void saveUserLeft(String roleId, String key, List<String> value) {
        // Example: key "user$7" with value ["bos_org$10","x$11"] yields bos_org$10$7 and x$11$7.
        String[] userSplit = key.split("\\$");
        if (userSplit.length == 0) {
            return;
        }
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<Long> queryDBUserIdSet = new HashSet<>(8);
        Set<String> dimUserStrSet = new HashSet<>(8);
        for (int i = 1; i < userSplit.length; i++) {
            // 当收集到的维度人员组合超过100万，先查询DB进行过滤
            if (dimUserStrSet.size() > 1000000) {
                // 查询DB已存在的维度人员组合，取差集dbNotExistsDimUserSet
                Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
                // Same chunked flush as saveUserRight: the difference view is inserted before the
                // collection sets are cleared.
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
                // 新增
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
                // 清空收集临时数据
                dimUserStrSet.clear();
                // The dimension-type set is not cleared; dimension ids are added again on the next
                // outer pass.
                queryDBDimIdSet.clear();
                queryDBUserIdSet.clear();
            }
            String userId = userSplit[i];
            queryDBUserIdSet.add(Long.valueOf(userId));
            for (String v : value) {
                // Each value already reads "type$id", so appending the user id gives the
                // type$dimId$userId form.
                dimUserStrSet.add(v + "$" + userId);
                String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }
        // 查询DB已存在的维度人员组合，取差集dbNotExistsDimUserSet
        Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
        // Final flush of the pairs left over after the last chunk.
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
        // 新增
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet);
    }

    /**
     * 执行与保存后相关的个性化逻辑
     */
    private void busiAfterSave(String roleId, Map<String, Object> diffMap) throws Exception {

        // Passed to commRoleAssignUserMulti2PermLog as the source of its role, app and client
        // fields; read from the option variable bos_perm_saveOpLogParams (empty when absent).
        String logParamStr = getOption().getVariableValue("bos_perm_saveOpLogParams");
        Map<String, Object> params = StringUtils.isEmpty(logParamStr) ? new HashMap<String, Object>(8) : SerializationUtils.fromJsonString(logParamStr, Map.class);

        //取消已访问角色、取消缓存
        Set<Long> changedUserIdSet = new HashSet<>(1);
        // Changed users include both removed and added users; only added users get licenses.
        Set<Long> lisenceUserIdSet = new HashSet<>(1);
        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();
        // diffMap is empty when permission logging is off, so both user sets stay empty.
        if (!CollectionUtils.isEmpty(diffMap)) {
            delList = (List<PermUserRole>) diffMap.get("del");
            addList = (List<PermUserRole>) diffMap.get("add");
            Set<Long> addUserIdSet = addList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            changedUserIdSet.addAll(delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet()));
            changedUserIdSet.addAll(addUserIdSet);
            lisenceUserIdSet.addAll(addUserIdSet);
        }

        // Forms opened under the role's new data rules are cancelled for every user whose
        // assignment changed.
        if (!CollectionUtils.isEmpty(changedUserIdSet)) {
            LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
            List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
            PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), newDRAppEntityList, false);
        }
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
        // Licenses are added for the users who gained the role, grouped by the role's apps and
        // entities; the call runs even with an empty user list.
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet), appEntity);

        if (PermCommonUtil.isEnablePermLog()) {
            if (!(CollectionUtils.isEmpty(diffMap))) {
                // The log entry is written only when the comparison found at least one added or
                // removed row.
                if (!(CollectionUtils.isEmpty(delList)) || !(CollectionUtils.isEmpty(addList))) {
                    delList = null == delList ? new ArrayList<>(0) : delList;
                    addList = null == addList ? new ArrayList<>(0) : addList;
                    String opbtn = ConstantsHelper.getSave();
                    // The whole diff map is serialized to JSON and compressed before it is stored
                    // as diff_content.
                    commRoleAssignUserMulti2PermLog("baritem_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
                }
            }
        }
        // Caches are cleared after the DB write so later permission checks read the new
        // assignments.
        PermissionServiceHelper.clearAllCache();

        // isSingleOrg("bos_org") is true only under the single-org policy, so this block runs only
        // when that policy is off.
        if (!isSingleOrg("bos_org")) {
            // 查询指定角色下已存在维度类型,包括维度下所有子类
            Set<String> roleIdSet = new HashSet<>(1);
            roleIdSet.add(roleId);
            Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);

            //角色已有的维度类型
            Set<String> roleHasDimTypes = roleDimTypeSetMap.get(roleId);
            if (roleHasDimTypes != null && !roleHasDimTypes.isEmpty()) {
                //查询角色已分配、且启用资源树过滤(fsystreefilter)的维度类型
                String sql = "select distinct ur.fdimtype from t_perm_userrole ur "
                        + " join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') "
                        + " where ur.froleid = ?";
                List<String> roleAssignDimTypes = DB.query(DBRoute.permission, sql, new Object[]{roleId}, resultSet -> {
                    List<String> result = new ArrayList<>(10);
                    while (resultSet.next()) {
                        result.add(resultSet.getString("fdimtype"));
                    }
                    return result;
                });

                // Removes from the role's dimension types those already assigned through
                // t_perm_userrole with resource-tree filtering on, and then bos_objecttype.
                roleAssignDimTypes.forEach(roleHasDimTypes::remove);

                roleHasDimTypes.remove("bos_objecttype");
            }
        }
    }

    /**
     * 拿到修改后的列表
     */
    private Map<String, String> getLoadedAndModifiedDataMap() {
        // A missing value makes this method store an empty JSON map in the option and return an
        // empty map, which makes getLoadedAndModifiedDataParam return its empty defaults.
        OperateOption option = getOption();
        String json = option.getVariableValue(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            Map<String, String> map = new HashMap<>(8);
            option.setVariableValue(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }

    /**
     * 执行最终插入DB
     *
     * @param roleId
     * @param dbNotExistsDimUserSet
     */
    private static void handleInsertParamListAndSave(String roleId, Sets.SetView<String> dbNotExistsDimUserSet) {
        int size = dbNotExistsDimUserSet.size();
        // An empty difference returns before any ids are generated.
        if (size == 0) {
            return;
        }
        String[] ids = DB.genStringIds("t_perm_userrole", size);
        // Batch-added rows get no start time or include-sub value, only this fixed end time.
        Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        int index = 0;
        List<Object[]> insertParamList = new ArrayList<>(size);
        String fromtypedesc = PermLogService.getPermLogBusiType("common_role_assignuser").getBusiType();

        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();

        for (String dimUser : dbNotExistsDimUserSet) {
            // Each string has the form type$dimId$userId: index 0 is the dimension type, 1 the
            // dimension id and 2 the user id.
            String[] split = dimUser.split("\\$");
            // 被授权维度ID
            long dimId = Long.parseLong(split[1]);
            long userId = Long.parseLong(split[2]);
            // Values follow batchAddInsertSql's twelve columns in order.
            insertParamList.add(new Object[]{ids[index++], dimId, userId, roleId, '2', split[0], defalueEndTime,
                    fromtypedesc, currUserId, curTime, currUserId, curTime});
        }
        if (null == insertParamList || insertParamList.isEmpty()) {
            return;
        }
        String batchAddInsertSql = "insert into t_perm_userrole(fid, forgid, fuserid, froleid,"
                + "fsource, fdimtype,fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, "
                + "fmodifierfield, fmodifydatefield) values (?,?,?,?,?,?,?,?,?,?,?,?)";
        // Called from inside save2DB, so the insert joins that transaction.
        DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
    }

    /**
     * 判断是否是单组织维度策略，且正在选择;单组织维度目前只有bos_org
     */
    public static boolean isSingleOrg(String curCtrlType) {

        // True only when curCtrlType is DIM_ORG or bos_org and the platform single-org flag is
        // set; for example, "bos_org" with the flag off gives false.
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();

        // 判断维度类型是单组织维度，且正在选择单组织维度
        return ("DIM_ORG".equals(curCtrlType) || "bos_org".equals(curCtrlType)) && isSingleOrg;
    }

    /**
     * Builds a log request from the role, app, form and client entries in params; the app id must
     * resolve through AppHelper for the cloud id.
     */
    private PermLogReq getPermLogReq(Map<String, Object> params) {

        String opItemId = (String) params.get("roleId");
        String opItemNumber = (String) params.get("roleNumber");
        String opItemName = (String) params.get("roleName");
        String appId = (String) params.get("appId");
        String formNum = (String) params.get("formNum");
        String client_ip = (String) params.get("client_ip");
        String client_type = (String) params.get("client_type");

        String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

        PermLogReq req = new PermLogReq();
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("common_role_assignuser");
        // A missing business type becomes an empty string instead of null.
        req.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        req.setBusiFrom(kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));

        req.setCloudId(cloudId);
        req.setAppId(appId);
        req.setFormIdentity(formNum);
        req.setOp("baritem_save");
        req.setOpbtn(ConstantsHelper.getSave());
        req.setInterfaceMethod("RoleAssignUserMultiTask.getPermLogReq");
        req.setOpItemId(opItemId);
        req.setOpItemNumber(opItemNumber);
        req.setOpItemName(opItemName);
        req.setOperTime(TimeServiceHelper.now());
        req.setClientIp(client_ip);
        req.setClientType(client_type);
        return req;
    }

    /**
     * 日志
     *
     * @param op
     * @param opbtn
     * @param diffContent 差异化内容
     */
    private void commRoleAssignUserMulti2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
        // Read outside the try so the warning in the catch can report which role failed.
        String opItemNumber = (String) params.get("roleNumber");
        // Any exception, including a missing key in params, is caught and logged as a warning, so
        // a logging failure never rolls back or fails the save.
        try {
            String opItemId = (String) params.get("roleId");
            String opItemName = (String) params.get("roleName");
            String appId = (String) params.get("appId");
            String formNum = (String) params.get("formNum");
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            // 根据 pageID 获取视图信息
            String pageId = (String) params.get("pageId");
            SessionManager.getCurrent().getViewNoPlugin(pageId);
            // 上下文中获取参数
            boolean isLeftDim = Boolean.parseBoolean(getOption().getVariableValue(PGCACHE_ISLEFTDIM));
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            PermLogBusiType permLogBusiType = isLeftDim ? PermLogService.getPermLogBusiType("common_role_assignorguser") : PermLogService.getPermLogBusiType("common_role_assignuserorg");
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.RoleAssignUserMultiTask.commRoleAssignUserMulti2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // oper_id and oper_org_id are read through toString and then parsed, so params may
            // hold them as numbers or strings.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            // The entry is wrapped as a single-element PERM log list and handed to BDLogHelper.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("RoleAssignUserMultiTask.commRoleAssignUserMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }
}
