/*
 * An IFutureResult whose result is a String array, with get left to subclasses.
 */
package travel.opas.client.download.cp.operations;

public abstract class FutureResultStringArray implements IFutureResult<String[]> {
}
