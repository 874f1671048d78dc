/* Stand-in for the host platform: a localized text of an enum constant. */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String defaultText;
    private final String resId;
    private final String systemType;

    public MultiLangEnumBridge(String defaultText, String resId, String systemType) {
        this.defaultText = defaultText;
        this.resId = resId;
        this.systemType = systemType;
    }

    public String getDescription() {
        return ResManager.loadKDString(defaultText, resId, systemType);
    }
}
