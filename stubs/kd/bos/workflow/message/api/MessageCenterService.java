// Stand-in for the host platform: message centre channels read from the store (entity wf_msg_channel).
package kd.bos.workflow.message.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;

/**
 * Reads the enabled channels from the stored wf_msg_channel rows, keyed by number, in query order.
 */
public class MessageCenterService implements IMessageCenterService {
    @Override
    public Map<String, Object> getEnableChannel() {
        Map<String, Object> channels = new LinkedHashMap<>();
        for (DynamicObject c : Store.query("wf_msg_channel", new QFilter[]{new QFilter("enable", "=", true)})) {
            channels.put(c.getString("number"), new OrmLocaleValue(c.getString("name")));
        }
        return channels;
    }
}
