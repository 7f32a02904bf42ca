/*
 * Looks up events by number, caching each one, and fans a payload out to their subscriptions.
 * getEvent is called before publish so that a missing or disabled event throws before anything is
 * queued. publish searches both subscription entities for subscriptions with status B and inserts
 * one EVENT queue message for each, with a fresh instance id. It then marks the trigger log as
 * succeeded when one is given. publishCustomEvent and publishBySubId differ only in how they find
 * the event, the remark and the subscription filter.
 */
package kd.isc.kem.core.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.exception.KemErrorCode;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.log.KemEventTriggerLogHelper;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueType;

/** Publishes events: one queued event message per published subscription of the event. */
public class EventServiceImpl {
    private static final String P = "isc-kem-formplugin";
    /**
     * Searched in this order. publishBySubId stops at the first entity that has the id.
     */
    private static final String[] SUB_ENTITIES = {"kem_subscribe", "kem_subscribe_src"};
    /**
     * Keyed by event number and shared through KemEventFactory. Enable changes are not seen until
     * clearCache runs. A lookup that finds nothing is not stored, because computeIfAbsent records
     * no mapping for a null result.
     */
    private final Map<String, DynamicObject> events = new ConcurrentHashMap<>();

    public List<EventPubInfo> publishCustomEvent(String number, Map<String, Object> data, long triggerLogId,
            String messageId, String requestId) {
        // For example, number "ORD" and messageId "m1" give the remark "ORD m1"; a null or empty
        // messageId gives just "ORD".
        String remark = messageId == null || messageId.isEmpty() ? number : number + " " + messageId;
        return publish(getEvent(number), data, null, remark, triggerLogId, requestId);
    }

    /** Publishes to the one subscription if it is published and its event enabled. */
    public List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data, String requestId) {
        for (String entity : SUB_ENTITIES) {
            // A subscription id that exists in neither entity falls through to
            // SubscriptionNotFound.
            DynamicObject sub = QueryServiceHelper.queryOne(entity, "id,eventid.number",
                    new QFilter("id", "=", subId).toArray());
            if (sub != null) {
                String number = sub.getString("eventid.number");
                // Passing subId restricts publish to this one subscription, so a subscription
                // whose status is not B yields an empty list. Trigger log id 0 skips the log
                // update.
                return publish(getEvent(number), data, subId, number, 0L, requestId);
            }
        }
        throw new KemException(KemErrorCode.SubscriptionNotFound,
                ResManager.loadKDString("订阅不存在：%s", "EventServiceImpl_0", P, subId));
    }

    public void clearCache() {
        events.clear();
    }

    /** The event of this number (cached), or KemException when there is none or it is disabled. */
    DynamicObject getEvent(String number) {
        // A null number bypasses the map, since ConcurrentHashMap rejects null keys, and ends in
        // EventNotFound.
        DynamicObject event = number == null ? null : events.computeIfAbsent(number, n -> QueryServiceHelper.queryOne(
                "kem_event", "id,number,name,enable,eventtype", new QFilter("number", "=", n).toArray()));
        if (event == null) {
            throw new KemException(KemErrorCode.EventNotFound,
                    ResManager.loadKDString("事件不存在：%s", "EventServiceImpl_1", P, number));
        }
        // Only "0" counts as disabled; every other value is treated as enabled.
        if ("0".equals(event.getString("enable"))) {
            throw new KemException(KemErrorCode.EventDisabled,
                    ResManager.loadKDString("事件已禁用：%s", "EventServiceImpl_2", P, number));
        }
        return event;
    }

    List<EventPubInfo> publish(DynamicObject event, Map<String, Object> data, Long subId, String remark,
            long triggerLogId, String requestId) {
        // Status "B" selects published subscriptions only.
        QFilter filter = new QFilter("eventid.id", "=", event.getLong("id")).and(new QFilter("status", "=", "B"));
        if (subId != null) {
            filter = filter.and(new QFilter("id", "=", subId));
        }
        List<EventPubInfo> infos = new ArrayList<>();
        for (String entity : SUB_ENTITIES) {
            for (DynamicObject sub : QueryServiceHelper.query(entity, "id", filter.toArray())) {
                long instanceId = ID.genLongId();
                // Every message gets its own id, separate from instanceId. It starts with times 1,
                // normal priority and the current time.
                KemQueueFactory.getQueue(KemQueueFactory.EVENT_QUEUE).publish(ID.genLongId(), KemQueueFactory.EVENT_QUEUE,
                        KemQueueType.EVENT, KemQueuePriority.NORMAL, new Date(), 1, data, sub.getLong("id"), instanceId,
                        remark, requestId);
                infos.add(new EventPubInfo(true, sub.getLong("id"), instanceId, null));
            }
        }
        // The trigger log is marked succeeded even when no subscription matched and the list is
        // empty.
        if (triggerLogId > 0) {
            KemEventTriggerLogHelper.success(triggerLogId);
        }
        return infos;
    }
}
