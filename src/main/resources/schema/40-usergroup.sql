-- User groups: inheritance links (fusrgrpid inherits from fparentgrpid), business-role assignments,
-- user-group rules (a source entity and its operations, and the groups they fill), and the
-- module's bindings of source-entity operations (t_perm_usrgrpsyncbind) that the rules hold.
create table if not exists t_perm_usrgrpinherit (
  fid bigint primary key,
  fusrgrpid bigint,
  fparentgrpid bigint
);

create table if not exists t_perm_usrgrpbizrole (
  fid bigint primary key,
  fusrgrpid bigint,
  fbizroleid bigint
);

create table if not exists t_perm_usrgrprule (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fsourceentity varchar(100),
  foperations varchar(500)
);

create table if not exists t_perm_usrgrprule_grp (
  fentryid bigint primary key,
  fid bigint,
  fusrgrpid bigint
);

create table if not exists t_perm_usrgrpsyncbind (
  fid bigint primary key,
  fentitynum varchar(100),
  fopkey varchar(100)
);

-- The owner app of the user-group forms.
insert into t_meta_entitydesign select 'bos_usrgrp', 'bos_usrgrp', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'bos_usrgrp');
insert into t_meta_entitydesign select 'perm_usrgrp_assignuser', 'perm_usrgrp_assignuser', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_usrgrp_assignuser');
insert into t_meta_entitydesign select 'perm_usrgrpbusirole', 'perm_usrgrpbusirole', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_usrgrpbusirole');
