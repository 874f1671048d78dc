/*
 * Blocks deleting a person handover when the receiving user has since handed over to someone else.
 * validate collects the entities by bill primary key and calls doCheck. doCheck loads the handover
 * record per bill, gathers each bill's receiver, and then loads every handover whose source user
 * is one of those receivers. A bill fails when any such handover was created strictly after its
 * own, and each bill also gets a readable bill number built from the two user names.
 */
package kd.bos.permission.opplugin.validator.del.userdirect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.user.handover.GetUserHandOverReq;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.permission.service.user.UserHandOverService;

/**
 * <p>
 * 人员交接删除校验器
 * </p>
 */

@SuppressWarnings({"unused"})
public class UserHandOverDelValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(UserHandOverDelValidator.class);

    @Override
    public void validate() {
        final Map<Long, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (null == dataEntity) {
                continue;
            }
            Object billPkIdObj = dataEntity.getBillPkId();
            if (null == billPkIdObj) {
                continue;
            }
            Long billPkId = (Long)billPkIdObj;
            if (StringUtils.isEmpty(billPkId)) {
                continue;
            }
            extDataEntityMap.put(billPkId, dataEntity);
        }
        try {
            doCheck(extDataEntityMap);
        } catch (Exception e) {
            log.error("UserHandOverDelValidator_validate_error.", e);
            throw new KDBizException("UserHandOverDelValidator_validate_error.");
        }
    }

    private void doCheck(Map<Long, ExtendedDataEntity> extDataEntityMap) {
        // 准备数据
        Set<Long> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        // With no usable bill keys, no queries run and no errors are added.
        if (null == billPkIdSet || billPkIdSet.isEmpty()) {
            return;
        }
        // 接收人集合
        Set<Long> toUserIdSet = new HashSet<>(8);
        // 根据删除的单据，查询人员交接记录
        Map<Long, Set<UserHandOver>> fidMap = UserHandOverService.getUserHandOverMap(
            PermBuilder.of(GetUserHandOverReq::new)
                .with(GetUserHandOverReq::setMainIdSet,
                    billPkIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                .build(),
            "fid");
        for (Map.Entry<Long, Set<UserHandOver>> one : fidMap.entrySet()) {
            Set<UserHandOver> userHandOverSet = one.getValue();
            if (null == userHandOverSet || userHandOverSet.isEmpty()) {
                continue;
            }
            // Receiver ids come from one record per bill and drive the second query, which groups
            // handovers by their source user ("from").
            toUserIdSet.add(userHandOverSet.stream().findFirst().get().getToUserId());
        }
        // 按照来源交接人，进行分组
        Map<Long, Set<UserHandOver>> fromUserHandOverMap = UserHandOverService.getUserHandOverMap(
            PermBuilder.of(GetUserHandOverReq::new).with(GetUserHandOverReq::setFromUserIdSet, toUserIdSet).build(),
            "from");
        // 循环处理校验
        Set<UserHandOver> uhoSet;
        for (Map.Entry<Long, ExtendedDataEntity> extDataEntity : extDataEntityMap.entrySet()) {
            Long billPkId = extDataEntity.getKey();
            ExtendedDataEntity extendedDataEntity = extDataEntity.getValue();
            Set<UserHandOver> userHandOverSet = fidMap.get(billPkId);
            if (null == userHandOverSet || userHandOverSet.isEmpty()) {
                continue;
            }
            // 取该单据的第一条人员交接记录
            UserHandOver userHandOver = userHandOverSet.stream().findFirst().get();
            // 设置bill no
            extendedDataEntity.setBillNo(ResManager.getKDString("UserHandOverDelValidator_1", "bos-permission-opplugin",
                userHandOver.getFromUserName(), userHandOver.getToUserName()));
            // 接收人之后又交接给他人时，不允许删除
            Long bdToId = userHandOver.getToUserId();
            // A receiver with no outgoing handovers gets an empty set, so the bill passes.
            uhoSet = null == fromUserHandOverMap.get(bdToId) ? new HashSet<>(0) : fromUserHandOverMap.get(bdToId);
            if (!uhoSet.isEmpty()) {
                for (UserHandOver uho : uhoSet) {
                    // Example: bill 1 hands from A to B at 10:00, and a handover from B to C
                    // happened at 11:00. Because 11:00 is after 10:00, bill 1 gets an error naming
                    // B. A handover at exactly the same time is not after and does not block. Each
                    // later handover adds its own message.
                    if (null != uho && uho.getCreateTime().after(userHandOver.getCreateTime())) {
                        addErrorMessage(extendedDataEntity, ResManager
                            .getKDString("UserHandOverDelValidator_0",
                                "bos-permission-opplugin", uho.getFromUserName()));
                    }
                }
            }
        }
    }
}
