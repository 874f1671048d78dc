-- Roles: business roles, their common roles and members, role publishing and ownership, what roles hold.
insert into t_perm_setting select 'perm_validate_time', '1' where not exists (select 1 from t_perm_setting where fkey = 'perm_validate_time');
insert into t_meta_entitydesign select 'perm_role', 'perm_role', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_role');
insert into t_meta_entitydesign select 'perm_busirole', 'perm_busirole', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_busirole');
insert into t_meta_entitydesign select 'perm_userrole', 'perm_userrole', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_userrole');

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

create table if not exists t_perm_usrgrpbusirole (
  fid bigint primary key,
  fusrgrpid bigint,
  fbizroleid bigint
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

-- What a common role holds besides data rules: function permissions and field-permission schemes.
create table if not exists t_perm_roleperm (
  fid bigint primary key,
  froleid varchar(36),
  fbizappid varchar(50),
  fentitytypeid varchar(100),
  fpermitemid varchar(50)
);

create table if not exists t_perm_rolefieldscheme (
  fid bigint primary key,
  froleid varchar(36),
  ffieldschemeid bigint
);

-- Permission control types: a dimension class (number) over a business object (entity number).
create table if not exists t_perm_ctrltype (
  fid varchar(36) primary key,
  fnumber varchar(100),
  fname varchar(200),
  fbizobjectid varchar(100),
  fsystreefilter varchar(1) default '0'
);
alter table t_perm_ctrltype add column if not exists fid varchar(36);
alter table t_perm_ctrltype add column if not exists fnumber varchar(100);
alter table t_perm_ctrltype add column if not exists fname varchar(200);
