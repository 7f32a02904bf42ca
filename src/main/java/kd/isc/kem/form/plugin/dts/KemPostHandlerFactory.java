/*
 * Maps KEM entity names to the class names of their post-import handlers by putting them into the
 * map returned by PostHandlerFactory.getHandlers() when the class loads. kem_event and
 * kem_event_open share one handler. The empty init() exists so that KemImportExportPlugin can
 * force this registration.
 */
package kd.isc.kem.form.plugin.dts;

import java.util.Map;

import kd.isc.iscb.platform.core.dts.handler.PostHandlerFactory;
import kd.isc.kem.form.plugin.dts.handle.KemEventPostHandler;
import kd.isc.kem.form.plugin.dts.handle.KemSubOpenPostHandler;
import kd.isc.kem.form.plugin.dts.handle.KemSubscribePostHandler;
import kd.isc.kem.form.plugin.dts.handle.KemSubscribeSrcPostHandler;

public class KemPostHandlerFactory {
	/**
	 * The throwing private constructor keeps the class static-only, even against reflective
	 * instantiation.
	 */
	private KemPostHandlerFactory() {
		throw new UnsupportedOperationException();
	}

	// 自定义的实体的后置处理
	private static final Map<String, String> POST_HANDLER = PostHandlerFactory.getHandlers();

	static {
		POST_HANDLER.put("kem_event", KemEventPostHandler.class.getName());
		POST_HANDLER.put("kem_event_open", KemEventPostHandler.class.getName());
		POST_HANDLER.put("kem_subscribe", KemSubscribePostHandler.class.getName());
		POST_HANDLER.put("kem_sub_open", KemSubOpenPostHandler.class.getName());
		POST_HANDLER.put("kem_subscribe_src", KemSubscribeSrcPostHandler.class.getName());
	}

	public static void init() {
		// 放置static 代码块的初始化方法
	}

	private static Map<String, String> getHandlers() {
		return POST_HANDLER;
	}

	@SuppressWarnings("unused")
	private void notUse() {
		POST_HANDLER.clear();
	}
}
