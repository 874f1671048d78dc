/*
 * Builds a log number from "PL", the current date as yyyyMMdd in the default time zone, and a long
 * id from DB.genLongId for "t_bd_log".
 */
package kd.bos.permission.log.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

/**
 * 权限日志工具
 */
public class PermLogUtil {

    /**
     * 新的权限日志编号，每次调用都不同
     */
    public static String getPermLogFnumber() {
        return "PL" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + DB.genLongId("t_bd_log");
    }
}
