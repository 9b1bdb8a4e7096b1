-- Schema for the databases and tables that the SQL in src/main/java uses.
-- MariaDB 10.11. Safe to load repeatedly:
--   mysql -h127.0.0.1 -uroot < db/schema.sql
-- Only CREATE statements: no seed or settings rows, no foreign keys, triggers or views.
--
-- Type conventions, from how the Java code reads each column out of DBHelper's
-- Map<String,Object> results:
--   (Integer) cast          -> signed INT (BIGINT/UNSIGNED would come back as Long)
--   (Double) cast           -> DOUBLE
--   (boolean) cast          -> TINYINT(1) NOT NULL DEFAULT 0
--   (String) cast           -> VARCHAR / TEXT
--   dates read via toString -> DATETIME
--   lat/lng                 -> DECIMAL(9,6) everywhere. The code's own CREATE TABLEs
--                              (list_<id>, service_usage_stats_tmp_archive_*) use DECIMAL(9,6),
--                              and the SMS senders match weather text to recipients by
--                              lat.toString() + lng.toString(), so every lat/lng has the same
--                              type and scale.
-- Column widths of subscriber (cellno 14, district 20, tehsil 30, srvc_id 20) match the
-- service_usage_stats_tmp_archive_* tables that the SMS jobs create and fill from subscriber.
--
-- Tables the code creates itself at run time are not shipped here:
--   outdialer.list_<id>, outdialer_congestion.list_<id>   (CREATE TABLE in Create*Job)
--   service_usage_stats_tmp_archive_{gb,kpk,sindh,punjab} (DROP/CREATE in the SMS jobs)
--   outdialer.job_<id>_results                            (written by the dialer; read by
--                                                          CreateIVRCongestionJob: cellno,
--                                                          reason_desc)

-- =====================================================================================
-- telenor_agri: main database (db.url, slave.db.url, master.db.url)
-- =====================================================================================
CREATE DATABASE IF NOT EXISTS telenor_agri DEFAULT CHARACTER SET utf8mb4;
USE telenor_agri;

-- ---------- subscribers ----------

-- cellno is the key the upserts (ON DUPLICATE KEY UPDATE) rely on.
-- alerts_type (SmsSubReceiverGb/Punjab) and alert_type (the IVR/SMS jobs) are both used.
-- status: no statement sets it, yet SmsSubReceiverPunjab and the IVR/SMS jobs take status > 0 as
-- subscribed, so a new row starts at 1.
CREATE TABLE IF NOT EXISTS subscriber (
  cellno           VARCHAR(14)  NOT NULL,
  sub_dt           DATETIME     DEFAULT NULL,
  last_sub_dt      DATETIME     DEFAULT NULL,
  lang             VARCHAR(10)  DEFAULT NULL,
  last_call_dt     DATETIME     DEFAULT NULL,
  is_active        TINYINT(1)   NOT NULL DEFAULT 0,
  status           INT          DEFAULT 1,
  sub_from         VARCHAR(20)  DEFAULT NULL,
  sub_name         VARCHAR(255) DEFAULT NULL,
  province         VARCHAR(50)  DEFAULT NULL,
  district         VARCHAR(20)  DEFAULT NULL,
  tehsil           VARCHAR(30)  DEFAULT NULL,
  lat              DECIMAL(9,6) DEFAULT NULL,
  lng              DECIMAL(9,6) DEFAULT NULL,
  srvc_id          VARCHAR(20)  DEFAULT NULL,
  location_id      INT          DEFAULT NULL,
  crop_focus_id    INT          DEFAULT NULL,
  crop_rates_id    INT          DEFAULT NULL,
  crop_mix         VARCHAR(255) DEFAULT NULL,
  fruit_mix        VARCHAR(255) DEFAULT NULL,
  channel          VARCHAR(10)  DEFAULT NULL,
  bc_mode          VARCHAR(10)  DEFAULT NULL,
  alert_type       INT          DEFAULT NULL,
  alerts_type      INT          DEFAULT NULL,
  dial_count       INT          DEFAULT NULL,
  last_billed_date DATETIME     DEFAULT NULL,
  expiry_date      DATETIME     DEFAULT NULL,
  charging_attempt INT          DEFAULT NULL,
  charging_dt      DATETIME     DEFAULT NULL,
  response         VARCHAR(10)  DEFAULT NULL,
  last_charge_dt   DATETIME     DEFAULT NULL,
  is_free_trial    TINYINT(1)   NOT NULL DEFAULT 0,
  allow_send       TINYINT(1)   NOT NULL DEFAULT 1,
  PRIMARY KEY (cellno)
);

-- Written two ways:
--   ChargingScheduler.PurgeUncharged: INSERT INTO subscriber_unsub SELECT null, cellno, sub_dt,
--     lang, last_call_dt, now(), sub_from, 'PURGED_UNCHARGED'  (8 positional values)
--   SmsSubReceiverGb/Punjab: 21 named columns.
-- So the 8 positional columns come first, in that order; the rest are INVISIBLE.
CREATE TABLE IF NOT EXISTS subscriber_unsub (
  id               INT          NOT NULL AUTO_INCREMENT,
  cellno           VARCHAR(14)  DEFAULT NULL,
  sub_dt           DATETIME     DEFAULT NULL,
  lang             VARCHAR(10)  DEFAULT NULL,
  last_call_dt     DATETIME     DEFAULT NULL,
  unsub_dt         DATETIME     DEFAULT NULL,
  sub_from         VARCHAR(20)  DEFAULT NULL,
  unsub_from       VARCHAR(30)  DEFAULT NULL,
  is_active        TINYINT(1)   DEFAULT NULL INVISIBLE,
  last_billed_date DATETIME     DEFAULT NULL INVISIBLE,
  expiry_date      DATETIME     DEFAULT NULL INVISIBLE,
  charging_attempt INT          DEFAULT NULL INVISIBLE,
  charging_dt      DATETIME     DEFAULT NULL INVISIBLE,
  response         VARCHAR(10)  DEFAULT NULL INVISIBLE,
  sub_name         VARCHAR(255) DEFAULT NULL INVISIBLE,
  crop_focus_id    INT          DEFAULT NULL INVISIBLE,
  location_id      INT          DEFAULT NULL INVISIBLE,
  crop_mix         VARCHAR(255) DEFAULT NULL INVISIBLE,
  fruit_mix        VARCHAR(255) DEFAULT NULL INVISIBLE,
  channel          VARCHAR(10)  DEFAULT NULL INVISIBLE,
  dial_count       INT          DEFAULT NULL INVISIBLE,
  crop_rates_id    INT          DEFAULT NULL INVISIBLE,
  alerts_type      INT          DEFAULT NULL INVISIBLE,
  PRIMARY KEY (id),
  KEY idx_subscriber_unsub_cellno (cellno)
);

-- Upsert key: cellno.
CREATE TABLE IF NOT EXISTS user_profile (
  cellno     VARCHAR(20)  NOT NULL,
  gender     INT          DEFAULT NULL,
  occupation VARCHAR(50)  DEFAULT NULL,
  village    VARCHAR(100) DEFAULT NULL,
  land_size  VARCHAR(20)  DEFAULT NULL,
  land_unit  VARCHAR(20)  DEFAULT NULL,
  comment    VARCHAR(255) DEFAULT NULL,
  dt         DATETIME     DEFAULT NULL,
  PRIMARY KEY (cellno)
);

CREATE TABLE IF NOT EXISTS help_requests (
  id     INT         NOT NULL AUTO_INCREMENT,
  cellno VARCHAR(20) DEFAULT NULL,
  dt     DATETIME    DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_help_requests_cellno (cellno)
);

CREATE TABLE IF NOT EXISTS postpaid_numbers (
  cellno VARCHAR(20) NOT NULL,
  PRIMARY KEY (cellno)
);

CREATE TABLE IF NOT EXISTS telenor_user_base_location (
  id            INT          NOT NULL AUTO_INCREMENT,
  cellno        VARCHAR(20)  DEFAULT NULL,
  location_id   INT          DEFAULT NULL,
  location_name VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_tubl_cellno (cellno)
);

-- ---------- usage statistics ----------

-- Upsert key: (cellno, dt). dt is a DATE: some inserts pass CURDATE(), others NOW()
-- (truncated to the date, a Note only under strict mode), so both count per day.
CREATE TABLE IF NOT EXISTS sub_daily_usage_stats (
  cellno   VARCHAR(20) NOT NULL,
  dt       DATE        NOT NULL,
  sub_dt   DATETIME    DEFAULT NULL,
  mo_calls INT         DEFAULT NULL,
  mt_calls INT         DEFAULT NULL,
  mo_sms   INT         DEFAULT NULL,
  mt_sms   INT         DEFAULT NULL,
  mo_ussd  INT         DEFAULT NULL,
  province VARCHAR(50) DEFAULT NULL,
  UNIQUE KEY uq_sub_daily_usage_stats (cellno, dt)
);

-- Upsert key: (cellno, dt).
CREATE TABLE IF NOT EXISTS service_usage_stats (
  cellno   VARCHAR(20) NOT NULL,
  dt       DATE        NOT NULL,
  sms_sent INT         NOT NULL DEFAULT 0,
  UNIQUE KEY uq_service_usage_stats (cellno, dt)
);

-- ---------- inbound SMS log ----------

-- Written two ways:
--   SmsSubReceiverGb/Punjab: INSERT INTO receive_sms_log VALUES (null,now(),?,?,?,?,?)  (7)
--   SmsSubReceiver: 8 named columns, with province.
-- So province is INVISIBLE. SelectiveCROsMsgLog reads id/serviceid/correlationid as Integer
-- and cuts dt's toString() at '.'.
CREATE TABLE IF NOT EXISTS receive_sms_log (
  id            INT          NOT NULL AUTO_INCREMENT,
  dt            DATETIME     DEFAULT NULL,
  msisdn        VARCHAR(20)  DEFAULT NULL,
  shortcode     VARCHAR(20)  DEFAULT NULL,
  serviceid     INT          DEFAULT NULL,
  correlationid INT          DEFAULT NULL,
  msgdata       TEXT         DEFAULT NULL,
  province      VARCHAR(50)  DEFAULT NULL INVISIBLE,
  PRIMARY KEY (id),
  KEY idx_receive_sms_log_msisdn_dt (msisdn, dt)
);

-- Copies of receive_sms_log rows (id is the source row's id).
CREATE TABLE IF NOT EXISTS receive_sms_log_special (
  id            INT         NOT NULL,
  dt            DATETIME    DEFAULT NULL,
  msisdn        VARCHAR(20) DEFAULT NULL,
  shortcode     VARCHAR(20) DEFAULT NULL,
  serviceid     INT         DEFAULT NULL,
  correlationid INT         DEFAULT NULL,
  msgdata       TEXT        DEFAULT NULL,
  is_processed  INT         DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_receive_sms_log_special_dt (dt)
);

-- ---------- outbound SMS queues ----------

-- id, news_sms_id, crop_rates_id, location_id are read as Integer; srvc_id as String.
-- cellno is the "92..." number queued by the jobs; receiver/msgdata are used by
-- ChargingScheduler.sendSms/sendPreRenewal/PurgeUncharged.
CREATE TABLE IF NOT EXISTS send_sms (
  id            INT          NOT NULL AUTO_INCREMENT,
  cellno        VARCHAR(20)  DEFAULT NULL,
  receiver      VARCHAR(20)  DEFAULT NULL,
  msgdata       TEXT         DEFAULT NULL,
  type          INT          DEFAULT NULL,
  dt            DATETIME     DEFAULT NULL,
  sub_dt        DATETIME     DEFAULT NULL,
  send_dt       DATETIME     DEFAULT NULL,
  status        INT          DEFAULT NULL,
  news_sms_id   INT          DEFAULT NULL,
  crop_focus_id INT          DEFAULT NULL,
  crop_rates_id INT          DEFAULT NULL,
  location_id   INT          DEFAULT NULL,
  srvc_id       VARCHAR(20)  DEFAULT NULL,
  district      VARCHAR(20)  DEFAULT NULL,
  tehsil        VARCHAR(30)  DEFAULT NULL,
  lat           DECIMAL(9,6) DEFAULT NULL,
  lng           DECIMAL(9,6) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_send_sms_status_type_dt (status, type, dt)
);

CREATE TABLE IF NOT EXISTS send_sms_gb (
  id          INT          NOT NULL AUTO_INCREMENT,
  cellno      VARCHAR(20)  DEFAULT NULL,
  type        INT          DEFAULT NULL,
  dt          DATETIME     DEFAULT NULL,
  sub_dt      DATETIME     DEFAULT NULL,
  send_dt     DATETIME     DEFAULT NULL,
  status      INT          DEFAULT NULL,
  news_sms_id INT          DEFAULT NULL,
  district    VARCHAR(20)  DEFAULT NULL,
  tehsil      VARCHAR(30)  DEFAULT NULL,
  lat         DECIMAL(9,6) DEFAULT NULL,
  lng         DECIMAL(9,6) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_send_sms_gb_status_type_dt (status, type, dt)
);

CREATE TABLE IF NOT EXISTS send_sms_kpk LIKE send_sms_gb;

CREATE TABLE IF NOT EXISTS send_sms_sindh LIKE send_sms_gb;

CREATE TABLE IF NOT EXISTS send_sms_archive (
  id            INT         NOT NULL AUTO_INCREMENT,
  cellno        VARCHAR(20) DEFAULT NULL,
  type          INT         DEFAULT NULL,
  dt            DATETIME    DEFAULT NULL,
  send_dt       DATETIME    DEFAULT NULL,
  status        INT         DEFAULT NULL,
  crop_focus_id INT         DEFAULT NULL,
  location_id   INT         DEFAULT NULL,
  news_sms_id   INT         DEFAULT NULL,
  archived_dt   DATETIME    DEFAULT NULL,
  PRIMARY KEY (id)
);

-- ---------- SMS content ----------

CREATE TABLE IF NOT EXISTS sms_push_news (
  id         INT      NOT NULL AUTO_INCREMENT,
  sms_text   TEXT     DEFAULT NULL,
  is_sent    INT      DEFAULT NULL,
  dt_created DATETIME DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sms_push_general_advisory (
  id         INT      NOT NULL AUTO_INCREMENT,
  sms_text   TEXT     DEFAULT NULL,
  is_sent    INT      DEFAULT NULL,
  dt_created DATETIME DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sms_push_advisory (
  id                     INT         NOT NULL AUTO_INCREMENT,
  srvc_id                VARCHAR(20) DEFAULT NULL,
  sms_text_advisory_only TEXT        DEFAULT NULL,
  PRIMARY KEY (id)
);

-- ---------- locations, crops, mandi rates ----------

CREATE TABLE IF NOT EXISTS location (
  id                     INT          NOT NULL,
  location_sms_text      VARCHAR(255) DEFAULT NULL,
  location_sms_text_urdu TEXT         DEFAULT NULL,
  crop_id                INT          DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crops (
  id            INT          NOT NULL,
  crop_sms_text VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS mandi (
  id                  INT  NOT NULL,
  location_id         INT  DEFAULT NULL,
  mandi_name_urdu_hex TEXT DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS mandi_items (
  id                  INT  NOT NULL,
  item_name_urdu_hex  TEXT DEFAULT NULL,
  price_unit_urdu_hex TEXT DEFAULT NULL,
  PRIMARY KEY (id)
);

-- minimum_price/maximum_price are read as Double, the ids as Integer, price_unit as String.
CREATE TABLE IF NOT EXISTS mandi_rates_local (
  id                      INT         NOT NULL AUTO_INCREMENT,
  crop_id_local           INT         DEFAULT NULL,
  mandi_id_local          INT         DEFAULT NULL,
  location_id             INT         DEFAULT NULL,
  price_unit              VARCHAR(50) DEFAULT NULL,
  minimum_price           DOUBLE      DEFAULT NULL,
  maximum_price           DOUBLE      DEFAULT NULL,
  request_date_time_local DATETIME    DEFAULT NULL,
  PRIMARY KEY (id)
);

-- ---------- weather ----------

-- province.id holds the province name ('gb', 'punjab', ...), joined to site.province and
-- matched against siteData province. Do not add name/lat/lng/district/tehsil/province
-- columns here: UpdateGBWeatherForEvening selects those unqualified from site JOIN province.
CREATE TABLE IF NOT EXISTS province (
  id             VARCHAR(20) NOT NULL,
  status         INT         DEFAULT NULL,
  aw_type        INT         DEFAULT NULL,
  eve_start_time TIME        DEFAULT NULL,
  eve_end_time   TIME        DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS site (
  id             INT          NOT NULL AUTO_INCREMENT,
  name           VARCHAR(100) DEFAULT NULL,
  province       VARCHAR(20)  DEFAULT NULL,
  district       VARCHAR(50)  DEFAULT NULL,
  tehsil         VARCHAR(50)  DEFAULT NULL,
  lat            DECIMAL(9,6) DEFAULT NULL,
  lng            DECIMAL(9,6) DEFAULT NULL,
  status         INT          DEFAULT NULL,
  lock_dt        DATETIME     DEFAULT NULL,
  last_update_dt DATETIME     DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS site_update_log (
  id           INT          NOT NULL AUTO_INCREMENT,
  site_id      INT          DEFAULT NULL,
  lat          DECIMAL(9,6) DEFAULT NULL,
  lng          DECIMAL(9,6) DEFAULT NULL,
  request_url  VARCHAR(1000) DEFAULT NULL,
  request_dt   DATETIME     DEFAULT NULL,
  src          VARCHAR(10)  DEFAULT NULL,
  response_dt  DATETIME     DEFAULT NULL,
  response_txt MEDIUMTEXT   DEFAULT NULL,
  min_temp     VARCHAR(20)  DEFAULT NULL,
  max_temp     VARCHAR(20)  DEFAULT NULL,
  icon_code_d1 INT          DEFAULT NULL,
  icon_code_d3 INT          DEFAULT NULL,
  comment      TEXT         DEFAULT NULL,
  PRIMARY KEY (id)
);

-- Daily rows have hrs NULL, hourly rows have hrs = HOUR(...). min_temp/max_temp are bound as
-- strings (raw API text). aw_type is VARCHAR because WeatherService binds '' when the
-- province row is missing or inactive; the SMS jobs compare it with numbers (aw_type = 200).
-- day1_file_id..day3_file_id are only read (WeatherService.getPrevIconCode).
CREATE TABLE IF NOT EXISTS aw_daily_weather (
  id                 INT          NOT NULL AUTO_INCREMENT,
  date               DATE         DEFAULT NULL,
  hrs                INT          DEFAULT NULL,
  province           VARCHAR(20)  DEFAULT NULL,
  district           VARCHAR(50)  DEFAULT NULL,
  tehsil             VARCHAR(50)  DEFAULT NULL,
  lat                DECIMAL(9,6) DEFAULT NULL,
  lng                DECIMAL(9,6) DEFAULT NULL,
  min_temp           VARCHAR(20)  DEFAULT NULL,
  max_temp           VARCHAR(20)  DEFAULT NULL,
  now_file_id        INT          DEFAULT NULL,
  now_file_name      VARCHAR(255) DEFAULT NULL,
  future_file_id     INT          DEFAULT NULL,
  future_file_name   VARCHAR(255) DEFAULT NULL,
  day1_file_id       INT          DEFAULT NULL,
  day2_file_id       INT          DEFAULT NULL,
  day3_file_id       INT          DEFAULT NULL,
  future_file_id_2   INT          DEFAULT NULL,
  future_file_name_2 VARCHAR(255) DEFAULT NULL,
  future_file_id_3   INT          DEFAULT NULL,
  future_file_name_3 VARCHAR(255) DEFAULT NULL,
  future_file_id_4   INT          DEFAULT NULL,
  future_file_name_4 VARCHAR(255) DEFAULT NULL,
  future_file_id_5   INT          DEFAULT NULL,
  future_file_name_5 VARCHAR(255) DEFAULT NULL,
  future_file_id_6   INT          DEFAULT NULL,
  future_file_name_6 VARCHAR(255) DEFAULT NULL,
  sms_text           TEXT         DEFAULT NULL,
  hex_sms_text       TEXT         DEFAULT NULL,
  aw_type            VARCHAR(10)  DEFAULT NULL,
  upload_dt          DATETIME     DEFAULT NULL,
  status             INT          DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_aw_daily_weather_date_lat_lng (date, lat, lng),
  KEY idx_aw_daily_weather_province_date (province, date)
);

CREATE TABLE IF NOT EXISTS aw_parts (
  id         INT         NOT NULL AUTO_INCREMENT,
  province   VARCHAR(20) DEFAULT NULL,
  part_type  INT         DEFAULT NULL,
  aw_type    INT         DEFAULT NULL,
  part_order INT         DEFAULT NULL,
  part_sql   TEXT        DEFAULT NULL,
  part_txt   TEXT        DEFAULT NULL,
  status     INT         DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS aw_conditions (
  id        INT          NOT NULL,
  sms_txt   VARCHAR(255) DEFAULT NULL,
  file_name VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS auto_weather (
  id          INT  NOT NULL AUTO_INCREMENT,
  location_id INT  DEFAULT NULL,
  date        DATE DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS obd_validator (
  id          INT        NOT NULL AUTO_INCREMENT,
  dt          DATETIME   DEFAULT NULL,
  is_approved TINYINT(1) NOT NULL DEFAULT 0,
  status      INT        DEFAULT NULL,
  PRIMARY KEY (id)
);

-- ---------- charging ----------

-- requestId holds a millisecond timestamp (bound as a long or its string form).
CREATE TABLE IF NOT EXISTS charging_request (
  id          INT         NOT NULL AUTO_INCREMENT,
  requestId   BIGINT      DEFAULT NULL,
  cellno      VARCHAR(20) DEFAULT NULL,
  send_dt     DATETIME    DEFAULT NULL,
  response    VARCHAR(10) DEFAULT NULL,
  response_dt DATETIME    DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_charging_request_requestId (requestId)
);

CREATE TABLE IF NOT EXISTS charging_request_renewal LIKE charging_request;

CREATE TABLE IF NOT EXISTS free_trial_subscriber (
  id          INT         NOT NULL AUTO_INCREMENT,
  cellno      VARCHAR(20) DEFAULT NULL,
  dt          DATETIME    DEFAULT NULL,
  expiry_date DATETIME    DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_free_trial_subscriber_cellno (cellno)
);

CREATE TABLE IF NOT EXISTS tmp_charging_list (
  cellno VARCHAR(20) NOT NULL,
  PRIMARY KEY (cellno)
);

-- id and ost_id are read as Integer.
CREATE TABLE IF NOT EXISTS ost_request (
  id     INT         NOT NULL AUTO_INCREMENT,
  cellno VARCHAR(20) DEFAULT NULL,
  ost_id INT         DEFAULT NULL,
  status INT         DEFAULT NULL,
  PRIMARY KEY (id)
);

-- ---------- SMS menus and status ("Intro Me") ----------

CREATE TABLE IF NOT EXISTS menu (
  id        INT          NOT NULL AUTO_INCREMENT,
  menu_type VARCHAR(50)  DEFAULT NULL,
  `option`  VARCHAR(255) DEFAULT NULL,
  msg       TEXT         DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_menu_menu_type (menu_type)
);

CREATE TABLE IF NOT EXISTS menu_engine (
  id          INT          NOT NULL AUTO_INCREMENT,
  menu_type   VARCHAR(50)  DEFAULT NULL,
  `option`    VARCHAR(50)  DEFAULT NULL,
  next_menu   VARCHAR(50)  DEFAULT NULL,
  next_action VARCHAR(100) DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_menu_engine_menu_type (menu_type)
);

CREATE TABLE IF NOT EXISTS sms_history (
  id        INT          NOT NULL AUTO_INCREMENT,
  cellno    VARCHAR(20)  DEFAULT NULL,
  menu_type VARCHAR(50)  DEFAULT NULL,
  `option`  VARCHAR(255) DEFAULT NULL,
  dt        DATETIME     DEFAULT NULL,
  msg       TEXT         DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_sms_history_cellno (cellno)
);

CREATE TABLE IF NOT EXISTS template (
  id            INT         NOT NULL AUTO_INCREMENT,
  template_type VARCHAR(10) DEFAULT NULL,
  template_text TEXT        DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS group_template (
  id            INT  NOT NULL AUTO_INCREMENT,
  template_text TEXT DEFAULT NULL,
  PRIMARY KEY (id)
);

-- id is read as Integer and taken from executeDml's generated key (DirectCommandHandler).
CREATE TABLE IF NOT EXISTS user_status (
  id          INT         NOT NULL AUTO_INCREMENT,
  cellno      VARCHAR(20) DEFAULT NULL,
  dt          DATETIME    DEFAULT NULL,
  status      TEXT        DEFAULT NULL,
  status_type VARCHAR(10) DEFAULT NULL,
  ind_cellno  VARCHAR(20) DEFAULT NULL,
  group_id    INT         DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_user_status_cellno (cellno)
);

-- Exactly (id, group_name, cellno, dt): DirectCommandHandler inserts
-- VALUES (null, group_name, cellno, now()) and uses the generated id.
CREATE TABLE IF NOT EXISTS user_group (
  id         INT          NOT NULL AUTO_INCREMENT,
  group_name VARCHAR(100) DEFAULT NULL,
  cellno     VARCHAR(20)  DEFAULT NULL,
  dt         DATETIME     DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_user_group_cellno (cellno)
);

-- Exactly (id, cellno, member_cellno, group_id): DirectCommandHandler inserts
-- VALUES (null, cellno, member_cellno, group_id).
CREATE TABLE IF NOT EXISTS user_group_member (
  id            INT         NOT NULL AUTO_INCREMENT,
  cellno        VARCHAR(20) DEFAULT NULL,
  member_cellno VARCHAR(20) DEFAULT NULL,
  group_id      INT         DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_user_group_member_cellno (cellno)
);

-- Upsert key: cellno.
CREATE TABLE IF NOT EXISTS last_selected_group (
  cellno     VARCHAR(20)  NOT NULL,
  group_id   INT          DEFAULT NULL,
  group_name VARCHAR(100) DEFAULT NULL,
  PRIMARY KEY (cellno)
);

-- Upsert key: cellno.
CREATE TABLE IF NOT EXISTS last_ind_number (
  cellno     VARCHAR(20) NOT NULL,
  ind_cellno VARCHAR(20) DEFAULT NULL,
  PRIMARY KEY (cellno)
);

-- Upsert key: cellno. template_id is read as Integer.
CREATE TABLE IF NOT EXISTS last_selected_template (
  cellno      VARCHAR(20) NOT NULL,
  template_id INT         DEFAULT NULL,
  PRIMARY KEY (cellno)
);

CREATE TABLE IF NOT EXISTS filter (
  id          INT          NOT NULL AUTO_INCREMENT,
  filter_text VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (id)
);

-- =====================================================================================
-- outdialer: dialer database (outdialer.db.url), used by job/Create*Job.java
-- =====================================================================================
CREATE DATABASE IF NOT EXISTS outdialer DEFAULT CHARACTER SET utf8mb4;
USE outdialer;

-- One row per dial list; the job creators then CREATE TABLE list_<id> themselves.
CREATE TABLE IF NOT EXISTS list (
  id           INT      NOT NULL AUTO_INCREMENT,
  total_record INT      DEFAULT NULL,
  created_dt   DATETIME DEFAULT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS job (
  id               INT          NOT NULL AUTO_INCREMENT,
  title            VARCHAR(255) DEFAULT NULL,
  opt              VARCHAR(50)  DEFAULT NULL,
  service_id       INT          DEFAULT NULL,
  list_id          INT          DEFAULT NULL,
  daily_start_time TIME         DEFAULT NULL,
  daily_end_time   TIME         DEFAULT NULL,
  job_start_dt     DATETIME     DEFAULT NULL,
  job_end_dt       DATETIME     DEFAULT NULL,
  job_share        INT          DEFAULT NULL,
  status           INT          DEFAULT NULL,
  isComplete       BIT(1)       DEFAULT b'0',
  max_ptr          INT          DEFAULT NULL,
  last_ptr         INT          DEFAULT NULL,
  created_by       VARCHAR(50)  DEFAULT NULL,
  created_dt       DATETIME     DEFAULT NULL,
  PRIMARY KEY (id)
);

-- The dialer-side copy of the subscriber base that the list_<id> tables are filled from.
-- Widths match list_<id> (cellno loses its first character on the way).
CREATE TABLE IF NOT EXISTS subscriber_zalnevia (
  cellno        VARCHAR(16)  NOT NULL,
  lang          VARCHAR(10)  DEFAULT NULL,
  sub_name      VARCHAR(255) DEFAULT NULL,
  srvc_id       VARCHAR(255) DEFAULT NULL,
  province      VARCHAR(255) DEFAULT NULL,
  district      VARCHAR(255) DEFAULT NULL,
  tehsil        VARCHAR(30)  DEFAULT NULL,
  lat           DECIMAL(9,6) DEFAULT NULL,
  lng           DECIMAL(9,6) DEFAULT NULL,
  last_sub_dt   DATETIME     DEFAULT NULL,
  status        INT          DEFAULT NULL,
  bc_mode       VARCHAR(10)  DEFAULT NULL,
  alert_type    INT          DEFAULT NULL,
  has_consented INT          DEFAULT NULL,
  PRIMARY KEY (cellno)
);

-- CreateIVRCongestionJob counts its retry calls here, on the outdialer connection.
-- Upsert key: (cellno, dt).
CREATE TABLE IF NOT EXISTS sub_daily_usage_stats LIKE telenor_agri.sub_daily_usage_stats;

-- =====================================================================================
-- outdialer_congestion: CONGESTION_DB_NAME (configured with the trailing dot,
-- "outdialer_congestion."), written by CreateIVRCongestionJob over the outdialer
-- connection. It creates list_<id> here itself.
-- =====================================================================================
CREATE DATABASE IF NOT EXISTS outdialer_congestion DEFAULT CHARACTER SET utf8mb4;
USE outdialer_congestion;

CREATE TABLE IF NOT EXISTS list LIKE outdialer.list;

CREATE TABLE IF NOT EXISTS job LIKE outdialer.job;
