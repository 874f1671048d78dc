-- Stand-in for the host platform: the host's tables.
create sequence if not exists t_id_seq start with 100000000;

create table if not exists t_sec_user (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fusername varchar(100),
  fphone varchar(50),
  femail varchar(100),
  fusertypes varchar(100),
  fenable varchar(1) default '1'
);
