/*
 * List-form plugin that drives import and export of KEM records. beforeDoOperation checks export
 * requests and cancels the operation with a tip when a check fails: a selection is required, at
 * most 20 rows are allowed, and for kem_subscribe_src only rows whose srcsubtype is "0" may be
 * exported. afterDoOperation then acts only on successful operations and routes by operation key
 * to plain export, packaged export, per-record SQL export or the import form. The static block
 * runs the registrations of the field filter and both handler factories before any of this.
 */
package kd.isc.kem.form.plugin.dts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.util.ApiDataSetOperater;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.kem.common.util.CollectionUtil;

public class KemImportExportPlugin extends AbstractListPlugin {

	private static final Log LOG = LogFactory.getLog(KemImportExportPlugin.class);
	public static final String EXPORT_SQL = "export_sql";
	public static final String EXPORT_ZIP = "export_zip";
	public static final String EXPORT = "export";
	public static final String IMPORT = "import";

	static {
		// Calling these empty init() methods forces the classes to load, so their static blocks
		// run before the first operation is handled.
		KemEntityAndFieldsFilter.init();
		KemPreHandlerFactory.init();
		KemPostHandlerFactory.init();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 生产环境不支持SQL导出
		if (SysUtil.isProdEnv()) {
			this.getView().setVisible(false, EXPORT_SQL);
		} else {
			this.getView().setVisible(true, EXPORT_SQL);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only operations backed by AbstractOperate are checked; other sources pass through
		// without being cancelled.
		if (!(args.getSource() instanceof AbstractOperate)) {
			return;
		}
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		try {
			// The guard uses String.contains on the constants, so it goes on whenever the
			// operation key occurs within "export", "export_zip" or "export_sql"; other keys
			// return here untouched.
			if (!(EXPORT.contains(operateKey) || EXPORT_ZIP.contains(operateKey) || EXPORT_SQL.contains(operateKey))) {
				return;
			}
			// 导出
			ListSelectedRowCollection collection = args.getListSelectedData();
			// 校验是否选择数据
			if (CollectionUtil.isEmpty(collection)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "KemImportExportPlugin_1", "isc-kem-formplugin"));
				args.setCancel(true);
				return;
			}
			// This check runs before the count check, so a selection of 25 subscribe sources is
			// still queried; a single selected row whose srcsubtype is not "0" cancels the whole
			// export.
			if ("kem_subscribe_src".equals(operate.getEntityId())) {
				List<Object> ids = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
				DynamicObjectCollection query = QueryServiceHelper.query("kem_subscribe_src", "srcsubtype", new QFilter("id", "in", ids).and("srcsubtype", "!=", "0").toArray());
				if (!CollectionUtil.isEmpty(query)) {
					this.getView().showTipNotification(ResManager.loadKDString("来源为非 “手工创建” 的订阅不允许导出。", "KemImportExportPlugin_2", "isc-kem-formplugin"));
					args.setCancel(true);
					return;
				}
			}
			// 校验导出数据量
			if (collection.size() > 20) {
				this.getView().showTipNotification(ResManager.loadKDString("导出数量不能超过20条，请重新选择。", "KemImportExportPlugin_0", "isc-kem-formplugin"));
				args.setCancel(true);
				return;
			}
		} catch (Exception e) {
			args.setCancel(true);
			FormOpener.showErrorMessage(this.getView(), e);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			// Cancelled or failed operations return early, so the branches below only see primary
			// keys that the operation result reports as successful.
			if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess() || !(evt.getSource() instanceof AbstractOperate)) {
				return;
			}
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			String entity = operate.getEntityId();
			String operationKey = evt.getOperateKey();

			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			if (EXPORT.equals(operationKey)) {
				// 普通导出
				DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
				ExportAndImportFormUtil.export(this.getView(), dObjects);
			} else if (EXPORT_ZIP.equals(operationKey)) {
				// 带包导出
				ExportUtil.showExportForm(this, evt, entity);
			} else if (EXPORT_SQL.equals(operationKey)) {
				// 导出sql
				exportSql(pkIds);
			} else if (IMPORT.equals(operationKey)) {
				// 导入
				FormOpener.openImportForm(this, this.getView(), entity);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// Only this callback id is handled; it opens the same import form as the IMPORT branch,
		// but always for kem_subscribe_src.
		if ("import_kem_subscribe_src".equals(callBackId)) {
			FormOpener.openImportForm(this, this.getView(), "kem_subscribe_src");
		}
	}

	/**
	 * KEM SQL导出, 每条数据一个sql文件, 打包成zip后下载
	 */
	private void exportSql(List<Object> pkIds) {
		try {
			List<String> urls = new ArrayList<>(pkIds.size());
			// The cast expects a list view; if the view is not one, the ClassCastException is
			// caught below and shown as an error.
			String entityId = ((ListView) this.getView()).getBillFormId();
			ApiDataSetOperater operater = new ApiDataSetOperater(entityId);
			// Ids are passed as strings, and the query returns one map per record holding its
			// "sql" text and "number".
			List<Map<String, Object>> sqlList = operater.getExpDataSetSqlWithIds(pkIds.stream().map(String::valueOf).collect(Collectors.toList()));
			for (Map<String, Object> map : sqlList) {
				String sql = (String) map.get("sql");
				String number = (String) map.get("number");
				// Each file name joins the entity id, the record number and a hash of the current
				// time, then goes through removeIllegalChar before ".sql" is appended.
				String fileName = kd.bos.openapi.form.util.ExportUtil.removeIllegalChar(entityId + "_" + number + "_" + Hash.mur16(System.currentTimeMillis())) + ".sql";
				// The SQL text is stored as UTF-8 bytes in the temporary file cache with 300 as
				// the lifetime argument, and only the returned URL is kept for zipping.
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, sql.getBytes(StandardCharsets.UTF_8), 300);
				urls.add(url);
			}
			// The zip name hashes the global session id, so repeated SQL exports in one session
			// for the same entity produce the same zip name.
			String zipName = entityId + "_" + Hash.mur16(RequestContext.get().getGlobalSessionId()) + ".zip";
			String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName, urls.toArray(new String[0]), 300);
			this.getView().openUrl(zipUrl);
		} catch (Exception e) {
			LOG.error(e);
			FormOpener.showErrorMessage(getView(), e);
		}
	}
}
