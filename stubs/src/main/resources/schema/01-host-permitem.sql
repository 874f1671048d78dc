-- Stand-in for the host platform: permission items (view, save, delete...).
create table if not exists t_perm_permitem (
  fid varchar(50) primary key,
  fnumber varchar(100),
  fname varchar(200)
);
