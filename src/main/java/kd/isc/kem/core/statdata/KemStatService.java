/*
 * Keeps hourly event trigger totals in kem_statdata_sum. Each call makes sure the row for the
 * current hour exists, then adds the counts to it.
 */
package kd.isc.kem.core.statdata;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.isc.kem.common.constants.ConfigConstant;

/** Counts in kem_statdata_sum: type 1 rows hold an hour (time = its start in epoch milliseconds). */
public class KemStatService {
    /**
     * A single instance, so the synchronized method serializes callers within one JVM.
     */
    private static final KemStatService INSTANCE = new KemStatService();
    private static final String HOUR_ROW = " where type = 1 and time = ? and evtid = 0 and dsid = 0 and subid = 0";

    public static KemStatService getInstance() {
        return INSTANCE;
    }

    /** Adds event triggers (all, succeeded, failed) to the current hour's totals. */
    public synchronized void collectTriggerCount(int total, int succ, int fail) {
        // The hour start in the JVM's default time zone as epoch milliseconds; a call at 10:37
        // uses 10:00.
        long hour = Timestamp.valueOf(LocalDateTime.now().truncatedTo(ChronoUnit.HOURS)).getTime();
        // Inserts the hour row only if it is missing. The hour is bound twice: once for the new
        // row and once for the existence check. It must run before the update, which changes only
        // an existing row.
        DB.update(ConfigConstant.DB_ROUTE, "insert into kem_statdata_sum (id, type, time) select ?, 1, ?"
                + " where not exists (select 1 from kem_statdata_sum" + HOUR_ROW + ")", new Object[]{ID.genLongId(), hour, hour});
        DB.update(ConfigConstant.DB_ROUTE, "update kem_statdata_sum set evttriggercnt = evttriggercnt + ?,"
                + " evttriggersuccnt = evttriggersuccnt + ?, evttriggerfailcnt = evttriggerfailcnt + ?" + HOUR_ROW,
                new Object[]{total, succ, fail, hour});
    }
}
