package com.calmetra.botmanagement.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.calmetra.botmanagement.ChatbotConfiguration;
import com.calmetra.botmanagement.cb.IChatbotRequestCallback;
import com.calmetra.botmanagement.cb.IChatbotsBaseCatalogCallback;
import com.calmetra.botmanagement.cb.IChatbotsCategoriesCallback;
import com.calmetra.botmanagement.cb.IChatbotsFromCategoryCallback;
import com.calmetra.botmanagement.cb.IChatbotsListRequestCallback;
import com.calmetra.botmanagement.cb.IChatbotsSearchByNickname;
import com.calmetra.botmanagement.cb.IChatbotsSearchCallback;
import com.calmetra.botmanagement.cb.IChatbotsSubscribedListCallback;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.botmanagement.entities.ChatbotBaseCatalog;
import com.calmetra.botmanagement.entities.ChatbotCategory;
import com.calmetra.botmanagement.parse.discovery.BotsListSchema;
import com.calmetra.botmanagement.parse.discovery.CategoriesSchema;
import com.calmetra.botmanagement.parse.discovery.ChatbotDiscoveryParser;
import com.calmetra.botmanagement.parse.information.ChatbotDetailedSchema;
import com.calmetra.botmanagement.parse.information.ChatbotInformationParser;
import com.calmetra.logger.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Manages the requests done to the discovery service. This manager allows to configure the discovery service through the method
 * {@link #onConfigurationChanged(ChatbotConfiguration)} method, which saves the new configuration and rebuilds the services.
 * Each request should be done calling the method {@link #run(ChatbotRequest)}. The requests are performed asynchronously in an
 * executor and the callback provided in each {@link ChatbotRequest} is called accordingly.
 */
public class RequestsManager {

    private final static String TAG = "RequestsManager";

    /**
     * Tag added to the logs generated from the request to the bots service.
     */
    private static final String TAG_REQUESTS = "BotsRequests";

    /**
     * Offset for the first page of list requests.
     */
    public static final int NO_OFFSET = 0;

    /**
     * Limit for callers that want every item in one response.
     */
    public static final int MAX_LIMIT = Integer.MAX_VALUE;

    /**
     * Invalid http response code
     */
    public static final int HTTP_INVALID_CODE = -1;

    /**
     * Returned for a missing Etag and used to strip the max-age prefix; the Etag result is never
     * null.
     */
    private static final String EMPTY_STRING = "";

    // Labels to request bots list
    public static final String LABEL_NEW = "NEW";
    public static final String LABEL_TOP = "TOP";
    public static final String LABEL_RECOMMENDED = "RECOMMENDED";

    // Sort criteria represented by the label
    private static final String SORT_CRITERIA_TOP = "NUMBER_OF_SUBSCRIPTIONS_DESC";
    private static final String SORT_CRITERIA_NEW = "CREATION_DATE";
    private static final String SORT_CRITERIA_RECOMMENDED = "RECOMMENDED";
    private static final String SORT_CRITERIA_SUBSCRIBED = "STARTED_DATE";

    /**
     * Headers from the chatbot information response
     */
    private static final String HEADER_KEY_CACHE_CONTROL = "Cache-Control";
    private static final String HEADERS_SEPARATOR = ",";
    /**
     * Matched as a substring of each Cache-Control part, then removed to leave the number of
     * seconds.
     */
    private static final String HEADERS_MAX_AGE = "max-age=";
    private static final String HEADER_KEY_ETAG = "Etag";

    /**
     * Manager configuration
     */
    private ChatbotConfiguration mConfiguration;

    /**
     * Executor where the requests are performed
     */
    private final Executor mOperationsExecutor;

    /**
     * Service used to perform the requests to the discovery URL
     */
    private IChatbotDiscoveryService mChatbotDiscoveryService;

    /**
     * Service used to perform the chatbot information request
     */
    private IChatbotInfoService mChatbotInfoService;
    private String mChatbotDirectoryUrl;
    private String mChatbotInfoUrl;

    /**
     * List with all the services ids that are being downloaded.
     */
    private final List<String> mFetchInProgress = new CopyOnWriteArrayList<>();

    /**
     * Creates a RequestManager instance.
     *
     * @param configuration discovery configuration
     */
    public RequestsManager(ChatbotConfiguration configuration) {
        Logger.get().d(TAG, "contructor", "Initializing Requests Manager");

        mConfiguration = configuration;
        // Unbounded cached pool: every queued request runs at once on its own pooled thread, so
        // responses and callbacks can arrive in any order and concurrently.
        mOperationsExecutor = Executors.newCachedThreadPool();
        buildDiscoveryService();
        buildInfoService();
    }

    /**
     * Saves the new configuration and rebuilds the discovery and information services with it.
     *
     * @param configuration new configuration
     */
    public void onConfigurationChanged(ChatbotConfiguration configuration) {
        // Both services are rebuilt from the new configuration, each only when its URL changed.
        mConfiguration = configuration;
        buildDiscoveryService();
        buildInfoService();
    }

    /**
     * Checks if the discovery endpoint may be used to perform requests.
     *
     * @return true is discovery service is enabled, false otherwise.
     */
    public boolean isDiscoveryServiceEnabled() {
        // Null when the directory URL is empty or required credentials are missing, and every
        // discovery request then fails at once.
        return mChatbotDiscoveryService != null;
    }

    /**
     * Checks if the information endpoint is enabled
     *
     * @return true is info service is enabled, false otherwise.
     */
    public boolean isInfoServiceEnabled() {
        return mChatbotInfoService != null;
    }

    /**
     * Updates information endpoint with the given URL. The current information URL is only updated if it's different than given, else it
     * does nothing.
     *
     * @param infoUrl new information endpoint
     */
    public void updateChatbotInfoUrl(String infoUrl) {
        // Only the info service is rebuilt; mConfiguration keeps its own info URL. The next
        // onConfigurationChanged rebuilds from the configuration's URL, which replaces a URL set
        // here whenever the two differ.
        if (!TextUtils.isEmpty(infoUrl) && !infoUrl.equals(mChatbotInfoUrl)) {
            buildInfoService(infoUrl);
        }
    }


    /**
     * Configures the chatbot discovery service based on the configuration given in construction or in the method
     * {@link #onConfigurationChanged(ChatbotConfiguration)}. If the discovery service is not configured it shall be
     * null and no request shall be done.
     */
    private void buildDiscoveryService() {

        final String url = mConfiguration.getChatbotDirectoryUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.get().w(TAG, "buildDiscoveryService", "no chatbot directory url found on config. discard");
            mChatbotDiscoveryService = null;
            mChatbotDirectoryUrl = null;
            return;
        }

        if (!isAuthenticationValid()) {
            Logger.get().w(TAG, "buildDiscoveryService", "invalid parameters for mandatory authentication");
            mChatbotDiscoveryService = null;
            mChatbotDirectoryUrl = null;
            return;
        }

        // Only a changed URL rebuilds the client. A new timeout or new credentials with the same
        // URL keep the existing discovery service and its client. TextUtils.equals also accepts a
        // null previous URL on the first build.
        if (TextUtils.equals(mChatbotDirectoryUrl, url)) {
            // new and old directory urls are the same. Keep the old discovery service
            Logger.get().d(TAG, "buildDiscoveryService", "old and new chatbot directory urls are equal, discard. (" + url + ")");
            return;
        }

        mChatbotDirectoryUrl = url;
        Logger.get().d(TAG, "buildDiscoveryService", "configuring discovery with url = " + mChatbotDirectoryUrl);

        // Configure the client with the logger and default url
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        addLogger(okClientBuilder);
        addTimeout(okClientBuilder);
        // Added after the logger, so the logging interceptor comes before the authentication cache
        // interceptor in the chain.
        addAuthentication(okClientBuilder);
        Retrofit retrofit = new Retrofit.Builder()
                .client(okClientBuilder.build())
                .baseUrl(mChatbotDirectoryUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mChatbotDiscoveryService = retrofit.create(IChatbotDiscoveryService.class);
        Logger.get().d(TAG, "buildDiscoveryService", "discovery service created");
    }


    /**
     * Configures the chatbot information service based on the  configuration given in construction or in the method
     * {@link #onConfigurationChanged(ChatbotConfiguration)}.
     */
    private void buildInfoService() {
        buildInfoService(mConfiguration.getChatbotInfoUrl());
    }

    /**
     * Shared by the configuration path and updateChatbotInfoUrl. The URL passed in becomes the
     * Retrofit base URL and is remembered in mChatbotInfoUrl for the equality check.
     */
    private void buildInfoService(String infoUrl) {
        if (TextUtils.isEmpty(infoUrl)) {
            Logger.get().w(TAG, "buildInfoService", "no info directory url found on config. discard");
            mChatbotInfoUrl = null;
            mChatbotInfoService = null;
            return;
        }

        if (!isAuthenticationValid()) {
            Logger.get().w(TAG, "buildInfoService", "invalid parameters for mandatory authentication");
            mChatbotInfoUrl = null;
            mChatbotInfoService = null;
            return;
        }

        // As with discovery, the same URL keeps the existing info service even when timeout or
        // credentials changed in the configuration.
        if (TextUtils.equals(mChatbotInfoUrl, infoUrl)) {
            // new and old info urls are the same. Keep the old info service
            Logger.get().d(TAG, "buildInfoService", "old and new chatbot info urls are equal, discard. (" + infoUrl + ")");
            return;
        }

        mChatbotInfoUrl = infoUrl;
        Logger.get().d(TAG, "buildInfoService", "configuring info with url = " + mChatbotInfoUrl);

        // Configure the client with the logger and default url
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        addLogger(builder);
        addTimeout(builder);
        addAuthentication(builder);

        Retrofit retrofit = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(mChatbotInfoUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mChatbotInfoService = retrofit.create(IChatbotInfoService.class);
        Logger.get().d(TAG, "buildInfoService", "info service created");
    }


    /**
     * If custom discovery is enabled it's mandatory to configure a authentication parameters. This method will check if both username
     * and password have a valid value.
     *
     * @return true if authentication parameters are valid, false otherwise.
     */
    private boolean isAuthenticationValid() {
        // In case of custom url, username and password are mandatory
        if (mConfiguration.isCustomDiscoveryEnabled()) {
            // Credentials are required only when custom discovery is enabled. Otherwise both
            // service builders accept empty credentials, and addAuthentication then adds nothing.
            if (TextUtils.isEmpty(mConfiguration.getAuthPassword())) {
                return false;
            }

            if (TextUtils.isEmpty(mConfiguration.getAuthUsername())) {
                return false;
            }
        }

        // else all valid
        return true;
    }

    /**
     * Adds a log interceptor to the given client builder.
     */
    private void addLogger(OkHttpClient.Builder builder) {
        HttpLoggingInterceptor.Logger logger = new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.get().t(TAG_REQUESTS, "HttpLoggingInterceptor", message);
            }
        };
        // BODY level logs full request and response headers and bodies, credentials headers
        // included, under TAG_REQUESTS.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(logger).setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(interceptor);
    }

    /**
     * Set the timeout to the client builder.
     */
    private void addTimeout(OkHttpClient.Builder builder) {
        // The value is read as seconds and applied to connect and read only. The write timeout
        // keeps the OkHttp default.
        builder.connectTimeout(mConfiguration.getRequestsTimeout(), TimeUnit.SECONDS);
        builder.readTimeout(mConfiguration.getRequestsTimeout(), TimeUnit.SECONDS);
    }

    /**
     * When both username and password are set, digest credentials are applied to the client.
     */
    private void addAuthentication(OkHttpClient.Builder builder) {
        // Digest authentication is added only when both username and password are non-empty,
        // whether or not custom discovery is enabled.
        if (TextUtils.isEmpty(mConfiguration.getAuthPassword())) {
            return;
        }

        if (TextUtils.isEmpty(mConfiguration.getAuthUsername())) {
            return;
        }

        final Credentials credentials = new Credentials(mConfiguration.getAuthUsername(), mConfiguration.getAuthPassword());
        final DigestAuthenticator authenticator = new DigestAuthenticator(credentials);

        // The same map instance must go to both the authenticator decorator and the interceptor.
        // The decorator stores the digest state there after a challenge, and the interceptor
        // reuses it on later requests to skip another challenge. Each client gets its own fresh
        // cache.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        builder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache));
        builder.addInterceptor(new AuthenticationCacheInterceptor(authCache));
    }

    /**
     * Execute the given request. The request is performed asynchronously in an internal executor.
     *
     * @param request request to be done
     */
    public void run(@NonNull final ChatbotRequest request) {
        // The endpoint is a plain int: 0 base catalog, 1 categories, 2 subscribed, 3 label, 4
        // search, 5 search by nickname, 6 chatbot, 7 accounts from category. Cases 5 and 6 use the
        // info service; all others use the discovery service.
        switch (request.getEndpoint()) {
            case 0: // base catalog
                requestBaseCatalog(request);
                break;

            case 1: // categories
                requestCategories(request);
                break;

            case 2: // subscribed
                requestSubscribed(request);
                break;

            case 3: // label
                requestLabel(request);
                break;

            case 4: // search
                search(request);
                break;

            case 5: // search by nickname
                requestSearchByNickname(request);
                break;

            case 6: // chatbot
                requestChatbot(request);
                break;

            case 7: // accounts from category
                requestAccountsCategory(request);
                break;

            // An unknown endpoint is only logged, and no callback of the request is called.
            default:
                Logger.get().e(TAG, "run", "Invalid request type = " + request.getEndpoint());
                break;
        }
    }

    /**
     * Base catalog request. Used to get the overview of the catalog.
     *
     * @param request generic request object
     */
    private void requestBaseCatalog(final ChatbotRequest request) {

        // When the service is missing, the failure callback runs synchronously on the caller's
        // thread. Otherwise every callback runs on an executor thread. mConfiguration is read when
        // the task runs, so a configuration change made after run() but before execution affects
        // the call.
        if (mChatbotDiscoveryService == null) {
            Logger.get().e(TAG, "requestBaseCatalog", "Unable to perform request. mChatbotDiscoveryService invalid");
            onBaseCatalogRequestFailed(request);
            return;
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Create the call
                Call<ResponseBody> call = mChatbotDiscoveryService.getOverview(
                        mConfiguration.getLanguage(),
                        request.getLimit(),
                        mConfiguration.getHomeOperator(),
                        mConfiguration.getClientVendor(),
                        mConfiguration.getClientVersion());

                try {
                    // Retrofit returns a null body for non-2xx responses, so HTTP errors take the
                    // same path as an empty response. The status code is not reported.
                    ResponseBody body = call.execute().body();

                    // In case of null body fail request
                    if (body == null) {
                        Logger.get().w(TAG, "run", "response body is null");
                        onBaseCatalogRequestFailed(request);
                        return;
                    }

                    // if response body conversion isn't possible fail request
                    byte[] bytes;
                    try {
                        // bytes() reads the whole body and closes it. A read failure is logged
                        // separately from a failure of the call itself.
                        bytes = body.bytes();
                    } catch (IOException e) {
                        Logger.get().e(TAG, "run", "unable to obtain response bytes. e = " + e.getMessage());
                        onBaseCatalogRequestFailed(request);
                        return;
                    }

                    // if response json is null fail request
                    if (bytes == null) {
                        Logger.get().e(TAG, "run", "json response is null");
                        onBaseCatalogRequestFailed(request);
                        return;
                    }
                    // Decodes with the platform default charset. Both the raw bytes and the
                    // decoded string go to the callback.
                    String json = new String(bytes);

                    // if json converted is empty fail request
                    if (TextUtils.isEmpty(json)) {
                        Logger.get().e(TAG, "run", "json response is empty");
                        onBaseCatalogRequestFailed(request);
                        return;
                    }

                    // else all okay, propagate success
                    onBaseCatalogSuccess(request, bytes, json);
                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    onBaseCatalogRequestFailed(request);
                }
            }
        });
    }

    /**
     * Informs the failure in the obtain the base catalog information into the base catalog callback provided in the request.
     *
     * @param request generic request object
     */
    private void onBaseCatalogRequestFailed(ChatbotRequest request) {
        IChatbotsBaseCatalogCallback callback = request.getBaseCatalogRequestCallback();
        if (callback != null) {
            callback.onBaseCatalogRequestFailed();
        }
    }

    /**
     * Informs the success in the obtain of the base catalog. The server response is forwarded to the callback
     *
     * @param request generic request object
     * @param json    raw bytes of the json representing the base catalog
     * @param schema  server response as a string
     */
    private void onBaseCatalogSuccess(ChatbotRequest request, byte[] json, String schema) {
        IChatbotsBaseCatalogCallback callback = request.getBaseCatalogRequestCallback();
        if (callback != null) {
            // Parsing happens only when a callback exists, so requests without a callback cost
            // just the network call.
            ChatbotBaseCatalog result = ChatbotDiscoveryParser.parseOverview(schema);
            callback.onBaseCatalogRequestSuccess(result, json, schema);
        }
    }

    /**
     * Categories request. Used to get the categories list.
     *
     * @param request generic request object
     */
    private void requestCategories(final ChatbotRequest request) {
        if (mChatbotDiscoveryService == null) {
            Logger.get().e(TAG, "requestCategories", "Unable to perform request. mChatbotDiscoveryService invalid");
            onCategoriesRequestFailed(request);
            return;
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Create the call
                Call<CategoriesSchema> call = mChatbotDiscoveryService.getCategories(
                        mConfiguration.getLanguage(),
                        request.getLimit(),
                        request.getOffset(),
                        mConfiguration.getHomeOperator(),
                        mConfiguration.getClientVendor(),
                        mConfiguration.getClientVersion());

                try {
                    CategoriesSchema body = call.execute().body();

                    // In case of null body fail request
                    if (body == null) {
                        Logger.get().w(TAG, "run", "Server response is null");
                        onCategoriesRequestFailed(request);
                        return;
                    }

                    onCategoriesRequestSuccess(request, body);
                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    onCategoriesRequestFailed(request);
                }
            }
        });
    }

    /**
     * Informs the success in the obtain of the categories information. The server response is forwarded to the callback
     *
     * @param request generic request object
     * @param schema  categories information in the server format
     */
    private void onCategoriesRequestSuccess(ChatbotRequest request, CategoriesSchema schema) {
        IChatbotsCategoriesCallback callback = request.getCategoriesCallback();
        if (callback != null) {
            List<ChatbotCategory> categories = ChatbotDiscoveryParser.parseCategories(schema);
            // Paging values come from the server response, not from the request, so the callback
            // sees what the server actually returned.
            callback.onCategoriesRequestSuccess(categories, schema.getItemsReturned(), schema.getOffset(), schema.getTotalItems());
        }
    }

    /**
     * Informs the failure in the obtain the categories information into the categories callback provided in the request.
     *
     * @param request generic request object
     */
    private void onCategoriesRequestFailed(ChatbotRequest request) {
        IChatbotsCategoriesCallback callback = request.getCategoriesCallback();
        if (callback != null) {
            callback.onCategoriesRequestFailed();
        }
    }

    /**
     * Label request. Used to get the chatbots list of the “new”, “top” or “recommended” label.
     *
     * @param request generic request object
     */
    private void requestLabel(final ChatbotRequest request) {
        // request.getLabel() must be non-null. Both the argument list and getSortCriteria
        // dereference it on the executor thread, and a null label throws there without calling any
        // callback.
        if (mChatbotDiscoveryService == null) {
            Logger.get().e(TAG, "requestLabel", "Unable to perform request. mChatbotDiscoveryService invalid");
            onLabelRequestFailed(request);
            return;
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            // Boolean filters are passed as true or null, never false. NEW sets one flag and
            // RECOMMENDED another; TOP sets neither and differs only by its sort criteria.
            @Override
            public void run() {

                // Create the call
                Call<BotsListSchema> call = mChatbotDiscoveryService.getChatbotsList(
                        mConfiguration.getLanguage(),
                        null,
                        null,
                        mConfiguration.getChatbotVersion(),
                        mConfiguration.getClientVendor(),
                        mConfiguration.getClientVersion(),
                        null,
                        mConfiguration.getHomeOperator(),
                        (request.getLabel().equals(LABEL_NEW) ? true : null),
                        request.getLimit(),
                        null,
                        (request.getLabel().equals(LABEL_RECOMMENDED) ? true : null),
                        getSortCriteria(request),
                        request.getOffset(),
                        null);

                try {
                    // Get the server response
                    BotsListSchema body = call.execute().body();

                    // In case of null body fail request
                    if (body == null) {
                        Logger.get().w(TAG, "run", "Server response is null");
                        onLabelRequestFailed(request);
                        return;
                    }

                    onLabelRequestSuccess(request, body);

                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    onLabelRequestFailed(request);
                }
            }
        });
    }

    /**
     * Informs the success in the obtain of the label information. The server response is forwarded to the callback
     *
     * @param request generic request object
     * @param schema  server response
     */
    private void onLabelRequestSuccess(ChatbotRequest request, BotsListSchema schema) {
        Logger.get().d(TAG, "onLabelRequestSuccess", "label = " + request.getLabel()
                + "; itemsReturned = " + schema.getItemsReturned()
                + "; offset = " + schema.getOffset()
                + "; limit = " + request.getLimit()
                + "; totalItems = " + schema.getTotalItems());
        IChatbotsListRequestCallback callback = request.getListCallback();
        if (callback != null) {
            List<Chatbot> chatbots = ChatbotDiscoveryParser.parseChatbotsList(schema);
            // The success offset comes from the server response, while the failure callback
            // reports the offset the request asked for.
            callback.onListRequestSuccess(chatbots, request.getLabel(), schema.getOffset());
        }
    }

    /**
     * Informs the failure of the label information into the label callback provided in the request.
     *
     * @param request generic request object
     */
    private void onLabelRequestFailed(ChatbotRequest request) {
        Logger.get().w(TAG, "onLabelRequestFailed", "label = " + request.getLabel() + "; offset = " + request.getOffset());
        IChatbotsListRequestCallback callback = request.getListCallback();
        if (callback != null) {
            callback.onListRequestFailed(request.getLabel(), request.getOffset());
        }
    }

    /**
     * Maps a label to its sort criteria. Any other label gives null, so the list is requested
     * without a sort criteria.
     */
    @Nullable
    private String getSortCriteria(ChatbotRequest request) {
        String sortCriteria = null;
        // A switch on a String calls hashCode on it, so a null label throws NullPointerException
        // here.
        switch (request.getLabel()) {
            case LABEL_NEW:
                sortCriteria = SORT_CRITERIA_NEW;
                break;

            case LABEL_TOP:
                sortCriteria = SORT_CRITERIA_TOP;
                break;

            case LABEL_RECOMMENDED:
                sortCriteria = SORT_CRITERIA_RECOMMENDED;
                break;
        }

        return sortCriteria;
    }

    /**
     * Accounts from category request. Used to get all accounts from a given category.
     *
     * @param request generic request object
     */
    private void requestAccountsCategory(final ChatbotRequest request) {
        // Like the label request but filtered by category id only, with no flags and no sort
        // criteria.
        if (mChatbotDiscoveryService == null) {
            Logger.get().e(TAG, "requestAccountsCategory", "Unable to perform request. mChatbotDiscoveryService invalid");
            onAccountsCategoryRequestFailed(request);
            return;
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Create the call
                Call<BotsListSchema> call = mChatbotDiscoveryService.getChatbotsList(
                        mConfiguration.getLanguage(),
                        null,
                        request.getCategoryId(),
                        mConfiguration.getChatbotVersion(),
                        mConfiguration.getClientVendor(),
                        mConfiguration.getClientVersion(),
                        null,
                        mConfiguration.getHomeOperator(),
                        null,
                        request.getLimit(),
                        null,
                        null,
                        null,
                        request.getOffset(),
                        null);

                try {
                    // Get the server response
                    BotsListSchema body = call.execute().body();

                    // In case of null body fail request
                    if (body == null) {
                        Logger.get().w(TAG, "run", "Server response is null");
                        onAccountsCategoryRequestFailed(request);
                        return;
                    }

                    onAccountsCategorySuccess(request, body);
                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    onAccountsCategoryRequestFailed(request);
                }
            }
        });
    }

    /**
     * Informs the success in the obtain of accounts from a category. The server response is forwarded to the callback
     *
     * @param request generic request object
     * @param schema  server response
     */
    private void onAccountsCategorySuccess(ChatbotRequest request, BotsListSchema schema) {
        Logger.get().d(TAG, "onAccountsCategorySuccess", " category id = " + request.getCategoryId()
                + "; itemsReturned = " + schema.getItemsReturned()
                + "; offset = " + schema.getOffset()
                + "; limit = " + request.getLimit()
                + "; totalItems = " + schema.getTotalItems());
        IChatbotsFromCategoryCallback callback = request.getChatbotsFromCategoryCallback();
        if (callback != null) {
            List<Chatbot> chatbots = ChatbotDiscoveryParser.parseChatbotsList(schema);
            // The category id passed back is the one from the request, so callers can match pages
            // to categories.
            callback.onChatbotsFromCategoryRequestSuccess(chatbots, request.getCategoryId(), schema.getOffset());
        }
    }

    /**
     * Informs the failure in obtain the accounts into the category callback provided in the request.
     *
     * @param request generic request object
     */
    private void onAccountsCategoryRequestFailed(ChatbotRequest request) {
        Logger.get().w(TAG, "onAccountsCategoryRequestFailed", " category id = " + request.getCategoryId() + "; offset = " + request.getOffset());
        IChatbotsFromCategoryCallback callback = request.getChatbotsFromCategoryCallback();
        if (callback != null) {
            callback.onChatbotsFromCategoryRequestFailed(request.getCategoryId(), request.getOffset());
        }
    }

    /**
     * Chatbot request. Used to get detailed information by the given service id. The request includes the Etag when one is provided.
     * Only one request per service id is performed at a time.
     *
     * @param request generic request object
     */
    private void requestChatbot(final ChatbotRequest request) {
        // With no info service the failure callback gets HTTP_INVALID_CODE and null headers, which
        // means an empty Etag and the default expiration.
        if (mChatbotInfoService == null) {
            Logger.get().e(TAG, "requestChatbot", "Unable to perform request. mChatbotInfoService is invalid");
            onChatbotRequestFailed(request, HTTP_INVALID_CODE, null);
            return;
        }

        // The contains check and the add share one lock so two threads asking for the same service
        // id cannot both get past the check. A duplicate request is dropped without calling its
        // callback; its caller hears nothing, and the result reaches only the callback of the
        // request already in flight.
        synchronized (mFetchInProgress) {
            // If full data of the chatbot is already being downloaded discard this request instead of do the request again
            if (mFetchInProgress.contains(request.getServiceId())) {
                Logger.get().w(TAG, "requestChatbot", "There is already a request for " + request.getServiceId() + ", discarding...");
                return;
            }

            // if not add the service id to the list to inform that is being downloaded
            mFetchInProgress.add(request.getServiceId());
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            // An empty Etag is sent as null, so only a non-empty Etag goes out with the request.
            @Override
            public void run() {

                // Create the call
                Call<ChatbotDetailedSchema> call = mChatbotInfoService.getChatbot(
                        mConfiguration.getLanguage(),
                        mConfiguration.getHomeOperator(),
                        request.getServiceId(),
                        null,
                        mConfiguration.getClientVendor(),
                        TextUtils.isEmpty(request.getEtag()) ? null : request.getEtag());

                try {
                    // Get the server response
                    Response<ChatbotDetailedSchema> response = call.execute();

                    // Any non-2xx status, including a 304 reply to a request that carried an Etag,
                    // goes to the failure callback with its code and headers. The callback can
                    // still read a new Etag and expiry from them.
                    if (response.isSuccessful()) {
                        onChatbotRequestSuccess(request, response.body(), response.headers());
                    } else {
                        onChatbotRequestFailed(request, response.code(), response.headers());
                    }
                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    // A network or I/O failure has no status or headers, so HTTP_INVALID_CODE is
                    // reported with an empty Etag and the default expiration.
                    onChatbotRequestFailed(request, HTTP_INVALID_CODE, null);
                } finally {
                    mFetchInProgress.remove(request.getServiceId());
                }
            }
        });
    }

    /**
     * Informs the success in the obtain of a chatbot. The server response is forwarded to the callback and parsed according to the internal
     * pojos. Each response has a expiration date and a etag associated. The etag may be "" (empty string). The expiration
     * date is extracted from the http headers. In case of invalid expiration date the default duration (configured in the configuration
     * class) is used. These informations are forwarded to the callback.
     *
     * @param request generic request object
     * @param schema  server response
     * @param headers http response headers
     */
    private void onChatbotRequestSuccess(ChatbotRequest request, ChatbotDetailedSchema schema, Headers headers) {
        Logger.get().d(TAG, "onChatbotRequestSuccess", "serviceId = " + request.getServiceId());
        IChatbotRequestCallback callback = request.getChatbotRequestCallback();
        // The service id is removed only after the callback has returned. While the callback runs,
        // isDownloadingChatbotInformation still reports true for this id.
        if (callback != null) {
            // Parse the chatbot
            Chatbot result = ChatbotInformationParser.parseChatbotDetailed(schema);

            // Informs the success
            callback.onChatbotRequestSuccess(result, getEtag(headers), getExpirationDate(headers));
        }

        // Remove the service id from the list that is used to inform if this chatbot is under download
        mFetchInProgress.remove(request.getServiceId());
    }

    /**
     * Informs the failure in the obtain of the chatbot information into the chatbot callback provided in the request. Each response has a
     * expiration date and a etag associated. The etag may be "" (empty string). The expiration date is extracted from
     * the http headers. In case of invalid expiration date the default duration (configured in the configuration class) is used. These
     * informations are forwarded to the callback.
     *
     * @param request  generic request object
     * @param httpCode http response code.
     * @param headers  http response headers
     */
    private void onChatbotRequestFailed(ChatbotRequest request, int httpCode, Headers headers) {
        Logger.get().d(TAG, "onChatbotRequestFailed", "serviceId = " + request.getServiceId());
        IChatbotRequestCallback callback = request.getChatbotRequestCallback();
        // This also runs when there is no info service, before the id was ever added. Removing an
        // id that is not in the list leaves the list unchanged.
        if (callback != null) {
            callback.onChatbotRequestFailed(request.getServiceId(), httpCode, getEtag(headers), getExpirationDate(headers));
        }

        // Remove the service id from the list that is used to inform if this chatbot is under download
        mFetchInProgress.remove(request.getServiceId());
    }

    /**
     * Extracts the Etag from the headers.
     *
     * @param headers http response headers
     * @return If something goes wrong or the Etag does not exist the result will be "".
     */
    @NonNull
    private String getEtag(Headers headers) {
        // if headers are null, return no etag
        if (headers == null) {
            // Null headers mean no HTTP response was received. This path pairs with
            // HTTP_INVALID_CODE in the failure callback.
            return EMPTY_STRING;
        }

        // if multimap is empty, return no etag
        Map<String, List<String>> map = headers.toMultimap();
        if (map.isEmpty()) {
            return EMPTY_STRING;
        }

        // if list of etag is empty, return no etag
        List<String> values = map.get(HEADER_KEY_ETAG);
        // Only the first Etag value is used. An empty string, never null, means no Etag.
        if (isListEmpty(values)) {
            return EMPTY_STRING;
        }

        // else retrieve etag from the first element of the list
        return values.get(0);
    }

    /**
     * Extracts the Max Age attribute (in seconds) from the http headers and adds it to the current time. In all exception cases the
     * default ttl is added to the current time instead.
     *
     * @param headers http response headers
     * @return chatbot expiration date in milliseconds
     */
    private long getExpirationDate(Headers headers) {
        // By default it is added the default time to live to the current time, assuming that in case of any exception this value
        // will be use
        long defaultTimeToLive = System.currentTimeMillis() + mConfiguration.getDefaultChatbotTtl();

        // if headers are null, return default
        if (headers == null) {
            // The fallback is built before any parsing. It adds the configured default TTL
            // unscaled to the current time in milliseconds, so that TTL is read as milliseconds.
            // Every exit without a parsed max-age returns it, including null headers from an
            // IOException or a missing service.
            return defaultTimeToLive;
        }

        Map<String, List<String>> map = headers.toMultimap();

        // if list of cache control  is empty, return default
        List<String> values = map.get(HEADER_KEY_CACHE_CONTROL);
        if (isListEmpty(values)) {
            return defaultTimeToLive;
        }

        // if string can't be converted to array default is returned
        String headerString = values.get(0);
        String[] valuesArray = headerString.split(HEADERS_SEPARATOR);
        // split drops trailing empty strings, so the array is empty only when the header holds
        // nothing but separators, such as ",".
        if (valuesArray.length == 0) {
            return defaultTimeToLive;
        }

        // from list of values find which one contains the max age of chatbot and parse it
        for (String value : valuesArray) {
            // A part whose number does not parse, such as "max-age=abc", is skipped and the next
            // part is tried. The first part that parses wins.
            if (value.contains(HEADERS_MAX_AGE)) {
                String maxAgeString = value.trim().replace(HEADERS_MAX_AGE, EMPTY_STRING);

                try {
                    // return the new time to live
                    long maxAge = Long.parseLong(maxAgeString);
                    // max-age is in seconds and is scaled by 1000 to match currentTimeMillis.
                    long newTimeToLive = System.currentTimeMillis() + (1000L * maxAge);
                    Logger.get().d(TAG, "getExpirationDate", "expiration date obtained = " + newTimeToLive);
                    return newTimeToLive;
                } catch (NumberFormatException e) {
                    // exception converting value schema to long, try the next value
                }
            }
        }

        // if no valid max age was found return the default
        return defaultTimeToLive;
    }

    /**
     * Treats a missing header, where the multimap gives null, the same as a header with no values.
     */
    private boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Checks if the fetch service for the given id is in progress.
     *
     * @param serviceUrn service uri to be checked
     * @return true is service instance full information is being downloaded, false otherwise
     */
    public boolean isDownloadingChatbotInformation(String serviceUrn) {
        // This read takes no lock. The list may change right after it, so the answer only
        // describes the moment of the call.
        return mFetchInProgress.contains(serviceUrn);
    }

    /**
     * Subscribed accounts request. Used to get the accounts the user has subscribed.
     *
     * @param request generic request object
     */
    private void requestSubscribed(final ChatbotRequest request) {
        if (mChatbotDiscoveryService == null) {
            Logger.get().e(TAG, "requestSubscribed", "Unable to perform request. mChatbotDiscoveryService invalid");
            onSubscribedRequestFailed(request);
            return;
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            // The subscribed list passes true in the last argument, which the label, search and
            // category requests leave null, and sorts by STARTED_DATE.
            @Override
            public void run() {

                // Create the call
                Call<BotsListSchema> call = mChatbotDiscoveryService.getChatbotsList(
                        mConfiguration.getLanguage(),
                        null,
                        null,
                        mConfiguration.getChatbotVersion(),
                        mConfiguration.getClientVendor(),
                        mConfiguration.getClientVersion(),
                        null,
                        mConfiguration.getHomeOperator(),
                        null,
                        request.getLimit(),
                        null,
                        null,
                        SORT_CRITERIA_SUBSCRIBED,
                        request.getOffset(),
                        true);

                try {
                    // Get the server response
                    BotsListSchema body = call.execute().body();

                    // In case of null body fail request
                    if (body == null) {
                        Logger.get().w(TAG, "run", "Server response is null");
                        onSubscribedRequestFailed(request);
                        return;
                    }

                    onSubscribedRequestSuccess(request, body);
                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    onSubscribedRequestFailed(request);
                }
            }
        });
    }

    /**
     * Informs the success in the obtain of the subscribed accounts list. The server response is forwarded to the callback
     *
     * @param request generic request object
     * @param schema  server response
     */
    private void onSubscribedRequestSuccess(ChatbotRequest request, BotsListSchema schema) {
        // The limit logged is the one requested; itemsReturned may be lower.
        Logger.get().d(TAG, "onSubscribedRequestSuccess", "itemsReturned = " + schema.getItemsReturned()
                + "; offset = " + schema.getOffset()
                + "; limit = " + request.getLimit()
                + "; totalItems = " + schema.getTotalItems());

        IChatbotsSubscribedListCallback callback = request.getSubscribedListCallback();
        if (callback != null) {
            List<Chatbot> chatbots = ChatbotDiscoveryParser.parseChatbotsList(schema);
            // Only the server offset is returned; the callback gets no total count.
            callback.onSubscribedListRequestSuccess(chatbots, schema.getOffset());
        }
    }

    /**
     * Informs the failure in obtaining the subscribed accounts list into the subscribed callback provided in the request.
     *
     * @param request generic request object
     */
    private void onSubscribedRequestFailed(ChatbotRequest request) {
        Logger.get().w(TAG, "onSubscribedRequestFailed", "offset = " + request.getOffset());
        IChatbotsSubscribedListCallback callback = request.getSubscribedListCallback();
        if (callback != null) {
            callback.onSubscribedListRequestFailed(request.getOffset());
        }
    }

    /**
     * Search request. Used to request the server all the bots that match the keyword of the request.
     *
     * @param request generic request object
     */
    private void search(final ChatbotRequest request) {
        if (mChatbotDiscoveryService == null) {
            Logger.get().e(TAG, "search", "Unable to perform request. mChatbotDiscoveryService invalid");
            onSearchFailed(request);
            return;
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            // Only the onlyCallABot flag and the keyword filter this search. The flag is sent as
            // true or null.
            @Override
            public void run() {

                // Create the call
                Call<BotsListSchema> call = mChatbotDiscoveryService.getChatbotsList(
                        mConfiguration.getLanguage(),
                        request.isOnlyCallABot() ? true : null,
                        null,
                        mConfiguration.getChatbotVersion(),
                        mConfiguration.getClientVendor(),
                        mConfiguration.getClientVersion(),
                        null,
                        mConfiguration.getHomeOperator(),
                        null,
                        request.getLimit(),
                        request.getKeyword(),
                        null,
                        null,
                        request.getOffset(),
                        null);

                try {
                    // Get the server response
                    BotsListSchema body = call.execute().body();

                    // In case of null body fail request
                    if (body == null) {
                        Logger.get().w(TAG, "run", "Server response is null");
                        onSearchFailed(request);
                        return;
                    }

                    onSearchSuccess(request, body);
                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    onSearchFailed(request);
                }

            }
        });
    }

    /**
     * Informs the success in the search of the given keyword. The server response is forwarded to the callback
     *
     * @param request generic request object
     * @param schema  server response
     */
    private void onSearchSuccess(ChatbotRequest request, BotsListSchema schema) {
        Logger.get().d(TAG, "onSearchSuccess", "keyword = " + request.getKeyword()
                + "; onlyCallABot = " + request.isOnlyCallABot()
                + "; itemsReturned = " + schema.getItemsReturned()
                + "; offset = " + schema.getOffset()
                + "; limit = " + request.getLimit()
                + "; totalItems = " + schema.getTotalItems());

        IChatbotsSearchCallback callback = request.getSearchRequestCallback();
        if (callback != null) {
            List<Chatbot> chatbots = ChatbotDiscoveryParser.parseChatbotsList(schema);
            // The keyword is passed back so callers can discard results of older searches. No
            // offset is reported.
            callback.onSearchResultSuccess(request.getKeyword(), chatbots);
        }
    }

    /**
     * Informs the failure in searching a keyword into the search callback provided in the request.
     *
     * @param request generic request object
     */
    private void onSearchFailed(ChatbotRequest request) {
        Logger.get().w(TAG, "onSearchFailed", "keyword = " + request.getKeyword());
        IChatbotsSearchCallback callback = request.getSearchRequestCallback();
        if (callback != null) {
            callback.onSearchResultFailed(request.getKeyword());
        }
    }

    /**
     * Request service by searching bot nickname. Used to search a chatbot by name.
     *
     * @param request generic request object
     */
    private void requestSearchByNickname(final ChatbotRequest request) {
        // Nickname search uses the info service, not discovery. The keyword travels in the
        // nickname argument and the service id is null.
        if (mChatbotInfoService == null) {
            Logger.get().e(TAG, "requestSearchByNickname", "Unable to perform request. mChatbotInfoService invalid");
            onSearchByNicknameFailed(request);
            return;
        }

        // The request is performed in an executor
        mOperationsExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Create the call
                Call<ChatbotDetailedSchema> call = mChatbotInfoService.getChatbot(
                        mConfiguration.getLanguage(),
                        mConfiguration.getHomeOperator(),
                        null,
                        request.getKeyword(),
                        mConfiguration.getClientVendor(),
                        null);

                try {
                    // Get the server response
                    Response<ChatbotDetailedSchema> response = call.execute();
                    if (response.isSuccessful()) {
                        onSearchByNicknameSuccess(request, response.body());
                    } else {
                        // Unlike requestChatbot, the HTTP code is dropped here, and the callback
                        // gets only the keyword.
                        onSearchByNicknameFailed(request);
                    }
                } catch (IOException e) {
                    Logger.get().w(TAG, "run", "Request failed. e = " + e.getMessage());
                    onSearchByNicknameFailed(request);
                }
            }
        });
    }

    /**
     * Informs the success in the search by nickname request. The server response is forwarded to the callback.
     *
     * @param request generic request object
     * @param schema  server response
     */
    private void onSearchByNicknameSuccess(ChatbotRequest request, ChatbotDetailedSchema schema) {
        Logger.get().d(TAG, "onSearchByNicknameSuccess", "nickname = " + request.getKeyword());
        IChatbotsSearchByNickname callback = request.getSearchByNicknameCallback();
        if (callback != null) {
            // The request is successful but the associated chatbot is null, fail the request
            Chatbot chatbot = ChatbotInformationParser.parseChatbotDetailed(schema);
            // A 2xx response whose body does not parse into a chatbot is reported as a failure.
            if (chatbot == null) {
                Logger.get().e(TAG, "onSearchByNicknameSuccess", "failed to parse chatbot");
                // Reached only when a callback exists, so the failure path fetches that same
                // callback again.
                onSearchByNicknameFailed(request);
            } else {
                callback.onSearchResultSuccess(request.getKeyword(), chatbot);
            }
        }
    }

    /**
     * Informs the failure in searching a nickname into the search by nickname callback provided in the request.
     *
     * @param request generic request object
     */
    private void onSearchByNicknameFailed(ChatbotRequest request) {
        Logger.get().w(TAG, "onSearchByNicknameFailed", "nickname = " + request.getKeyword());
        IChatbotsSearchByNickname callback = request.getSearchByNicknameCallback();
        if (callback != null) {
            callback.onSearchResultFailed(request.getKeyword());
        }
    }
}
