-- Additional users of an admin group: users outside the group's organisations that its admins
-- may still manage (PermissionServiceHelper.getAdminExtraUser).
create table if not exists t_perm_admingroupadduser (
  fid bigint primary key,
  fusergroupid bigint,
  fuserid bigint
);
