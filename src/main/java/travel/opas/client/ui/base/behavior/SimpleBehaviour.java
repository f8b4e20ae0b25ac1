/*
 * An ABehaviour that adds nothing to its parent.
 */
package travel.opas.client.ui.base.behavior;

public class SimpleBehaviour extends ABehaviour {

}
