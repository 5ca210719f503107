/*
 * Talks to the Play Store in-app billing service, API version 3, over an AIDL binder that the
 * constructor binds. Once connected, a background thread clears the three stored subscription
 * flags, replays every owned purchase and refreshes the cached prices. A purchase starts in
 * launchPurchaseFlow with request code 1234 and comes back through onActivityResult, which the
 * hosting activity must forward. Fresh and restored purchases are parsed from their JSON, accepted
 * only when their developer payload matches the stored one, and recorded as booleans in the "conf"
 * preferences. Methods that use billingService need the connection to be up; before
 * onServiceConnected and after a disconnect it is null.
 */
package com.telnevio.coloring;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BillingManager {
	/**
	 * The single one-time product; the other three identifiers are subscriptions, queried and
	 * matched as such below.
	 */
	public static String noAdsSku = "com.telnevio.coloring.noads";
	public static String oneWeekSku = "com.telnevio.coloring.oneweek";
	public static String oneMonthSku = "com.telnevio.coloring.onemonth";
	public static String threeMonthSku = "com.telnevio.coloring.threemonth";
	
	private static BillingManager instance;

	Context context;
	
	/**
	 * Sent with every buy intent and compared verbatim with the developerPayload field of returned
	 * purchase data; a purchase whose payload differs is only logged and changes no stored state.
	 */
	private String developerPayload = "fgnoj349y8j(jN9P3PMl:L;20CL;LFKNHomiMF;)3KGNGFO23OjknU@#klfl(j";

	/**
	 * Replaces any earlier instance; an earlier instance's binding stays in place unless
	 * unbindBillingService was called on it first.
	 */
	public static void init(Context androidContext, MainActivity activity){
		instance = new BillingManager(androidContext, activity);
	}

	public static BillingManager getInstance() {
		return instance;
	}

	IInAppBillingService billingService;

	public BillingManager(Context androidContext, MainActivity mainActivity){
		context = androidContext;
		activity = mainActivity;
		
		// Setting the package makes the intent explicit, which the platform requires for
		// bindService on current Android releases.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface turns the raw binder into the AIDL proxy that every billing call
				// goes through.
				billingService = IInAppBillingService.Stub.asInterface(service);
					// Billing calls are blocking IPC, so they run on a worker thread instead of
					// the main thread that delivers onServiceConnected.
					new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The flags are reset first and committed synchronously, so a
							// subscription the store no longer returns ends up false;
							// restoreAllPurchases then sets back to true only those still owned.
							SharedPreferences prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
					    	SharedPreferences.Editor prefsEditor = prefs.edit();
					    	prefsEditor.putBoolean("is_subs_nedelia", false);
					    	prefsEditor.putBoolean("is_subs_one_mesiaz", false);
					    	prefsEditor.putBoolean("is_subs_tree_mesiaz", false);
					    	prefsEditor.commit();
					    	
							restoreAllPurchases();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Kept in its own try so that a failed restore, such as a non-zero
						// response code, still lets the prices refresh.
						try {
							refreshPurchases();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}).start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}
		};
		
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	ServiceConnection serviceConnection;
	MainActivity activity;
	
	public class Product {
		public String productId;
		public String title;
		public String description;
		public String price;
		
		public boolean subscription;
		
		public long priceAmountMicros;
		public String priceCurrencyCode;
	}
	
	/**
	 * Releases the binding made in the constructor; call it with the same context before that
	 * context is destroyed.
	 */
	public void unbindBillingService(){
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
	}

	/**
	 * Asks getSkuDetails for the given ids of one item type ("inapp" or "subs") and turns each
	 * JSON entry of DETAILS_LIST into a Product. Ids unknown to the store are simply absent from
	 * the result. A missing field, an absent list or a null billingService reaches the caller as
	 * an exception.
	 */
	public List<Product> queryProducts(String itemType, String... productIds) throws Exception {
		ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(productIds));
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		
		Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), itemType, query);
		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		
		List<Product> products = new ArrayList<Product>();
		for(String thisResponse : responseList) {
			JSONObject object = new JSONObject(thisResponse);
			Logger.logInfo("responseItem:"+thisResponse);
			
			Product product = new Product();
			product.productId = object.getString("productId");
			product.title = object.getString("title");
			product.description = object.getString("description");
			product.price = object.getString("price");
			// Only a "type" of "subs" marks a subscription; "inapp" or any other value leaves the
			// flag false.
			product.subscription = object.getString("type").equals("subs");
			// The amount is in millionths of the currency unit, so "1990000" parses to 1990000L,
			// meaning 1.99.
			product.priceAmountMicros = Long.parseLong(object.getString("price_amount_micros"));
			product.priceCurrencyCode = object.getString("price_currency_code");
			
			products.add(product);
		}
		
		return products;
	}

	public void launchPurchaseFlow(Activity activity, String productId, String productType) throws Exception {
		String developerPayload = this.developerPayload;
		
	  	Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), productId, productType, developerPayload);
	  	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	    // The request code 1234 must match the check in onActivityResult; the three zeros are
	    // flagsMask, flagsValues and extraFlags.
	    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1234, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), null);
	}

	/**
	 * Results with other request codes are ignored, so the host can forward all of its results
	 * here. A RESPONSE_CODE of 0 is success; an absent extra reads as -1 and takes the failure
	 * branch.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1234) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
	      
			if (responseCode == 0) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		      
				applyPurchase(purchaseData);
			} else {
				Logger.logInfo("purashe failed");
			}
		}
	}

	/**
	 * A required field that is missing makes getString or getInt throw; the exception is printed,
	 * and no preference or flag is changed.
	 */
	private void applyPurchase(String purchaseData) {
		try {
			JSONObject object = new JSONObject(purchaseData);
			
			String orderId = object.optString("orderId");
			String packageName = object.getString("packageName");
			String productId = object.getString("productId");
			long purchaseTime = object.getLong("purchaseTime");
			int purchaseState = object.getInt("purchaseState");
			String developerPayload = object.optString("developerPayload");
			String purchaseToken = object.getString("purchaseToken");
			
			if (developerPayload.equals(this.developerPayload)) {
				// Purchase states 0 and 1 both set the subscription flag; any other state leaves
				// the stored flags untouched.
				if ( (productId.equals(oneWeekSku) || productId.equals(oneMonthSku) || productId.equals(threeMonthSku)) && (purchaseState == 0 || purchaseState == 1)) {
					SharedPreferences prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
			    	SharedPreferences.Editor prefsEditor = prefs.edit();
			    	if(productId.equals(oneWeekSku)){
			    		prefsEditor.putBoolean("is_subs_nedelia", true);
			    	}
			    	if(productId.equals(oneMonthSku)){
			    		prefsEditor.putBoolean("is_subs_one_mesiaz", true);
			    	}
			    	if(productId.equals(threeMonthSku)){
			    		prefsEditor.putBoolean("is_subs_tree_mesiaz", true);
			    	}
			    	prefsEditor.commit();
				}
				// The VIP flags are set whatever the purchaseState, but is_ads is written only for
				// state 0.
				if (productId.equals(noAdsSku)) {
					{
						// These static flags live only in memory; applyRestoredPurchase never sets
						// them, so only is_ads is persisted.
						MainActivity.isVip = true;
						MainActivity.isVipPalettes = true;
						MainActivity.isVipBrushes = true;
						MainActivity.isVipTools = true;
						MainActivity.isVipExtras = true;
					}
					
		      
					if (purchaseState == 0) {
						SharedPreferences prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
				    	SharedPreferences.Editor prefsEditor = prefs.edit();
				    	prefsEditor.putBoolean("is_ads", true);
				    	prefsEditor.commit();
					}
				}
			}
			
			Logger.logInfo("readPurchase:"+purchaseData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same payload and state checks to purchases returned by getPurchases. For the
	 * no-ads product it writes only is_ads and leaves MainActivity's VIP flags alone.
	 */
	private void applyRestoredPurchase(String purchaseData) {
		try {
			JSONObject object = new JSONObject(purchaseData);
			
			String orderId = object.optString("orderId");
			String packageName = object.getString("packageName");
			String productId = object.getString("productId");
			long purchaseTime = object.getLong("purchaseTime");
			int purchaseState = object.getInt("purchaseState");
			String developerPayload = object.optString("developerPayload");
			String purchaseToken = object.getString("purchaseToken");
			
			Date date = new Date(purchaseTime);
			
			if (developerPayload.equals(this.developerPayload)) {
				if ((productId.equals(oneWeekSku) || productId.equals(oneMonthSku) || productId.equals(threeMonthSku)) && (purchaseState == 0 || purchaseState == 1)) {
					SharedPreferences prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
			    	SharedPreferences.Editor prefsEditor = prefs.edit();
			    	if(productId.equals(oneWeekSku)){
			    		prefsEditor.putBoolean("is_subs_nedelia", true);
			    	}
			    	if(productId.equals(oneMonthSku)){
			    		prefsEditor.putBoolean("is_subs_one_mesiaz", true);
			    	}
			    	if(productId.equals(threeMonthSku)){
			    		prefsEditor.putBoolean("is_subs_tree_mesiaz", true);
			    	}
			    	prefsEditor.commit();
				}
				if(productId.equals(noAdsSku)){
					if (purchaseState == 0) {
						SharedPreferences prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE);
				    	SharedPreferences.Editor prefsEditor = prefs.edit();
				    	prefsEditor.putBoolean("is_ads", true);
				    	prefsEditor.commit();
				    	Logger.logInfo("disableAds detect:"+productId+" !!!!!");
					}
				}
			}
			
			Logger.logInfo("read_kyplennie_yslygi:"+purchaseData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Each query's failure is swallowed on its own, so prices from the other query are still
     * saved. Only the no-ads, one-month and three-month prices are cached; the one-week product is
     * merely logged along with the others.
     */
    public void refreshPurchases() {
        List<Product> inappProducts=null,subscriptions=null;
        try {
			inappProducts = queryProducts ("inapp", noAdsSku);
		} catch (Exception e) {}
        try {
			subscriptions = queryProducts ("subs", oneWeekSku, oneMonthSku, threeMonthSku);
		} catch (Exception e) {}
        
        if(inappProducts!=null){
        	for(int i=0; i<inappProducts.size(); i++){
        		if(inappProducts.get(i).productId.equals(noAdsSku)){
        			ImageStore.saveAdsOffPrice(context, inappProducts.get(i).price);
        		}
        	}
        }
        
        if(subscriptions!=null){
        	for(int i=0; i<subscriptions.size(); i++){
        		if(subscriptions.get(i).productId.equals(oneMonthSku)){
        			ImageStore.saveMonthlyPrice(context, subscriptions.get(i).price);
        		}
        		if(subscriptions.get(i).productId.equals(threeMonthSku)){
        			ImageStore.saveTriMonthPrice(context, subscriptions.get(i).price);
        		}
        	
        		Logger.logInfo("productId["+i+"]:"+subscriptions.get(i).productId);
        	}
        }
	}	
	
	/**
	 * In-app items are restored before subscriptions; an exception while restoring in-app items
	 * means the subscriptions are never restored.
	 */
	public void restoreAllPurchases() throws Exception {
		restorePurchases ("inapp");
		restorePurchases ("subs");
	}

	/**
	 * Pages through getPurchases: each response carries a continuation token while more items
	 * remain, and the loop ends when the token comes back null. A non-zero response code throws
	 * and abandons the remaining pages, but purchases from earlier pages stay applied.
	 */
	private void restorePurchases(String itemType) throws Exception {
	    Logger.logInfo("readMyPurchases:"+itemType);
	    
		String continuationToken = null;
		do {
			Logger.logInfo("readMyPurchases....");
			Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), itemType, continuationToken);
			int responseCode = ownedItems.getInt("RESPONSE_CODE", -1);
			if (responseCode == 0) {
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				
				for (String purchaseData : purchaseDataList) {
					applyRestoredPurchase(purchaseData);
				}
				
				continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
				if (continuationToken != null) {
					Logger.logInfo("continuationToken:"+continuationToken);
				}
			} else {
				throw (new Exception("Invalid response code"));
			}
	    } while (continuationToken != null);
	}
}
