-- User handover bills (perm_userhandover): the permissions of one user (from) handed to another (to).
create table if not exists t_perm_userhandover (
  fid bigint primary key,
  ffromuserid bigint,
  ftouserid bigint
);

-- The record each carried-out bill keeps, and what it handed over (fdatatype: 'userrole' = a row of
-- t_perm_userrole, 'usrgrp' = a row of t_sec_usrgrpstaff, given to the receiver).
create table if not exists t_perm_userhandoverrecord (
  fid bigint primary key,
  fbillid bigint,
  ffromuserid bigint,
  ftouserid bigint,
  ffromusername varchar(200),
  ftousername varchar(200),
  fcreatorid bigint,
  fcreatetime timestamp
);

create table if not exists t_perm_userhandoverdetail (
  fid bigint primary key,
  fbillid bigint,
  fdatatype varchar(20),
  fdataid varchar(36)
);

insert into t_meta_entitydesign select 'perm_userhandover', 'perm_userhandover', null, 'secm' where not exists (select 1 from t_meta_entitydesign where fid = 'perm_userhandover');
