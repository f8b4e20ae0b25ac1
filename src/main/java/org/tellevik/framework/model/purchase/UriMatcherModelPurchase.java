/*
 * Adds the record path under the fixed authority after the base matcher's own init.
 */
package org.tellevik.framework.model.purchase;

import org.tellevik.core2.UriMatcherModel;

public class UriMatcherModelPurchase extends UriMatcherModel {
    @Override
    protected void init(){
        super.init();
        addURI("izi.travel", "record", 3);
    }
}
