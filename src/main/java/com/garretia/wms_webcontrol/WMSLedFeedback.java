/*
 * Holds shared two-second LED and feedback delays and the LED colour values.
 */
package com.garretia.wms_webcontrol;

public class WMSLedFeedback {
    public static final long WMS_LED_DELAY_MS = 2000;
    public static final long WMS_FEEDBACK_DELAY_MS = 2000;

    public enum teWMSLedColor {
        EMPTY,
        WHITE,
        RED,
        GREEN
    }
}
