/*
 * Hosts the phone-registration screens in one container and implements `PhoneRegistrationRouter`
 * so fragments can navigate. The launch intent's `START_SCREEN` extra picks the first screen.
 * Every `open*` method replaces the container fragment and pushes a back-stack entry named after
 * the fragment class. Back presses go first to a top fragment that is a `BackActionHandler`;
 * otherwise a single remaining entry finishes the activity.
 */
package travel.opas.client.ui.add_phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager

import travel.opas.client.R
import travel.opas.client.api.response.PhoneRegistrationResponse
import travel.opas.client.ui.base.activity.BaseActivity
import travel.opas.client.util.ExternalServicesHelper

class PhoneNumberActivity : BaseActivity(),
    PhoneRegistrationRouter {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        // Only on first creation; after recreation the fragment manager restores the fragments, so
        // adding again would duplicate the screen.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    private fun initViews() {
        setContentView(R.layout.activity_add_phone)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    private fun handleIntent(intent:Intent) {
        val startScreen=intent.getStringExtra(START_SCREEN);
        // A null or unrecognised extra falls through to the `else` branch.
        when (startScreen) {
                START_SCREEN_PARAM_ADD_PHONE -> {
                    openAddPhoneScreen()
                }
                START_SCREEN_PARAM_PHONE -> {
                    openPhoneScreen()
                }
                else -> {
                    // No explicit start screen: show the registered phone if there is one
                    if (ExternalServicesHelper.getInstance(this).phoneNumber.isNotEmpty()) {
                        openPhoneScreen()
                    } else {
                        openAddPhoneScreen()
                    }
                }
        }
    }


    /**
     * Not part of the router; it is only called from `handleIntent` here.
     */
    fun openAddPhoneScreen() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, AddPhoneFragment.newInstance())
            addToBackStack(AddPhoneFragment::class.java.simpleName)
            commit()
        }
    }

    override fun openPhoneScreen() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, PhoneFragment.newInstance())
            addToBackStack(PhoneFragment::class.java.simpleName)
            commit()
        }
    }

    override fun openSubmitScreen(registrationResponse: PhoneRegistrationResponse, phoneNumber:String) {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, SubmitPhoneFragment.newInstance(registrationResponse, phoneNumber))
            addToBackStack(SubmitPhoneFragment::class.java.simpleName)
            commit()
        }
    }

    override fun openDevicesScreen() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, BoundDevicesFragment.newInstance())
            addToBackStack(BoundDevicesFragment::class.java.simpleName)
            commit()
        }
    }

    override fun clearBackStack() {
        // A null name with `POP_BACK_STACK_INCLUSIVE` pops every entry.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {

        // `last()` throws if no fragment is attached.
        if (supportFragmentManager.fragments.last() is BackActionHandler) {
            // A `false` result means the fragment did not consume the press, so one entry is
            // popped.
            if (!(supportFragmentManager.fragments.last() as BackActionHandler).onActivityBackPressed()) {
                supportFragmentManager.popBackStack()
            }
        } else {
            // Example: started on the phone screen there is one entry, so back finishes; after
            // opening devices there are two, and back returns to the phone screen.
            if (supportFragmentManager.backStackEntryCount < 2) {
                finish()
            } else {
                super.onBackPressed()
            }
        }
    }

    companion object{
        @JvmStatic
        fun getLaunchIntent(base: Context?, startScreen:String?): Intent {
            return Intent(base, PhoneNumberActivity::class.java).also {
                it.putExtra(START_SCREEN, startScreen)
            }

        }

        const val START_SCREEN="start_screen"
        const val START_SCREEN_PARAM_PHONE="phone_screen"
        const val START_SCREEN_PARAM_ADD_PHONE="add_phone_screen"

    }

}
