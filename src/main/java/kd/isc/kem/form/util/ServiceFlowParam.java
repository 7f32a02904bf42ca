/*
 * Plain value holder for one service-flow input variable, set only through the constructor and
 * read through getters; ServiceFlowUtil fills one per stored input row.
 */
package kd.isc.kem.form.util;

/** One input variable of a service flow; pid 0 marks a top-level variable. */
public class ServiceFlowParam {
    private long id;
    /**
     * Id of the parent variable's row, so a list of these can be rebuilt into a tree by matching
     * pid to id.
     */
    private long pid;
    private String field;
    private String category;
    private String type;
    private String remark;
    /**
     * Copied from the stored is_array flag.
     */
    private boolean mul;

    public ServiceFlowParam(long id, long pid, String field, String category, String type, String remark, boolean mul) {
        this.id = id;
        this.pid = pid;
        this.field = field;
        this.category = category;
        this.type = type;
        this.remark = remark;
        this.mul = mul;
    }

    public long getId() {
        return id;
    }

    public long getPid() {
        return pid;
    }

    public String getField() {
        return field;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isMul() {
        return mul;
    }
}
