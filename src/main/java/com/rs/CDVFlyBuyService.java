/*
 * Connects Cordova plugin calls to the FlyBuy SDK. Most public methods read their arguments from a
 * JSONArray, store the CallbackContext in the shared static context, and call FlyBuyCore with a
 * result handler built by one of the handle*Result factories. Those handlers turn SDK objects into
 * JSON through Gson and send them as kept PluginResults, or send an error string built from
 * Android string resources. A separate observer callback, registered by observeOrder, gets pushes
 * for one order id from order results, claim results and remote notifications. The class is also a
 * LifecycleOwner whose state is set to started at construction and then moved by startListening
 * and stopListening.
 */
package com.rs;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.gson.Gson;
import com.radiusnetworks.flybuy.sdk.FlyBuyCore;
import com.radiusnetworks.flybuy.sdk.data.common.SdkError;
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order;
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType;
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle state returned by getLifecycle changes only in the constructor, startListening and
 * stopListening.
 */
public class CDVFlyBuyService implements LifecycleOwner {

    private final LifecycleRegistry lifecycleRegistry;

    private static final String NOTIFICATION_ORDER_ID = "order_id";
    private static final String NOTIFICATION_STATE = "state";
    private static final String NOTIFICATION_CUSTOMER_STATE = "customer_state";
    private static final String NOTIFICATION_MESSAGE_SOURSE = "message_source";
    private static final String NOTIFICATION_ETA_AT = "eta_at";
    /**
     * These keys are matched case-sensitively against the customer object sent from JavaScript; a
     * key that is absent falls back to the default given to getValue.
     */
    private static final String CUSTOMER_NAME = "name";
    private static final String CUSTOMER_PHONE = "phone";
    private static final String CUSTOMER_CARTYPE = "carType";
    private static final String CUSTOMER_CARCOLOR = "carColor";
    private static final String CUSTOMER_LICENSE_PLATE = "licensePlate";
    private static final String CUSTOMER_TERMS_OF_SERVICE = "termsOfService";
    private static final String CUSTOMER_AGE_VERIFICATION = "ageVerification";

    private static final String ORDER_PICKUP_TYPE = "pickupType";
    /**
     * Key added to the observer payload in sendObserverOrder.
     */
    private static final String ETA_AT = "etaAtTime";

    /**
     * Every request method overwrites this shared callback, but each handler captures the context
     * it was built with, so a later request does not redirect an earlier pending SDK reply.
     */
    private static CallbackContext context;
    /**
     * Kept separate from context so that ordinary requests never replace the order observer's
     * callback.
     */
    private static CallbackContext orderObserverContext;
    /**
     * Static and assigned from the constructor, so the most recently constructed service supplies
     * the resources for every instance.
     */
    private static Activity act;
    /**
     * The observed order's id; sendObserverOrder pushes only this order to the observer.
     */
    private static int orderObserverId;

    public CDVFlyBuyService(Activity act){

        lifecycleRegistry = new LifecycleRegistry(this);
        Log.i("Flybuy LifeCycleOwner", "Returning registry CREATED!!");
        // ON_START moves the new registry from INITIALIZED through CREATED to STARTED.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);

        this.act = act;
    }

    /**
     * Expects args[0] to be a customer object. Missing text fields become empty strings, and both
     * consent flags default to true.
     */
    public void createCustomer(JSONArray json, CallbackContext callbackId) throws JSONException {
        context =callbackId;
        if(json.length()==0)
        {
            // An empty argument array is rejected with a message taken from string resources, and
            // no SDK call is made.
            context.error(getStringResource("customer_create_error"));
            return;
        }

        JSONObject obj = json.getJSONObject(0);

        CustomerInfo cInfo = new CustomerInfo();

        cInfo.setName(getValue(obj,CUSTOMER_NAME,""));
        cInfo.setCarType(getValue(obj,CUSTOMER_CARTYPE,""));
        cInfo.setCarColor(getValue(obj,CUSTOMER_CARCOLOR,""));
        cInfo.setLicensePlate(getValue(obj,CUSTOMER_LICENSE_PLATE,""));
        cInfo.setPhone(getValue(obj,CUSTOMER_PHONE,""));

        // Example: {"name":"A"} gives name "A", empty car and phone fields, and termsOfService and
        // ageVerification both true.
        boolean termsOfService = getValue(obj,CUSTOMER_TERMS_OF_SERVICE,true);
        boolean ageVerification = getValue(obj,CUSTOMER_AGE_VERIFICATION,true);
        // With a null callback no handler is passed, so the SDK outcome is not reported to
        // JavaScript.
        FlyBuyCore.customer.create(cInfo, termsOfService, ageVerification,null, null,context == null ? null : handleCustomerResult(context));

    }

    public void loginWithToken(JSONArray json, CallbackContext callbackId) throws JSONException {
        context = callbackId;
        if(json.length()==0) {

            context.error(getStringResource("customer_login_error"));
            return;
        }

        String token = json.getString(0);

        // The token is args[0] read as a string, and the logged-in customer comes back as JSON
        // through handleCustomerResult.
        FlyBuyCore.customer.loginWithToken(token,context == null ? null : handleCustomerResult(context));
    }

    public void fetchOrders(CallbackContext callbackId) throws JSONException {
        context= callbackId;
        // The reply is the full order list as a JSON array, or an SDK error message.
        FlyBuyCore.orders.fetch(context == null ? null : handleOrdersResult(context));
    }

    /**
     * Looks up an order by the redemption code in args[0]. Through handleOrderResult the result is
     * also pushed to the observer when its id is the one being watched.
     */
    public void fetchOrder(JSONArray json, CallbackContext callbackId) throws JSONException {
        context= callbackId;
        if(json.length()==0)
        {
            context.error(getStringResource("order_redemption_code_error"));
            return;
        }
        String redemptionCode = json.getString(0);
        FlyBuyCore.orders.fetch(redemptionCode,context == null ? null : handleOrderResult(context));
    }

    /**
     * Expects [orderId, customerObject]. A one-element array passes the length check, but
     * getJSONObject(1) then throws JSONException to the caller before any SDK call.
     */
    public void claimOrder(JSONArray json, CallbackContext callbackId, boolean isLocationPermissionChanged) throws JSONException {
        context=callbackId;
        if(json.length()==0)
        {
            context.error(getStringResource("order_claim_error"));
            return;
        }
        String orderId = json.getString(0);
        JSONObject obj = json.getJSONObject(1);
        CustomerInfo cInfo = new CustomerInfo();

        cInfo.setName(getValue(obj,CUSTOMER_NAME,""));
        cInfo.setCarType(getValue(obj,CUSTOMER_CARTYPE,""));
        cInfo.setCarColor(getValue(obj,CUSTOMER_CARCOLOR,""));
        cInfo.setLicensePlate(getValue(obj,CUSTOMER_LICENSE_PLATE,""));
        cInfo.setPhone(getValue(obj,CUSTOMER_PHONE,""));

        // Defaults to "pickup" when the customer object has no pickupType key.
        String pickupType =  getValue(obj,ORDER_PICKUP_TYPE,"pickup");
        FlyBuyCore.orders.claim(orderId, cInfo, pickupType, context == null ? null : handleClaimOrderResult(context, isLocationPermissionChanged));
    }

    /**
     * Replaces any earlier observer. If the order is currently open, its state is sent at once;
     * otherwise nothing is sent until a later order result or notification.
     */
    public void observeOrder(JSONArray json, CallbackContext callbackId) throws JSONException {
        orderObserverContext=callbackId;
        if(json.length()==0)
        {
            orderObserverContext.error(getStringResource("order_id_error"));
            return;
        }
        int orderId = json.getInt(0);

        orderObserverId = orderId;
        List<Order> orders = FlyBuyCore.orders.getOpen();
        for (Order o : orders) {
            if (o.getId() == orderId) {
                sendObserverOrder(o, null);
                break;
            }
        }

    }

    public void updateOrderCustomerState(JSONArray json, CallbackContext callbackId) throws JSONException {
        context=callbackId;
        // isNull also returns true for an index past the end, so an empty array is rejected here
        // too.
        if(json.isNull(0))
        {
            context.error(getStringResource("order_id_error"));
            return;
        }
        int orderId= json.getInt(0);
        String customerState =  json.getString(1);
        // Expects [orderId, customerState]. Unlike the methods above, the handler is built even
        // when the callback is null.
        FlyBuyCore.orders.updateCustomerState(orderId, customerState,handleOrderResult(context));
    }

    public void updateOrderState(JSONArray json, CallbackContext callbackId) throws JSONException {
        context=callbackId;
        if(json.length()==0)
        {
            context.error(getStringResource("order_id_error"));
            return;
        }
        int orderId= json.getInt(0);
        String state =  json.getString(1);
        FlyBuyCore.orders.updateState(orderId, state, handleOrderResult(context));
    }

    /**
     * Reads orders from the SDK's local store without a network request. Example: ["open"] returns
     * only open orders, while [] or ["closed"] return all orders.
     */
    public void getCachedOrders(JSONArray json, CallbackContext callbackId) throws JSONException {
        context=callbackId;
        String filter = "all";
        if(json.length() != 0) {
            filter =  json.getString(0);
        }

        List<Order> orders;
        if (filter.equals("open")) {
            orders = FlyBuyCore.orders.getOpen();
        } else {
            orders = FlyBuyCore.orders.getAll();
        }

        // The Gson output is parsed back into org.json, because PluginResult takes a JSONArray and
        // not a Gson tree.
        JSONArray array = new JSONArray(new Gson().toJson(orders));
        PluginResult result = new PluginResult(PluginResult.Status.OK, array);
        result.setKeepCallback(true);
        context.sendPluginResult(result);
    }

    public void logout(CallbackContext callbackId) {
        context=callbackId;
        // On success handleResult sends a plain true.
        FlyBuyCore.customer.logout(handleResult(context));
    }

    public void getCurrentCustomer(CallbackContext callbackId) throws JSONException {
        context=callbackId;
        Customer customer = null;
        // When customer is absent, the result carries a JSON null.
        if(FlyBuyCore.customer != null) {
            customer = FlyBuyCore.customer.getCurrent();
        }

        Gson gson = new Gson();
        PluginResult result = customer == null ? new PluginResult(PluginResult.Status.OK, (String) null)
                : new PluginResult(PluginResult.Status.OK, new JSONObject(gson.toJson(customer)));
        result.setKeepCallback(true);
        context.sendPluginResult(result);
    }

    /**
     * Expects [orderId, rating], both read as ints; the updated order is returned and also pushed
     * to the observer.
     */
    public void rateOrder(JSONArray json, CallbackContext callbackId) throws JSONException {
        context =callbackId;
        if(json.length()==0)
        {
            context.error(getStringResource("order_id_error"));
            return;

        }
        int orderId= json.getInt(0);
        int rating =  json.getInt(1);
        FlyBuyCore.orders.rateOrder(orderId, rating, null, handleOrderResult(context));
    }

    /**
     * Leaves the shared context untouched and sends nothing on success, so the JavaScript callback
     * hears only about a missing token.
     */
    public void updatePushToken(JSONArray json, CallbackContext callbackId) throws JSONException {

        if(json.isNull(0))
        {
            callbackId.error(getStringResource("notify_token_error"));
            return;

        }
        String newToken = json.getString(0);
        FlyBuyCore.onNewPushToken(newToken);
    }

    /**
     * Flattens the notification object in args[0] into a string map for the SDK, then sends false
     * to the observer as an update signal with no order attached.
     */
    public void handleRemoteNotification(JSONArray json, CallbackContext callbackId) throws JSONException {

        context= callbackId;
        JSONObject obj = json.getJSONObject(0);
        Map<String,String> data = jsonToMap(obj);

        FlyBuyCore.onMessageReceived(data,null);
        Log.i("HandleRemoteNotification sendObserverOrder","HandleRemoteNotification sendObserverOrder ");
        sendObserverOrder(null, null);
    }



    /**
     * Looks a string up by its resource name. An unknown name makes getIdentifier return 0, so
     * getString throws Resources.NotFoundException.
     */
    public String getStringResource(String name)
    {

        return act.getString(act.getResources().getIdentifier(
                name, "string", act.getPackageName()));
    }

    private final Order getOrder(int id){
        for (Order order : FlyBuyCore.orders.getOpen()) {
            Log.i("getOrder","foreach order"+order.getId());
            Log.i("getOrder","foreach orderId"+id);
            if (order.getId()== id) {
                return order;
            }
        }
        return  null;

    }

    /**
     * Does nothing when no observer is registered or the order is not the observed one. A non-null
     * order is sent as JSON with etaAtTime added; null is sent as a plain false. The result is kept
     * so the same callback can receive further pushes.
     */
    private final void sendObserverOrder(Order order, String etaAt)throws JSONException {

        // Example: with order 7 observed, order 7 is sent, order 8 is ignored, and null always
        // passes the filter.
        if (orderObserverContext != null && (order == null || order.getId() == orderObserverId)) {
            Log.i("Flybuy sendObserverOrder", " sendObserverOrder " + order);
            PluginResult result;
            if (order != null) {
                Gson gson = new Gson();
                JSONObject obj = new JSONObject(gson.toJson(order));
                // Every caller in this class passes null as etaAt, and JSONObject.put with a null
                // value removes the key, so etaAtTime does not appear in the payload.
                obj.put(ETA_AT,etaAt);

                result = new PluginResult(PluginResult.Status.OK, obj);
            } else {
                result = new PluginResult(PluginResult.Status.OK, false);
            }
            result.setKeepCallback(true);
            orderObserverContext.sendPluginResult(result);
        }
    }

    /**
     * Copies each top-level key of the notification into a new map with its value read through
     * getString.
     */
    private static Map<String,String> jsonToMap(JSONObject obj) throws JSONException {
        Map<String,String> map = new HashMap<>();
        Iterator<String> it = obj.keys();

        while(it.hasNext()){
            String k= it.next();
            map.put(k,obj.getString(k));
        }

        return map;
    }

    /**
     * Builds the callback for SDK calls that return only an error: an error message on failure, or
     * a kept true result on success.
     */
    private Function1<SdkError, Unit> handleResult(CallbackContext context)
    {
        return e -> {
            if (e != null) {
                // Building the message can throw when a string resource is missing; the exception
                // is caught so it does not escape the SDK callback.
                try {
                    context.error(handleFlyBuyErrorMsg(e));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // error
            } else {
                PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                result.setKeepCallback(true);
                context.sendPluginResult(result);
                // success
            }
            return null;
        };
    }

    /**
     * On success the customer is sent as a Gson-built JSON object. A JSON parse failure is
     * reported to the caller as an error and not thrown.
     */
    private Function2<Customer, SdkError, Unit> handleCustomerResult(CallbackContext context)
    {
        return (customer, e) -> {
            if (e != null) {
                try {
                    context.error(handleFlyBuyErrorMsg(e));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // error
            } else {


                try {
                    Gson gson = new Gson();
                    JSONObject obj = new JSONObject(gson.toJson(customer));

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                    context.sendPluginResult(result);

                    // success
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    context.error(ex.getMessage());
                }
            }
            return null;
        };
    }

    /**
     * Sends the order list as a JSON array. The same Gson-to-org.json round trip as in
     * getCachedOrders applies.
     */
    private Function2<List<Order>, SdkError, Unit> handleOrdersResult(CallbackContext context)
    {
        return (orders, e) -> {
            if (e != null) {
                try {
                    context.error(handleFlyBuyErrorMsg(e));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // error
            } else {
                try {
                    String json = new Gson().toJson(orders);
                    JSONArray array = new JSONArray(json);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, array);
                    result.setKeepCallback(true);
                    context.sendPluginResult(result);

                } catch (JSONException ex)
                {
                    ex.printStackTrace();
                    context.error(ex.getMessage());

                }
            }
            return null;
        };
    }

    /**
     * A null order with no SDK error is reported as order_not_found. A found order answers the
     * request first and is then passed to sendObserverOrder.
     */
    private Function2<Order, SdkError, Unit> handleOrderResult(CallbackContext context)
    {

        return (order, e) -> {
            if (e != null) {
                try {
                    context.error(handleFlyBuyErrorMsg(e));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // error
            } else {
                if (order != null) {
                    try {
                        Gson gson = new Gson();
                        JSONObject obj = new JSONObject(gson.toJson(order));
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        context.sendPluginResult(result);
                        // After answering the request, the same order is also pushed to the
                        // observer when it is the observed order, so its listener stays current.
                        sendObserverOrder(order, null);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        context.error(ex.getMessage());
                    }
                } else {
                    context.error(getStringResource("order_not_found"));
                }
                // success

            }
            return null;
        };
    }

    /**
     * Same flow as handleOrderResult, except that when the caller flags a location permission
     * change, the pickup manager is told about it before the claimed order is sent back.
     */
    private Function2<? super Order, ? super SdkError, Unit> handleClaimOrderResult(CallbackContext context, boolean isLocationPermissionChanged) {
        return (order, e) -> {
            if (e != null) {
                try {
                    context.error(handleFlyBuyErrorMsg(e));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // error
            } else {
                if (order != null) {
                    try {
                        if (isLocationPermissionChanged) {
                            PickupManager.Companion.getInstance(null).onLocationPermissionChanged();
                        }
                        Gson gson = new Gson();
                        JSONObject obj = new JSONObject(gson.toJson(order));
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        context.sendPluginResult(result);
                        sendObserverOrder(order, null);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        context.error(ex.getMessage());
                    }
                } else {
                    context.error(getStringResource("order_not_found"));
                }
                // success

            }
            return null;
        };
    }

    /**
     * Returns the stored value as-is through an unchecked cast, so the JSON type must match the
     * default's type. A string field must hold a JSON string, and a flag must hold a JSON boolean.
     */
    private <T> T getValue(JSONObject jsonObject, String key, T defaultValue) throws JSONException {
        if (jsonObject.has(key)){
            return (T) jsonObject.get(key);
        }
        return defaultValue;
    }

    private final String getString(int valueId) {
        return act.getResources().getString(valueId);
    }

    /**
     * Builds the user-facing text by prefixing flybuy_sdk_error to a detail string. A null error,
     * or a type other than NO_CONNECTION or FAILED, gives the flybuy_sdk_no_error text.
     */
    private String handleFlyBuyErrorMsg(SdkError sdkError){
        if ((sdkError !=null) && (sdkError.getType()== ResponseEventType.NO_CONNECTION)) {
            Log.e(
                    getStringResource("flybuy_sdk_error"),
                    getStringResource("flybuy_sdk_no_connection")
            );
            return getStringResource("flybuy_sdk_error")+getStringResource("flybuy_sdk_no_connection");
        } else if ((sdkError !=null) && (sdkError.getType()== ResponseEventType.FAILED)) {
            // A FAILED error with code 425 uses the flybuy_sdk_update text in place of the SDK's
            // own user message.
            if ((sdkError.getCode())==425) {
                Log.e(
                        getStringResource("flybuy_sdk_error"),
                        getStringResource("flybuy_sdk_update")
                );
                return getStringResource("flybuy_sdk_error")+getStringResource("flybuy_sdk_update");
            } else {
                Log.e(
                        getStringResource("flybuy_sdk_error"),
                        sdkError.userError()
                );
                return getStringResource("flybuy_sdk_error")+sdkError.userError();
            }
        }
        return getStringResource("flybuy_sdk_no_error");
    }

    @Override
    public Lifecycle getLifecycle() {
        Log.i("Flybuy LifeCycleOwner", "Returning registry!!");
        return lifecycleRegistry;
    }


    public void stopListening(){
        Log.i("Flybuy LifeCycleOwner", "StopListening registry LifeCycleOwner!!");
        // ON_STOP moves the registry from STARTED back to CREATED, so lifecycle-aware observers
        // bound to this owner stop receiving updates.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    public void startListening(){
        Log.i("Flybuy LifeCycleOwner", "StartListening registry LifeCycleOwner!!");
        // Returns the registry to STARTED, so those observers become active again.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }
}
