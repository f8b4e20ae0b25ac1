/*
 * An operation with three steps: execute reports success as a boolean, then finish or rollback.
 */
package travel.opas.client.download.cp.operations;

public interface IContentProviderOperation {
	public boolean execute();
	public void finish();
	public void rollback();
}
