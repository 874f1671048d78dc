package kd.bos.permission.cache.helper;

public class PermRoleHelper {
}
