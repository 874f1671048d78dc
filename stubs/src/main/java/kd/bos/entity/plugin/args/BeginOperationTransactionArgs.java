/* Stand-in for the host platform: the rows at the start of an operation's transaction. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
    private DynamicObject[] dataEntities;
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() { return dataEntities; }
    public void setDataEntities(DynamicObject[] dataEntities) { this.dataEntities = dataEntities; }
    public boolean isCancelOperation() { return cancelOperation; }
    public void setCancelOperation(boolean cancelOperation) { this.cancelOperation = cancelOperation; }
}
