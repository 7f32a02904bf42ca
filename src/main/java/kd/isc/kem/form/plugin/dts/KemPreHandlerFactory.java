package kd.isc.kem.form.plugin.dts;

import java.util.Map;

import kd.isc.iscb.platform.core.dts.handler.export.ExportHandlerFactory;
import kd.isc.kem.form.plugin.dts.handle.KemSubOpenExportHandler;
import kd.isc.kem.form.plugin.dts.handle.KemSubscribeExportHandler;
import kd.isc.kem.form.plugin.dts.handle.KemSubscribeSrcExportHandler;

/** Registers the module's export handlers (entity -> handler class) with the integration platform. */
public class KemPreHandlerFactory {
	private KemPreHandlerFactory() {
		throw new UnsupportedOperationException();
	}

	private static final Map<String, String> EXPORT_HANDLER = ExportHandlerFactory.getHandlers();

	static {
		EXPORT_HANDLER.put("kem_subscribe", KemSubscribeExportHandler.class.getName());
		EXPORT_HANDLER.put("kem_subscribe_src", KemSubscribeSrcExportHandler.class.getName());
		EXPORT_HANDLER.put("kem_sub_open", KemSubOpenExportHandler.class.getName());
	}

	/** Calling it loads the class, so the static block registers the handlers. */
	public static void init() {
	}
}
