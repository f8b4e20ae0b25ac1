package org.tellevik.core2.v1_2;

import org.tellevik.core2.UriMatcherModel;

/**
 * Extends the base matcher with the v1.2 paths. Every path is registered for the same four hosts
 * under one shared code, so a new path needs four lines, and a new host needs a line for every
 * path.
 */
public class UriMatcherModel1_2 extends UriMatcherModel {

	@Override
	protected void init() {
		// Runs the base registrations first, before the ones added here.
		super.init();
		// Codes 3, 4 and 5 split image, audio and video under content_provider.
		addURI("guide.example", "content_provider/*/image/*", 3);
		addURI("stage.guide.example", "content_provider/*/image/*", 3);
		addURI("dev.guide.example", "content_provider/*/image/*", 3);
		addURI("dev1.guide.example", "content_provider/*/image/*", 3);
		
		addURI("guide.example", "content_provider/*/audio/*", 4);
		addURI("stage.guide.example", "content_provider/*/audio/*", 4);
		addURI("dev.guide.example", "content_provider/*/audio/*", 4);
		addURI("dev1.guide.example", "content_provider/*/audio/*", 4);

		addURI("guide.example", "content_provider/*/video/*", 5);
		addURI("stage.guide.example", "content_provider/*/video/*", 5);
		addURI("dev.guide.example", "content_provider/*/video/*", 5);
		addURI("dev1.guide.example", "content_provider/*/video/*", 5);
	
		addURI("guide.example", "map/*", 6);
		addURI("stage.guide.example", "map/*", 6);
		addURI("dev.guide.example", "map/*", 6);
		addURI("dev1.guide.example", "map/*", 6);
		
		addURI("guide.example", "map/*/tile", 7);
		addURI("stage.guide.example", "map/*/tile", 7);
		addURI("dev.guide.example", "map/*/tile", 7);
		addURI("dev1.guide.example", "map/*/tile", 7);
		
		addURI("guide.example", "map/*/metadata", 8);
		addURI("stage.guide.example", "map/*/metadata", 8);
		addURI("dev.guide.example", "map/*/metadata", 8);
		addURI("dev1.guide.example", "map/*/metadata", 8);
		
		addURI("guide.example", "map/*/metadata/max_zoom", 9);
		addURI("stage.guide.example", "map/*/metadata/max_zoom", 9);
		addURI("dev.guide.example", "map/*/metadata/max_zoom", 9);
		addURI("dev1.guide.example", "map/*/metadata/max_zoom", 9);
		
		addURI("guide.example", "mtgobject", 10);
		addURI("stage.guide.example", "mtgobject", 10);
		addURI("dev.guide.example", "mtgobject", 10);
		addURI("dev1.guide.example", "mtgobject", 10);
		
		addURI("guide.example", "mtgobject/*", 11);
		addURI("stage.guide.example", "mtgobject/*", 11);
		addURI("dev.guide.example", "mtgobject/*", 11);
		addURI("dev1.guide.example", "mtgobject/*", 11);
		
		addURI("guide.example", "mtgobject/*/product_id", 12);
		addURI("stage.guide.example", "mtgobject/*/product_id", 12);
		addURI("dev.guide.example", "mtgobject/*/product_id", 12);
		addURI("dev1.guide.example", "mtgobject/*/product_id", 12);
		
		// Code 25 is out of numeric order and must stay distinct from 12, although both paths end
		// in product_id.
		addURI("guide.example", "mtgobject_batch/*/product_id", 25);
		addURI("stage.guide.example", "mtgobject_batch/*/product_id", 25);
		addURI("dev.guide.example", "mtgobject_batch/*/product_id", 25);
		addURI("dev1.guide.example", "mtgobject_batch/*/product_id", 25);

		addURI("guide.example", "mtgobject/*/content/*", 13);
		addURI("stage.guide.example", "mtgobject/*/content/*", 13);
		addURI("dev.guide.example", "mtgobject/*/content/*", 13);
		addURI("dev1.guide.example", "mtgobject/*/content/*", 13);

		addURI("guide.example", "mtgobject/*/content/*/video",
				14);
		addURI("stage.guide.example", "mtgobject/*/content/*/video",
				14);
		addURI("dev.guide.example", "mtgobject/*/content/*/video",
				14);
		addURI("dev1.guide.example", "mtgobject/*/content/*/video",
				14); 
		
		addURI("guide.example", "mtgobject/*/content/*/quiz", 15);
		addURI("stage.guide.example", "mtgobject/*/content/*/quiz", 15);
		addURI("dev.guide.example", "mtgobject/*/content/*/quiz", 15);
		addURI("dev1.guide.example", "mtgobject/*/content/*/quiz", 15);

		// Code 17, a publisher path, is registered before 16, so numbering does not follow
		// registration order here.
		addURI("guide.example", "publisher/*/children_count", 17);
		addURI("stage.guide.example", "publisher/*/children_count", 17);
		addURI("dev.guide.example", "publisher/*/children_count", 17);
		addURI("dev1.guide.example", "publisher/*/children_count", 17);

		addURI("guide.example", "mtgobject/*/children", 16);
		addURI("stage.guide.example", "mtgobject/*/children", 16);
		addURI("dev.guide.example", "mtgobject/*/children", 16);
		addURI("dev1.guide.example", "mtgobject/*/children", 16);
		
		addURI("guide.example", "review", 18);
		addURI("stage.guide.example", "review", 18);
		addURI("dev.guide.example", "review", 18);
		addURI("dev1.guide.example", "review", 18);
		
		addURI("guide.example", "featured", 19);
        addURI("stage.guide.example", "featured", 19);
        addURI("dev.guide.example", "featured", 19);
        addURI("dev1.guide.example", "featured", 19);
		
		addURI("guide.example", "featured/images/*", 20);
        addURI("stage.guide.example", "featured/images/*", 20);
        addURI("dev.guide.example", "featured/images/*", 20);
        addURI("dev1.guide.example", "featured/images/*", 20);
        
        addURI("guide.example", "mtgobject/*/parents", 21);
        addURI("stage.guide.example", "mtgobject/*/parents", 21);
        addURI("dev.guide.example", "mtgobject/*/parents", 21);
        addURI("dev1.guide.example", "mtgobject/*/parents", 21);
        
        addURI("guide.example", "city/*/images/*", 23);
        addURI("stage.guide.example", "city/*/images/*", 23);
        addURI("dev.guide.example", "city/*/images/*", 23);
        addURI("dev1.guide.example", "city/*/images/*", 23);
        
        addURI("guide.example", "city/*", 22);
        addURI("stage.guide.example", "city/*", 22);
        addURI("dev.guide.example", "city/*", 22);
        addURI("dev1.guide.example", "city/*", 22);
        
        // Country lookups use code 24, the highest code registered here except 25.
        addURI("guide.example", "country/*", 24);
        addURI("stage.guide.example", "country/*", 24);
        addURI("dev.guide.example", "country/*", 24);
        addURI("dev1.guide.example", "country/*", 24);
	}
}
