package kd.bos.permission.service;

public class UserGroupService {
}
