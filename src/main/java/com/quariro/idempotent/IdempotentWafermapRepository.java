/*
 * Contract for a processing step that marks an exchange whose wafermap was already sent.
 */
package com.quariro.idempotent;

import org.apache.camel.Exchange;

public interface IdempotentWafermapRepository {

    public static final String WAFERMAP_ALREADY_SENT_TO_PARTNER = "isAlreadySent";

    public void process(Exchange ex) throws Exception;
}
