-- Run at start after actable has created the model tables (see StationApplication).

-- Tables that only the project's own SQL reaches, in their plainest form.
CREATE TABLE IF NOT EXISTS `sys_adcode_geo` (
  `adcode` varchar(20) NOT NULL PRIMARY KEY COMMENT '行政区划编码',
  `name` varchar(100) NOT NULL COMMENT '名称',
  `lng` varchar(20) DEFAULT NULL COMMENT '经度',
  `lat` varchar(20) DEFAULT NULL COMMENT '纬度'
) DEFAULT CHARSET=utf8mb4 COMMENT='行政区划经纬度';

CREATE TABLE IF NOT EXISTS `sys_zy_china3` (
  `province_name` varchar(100) DEFAULT NULL,
  `province_code` varchar(20) DEFAULT NULL,
  `city_name` varchar(100) DEFAULT NULL,
  `city_code` varchar(20) DEFAULT NULL,
  `area_name` varchar(100) DEFAULT NULL,
  `area_code` varchar(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4 COMMENT='省市区编码';

CREATE TABLE IF NOT EXISTS `esource_project_field` (
  `id` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `project_id` int NOT NULL,
  `table_name` varchar(100) NOT NULL,
  `parent_table_name` varchar(100) DEFAULT NULL,
  `search_fields` varchar(2000) DEFAULT NULL,
  `display_order` int DEFAULT 0,
  `status` int NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8mb4 COMMENT='项目检索字段';

CREATE TABLE IF NOT EXISTS `metadata_icd10` (
  `value` varchar(50) NOT NULL PRIMARY KEY COMMENT '编码',
  `label` varchar(255) NOT NULL COMMENT '名称',
  `pinyin` varchar(255) DEFAULT NULL COMMENT '拼音首字母',
  `capture` int NOT NULL DEFAULT 0 COMMENT '排序权重'
) DEFAULT CHARSET=utf8mb4 COMMENT='ICD-10诊断编码';

CREATE TABLE IF NOT EXISTS `metadata_icd9` (
  `value` varchar(50) NOT NULL PRIMARY KEY COMMENT '编码',
  `label` varchar(255) NOT NULL COMMENT '名称',
  `pinyin` varchar(255) DEFAULT NULL COMMENT '拼音首字母',
  `capture` int NOT NULL DEFAULT 0 COMMENT '排序权重'
) DEFAULT CHARSET=utf8mb4 COMMENT='ICD-9手术编码';

-- The first system account (password Station@2026), so that login works on a new database.
INSERT IGNORE INTO `sys_user` (`id`, `user_name`, `password`, `salt`, `real_name`, `user_type`, `user_status`, `status`, `create_time`)
VALUES ('admin', 'admin', 'a1f38fe16b565bf94c0960828ca2312e468feb1a52327448c12163bcf432c484', '5f3c9a1b2d4e6f70',
        '系统管理员', 1, 1, 1, NOW());
