-- Settings rows of the weather sync jobs (UpdateWeatherScheduler, UpdateFailedSitesScheduler,
-- UpdateGBWeatherForEvening through WeatherService). Loaded by bin/db-setup after db/schema.sql;
-- INSERT IGNORE with fixed keys, so loading it again changes nothing.
USE telenor_agri;

-- Provinces: WeatherService stores aw_type on the day's row (the SMS jobs read gb 200, sindh 300,
-- kpk 400). No eve_start_time/eve_end_time: aw_time is 0 (morning).
INSERT IGNORE INTO province (id, status, aw_type) VALUES
  ('punjab', 1, 100), ('gb', 1, 200), ('sindh', 1, 300), ('kpk', 1, 400);

-- One row per icon code that standin.WeatherApi sends: file name (now_file_name and
-- future_file_name*) and the SMS words.
INSERT IGNORE INTO aw_conditions (id, sms_txt, file_name) VALUES
  (32, 'Sunny', 'sunny.wav'),
  (34, 'Mostly sunny', 'mostly_sunny.wav'),
  (30, 'Partly cloudy', 'partly_cloudy.wav'),
  (28, 'Mostly cloudy', 'mostly_cloudy.wav'),
  (26, 'Cloudy', 'cloudy.wav'),
  (11, 'Rain', 'rain.wav'),
  (4, 'Thunderstorms', 'thunderstorms.wav');

-- The SMS (part_type 100), for every province (province NULL) and both aw_times (aw_type NULL),
-- joined by spaces in part_order: fixed text, or SQL whose {placeholders} WeatherService fills
-- with quoted values. The text must hold no ';' or '&' (HexCodeHelper.getHexacode reads them as
-- entity marks). E.g. "Weather today: Sunny, 21-35C. Tomorrow: Cloudy. Saturday: Rain. ..."
INSERT IGNORE INTO aw_parts (id, province, part_type, aw_type, part_order, part_sql, part_txt, status) VALUES
  (1, NULL, 100, NULL, 1, NULL, 'Weather today:', 1),
  (2, NULL, 100, NULL, 2, 'SELECT CONCAT(sms_txt, '', '', ROUND({min_temp}), ''-'', ROUND({max_temp}), ''C.'') FROM aw_conditions WHERE id = {now_icon_id}', NULL, 1),
  (3, NULL, 100, NULL, 3, NULL, 'Tomorrow:', 1),
  (4, NULL, 100, NULL, 4, 'SELECT CONCAT(sms_txt, ''.'') FROM aw_conditions WHERE id = {future_icon_id}', NULL, 1),
  (5, NULL, 100, NULL, 5, 'SELECT CONCAT(UPPER(LEFT({day1_id}, 1)), SUBSTRING({day1_id}, 2), '': '', sms_txt, ''.'') FROM aw_conditions WHERE id = {iconCodeOfDay1}', NULL, 1),
  (6, NULL, 100, NULL, 6, 'SELECT CONCAT(UPPER(LEFT({day2_id}, 1)), SUBSTRING({day2_id}, 2), '': '', sms_txt, ''.'') FROM aw_conditions WHERE id = {iconCodeOfDay2}', NULL, 1),
  (7, NULL, 100, NULL, 7, 'SELECT CONCAT(UPPER(LEFT({day3_id}, 1)), SUBSTRING({day3_id}, 2), '': '', sms_txt, ''.'') FROM aw_conditions WHERE id = {iconCodeOfDay3}', NULL, 1);
