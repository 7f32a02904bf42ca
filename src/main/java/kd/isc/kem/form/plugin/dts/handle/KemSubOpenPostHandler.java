/*
 * Post-import handler for kem_sub_open. handle first unsubmits the stored record with the same
 * primary key when its status is "B". It then sets the incoming object's status to "A" and clears
 * the four key and signing fields that KemEntityAndFieldsFilter also lists as ignored.
 */
package kd.isc.kem.form.plugin.dts.handle;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.isc.util.dt.D;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dts.handler.PostHandler;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.kem.common.exception.KemException;

public class KemSubOpenPostHandler implements PostHandler {
	@Override
	public void handle(DynamicObject o) {
		Object pkValue = o.getPkValue();
		// The stored status is read before the incoming object changes; "A" is set whether or not
		// an unsubmit ran.
		this.unsubmitSub(pkValue);
		o.set("status", "A");
		// 清空加密的字段
		o.set("cypky", null);
		o.set("fcypky", null);
		o.set("signsecretkey", null);
		o.set("fsignsecretkey", null);
	}

	private void unsubmitSub(Object pkValue) {
		DynamicObject one = QueryServiceHelper.queryOne("kem_sub_open", "status", new QFilter("id", "=", pkValue).toArray());
		// A missing stored record, as for a new id, or any status other than "B" leaves nothing to
		// unsubmit.
		if (one == null || !"B".equals(one.getString("status"))) {
			return;
		}
		OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "kem_sub_open", new Object[] { pkValue }, OperateOption.create());
		try {
			// A failed check is rethrown as KemException carrying the primary key, which stops
			// handle before the object is changed.
			CommonUtil.check(result);
		} catch (Throwable e) {
			throw new KemException(e, "isc-kem-formplugin", "subId {0} unsubmit error", new Object[] { D.s(pkValue) });
		}
	}
}
