/*
 * Flags whether a wafermap in a Camel exchange has already been forwarded by setting the
 * isAlreadySent header on the in message. The in message must carry a byte[] body and lot and
 * wafer headers. The injected generator turns the exchange into a key, and the injected
 * IdempotentRepository is checked for it. Unseen keys are recorded, so a later exchange with the
 * same key is flagged as sent. Any exception is logged at warn level and rethrown.
 */
package com.quariro.idempotent;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.spi.IdempotentRepository;
import org.apache.log4j.Logger;
import org.perf4j.aop.Profiled;
import org.springframework.util.Assert;

/**
 * This repository is using the
 * {@link org.apache.camel.spi.IdempotentRepository IdempotentRepository} in
 * order to provide idempotent service in regards to the process of forwarding
 * wafermaps to the partners.
 *
 * @see org.apache.camel.spi.IdempotentRepository
 *
 */
public class IdempotentWafermapRepositoryImpl implements Processor, IdempotentWafermapRepository {

    private static final Logger log = Logger.getLogger(IdempotentWafermapRepositoryImpl.class);

    private final IdempotentRepository<String> idempotentRepository;
    private final IdempotentKeyGenerator keyGenerator;

    public IdempotentWafermapRepositoryImpl(IdempotentRepository<String> idempotentRepository, IdempotentKeyGenerator keyGenerator) {
        this.idempotentRepository = idempotentRepository;
        this.keyGenerator = keyGenerator;
    }

    /** {@inheritDoc} */
    @Override
    @Profiled
    public void process(Exchange ex) throws Exception {
        log.info("Processing the exchange to see if the wafermap was already sent.");

        Assert.notNull(ex.getIn(), "The in message can't be null.");
        Message in = ex.getIn();

        // Only the presence of the byte[] body is checked; the bytes are not used further here.
        byte[] wafermap = in.getBody(byte[].class);
        Assert.notNull(wafermap, "The body of the in message needs to be a byte array.");

        LotVO lot = in.getHeader("lot", LotVO.class);
        Assert.notNull(lot, "The lot can't be null.");

        WaferVO wafer = in.getHeader("wafer", WaferVO.class);
        Assert.notNull(wafer, "The wafer can't be null.");

        try {
            // The key comes only from the exchange, so two different bodies with equal key inputs
            // count as the same wafermap.
            String sentKey = keyGenerator.generate(ex);
            // A known key sets the header to true and is not added again.
            if (idempotentRepository.contains(sentKey)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Already sent '%s-%d'.  Setting header isAlreadySent to true.", lot.getName(), wafer.getWafernumber()));
                }
                in.setHeader(IdempotentWafermapRepository.WAFERMAP_ALREADY_SENT_TO_PARTNER, true);
            } else {
                boolean added = idempotentRepository.add(sentKey);
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Haven't sent '%s-%d'. Setting header isAlreadySent to '" + !added + "'.", lot.getName(), wafer.getWafernumber()));
                }
                // If add returns false, the key turned out to be present, so the exchange is still
                // flagged as sent; a successful add leaves the header false.
                in.setHeader(IdempotentWafermapRepository.WAFERMAP_ALREADY_SENT_TO_PARTNER, !added);
            }
            ex.setIn(in);
        } catch (Exception e) {
            // Callers still see the original exception after it is logged.
            log.warn("Exception while processing Wafermap: ", e);
            throw e;
        }

    }
}
