/*
 * Writes the outcome status, error text and modification time onto a t_kem_trigger_log row
 * identified by its id.
 */
package kd.isc.kem.core.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.isc.kem.common.constants.ConfigConstant;

/** Outcome of an event trigger on its t_kem_trigger_log row: status 1 succeeded, 0 failed. */
public class KemEventTriggerLogHelper {
    public static final String SUCCESS = "1";
    public static final String FAIL = "0";

    public static void fail(TriggerLogModel model) {
        String error = null;
        // The full stack trace goes into ferror_tag. With no exception the error is written as
        // null.
        if (model.getEx() != null) {
            StringWriter w = new StringWriter();
            model.getEx().printStackTrace(new PrintWriter(w));
            error = w.toString();
        }
        update(model.getTriggerLogId(), FAIL, error);
    }

    public static void success(long triggerLogId) {
        // A success writes a null error, clearing any earlier one.
        update(triggerLogId, SUCCESS, null);
    }

    private static void update(long id, String status, String error) {
        // If no row has this fid, no row is changed.
        DB.update(ConfigConstant.DB_ROUTE, "update t_kem_trigger_log set fstatus = ?, ferror_tag = ?, fmodifytime = ? where fid = ?",
                new Object[]{status, error, new Timestamp(System.currentTimeMillis()), id});
    }
}
