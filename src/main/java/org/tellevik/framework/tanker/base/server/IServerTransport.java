/*
 * Defines the one call a server transport makes. It performs an action for a request entity, using
 * the request and HTTP contexts, the options and a cancellation signal, and returns the data or
 * throws ServerTransportException.
 */
package org.tellevik.framework.tanker.base.server;

import android.os.Bundle;
import android.os.CancellationSignal;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestContext;

/**
 * Common interface for transports to work with server 
 *
 */
public interface IServerTransport {
	public abstract IDataRoot execute(Action action, RequestContext context, HttpContext httpContext, Bundle options, Request.Entity entity, CancellationSignal cancelSignal)
			throws ServerTransportException;
}
