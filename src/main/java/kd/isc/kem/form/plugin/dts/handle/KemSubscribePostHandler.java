/*
 * Post-import handler for kem_subscribe. When the stored record with the incoming object's primary
 * key has status "B", it runs the unsubmit operation on that record, then sets the incoming
 * object's status to "A".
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

public class KemSubscribePostHandler implements PostHandler {
	@Override
	public void handle(DynamicObject o) {
		// 撤销提交并重置为暂存状态
		Object pkValue = o.getPkValue();
		this.unsubmitSub(pkValue);
		o.set("status", "A");
	}

	private void unsubmitSub(Object pkValue) {
		DynamicObject one = QueryServiceHelper.queryOne("kem_subscribe", "status", new QFilter("id", "=", pkValue).toArray());
		// A missing record or any status other than "B" skips the unsubmit, so an import of a new
		// id only gets its status reset.
		if (one == null || !"B".equals(one.getString("status"))) {
			return;
		}
		OperationResult result = OperationServiceHelper.executeOperate("unsubmit", "kem_subscribe", new Object[] { pkValue }, OperateOption.create());
		try {
			// A failed result is rethrown as KemException with the primary key as text, aborting
			// handle before the status is set.
			CommonUtil.check(result);
		} catch (Throwable e) {
			throw new KemException(e, "isc-kem-formplugin", "subId {0} unsubmit error", new Object[] { D.s(pkValue) });
		}
	}
}
