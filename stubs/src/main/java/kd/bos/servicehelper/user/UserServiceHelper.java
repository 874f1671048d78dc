/*
 * Stand-in for the host platform: the user service. addOrUpdate creates or updates the bos_user row
 * of each parameter through the ORM stand-in (an id updates that user, no id creates one; the
 * map's "usertype" gives the user types) and fills the parameter's id,
 * success and message. A number or phone that another user already has is a business failure:
 * success false with a message, nothing written.
 */
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserServiceHelper {

    private static final String[] FIELDS = {"number", "name", "username", "phone", "email"};

    public static void addOrUpdate(List<UserParam> params) {
        for (UserParam param : params) {
            Map<String, Object> data = param.getDataMap();
            DynamicObject user = param.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(param.getId(), "bos_user");
            if (param.getId() != 0L && user == null) {
                fail(param, "1: 人员 " + param.getId() + " 不存在。");
                continue;
            }
            String taken = taken(data, param.getId());
            if (taken != null) {
                fail(param, "2: " + taken + " 已被其他人员使用。");
                continue;
            }
            if (user == null) {
                user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            }
            for (String field : FIELDS) {
                if (data.containsKey(field)) {
                    user.set(field, data.get(field));
                }
            }
            Object types = data.get("usertype");
            if (types != null) {
                user.set("usertypes", types);
            }
            SaveServiceHelper.save(new DynamicObject[] {user});
            param.setId((Long) user.getPkValue());
            param.setSuccess(true);
        }
    }

    private static String taken(Map<String, Object> data, long selfId) {
        for (String field : new String[] {"number", "phone"}) {
            Object value = data.get(field);
            if (value != null && !value.toString().isEmpty() && BusinessDataServiceHelper.load("bos_user", "id",
                    new QFilter[] {new QFilter(field, "=", value), new QFilter("id", "!=", selfId)}).length > 0) {
                return value.toString();
            }
        }
        return null;
    }

    private static void fail(UserParam param, String msg) {
        param.setSuccess(false);
        param.setMsg(msg);
    }
}
