/*
 * Helpers for partner-user types stored as comma-separated codes. toSet parses such a string into
 * a sorted set of trimmed codes with blanks dropped, and parseUserTypeToString joins a set back.
 * The two readers apply toSet either to the partner-user table or to a partner user's business
 * partner. Because TreeSet sorts, a round trip normalizes the string: " V, 1,,2" becomes {1, 2, V}
 * and then "1,2,V".
 */
package kd.bos.permission.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 伙伴用户工具：用户类型（逗号分隔的类型编码，如 "1,2,V"）的读取与拼接
 */
public class BizPartnerUserUtils {

    /**
     * 用户经伙伴用户已有的用户类型；没有类型的用户不在结果中
     */
    public static Map<Long, TreeSet<String>> getOtherBizPartnerUserType(List<Long> userIds) {
        Map<Long, TreeSet<String>> userTypeMap = new HashMap<>(userIds.size());
        // An empty list returns the empty map without running a query.
        if (userIds.isEmpty()) {
            return userTypeMap;
        }
        QFilter[] filters = {new QFilter("user", "in", userIds)};
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "user,usertype", filters)) {
            TreeSet<String> types = toSet(row.getString("usertype"));
            if (!types.isEmpty()) {
                // A user with several partner-user rows gets the union of the types on all of
                // them.
                userTypeMap.computeIfAbsent(row.getLong("user"), v -> new TreeSet<>()).addAll(types);
            }
        }
        return userTypeMap;
    }

    /**
     * 伙伴用户自身的用户类型：取其商务伙伴的用户类型；没有商务伙伴时为 null
     */
    public static TreeSet<String> getUserTypeSet(DynamicObject partnerUser) {
        DynamicObject bizPartner = partnerUser.getDynamicObject("bizpartner");
        return bizPartner == null ? null : toSet(bizPartner.getString("usertype"));
    }

    /**
     * 用户类型拼接为逗号分隔的字符串；null 为空串
     */
    public static String parseUserTypeToString(TreeSet<String> userTypes) {
        return userTypes == null ? "" : String.join(",", userTypes);
    }

    /**
     * 人员是否管理员（超级管理员或管理员分组的管理员）；null 为否
     */
    public static boolean isAdmin(DynamicObject user) {
        // Casts the primary key to Long, so the user object's key must be a Long value.
        return user != null && PermissionServiceHelper.isAdminUser((Long) user.getPkValue());
    }

    static TreeSet<String> toSet(String userType) {
        TreeSet<String> types = new TreeSet<>();
        if (StringUtils.isNotBlank(userType)) {
            for (String type : userType.split(",")) {
                if (StringUtils.isNotBlank(type)) {
                    // Trimming after the blank check makes " 1 " and "1" the same entry.
                    types.add(type.trim());
                }
            }
        }
        return types;
    }
}
