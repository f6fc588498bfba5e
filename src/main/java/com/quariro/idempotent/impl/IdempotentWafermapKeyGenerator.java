/*
 * Builds the idempotency key for a wafermap from the lot and wafer headers of the in message.
 */
package com.quariro.idempotent.impl;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.idempotent.IdempotentKeyGenerator;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.springframework.util.Assert;

public class IdempotentWafermapKeyGenerator implements IdempotentKeyGenerator {

    @Override
    public String generate(Exchange ex) {
        Assert.notNull(ex.getIn(), "The in message can't be null.");
        Message in = ex.getIn();

        LotVO lot = in.getHeader("lot", LotVO.class);
        WaferVO wafer = in.getHeader("wafer", WaferVO.class);

        // Subcontractor "S", lot "L7" and wafer 12 give "S/L7/12"; both headers must be present,
        // or the getter calls throw NullPointerException.
        return String.format("%s/%s/%s", lot.getSubcontractor(), lot.getName(), wafer.getWafernumber());
    }

}
