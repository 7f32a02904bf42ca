// Stand-in for the integration platform: the same null-safe conversions as kd.isc.iscb.util.dt.D.
package kd.bos.isc.util.dt;

public class D extends kd.isc.iscb.util.dt.D {
}
