/*
 * Checks whether one in-app product has been bought and starts its purchase through the Google
 * Play Billing client, reporting results through the abstract onOwnershipChecked callback that a
 * subclass supplies. checkOwnership and makePurchase each end any earlier connection, build a
 * fresh client with this object as the purchase listener, and connect. On a good connection they
 * run checkFullVersion or launchPurchase. Results of a launched purchase flow come back in
 * onPurchasesUpdated. Paid purchases that are not yet acknowledged go to acknowledgePurchase,
 * which reconnects first if the client is not ready.
 */
package com.lantarel.dryfirepartimer.util;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lantarel.dryfirepartimer.DryFireTimer;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleBilling implements PurchasesUpdatedListener {

	/**
	 * Ownership codes passed as the first argument of onOwnershipChecked, and callers compare them
	 * by value.
	 */
	public static final int OWNERSHIP_UNKNOWN = -1;
	public static final int OWNERSHIP_FREE = 0;
	public static final int OWNERSHIP_PAID = 1;
	public static final int OWNERSHIP_ALREADY = 2;
	public static final int OWNERSHIP_ERROR = 3;
	public static final int OWNERSHIP_PENDING = 4;
	public static final int OWNERSHIP_CANCELLED = 5;

	private BillingClient billingClient;				   // define our billing client

	QueryProductDetailsParams.Product product;
	QueryProductDetailsParams queryProductDetailsParams;
	QueryPurchasesParams purchasesParams;
	ArrayList<QueryProductDetailsParams.Product> products;

	/**
	 * Every product id here counts as the full version when it shows up in an owned purchase.
	 */
	private final List<String> inAppSKUs;
	/**
	 * Index into inAppSKUs of the one product offered for sale; it must be a valid index, or
	 * inAppSKUs.get throws in initBillingClient.
	 */
	private final int inAppSKU_current;
	/**
	 * Details of the product matched by launchPurchase, cleared at the start of each result.
	 */
	private ProductDetails sku = null;

	private final DryFireTimer dryFireTimer;

	public GoogleBilling(DryFireTimer dryFireTimer, List<String> inAppSKUs, int inAppSKU_current) {
		this.dryFireTimer = dryFireTimer;  // context
		this.inAppSKUs = inAppSKUs;        // a list of products available for purchase
		this.inAppSKU_current = inAppSKU_current;  // which product are we interested in?
		initBillingClient();
	}

	// a list of order ids that are not accepted as purchases of the full version
	private static final String[] badOrders = new String[]{"GPA.3349-0862-6508-77585",
			"GPA.3301-0082-8169-69635", "GPA.3327-9325-1174-40629"};


	/**
	 * Builds a client but does not connect it. The parameter objects built here are reused by
	 * every later query, while the client itself is replaced by checkOwnership and makePurchase.
	 * Pending one-time purchases are enabled, so a purchase can report the PENDING state.
	 */
	void initBillingClient() {
		billingClient = BillingClient.newBuilder(dryFireTimer)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts().build())
				.build();
		products = new ArrayList<>();
		// The details query asks only for the product at inAppSKU_current.
		product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(inAppSKUs.get(inAppSKU_current))
				.setProductType(BillingClient.ProductType.INAPP)
				.build();
		products.add(product);
		queryProductDetailsParams = QueryProductDetailsParams
				.newBuilder()
				.setProductList(products)
				.build();
		// Covers all in-app purchases. checkFullVersion then filters them against inAppSKUs.
		purchasesParams = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build();
	}

	public void endConnection() {
		if (billingClient != null)
			billingClient.endConnection();
	}

	// verifies the purchase of the full version
	public void checkOwnership() {
		// Ends the previous client's connection before the field is replaced, so it is not left
		// open.
		endConnection();
		billingClient = BillingClient.newBuilder(dryFireTimer)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts().build())
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Any other setup result is reported as OWNERSHIP_UNKNOWN with the client's debug
				// message.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					checkFullVersion();
				} else {
					// notify completion with "unknown"
					onOwnershipChecked(OWNERSHIP_UNKNOWN, null, null,
							billingResult.getDebugMessage());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Might wish to notify the user.
				Log.w("Billing initialization","Disconnected");
			}
		});
	}

	// this function is called when we connected to Google Billing,
	// it checks if we already bought the full version
	void checkFullVersion() {
		// this method looks at the current purchases and not all purchases ever made.
		billingClient.queryPurchasesAsync(purchasesParams, (billingResult, list) -> {
			// No current purchases at all means the free version.
			if (list.isEmpty()) {
				// nope, full version has not been purchased
				onOwnershipChecked(OWNERSHIP_FREE, null, null, null);
			} else {
				Purchase purchase = null;
				// x records the index of a purchase that counts as a sale, and stays -1 when none
				// do.
				int x = -1;
				// look through all the purchases made
				for (int i = 0; i < list.size(); i++) {
					purchase = list.get(i);
					for (int j = 0; j < inAppSKUs.size(); j++) {
						// A purchase qualifies only if it contains one of the listed ids, is in
						// PURCHASED state and has an order id that matches no entry of badOrders,
						// compared ignoring case.
						if (purchase.getProducts().contains(inAppSKUs.get(j))) {
							// do we consider this a sale?  This is checking for purchased state AND order ids.
							// refer to the badOrders list at the top of this file.
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
								String purchaseID = purchase.getOrderId();
								boolean control = true;
								for (String badOrder : badOrders) {
									if (badOrder.equalsIgnoreCase(purchaseID)) {
										control = false;
									}
								}
								if (control) {
									// indeed a real sale
									x = i;
									// This break only leaves the loop over product ids. The outer
									// loop keeps going, so x ends as the last qualifying index;
									// with three purchases where the first and third qualify, x is
									// 2.
									break;
								}
							}
						}
					}
				}
				if (x > -1) {  // we made a sale
					purchase = list.get(x);
					// pass the order id back to the caller
					onOwnershipChecked(OWNERSHIP_PAID, purchase.getOrderId(),
							purchase.getProducts(), null);
					// Acknowledgement comes after the callback, so the caller learns of the sale
					// even if acknowledging later fails.
					if (!purchase.isAcknowledged()) {
						acknowledgePurchase(purchase);
					}
					// enjoy the full version
					return;
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					onOwnershipChecked(OWNERSHIP_PENDING, null, null,
							"Purchase is pending. May take up to 48 hours to resolve.");
				}
			}
			// no sale
			onOwnershipChecked(OWNERSHIP_FREE, null, null, null);
		});
	}

	// this is called when a change in our billing state occurs
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Receives the outcome of launchBillingFlow. Response codes map to ownership codes: OK
		// with a matching purchased product gives PAID, USER_CANCELED and BILLING_UNAVAILABLE both
		// give CANCELLED, and ERROR and any unlisted code give ERROR.
		Log.i("PurchaseUpdate",billingResult.toString());
		String message = billingResult.getDebugMessage();
		int responseCode = billingResult.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			// If the response is OK but purchases is null or nothing matches in PURCHASED state,
			// no callback is made.
			if (purchases != null) {
				for (int i = 0; i < purchases.size(); i++) {
					Purchase p = purchases.get(i);
					int x = -1;
					for (int j = 0; j < inAppSKUs.size(); j++) {
						if (p.getProducts().contains(inAppSKUs.get(j))) {
							x = j;
							break;
						}
					}
					if (x > -1 && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						onOwnershipChecked(OWNERSHIP_PAID, p.getOrderId(), p.getProducts(), null);
						if (!p.isAcknowledged()) {
							acknowledgePurchase(p);
						}
						// Only the first matching paid purchase is reported and acknowledged.
						return;
					}
				}
			}
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			Log.i("onPurchaseUpdate", "Item already purchased");
			onOwnershipChecked(OWNERSHIP_ALREADY, null, null, "SKU Already Purchased");
		} else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
			Log.w("onPurchaseUpdate", message);
			onOwnershipChecked(OWNERSHIP_ERROR, null, null, message);
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			Log.w("onPurchaseUpdate", message);
			onOwnershipChecked(OWNERSHIP_CANCELLED, null, null,
                    "You cancelled the purchase of the upgrade. You will still be using the free version.");
		} else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Log.w("onPurchaseUpdate", message);
            onOwnershipChecked(OWNERSHIP_CANCELLED, null, null, "Cannot purchase at this time.");
        } else {
			Log.w("onPurchaseUpdate", message);
			onOwnershipChecked(OWNERSHIP_ERROR, null, null, message);
		}
	}

	/**
	 * Follows the same reconnect pattern as checkOwnership. A failed setup is reported as an error
	 * rather than as unknown.
	 */
	public void makePurchase() {
		endConnection();
		billingClient = BillingClient.newBuilder(dryFireTimer)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts().build())
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					launchPurchase();
				} else {
					// notify completion with "error"
					onOwnershipChecked(OWNERSHIP_ERROR, null, null,
							"Cannot make purchase at this time. Could not connect to Google.");
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				// Might wish to notify the user.
				Log.w("Billing initialization","Disconnected");
			}
		});
	}

	void launchPurchase() {
		// Queries details for the current product, picks the returned entry whose id matches it
		// ignoring case, and opens the purchase screen. Only the launch is checked here, because
		// the purchase itself arrives later in onPurchasesUpdated.
		billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, list) -> {
			Log.i("querySkuDetailsAsync",Integer.toString(billingResult.getResponseCode()));
			if (!list.isEmpty()) {
				sku = null;
				for (int i = 0; i < list.size(); i++) {
					ProductDetails p = list.get(i);
					// Match found.
					if (p.getProductId().equalsIgnoreCase(inAppSKUs.get(inAppSKU_current))) {
						sku = p;
						break;
					}
				}
				// No matching entry was returned.
				if (sku == null) {
					onOwnershipChecked(OWNERSHIP_UNKNOWN, null, null, "No matching SKU");
				}
				// Builder or launch exceptions are caught and reported as OWNERSHIP_ERROR, so the
				// caller still gets a callback.
				try {
					BillingFlowParams.ProductDetailsParams productDetailsParams =
							BillingFlowParams.ProductDetailsParams.newBuilder()
									.setProductDetails(sku)
									.build();
					List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
					productDetailsParamsList.add(productDetailsParams);
					BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(productDetailsParamsList)
							.build();
					BillingResult pr =
							billingClient.launchBillingFlow(dryFireTimer, billingFlowParams);
					int responseCode = pr.getResponseCode();
					if (responseCode != BillingClient.BillingResponseCode.OK) {
						onOwnershipChecked(OWNERSHIP_ERROR, null, null,
								"Cannot purchase upgrade at this time");
					}
				} catch(Exception e) {
					Log.w("Purchase failed:", e.toString());
					onOwnershipChecked(OWNERSHIP_ERROR, null, null, "Cannot purchase upgrade at this time");
				}
			} else {
				// An empty details list is reported as unknown with the client's debug message.
				sku = null;
				onOwnershipChecked(OWNERSHIP_UNKNOWN, null, null, billingResult.getDebugMessage());
			}
		});
	}

	/**
	 * When the client is not ready, a new connection is started on the same client, and the
	 * acknowledgement is sent only if that setup succeeds. A failed setup is only logged.
	 */
	void acknowledgePurchase (final Purchase purchase) {
		if (!purchase.isAcknowledged()) {
			if (billingClient.isReady()) {
				sendAcknowledgement(purchase);
			} else {
				billingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						if (billingResult.getResponseCode() ==
								BillingClient.BillingResponseCode.OK) {
							sendAcknowledgement(purchase);
						} else {
							Log.i("acknowledge",billingResult.getDebugMessage());
						}
					}

					@Override
					public void onBillingServiceDisconnected() {
						// Might wish to notify the user.
						Log.w("Billing initialization","Disconnected");
					}
				});
			}
		}
	}

	/**
	 * Acknowledges by the purchase token.
	 */
	void sendAcknowledgement(Purchase purchase) {
		AcknowledgePurchaseParams acknowledgePurchaseParams =
				AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
		// the acknowledgement result is ignored
		billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
		});
	}

	// we use this function as a callback mechanism
	public abstract void onOwnershipChecked(int ownership, String orderId, List<String> products, String error);

}
