/*
 * Loads one service-flow record by id and maps each row of its inputs entry to a ServiceFlowParam,
 * taking the stored var_* columns and is_array as the values.
 */
package kd.isc.kem.form.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads a service flow's input variables from the stored flow record (entity isc_service_flow, entry inputs). */
public class ServiceFlowUtil {
    public static final String ENTITY = "isc_service_flow";
    public static final String ENTRY_INPUTS = "inputs";

    private ServiceFlowUtil() {
    }

    public static List<ServiceFlowParam> getInputs(long flowId) {
        List<ServiceFlowParam> inputs = new ArrayList<>();
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, ENTITY);
        // A missing record and a missing inputs entry both yield an empty list rather than null,
        // so callers can iterate the result without checks.
        if (flow == null || flow.getDynamicObjectCollection(ENTRY_INPUTS) == null) {
            return inputs;
        }
        // Row order of the entry is kept.
        for (DynamicObject row : flow.getDynamicObjectCollection(ENTRY_INPUTS)) {
            inputs.add(new ServiceFlowParam(row.getLong("id"), row.getLong("pid"), row.getString("var_name"),
                    row.getString("var_category"), row.getString("var_type"), row.getString("var_desc"),
                    row.getBoolean("is_array")));
        }
        return inputs;
    }
}
