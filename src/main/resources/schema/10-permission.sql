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
