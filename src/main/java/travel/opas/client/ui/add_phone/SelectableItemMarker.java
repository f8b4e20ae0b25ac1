/*
 * Declares an empty public class whose instances carry no fields or methods beyond Object's.
 */
package travel.opas.client.ui.add_phone;

public class SelectableItemMarker {
}
