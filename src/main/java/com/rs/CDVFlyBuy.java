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

/**
 * Cordova bridge from JavaScript actions to CDVFlyBuyService; every handler turns a thrown
 * exception into context.error with its message.
 */
public class CDVFlyBuy extends CordovaPlugin {
    String TAG = "FlybuyCordovaPlugin";
    /**
     * Holds the callback and arguments of the latest execute call; the handlers read them when
     * they run on another thread.
     */
    CallbackContext context;
    JSONArray executeArgs;
    CordovaInterface cdv;
    /**
     * hasPermission needs both coarse and fine location granted.
     */
    String [] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Request codes come back in onRequestPermissionResult to tell which action asked for
     * permission.
     */
    private static final int CREATE_CUSTOMER_CODE = 0;
    private static final int ORDER_CLAIM_CODE = 1;
    private CDVFlyBuyService flybuyService;

    @Override
    public void initialize(CordovaInterface cdv, CordovaWebView view) {
        super.initialize(cdv, view);
        // The service is built once here, so handlers assume initialize ran first.
        flybuyService = new CDVFlyBuyService(cdv.getActivity());
        this.cdv = cdv;
    }

    @Override
    public boolean execute(final String action, final JSONArray executeArgs, final CallbackContext context) throws JSONException {
        this.context = context;
        this.executeArgs = executeArgs;

        // configure, claimOrder and observeOrder run on the UI thread; the rest use the Cordova
        // thread pool.
        if (action.equals("configure")) {
            cdv.getActivity().runOnUiThread(this::configure);
            // true tells Cordova the action was accepted; the result is sent later through
            // context.
            return true;
        }
        else if (action.equals("loginWithToken")) {
            cdv.getThreadPool().execute(this::loginWithToken);
            return true;
        }
        else if (action.equals("createCustomer")) {
            cdv.getThreadPool().execute(this::createCustomer);
            return true;
        }
        else if (action.equals("fetchOrders")) {
            cdv.getThreadPool().execute(this::fetchOrders);
            return true;
        }
        else if (action.equals("fetchOrder")) {
            cdv.getThreadPool().execute(this::fetchOrder);
            return true;
        }
        else if (action.equals("claimOrder")) {
            cdv.getActivity().runOnUiThread(this::claimOrder);
            return true;
        }
        else if (action.equals("observeOrder")) {
            cdv.getActivity().runOnUiThread(this::observeOrder);
            return true;
        }
        else if (action.equals("updateOrderCustomerState")) {
            cdv.getThreadPool().execute(this::updateOrderCustomerState);
            return true;
        }
        else if (action.equals("updateOrderState")) {
            cdv.getThreadPool().execute(this::updateOrderState);
            return true;
        }
        else if (action.equals("logout")) {
            cdv.getThreadPool().execute(this::logout);
            return true;
        }
        else if (action.equals("currentCustomer")) {
            cdv.getThreadPool().execute(this::currentCustomer);
            return true;
        }
        else if (action.equals("rateOrder")) {
            cdv.getThreadPool().execute(this::rateOrder);
            return true;
        }
        else if (action.equals("getCachedOrders")) {
            cdv.getThreadPool().execute(this::getCachedOrders);
            return true;
        }
        else if (action.equals("updatePushToken")) {
            cdv.getThreadPool().execute(this::updatePushToken);
            return true;
        }
        else if (action.equals("handleRemoteNotification")) {
            cdv.getThreadPool().execute(this::handleRemoteNotification);
            return true;
        }

        // Cordova treats false as an unknown action.
        return false;
    }

    private void handleRemoteNotification() {
        try {
            flybuyService.handleRemoteNotification(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void updatePushToken() {
        try {
            flybuyService.updatePushToken(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void configure() {
        try {
            // Expects args[0] to be an object with a "token" string; a missing key throws and is
            // reported through context.error.
            JSONObject arg_object = executeArgs.getJSONObject(0);
            String token = arg_object.getString("token");

            // Core is configured with the token before the notify and pickup managers.
            FlyBuyCore.configure(cdv.getActivity(), token);
            NotifyManager.Companion.getInstance(null).configure(cdv.getActivity());
            PickupManager.Companion.getInstance(null).configure(cdv.getActivity());
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void loginWithToken() {
        try {
            flybuyService.loginWithToken(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void createCustomer() {
        try {
            if (hasPermission()) {
                flybuyService.createCustomer(executeArgs, context);
            } else {
                // Without permission only the request is made; createCustomer is not called in
                // this run.
                requestPermissions(CREATE_CUSTOMER_CODE);
            }
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void fetchOrders() {
        try {
            flybuyService.fetchOrders(context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void fetchOrder() {
        try {
            if (hasPermission()) {
                flybuyService.fetchOrder(executeArgs, context);
            } else {
                requestPermissions(ORDER_CLAIM_CODE);
            }
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void claimOrder() {
        try {
            // Passes the current permission state instead of requesting permission.
            flybuyService.claimOrder(executeArgs, context, hasPermission());
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void observeOrder() {
        try {
            flybuyService.observeOrder(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void updateOrderCustomerState() {
        try {
            flybuyService.updateOrderCustomerState(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void updateOrderState() {
        try {
            flybuyService.updateOrderState(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void logout() {
        try {
            flybuyService.logout(context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void currentCustomer() {
        try {
            flybuyService.getCurrentCustomer(context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void rateOrder() {
        try {
            flybuyService.rateOrder(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    private void getCachedOrders() {
        try {
            flybuyService.getCachedOrders(executeArgs, context);
        } catch (Exception e) {
            context.error(e.getMessage());
        }
    }

    public boolean hasPermission() {
        for (String p : permissions) {
            // Stops at the first permission not granted.
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Results arriving before any execute call are ignored.
        if(context != null) {
            for(int r:grantResults) {
                // One denial fails the whole request with ILLEGAL_ACCESS_EXCEPTION; an empty
                // grantResults skips this loop.
                if(r == PackageManager.PERMISSION_DENIED)
                {
                    LOG.d(TAG, "Permission Denied!");
                    PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                    context.sendPluginResult(result);
                    return;
                }
            }

            // Only ORDER_CLAIM_CODE resumes work, using the stored arguments and a fresh
            // hasPermission check.
            if (requestCode == ORDER_CLAIM_CODE) {
                flybuyService.claimOrder(executeArgs, context, hasPermission());
            }
        }
    }
}
