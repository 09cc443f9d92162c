/*
 * Static entry points for the Stripe REST calls the app makes. Each method builds a StripeService
 * proxy from a Retrofit instance supplied by StripeRetrofitFactory, passes the stored token as the
 * Authorization header and enqueues the call, so the result reaches the caller's callback
 * asynchronously. File uploads use the factory's file instance and all other calls use its general
 * one. setToken has to run before any request if the header is to carry the intended credential.
 */
package com.belnovo.oops.stripe;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Callback;

public class StripeAPIClient {
    
    /**
     * Shared by all methods and read at call time, so a change affects only requests made
     * afterwards.
     */
    private static String token = "";

    public static void setToken(String token) {

        // Stored unchanged and sent as the whole header value, so any scheme prefix must already
        // be part of the string.
        StripeAPIClient.token = token;
    }

    public static void uploadImage(String accountId, MultipartBody.Part part, Callback<StripeService.FileResponse> callback) {
        StripeService stripeService = StripeRetrofitFactory.getFileInstance().create(StripeService.class);
        // The purpose travels as its own multipart field next to the file part, and accountId goes
        // in the Stripe-Account header so the file is created under that connected account.
        RequestBody mPurpose = RequestBody.create(MediaType.parse("multipart/form-data"), "identity_document");

        stripeService.uploadImage(token, accountId, part, mPurpose).enqueue(callback);
    }

    public static void uploadBusinessImage(String accountId, MultipartBody.Part part, Callback<StripeService.FileResponse> callback) {
        StripeService stripeService = StripeRetrofitFactory.getFileInstance().create(StripeService.class);
        // Same upload as uploadImage, differing only in the purpose value.
        RequestBody mPurpose = RequestBody.create(MediaType.parse("multipart/form-data"), "additional_verification");
        stripeService.uploadBusinessImage(token, accountId, part, mPurpose).enqueue(callback);
    }

    public static void createCustomer(String email, String description, Callback<StripeService.CustomResponse> callback) {
        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);

        stripeService.createStripeCustomer(token, email, description).enqueue(callback);
    }

    public static void getSources(String customerId, Callback<StripeService.StripeResponse> callback) {
        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        stripeService.getSources(token, customerId).enqueue(callback);
    }

    public static void createStripeAccount(String email, Callback<StripeAccountResponse> responseCallback) {

        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        // Country and account type are fixed here; only the email varies from call to call.
        stripeService.createStripeAccount(token, "US", "custom", email).enqueue(responseCallback);
    }

    public static void updateAccount(String accountID, Map<String, Object> parmas, Callback<ResponseBody> responseCallback) {

        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        // Each map entry becomes one form field, with its value converted through toString.
        stripeService.updateAccount(token, accountID, parmas).enqueue(responseCallback);
    }

    public static void getAccount(String accountID, Callback<StripeService.AccountResponse> responseCallback) {
        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        stripeService.getAccount(token, accountID).enqueue(responseCallback);
    }

    public static void getBankAccounts(String accountID, Callback<StripeService.BanksResponse> responseCallback) {
        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        stripeService.getBankAccounts(token, accountID).enqueue(responseCallback);
    }

    public static void retreiveBankAccount(String accountID, String bankID, Callback<StripeService.BankResponse> responseCallback) {
        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        // Reads a single external account of the connected account, selected by both ids.
        stripeService.retreiveBankAccount(token, accountID, bankID).enqueue(responseCallback);
    }

    public static void updateBankAccount(String accountID, String bankID, Map<String, Object> params, Callback<StripeService.BankResponse> responseCallback) {
        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        stripeService.updateBankAccount(token, accountID, bankID, params).enqueue(responseCallback);
    }

    public static void deleteBankAccount(String accountID, String bankID, Callback<StripeService.DeleteResponse> responseCallback) {
        StripeService stripeService = StripeRetrofitFactory.getInstance().create(StripeService.class);
        stripeService.deleteBankAccount(token, accountID, bankID).enqueue(responseCallback);
    }

}
