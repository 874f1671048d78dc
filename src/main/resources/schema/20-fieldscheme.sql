-- Field-permission schemes, their field entries, and the roles and users that use a scheme.
create table if not exists t_perm_fieldscheme (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  ffieldfrom varchar(10),
  fcontrolfieldtype varchar(100),
  fcontrolmode varchar(10),
  fenable varchar(1) default '1'
);

create table if not exists t_perm_fieldschemeentry (
  fentryid bigint primary key,
  fid bigint,
  fentitytypeid varchar(100),
  ffieldkey varchar(100),
  fcontrolmode varchar(10)
);

create table if not exists t_perm_rolefieldscheme (
  fid bigint primary key,
  froleid varchar(36),
  ffieldschemeid bigint
);

create table if not exists t_perm_userfieldscheme (
  fid bigint primary key,
  fuserid bigint,
  ffieldschemeid bigint
);

-- Encryption schemes (the scheme key is set when a scheme is submitted).
create table if not exists t_perm_encryptscheme (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  falgorithm varchar(50),
  flength varchar(10),
  fsource varchar(50),
  ftrustdatakeytag varchar(100),
  fcurrentversion varchar(50) default '1',
  fschemekey varchar(1000)
);

-- The designs of these forms, owned by the module's app.
insert into t_meta_entitydesign select 'perm_fieldscheme', 'perm_fieldscheme', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_fieldscheme');
insert into t_meta_entitydesign select 'perm_rolefieldscheme', 'perm_rolefieldscheme', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_rolefieldscheme');
insert into t_meta_entitydesign select 'perm_userfieldscheme', 'perm_userfieldscheme', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_userfieldscheme');
