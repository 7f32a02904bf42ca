// Stand-in for the host platform: the message centre.
package kd.bos.workflow.message.api;

import java.util.Map;

public interface IMessageCenterService {
    /** Enabled channels: number -> localized name. */
    Map<String, Object> getEnableChannel();
}
