/*
 * Checks each field permission scheme before it is saved, according to its fieldfrom value. A
 * field-type source needs both a control field type and a control mode. A field source needs a
 * non-empty fieldperm_entry collection. The checks run only when the option variable
 * NEED_EXECUTE_PERM_VALIDATOR equals "1"; otherwise every entity passes. Errors are attached per
 * entity so the loop keeps going, while any unexpected exception aborts the whole validation.
 */
package kd.bos.permission.opplugin.validator.save.field;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.enums.EnumsFpsFieldFrom;
import kd.bos.util.StringUtils;

public class FieldPermSchemeSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(FieldPermSchemeSaveValidator.class);

    /**
     * Returns the option's variables, or an empty map when there are none, so lookups need no null
     * check.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        try {

            Map<String, String> variables = this.getOptionVariables();
            String need_execute_perm_validator = variables.get("NEED_EXECUTE_PERM_VALIDATOR");
            // A missing flag, or any value other than the exact string "1", skips all checks.
            if(!Objects.equals("1",need_execute_perm_validator)){
                return;
            }
            if (null == dataEntities || 0 == dataEntities.length) {
                return;
            }

            for (ExtendedDataEntity extendedData : dataEntities) {

                Object fieldfromObj = extendedData.getValue("fieldfrom");
                if (null == fieldfromObj) {
                    this.addErrorMessage(extendedData, ConstantsHelper.fieldFromNotNull());
                    // Without a source neither branch can apply, so the entity gets this one error
                    // and is skipped.
                    continue;
                }

                // The cast assumes the stored value is a String; any other type throws, and the
                // catch below turns that into a business exception.
                String fieldfrom = (String) fieldfromObj;

                if (Objects.equals(EnumsFpsFieldFrom.FIELD_TYPE.getType(), fieldfrom)) {
                    Object controlfieldtypeObj = extendedData.getValue("controlfieldtype");
                    if (null == controlfieldtypeObj || StringUtils.isEmpty((String) controlfieldtypeObj)) {
                        this.addErrorMessage(extendedData, ConstantsHelper.mustControlFieldType());
                        // Because of continue, each entity reports at most one of the two
                        // field-type errors.
                        continue;
                    }
                    Object controlmodeObj = extendedData.getValue("controlmode");
                    if (null == controlmodeObj || StringUtils.isEmpty((String) controlmodeObj)) {
                        this.addErrorMessage(extendedData, ConstantsHelper.mustControlMode());
                        continue;
                    }
                }

                // An entity whose fieldfrom matches neither enum type passes without further
                // checks.
                if (Objects.equals(EnumsFpsFieldFrom.FIELD.getType(), fieldfrom)) {
                    Object fieldpermEntryObj = extendedData.getValue("fieldperm_entry");
                    if (null == fieldpermEntryObj || ((DynamicObjectCollection) fieldpermEntryObj).isEmpty()) {
                        this.addErrorMessage(extendedData, ConstantsHelper.mustFieldPermEntry());
                    }
                }

            }
        } catch (Exception e) {
            log.error("FieldPermSchemeSaveValidator_validate_error.", e);
            // The cause is only logged; the caller sees a fixed message, and no entity keeps an
            // error message.
            throw new KDBizException("FieldPermSchemeSaveValidator_validate_error.");
        }

    }

}
