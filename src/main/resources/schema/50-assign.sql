-- Permission control types: the dimension entity (fbizobjectid) a role is granted in, a parent
-- type for sub-types, and whether the resource tree is filtered by it.
create table if not exists t_perm_ctrltype (
  fid varchar(36) primary key,
  fnumber varchar(100),
  fbizobjectid varchar(100),
  fparentid varchar(36),
  fsystreefilter varchar(1) default '0'
);

-- Roles' function permissions: an app, a business object of it and a permission item.
create table if not exists t_perm_roleperm (
  fid bigint primary key,
  froleid varchar(36),
  fappid varchar(50),
  fentitytypeid varchar(100),
  fpermitemid varchar(50)
);

-- Single-organisation dimension policy ('1' = on).
insert into t_perm_setting select 'single_org', '0' where not exists (select 1 from t_perm_setting where fkey = 'single_org');
