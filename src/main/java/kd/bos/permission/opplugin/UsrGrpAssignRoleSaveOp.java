/*
 * Saves a user group's role and dimension assignments into t_perm_usrgrprole once the operation
 * transaction has finished, reading everything the page sent through operation option variables.
 * The calling thread turns three inputs into SQL and parameter maps: left-side ids that were
 * removed without being loaded, edited rows carrying an INSERT, UPDATE or DELETE status, and a
 * batch-add map of "$"-joined keys. A task on a one-thread pool then takes a snapshot of the
 * affected rows, writes every change in one transaction, and takes a second snapshot. It hands the
 * difference to the post-save work: license grants, show-form cancellation, the permission log and
 * cache clearing. The parameter maps share the keys "dimTypeForlogSet", "dimIdForlogSet" and
 * "roleIdForlogSet", whose union bounds both snapshots.
 */
package kd.bos.permission.opplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UsrGrpAssignRoleSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Resource project passed to ResManager.loadKDString for the localized messages raised in this
	 * class.
	 */
	private static String systemTypeFormplugin = "bos-permission-formplugin";

	private static final Log log = LogFactory.getLog(UsrGrpAssignRoleSaveOp.class);

	// 创建一个核心线程数为 1 的固定线程池
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("UsrGrpAssignRoleSaveOp", 1);


	/**
	 * Option variable holding a JSON list of "type$id" strings, such as "role$1001" or "org$100",
	 * for left-side entries deleted before the page loaded them.
	 */
	private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
	/**
	 * Option variable holding a JSON map whose values are JSON arrays of DimUserEdit records; only
	 * the values are read.
	 */
	private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
	/**
	 * Option variable holding a JSON map from a key of the form "role$id$id..." or
	 * "dimType$id$id..." to a list of "type$id" strings on the other side.
	 */
	private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
	/**
	 * Fixed end time stored on every batch-added row; it is parsed with the pattern "yyyy-MM-dd
	 * HH:mm:ss".
	 */
	private static final String ENDTIMECONST = "2999-12-31 23:59:59";



	/**
	 * Reads the group id from the operation option and falls back to "noValue" when the variable
	 * is absent; every later use parses the result with Long.valueOf, so it must be a numeric
	 * string.
	 */
	private String getUsrGrpId() {
		OperateOption opt = this.getOption();
		String usrGrpId = opt.getVariableValue("usrGrpId", "noValue");
		return usrGrpId;
	}



	/**
	 * 保存提交
	 * @param e 操作参数
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// The parent hook runs first, and the save below is only queued after it returns.
		super.afterExecuteOperationTransaction(e);

		OperateOption opt = this.getOption();
		String usrGrpId = getUsrGrpId();
		// Rejects an empty id before any parameter map is built or any task is queued.
		if (StringUtils.isEmpty(usrGrpId)) {
			throw new KDBizException(ResManager.loadKDString("请选择用户组", "UsrGrpAssignRoleMultiTask_3", systemTypeFormplugin));
		}

		// Failures while building the parameter maps are logged and rethrown unchanged; failures
		// inside the queued task never reach this block.
		try {
			//要删除的未加载但已删除的剔除id数据封装
			Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(usrGrpId);

			//已加载且有修改的数据封装
			Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(usrGrpId);

			// Ids named in the batch-add keys; adding them to the snapshot filters lets the
			// before/after diff include rows that saveBatchAddData inserts. They are filled only
			// when the permission log is enabled.
			Set<String> dimType4log = new HashSet<>(8);
			Set<Long> dimId4log = new HashSet<>(8);
			Set<String> roleId4log = new HashSet<>(8);
			//开启权限日志时的相关数据
			if (PermCommonUtil.isEnablePermLog()) {
				// Worked example: key "role$1001$1002" adds 1001 and 1002 to roleId4log, skipping
				// index 0, which is the literal "role"; key "org$100$200" adds "org" to
				// dimType4log and 100 and 200 to dimId4log.
				String jsonMap = opt.getVariableValue(PGCACHE_BATCHADDDATAMAP);
				if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
					Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
					if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
						Set<String> keySet = batchAddDataMap.keySet();
						for (String key : keySet) {
							if (key.contains("role$")) {
								String[] roleSplit = key.split("\\$");
								// A key made only of "$" splits to an empty array, so it is
								// skipped instead of indexed.
								if (roleSplit.length == 0) {
									continue;
								}
								for (int i = 1; i < roleSplit.length; i++) {
									String roleId = roleSplit[i];
									roleId4log.add(roleId);
								}
							} else {
								String[] dimSplit = key.split("\\$");
								if (dimSplit.length == 0) {
									continue;
								}
								String dimType = dimSplit[0];
								dimType4log.add(dimType);
								for (int i = 1; i < dimSplit.length; i++) {
									// A non-numeric id throws NumberFormatException, which the
									// catch below logs and rethrows before anything is saved.
									Long dimId = Long.valueOf(dimSplit[i]);
									dimId4log.add(dimId);
								}
							}
						}
					}
				}
			}

			// The returned value is not kept, so this method does not wait for the save and the
			// task's exceptions do not propagate here; the single pool thread runs queued saves
			// one after another.
			pool.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					// The sets from the not-loaded map are changed in place to hold the union of
					// all three sources, and that union is the filter for both snapshots.
					Set<String> dimTypeForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("dimTypeForlogSet");
					dimTypeForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
					dimTypeForlogSet.addAll(dimType4log);

					Set<Long> dimIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("dimIdForlogSet");
					dimIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
					dimIdForlogSet.addAll(dimId4log);

					Set<String> roleIdForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("roleIdForlogSet");
					roleIdForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("roleIdForlogSet"));
					roleIdForlogSet.addAll(roleId4log);

					// Snapshot of the group's role and dimension rows before writing, limited to
					// the collected role ids, dimension ids and dimension types.
					List<UgRoleDim> preList = UserGroupHelper.getPURList(roleIdForlogSet, null,
							Sets.newHashSet(Long.valueOf(usrGrpId)), dimIdForlogSet, dimTypeForlogSet, false);
					//保存数据
					save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap);

					// Uses the same filters as the first snapshot, so the diff only covers rows
					// this save could have touched.
					List<UgRoleDim> afterList = UserGroupHelper.getPURList(roleIdForlogSet, null,
							Sets.newHashSet(Long.valueOf(usrGrpId)), dimIdForlogSet, dimTypeForlogSet, false);

					// The diff map is read later through its "add" and "del" lists of UgRoleDim.
					Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);
					// The log parameters are parsed here on the pool thread, from the same option
					// object the outer method captured.
					busiAfterSave(usrGrpId, diffMap, getParamsFromOpOption());
					return 1;
				}

				// Parses "bos_perm_saveOpLogParams" as a JSON object; when it is missing or
				// malformed, Jackson throws, the error is logged and an empty map is returned, so
				// the log writer later finds none of its keys.
				private Map<String, Object> getParamsFromOpOption() {
					String logParamStr = opt.getVariableValue("bos_perm_saveOpLogParams");
					Map<String, Object> resultMap = new HashMap<>(8);
					try {
						resultMap = new ObjectMapper().readValue(logParamStr, new TypeReference<Map<String, Object>>() {});
					} catch (Exception e) {
						log.error(e);
					}
					return resultMap;
				}
			});

			// Success is reported as soon as the task is queued, before the rows are written.
			operationResult.setSuccess(true);
			operationResult.setMessage(ResManager.loadKDString("保存成功。", "RoleAssignUserMultiTask_8",
					systemTypeFormplugin));
		} catch (Exception ex) {
			// Logs with context and rethrows the same exception, so the framework still sees the
			// failure.
			log.error("UsrGrpAssignRoleOp error", ex);
			throw ex;
		}
	}

	/**
	 * 针对分页的数据，以左边已有的权限作为基准在后台进行查询，以右边选择的维度作为基准在后台直接拼接sql
	 * @return 待删除的数据
	 */
	private Map<String,Object> getNotLoadedButDelDataParam(String usrGrpId) {
		OperateOption opt = this.getOption();
		Set<String> dimTypeForlogSet = new HashSet<>(8);
		Set<Long> dimIdForlogSet = new HashSet<>(8);
		Set<String> roleIdForlogSet = new HashSet<>(8);


		// Defaults let save2DB read "deleteSql" and "deleteParamList" without null checks;
		// "deleteSqlBuilder" is only added when matching rows are found.
		Map<String, Object> map = new HashMap<>(8);
		map.put("deleteSql", "");
		map.put("deleteParamList", new ArrayList<>(1));
		map.put("dimTypeForlogSet", dimTypeForlogSet);
		map.put("dimIdForlogSet", dimIdForlogSet);
		map.put("roleIdForlogSet", roleIdForlogSet);

		String delDimIds = opt.getVariableValue(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
		// An empty JSON array "[]" counts the same as no value.
		if (StringUtils.isEmpty(delDimIds) || Objects.equals("[]", delDimIds)) {
			//不存在需要删除的维度，直接返回。
			return map;
		}
		// Each entry is "type$id". Role entries go only to the role set; other entries feed the
		// dimension sets and a key with no separator, e.g. "org$100" becomes "org100".
		List<String> delLeftIdsList = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
		List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());

		Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
		for (String delLeftIds : delLeftIdsList) {
			String[] split = delLeftIds.split("\\$");
			// An entry without "$" has no split[1] and throws ArrayIndexOutOfBoundsException.
			if ("role".equals(split[0])) {
				String roleId = split[1];
				roleIdForlogSet.add(roleId);
				continue;
			}
			String dimType = split[0];
			Long dimId = Long.valueOf(split[1]);

			dimTypeForlogSet.add(dimType);
			dimIdForlogSet.add(dimId);
			// No separator is used, so the key matches the database's CONCAT(fdimtype,fdimid)
			// result below.
			delDimInfoStrSet.add(dimType+dimId);
		}

		if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
			SqlBuilder sb = new SqlBuilder();
			// The type and id IN filters are independent, so the query can return cross pairs;
			// with deletes {"org100","dept200"} it may also return org200, which the contains
			// check at the filter drops.
			sb.append("select CONCAT(fdimtype,fdimid) as res, fid ");
			sb.append("from t_perm_usrgrprole ");
			sb.append(" where fusrgrpid = ?", Long.valueOf(usrGrpId));
			if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
				sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
			}
			if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
				sb.appendIn(" and fdimid ", dimIdForlogSet.toArray());
			}

			// Collects the fid of each row whose type+id string is in the requested delete set.
			Set<Long> delUsrGrpRoleIds = DB.query(DBRoute.basedata, sb, rs -> {
				Set<Long> result = new HashSet<>(10);
				while (rs.next()) {
					String res = rs.getString("res");
					if (delDimInfoStrSet.contains(res)) {
						result.add(rs.getLong("fid"));
					}
				}
				return result;
			});
			//待删除的数据存在
			if (!delUsrGrpRoleIds.isEmpty()) {
				// Deletes by primary key so that only the exact matched rows go.
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("delete from t_perm_usrgrprole ");
				sqlBuilder.appendIn(" where fid ",delUsrGrpRoleIds.toArray());
				map.put("deleteSqlBuilder", sqlBuilder);
			}
		}


		// All unloaded roles are deleted in one statement with one parameter row, e.g. roles
		// {1001,1002} give "... froleid in (?,?)" with parameters [groupId, 1001, 1002].
		if (null != roleIdForlogSet && !roleIdForlogSet.isEmpty()) {
			//处理左边未加载的角色
			StringBuilder roleIdStr = new StringBuilder();
			List<Object> deleteParams = new ArrayList<>(roleIdForlogSet.size() + 1);
			deleteParams.add(Long.valueOf(usrGrpId));
			for (String roleId : roleIdForlogSet){
				roleIdStr.append("?,");
				deleteParams.add(roleId);
			}
			// Drops the trailing comma; the set is non-empty here, so at least one "?," exists.
			roleIdStr.deleteCharAt(roleIdStr.length() - 1);

			map.put("deleteSql","delete from t_perm_usrgrprole where fusrgrpid = ? and froleid in ("
					+ roleIdStr + ")");
			deleteParamList.add(deleteParams.toArray());
			map.put("deleteParamList",deleteParamList);
			// Same map as the fall-through return below, now carrying the role delete.
			return map;
		}




		return map;
	}





	/**
	 * 已加载且有修改的数据封装
	 * @return 新增、修改、删除的sql及参数
	 */
	private Map<String,Object> getLoadedAndModifiedDataParam(String usrGrpId) {
		// Log sets collect every edited row's type, id and role, whatever its status, to bound the
		// before/after snapshots.
		Set<String> dimTypeForlogSet = new HashSet<>(8);
		Set<Long> dimIdForlogSet = new HashSet<>(8);
		Set<String> roleIdForlogSet = new HashSet<>(8);

		// SQL strings and empty parameter lists are always present, so save2DB can test list
		// emptiness directly.
		Map<String, Object> map = new HashMap<>(8);

		map.put("dimTypeForlogSet", dimTypeForlogSet);
		map.put("dimIdForlogSet", dimIdForlogSet);
		map.put("roleIdForlogSet", roleIdForlogSet);

		//权限分配的数据不存在需要插入的时候
		//***********插入语句相关 start***********
		StringBuilder insertSql = new StringBuilder("insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fincludesub, fdimtype, ");
		insertSql.append("fstarttime, fendtime, ffromtypedesc, fcreatorid, fcreatetime, fmodifierid, fmodifytime) ");
		// 13 placeholders in column order; the INSERT branch below builds its arrays in this same
		// order.
		insertSql.append("values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
		map.put("insertSql", insertSql.toString());
		map.put("insertParamList", new ArrayList<>(1));
		//***********插入语句相关 end***********

		//***********更新语句相关 start***********
		StringBuilder updateSql = new StringBuilder("update t_perm_usrgrprole set fincludesub = ? ,");
		updateSql.append(" fstarttime = ? , fendtime = ?, ffromtypedesc = ?, fmodifierid = ?, fmodifytime = ? ");
		// Rows are matched on role, dimension id, dimension type and group, and the UPDATE
		// parameter arrays put these four last in that order.
		updateSql.append(" where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
		map.put("updateSql", updateSql.toString());
		map.put("updateParamList", new ArrayList<>(1));
		//***********更新语句相关 end***********


		StringBuilder deleteSql = new StringBuilder("delete from t_perm_usrgrprole where froleid = ? and fdimid = ? and fdimtype = ? and fusrgrpid = ? ");
		// The delete uses the same four-column match as the update.
		map.put("deleteSql", deleteSql.toString());
		map.put("deleteParamList", new ArrayList<>(1));


		//前端已经加载父界面的维度，作删除、新增或修改
		Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
		// Map keys are ignored; each value is a JSON array of DimUserEdit.
		Collection<String> values = loadedAndModifiedDataMap.values();
		if (values.isEmpty()) {
			return map;
		}
		List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
		for(String value : values){
			// Empty values are skipped instead of parsed.
			if(StringUtils.isEmpty(value) ) continue;

			dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
		}

		// Ids are generated for every edit but only INSERT rows consume them, with index advancing
		// only there, so the used ids are the first n in the array.
		int size = dimUserEdits.size();
		//批量生成id
		long[] ids = DB.genLongIds("t_perm_usrgrprole", size);

		int index = 0;
		//权限分配的数据不存在需要插入的时候
		List<Object[]> insertParamList = new ArrayList<>(size);
		List<Object[]> updateParamList = new ArrayList<>(size);
		List<Object[]> deleteParamList = new ArrayList<>(size);

		// Source tag stored on every row written here; the permission log looks up its business
		// type with the same string.
		String fromtypedesc = "usergroup_assigncommrole";
		long currUserId = RequestContext.get().getCurrUserId();
		Date curTime = new Date();
		// Edits whose status is none of the three are not written but still widen the log sets.
		for(DimUserEdit dimUserEdit : dimUserEdits){
			DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
			Long dimId = dimUserEdit.getDimId();
			String roleId = dimUserEdit.getRoleId();
			Boolean includeSub = dimUserEdit.getIncludeSub();
			String dimType = dimUserEdit.getDimType();
			Date startTime = dimUserEdit.getStartTime();
			Date endTime = dimUserEdit.getEndTime();
			if(DimUserEdit.DataStatus.INSERT.equals(dataStatus)){
				// Order matches the insert columns: id, dimension id, group, role, include-sub,
				// type, start, end, source, creator, create time, modifier, modify time.
				insertParamList.add(new Object[]{ids[index++], dimId, Long.valueOf(usrGrpId),roleId,includeSub,dimType,startTime,endTime,fromtypedesc,currUserId,curTime,currUserId,curTime});
			}else if(DimUserEdit.DataStatus.UPDATE.equals(dataStatus)){
				// Parameters follow the update's SET columns, then the four WHERE columns.
				updateParamList.add(new Object[]{includeSub,startTime,endTime,fromtypedesc,currUserId,curTime,roleId,dimId,dimType,Long.valueOf(usrGrpId)});
			}else if(DimUserEdit.DataStatus.DELETE.equals(dataStatus)){
				// Parameters follow the delete's WHERE columns.
				deleteParamList.add(new Object[]{roleId, dimId,dimType,Long.valueOf(usrGrpId)});
			}
			dimTypeForlogSet.add(dimType);
			dimIdForlogSet.add(dimId);
			roleIdForlogSet.add(roleId);
		}
		map.put("insertParamList",insertParamList);
		map.put("updateParamList",updateParamList);
		map.put("deleteParamList",deleteParamList);

		return map;
	}


	/**
	 * Runs on the pool thread. Writes in this order: unloaded-row deletes, inserts, updates,
	 * loaded-row deletes, and finally the batch adds. Any failure marks the handle for rollback
	 * and is rethrown as a KDBizException with code "0" and the original message.
	 */
	private void save2DB(Map<String, Object> notLoadedButDelDataParamMap,
						 Map<String, Object> loadedAndModifiedDataParamMap) {

		// Every statement below, including those issued from saveBatchAddData, runs under this one
		// handle, so a failure anywhere undoes the whole save.
		try (TXHandle txHandle = TX.required()) {
			try {
				//删除未加载但已删除的数据
				List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get(
						"deleteParamList");
				if (!notLoadedButDelDataParamList.isEmpty()) {
					String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");
					DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
				}
				if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
					//需要删除的数据
					DB.execute(DBRoute.permission, (SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
				}
				//对权限分配的数据进行新增
				List<Object[]> insertParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get(
						"insertParamList");
				// Skipped when no edit had the INSERT status.
				if (!insertParamList.isEmpty()) {
					String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
					DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
				}

				//对权限分配的数据进行修改
				List<Object[]> updateParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get(
						"updateParamList");
				// Skipped when no edit had the UPDATE status.
				if (!updateParamList.isEmpty()) {
					String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
					DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
				}

				//对权限分配的数据进行删除
				List<Object[]> deleteParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get(
						"deleteParamList");
				// Skipped when no edit had the DELETE status.
				if (!deleteParamList.isEmpty()) {
					String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
					DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
				}

				// Batch adds run last, so their existence checks see the rows the statements above
				// have already written.
				saveBatchAddData();
			} catch (Exception e) {
				// Rollback is marked before rethrowing so that the handle's close undoes the
				// statements above.
				txHandle.markRollback();
				// 异常上抛
				log.warn("UsrGrpAssignRoleMultiTask.save2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * Re-reads the group id and batch-add JSON from the option on the pool thread, then routes
	 * each entry by key shape.
	 */
	private void saveBatchAddData() {

		String usrGrpId = getUsrGrpId();
		OperateOption option = this.getOption();
		String jsonMap = option.getVariableValue(PGCACHE_BATCHADDDATAMAP);
		if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
			return;
		}
		Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
		if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
			return;
		}

		for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {

			String key = entry.getKey();
			List<String> value = entry.getValue();
			// Entries with no other-side values insert nothing.
			if (null == value || value.isEmpty()) {
				continue;
			}
			//维度为右边时，角色为左边
			if (key.contains("role$")) {
				// Keys containing "role$" list role ids, and their values are dimensions; all
				// other keys list dimension ids, and their values are roles.
				saveRoleLeft(usrGrpId, key, value);
			} else {
				saveRoleRight(usrGrpId, key, value);
			}
		}
	}

	/**
	 * 保存 角色为右边时的数据
	 * @param usrGrpId 用户组id
	 * @param key dimType$dimId$dimId...
	 * @param value role$roleId
	 */
	private static void saveRoleRight(String usrGrpId, String key, List<String> value) {

		// Worked example: key "org$100$200" with value ["role$1001"] builds
		// {"org$100$1001","org$200$1001"}; strings already in the database are removed and the
		// rest are inserted.
		String[] dimSplit = key.split("\\$");
		if (dimSplit.length == 0) { return; }

		Set<String> queryDBDimTypeSet = new HashSet<>(8);
		Set<Long> queryDBDimIdSet = new HashSet<>(8);
		Set<String> queryDBRoleIdSet = new HashSet<>(8);
		Set<String> dimRoleStrSet = new HashSet<>(8);

		String dimType = dimSplit[0];
		queryDBDimTypeSet.add(dimType);

		for (int i = 1; i < dimSplit.length; i++) {
			// Flushes when the pending set passes one million strings; the check comes before the
			// next dimension is added, so a chunk can exceed the limit by one dimension's worth of
			// roles.
			if (dimRoleStrSet.size() > 1000000) {
				Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,
						queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
				Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
				handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
				dimRoleStrSet.clear();
				queryDBDimIdSet.clear();
				queryDBRoleIdSet.clear();
			}
			Long dimId = Long.valueOf(dimSplit[i]);
			queryDBDimIdSet.add(dimId);
			for (String v : value) {
				// Each value must be "role$roleId"; a value without "$" throws
				// ArrayIndexOutOfBoundsException.
				String roleId = v.split("\\$")[1];
				queryDBRoleIdSet.add(roleId);
				dimRoleStrSet.add(dimType + "$" + dimId + "$" + roleId);
			}
		}
		// Final flush for the rest; it relies on getDimUsrGrpStrSet returning strings in the same
		// "type$id$role" layout so that the difference removes existing rows.
		Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,
				queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
		// Sets.difference is a live view; it is only iterated inside handleInsertParamListAndSave.
		Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
		handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
	}

	/**
	 * 保存 角色为左边时的数据
	 * @param usrGrpId 用户组id
	 * @param key role$roleId$roleId...
	 * @param value dimType$dimId
	 */
	private static void saveRoleLeft(String usrGrpId, String key, List<String> value) {

		// Worked example: key "role$1001$1002" with value ["org$100"] builds
		// {"org$100$1001","org$100$1002"} and queries type "org", id 100 and both roles.
		String[] roleSplit = key.split("\\$");
		if (roleSplit.length == 0) { return; }

		Set<String> queryDBDimTypeSet = new HashSet<>(8);
		Set<Long> queryDBDimIdSet = new HashSet<>(8);
		Set<String> queryDBRoleIdSet = new HashSet<>(8);
		Set<String> dimRoleStrSet = new HashSet<>(8);

		for (int i = 1; i < roleSplit.length; i++) {
			// Same one-million chunking as saveRoleRight; after a flush the dimension types
			// collected so far stay in the query set.
			if (dimRoleStrSet.size() > 1000000) {
				Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,
						queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
				Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
				handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
				dimRoleStrSet.clear();
				queryDBDimIdSet.clear();
				queryDBRoleIdSet.clear();
			}
			String roleId = roleSplit[i];
			queryDBRoleIdSet.add(roleId);
			for (String v : value) {
				// Builds the same "type$id$role" layout as saveRoleRight, so both feed
				// handleInsertParamListAndSave the same way.
				dimRoleStrSet.add(v + "$" + roleId);
				String[] split = v.split("\\$");
				queryDBDimTypeSet.add(split[0]);
				queryDBDimIdSet.add(Long.valueOf(split[1]));
			}
		}
		Set<String> dbDimRoleStrSet = UserGroupService.getDimUsrGrpStrSet(queryDBRoleIdSet,
				queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(usrGrpId)), true);
		Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
		handleInsertParamListAndSave(usrGrpId, dbNotExistsDimUserSet);
	}


	/**
	 * 保存后的业务处理，在线程池中执行
	 * @param usrGrpId 用户组id
	 * @param diffPURMap 保存前后的差异数据
	 * @param params 权限日志参数
	 */
	private void busiAfterSave(String usrGrpId, Map<String, Object> diffPURMap, Map<String, Object> params)
			throws Exception {

		//参与权限计算的角色所对应的所有业务模型为申请对象
		List<Long> changedUsrGrpIdList = Lists.newArrayList(Long.valueOf(usrGrpId));
		// User ids whose licenses are extended; they come only from added rows.
		Set<Long> lisenceUserIdSet = new HashSet<>(1);
		List<UgRoleDim> delList = new LinkedList<>();
		List<UgRoleDim> addList = new LinkedList<>();
		Set<String> roleIds = new HashSet<>(8);
		// An empty or absent diff leaves both lists empty, so no licenses are added and no log is
		// written.
		if (!CollectionUtils.isEmpty(diffPURMap)) {
			delList = (List<UgRoleDim>) diffPURMap.get("del");
			addList = (List<UgRoleDim>) diffPURMap.get("add");
			//存在新增的时候
			if (null != addList && !addList.isEmpty()) {
				// Because the snapshots filter on this one group, these ids are this group's; its
				// users are looked up in one call.
				Set<Long> collect = addList.stream().map(UgRoleDim::getUsrGrpId).collect(Collectors.toSet());
				Map<Long, Set<Long>> grpIdUIdSetMap = UserGroupService.getGrpIdUIdSetMap(collect);
				for (UgRoleDim ugRoleDim : addList) {
					roleIds.add(ugRoleDim.getRoleId());
					//增加需要分配的用户组下的用户许可
					Long addUsrGrpId = ugRoleDim.getUsrGrpId();
					Set<Long> uIdSet = grpIdUIdSetMap.get(addUsrGrpId);
					// A group with no users adds no license holders, but its role still counts.
					if (null == uIdSet || uIdSet.isEmpty()) {
						continue;
					}
					lisenceUserIdSet.addAll(uIdSet);
				}
			}
			//存在删除时
			if (null != delList && !delList.isEmpty()) {
				// Roles from removed rows also take part in the show-form cancellation and the
				// app-entity lookup.
				for (UgRoleDim ugRoleDim : delList) {
					roleIds.add(ugRoleDim.getRoleId());
				}
			}
		}

		// The list is built with exactly one id, so this branch always runs.
		if (!CollectionUtils.isEmpty(changedUsrGrpIdList)) {
			Set<Long> changedUserIdList = UserGroupService.getUsersIdByUsrGrpIds(changedUsrGrpIdList);
			//取消关联业务模型下的showform
			List<Map<String,String>> appEntityAllList = new ArrayList<>(16);
			if (!CollectionUtils.isEmpty(roleIds)) {
				String langStr = RequestContext.get().getLang().name();
				Set<String> appEntityAllSet = new HashSet<>(16);
				// Both data-rule paths produce "appId|entityId" strings into the same set.
				if (PermCommonUtil.hasEnableOldDataRule()) {
					for (String roleId : roleIds) {
						List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
						for (LogOldDataRule oldDataRule : oldDataRuleList) {
							appEntityAllSet.add(oldDataRule.getAppId() +"|"+ oldDataRule.getEntityId());
						}
					}
				} else {
					for (String roleId : roleIds) {
						LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
						appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
					}
				}
				if (!CollectionUtils.isEmpty(appEntityAllSet)) {
					appEntityAllList = appEntityAllSet.stream().map(x -> {
						// Limit 2 keeps any further "|" inside the entity id; "app1|ent1" becomes
						// the single-entry map {app1=ent1}.
						String[] split = x.split("\\|", 2);
						Map<String, String> map = new HashMap<>(2);
						map.put(split[0],split[1]);
						return map;
					}).collect(Collectors.toList());
					// Cancels the collected show-forms for every user of the group.
					PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdList), appEntityAllList,false);
				}
			}
		}

		//获取角色关联的应用及业务对象
		Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);

		//需要增加用户组下的用户许可
		LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet),appEntityMap);

		//保存权限日志
		if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)
				&& (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
			// The language is added to the diff map before it is serialized and compressed into
			// the log content.
			diffPURMap.put("langStr", RequestContext.get().getLang().name());
			// The save button's key from ConstantsHelper is logged as the operation button.
			String opbtn = ConstantsHelper.getSave();
			//差异内容压缩后记录
			usrGrpAssignCommRoleMulti2PermLog("baritem_save", opbtn,
					StrUtil.compress(new ObjectMapper().writeValueAsString(diffPURMap)), params);
		}
		//所有涉及到用户的权限缓存清除
		PermissionServiceHelper.clearAllCache();
	}

	/**
	 * Returns the edited-row map; when the variable is empty it writes "{}" back to the option and
	 * returns an empty map, so callers never get null.
	 */
	private Map<String,String> getLoadedAndModifiedDataMap(){
		OperateOption option = this.getOption();
		String json = option.getVariableValue(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
		if (StringUtils.isEmpty(json)) {
			Map<String,String> map = new HashMap<>(8);
			option.setVariableValue(PGCACHE_LOADEDANDMODIFIEDDATAMAP,SerializationUtils.toJsonString(map));
			return map;
		}

		return (Map<String,String>)SerializationUtils.fromJsonString(json,Map.class);

	}


	/**
	 * 批量添加数据操作
	 * @param usrGrpId 用户组id
	 * @param dbNotExistsDimUserSet 数据库中不存在的 dimType$dimId$roleId
	 */
	private static void handleInsertParamListAndSave(String usrGrpId, Sets.SetView<String> dbNotExistsDimUserSet) {
		//待插入的数据部分
		int size = dbNotExistsDimUserSet.size();
		//批量生成id
		long[] ids = DB.genLongIds("t_perm_usrgrprole", size);

		// Parsed on every call; every row in the batch gets this end time.
		Date defalueEndTime = DateUtil.toDate(ENDTIMECONST,"yyyy-MM-dd HH:mm:ss");

		int index = 0;
		//权限分配的数据不存在需要插入的时候
		List<Object[]> insertParamList = new ArrayList<>(size);

		String fromtypedesc = "usergroup_assigncommrole";
		long currUserId = RequestContext.get().getCurrUserId();
		Date curTime = new Date();
		// Iterating the view evaluates the difference as it goes, so its source sets must not
		// change until this loop finishes.
		for (String dimUser : dbNotExistsDimUserSet) {
			String[] split = dimUser.split("\\$");
			long dimId = Long.parseLong(split[1]);
			String roleId = split[2];

			insertParamList.add(new Object[] {ids[index++], dimId, Long.valueOf(usrGrpId), roleId,
					split[0], defalueEndTime, fromtypedesc, currUserId, curTime, currUserId
					, curTime });
		}

		// The list is never null; it is empty when every combination already exists, and then no
		// statement runs.
		if (null == insertParamList || insertParamList.isEmpty()) {
			return;
		}
		String batchAddInsertSql = "insert into t_perm_usrgrprole(fid, fdimid, fusrgrpid, froleid, fdimtype,"
				+ "fendtime, ffromtypedesc, fcreatorid, fcreatetime, fmodifierid, fmodifytime)"
				+ " values (?,?,?,?,?,?,?,?,?,?,?)";
		// Runs inside the caller's transaction handle when reached from save2DB.
		DB.executeBatch(DBRoute.permission,batchAddInsertSql,insertParamList);

	}



	/**
	 * 记录用户组分配角色的权限日志
	 * @param op 操作
	 * @param opbtn 操作按钮
	 * @param diffContent 压缩后的差异内容
	 * @param params 权限日志参数
	 */
	private void usrGrpAssignCommRoleMulti2PermLog(String op, String opbtn, String diffContent,
			Map<String, Object> params) {
		// Read outside the try block so that the failure log can still name the group number.
		String opItemNumber = (String) params.get("usrGrpNumber");
		try {
			String opItemId = (String) params.get("usrGrpId");
			String opItemName = (String) params.get("usrGrpName");
			String appId = (String) params.get("appId");
			String formNum = (String) params.get("formNum");
			// A missing or unknown appId makes this call fail; the catch logs it and no log row is
			// written.
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<>(20);
			map.put("number", PermLogUtil.getPermLogFnumber());
			// When no business type is registered, both business fields are logged as empty
			// strings.
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_assigncommrole");
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.task.UsrGrpAssignRoleMultiTask"
					+ ".usrGrpAssignCommRoleMulti2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("diff_content", diffContent);
			// oper_id and oper_org_id must be present in params; an empty params map throws here,
			// and that is caught below.
			map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
			map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
			map.put("oper_time", TimeServiceHelper.now());
			map.put("client_type", params.get("client_type"));
			map.put("client_ip", params.get("client_ip"));
			map.put("client_name", params.get("client_name"));
			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);
			// Wraps the single log row in a PERM-type BDLogInfo and hands it to
			// BDLogHelper.addBDLog.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Logging failures are only warned about, so they never undo the save that has already
			// committed.
			log.warn("UsrGrpAssignRoleMultiTask.usrGrpAssignCommRoleMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}


}
