/*
 * Callback reporting an operation's tag with an integer result and status code.
 */
package de.teldatix.android.eyeguidecf.util;

public interface OperationCallback<OPERATION_TAG>
{
	public void onOperationResult(OPERATION_TAG operationTag, int result, int statusCode);
}
