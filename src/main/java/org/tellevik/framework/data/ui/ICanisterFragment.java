/*
 * Contract for a fragment that holds canisters. Clients add or remove listeners and look canisters
 * up by id, and can check readiness. A target fragment can be set to receive its ready notice.
 */
package org.tellevik.framework.data.ui;

import androidx.fragment.app.Fragment;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.base.IFragmentLifecycleExtension;

public interface ICanisterFragment extends IFragmentLifecycleExtension {
    public boolean addCanisterListener(String canisterId, ICanisterListener listener);

    boolean removeCanisterListener(String canisterId, ICanisterListener listener);

    public void setFragmentAsRetain();

    public boolean isReady();

    public ICanister findCanister(String canisterId);

    void setTargetFragment(Fragment fragment, int requestCode);
}
