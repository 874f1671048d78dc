/*
 * Checks each user handover before it is saved. For every entity it asks
 * UserHandOverService.beforeSaveCheck whether the from user may hand over to the to user, within
 * an allowed range of from users. That range is computed once for all entities from the
 * fromUserCustomFilterList option variable and the entities' from-user ids, then shared by every
 * per-entity request. The whole check is skipped when ALREADY_CHECKBUSIPARAM is "1". A failed
 * check adds the response message as an error, and an exception adds its message and then aborts
 * validation.
 */
package kd.bos.permission.opplugin.validator.save.userdirect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.service.user.UserHandOverService;
import kd.bos.util.StringUtils;

public class UserHandOverSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(UserHandOverSaveValidator.class);

    /**
     * Returns the option's variables, or an empty map when there are none.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {

        Map<String, String> optionVariables = getOptionVariables();

        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // Only the exact value "1" skips the checks; a missing or any other value runs them.
        if(StringUtils.isNotEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)){
            return;
        }

        List<QFilter> fromUserCustomFilterList = new ArrayList<QFilter>(10);
        // A missing variable becomes an empty string, which produces an empty filter list below.
        String fromUserCustomFilterListStr = (null == optionVariables.get("fromUserCustomFilterList")) ? "" : optionVariables.get("fromUserCustomFilterList");
        // The variable holds a JSON array of strings, each one a serialized QFilter; the cast to
        // List<String> is why the method suppresses unchecked warnings.
        List<String> fromUserQList = (StringUtils.isEmpty(fromUserCustomFilterListStr)) ? new ArrayList<>(0) : (List<String>) SerializationUtils.fromJsonString(fromUserCustomFilterListStr,List.class);
        for(String fromUserQ : fromUserQList){
            // Empty strings are dropped so that fromSerializedString only receives real content.
            if(StringUtils.isNotEmpty(fromUserQ)){
                QFilter fromUserCustomFilter = QFilter.fromSerializedString(fromUserQ);
                fromUserCustomFilterList.add(fromUserCustomFilter);
            }
        }
        // Entities without bd_from_id contribute nothing, and repeated ids collapse into one.
        Set<Long> fromUserIdSet = Arrays.stream(dataEntities).filter(extendedData->null != extendedData.getValue("bd_from_id")).map(extendedData->(Long)extendedData.getValue("bd_from_id")).collect(Collectors.toSet());
        // Computed once before the loop and passed unchanged to every entity's request.
        Set<Long> fromUserIdF7Range = UserHandOverService.getFromUserIdF7Range(fromUserCustomFilterList,fromUserIdSet);

        UserHandOverService service = (UserHandOverService)PermServiceFactory.getService("UserHandOverService");
        UserHandOverBeforeSaveCheckReq req = null;
        for (ExtendedDataEntity extendedData : dataEntities) {

            try{

                Object bdFromIdObj = extendedData.getValue("bd_from_id");
                // A missing id becomes an empty string rather than "null".
                String bdFromId = (null == bdFromIdObj) ? "" : String.valueOf(bdFromIdObj);
                Object bdToIdObj = extendedData.getValue("bd_to_id");
                String bdToId = (null == bdToIdObj) ? "" : String.valueOf(bdToIdObj);

                req = new UserHandOverBeforeSaveCheckReq();
                // The request takes an array of from users; here each entity supplies exactly one.
                req.setFromUser(new String[]{bdFromId});
                req.setToUser(bdToId);
                req.setFromUserIdF7Range(fromUserIdF7Range);
                req.setHasCountFromUserF7Range(true);
                PermCheckResp permCheckResp = service.beforeSaveCheck(req);
                if(!permCheckResp.isPass()){
                    this.addErrorMessage(extendedData, permCheckResp.getResMsg());
                }
            }catch (Exception e){
                log.error("UserHandOverSaveValidator_validate_error.", e);
                // The entity is marked before the throw; the exception then ends the loop, so
                // later entities are not checked.
                this.addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), e.getMessage()));
            }

        }

    }
}
