/*
 * Extends the base URI table with the routes for this model version, registering each path under
 * the same four hosts with the same integer code. Codes 3 to 5 cover provider media and 6 to 9
 * cover maps. Codes 10 to 16, 21 and 25 cover objects and their sub-resources, 17 a publisher
 * count, 18 reviews, 19 and 20 featured items, 22 and 23 cities, and 24 countries. All
 * registration happens in init, which first runs the base table's own init.
 */
package org.tellevik.core2.v1_2;

import org.tellevik.core2.UriMatcherModel;

public class UriMatcherModel1_2 extends UriMatcherModel {

	@Override
	protected void init() {
		// Runs first so the base routes are in place and this override only adds to them; dropping
		// the call would leave only the routes below.
		super.init();
		// Each route is repeated for izi.travel and its stage, dev and dev1 hosts; a new route
		// needs all four lines, or the host left out gets no entry for that code.
		addURI("izi.travel", "content_provider/*/image/*", 3);
		addURI("stage.izi.travel", "content_provider/*/image/*", 3);
		addURI("dev.izi.travel", "content_provider/*/image/*", 3);
		addURI("dev1.izi.travel", "content_provider/*/image/*", 3);
		
		addURI("izi.travel", "content_provider/*/audio/*", 4);
		addURI("stage.izi.travel", "content_provider/*/audio/*", 4);
		addURI("dev.izi.travel", "content_provider/*/audio/*", 4);
		addURI("dev1.izi.travel", "content_provider/*/audio/*", 4);

		addURI("izi.travel", "content_provider/*/video/*", 5);
		addURI("stage.izi.travel", "content_provider/*/video/*", 5);
		addURI("dev.izi.travel", "content_provider/*/video/*", 5);
		addURI("dev1.izi.travel", "content_provider/*/video/*", 5);
	
		addURI("izi.travel", "map/*", 6);
		addURI("stage.izi.travel", "map/*", 6);
		addURI("dev.izi.travel", "map/*", 6);
		addURI("dev1.izi.travel", "map/*", 6);
		
		addURI("izi.travel", "map/*/tile", 7);
		addURI("stage.izi.travel", "map/*/tile", 7);
		addURI("dev.izi.travel", "map/*/tile", 7);
		addURI("dev1.izi.travel", "map/*/tile", 7);
		
		addURI("izi.travel", "map/*/metadata", 8);
		addURI("stage.izi.travel", "map/*/metadata", 8);
		addURI("dev.izi.travel", "map/*/metadata", 8);
		addURI("dev1.izi.travel", "map/*/metadata", 8);
		
		addURI("izi.travel", "map/*/metadata/max_zoom", 9);
		addURI("stage.izi.travel", "map/*/metadata/max_zoom", 9);
		addURI("dev.izi.travel", "map/*/metadata/max_zoom", 9);
		addURI("dev1.izi.travel", "map/*/metadata/max_zoom", 9);
		
		addURI("izi.travel", "mtgobject", 10);
		addURI("stage.izi.travel", "mtgobject", 10);
		addURI("dev.izi.travel", "mtgobject", 10);
		addURI("dev1.izi.travel", "mtgobject", 10);
		
		addURI("izi.travel", "mtgobject/*", 11);
		addURI("stage.izi.travel", "mtgobject/*", 11);
		addURI("dev.izi.travel", "mtgobject/*", 11);
		addURI("dev1.izi.travel", "mtgobject/*", 11);
		
		addURI("izi.travel", "mtgobject/*/product_id", 12);
		addURI("stage.izi.travel", "mtgobject/*/product_id", 12);
		addURI("dev.izi.travel", "mtgobject/*/product_id", 12);
		addURI("dev1.izi.travel", "mtgobject/*/product_id", 12);
		
		// The batch form uses code 25, the highest here, under the mtgobject_batch prefix rather
		// than mtgobject.
		addURI("izi.travel", "mtgobject_batch/*/product_id", 25);
		addURI("stage.izi.travel", "mtgobject_batch/*/product_id", 25);
		addURI("dev.izi.travel", "mtgobject_batch/*/product_id", 25);
		addURI("dev1.izi.travel", "mtgobject_batch/*/product_id", 25);

		addURI("izi.travel", "mtgobject/*/content/*", 13);
		addURI("stage.izi.travel", "mtgobject/*/content/*", 13);
		addURI("dev.izi.travel", "mtgobject/*/content/*", 13);
		addURI("dev1.izi.travel", "mtgobject/*/content/*", 13);

		// Code 14 is the video path of one content, such as mtgobject/A/content/B/video, one
		// segment longer than the code 13 pattern.
		addURI("izi.travel", "mtgobject/*/content/*/video",
				14);
		addURI("stage.izi.travel", "mtgobject/*/content/*/video",
				14);
		addURI("dev.izi.travel", "mtgobject/*/content/*/video",
				14);
		addURI("dev1.izi.travel", "mtgobject/*/content/*/video",
				14); 
		
		addURI("izi.travel", "mtgobject/*/content/*/quiz", 15);
		addURI("stage.izi.travel", "mtgobject/*/content/*/quiz", 15);
		addURI("dev.izi.travel", "mtgobject/*/content/*/quiz", 15);
		addURI("dev1.izi.travel", "mtgobject/*/content/*/quiz", 15);

		// Code 17 is the only publisher route in this table and is registered before code 16.
		addURI("izi.travel", "publisher/*/children_count", 17);
		addURI("stage.izi.travel", "publisher/*/children_count", 17);
		addURI("dev.izi.travel", "publisher/*/children_count", 17);
		addURI("dev1.izi.travel", "publisher/*/children_count", 17);

		addURI("izi.travel", "mtgobject/*/children", 16);
		addURI("stage.izi.travel", "mtgobject/*/children", 16);
		addURI("dev.izi.travel", "mtgobject/*/children", 16);
		addURI("dev1.izi.travel", "mtgobject/*/children", 16);
		
		addURI("izi.travel", "review", 18);
		addURI("stage.izi.travel", "review", 18);
		addURI("dev.izi.travel", "review", 18);
		addURI("dev1.izi.travel", "review", 18);
		
		addURI("izi.travel", "featured", 19);
        addURI("stage.izi.travel", "featured", 19);
        addURI("dev.izi.travel", "featured", 19);
        addURI("dev1.izi.travel", "featured", 19);
		
		addURI("izi.travel", "featured/images/*", 20);
        addURI("stage.izi.travel", "featured/images/*", 20);
        addURI("dev.izi.travel", "featured/images/*", 20);
        addURI("dev1.izi.travel", "featured/images/*", 20);
        
        addURI("izi.travel", "mtgobject/*/parents", 21);
        addURI("stage.izi.travel", "mtgobject/*/parents", 21);
        addURI("dev.izi.travel", "mtgobject/*/parents", 21);
        addURI("dev1.izi.travel", "mtgobject/*/parents", 21);
        
        addURI("izi.travel", "city/*/images/*", 23);
        addURI("stage.izi.travel", "city/*/images/*", 23);
        addURI("dev.izi.travel", "city/*/images/*", 23);
        addURI("dev1.izi.travel", "city/*/images/*", 23);
        
        addURI("izi.travel", "city/*", 22);
        addURI("stage.izi.travel", "city/*", 22);
        addURI("dev.izi.travel", "city/*", 22);
        addURI("dev1.izi.travel", "city/*", 22);
        
        // Country paths with one segment after country/ use code 24.
        addURI("izi.travel", "country/*", 24);
        addURI("stage.izi.travel", "country/*", 24);
        addURI("dev.izi.travel", "country/*", 24);
        addURI("dev1.izi.travel", "country/*", 24);
	}
}
