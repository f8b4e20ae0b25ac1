/*
 * Declares an operation's execute, success check, finish and rollback steps.
 */
package travel.opas.client.download.service;

public interface IModelDownloaderOperation
{
	void execute() throws DownloaderException;
	
	boolean isResultOk();

	void finish() throws DownloaderException;

	void rollback() throws DownloaderException;
}
