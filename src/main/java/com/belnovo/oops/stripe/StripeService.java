/*
 * Retrofit description of the Stripe REST endpoints the app calls, with Gson-mapped classes for
 * their replies. Paths are relative to the base URL of whichever Retrofit instance creates the
 * proxy. Most calls take the credential as an Authorization header argument, send form-encoded or
 * multipart bodies and return Call objects, while two methods return RxJava Observables. The
 * nested reply classes are implicitly public and static. Gson fills each field from the JSON key
 * named in its SerializedName and leaves the initial value when that key is absent, so nested
 * objects and lists default to empty instances rather than null.
 */
package com.belnovo.oops.stripe;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface StripeService {

    /**
     * The options become URL query parameters. Because it returns an Observable, this method needs
     * an RxJava call adapter on the Retrofit instance that creates the proxy.
     */
    @GET("ephemeral_keys")
    Observable<ResponseBody> createEphemeralKey(
            @QueryMap Map<String, String> options
    );

    /**
     * Form-encoded POST that creates an account from three fields; the reply maps to
     * StripeAccountResponse.
     */
    @POST("accounts")
    @FormUrlEncoded
    Call<StripeAccountResponse> createStripeAccount(@Header("Authorization") String token,
                                                    @Field("country") String country,
                                                    @Field("type") String type,
                                                    @Field("email") String email);

    @POST("charges")
    @FormUrlEncoded
    Call<ResponseBody> charges(@FieldMap Map<String, Object> parmas);

    /**
     * A POST to an existing account path updates that account, and each map entry becomes a form
     * field.
     */
    @POST("accounts/{accountID}")
    @FormUrlEncoded
    Call<ResponseBody> updateAccount(@Header("Authorization") String token, @Path("accountID") String accountID, @FieldMap Map<String, Object> parmas);

    @GET("accounts/{accountID}")
    Call<AccountResponse> getAccount(@Header("Authorization") String token, @Path("accountID") String id);

    @GET("accounts/{accountID}/external_accounts")
    Call<BanksResponse> getBankAccounts(@Header("Authorization") String token, @Path("accountID") String id);

    @GET("accounts/{accountID}/external_accounts/{bankID}")
    Call<BankResponse> retreiveBankAccount(@Header("Authorization") String token, @Path("accountID") String id, @Path("bankID") String bankId);

    @POST("accounts/{accountID}/external_accounts/{bankID}")
    @FormUrlEncoded
    Call<BankResponse> updateBankAccount(@Header("Authorization") String token, @Path("accountID") String id, @Path("bankID") String bankId, @FieldMap Map<String, Object> parmas);

    /**
     * DELETE removes the external account, and the reply's deleted flag reports the outcome.
     */
    @DELETE("accounts/{accountID}/external_accounts/{bankID}")
    Call<DeleteResponse> deleteBankAccount(@Header("Authorization") String token, @Path("accountID") String id, @Path("bankID") String bankId);

    /**
     * Sends a JSON body through the Gson converter rather than form fields; the Void Observable
     * signals completion or error without a body.
     */
    @POST("charge")
    Observable<Void> createQueryCharge(@Body Map<String, Object> orderInfo);

    @POST("customers")
    @FormUrlEncoded
    Call<CustomResponse> createStripeCustomer(@Header("Authorization") String token, @Field("email") String email, @Field("description") String description);

    /**
     * Multipart upload: the image part carries its own name and file headers, purpose is a named
     * text part, and the Stripe-Account header picks the connected account.
     */
    @Multipart
    @POST("files")
    Call<FileResponse> uploadImage(@Header("Authorization") String token, @Header("Stripe-Account") String id, @Part MultipartBody.Part image, @Part("purpose") RequestBody purpose);

    /**
     * Same request as uploadImage under a separate name; the caller chooses the purpose.
     */
    @Multipart
    @POST("files")
    Call<FileResponse> uploadBusinessImage(@Header("Authorization") String token, @Header("Stripe-Account") String id, @Part MultipartBody.Part image, @Part("purpose") RequestBody purpose);

    @GET("customers/{customerId}/sources")
    Call<StripeResponse> getSources(@Header("Authorization") String token, @Path("customerId") String id);

    /**
     * Account verification state; fields_needed lists the names of outstanding requirements.
     */
    class Verification implements Serializable {

        @SerializedName("disable_reason")
        public String reason = "";

        @SerializedName("fields_needed")
        public ArrayList<String> needed = new ArrayList<>();
    }

    /**
     * Terms acceptance record read from tos_acceptance, with the ip field kept as text.
     */
    class AccountStatus implements Serializable {

        @SerializedName("date")
        public long date = 0;

        @SerializedName("ip")
        public String ipAddress = "";
    }

    /**
     * Payout schedule, holding the delay in days and the interval name.
     */
    class PayoutResponse implements Serializable {

        @SerializedName("delay_days")
        public int delayDays = 0;

        @SerializedName("interval")
        public String interval = "";
    }

    /**
     * Date of birth as three numbers; each one stays 0 when its key is missing.
     */
    class BirthdayResponse implements Serializable {

        @SerializedName("year")
        public int year = 0;

        @SerializedName("month")
        public int month = 0;

        @SerializedName("day")
        public int day = 0;
    }

    class AddressResponse implements Serializable {

        @SerializedName("line1")
        public String address1 = "";

        @SerializedName("line2")
        public String address2 = "";

        @SerializedName("postal_code")
        public String postCode = "";

        @SerializedName("state")
        public String state = "";

        @SerializedName("city")
        public String city = "";

        @SerializedName("country")
        public String country = "";
    }

    class VerifyResponse implements Serializable {

        @SerializedName("status")
        public String status;
    }

    /**
     * Person details under legal_entity, combining address, birth date, names and verification
     * status.
     */
    class SubAccountResponse implements Serializable {

        @SerializedName("address")
        public AddressResponse addressResponse = new AddressResponse();

        @SerializedName("dob")
        public BirthdayResponse birthdayResponse = new BirthdayResponse();

        @SerializedName("type")
        public String type = "";

        @SerializedName("first_name")
        public String firstName = "";

        @SerializedName("last_name")
        public String lastName = "";

        @SerializedName("verification")
        public VerifyResponse verifyResponse = new VerifyResponse();
    }

    /**
     * Reply of a file upload, keeping only the new file's id.
     */
    class FileResponse implements Serializable {
        @SerializedName("id")
        public String fileId = "";
    }

    /**
     * Reply of createStripeCustomer, keeping only the customer id.
     */
    class CustomResponse implements Serializable {

        @SerializedName("id")
        public String customId = "";
    }

    /**
     * Full reply of getAccount. Its nested sections default to empty instances, so callers can
     * read through them without null checks when those keys are absent.
     */
    class AccountResponse implements Serializable {

        @SerializedName("id")
        public String accountId = "";

        @SerializedName("default_currency")
        public String currency = "";

        @SerializedName("legal_entity")
        public SubAccountResponse subAccountResponse = new SubAccountResponse();

        @SerializedName("payout_schedule")
        public PayoutResponse payoutResponse = new PayoutResponse();

        @SerializedName("payouts_enabled")
        public boolean payoutsEnabled = false;

        @SerializedName("tos_acceptance")
        public AccountStatus accountStatus = new AccountStatus();

        @SerializedName("verification")
        public Verification verification = new Verification();
    }

    /**
     * One external bank account; last4 keeps the final four digits as text.
     */
    class BankResponse implements Serializable {

        @SerializedName("id")
        public String bankId = "";

        @SerializedName("country")
        public String country = "";

        @SerializedName("currency")
        public String currency = "";

        @SerializedName("last4")
        public String last4 = "";

        @SerializedName("status")
        public String status = "";

        @SerializedName("account_holder_name")
        public String accountHolderName = "";

        @SerializedName("account_holder_type")
        public String accountHolderType = "";

        @SerializedName("bank_name")
        public String bankName = "";

        @SerializedName("routing_number")
        public String routingNumber = "";

        @SerializedName("customer")
        public String customer = "";
    }

    /**
     * Reply of deleteBankAccount; deleted is true when the account was removed.
     */
    class DeleteResponse implements Serializable {

        @SerializedName("id")
        public String bankId = "";

        @SerializedName("object")
        public String account = "";

        @SerializedName("deleted")
        public boolean deleted = false;
    }

    /**
     * List reply of getBankAccounts, with its items taken from the data array.
     */
    class BanksResponse implements Serializable {

        @SerializedName("data")
        public ArrayList<BankResponse> bankResponseArrayList = new ArrayList<>();
    }

    class CardResponse implements Serializable {

        @SerializedName("exp_year")
        public int expYear = 0;

        @SerializedName("exp_month")
        public int expMonth = 0;

        @SerializedName("brand")
        public String brand = "";

        @SerializedName("last4")
        public String last4 = "";
    }

    /**
     * One payment source from a customer's sources list. Brand, last4 and expiry are read both
     * from the nested card object and from top-level keys, whichever ones the reply provides.
     */
    class StripeSourceResponse implements Serializable {

        @SerializedName("id")
        public String sourceId = "";

        @SerializedName("object")
        public String sourceType = "";

        @SerializedName("amount")
        public String amount = "";

        @SerializedName("card")
        public CardResponse card = new CardResponse();

        @SerializedName("client_secret")
        public String clientSecret = "";

        @SerializedName("customer")
        public String customer = "";

        @SerializedName("brand")
        public String brand = "";

        @SerializedName("last4")
        public String last4 = "";

        @SerializedName("exp_month")
        public int expMonth = 0;

        @SerializedName("exp_year")
        public int expYear = 0;
    }

    /**
     * List reply of getSources, with its items taken from the data array.
     */
    class StripeResponse implements Serializable {

        @SerializedName("object")
        public String object = "";

        @SerializedName("data")
        public List<StripeSourceResponse> stripeSourceResponseList = new ArrayList<>();
    }
}
