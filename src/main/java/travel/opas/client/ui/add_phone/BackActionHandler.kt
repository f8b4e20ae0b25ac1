/*
 * Contract for a component that handles a back press and returns a Boolean.
 */
package travel.opas.client.ui.add_phone

interface BackActionHandler {
    fun onActivityBackPressed(): Boolean
}
