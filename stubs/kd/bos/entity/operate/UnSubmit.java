// Stand-in for the host platform: the unsubmit operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class UnSubmit extends AbstractOperate {
}
