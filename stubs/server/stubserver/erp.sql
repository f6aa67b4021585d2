-- Stands in for the ERP server's database: schema and seed data of a small trading company, loaded
-- fresh into an in-memory H2 database on every ErpServer.start (DATABASE_TO_UPPER=FALSE, so names
-- keep their case). Dates in the seed are relative to CURRENT_DATE, so the warnings always fire.
-- Flags are INT 0/1. 单据类型ID -1 in 系统选项 means "every bill type".

-- ---------------------------------------------------------------- schema
create table 帐套 (
  帐套标识 varchar(20) primary key, 帐套名称 varchar(50) not null, 授权码 varchar(20) not null,
  客户编码 varchar(20) not null, 平台ID varchar(20) not null, 数据库标识 varchar(40) not null,
  公司名称 varchar(100));
create table 机构 (id int primary key, 编码 varchar(20), 名称 varchar(50), 停用 int default 0, 多币种管理 int default 0);
create table 部门 (id int primary key, 编码 varchar(20), 名称 varchar(50), 机构ID int);
create table 职员 (id int primary key, 编码 varchar(20), 名称 varchar(50), 部门ID int, 手机 varchar(20));
create table 用户 (id int primary key, 用户名 varchar(30) unique not null, 密码 varchar(60) not null,
  职员ID int not null, 机构ID int not null, 停用 int default 0);
create table 模块 (QXCode varchar(20) primary key, 模块名称 varchar(50));
create table 用户模块权限 (用户ID int, QXCode varchar(20), QXValue int, primary key (用户ID, QXCode));
create table 选项 (权限项 varchar(60) primary key);
create table 用户选项权限 (用户ID int, 权限项 varchar(60), 权限 int, primary key (用户ID, 权限项));
create table 单据类型 (id int primary key, 名称 varchar(30));
create table 单据权限 (用户ID int, 单据类型ID int, 权限项 varchar(60), Direction varchar(10) default '',
  权限 int default 0, 值 decimal(18,4) default 0, primary key (用户ID, 单据类型ID, 权限项, Direction));
create table 价格权限 (用户ID int, 权限编码 varchar(20), 权限名称 varchar(60), 权限值 int, primary key (用户ID, 权限编码));
create table 系统选项 (内容 varchar(60), 单据类型ID int default -1, 值 decimal(18,4) default 0, primary key (内容, 单据类型ID));
create table 小数位数 (序号 int primary key, 项目 varchar(20), 小数位数 int);
create table 公司信息 (序号 int primary key, content varchar(40), ifallow varchar(200));
create table 商品 (id int primary key, 编码 varchar(20), 名称 varchar(60), 规格 varchar(30), 型号 varchar(30),
  条码 varchar(30), 单位 varchar(10), 进价 decimal(18,4), 售价 decimal(18,4), 零售价 decimal(18,4),
  最低售价 decimal(18,4), 会员价 decimal(18,4), 保质期天数 int default 0, 库存上限 decimal(18,4) default 0,
  库存下限 decimal(18,4) default 0, 停用 int default 0);
create table 商品单位 (商品ID int, 单位名称 varchar(10), 换算率 decimal(18,4), 条码 varchar(30), 售价 decimal(18,4),
  primary key (商品ID, 单位名称));
create table 仓库 (id int primary key, 编码 varchar(20), 名称 varchar(50), 机构ID int);
create table 往来单位 (id int primary key, 编码 varchar(20), 名称 varchar(60), 类型 int, 联系人 varchar(20),
  电话 varchar(20), 地址 varchar(100), 信用天数 int default 30, 应收余额 decimal(18,4) default 0,
  应付余额 decimal(18,4) default 0);
create table 账户 (id int primary key, 编码 varchar(20), 名称 varchar(50), 余额 decimal(18,4) default 0);
create table 库存 (仓库ID int, 商品ID int, 批号 varchar(30) default '', 生产日期 date, 数量 decimal(18,4),
  成本价 decimal(18,4), primary key (仓库ID, 商品ID, 批号));
create table 会员卡 (id int primary key, 卡号 varchar(20), 持卡人 varchar(30), 手机 varchar(20), 生日 date,
  储值余额 decimal(18,4) default 0, 有效积分 decimal(18,4) default 0);
-- 单据状态: 0 草稿, 1 已过账; 审核状态: 0 无需审核, 4 待审核, 1 已审核
create table 单据 (id int primary key, 单据编号 varchar(30), 单据类型ID int, 单据日期 date, 往来单位ID int,
  出库仓库ID int, 入库仓库ID int, 经手人ID int, 部门ID int, 制单人ID int, 金额 decimal(18,4),
  已结金额 decimal(18,4) default 0, 交货日期 date, 单据状态 int default 0, 审核状态 int default 0,
  订单完成 int default 0, 摘要 varchar(200) default '');
create table 单据明细 (单据ID int, 行号 int, 商品ID int, 单位 varchar(10), 数量 decimal(18,4), 单价 decimal(18,4),
  金额 decimal(18,4), primary key (单据ID, 行号));

-- ---------------------------------------------------------------- seed
insert into 帐套 values ('hsmy', '华盛商贸', '880001', 'C880001', '1', '6F1C2A9E-0B7D-4C55-9E3A-2D1F4B8A7C10', '华盛商贸有限公司');

insert into 机构 values (1, '001', '总部', 0, 0);
insert into 部门 values (1, '01', '总经办', 1), (2, '02', '销售部', 1), (3, '03', '采购部', 1), (4, '04', '仓储部', 1);
insert into 职员 values (1, 'E001', '王明', 1, '13900000001'), (2, 'E002', '李娜', 2, '13900000002'),
  (3, 'E003', '赵强', 3, '13900000003'), (4, 'E004', '陈静', 4, '13900000004');
insert into 用户 values (1, 'admin', 'admin123', 1, 1, 0), (2, 'sales', 'sales123', 2, 1, 0), (3, 'old', 'old123', 3, 1, 1);

insert into 模块 values ('ddjh','进货订单'),('ddxs','销售订单'),('jhd','进货单'),('ywxs','销售单'),('jhthd','进货退货单'),
  ('ywxsth','销售退货单'),('ywxshh','销售换货单'),('ywtjdb','同价调拨单'),('skd','收款单'),('fkd','付款单'),
  ('xjfyd','现金费用单'),('ybfyd','一般费用单'),('zkd','转款单'),('pdcjd','盘点采集单'),('ckyhd','仓库要货单'),
  ('sh','审核'),('kc','实时库存查询'),('dd','订单查询'),('yw','业务单据查询'),('kh','往来单位管理'),('sp','商品管理'),
  ('yj','预警'),('vip','会员卡查询'),('xs','销售明细查询'),('ph','排行榜'),('bb','报表中心'),('rb','日报'),
  ('xsdyh','销售验货单'),('flyhd','分量验货单'),('xsddzxqk','销售订单执行表'),('xsddqcgzb','销售订单跟踪表'),
  ('lx','离线单据'),('ddqd','定点签到'),('pzgl','拍照管理'),('wldwfytj','往来单位费用统计'),('xsdzcx','销售对账查询'),
  ('dwysyf','单位应收应付'),('xlhztb','序列号状态表'),('xsskhz','销售收款汇总'),('zycgjh','职员进货统计'),
  ('ckckd','仓库出库单'),('ckrkd','仓库入库单'),('jgyhd','机构要货单'),('jgfhd','机构发货单'),('jgshd','机构收货单'),
  ('jgskd','机构收款单'),('jgfkd','机构付款单'),('jgfhthd','机构发货退货单'),('jgshthd','机构收货退货单'),
  ('jgyhdcx','机构要货单查询'),('spjgyhtj','商品机构要货统计'),('jgfhmxtj','机构发货明细统计'),
  ('jgshmxtj','机构收货明细统计'),('jgkcfb','机构库存分布'),('jgxsfb','机构销量分布'),('jgwldz','机构往来对账'),
  ('jgfhphb','机构发货排行榜'),('jgzdxshzb','机构终端销售汇总表'),('jgysyfcx','机构应收应付查询'),
  ('jgyhqrdcx','机构要货确认单查询'),('jgyhqrdzxqk','机构要货确认单执行情况查询'),('jgyhzxqk','机构要货执行情况'),
  ('jgyhqrdcl','机构要货确认单处理'),('zpamxcx','赠品按明细查询'),('sz','设置');
insert into 用户模块权限 select 1, QXCode, 1 from 模块;
insert into 用户模块权限 select 2, QXCode, 1 from 模块
  where QXCode in ('ddxs','ywxs','ywxsth','skd','kc','dd','yw','kh','sp','yj','vip','xs','ph','rb','xsdzcx','lx');

insert into 选项 values ('查看金额权限'),('查看成本权限'),('订单查询'),('库存状况表'),('商品信息查看'),('商品信息'),
  ('往来单位'),('往来单位编辑'),('往来单位费用统计'),('单位应收应付'),('职员进货统计'),('销售明细统计'),('会员卡信息'),
  ('序列号状态表'),('销售对账查询'),('赠品按商品查询'),('交货日期报警'),('客户无交易提醒'),('进货订单报警'),
  ('销售订单报警'),('负库存报警'),('商品保质期报警'),('库存上限报警'),('库存下限报警'),('过生日会员报警'),
  ('过生日会员查询'),('超期应收款'),('超期应付款'),('商品销售排行榜'),('往来单位排行榜'),('业务员销售排行榜'),
  ('销售订单执行情况'),('草稿单据修改'),('草稿单据删除'),('审核中心单据修改'),('审核中心单据删除'),('打印过账单据'),
  ('打印未过账单据'),('查看他人过账单据'),('单据复制'),('经营历程'),('业务草稿');
insert into 用户选项权限 select 1, 权限项, 1 from 选项;
insert into 用户选项权限 select 2, 权限项, case when 权限项 in ('查看成本权限','职员进货统计','往来单位费用统计',
  '审核中心单据修改','审核中心单据删除','查看他人过账单据','经营历程') then 0 else 1 end from 选项;

insert into 单据类型 values (0,'进货单'),(1,'销售单'),(3,'进货退货单'),(4,'销售退货单'),(5,'进货订单'),(6,'销售订单'),
  (7,'同价调拨单'),(14,'销售换货单'),(61,'进货换货单'),(100,'付款单'),(101,'收款单'),(102,'现金费用单'),
  (103,'一般费用单'),(105,'转款单'),(119,'仓库要货单'),(135,'仓库入库单'),(136,'仓库出库单'),(1002,'盘点采集单'),
  (1003,'分量验货单');
insert into 单据权限 (用户ID, 单据类型ID, 权限项, 权限)
  select u.id, t.id, a.x, case when u.id = 1 or a.x in ('录入','查看','打印') then 1 else 0 end
  from 用户 u cross join 单据类型 t cross join (values ('录入'),('查看'),('修改'),('删除'),('过账'),('审核'),('打印')) a(x)
  where u.停用 = 0;
insert into 单据权限 (用户ID, 单据类型ID, 权限项, 权限, 值)
  select u.id, t.id, '单据打印次数限制（为0表示不限制）', 1, 0 from 用户 u cross join 单据类型 t where u.停用 = 0;
insert into 价格权限 values (1,'00010001','允许低于最低售价过账',1),(1,'00017001','低于成本价允许过账',1),
  (2,'00010001','允许低于最低售价过账',0),(2,'00017001','低于成本价允许过账',0);
insert into 系统选项 (内容, 值) values ('启用分支机构',0),('销售立账方式',0),('进货立账方式',0),('销售立账类型',0),
  ('允许修改单据日期',1),('允许修改单据编号',1),('允许低于最低售价过账',0),('低于成本价允许过账',0),
  ('单据打印前必须过账',0),('允许必须按成交金额收付款',0),('选赠品时将单价和金额清零',1),
  ('单据复制时同时复制促销信息',0),('录入单据时批次选择如果只有一个批次直接返回',1),('允许修改数量',1);
insert into 小数位数 values (1,'单价',2),(2,'金额',2),(3,'折扣',2),(4,'税率',2),(5,'数量',2),(6,'折扣率',2),(7,'计数',0);
insert into 公司信息 values (1,'公司名称：','华盛商贸有限公司'),(2,'公司地址：','江苏省南京市秦淮区中华路88号'),
  (3,'联系电话：','025-84000000'),(4,'开户银行：','中国工商银行南京中华路支行'),(5,'银行账号：','4301 0000 0000 1234'),
  (6,'税号：','91320100MA00000000');

insert into 商品 values
  (1,'P001','可口可乐','330ml','罐装','6928804011142','罐',1.80,2.50,3.00,2.20,2.80,365,0,0,0),
  (2,'P002','农夫山泉','550ml','瓶装','6921168509256','瓶',0.90,1.40,2.00,1.20,1.80,365,500,0,0),
  (3,'P003','康师傅红烧牛肉面','105g','袋装','6920152400012','袋',2.20,3.00,4.50,2.80,4.00,180,0,0,0),
  (4,'P004','金龙鱼调和油','5L','桶装','6948195800019','桶',48.00,59.00,69.90,55.00,65.00,540,0,50,0),
  (5,'P005','雀巢咖啡1+2','15g*7','盒装','6917878036526','盒',15.00,19.80,25.00,18.00,23.00,365,0,0,0),
  (6,'P006','白猫洗洁精','1.5kg','瓶装','6901894121465','瓶',8.00,11.50,14.90,10.00,13.50,0,0,0,0);
insert into 商品单位 values (1,'罐',1,'6928804011142',2.50),(1,'箱',24,'16928804011149',58.00),
  (2,'瓶',1,'6921168509256',1.40),(2,'箱',24,'16921168509253',32.00),(3,'袋',1,'6920152400012',3.00),
  (3,'箱',24,'16920152400019',70.00),(4,'桶',1,'6948195800019',59.00),(4,'箱',4,'16948195800016',232.00),
  (5,'盒',1,'6917878036526',19.80),(6,'瓶',1,'6901894121465',11.50),(6,'箱',12,'16901894121462',135.00);
insert into 仓库 values (1,'01','主仓库',1),(2,'02','门店仓',1);
insert into 往来单位 values
  (1,'C001','红星超市',1,'刘红','025-83000001','南京市玄武区北京东路1号',30,700,0),
  (2,'C002','佳佳便利店',1,'周佳','025-83000002','南京市鼓楼区中山路20号',15,0,0),
  (3,'C003','阳光餐饮',1,'孙阳','025-83000003','南京市建邺区江东中路5号',30,0,0),
  (4,'V001','华东食品批发',2,'吴东','025-86000001','南京市栖霞区仙林大道9号',30,0,0),
  (5,'V002','宏达日化',2,'郑达','025-86000002','南京市江宁区天元路66号',30,0,1200);
insert into 账户 values (1,'1001','现金',5000),(2,'1002','工商银行',80000);
insert into 库存 values (1,1,'',null,120,1.80),(1,2,'',null,600,0.90),
  (1,3,'B001',dateadd(day,-177,current_date),48,2.20),(1,4,'',null,20,48.00),(1,5,'',null,30,15.00),
  (2,1,'',null,24,1.80),(2,6,'',null,-5,8.00);
insert into 会员卡 values (1,'VIP0001','钱芳','13800000011',dateadd(year,-30,dateadd(day,2,current_date)),200,150),
  (2,'VIP0002','冯磊','13800000012',dateadd(year,-42,dateadd(day,60,current_date)),0,30);
insert into 单据 values
  (1,'XS-0001',1,dateadd(day,-40,current_date),1,1,null,2,2,2,1200,500,null,1,1,0,''),
  (2,'XS-0002',1,dateadd(day,-2,current_date),2,1,null,2,2,2,360,360,null,1,1,0,''),
  (3,'JH-0001',0,dateadd(day,-10,current_date),4,null,1,3,3,1,3000,3000,null,1,1,0,''),
  (4,'XD-0001',6,dateadd(day,-1,current_date),1,1,null,2,2,2,590,0,dateadd(day,3,current_date),1,4,0,'周五前送到'),
  (5,'JD-0001',5,dateadd(day,-5,current_date),5,null,1,3,3,1,1150,0,dateadd(day,-1,current_date),1,4,0,''),
  (6,'XS-0003',1,current_date,2,2,null,2,2,2,57.50,0,null,0,4,0,''),
  (7,'JH-0002',0,dateadd(day,-45,current_date),5,null,1,3,3,1,2000,800,null,1,0,0,'');
insert into 单据明细 values (1,1,1,'箱',10,58.00,580),(1,2,3,'箱',8,70.00,560),(1,3,2,'箱',2,30.00,60),
  (2,1,2,'箱',10,32.00,320),(2,2,3,'袋',10,4.00,40),(3,1,4,'桶',50,48.00,2400),(3,2,5,'盒',40,15.00,600),
  (4,1,4,'桶',10,59.00,590),(5,1,6,'瓶',100,8.00,800),(5,2,6,'箱',2,175.00,350),(6,1,6,'瓶',5,11.50,57.50),
  (7,1,6,'箱',10,135.00,1350),(7,2,6,'瓶',65,10.00,650);
