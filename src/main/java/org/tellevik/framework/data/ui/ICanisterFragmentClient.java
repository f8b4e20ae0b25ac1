/*
 * Receives ready notices from canister fragments and can remove them.
 */
package org.tellevik.framework.data.ui;

public interface ICanisterFragmentClient {
    public void onCanisterFragmentReady(ICanisterFragment fragment, String fragmentTag);

    public void destroyCanisterFragments();
}
