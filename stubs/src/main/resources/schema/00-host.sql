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

-- Applications, object types (pk = entity number) and entity designs (forms and their owner app).
create table if not exists t_meta_bizapp (
  fid varchar(50) primary key,
  fnumber varchar(100),
  fname varchar(200),
  fbizcloudid varchar(50)
);

create table if not exists t_meta_objecttype (
  fid varchar(100) primary key,
  fname varchar(200),
  fbizappid varchar(50)
);

create table if not exists t_meta_entitydesign (
  fid varchar(50) primary key,
  fnumber varchar(100),
  fparentid varchar(50),
  fbizappid varchar(50)
);

-- The host's own application and the object types of the host entities it defines.
merge into t_meta_bizapp key(fid) values ('bos', 'bos', '基础服务', 'sys');
merge into t_meta_objecttype key(fid) values ('bos_user', '人员', 'bos'), ('bos_org', '组织', 'bos'), ('bos_usrgrp', '用户组', 'bos'),
  ('bos_bizpartner', '商务伙伴', 'bos'), ('bos_bizpartneruser', '商务伙伴用户', 'bos');

-- The business-data log (BDLogHelper.addBDLog): one row per log map; keys without a column go to fextra.
create table if not exists t_bd_log (
  fid bigint primary key,
  flogtype varchar(20),
  fnumber varchar(100),
  fbusi_from varchar(200),
  fbusi_type varchar(100),
  fcloud_id varchar(50),
  fapp_id varchar(50),
  fform_identity varchar(100),
  fop varchar(100),
  fopbtn varchar(100),
  finterface_method varchar(300),
  fop_item_id varchar(100),
  fop_item_number varchar(200),
  fop_item_name varchar(200),
  fpre_data clob,
  fafter_data clob,
  fextra clob,
  fuserid bigint,
  fcreatetime timestamp
);

-- User groups (a group may have a parent group) and their members.
create table if not exists t_sec_usrgrp (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fparentid bigint,
  fenable varchar(1) default '1'
);

create table if not exists t_sec_usrgrpstaff (
  fid bigint primary key,
  fusergroupid bigint,
  fuserid bigint,
  ffromtype varchar(20)
);

-- Organisations (a tree: parent and long number).
create table if not exists t_org_org (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fparentid bigint,
  flongnumber varchar(500),
  fenable varchar(1) default '1'
);
