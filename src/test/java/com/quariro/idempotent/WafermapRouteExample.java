package com.quariro.idempotent;

import com.quariro.dto.LotVO;
import com.quariro.dto.WaferVO;
import com.quariro.idempotent.impl.IdempotentWafermapKeyGenerator;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Example: sends one wafermap for each argument {@code subcontractor/lot/wafer} through a Camel route
 * that runs the idempotent wafermap processor on an in-memory H2 database, and prints the
 * {@code isAlreadySent} header that came back, or why the exchange was refused.
 */
public class WafermapRouteExample {

    static final String ENDPOINT = "direct:wafermaps";

    /** An in-memory H2 database made from the shipped messages schema. */
    static EmbeddedDatabase createDatabase() {
        // The script is read from the classpath. The repository needs the schema it creates.
        return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).addScript("messages.sql").build();
    }

    /** A started Camel context with one route through the processor on the given database. */
    static CamelContext createContext(EmbeddedDatabase database) throws Exception {
        // Every exchange on the route goes through one processor and one repository. A key seen
        // once stays seen until the database shuts down.
        final IdempotentWafermapRepositoryImpl processor = new IdempotentWafermapRepositoryImpl(
                new JdbcIdempotentRepository(database), new IdempotentWafermapKeyGenerator());
        CamelContext context = new DefaultCamelContext();
        context.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from(ENDPOINT).process(processor);
            }
        });
        // The context is returned already started, so callers can send at once. They must stop it
        // themselves.
        context.start();
        return context;
    }

    /** Sends one exchange with the given body and headers; a null wafer leaves the wafer header out. */
    static Exchange send(ProducerTemplate template, byte[] body, LotVO lot, WaferVO wafer) {
        // With send, a failure is kept on the returned exchange and not thrown. Callers read it
        // with getException().
        return template.send(ENDPOINT, ex -> {
            ex.getIn().setBody(body);
            ex.getIn().setHeader("lot", lot);
            // With no wafer, the header is left out entirely.
            if (wafer != null) {
                ex.getIn().setHeader("wafer", wafer);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        EmbeddedDatabase database = createDatabase();
        CamelContext context = createContext(database);
        ProducerTemplate template = context.createProducerTemplate();
        for (String arg : args) {
            // "S/L1/7" splits into subcontractor, lot and wafer number. With two parts there is no
            // wafer, and the exchange is refused. With one part, or a wafer that is not a number,
            // this line throws.
            String[] parts = arg.split("/");
            WaferVO wafer = parts.length > 2 ? new WaferVO(Integer.parseInt(parts[2])) : null;
            // The argument's own UTF-8 bytes serve as the wafermap body.
            Exchange ex = send(template, arg.getBytes("UTF-8"), new LotVO(parts[0], parts[1]), wafer);
            System.out.println(arg + " " + (ex.getException() != null ? "refused: " + ex.getException().getMessage()
                    : "isAlreadySent=" + ex.getIn().getHeader(IdempotentWafermapRepository.WAFERMAP_ALREADY_SENT_TO_PARTNER)));
        }
        // The route stops before the database it writes to.
        context.stop();
        database.shutdown();
    }
}
