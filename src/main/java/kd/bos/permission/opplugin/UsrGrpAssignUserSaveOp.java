/*
 * After the assignment transaction, applies user additions to and removals from user groups, both
 * sent as JSON option variables, and records the change through a permission log request. The two
 * maps are parsed, and if either holds entries they go to UserGroupService in one call, as a
 * cancel request and an increment request tagged as manual additions. getPermLogReq fills the log
 * request from option variables and the request context. When permission logging is disabled, it
 * only flags logging as off.
 */
package kd.bos.permission.opplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UsrGrpAssignUserSaveOp extends AbstractOperationServicePlugIn{

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		OperateOption opt = getOption();
		
		String strCancelGAndUMap = opt.getVariableValue("cancelGAndUMap");
		// A missing or empty option becomes an empty JSON object, which parses to an empty map
		// instead of failing.
		strCancelGAndUMap = StringUtils.isEmpty(strCancelGAndUMap) ? "{}" : strCancelGAndUMap;
		String strIncreGAndUMap = opt.getVariableValue("increGAndUMap");
		strIncreGAndUMap = StringUtils.isEmpty(strIncreGAndUMap) ? "{}" : strIncreGAndUMap;
		
		Map<Long, Set<Long>> cancelGAndUMap;
		Map<Long, Set<Long>> increGAndUMap;
		
		try {
			// Each JSON object maps a group id to a set of user ids, and Jackson turns the string
			// keys into Long, so {"100":[1,2]} means users 1 and 2 in group 100. Malformed JSON is
			// rethrown as a business exception with code -1 and the parser message.
			cancelGAndUMap = new ObjectMapper().readValue(strCancelGAndUMap, new TypeReference<Map<Long, Set<Long>>>() {});
			increGAndUMap = new ObjectMapper().readValue(strIncreGAndUMap, new TypeReference<Map<Long, Set<Long>>>() {});
		} catch (Exception exp) {
			throw new KDBizException(exp, new ErrorCode("-1", exp.getMessage()));
		}
		
		String usrGrpId = opt.getVariableValue("usrgrpid");
		String usrGrpNumber = opt.getVariableValue("usrgrpnumber");
		String usrGrpName = opt.getVariableValue("usrgrpname");
		String formIdentity = opt.getVariableValue("formIdentity");
		String busiType = opt.getVariableValue("formIdentity");
		
		// Nothing is sent or logged when both maps are empty.
		if (!CollectionUtils.isEmpty(cancelGAndUMap) || !CollectionUtils.isEmpty(increGAndUMap)) {
			
			GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
			String reason = "UsrGrpAssignUserPlugin.save, " + grpUsrFromTypeEnum.getDesc();
			
			PermLogReq permLogReq = getPermLogReq(usrGrpId, usrGrpNumber, usrGrpName, formIdentity, busiType);
			
			List<UserGroupAssignUserReq> reqList = new ArrayList<>(2);

			// Both requests are always passed, even when one map is empty, and the cancel request
			// comes first.
			reqList.add(new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL, grpUsrFromTypeEnum, reason)); 
			reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT, grpUsrFromTypeEnum, reason));
			
			UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
		}
	}
	
	private PermLogReq getPermLogReq(String usrGrpId, String usrGrpNumber, String usrGrpName,String formIdentity, String busiType) {
		PermLogReq permLogReq = new PermLogReq();
		boolean enablePermLog = PermCommonUtil.isEnablePermLog();
		// With permission logging off, the request carries only the off flag and no other fields.
		if (!enablePermLog) {
			permLogReq.setSignPermLog(Boolean.FALSE);
			return permLogReq;
		}
		permLogReq.setSignPermLog(Boolean.TRUE);

		PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busiType);
		// An unknown business type leaves both fields as empty strings instead of null.
		permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
		permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
		//填写应用id
		String appIdFromView = this.getOption().getVariableValue("appIdFromView");
		String appId = AppHelper.getCurAppId(formIdentity, appIdFromView);
		permLogReq.setAppId(appId);
		//具体业务形态（在哪个界面做出的动作）
		permLogReq.setFormIdentity(formIdentity);
		//动作标识
		permLogReq.setOp("btnok");
		//动作描述信息
		permLogReq.setOpbtn(ConstantsHelper.getSureDesc());
		// The op code and interface method name the form plugin's save action, not this class.
		permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save");
		//对象id
		permLogReq.setOpItemId(usrGrpId);
		//对象number
		permLogReq.setOpItemNumber(usrGrpNumber);
		//对象名称
		permLogReq.setOpItemName(usrGrpName);
		//操作时间
		permLogReq.setOperTime(TimeServiceHelper.now());
		//当前用户使用的终端类型
		permLogReq.setClientType(RequestContext.get().getClient());
		//用户登录IP
		permLogReq.setClientIp(RequestContext.get().getLoginIP());
		return permLogReq;
	}
}
