/*
 * Cordova plugin that routes JavaScript actions to the FlyBuy SDK. execute maps each action name
 * to a private handler, which runs on the UI thread or on Cordova's thread pool. Most handlers
 * pass the call to a CDVFlyBuyService and turn any thrown exception into an error callback
 * carrying its message. createCustomer and fetchOrder need both location permissions. Without
 * them, the callback and arguments are stored in shared fields and permission is requested with a
 * code. onRequestPermissionResult then replays the matching service call. initialize must run
 * first, because it sets cdv and flybuyService.
 */
package com.rs;

import android.Manifest;
import android.content.pm.PackageManager;

import com.radiusnetworks.flybuy.sdk.FlyBuyCore;
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager;
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDVFlyBuy extends CordovaPlugin {
    String TAG = "FlybuyCordovaPlugin";
    /**
     * Holds the callback and arguments of the latest call that asked for permission;
     * onRequestPermissionResult resumes it with them.
     */
    CallbackContext context;
    /**
     * Stored together with context, so the resumed call gets the same arguments as the original
     * request.
     */
    JSONArray executeArgs;
    CordovaInterface cdv;
    /**
     * hasPermission requires every entry here, and requestPermissions asks for all of them at
     * once.
     */
    String [] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionResult to
     * pick which service call to resume.
     */
    private static final int CREATE_CUSTOMER_CODE = 0;
    private static final int ORDER_CLAIM_CODE = 1;
    private static final int FETCH_ORDER_CODE = 2;
    private CDVFlyBuyService flybuyService;

    @Override
    public void initialize(CordovaInterface cdv, CordovaWebView view) {
        super.initialize(cdv, view);
        // Built from the activity of the Cordova interface. Every handler except configure goes
        // through this object.
        flybuyService = new CDVFlyBuyService(cdv.getActivity());
        this.cdv = cdv;
    }

    @Override
    public boolean execute(final String action, final JSONArray executeArgs, final CallbackContext context) throws JSONException {
        // configure, claimOrder and observeOrder run on the UI thread; all other actions run on
        // the thread pool. Returning true only means the action was accepted; the result reaches
        // JavaScript later through context.
        if (action.equals("configure")) {
            cdv.getActivity().runOnUiThread(() -> configure(executeArgs, context));
            return true;
        }
        else if (action.equals("loginWithToken")) {
            cdv.getThreadPool().execute(() -> loginWithToken(executeArgs, context));
            return true;
        }
        else if (action.equals("createCustomer")) {
            cdv.getThreadPool().execute(() -> createCustomer(executeArgs, context));
            return true;
        }
        else if (action.equals("fetchOrders")) {
            cdv.getThreadPool().execute(() -> fetchOrders(executeArgs, context));
            return true;
        }
        else if (action.equals("fetchOrder")) {
            cdv.getThreadPool().execute(() -> fetchOrder(executeArgs, context));
            return true;
        }
        else if (action.equals("claimOrder")) {
            cdv.getActivity().runOnUiThread(() -> claimOrder(executeArgs, context));
            return true;
        }
        else if (action.equals("observeOrder")) {
            cdv.getActivity().runOnUiThread(() -> observeOrder(executeArgs, context));
            return true;
        }
        else if (action.equals("updateOrderCustomerState")) {
            cdv.getThreadPool().execute(() -> updateOrderCustomerState(executeArgs, context));
            return true;
        }
        else if (action.equals("updateOrderState")) {
            cdv.getThreadPool().execute(() -> updateOrderState(executeArgs, context));
            return true;
        }
        else if (action.equals("logout")) {
            cdv.getThreadPool().execute(() -> logout(executeArgs, context));
            return true;
        }
        else if (action.equals("currentCustomer")) {
            cdv.getThreadPool().execute(() -> currentCustomer(executeArgs, context));
            return true;
        }
        else if (action.equals("rateOrder")) {
            cdv.getThreadPool().execute(() -> rateOrder(executeArgs, context));
            return true;
        }
        else if (action.equals("getCachedOrders")) {
            cdv.getThreadPool().execute(() -> getCachedOrders(executeArgs, context));
            return true;
        }
        else if (action.equals("updatePushToken")) {
            cdv.getThreadPool().execute(() -> updatePushToken(executeArgs, context));
            return true;
        }
        else if (action.equals("handleRemoteNotification")) {
            cdv.getThreadPool().execute(() -> handleRemoteNotification(executeArgs, context));
            return true;
        }

        // Unknown action names return false, so Cordova reports an invalid action back to
        // JavaScript.
        return false;
    }

    private void handleRemoteNotification(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.handleRemoteNotification(executeArgs, context);
        } catch (Exception e) {
            // Only exceptions thrown while the service call runs are caught here; the message may
            // be null.
            context.error(e.getMessage());
        }
    }

    private void updatePushToken(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.updatePushToken(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void configure(JSONArray executeArgs, CallbackContext context) {
        try {
            // Expects the first argument to be an object with a "token" key. If it is missing, a
            // JSONException reaches the catch and becomes an error callback.
            JSONObject arg_object = executeArgs.getJSONObject(0);
            String token = arg_object.getString("token");

            // The core is configured with the token before the notify and pickup managers. Success
            // is sent only after all three calls return without throwing.
            FlyBuyCore.configure(cdv.getActivity(), token);
            NotifyManager.Companion.getInstance(null).configure(cdv.getActivity());
            PickupManager.Companion.getInstance(null).configure(cdv.getActivity());
            context.success();
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void loginWithToken(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.loginWithToken(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void createCustomer(JSONArray executeArgs, CallbackContext context) {
        try {
            // If permission is already held, the customer is created at once on this thread-pool
            // thread.
            if (hasPermission()) {
                flybuyService.createCustomer(executeArgs, context);
            } else {
                // Without permission only the request is made; onRequestPermissionResult creates
                // the customer once it is granted.
                this.context = context;
                this.executeArgs = executeArgs;
                requestPermissions(CREATE_CUSTOMER_CODE);
            }
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void fetchOrders(JSONArray executeArgs, CallbackContext context) {
        try {
            // The arguments are not used; only the callback is passed on. logout and
            // currentCustomer do the same.
            flybuyService.fetchOrders(context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void fetchOrder(JSONArray executeArgs, CallbackContext context) {
        try {
            if (hasPermission()) {
                flybuyService.fetchOrder(executeArgs, context);
            } else {
                this.context = context;
                this.executeArgs = executeArgs;
                requestPermissions(FETCH_ORDER_CODE);
            }
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void claimOrder(JSONArray executeArgs, CallbackContext context) {
        try {
            // No permission is requested here. The current permission state is passed as a flag,
            // and the service decides how to proceed.
            flybuyService.claimOrder(executeArgs, context, hasPermission());
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void observeOrder(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.observeOrder(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void updateOrderCustomerState(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.updateOrderCustomerState(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void updateOrderState(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.updateOrderState(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void logout(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.logout(context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void currentCustomer(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.getCurrentCustomer(context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void rateOrder(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.rateOrder(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void getCachedOrders(JSONArray executeArgs, CallbackContext context) {
        try {
            flybuyService.getCachedOrders(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    public boolean hasPermission() {
        // Returns false at the first location permission that is missing, so both must be granted.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        // Android shows the request; the outcome comes back through onRequestPermissionResult with
        // the same requestCode.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results arriving before any action asked for permission are ignored.
        if(context != null) {
            // A single denied entry sends ILLEGAL_ACCESS_EXCEPTION to the stored callback, and no
            // service call is made. An empty grantResults array skips this loop and resumes the
            // action.
            for(int r:grantResults) {
                if(r == PackageManager.PERMISSION_DENIED)
                {
                    LOG.d(TAG, "Permission Denied!");
                    PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                    context.sendPluginResult(result);
                    return;
                }
            }

            // The action that asked resumes with its stored arguments; ORDER_CLAIM_CODE also
            // takes a fresh hasPermission check.
            if (requestCode == ORDER_CLAIM_CODE) {
                // The permissions parameter shadows the field, but hasPermission reads the field
                // and checks the live permission state again.
                flybuyService.claimOrder(executeArgs, context, hasPermission());
            } else if (requestCode == FETCH_ORDER_CODE) {
                flybuyService.fetchOrder(executeArgs, context);
            } else if (requestCode == CREATE_CUSTOMER_CODE) {
                flybuyService.createCustomer(executeArgs, context);
            }
        }
    }
}
