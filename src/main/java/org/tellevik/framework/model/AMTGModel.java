/*
 * Abstract AModel subtype that only adds two shared string-pair constants used as search keys.
 */
package org.tellevik.framework.model;

import org.tellevik.core2.base.AModel;

abstract public class AMTGModel extends AModel{

    static public final String[] SEARCH_PAID = new String[]{"search", "paid"};
    static public final String[] SEARCH_IP = new String[]{"search", "ip"};
}
