-- Admin groups' assignments: apps, business units, function permissions (app + entity + permission
-- item) and additional users; the admin level limit of the control scheme.
insert into t_perm_setting select 'admin_level_limit', '5' where not exists (select 1 from t_perm_setting where fkey = 'admin_level_limit');

create table if not exists t_perm_admingroupapp (
  fid bigint primary key,
  fusergroupid bigint,
  fappid varchar(50)
);

create table if not exists t_perm_admingroupbizunit (
  fid bigint primary key,
  fusergroupid bigint,
  forgid bigint
);

create table if not exists t_perm_admingroupfunperm (
  fid bigint primary key,
  fusergroupid bigint,
  fappid varchar(50),
  fentitytypeid varchar(100),
  fpermitemid varchar(50)
);

create table if not exists t_perm_admingroupadduser (
  fid bigint primary key,
  fusergroupid bigint,
  fuserid bigint
);
