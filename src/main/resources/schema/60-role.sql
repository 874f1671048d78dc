-- Roles: business roles, their common roles and members, role publishing and ownership, what roles hold.
insert into t_perm_setting select 'perm_validate_time', '1' where not exists (select 1 from t_perm_setting where fkey = 'perm_validate_time');
insert into t_meta_entitydesign select 'perm_role', 'perm_role', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_role');
insert into t_meta_entitydesign select 'perm_busirole', 'perm_busirole', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_busirole');

-- Business roles, the common roles each bundles, and the user groups holding one (users: t_perm_userbizrole).
create table if not exists t_perm_busirole (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fenable varchar(1) default '1'
);

create table if not exists t_perm_bizrolecomrole (
  fid bigint primary key,
  fbizroleid bigint,
  froleid varchar(36)
);

-- A common role's public scope (the admin groups it is published to) and its owner (the admin group it belongs to).
create table if not exists t_perm_admingrouprole (
  fid bigint primary key,
  fadmingroupid bigint,
  froleid varchar(36)
);

create table if not exists t_perm_roleadmgrp (
  froleid varchar(36) primary key,
  fadmingroupid bigint
);
