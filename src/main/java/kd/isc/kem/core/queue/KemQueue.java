/*
 * Stores queue messages as rows of t_kem_queue. Each publish inserts one row with status C1 and
 * sets both time columns to the given createTime. It also saves the payload as text and the
 * current user's request context as JSON, so the message can later be handled under that user.
 */
package kd.isc.kem.core.queue;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.util.JacksonUtil;

/** A named message queue stored in t_kem_queue; publishing inserts a queued (C1) message. */
public class KemQueue {
    public static final String STATUS_QUEUED = "C1";
    private static final String INSERT = "insert into t_kem_queue (fid, fqueue, ftype, fpriority, fstatus, fdata, fsubid,"
            + " fsubinstanceid, fcreatetime, fmodifytime, ftimes, fremark, frequestid, fctx)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Used as fqueue only when publish is given a null queue name.
     */
    private final String name;

    KemQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void publish(long id, String queue, KemQueueType type, KemQueuePriority priority, Date createTime,
            int times, Object data, Long subId, long subInstanceId, String remark, String requestId) {
        // createTime must not be null.
        Timestamp now = new Timestamp(createTime.getTime());
        // A String is stored verbatim, as SubscriberManager passes JSON it has already built; null
        // stays null. Any other object is written by Jackson, so a map with orderNo=A-1 becomes
        // {"orderNo":"A-1"}.
        String text = data == null || data instanceof String ? (String) data : JacksonUtil.writeValueAsString(data);
        // The message id comes from the caller; subId may be null.
        DB.update(ConfigConstant.DB_ROUTE, INSERT, new Object[]{id, queue == null ? name : queue, type.getType(),
                priority.getPriority(), STATUS_QUEUED, text, subId, subInstanceId, now, now, times, remark, requestId,
                currentContext()});
    }

    private static String currentContext() {
        // With no request context, fctx is stored as null.
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            return null;
        }
        KemQueueRequestContext ctx = new KemQueueRequestContext();
        // The user id is stored as text.
        ctx.setUserId(String.valueOf(rc.getUserId()));
        ctx.setUserName(rc.getUserName());
        ctx.setAccountId(rc.getAccountId());
        ctx.setTenantId(rc.getTenantId());
        return JacksonUtil.writeValueAsString(ctx);
    }
}
