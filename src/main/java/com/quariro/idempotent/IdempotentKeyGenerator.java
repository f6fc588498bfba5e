/*
 * Contract for deriving an idempotency key string from a Camel exchange.
 */
package com.quariro.idempotent;

import org.apache.camel.Exchange;

public interface IdempotentKeyGenerator {
    public String generate(Exchange ex);
}
