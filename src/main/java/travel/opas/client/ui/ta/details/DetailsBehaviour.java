/*
 * A drawer behaviour whose highest position is the half-expanded top, so the details panel never
 * opens further than halfway.
 */
package travel.opas.client.ui.ta.details;

import travel.opas.client.ui.outdoor.behaviour.DrawerBehaviour;

public class DetailsBehaviour extends DrawerBehaviour {
    public DetailsBehaviour(String tag, int highMargin) {
        super(tag, 0, 0, -1, highMargin);
    }

    @Override
    protected int getMaxTop() {
        return getHalfExpandedTop();
    }
}
