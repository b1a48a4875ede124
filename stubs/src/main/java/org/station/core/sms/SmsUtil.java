// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.sms;

import lombok.extern.slf4j.Slf4j;

/**
 * Stand-in for the SMS gateway (which can't be had here): the message is written to the log and
 * counted as sent.
 */
@Slf4j
public final class SmsUtil {
    private SmsUtil() {
    }

    public static boolean send(String mobile, String text) {
        log.info("SMS to {}: {}", mobile, text);
        return true;
    }
}
