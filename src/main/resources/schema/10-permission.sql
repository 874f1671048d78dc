-- The permission module's tables.
create table if not exists t_perm_userbizrole (
  fid bigint primary key,
  fuserid bigint,
  fbizroleid bigint
);

create table if not exists t_perm_userdispermdetail (
  fid bigint primary key,
  fuserid bigint,
  fappid varchar(50),
  fentitytypeid varchar(100),
  fpermitemid varchar(50)
);

-- Settings of the module, with their defaults (a run changes one with an UPDATE).
create table if not exists t_perm_setting (
  fkey varchar(100) primary key,
  fvalue varchar(200)
);
insert into t_perm_setting select 'perm_log_enable', '0' where not exists (select 1 from t_perm_setting where fkey = 'perm_log_enable');
insert into t_perm_setting select 'authority_change_notice', '0' where not exists (select 1 from t_perm_setting where fkey = 'authority_change_notice');
insert into t_perm_setting select 'role_datarule_new_model', '1' where not exists (select 1 from t_perm_setting where fkey = 'role_datarule_new_model');

-- The module's app and the owner app of its forms.
insert into t_meta_bizapp select 'secm', 'secm', '系统安全', 'sys' where not exists (select 1 from t_meta_bizapp where fid = 'secm');
insert into t_meta_entitydesign select 'perm_datarule', 'perm_datarule', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_datarule');

-- Data rules.
create table if not exists t_perm_datarule (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fentitynum varchar(100),
  fenable varchar(1) default '1'
);

-- Roles and the users holding them (fdimtype + forgid: the dimension the role is granted in).
create table if not exists t_perm_role (
  fid varchar(36) primary key,
  fnumber varchar(100),
  fname varchar(200),
  fenable varchar(1) default '1',
  fissystem varchar(1) default '0'
);

create table if not exists t_perm_userrole (
  fid varchar(36) primary key,
  forgid bigint,
  fuserid bigint,
  froleid varchar(36),
  fisincludesuborg varchar(1) default '0',
  fsource varchar(1),
  fdimtype varchar(100),
  fstarttime timestamp,
  fendtime timestamp,
  ffromtypedesc varchar(200),
  fcreaterfield bigint,
  fcreatedatefield timestamp,
  fmodifierfield bigint,
  fmodifydatefield timestamp
);

-- Roles holding data rules: the new model (a rule, or a rule on a property, per role).
create table if not exists t_perm_roledatarule (
  fid bigint primary key,
  froleid varchar(36),
  fdataruleid bigint
);

create table if not exists t_perm_roledatarule_prop (
  fid bigint primary key,
  froleid varchar(36),
  fdataruleid bigint
);

-- The old model: a role holds rule sets, a rule set's entries point at rule entries or rule properties.
create table if not exists t_perm_roledatarules (
  fid bigint primary key,
  froleid varchar(36),
  fdatarulesid bigint
);

create table if not exists t_perm_datarules_entry (
  fentryid bigint primary key,
  fid bigint,
  fdataruleid bigint
);

create table if not exists t_perm_datarule_entry (
  fid bigint primary key,
  fdataruleid bigint
);

create table if not exists t_perm_datarule_prop (
  fid bigint primary key,
  fdataruleid bigint
);

-- User groups' roles, per dimension (fdimtype + fdimid).
create table if not exists t_perm_usrgrprole (
  fid bigint primary key,
  fdimid bigint,
  fusrgrpid bigint,
  froleid varchar(36),
  fincludesub varchar(1) default '0',
  fdimtype varchar(100),
  fstarttime timestamp,
  fendtime timestamp,
  ffromtypedesc varchar(200),
  fcreatorid bigint,
  fcreatetime timestamp,
  fmodifierid bigint,
  fmodifytime timestamp
);

-- Administrators: control schemes (one enabled), admin types, admin groups (a tree by longnumber,
-- parent.child), the admins of each group, and the organisations assigned to each group.
insert into t_perm_setting select 'super_admin_users', '1' where not exists (select 1 from t_perm_setting where fkey = 'super_admin_users');

create table if not exists t_perm_adminscheme (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fenable varchar(1) default '0'
);

create table if not exists t_perm_admintype (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200)
);

create table if not exists t_perm_admingroup (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fdescription varchar(500),
  fparentid bigint,
  flongnumber varchar(1000),
  flevel int default 1,
  fisleaf varchar(1) default '1',
  fisdomain varchar(1) default '0',
  fdomainid bigint,
  fadminschemeid bigint,
  fadmintypeid bigint,
  fstatus varchar(1) default 'C',
  fenable varchar(1) default '1',
  fmasterid bigint
);

create table if not exists t_perm_admingroupuser (
  fid bigint primary key,
  fusergroupid bigint,
  fuserid bigint
);

create table if not exists t_perm_admingrouporg (
  fid bigint primary key,
  fusergroupid bigint,
  forgid bigint,
  fincludesuborg varchar(1) default '0'
);
