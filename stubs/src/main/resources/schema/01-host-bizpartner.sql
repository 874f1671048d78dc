-- Stand-in for the host platform: business partners (fusertype: the user type codes their users get,
-- comma-separated) and the partners' users (a row links a partner, an org and a bos_user).
create table if not exists t_bd_bizpartner (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fusertype varchar(100)
);

create table if not exists t_bd_bizpartneruser (
  fid bigint primary key,
  fuserid bigint,
  fusertype varchar(100),
  fisadmin varchar(1) default '0',
  forgid bigint,
  fbizpartnerid bigint,
  fphone varchar(50),
  femail varchar(100),
  fusername varchar(200),
  fuserfullname varchar(200),
  fnumber varchar(100),
  fstatus varchar(1) default 'A'
);
