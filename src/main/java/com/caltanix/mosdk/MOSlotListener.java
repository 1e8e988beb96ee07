/*
 * Receives a slot message as its id and argument map; MOPlatformALC implements it for its sync
 * slot.
 */
package com.caltanix.mosdk;

import java.util.Map;

public interface MOSlotListener {
    void slotHandled(String aType, Map<String, Object> aArgs);
}
