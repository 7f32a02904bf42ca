package kd.isc.kem.core.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.KemErrorCode;
import kd.isc.kem.common.exception.KemException;

/** Entry of WebHook events: the last path segment of the URL is the number of the WebHook event. */
public class EventApiController {
    public List<EventPubInfo> push(Map<String, Object> data, Map<String, String> query, Map<String, String> header,
            String url, long triggerLogId, String requestId) {
        String path = url == null ? "" : url.split("\\?")[0];
        String number = path.substring(path.lastIndexOf('/') + 1);
        EventServiceImpl service = KemEventFactory.getEventService();
        DynamicObject event = service.getEvent(number);
        if (!String.valueOf(EventType.WebHook.getCode()).equals(event.getString("eventtype"))) {
            throw new KemException(KemErrorCode.EventNotFound,
                    ResManager.loadKDString("不是WebHook事件：%s", "EventApiController_0", "isc-kem-formplugin", number));
        }
        // Query string parameters are part of the payload unless the body has the same key.
        Map<String, Object> payload = data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data);
        if (query != null) {
            query.forEach(payload::putIfAbsent);
        }
        return service.publish(event, payload, null, number, triggerLogId, requestId);
    }
}
