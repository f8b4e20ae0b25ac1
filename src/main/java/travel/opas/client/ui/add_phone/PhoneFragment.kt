/*
 * Shows the registered phone number and the subscriptions fetched for this device and phone token.
 * On view creation it wires the views and starts a load. `loadActiveServices` calls `RedeemApi`,
 * passes a successful response body to the shared `subscriptionsAdapter`, and toggles the swipe
 * indicator as its progress display. The remove button clears the helper's data and closes the
 * activity. Tapping a subscription opens its URL, and tapping the devices text asks the host
 * activity, as a `PhoneRegistrationRouter`, to open the devices screen.
 */
package travel.opas.client.ui.add_phone

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import retrofit2.Response

import travel.opas.client.R
import travel.opas.client.api.RedeemApi
import travel.opas.client.api.response.SubscriptionsResponse
import travel.opas.client.util.DeviceIdProvider
import travel.opas.client.util.ExternalServicesHelper

class PhoneFragment : BaseFragment(R.layout.fragment_phone) , SubscriptionViewHolder.ClickListener {

    companion object {
        fun newInstance(): PhoneFragment = PhoneFragment()
    }

    /**
     * Starts empty and is refilled after each successful load; this fragment receives its row
     * clicks.
     */
    private val subscriptionsAdapter= SubscriptionsAdapter(emptyList(), this)
    /**
     * Lazy because the activity is not attached at construction; the first access happens in
     * `initViews`, after the view exists.
     */
    private val externalServicesHelper: ExternalServicesHelper by lazy {
        ExternalServicesHelper.getInstance(activity?.applicationContext!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        loadActiveServices()
    }

    private fun initViews() {

        activity?.title = getString(R.string.registered_phone)

        val number = externalServicesHelper.phoneNumber
        // A null number is shown as empty text.
        requireView().findViewById<TextView>(R.id.phoneNumberTextView).text = number ?: ""

        requireView().findViewById<Button>(R.id.removeButton).setOnClickListener {
            unbindPhoneNumber()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply {
            setOnRefreshListener {   loadActiveServices()   }
        }
        requireView().findViewById<RecyclerView>(R.id.subscriptionsRecyclerView).apply {
            adapter=subscriptionsAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // The host activity must implement `PhoneRegistrationRouter`, or the cast throws on click.
        requireView().findViewById<TextView>(R.id.activeDevicesTextView).setOnClickListener {
            (activity as PhoneRegistrationRouter).openDevicesScreen()
        }
    }

    private fun unbindPhoneNumber() {
        // Clears the helper's data first, then closes the whole activity rather than just this
        // screen.
        externalServicesHelper.invalidateData()
        activity?.finish()
    }

    private fun loadActiveServices() {
        // Skips the load entirely while the fragment has no context.
        context?.let {
            // Runs in the view's lifecycle scope, so the request is cancelled when the
            // view is destroyed.
            viewLifecycleOwner.lifecycle.coroutineScope.launch {

                try {
                    val phoneToken = externalServicesHelper.phoneToken
                    showProgress(true)
                    val deviceId = DeviceIdProvider.getDeviceId(it)
                    val activeServicesResponse = RedeemApi.getInstance(it.applicationContext)
                        .getSubscriptionsAsync(deviceId, "", phoneToken)

                    handleSubscriptionResponse(activeServicesResponse)
                } catch (e : CancellationException) {
                    throw e
                } catch (e : Exception) {
                    showError(e)
                }
                // Reached after success or a handled error; on cancellation it is skipped along
                // with the rest of the block.
                showProgress(false)
            }
        }
    }

    private fun showError(e: Throwable) {
        e.printStackTrace()
        val errorMessage=e.message
        // With no view the error is only printed, not shown.
        val view=getView()?.findViewById<ConstraintLayout>(R.id.content_frame)
        if (view!=null) {
            Snackbar.make(view, errorMessage ?: "", Snackbar.LENGTH_LONG).show()
        }
    }

    private fun handleSubscriptionResponse(activeServicesResponse: Response<List<SubscriptionsResponse>>) {

        // Unsuccessful responses and null bodies are ignored, so the list keeps its previous
        // contents.
        if (activeServicesResponse.isSuccessful) {
            activeServicesResponse.body()?.let { showActiveServices(it) }
        }
    }

    private fun showActiveServices(activeServices: List<SubscriptionsResponse>?) {

        subscriptionsAdapter.setSubscriptions(activeServices?: emptyList())
        // Redraws every row, because the whole list is replaced.
        subscriptionsAdapter.notifyDataSetChanged()
    }



    private fun showProgress(show: Boolean) {
        // The swipe-refresh spinner doubles as the loading indicator for both manual and initial
        // loads.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = show
    }

    override fun onSubscriptionViewHolderClick(holder: SubscriptionViewHolder) {
        // A missing subscription or URL makes the click do nothing.
        val url = holder.getSubscriptionsResponse()?.partnerSubscription?.subscriptionUrl
        url?.also {
            try {
                // `context!!` throws if the fragment is detached; a failure to start the viewer is
                // only logged.
                ContextCompat.startActivity(
                    context!!, Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(it)
                    ), null
                )
            } catch (e: Exception) {
                Log.e("Context.openUrl error", url)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
