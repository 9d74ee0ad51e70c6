package com.pelravex.common;

import java.util.logging.Logger;

/**
 * Base class that gives each subclass a logger named after its class.
 */
public abstract class GenericBase {

    protected Logger getLogger() {
        return Logger.getLogger(getClass().getName());
    }
}
