/* Stand-in for the host platform: a validator that an operation runs over its rows before the transaction. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final List<ErrorRow> errors = new ArrayList<>();

    /** One error with the row it belongs to. */
    public static final class ErrorRow {
        public final ExtendedDataEntity row;
        public final OperateErrorInfo info;

        ErrorRow(ExtendedDataEntity row, OperateErrorInfo info) {
            this.row = row;
            this.info = info;
        }
    }

    public abstract void validate();

    /** Called by the operation before validate(). */
    public void initialize(ExtendedDataEntity[] rows, OperateOption option) {
        this.dataEntities = rows;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity row, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, row == null ? null : row.getBillPkId());
        info.setMessage(message);
        errors.add(new ErrorRow(row, info));
    }

    public List<ErrorRow> getErrors() {
        return errors;
    }
}
