/*
 * Re-runs one target of a subscription instance. It finds the target entry and the instance's
 * request id, and takes the next retry number. It then records a queued target node log and
 * publishes a TARGET queue message with the same JSON input.
 */
package kd.isc.kem.core.subscribe;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.exception.KemErrorCode;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.core.subscribe.model.TargetInput;

public class SubscriberManager {
    /**
     * Node type code of event nodes.
     */
    public static final String NODE_EVENT = "1";
    /**
     * Node type code of target nodes; used as fnodetype in the node log.
     */
    public static final String NODE_TARGET = "4";
    /**
     * Node log status code meaning queued.
     */
    public static final String NODE_QUEUED = "2";

    /** Runs a target of a subscription instance again: a new target node log and a queued target message. */
    public static void retryTarget(long subInstanceId, long subId, NodeOutput sourceOutput, long targetId, int retryType) {
        // The query returns one row per target entry, so the entry whose id equals targetId is
        // picked. Only kem_subscribe is searched, and no match raises TargetNotFound.
        DynamicObject target = QueryServiceHelper.query("kem_subscribe", "id,target_entry.id,target_entry.actiontype.id",
                new QFilter("id", "=", subId).toArray()).stream()
                .filter(row -> row.get("target_entry.id") != null && row.getLong("target_entry.id") == targetId).findFirst()
                .orElseThrow(() -> new KemException(KemErrorCode.TargetNotFound,
                        ResManager.loadKDString("订阅%1$s的目标%2$s不存在。", "SubscriberManager_0", "isc-kem-formplugin", subId, targetId)));
        String route = ConfigConstant.DB_ROUTE;
        // The request id of the instance's log row, or null if there is none.
        String requestId = DB.query(route, "select frequestid from t_kem_log where flogid = ?", new Object[]{subInstanceId},
                it -> it.next() ? it.getString("frequestid") : null);
        // The next retry number of this target in this instance. With earlier retries 1 and 2 it
        // is 3; with none, coalesce gives 0, so it is 1.
        long seq = DB.query(route, "select coalesce(max(fretryseq), 0) fseq from t_kem_nodelog"
                + " where flogid = ? and fnodeid = ? and fnodetype = ?", new Object[]{subInstanceId, targetId, NODE_TARGET},
                it -> it.next() ? it.getLong("fseq") : 0L) + 1;
        TargetInput input = new TargetInput();
        input.setSubId(subId);
        input.setTargetId(targetId);
        // The source output's data is kept under originalData. A null output gives a map holding
        // null, which singletonMap allows.
        input.setData(Collections.<String, Object>singletonMap("originalData", sourceOutput == null ? null : sourceOutput.getData()));
        // The same JSON text becomes the node log input and the queue message data. As a String,
        // KemQueue stores it unchanged.
        String json = JacksonUtil.writeValueAsString(input);
        Date now = new Date();
        DB.update(route, "insert into t_kem_nodelog (fid, flogid, fsubid, fnodeid, fnodetype, fstatus, factiontypeid,"
                + " fretryseq, fretrytype, fopdate, finput_tag, frequestid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{ID.genLongId(), subInstanceId, subId, targetId, NODE_TARGET, NODE_QUEUED,
                        target.getLong("target_entry.actiontype.id"), seq, retryType, new Timestamp(now.getTime()), json, requestId});
        // The remark carries the target id, and the message shares the node log's timestamp.
        KemQueueFactory.getQueue(KemQueueFactory.TARGET_QUEUE).publish(ID.genLongId(), KemQueueFactory.TARGET_QUEUE,
                KemQueueType.TARGET, KemQueuePriority.NORMAL, now, 1, json, subId, subInstanceId, String.valueOf(targetId), requestId);
    }
}
