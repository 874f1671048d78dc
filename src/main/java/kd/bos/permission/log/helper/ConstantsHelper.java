package kd.bos.permission.log.helper;

public class ConstantsHelper {
}
