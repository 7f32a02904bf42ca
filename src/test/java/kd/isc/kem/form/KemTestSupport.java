package kd.isc.kem.form;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.core.event.KemEventFactory;

/** Base of the tests: a clean store per test, and the host's ways to open forms and put records. */
public abstract class KemTestSupport {

    @BeforeEach
    void cleanStore() {
        Store.reset();
        KemEventFactory.getEventService().clearCache();
        RequestContextCreator.restoreForMQ(null);
        System.clearProperty("env.type");
    }

    protected static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormHost.open(p);
    }

    protected static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return FormHost.open(p);
    }

    protected static ListView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return (ListView) FormHost.open(p);
    }

    /** Stores a record of the entity with the given property/value pairs. */
    protected static DynamicObject save(String entity, Object... pairs) {
        DynamicObject o = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            o.set((String) pairs[i], pairs[i + 1]);
        }
        return Store.save(o);
    }

    /** Runs module SQL with parameters on the runtime database. */
    protected static void sql(String sql, Object... params) {
        DB.update("iscb", sql, params);
    }
}
