/*
 * Navigation calls that registration fragments make on their host activity.
 */
package travel.opas.client.ui.add_phone

import travel.opas.client.api.response.PhoneRegistrationResponse

interface PhoneRegistrationRouter {
    fun openPhoneScreen()
    fun openSubmitScreen(registrationResponse: PhoneRegistrationResponse, phoneNumber:String)
    fun openDevicesScreen()
    fun clearBackStack()
}
