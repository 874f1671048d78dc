/*
 * Saves business-partner users by creating or updating the underlying bos_user for each row within
 * the operation transaction. It first gathers the user types the linked users hold through other
 * partner-user rows, then runs saveUser for each row. saveUser merges those types, finds or
 * creates the user, settles its number, re-enables it if it was disabled and adds it to a license
 * group. Rows that fail get an error entry and are removed from the transaction's data entities,
 * so only rows that succeeded go on. The validators check the input first; the org-scope check can
 * be turned off with an operate option.
 */
package kd.bos.permission.opplugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @description 伙伴用户保存
 * 
 */
public class BizPartnerUserSavePlugin extends AbstractBizPartnerOperationPlugIn {

    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(BizPartnerUserSavePlugin.class);

    private static final String USER = "user";
    private static final String PROP_PHONE = "phone";
    private static final String PROP_NAME = "username";
    private static final String PROP_USER_FULL_NAME = "userfullname";
    /**
     * 邮箱
     */
    private static final String PROP_EMAIL = "email";
    /**
     * Strips a leading numeric code, the colon and the whitespace after it from the service's
     * message. Example: "12: phone exists" becomes "phone exists".
     */
    private static final String ERROR_MSG_REGEX = "^[0-9]*:\\s";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizPartnerUserSaveValidator());
        OperateOption operateOption = this.operateOption;
        // Only the exact string "true" skips the org-scope validator; any other value, or a
        // missing one, keeps it.
        String isSkipAdminScopePermission = operateOption.getVariableValue("skipadminscopepermission", "false");
        if (!"true".equals(isSkipAdminScopePermission)) {
            e.getValidators().add(new BizPartnerUserSaveOrgValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);
        // 调用平台同步操作
        List<DynamicObject> successObjs = new ArrayList<>();
        // 获取其他用户类型
        DynamicObject[] dataEntities = evt.getDataEntities();
        // The map is built once for the whole batch, before any row is saved, and is keyed by
        // linked user id.
        Map<Long, TreeSet<String>> userTypeMap = getOtherBizPartnerUserType(dataEntities);
        for (DynamicObject object : evt.getDataEntities()) {
            try {
                UserParam userparam = saveUser(object, userTypeMap);
                if (!userparam.isSuccess()) {
                    String errorMsg = getErrorMessage(userparam);
                    // This is thrown inside the try so that the KDBizException branch below
                    // reports the cleaned message against this row.
                    throw new KDBizException(errorMsg);
                }

                // 不管是新增还是修改都修改伙伴用户保存人员的值
                DynamicObject userObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
                userObj.set("id", userparam.getId());
                object.set(USER, userObj);
                object.set("status", "C");
                successObjs.add(object);
            } catch (UnsupportedEncodingException e) {
                LOG.error(ResManager.loadKDString("保存人员时，姓名转换拼音出现异常。", "BizPartnerUserSavePlugin_0",
                    "bos-permission-opplugin"), e);
                addOperationResult(ResManager.loadKDString("保存人员时，姓名转换拼音出现异常。", "BizPartnerUserSavePlugin_0",
                    "bos-permission-opplugin"), object);
            } catch (KDBizException e) {
                // 业务异常直接返回错误信息
                addOperationResult(e.getMessage(), object);
            } catch (Exception e) {
                LOG.error(ResManager.loadKDString("同步人员数据发生异常", "BizPartnerUserSavePlugin_2",
                    "bos-permission-opplugin"), e);
                addOperationResult(ResManager.loadKDString("人员保存异常， 请联系管理员。", "BizPartnerUserSavePlugin_1",
                    "bos-permission-opplugin"), object);
            }
        }
        // Only successful rows remain, so failed rows are left out of the rest of the save.
        evt.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    private Map<Long, TreeSet<String>> getOtherBizPartnerUserType(DynamicObject[] dataEntities) {
        List<Long> userIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject partnerUserObj : dataEntities) {
            DynamicObject userObj = partnerUserObj.getDynamicObject(USER);
            // Rows with no linked user have no other types to merge; they are looked up by phone
            // or email in saveUser instead.
            if (userObj != null) {
                userIds.add(userObj.getLong("id"));
            }
        }
        return BizPartnerUserUtils.getOtherBizPartnerUserType(userIds);
    }

    private void addOperationResult(String message, DynamicObject user) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, user.getPkValue());
        operateErrorInfo.setMessage(message);
        operationResult.addErrorInfo(operateErrorInfo);
    }

    private String getErrorMessage(UserParam userparam) {
        String errorMsg = userparam.getMsg();
        if (StringUtils.isEmpty(errorMsg)) {
            return "";
        }
        // replaceFirst strips only a prefix that sits at the start of the message. A message
        // without one comes back unchanged.
        return errorMsg.replaceFirst(ERROR_MSG_REGEX, "");
    }

    /**
     * 保存用户
     * 
     * @param partnerUser
     *            用户信息
     */
    private UserParam saveUser(DynamicObject partnerUser, Map<Long, TreeSet<String>> userTypeMap)
        throws UnsupportedEncodingException {
        List<UserParam> users = new ArrayList<>(1);
        UserParam addUser = new UserParam();
        DynamicObject user = partnerUser.getDynamicObject(USER);
        String phone = partnerUser.getString(PROP_PHONE);
        String email = partnerUser.getString(PROP_EMAIL);
        // The pinyin fields are sent as empty strings, and "sources" marks where the user record
        // came from.
        Map<String, Object> dataMap = new HashMap<>(6);
        dataMap.put("name", partnerUser.getString(PROP_NAME));
        dataMap.put("username", partnerUser.getString(PROP_USER_FULL_NAME));
        dataMap.put("phone", phone);
        dataMap.put("email", email);
        dataMap.put("fullpinyin", "");
        dataMap.put("simplepinyin", "");
        // 用户来源
        dataMap.put("sources", "BizPartnerUserSavePlugin");
        TreeSet<String> userTypeSet = BizPartnerUserUtils.getUserTypeSet(partnerUser);
        // 设置usertype方便其他操作获取到
        partnerUser.set("usertype", BizPartnerUserUtils.parseUserTypeToString(userTypeSet));
        if (user != null) {
            TreeSet<String> otherUserTypes = userTypeMap.get(Long.parseLong(user.getPkValue().toString()));
            if (userTypeSet != null && otherUserTypes != null) {
                userTypeSet.addAll(otherUserTypes);
            }
        }
        // 设置用户类型 接口支持传入单个用户类型
        dataMap.put("usertype", BizPartnerUserUtils.parseUserTypeToString(userTypeSet));
        dataMap.put("usertypes", null);
        addUser.setDataMap(dataMap);
        users.add(addUser);
        // Without a linked user, phone takes priority over email. Only enabled users are matched,
        // and a match that is an admin is discarded, so the row is saved without an existing id. A
        // failed lookup is logged and treated as no match.
        if (user == null) {
            QFilter userFilter = null;
            if (StringUtils.isNotBlank(phone)) {
                userFilter = new QFilter(PROP_PHONE, "=", phone);
            } else if (StringUtils.isNotBlank(email)) {
                userFilter = new QFilter(PROP_EMAIL, "=", email);
            }
            try {
                if (userFilter != null) {
                    QFilter enableQfliter = new QFilter("enable", "=", Boolean.TRUE);
                    userFilter.and(enableQfliter);
                    user = BusinessDataServiceHelper.loadSingle("bos_user", "id,number,usertypes,enable",
                        userFilter.toArray());
                    user = BizPartnerUserUtils.isAdmin(user) ? null : user;
                }
            } catch (Exception e) {
                LOG.error(ResManager.loadKDString("根据手机号或者邮箱查询人员信息失败。", "BizPartnerUserSavePlugin_4",
                    "bos-permission-opplugin"), e);
            }
        }
        String userNumber = null;
        if (user != null) {
            Long userId = (Long)user.getPkValue();
            addUser.setId(userId);
            userNumber = user.getString("number");
        }
        String number = partnerUser.getString("number");
        // The number is chosen in this order: the partner user's own number, then the existing
        // user's number, then a newly generated id. Example: a blank partner number and an
        // existing user number "U01" give "U01".
        if (StringUtils.isNotBlank(number)) {
            // 如果非空直接赋值
            userNumber = number;
        } else if (StringUtils.isBlank(userNumber)) {
            // 如果是null 则生成
            userNumber = Long.toString(DB.genLongId("bos_user"));
        }
        dataMap.put("number", userNumber);
        // The chosen number is written back so the partner user and the bos_user share it.
        partnerUser.set("number", userNumber);
        // 新增或更新人员信息
        UserServiceHelper.addOrUpdate(users);
        // 人员已禁用时重新启用
        if (user != null && !user.getBoolean("enable")) {
            Long userId = Long.parseLong(user.getPkValue().toString());
            enableUser(Collections.singletonList(userId), null);
        }
        updateLicense(users);
        // This is the same UserParam passed to addOrUpdate. Its success flag, message and id are
        // what beginOperationTransaction reads.
        return users.get(0);
    }

    private void updateLicense(List<UserParam> users) {
        long userId = users.get(0).getId();
        // An id of 0 is treated as no user id, so no license group is added.
        if (userId == 0L) {
            return;
        }
        try {
            LicenseServiceHelper.addUser2LicGroupDif(userId);
        } catch (Exception e) {
            LOG.error("BizPartnerUserSavePlugin.saveUser : " + userId, e);
        }
    }

    @Override
    public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
        // 删除用户时候使用
        return null;
    }

    @Override
    public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
        Map<String, List<DynamicObject>> selectPartnerUserMap) {
        // 删除用户时候使用
        return Collections.emptyList();
    }
}
