-- Runtime records of the event module (H2). Statements end with ';' at line end.
-- Message queue: ftype 1 event, 3 target; fstatus C1 queued, E1 finished, T1 error, F1 discarded.
CREATE TABLE t_kem_queue (fid BIGINT PRIMARY KEY, fqueue VARCHAR(100), ftype INT, fpriority INT, fstatus VARCHAR(4),
  fdata VARCHAR, fsubid BIGINT, fsubinstanceid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, ftimes INT,
  fremark VARCHAR(500), frequestid VARCHAR(64), fctx VARCHAR(2000));
-- Subscription instance logs (flogid = instance id): fstatus 0 failed, 1 running, 2 succeeded, 3 partly succeeded, 4 ignored.
CREATE TABLE t_kem_log (flogid BIGINT PRIMARY KEY, fsubid BIGINT, fsubnumber VARCHAR(100), fsubname VARCHAR(200),
  fsub_version VARCHAR(20), feventid BIGINT, feventnumber VARCHAR(100), feventname VARCHAR(200), fmsgid VARCHAR(100),
  fstatus VARCHAR(4), fopdate TIMESTAMP, fcost BIGINT, frequestid VARCHAR(64), fopdesc VARCHAR(2000));
-- Node logs of an instance: fnodetype 1 event (source), 4 target (fnodeid = target entry id);
-- fstatus 0 failed, 1 succeeded, 2 queued.
CREATE TABLE t_kem_nodelog (fid BIGINT PRIMARY KEY, flogid BIGINT, fsubid BIGINT, fnodeid BIGINT, fnodetype VARCHAR(4),
  fstatus VARCHAR(4), fopdate TIMESTAMP, factiontypeid BIGINT, fretryseq INT, fretrytype INT, fcost BIGINT,
  fmessage_tag VARCHAR, finput_tag VARCHAR, foutput_tag VARCHAR, frequestid VARCHAR(64));
-- Event trigger logs: feventtype 1 SDK, 2 WebHook; fstatus 0 failed, 1 succeeded.
CREATE TABLE t_kem_trigger_log (fid BIGINT PRIMARY KEY, feventtype INT, feventnumber VARCHAR(100), fstatus VARCHAR(4),
  fdata_tag VARCHAR, fext_tag VARCHAR, fmessageid VARCHAR(100), frequestid VARCHAR(64), ferror_tag VARCHAR,
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
-- Statistics: type 1 per hour, 2 per day by event/data source/subscription, 7 per day; time = epoch milliseconds.
CREATE TABLE kem_statdata_sum (id BIGINT PRIMARY KEY, type INT, time BIGINT, evtid BIGINT DEFAULT 0 NOT NULL,
  dsid BIGINT DEFAULT 0 NOT NULL, subid BIGINT DEFAULT 0 NOT NULL, evttype INT DEFAULT 0 NOT NULL,
  subinstcnt BIGINT DEFAULT 0 NOT NULL, evtoutcnt BIGINT DEFAULT 0 NOT NULL, evtincnt BIGINT DEFAULT 0 NOT NULL,
  evttriggercnt BIGINT DEFAULT 0 NOT NULL, evttriggersuccnt BIGINT DEFAULT 0 NOT NULL, evttriggerfailcnt BIGINT DEFAULT 0 NOT NULL,
  subinstfailcnt BIGINT DEFAULT 0 NOT NULL, subinstsuccnt BIGINT DEFAULT 0 NOT NULL, subinstpartsuccnt BIGINT DEFAULT 0 NOT NULL,
  subinstignorecnt BIGINT DEFAULT 0 NOT NULL);
-- Entities reading the records above (column = property name).
CREATE VIEW kem_msg_queue AS SELECT fid id, fqueue queue, ftype type, fpriority priority, fstatus status, fdata data,
  fsubid subid, fsubinstanceid subinstanceid, fcreatetime createtime, fmodifytime modifytime, ftimes times,
  fremark remark, frequestid requestid, fctx ctx FROM t_kem_queue;
CREATE VIEW kem_log_bill AS SELECT flogid id, fsubid subid, fsubnumber subnumber, fsubname subname,
  fsub_version sub_version, feventid eventid, feventnumber eventnumber, feventname eventname, fmsgid msgid,
  fstatus status, fopdate opdate, fcost cost, frequestid requestid, fopdesc opdesc FROM t_kem_log;
CREATE VIEW kem_log AS SELECT * FROM kem_log_bill;
CREATE VIEW kem_open_log AS SELECT * FROM kem_log_bill;
CREATE VIEW kem_open_log_bill AS SELECT * FROM kem_log_bill;
CREATE VIEW kem_nodelog_bill AS SELECT fid id, flogid logid, fsubid subid, fnodeid nodeid, fnodetype nodetype,
  fstatus status, fopdate opdate, factiontypeid actiontypeid, fretryseq retryseq, fretrytype retrytype, fcost cost,
  fmessage_tag message_tag, finput_tag input_tag, foutput_tag output_tag, frequestid requestid FROM t_kem_nodelog;
CREATE VIEW kem_nodelog AS SELECT * FROM kem_nodelog_bill;
CREATE VIEW kem_trigger_log AS SELECT fid id, feventtype eventtype, feventnumber eventnumber, fstatus status,
  fdata_tag data_tag, fext_tag ext_tag, fmessageid messageid, frequestid requestid, ferror_tag error_tag,
  fcreatetime createtime, fmodifytime modifytime FROM t_kem_trigger_log;
