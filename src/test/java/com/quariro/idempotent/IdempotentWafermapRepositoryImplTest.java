/*
 * Runs the idempotent wafermap processor inside the Camel route built by WafermapRouteExample and
 * checks the already-sent header it leaves on each exchange. Every test starts a fresh in-memory
 * H2 database and a started context, and tears both down afterwards. The tests cover the header
 * going from false to true for a repeated wafer, the form of the key the generator builds, and the
 * refusal of exchanges that lack a body, lot or wafer.
 */
package com.quariro.idempotent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.idempotent.impl.IdempotentWafermapKeyGenerator;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;

public class IdempotentWafermapRepositoryImplTest {

    private static final byte[] WAFERMAP = {1, 2, 3};
    private static final LotVO LOT = new LotVO("S", "L1");

    private EmbeddedDatabase database;
    private CamelContext context;
    private ProducerTemplate template;

    @Before
    public void startRoute() throws Exception {
        database = WafermapRouteExample.createDatabase();
        context = WafermapRouteExample.createContext(database);
        template = context.createProducerTemplate();
    }

    @After
    public void stopRoute() throws Exception {
        // The route is stopped before its database is shut down, and shutting the database down
        // drops its rows, so keys stored by one test never reach the next.
        context.stop();
        database.shutdown();
    }

    /**
     * Gives null when the header was never set, as on a refused exchange.
     */
    private Object alreadySent(Exchange ex) {
        return ex.getIn().getHeader(IdempotentWafermapRepository.WAFERMAP_ALREADY_SENT_TO_PARTNER);
    }

    @Test
    public void marksAWaferAsAlreadySentFromItsSecondExchangeOn() {
        // The first exchange stores key S/L1/7 and gets false, the second finds it and gets true;
        // wafer 8 makes the new key S/L1/8, so false again.
        assertEquals(false, alreadySent(WafermapRouteExample.send(template, WAFERMAP, LOT, new WaferVO(7))));
        assertEquals(true, alreadySent(WafermapRouteExample.send(template, WAFERMAP, LOT, new WaferVO(7))));
        assertEquals(false, alreadySent(WafermapRouteExample.send(template, WAFERMAP, LOT, new WaferVO(8))));
    }

    @Test
    public void keyIsSubcontractorLotNameAndWaferNumber() {
        // The generator is called directly on an exchange that never went through the route, with
        // only the lot and wafer headers set.
        Exchange ex = new DefaultExchange(context);
        ex.getIn().setHeader("lot", LOT);
        ex.getIn().setHeader("wafer", new WaferVO(7));
        assertEquals("S/L1/7", new IdempotentWafermapKeyGenerator().generate(ex));
    }

    @Test
    public void refusesAnExchangeWithoutBodyLotOrWafer() {
        // Each exchange lacks exactly one input: a null body, a null lot header, or no wafer
        // header at all.
        Exchange[] refused = {
            WafermapRouteExample.send(template, null, LOT, new WaferVO(7)),
            WafermapRouteExample.send(template, WAFERMAP, null, new WaferVO(7)),
            WafermapRouteExample.send(template, WAFERMAP, LOT, null)};
        for (Exchange ex : refused) {
            assertTrue(ex.getException() instanceof IllegalArgumentException);
            assertNull(alreadySent(ex));
        }
    }
}
