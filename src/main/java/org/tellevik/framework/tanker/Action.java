/*
 * HTTP methods that an entity's request can be sent with.
 */
package org.tellevik.framework.tanker;

public enum Action {
	GET,
	HEAD,
	POST,
	DELETE,
	PUT
}
