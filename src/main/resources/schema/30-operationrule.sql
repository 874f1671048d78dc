-- Operation rules: rules, their bindings to an entity type and app (rule objects), and each rule
-- object's directors, except roles, except users and except user groups.
create table if not exists t_perm_operationrule (
  fid varchar(36) primary key,
  fnumber varchar(100),
  fname varchar(200)
);

create table if not exists t_perm_operationruleobj (
  fid varchar(36) primary key,
  foperationruleid varchar(36),
  fentitytypeid varchar(100),
  fbizappid varchar(50),
  fobjenabled varchar(1) default '1'
);

create table if not exists t_perm_director (
  fid varchar(36) primary key,
  foperationruleobjid varchar(36),
  fdirectorid varchar(36),
  forgid bigint
);

create table if not exists t_perm_exceptrole (
  fid varchar(36) primary key,
  foperationruleobjid varchar(36),
  froleid varchar(36)
);

create table if not exists t_perm_exceptuser (
  fid varchar(36) primary key,
  foperationruleobjid varchar(36),
  fuserid bigint
);

create table if not exists t_perm_exceptusrgrp (
  fid varchar(36) primary key,
  foperationruleobjid varchar(36),
  fusergroupid bigint
);

-- The operation log (PermCommonUtil.addLog): one row per logged operation.
create table if not exists t_perm_operationlog (
  fid bigint primary key,
  fopname varchar(100),
  fopkey varchar(100),
  fentitynum varchar(100),
  fobjkey varchar(100),
  fopdesc varchar(1000),
  fappid varchar(50),
  fuserid bigint,
  fclientip varchar(50),
  fcreatetime timestamp
);

-- Owner app of the operation-rule forms.
insert into t_meta_entitydesign select 'perm_operationruleassign', 'perm_operationruleassign', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_operationruleassign');
insert into t_meta_entitydesign select 'perm_director_edit', 'perm_director_edit', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_director_edit');
insert into t_meta_entitydesign select 'perm_exceptrole_edit', 'perm_exceptrole_edit', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_exceptrole_edit');
insert into t_meta_entitydesign select 'perm_exceptuser_edit', 'perm_exceptuser_edit', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_exceptuser_edit');
