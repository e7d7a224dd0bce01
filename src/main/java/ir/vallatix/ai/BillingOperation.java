/*
 * Allows one billing operation at a time. begin returns a fresh token, or -1 while busy. finish
 * advances the generation, so stale tokens fail isCurrent, and awaitPurchase suppresses the
 * timeout.
 */
package ir.vallatix.ai;

final class BillingOperation {
	private boolean busy, awaitingPurchase;
	private int generation;

	int begin() {
		if (busy) return -1;
		busy = true;
		awaitingPurchase = false;
		return ++generation;
	}
	boolean isCurrent(int token) { return busy && generation == token; }
	boolean shouldTimeout(int token) { return isCurrent(token) && !awaitingPurchase; }
	void awaitPurchase() { awaitingPurchase = true; }
	void finish() { generation++; busy = false; awaitingPurchase = false; }
}
