/*
 * Stores records through each list's import operation, then hands them to the PostHandlerFactory
 * handler named by the entity, and checks the record and the event service afterwards.
 */
package kd.isc.kem.form.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.data.Store;
import kd.isc.iscb.platform.core.dts.handler.PostHandlerFactory;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.form.KemTestSupport;

/** What the import does after each record: the handler registered for its entity runs on it. */
public class KemPostHandlerTest extends KemTestSupport {

    /**
     * The import operation runs before the save, and the record is reloaded so the test works on
     * the stored copy.
     */
    private static DynamicObject imported(String entity, Object... pairs) {
        openList(entity).invokeOperation("import");
        return Store.load(entity, save(entity, pairs).getPkValue());
    }

    private static void afterImport(DynamicObject o) {
        PostHandlerFactory.getHandler(o.getDynamicObjectType().getName()).handle(o);
    }

    @Test
    void publishedRecordIsUnsubmittedAndResetWithSecretsCleared() {
        DynamicObject o = null;
        // Status B becomes A both on the object and in the store, for each of the three
        // subscription entities.
        for (String entity : new String[]{"kem_subscribe", "kem_subscribe_src", "kem_sub_open"}) {
            o = imported(entity, "number", "s1", "status", "B", "cypky", "k1", "fcypky", "k2",
                "signsecretkey", "k3", "fsignsecretkey", "k4");
            afterImport(o);
            assertEquals("A", o.getString("status"), entity);
            assertEquals("A", Store.load(entity, o.getPkValue()).getString("status"), entity);
        }
        // o holds the last loop record, so key clearing is checked on kem_sub_open.
        for (String secret : new String[]{"cypky", "fcypky", "signsecretkey", "fsignsecretkey"}) {
            assertNull(o.get(secret), secret);
        }
        // a record new to this account is only reset
        DynamicObject fresh = new DynamicObject("kem_subscribe");
        // Id 5 was never stored: the handler resets the object's status but the store still has no
        // record.
        fresh.set("id", 5L);
        fresh.set("status", "B");
        afterImport(fresh);
        assertEquals("A", fresh.getString("status"));
        assertNull(Store.load("kem_subscribe", 5L));
    }

    @Test
    void importedEventTakesEffect() {
        for (String entity : new String[]{"kem_event", "kem_event_open"}) {
            // Each round starts empty so the E1 stored and cached in the previous round cannot
            // answer.
            Store.reset();
            KemEventFactory.getEventService().clearCache();
            DynamicObject e = imported("kem_event", "number", "E1", "enable", "1");
            // Publishing works while the event is enabled; after the disabled record is saved and
            // the handler named by entity runs, publishing throws, for both handler names.
            KemEventFactory.getEventService().publishCustomEvent("E1", Collections.emptyMap(), 0L, null, "r1");
            e.set("enable", "0");
            Store.save(e);
            PostHandlerFactory.getHandler(entity).handle(e);
            assertThrows(KemException.class,
                () -> KemEventFactory.getEventService().publishCustomEvent("E1", Collections.emptyMap(), 0L, null, "r1"), entity);
        }
    }
}
