/*
 * Shows the devices bound to the stored phone number and lets the user remove some of them. On
 * view creation and on swipe-to-refresh, the list is fetched from RedeemApi with the stored phone
 * number and token, kept in boundDevices, and rendered through the adapter. A long click starts
 * selection; after that, short clicks toggle devices, and a non-empty selection shows the delete
 * menu. Confirming the dialog sends the selected ids, replaces the list with the response and
 * clears the selection. If the current device is no longer in the returned list, the activity is
 * closed.
 */
package travel.opas.client.ui.add_phone

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import retrofit2.Response

import travel.opas.client.R
import travel.opas.client.api.RedeemApi
import travel.opas.client.api.response.BoundDevice
import travel.opas.client.util.DeviceIdProvider
import travel.opas.client.util.ExternalServicesHelper

class BoundDevicesFragment : BaseFragment(R.layout.fragment_bound_devices), BoundDeviceViewHolder.ClickListener,
    BackActionHandler {


    companion object {
        fun newInstance(): BoundDevicesFragment = BoundDevicesFragment()
    }

    /**
     * The context!! throws if this is first read while the fragment is not attached.
     */
    val helper by lazy {
        ExternalServicesHelper.getInstance(context?.applicationContext!!)
    }

    /**
     * Starts empty, with this fragment as its click listener; showBoundDevices fills it.
     */
    private val devicesAdapter: BoundDevicesAdapter =
        BoundDevicesAdapter(
            emptyList(),
            this
        )
    /**
     * A non-empty set means selection mode is on; membership and toggling rely on BoundDevice
     * equality, and insertion order is kept.
     */
    private val selectedDevices = LinkedHashSet<BoundDevice>()

    /**
     * Holds the last list from the server, so a selection change can re-render without a new
     * request.
     */
    private var boundDevices: List<BoundDevice> = emptyList()
    /**
     * The tap hint is shown at most once per fragment instance: it is cleared by the first short
     * click or by any long click.
     */
    private var showDeleteActionLongTapPrompt: Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        requestBoundDevices()
    }

    private fun initViews() {
        activity?.title = getString(R.string.registered_devices)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            requestBoundDevices()
        }

        requireView().findViewById<RecyclerView>(R.id.boundDevicesRecyclerView).run {
            adapter = devicesAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    private fun requestBoundDevices() {
        // Without both a phone number and a token nothing is requested, and the current list stays
        // as it is.
        if (helper.phoneNumber.isNotEmpty() && helper.phoneToken.isNotEmpty()) {
            val deviceId = DeviceIdProvider.getDeviceId(context!!)

            // Tied to the view lifecycle, so destroying the view cancels the request;
            // CancellationException is rethrown so cancellation is not shown as an error.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // If the fragment has lost its context, this returns before the progress
                    // indicator is turned on.
                    val ctx = context?.applicationContext ?: return@launch
                    showProgress(true)
                    val result = RedeemApi.getInstance(ctx).getBoundDevicesAsync(
                        deviceId,
                        helper.phoneNumber,
                        helper.phoneToken
                    )
                    // Retrofit gives a null body for a non-success response, which empties the
                    // list and shows the empty view.
                    updateBoundDevices(result.body())
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    showError(ex)
                }
                // Reached after success or after a caught error, but not after cancellation.
                showProgress(false)
            }
        }
    }

    /**
     * Also used to show plain hints wrapped in a Throwable; a null message gives an empty
     * snackbar.
     */
    private fun showError(ex: Throwable) {
        ex.printStackTrace()
        Snackbar.make(
            requireView().findViewById<ConstraintLayout>(R.id.boundDevicesFragmentRoot),
            ex.message ?: "",
            Snackbar.LENGTH_LONG
        ).show()
    }

    private fun showProgress(show: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = show
    }

    private fun updateBoundDevices(list: List<BoundDevice>?) {
        boundDevices = list ?: emptyList()
        showBoundDevices()
    }

    private fun showBoundDevices() {
        // Every row is marked selectable only while something is selected, and rows are sorted by
        // lastUsedAt after mapping.
        val devicesList = boundDevices.map { device ->
            SelectableItem(
                isSelected = selectedDevices.contains(device),
                isSelectable = selectedDevices.isNotEmpty(),
                data = device
            )
        }.sortedBy { it.data.lastUsedAt }
        devicesAdapter.setDevices(devicesList)
        devicesAdapter.notifyDataSetChanged()

        displayEmptyDevicesView(devicesList.isEmpty())
    }

    private fun displayEmptyDevicesView(show: Boolean) {
        requireView().findViewById<TextView>(R.id.emptyDevicesTextView).visibility =
            if (show) View.VISIBLE else View.GONE
    }

    /**
     * While nothing is selected, a short click only shows the hint; selection can start only with
     * a long click.
     */
    override fun onBoundDeviceViewHolderClick(holder: BoundDeviceViewHolder) {
        if (showDeleteActionLongTapPrompt) {
            showDeleteActionLongTapPrompt = false
            showError(Throwable(getString(R.string.long_tap_for_select)))
        }
        if (selectedDevices.isNotEmpty()) {
            holder.device.let { device ->
                if (selectedDevices.contains(device)) {
                    selectedDevices.remove(device)
                } else {
                    selectedDevices.add(device)
                }
            }
            showBoundDevices()
            displayOptionsMenu()
        }
    }

    /**
     * Toggles the device even when nothing is selected yet, and returns true to consume the event.
     */
    override fun onBoundDeviceViewHolderLongClick(holder: BoundDeviceViewHolder): Boolean {
        showDeleteActionLongTapPrompt = false
        holder.device.let { device ->
            if (selectedDevices.contains(device)) {
                selectedDevices.remove(device)
            } else {
                selectedDevices.add(device)
            }
        }
        showBoundDevices()
        displayOptionsMenu()

        return true
    }

    private fun displayOptionsMenu() {
        // Ties the menu's presence to the selection, so the delete item disappears once the last
        // device is deselected.
        setHasOptionsMenu(selectedDevices.isNotEmpty())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.delete_bound_devices, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.deleteBoundDevicesMenuItem) {
            showRemoveDevicesDialog()
            // Returns false even though the item was handled.
            false
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Does nothing if nothing is selected or the phone credentials are missing.
     */
    private fun removeSelectedDevices() {
        if (selectedDevices.isNotEmpty() &&
            helper.phoneToken.isNotEmpty() &&
            helper.phoneNumber.isNotEmpty()
        ) {
            context?.let { context ->
                val deviceId = DeviceIdProvider.getDeviceId(context)

                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        showProgress(true)
                        val response = RedeemApi.getInstance(context.applicationContext)
                            .removeDevicesAsync(
                                deviceId,
                                helper.phoneToken,
                                helper.phoneNumber,
                                selectedDevices.mapNotNull { item -> item.id }
                                    .joinToString(", ")
                            )
                        handleRemoveResponse(response)
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Exception) {
                        showError(ex)
                    }
                    showProgress(false)
                }
            }
        }
    }

    private fun clearSelectedDevices() {
        selectedDevices.clear()
        showBoundDevices()
        displayOptionsMenu()
    }

    /**
     * A null body skips the check below, so the stored phone data is kept and the activity stays
     * open.
     */
    private fun handleRemoveResponse(response: Response<List<BoundDevice>>) {
        // The list is replaced first, so the re-render inside clearSelectedDevices already uses
        // the new devices.
        updateBoundDevices(response.body())
        clearSelectedDevices()

        // This device is no longer bound: drop the stored phone data and leave
        if (response.body()?.none { it.thisDevice == true } == true) {
            helper.invalidateData()
            activity?.finish()
        }
    }

    /**
     * Closing the dialog without a button keeps the current selection; only Cancel clears it.
     */
    private fun showRemoveDevicesDialog() {
        context?.let { context ->
            AlertDialog.Builder(context).setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_progress)
                .setMessage(R.string.device_delete_description)
                .setPositiveButton(R.string.delete) { dialog, _ ->
                    removeSelectedDevices()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    clearSelectedDevices()
                    dialog.dismiss()
                }.show()
        }
    }

    override fun onActivityBackPressed(): Boolean {
        // Returns true to consume the back press when it only clears the selection.
        return if (selectedDevices.isEmpty()) {
            false
        } else {
            clearSelectedDevices()
            true
        }
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
