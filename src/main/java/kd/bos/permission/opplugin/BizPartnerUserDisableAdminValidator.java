/*
 * Rejects deleting a partner's admin users when the same batch also deletes every other user of
 * that partner. Admins in the batch are grouped by partner ID. One query then looks for users of
 * those partners that are outside the batch. Any partner that still has such a user is dropped
 * from the map, and each admin left in the map gets an error. A batch with no admins of any
 * partner causes no query.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 伙伴用户删除校验：伙伴的管理员与该伙伴其余全部伙伴用户一起删除时，伙伴将没有管理员，不允许删除该管理员
 */
public class BizPartnerUserDisableAdminValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Primary keys of every entity in the batch, admins or not, so the query can exclude all
        // of them.
        List<Object> ids = new ArrayList<>(getDataEntities().length);
        // Partner ID to the admins of that partner in this batch; insertion order keeps errors
        // grouped by partner in first-seen order.
        Map<String, List<ExtendedDataEntity>> partnerAdminMap = new LinkedHashMap<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject partnerUser = dataEntity.getDataEntity();
            ids.add(partnerUser.getPkValue());
            String partnerId = partnerUser.getString("bizpartner_id");
            if (partnerId != null && partnerUser.getBoolean("isadmin")) {
                partnerAdminMap.computeIfAbsent(partnerId, v -> new ArrayList<>()).add(dataEntity);
            }
        }
        // With no admins in the batch, no partner can lose its admin, so the query is skipped.
        if (partnerAdminMap.isEmpty()) {
            return;
        }
        // 伙伴还有不在本次删除中的伙伴用户，可接任管理员
        QFilter filter = new QFilter("bizpartner", "in", partnerAdminMap.keySet());
        filter.and("id", "not in", ids);
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner.id as partnerid",
            filter.toArray())) {
            // One remaining user is enough to clear a partner; several rows for one partner simply
            // remove it again with no effect.
            partnerAdminMap.remove(row.getString("partnerid"));
        }
        for (List<ExtendedDataEntity> admins : partnerAdminMap.values()) {
            for (ExtendedDataEntity admin : admins) {
                DynamicObject partner = admin.getDataEntity().getDynamicObject("bizpartner");
                // Falls back to the raw partner ID when the partner reference is not loaded, so
                // the message still names something.
                String partnerName = partner == null ? admin.getDataEntity().getString("bizpartner_id")
                    : partner.getString("name");
                addErrorMessage(admin, ResManager.loadKDString("伙伴“%1$s”的管理员不能删除：删除后该伙伴将没有管理员。",
                    "BizPartnerUserDisableAdminValidator_0", "bos-permission-opplugin", partnerName));
            }
        }
    }
}
