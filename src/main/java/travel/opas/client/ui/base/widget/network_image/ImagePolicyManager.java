/*
 * Returns policy 3 the first time a uuid is seen and 0 for a null uuid or one still remembered. Up
 * to 100 recent uuids are kept in insertion order.
 */
package travel.opas.client.ui.base.widget.network_image;

import java.util.HashSet;
import java.util.LinkedList;

public class ImagePolicyManager implements IImagePolicyManager {
    private static int MAX_SIZE = 100;
    private HashSet<String> mSet = new HashSet<>();
    private LinkedList<String> mList = new LinkedList<>();
    private int mMaxSize = MAX_SIZE;

    @Override
    public long getPolicy(String uuid) {
        if (uuid == null) {
            return 0;
        }

        if (mSet.contains(uuid)) {
            return 0;
        }

        mSet.add(uuid);
        mList.add(uuid);

        // Adding a 101st uuid evicts the oldest from both the list and the set, keeping them in
        // step, so that uuid gets 3 again later.
        if (mList.size() > mMaxSize) {
            String item = mList.removeFirst();
            mSet.remove(item);
        }

        return 3L;
    }
}
