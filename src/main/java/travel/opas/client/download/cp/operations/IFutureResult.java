/*
 * A one-method interface whose get returns a result of type T.
 */
package travel.opas.client.download.cp.operations;

public interface IFutureResult<T> {
	T get();
}
