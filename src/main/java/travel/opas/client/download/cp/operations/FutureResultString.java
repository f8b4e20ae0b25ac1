/*
 * An IFutureResult whose result is a String, with get left to subclasses.
 */
package travel.opas.client.download.cp.operations;

public abstract class FutureResultString implements IFutureResult<String> {
}
