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
insert into 小数位数 values (1,'单价',2),(2,'金额',2),(3,'折扣',2),(4,'税率',2),(5,'数量',2),(6,'合计金额',2),(7,'计数',0);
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

-- i6 (bill detail and audit): accounts paid on a bill, audit history, attachments and images of bills
create table 单据账户 (单据ID int, 账户ID int, 金额 decimal(18,4), primary key (单据ID, 账户ID));
create table 审核记录 (单据ID int, 级次 int, 审核人ID int, 审核时间 timestamp, 审核结果 varchar(20),
  审核意见 varchar(200) default '', primary key (单据ID, 级次));
create table 单据附件 (id int primary key, 单据ID int, 附件名称 varchar(100), 文件路径 varchar(200), 上传人ID int,
  上传时间 timestamp, 内容 varbinary(1048576));
create table 单据图片 (单据ID int, 单据类型ID int, 序号 int, 上传人ID int, 内容 varbinary(4194304),
  primary key (单据ID, 单据类型ID, 序号));
insert into 单据账户 values (1,1,500),(2,2,360),(3,2,3000),(7,2,800);
insert into 审核记录 values (1,1,1,dateadd(day,-40,current_timestamp),'审核通过','同意'),
  (2,1,1,dateadd(day,-2,current_timestamp),'审核通过',''),(3,1,1,dateadd(day,-10,current_timestamp),'审核通过','价格已核对');
insert into 单据附件 values (1,1,'送货单签收.txt','D:\附件\XS-0001\送货单签收.txt',2,dateadd(day,-39,current_timestamp),
  stringtoutf8('红星超市已签收 XS-0001，共 20 件。')),
  (2,6,'客户要求''加急''.txt','D:\附件\XS-0003\客户要求''加急''.txt',2,current_timestamp,
  stringtoutf8('佳佳便利店：今天下午送到。'));
insert into 审核记录 values (4,1,1,current_timestamp,'审核通过','一级审核通过，待二级审核');
-- a second sales draft waiting for audit, so the audit list has something to sort
insert into 单据 values (601,'XS-0004',1,dateadd(day,-1,current_date),1,1,null,2,2,2,250,0,null,0,4,0,'');
insert into 单据明细 values (601,1,1,'罐',100,2.50,250);
-- the per-type rights OrdersDetail reads from Call 95 (edit, delete, copy, print drafts / posted bills), as each user's
-- option of the same name holds them, and the image right of the admin
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  select r.用户ID, t.id, r.权限项, '', r.权限 from 用户选项权限 r cross join 单据类型 t
  where r.权限项 in ('草稿单据修改','草稿单据删除','审核中心单据修改','审核中心单据删除','打印过账单据','打印未过账单据','单据复制');
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  select 1, id, '单据图片', '', 1 from 单据类型;
-- the admin types the amount and the remark of the lines of the cash and fee bills of the home tiles (SalesItemHolder:
-- 允许修改<单据类型>金额 / 备注)
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  select 1, t.id, '允许修改' || t.名称 || a.x, '', 1 from 单据类型 t cross join (values ('金额'), ('备注')) a(x)
  where t.id in (100, 101, 102, 103, 105);
-- and types the price, unit, discounts, tax and costs of the goods lines and the bill discount of the goods bills of the
-- home tiles (BaseBillFragment's row and menu, the line fields' [允许修改…] of BillShownItem, 整单优惠)
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  select 1, t.id, a.x, '', 1 from 单据类型 t cross join (values ('允许修改单据单价'), ('允许选择价格类型'), ('允许修改单位'),
    ('允许修改折扣'), ('允许修改折后单价'), ('允许修改折后金额'), ('允许修改税率'), ('允许修改含税单价'), ('允许修改含税金额'),
    ('允许修改应计成本费用'), ('允许修改运费税金'), ('允许修改赠品'), ('允许整单优惠')) a(x)
  where t.id in (0, 1, 3, 4, 7, 1002);

-- i11: goods and stock. Goods categories (全路径 = ids from the root, each followed by a comma), the
-- goods' category, origin and description, their pictures (served by Imge.api), a disabled goods,
-- and the goods-price and goods-edit options of Call 81 / Call 83.
create table 商品分类 (id int primary key, 父ID int, 编码 varchar(20), 名称 varchar(30), 全路径 varchar(60));
create table 商品资料 (商品ID int primary key, 分类ID int, 产地 varchar(30), 商品描述 varchar(200));
create table 商品图片 (商品ID int, 序号 int, 图片 varbinary(1048576), primary key (商品ID, 序号));
insert into 商品分类 values (1,0,'01','食品饮料','1,'),(2,1,'0101','饮料','1,2,'),(3,1,'0102','方便食品','1,3,'),
  (4,0,'02','粮油调味','4,'),(5,0,'03','日化用品','5,');
insert into 商品 (id, 编码, 名称, 规格, 型号, 条码, 单位, 进价, 售价, 零售价, 最低售价, 会员价, 保质期天数, 库存上限, 库存下限, 停用)
  values (7,'P007','金号毛巾','70x140cm','纯棉','6920000000077','条',12.00,18.00,25.00,16.00,22.00,0,0,0,1);
insert into 商品单位 (商品ID, 单位名称, 换算率, 条码, 售价) values (7,'条',1,'6920000000077',18.00);
insert into 商品资料 values (1,2,'上海','经典口味碳酸饮料，冷藏后口感更佳。'),(2,2,'浙江千岛湖','天然饮用水。'),
  (3,3,'天津','经典红烧牛肉口味方便面。'),(4,4,'江苏','食用植物调和油。'),(5,2,'广东东莞','速溶咖啡饮品。'),
  (6,5,'上海','去油不伤手。'),(7,5,'河南','纯棉吸水，已停用。');
insert into 商品图片 values
  (1,1,X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6338212707470cc47100b1631041d34acc0d0000000049454e44ae426082'),
  (1,2,X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da6390933b01470cc471009c23104189b86a910000000049454e44ae426082'),
  (2,1,X'89504e470d0a1a0a0000000d494844520000000400000004080200000026930929000000104944415478da63905b6003470cc4710094a30fa1c9ab91ab0000000049454e44ae426082');
insert into 选项 values ('商品最近售价'),('商品会员价'),('商品零售价'),('商品最低售价'),('商品最近进价类'),('商品信息编辑');
insert into 用户选项权限 values (1,'商品最近售价',1),(1,'商品会员价',1),(1,'商品零售价',1),(1,'商品最低售价',1),
  (1,'商品最近进价类',1),(1,'商品信息编辑',1),(2,'商品最近售价',1),(2,'商品会员价',0),(2,'商品零售价',1),
  (2,'商品最低售价',0),(2,'商品最近进价类',1),(2,'商品信息编辑',0);

-- i10: partners (categories, regions, contact and delivery fields, prices, map point), member cards, visit
-- sign-in, photo reports
create table 往来单位类别 (id int primary key, 编码 varchar(20), 名称 varchar(50), 上级ID int default 0);
create table 地区 (id int primary key, 编码 varchar(20), 名称 varchar(50));
alter table 往来单位 add column (手机 varchar(20) default '', 所属地区ID int default 0,
  建档日期 timestamp default current_timestamp, 信用额度 decimal(18,4) default 0, 类别ID int default 0,
  收货人 varchar(20) default '', 收货地址 varchar(100) default '', 收货电话 varchar(20) default '',
  收货手机 varchar(20) default '', 邮编 varchar(10) default '', 进货价格等级 int default 0,
  进货比率 decimal(18,4) default 100, 销售价格等级 int default 0, 销售比率 decimal(18,4) default 100,
  经纬度 varchar(40) default '', 拼音码 varchar(60) default '', 停用 int default 0);
insert into 往来单位类别 values (1,'01','零售客户',0),(2,'02','餐饮客户',0),(3,'03','供应商',0),(4,'0101','超市',1);
insert into 地区 values (1,'3201','南京市玄武区'),(2,'3202','南京市鼓楼区'),(3,'3203','南京市建邺区'),
  (4,'3204','南京市栖霞区'),(5,'3205','南京市江宁区');
update 往来单位 set 类别ID = case id when 1 then 4 when 2 then 1 when 3 then 2 else 3 end, 所属地区ID = id,
  手机 = '1391000000' || id, 信用额度 = case when 类型 = 1 then 5000 else 0 end,
  建档日期 = dateadd(day, -100 + id, cast(current_date as timestamp)),
  经纬度 = case id when 1 then '118.796900,32.060300' when 2 then '118.780000,32.065000'
    when 3 then '118.730000,32.010000' when 4 then '118.910000,32.110000' else '118.840000,31.930000' end,
  拼音码 = case id when 1 then 'HXCS' when 2 then 'JJBLD' when 3 then 'YGCY' when 4 then 'HDSPPF' else 'HDRH' end;
update 往来单位 set 收货人 = 联系人, 收货地址 = 地址, 收货电话 = 电话, 收货手机 = 手机, 邮编 = '210000' where 类型 = 1;
alter table 会员卡 add column (卡类型 varchar(20) default '储值卡', 名称 varchar(30) default '普通会员卡',
  性别 varchar(4) default '', 地址 varchar(100) default '', Email varchar(60) default '',
  发卡日期 date default current_date, 有效日期 date, 折扣 decimal(18,4) default 1, 累计积分 decimal(18,4) default 0,
  透支金额 decimal(18,4) default 0, 累计消费次数 int default 0, 累计消费金额 decimal(18,4) default 0,
  往来单位ID int default 0, 部门ID int default 0, 状态 int default 1, 是否使用密码 int default 0,
  密码 varchar(200) default '');
-- 状态 (s_Syb): 0 初始化, 1 使用, 2 停用, 3 挂失, 5 失效, -1 作废; 密码 is the card's own DataCodec text ("1234" here)
update 会员卡 set 性别 = '女', 名称 = '金卡', 地址 = '南京市玄武区珠江路1号', 发卡日期 = dateadd(year, -1, current_date),
  有效日期 = dateadd(year, 2, current_date), 折扣 = 0.9, 累计积分 = 480, 累计消费次数 = 12, 累计消费金额 = 2360,
  往来单位ID = 1, 是否使用密码 = 1, 密码 = '050053050051052054053052056051048048056049095011249' where id = 1;
update 会员卡 set 性别 = '男', 发卡日期 = dateadd(month, -3, current_date), 有效日期 = dateadd(year, 1, current_date),
  折扣 = 0.95, 累计积分 = 30, 累计消费次数 = 2, 累计消费金额 = 150, 往来单位ID = 2 where id = 2;
insert into 会员卡 (id, 卡号, 持卡人, 手机, 生日, 储值余额, 有效积分, 名称, 性别, 发卡日期, 有效日期, 往来单位ID, 状态)
  values (3, 'VIP0003', '蒋涛', '13800000013', dateadd(year, -25, dateadd(day, 150, current_date)), 0, 0, '普通会员卡',
  '男', dateadd(year, -2, current_date), dateadd(day, -10, current_date), 1, 2);
create table 签到 (id int primary key, 职员ID int, 往来单位ID int, 签到时间 timestamp, 签到位置 varchar(200),
  签到坐标 varchar(40), 签退时间 timestamp, 签退位置 varchar(200), 签退坐标 varchar(40), 设备 varchar(60), 用户ID int);
create table 照片类型 (id int primary key, 名称 varchar(30));
insert into 照片类型 values (1, '门头照'), (2, '陈列照'), (3, '竞品照');
create table 照片记录 (id int primary key, 往来单位ID int, 职员ID int, 拍照时间 timestamp, 位置 varchar(200),
  坐标 varchar(40), 照片数 int, 设备 varchar(60), 备注 varchar(200), 用户ID int, 照片类型ID int);
create table 照片 (记录ID int, 照片类型ID int, 序号 int, 数据 blob, primary key (记录ID, 照片类型ID, 序号));

-- i9: the daily report's day: a posted receipt, payment, sale and purchase dated today
insert into 单据 values
  (901,'SK-0901',101,current_date,1,null,null,2,2,2,500,500,null,1,0,0,'收红星超市货款'),
  (902,'FK-0901',100,current_date,5,null,null,3,3,1,800,800,null,1,0,0,'付宏达日化货款'),
  (903,'XS-0901',1,current_date,3,1,null,2,2,2,118,0,null,1,0,0,''),
  (904,'JH-0901',0,current_date,4,null,1,3,3,1,450,0,null,1,0,0,'');
insert into 单据明细 values (903,1,4,'桶',2,59.00,118),(904,1,5,'盒',30,15.00,450);
-- i9: module rights of the daily report's pages and the ranking tabs; the sales user sees the goods ranking only
insert into 模块 values ('rbzj','资金日报'),('rbys','应收前十'),('rbyf','应付前十'),('rbxx','销售前十'),('rbcg','采购前十'),
  ('rbfy','费用分析'),('rbsr','收入分析'),('rbzb','经营指标'),('brsx','本日赊销'),('phsp','商品排行'),('phkh','客户排行'),
  ('phyw','业务员排行');
insert into 用户模块权限 select 1, QXCode, 1 from 模块 where QXCode in ('rbzj','rbys','rbyf','rbxx','rbcg','rbfy','rbsr','rbzb',
  'brsx','phsp','phkh','phyw');
insert into 用户模块权限 values (2,'rbzj',1),(2,'rbxx',1),(2,'phsp',1);

-- i5 (bill entry): bill number prefixes, unit ids (DWID), the price levels of the bill header
alter table 单据类型 add column 前缀 varchar(10);
update 单据类型 set 前缀 = case id when 0 then 'JH' when 1 then 'XS' when 3 then 'JT' when 4 then 'XT' when 5 then 'JD'
  when 6 then 'XD' when 7 then 'DB' when 14 then 'HH' when 61 then 'JHH' when 100 then 'FK' when 101 then 'SK'
  when 102 then 'XJFY' when 103 then 'YBFY' when 105 then 'ZK' when 119 then 'YH' when 135 then 'RK' when 136 then 'CK'
  when 1002 then 'PDCJ' else 'DJ' || id end;
alter table 商品单位 add column id int;
update 商品单位 u set id = (select count(*) from 商品单位 v where v.商品ID < u.商品ID or (v.商品ID = u.商品ID and v.换算率 <= u.换算率));
create table 价格字段 (序号 int primary key, 字段名称 varchar(20), 显示名称 varchar(20));
insert into 价格字段 values (1,'预设售价1','批发价'),(2,'预设售价2','零售价'),(3,'预设售价3','会员价'),(4,'最近进价','最近进价');
-- i11: the goods save of Call 136 (GoodsStore.save)
create alias 保存商品 for "stubserver.GoodsStore.save";
-- i9: fee items and the fee lines of the fee bills (现金费用单, 一般费用单), with two posted fee bills dated today
create table 费用项目 (id int primary key, 编码 varchar(20), 名称 varchar(50));
create table 费用明细 (单据ID int, 行号 int, 费用项目ID int, 金额 decimal(18,4), primary key (单据ID, 行号));
insert into 费用项目 values (1,'F01','运输费'),(2,'F02','水电费'),(3,'F03','办公费');
insert into 单据 values
  (905,'FY-0901',102,current_date,null,null,null,4,4,1,180,180,null,1,0,0,'送货运费'),
  (906,'FY-0902',103,current_date,null,null,null,1,1,1,320,320,null,1,0,0,'');
insert into 费用明细 values (905,1,1,150),(905,2,3,30),(906,1,2,320);

-- i14 (sales inspection): how far each bill line is inspected (验货明细) and each bill's inspection state (单据验货:
-- 0 未验货, 1 部分验货, 2 已验货), split inspection bills (分量验货单, type 1003: part of a sales draft inspected and
-- sold on its own) with their lines, the serial management of goods (序列号商品: 1 optional, 2 required), the serial
-- numbers in stock and those of bill lines, and two sales drafts of today to inspect
create table 验货明细 (单据ID int, 行号 int, 验货数量 decimal(18,4) default 0, 验货时间 varchar(20) default '',
  序列号 varchar(2000) default '', primary key (单据ID, 行号));
create table 单据验货 (单据ID int primary key, 状态 int default 0);
create table 分量验货单 (id int primary key, 单据编号 varchar(30), 单据日期 date, 原单ID int, 经手人ID int, 制单人ID int,
  摘要 varchar(200) default '', 引入单据ID int default 0);
create table 分量验货明细 (验货单ID int, 行号 int, 原单行号 int, 验货数量 decimal(18,4), 验货时间 varchar(20) default '',
  序列号 varchar(2000) default '', primary key (验货单ID, 行号));
create table 序列号商品 (商品ID int primary key, 管理方式 int);
create table 商品序列号 (序列号 varchar(60) primary key, 商品ID int, 仓库ID int);
create table 单据序列号 (单据ID int, 行号 int, 序列号 varchar(2000), primary key (单据ID, 行号));
-- the coffee gift boxes are sold by their serial numbers
insert into 序列号商品 values (5, 2);
insert into 商品序列号 values ('NQ5001',5,1),('NQ5002',5,1),('NQ5003',5,1);
insert into 单据 (id, 单据编号, 单据类型ID, 单据日期, 往来单位ID, 出库仓库ID, 经手人ID, 部门ID, 制单人ID, 金额, 单据状态, 审核状态, 摘要)
  values (1401,'XS-1401',1,current_date,1,1,2,2,2,6.40,0,0,'验货后送货'),
  (1402,'XS-1402',1,current_date,3,1,2,2,2,39.60,0,0,'');
insert into 单据明细 (单据ID, 行号, 商品ID, 单位, 数量, 单价, 金额) values (1401,1,1,'罐',2,2.50,5.00),(1401,2,2,'瓶',1,1.40,1.40),
  (1402,1,5,'盒',2,19.80,39.60);
insert into 单据序列号 values (1402,1,'NQ5001,NQ5002');
-- a split inspection of the first sales draft of the day: one can of the cola picked
insert into 分量验货单 values (1,'FLYH-0001',current_date,1401,2,1,'第一批',0);
insert into 分量验货明细 values (1,1,1,1,formatdatetime(current_timestamp,'yyyy-MM-dd HH:mm:ss'),'');
-- serial numbers are six characters long (SerialNumberFragment, SerialNumChoose check it)
insert into 系统选项 (内容, 值) values ('序列号长度（0表示不限定长度）', 6);

-- i8 (report tables): which posted sales bill executes which sales order, and an older order of 红星超市 that XS-0001
-- executed in part (2 of its 4 boxes of water) before it was closed (订单完成)
create table 订单执行 (单据ID int, 订单ID int, primary key (单据ID, 订单ID));
insert into 单据 (id, 单据编号, 单据类型ID, 单据日期, 往来单位ID, 出库仓库ID, 入库仓库ID, 经手人ID, 部门ID, 制单人ID, 金额,
  已结金额, 交货日期, 单据状态, 审核状态, 订单完成, 摘要) values (8801,'XD-0801',6,dateadd(day,-45,current_date),1,1,null,2,2,2,1260,0,dateadd(day,-40,current_date),1,1,1,'');
insert into 单据明细 (单据ID, 行号, 商品ID, 单位, 数量, 单价, 金额) values (8801,1,1,'箱',10,58.00,580),(8801,2,3,'箱',8,70.00,560),(8801,3,2,'箱',4,30.00,120);
insert into 订单执行 values (1,8801);

-- i13 (printing): the print styles of the LAN print component (Call 127) and the print jobs handed to it (Call 9996,
-- printed by LanPrintServer), the bill print templates (Calls 306/307), the book's cloud printers (Calls 198/199)
-- and what the cloud printing service was sent (CloudPrintServer)
create table 打印样式 (List_ID int primary key, 单据类型ID int, ShowName varchar(50));
insert into 打印样式 values (1,1,'销售单(针式二等分)'),(2,1,'销售单(热敏)'),(3,0,'进货单(针式)');
create table 打印任务 (id int auto_increment primary key, 单据类型ID int, 单据ID int, 样式ID int, 用户ID int,
  提交时间 timestamp default current_timestamp, 服务器 varchar(60), 打印用户 varchar(30), 打印时间 timestamp);
create table 打印模板 (sID int auto_increment primary key, iType int, 单据类型ID int, 单据类型 varchar(30),
  报表名称 varchar(60), 用户ID int, 报表内容 varchar(100000));
create table 云打印机 (s_ID int auto_increment primary key, u_Code varchar(40), typeID int, u_Name varchar(40),
  checkCode varchar(40), u_Remark varchar(100) default '');
create table 云打印设备 (device_id varchar(40) primary key, 校验码 varchar(20), 型号ID int, 型号 varchar(20),
  已绑定 int default 0);
insert into 云打印设备 values ('MCP58-0001','8866',2,'MCP-58',1),('MCP610-0002','1357',3,'MCP-610',0);
create table 云打印记录 (id int auto_increment primary key, 接口 varchar(30), device_ids varchar(200),
  cus_orderid varchar(100), copies int, 内容 varchar(1000000), 时间 timestamp default current_timestamp);

-- i12 (offline data): the edit time of goods (milliseconds; the offline download asks for what changed after the
-- last one it holds), the price rules of SetPriceSystem (编码 ends with the rule number: 00026 the goods' default
-- price; 类型 0 purchase, 1 sale; 用途 0 price rule, 1 cost rule, whose 编码 is the price column number: 1 参考成本价)
-- and the retail settings of RetailConfig (POS_LSXX_24 the retail price level, POS_LSXX_27 warehouse retail prices)
alter table 商品 add column editTime bigint default 1000;
create table 价格体系 (编码 varchar(20), 名称 varchar(30), 类型 int, 用途 int, 序号 int, 启用 int, primary key (编码, 类型, 用途));
insert into 价格体系 values ('0001800026','默认商品价格',0,0,1,1),('0001800026','默认商品价格',1,0,1,1),
  ('1','参考成本价',0,1,1,1),('1','参考成本价',1,1,1,1);
create table 零售配置 (名称 varchar(30) primary key, 值 int);
insert into 零售配置 values ('POS_LSXX_24',12),('POS_LSXX_27',0);

-- i7 (bill queries): a second branch, the order-query rights, warehouse requisitions (type 119: kind 1 要货 / 2 退货,
-- quantity already delivered) and stock-take collections (type 1002; 订单完成 = 1 once taken into a stock-take)
insert into 机构 values (2, '002', '城东分店', 0, 0), (3, '003', '江北分店', 1, 0);
insert into 选项 values ('销售订单查询'), ('进货订单查询');
insert into 用户选项权限 values (1, '销售订单查询', 1), (1, '进货订单查询', 1), (2, '销售订单查询', 1), (2, '进货订单查询', 0);
create table 仓库要货 (单据ID int primary key, 业务类型 int default 1, 已出库数量 decimal(18,4) default 0);
insert into 单据 values
  (7701,'YH-0001',119,dateadd(day,-3,current_date),null,1,2,4,4,1,0,0,dateadd(day,2,current_date),1,0,0,'门店补货'),
  (7702,'YH-0002',119,dateadd(day,-1,current_date),null,1,2,4,4,1,0,0,dateadd(day,4,current_date),0,0,0,''),
  (7703,'YH-0003',119,dateadd(day,-1,current_date),null,2,1,2,2,2,0,0,null,1,0,0,'临期退回'),
  (7711,'PDCJ-0001',1002,dateadd(day,-2,current_date),null,null,1,4,4,1,0,0,null,1,0,1,''),
  (7712,'PDCJ-0002',1002,current_date,null,null,2,4,4,1,0,0,null,0,0,0,'');
insert into 单据明细 values (7701,1,1,'罐',48,0,0),(7701,2,2,'瓶',24,0,0),(7702,1,3,'袋',20,0,0),(7703,1,6,'瓶',5,0,0),
  (7711,1,1,'罐',118,0,0),(7712,1,6,'瓶',-4,0,0);
insert into 仓库要货 values (7701, 1, 30), (7702, 1, 0), (7703, 2, 5);

-- i5a (bill entry): the business types a bill header offers (Call 182); 3 is the plain business the forms default to
create table 业务类型 (id int primary key, 编码 varchar(20), 名称 varchar(30));
insert into 业务类型 values (1, '01', '委托代销'), (2, '02', '分期收款'), (3, '03', '普通业务');
-- i7: branch requisition confirmations (type 159) of the branches, with what has been executed and received
create table 机构要货确认 (id int primary key, 单据编号 varchar(30), 单据日期 date, 机构ID int, 经手人ID int, 部门ID int,
  制单人ID int, 单据状态 int default 1, 审核状态 int default 0, 要货数量 decimal(18,4), 要货金额 decimal(18,4),
  确认数量 decimal(18,4), 确认总额 decimal(18,4), 执行数量 decimal(18,4) default 0, 已收货数量 decimal(18,4) default 0,
  摘要 varchar(200) default '');
insert into 机构要货确认 values
  (1,'YHQR-0001',dateadd(day,-2,current_date),2,2,2,1,1,1,100,250,96,240,60,40,'城东分店周补货'),
  (2,'YHQR-0002',dateadd(day,-1,current_date),2,2,2,1,1,4,24,1416,24,1416,0,0,''),
  (3,'YHQR-0003',dateadd(day,-1,current_date),1,1,1,1,1,0,10,115,10,115,10,10,'');
-- the partner (往来单位) a branch deals as, which its requisition confirmations are processed with (none in the seed)
alter table 机构 add column 往来单位ID int;
-- i7: branch documents (机构发货单, type 150) between the branches: the sending branch and its counterpart
create table 机构单据 (单据ID int primary key, 机构ID int, 往来机构ID int);
insert into 单据 values
  (7181,'JGFH-0001',150,dateadd(day,-1,current_date),null,null,1,2,2,1,270,0,null,1,0,0,'城东分店调货'),
  (7182,'JGFH-0002',150,dateadd(day,-1,current_date),null,null,1,2,2,1,59,0,null,0,0,0,'');
insert into 单据明细 values (7181,1,2,'瓶',100,1.40,140),(7181,2,3,'袋',40,3.25,130),(7182,1,4,'桶',1,59,59);
insert into 机构单据 values (7181, 2, 1), (7182, 2, 1);
-- i8: today's delivery fee (FY-0901) was paid for the delivery to 阳光餐饮, so it is that customer's fee
update 单据 set 往来单位ID = 3 where id = 905;
-- i7: the branch bill types (merged: another part may bring them too) and the admin's rights on them
merge into 单据类型 (id, 名称, 前缀) key (id) values (150, '机构发货单', 'JGFH'), (151, '机构收货单', 'JGSH'),
  (152, '机构发货退货单', 'JGFT'), (153, '机构收货退货单', 'JGST'), (159, '机构要货确认单', 'YHQR');
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  select 1, t.id, a.x, '', 1 from (values 150, 151, 152, 153, 159) t(id)
  cross join (values ('录入'),('查看'),('修改'),('删除'),('过账'),('审核'),('打印')) a(x);
-- i9 (2): the accounts today's receipt, payment and cash fee went through (CashList)
insert into 单据账户 values (901,1,500),(902,2,800),(905,1,180);
-- i9 (2): income items and the lines of the other income bills (其它收入单, type 104), one posted today
merge into 单据类型 (id, 名称, 前缀) key (id) values (104, '其它收入单', 'QTSR');
create table 收入项目 (id int primary key, 编码 varchar(20), 名称 varchar(50));
create table 收入明细 (单据ID int, 行号 int, 收入项目ID int, 金额 decimal(18,4), primary key (单据ID, 行号));
insert into 收入项目 values (1,'S01','废品收入'),(2,'S02','运费收入');
insert into 单据 values (907,'QTSR-0901',104,current_date,null,null,null,1,1,1,260,260,null,1,0,0,'卖纸箱和代收运费');
insert into 收入明细 values (907,1,1,200),(907,2,2,60);
-- i5c: the trays (货位) of 门店仓 and the default tray of its goods (Call 113)
create table 货位 (id int primary key, 仓库ID int, 编号 varchar(20), 名称 varchar(50));
create table 商品货位 (商品ID int, 货位ID int, 默认 int default 0, primary key (商品ID, 货位ID));
insert into 货位 values (1,2,'A-01','A区01架'),(2,2,'A-02','A区02架');
insert into 商品货位 values (1,2,1),(2,1,1);
-- i9 (2): the day each member card was opened (the partner ranking's 新增会员); 冯磊's card today
create table 会员建档 (会员卡ID int primary key, 建档日期 date);
insert into 会员建档 values (1, dateadd(day, -60, current_date)), (2, current_date);
-- w8b (branch reports): the lines of the branch requisition confirmations (机构要货确认 1-3), from the warehouse that
-- ships them: asked for, confirmed, executed and received, with the request's and the confirmation's notes
create table 机构要货确认明细 (确认ID int, 行号 int, 商品ID int, 单位 varchar(10), 要货数量 decimal(18,4), 单价 decimal(18,4),
  确认数量 decimal(18,4), 执行数量 decimal(18,4) default 0, 已收货数量 decimal(18,4) default 0, 仓库ID int,
  申请备注 varchar(100) default '', 确认备注 varchar(100) default '', 到货日期 date, primary key (确认ID, 行号));
insert into 机构要货确认明细 values (1,1,1,'罐',60,2.5,58,40,30,1,'','',dateadd(day,-1,current_date)),
  (1,2,3,'袋',40,2.5,38,20,10,1,'','少送两袋',dateadd(day,-1,current_date)),
  (2,1,4,'桶',24,59,24,0,0,1,'节前备货','',dateadd(day,3,current_date)),(3,1,6,'瓶',10,11.5,10,10,10,2,'','',current_date);
-- w8a (branch reports): 总部 received today the shipment JGFH-0001 of 城东分店 (机构收货单, type 151) and sent back ten
-- bottles of its water (机构收货退货单, type 153)
insert into 单据 values
  (9101,'JGSH-9101',151,current_date,null,null,1,1,1,1,270,0,null,1,0,0,'收城东分店调货'),
  (9102,'JGST-9102',153,current_date,null,1,null,1,1,1,14,0,null,1,0,0,'破损退回');
insert into 单据明细 values (9101,1,2,'瓶',100,1.40,140),(9101,2,3,'袋',40,3.25,130),(9102,1,2,'瓶',10,1.40,14);
insert into 机构单据 values (9101, 1, 2), (9102, 1, 2);
-- w8b: the gifts given with the posted sales bills (赠品明细 report): a dozen cans with XS-0001, six bottles of water
-- with XS-0002, one bottle of dish soap with the draft XS-0003
create table 单据赠品 (单据ID int, 行号 int, 商品ID int, 单位 varchar(10), 数量 decimal(18,4), 备注 varchar(100) default '',
  primary key (单据ID, 行号));
insert into 单据赠品 values (1,1,1,'罐',12,'买十箱赠一打'),(2,1,2,'瓶',6,''),(6,1,6,'瓶',1,'');

-- w5: the branch requisition and the branch receipt/payment bill types (merged: another part may bring them too) and
-- the admin's rights on them
merge into 单据类型 (id, 名称, 前缀) key (id) values (154, '机构收款单', 'JGSK'), (155, '机构付款单', 'JGFK'),
  (158, '机构要货单', 'JGYH');
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  select 1, t.id, a.x, '', 1 from (values 154, 155, 158) t(id)
  cross join (values ('录入'),('查看'),('修改'),('删除'),('过账'),('审核'),('打印')) a(x);
-- and, as for the other types, each user's edit, delete, copy and print options on the branch receipts and payments
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  select r.用户ID, t.id, r.权限项, '', r.权限 from 用户选项权限 r cross join (values 154, 155) t(id)
  where r.权限项 in ('草稿单据修改','草稿单据删除','审核中心单据修改','审核中心单据删除','打印过账单据','打印未过账单据','单据复制');
-- w8b: the branch documents the branches have reconciled (机构往来对账: JGFH-0001), and an older return of 城东分店
-- (机构发货退货单) of ten bottles of water, not reconciled
create table 机构对账 (单据ID int primary key, 对账日期 date);
insert into 单据 values (9201,'JGFT-9201',152,dateadd(day,-50,current_date),null,1,null,2,2,1,14,0,null,1,0,0,'退回临期水');
insert into 单据明细 values (9201,1,2,'瓶',10,1.40,14);
insert into 机构单据 values (9201, 2, 1);
insert into 机构对账 values (7181, current_date);

-- i5a: goods kept by batch and shelf life (批号及保质期管理 of the goods lookups): 康师傅红烧牛肉面, whose batch B001 stands
-- in the main warehouse; a scanned or typed code of it asks for its batch (BatchSelectDialog over Call 90)
create table 批号商品 (商品ID int primary key);
insert into 批号商品 values (3);

-- i8: the admin processes the branches' requisition confirmations as the shipping branch (机构要货确认单处理)
merge into 单据权限 (用户ID, 单据类型ID, 权限项, Direction, 权限) key (用户ID, 单据类型ID, 权限项, Direction)
  values (1, 159, '发货机构处理', '', 1);

-- i5c: the other delivery addresses of the partners (DeliveryAddChoose, Call 107), and the admin's rights on the first two
-- preset sale prices (the bill header's 默认价格: 批发价, 零售价), not on the third (会员价)
create table 送货地址 (往来单位ID int, 序号 int, 联系人 varchar(20), 地址 varchar(100), 手机 varchar(20) default '',
  联系电话 varchar(20) default '', 会员卡ID int default 0, primary key (往来单位ID, 序号));
insert into 送货地址 values (1, 1, '刘强', '南京市玄武区龙蟠路8号红星超市二号仓', '13900000021', '025-83000011', 0),
  (2, 1, '周敏', '南京市鼓楼区湖南路3号', '13900000022', '', 0);
merge into 选项 key (权限项) values ('商品预设售价1'), ('商品预设售价2'), ('商品预设售价3');
merge into 用户选项权限 key (用户ID, 权限项) values (1, '商品预设售价1', 1), (1, '商品预设售价2', 1), (1, '商品预设售价3', 0);
