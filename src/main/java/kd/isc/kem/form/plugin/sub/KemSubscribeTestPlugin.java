/*
 * Lets a user edit sample event parameters as JSON and publish them against one subscription as a
 * test. afterCreateNewData either records schedule-triggered mode in the page cache or loads the
 * event, builds pretty-printed JSON from its data_entry rows, caches it and shows it in the code
 * editor. click on the test button reads the editor text, falling back to the cached JSON, and
 * parses it into a map. It publishes the map by subscription id with the current request id and
 * records one trigger in the statistics. On a non-empty result it returns the first subscription
 * instance id to the parent and closes.
 */
package kd.isc.kem.form.plugin.sub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.common.util.RequestContextUtil;
import kd.isc.kem.core.event.EventPubInfo;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.statdata.KemStatService;
import kd.isc.kem.form.util.ParamDataPreviewUtil;

public class KemSubscribeTestPlugin extends AbstractFormPlugin {
     private static final Log LOGGER = LogFactory.getLog(KemSubscribeTestPlugin.class);

    private static final String KEY_DATA_ENTRY = "data_entry";
    private static final String KEY_EVENTID = "eventId";
    private static final String KEY_CODEEDITAP = "codeeditap";
    private static final String BTN_TEST = "test";
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the test button is registered, so click only ever acts on that key.
        this.addClickListeners(BTN_TEST);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object triggertype = this.getView().getFormShowParameter().getCustomParam("triggertype");
        // In schedule mode no event is loaded and the editor stays empty; click checks the cached
        // "2" instead.
        if(triggertype != null && triggertype.equals("2")){
            this.getPageCache().put("triggertype","2");
            return ;
        }

        Object eventId = this.getView().getFormShowParameter().getCustomParam("eventid");
        // Without an event id nothing is cached under "param", so click has no fallback text.
        if(ObjectUtil.isEmpty(eventId)){
            this.getView().showMessage("eventid is null");
            return ;
        }
        DynamicObject event = BusinessDataServiceHelper.loadSingle(eventId,"kem_event");
        this.getPageCache().put("eventNumber",event.getString("number"));
        Object param = ParamDataPreviewUtil.getCustomParams(KEY_DATA_ENTRY,event.getDynamicObjectCollection(KEY_DATA_ENTRY));
        // WriteMapNullValue keeps null-valued keys so every parameter appears in the editor, and
        // WriteDateUseDateFormat writes dates as formatted text rather than epoch milliseconds.
        String paramJson =  JSON.toJSONString(param,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
        // This cached copy is what click publishes if the editor returns null text.
        this.getPageCache().put("param",paramJson);
        CodeEdit edit = this.getControl(KEY_CODEEDITAP);
        edit.setText(paramJson);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_TEST.equals(control.getKey())) {
            CodeEdit edit = this.getControl(KEY_CODEEDITAP);
            String code = edit.getText();
            if(code == null){
                code = this.getPageCache().get("param");
            }
            try {

                // The subscription id comes from the opener as a boxed value; a cast failure here
                // is a RuntimeException and is counted as a failed trigger by the catch block.
                long subId = (long)this.getView().getFormShowParameter().getCustomParam("subId");
                // A schedule-triggered subscription is not tested, whatever the editor holds, so a
                // notice is shown instead of publishing.
                if("2".equals(this.getPageCache().get("triggertype"))){
                    this.getView().getParentView().getModel();
                    this.getView().showTipNotification(ResManager.loadKDString("定时触发的事件订阅暂不支持测试", "KemSubscribeTestPlugin_0", ISC_KEM_FORMPLUGIN));
                    return;
                }else{
                    // Malformed JSON makes fastjson throw a JSONException, which is a
                    // RuntimeException handled below.
                    JSONObject jsonObj = JSON.parseObject(code);
                    Map<String, Object> map = jsonObj.getInnerMap();
                    List<EventPubInfo> eventPubInfoList = KemEventFactory.getEventService().publishBySubId(subId,map, RequestContextUtil.getRequestId(RequestContext.get()));
                    if (CollectionUtil.notEmpty(eventPubInfoList) ) {
                        // A test counts as one trigger, successful if any result has status true;
                        // with three results and one success the call records (1, 1, 0).
                        boolean isSuc = eventPubInfoList.stream().anyMatch(EventPubInfo::isStatus);
                        KemStatService.getInstance().collectTriggerCount(1,isSuc?1:0,isSuc?0:1);

                        // Only the first result's subscription instance id goes back to the
                        // parent, even when several were published.
                        this.getView().returnDataToParent(eventPubInfoList.get(0).getSubInstanceId());
                        this.getView().close();
                        return;
                    }
                }
                // A null or empty result list ends here and is recorded as one failed trigger, (1,
                // 0, 1).
                KemStatService.getInstance().collectTriggerCount(1, 0, 1);
                this.getView().showTipNotification(ResManager.loadKDString("测试失败。", "KemOpenSubBasePlugin_4", ISC_KEM_FORMPLUGIN));

            }catch (RuntimeException e){
                // Errors from parsing or publishing are also counted as one failed trigger before
                // the error dialog is shown.
                KemStatService.getInstance().collectTriggerCount(1, 0, 1);
                FormOpener.showErrorMessage(this.getView(),e);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }
}
