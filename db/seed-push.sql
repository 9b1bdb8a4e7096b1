-- Settings data of the SMS push jobs, loaded by bin/db-setup after db/schema.sql; idempotent.
USE telenor_agri;

-- SelectiveCROsMsgLog.insertIntoReceiveSmsLogSpecial copies the receive_sms_log rows newer than
-- the latest dt of receive_sms_log_special, so the table needs a first row to start from (id 0:
-- receive_sms_log ids start at 1).
INSERT IGNORE INTO receive_sms_log_special (id, dt, msisdn, is_processed) VALUES (0, '2000-01-01 00:00:00', NULL, 100);
