/*
 * Declares the Retrofit calls for browsing bots: categories, an overview and a filtered bot list,
 * each a GET whose path is relative to the Retrofit base URL and whose arguments become query
 * parameters.
 */
package com.calmetra.botmanagement.network;

import com.calmetra.botmanagement.parse.discovery.BotsListSchema;
import com.calmetra.botmanagement.parse.discovery.CategoriesSchema;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Package-private, so only classes in this package can refer to it.
 */
interface IChatbotDiscoveryService {

    @GET("rcs/categories")
    Call<CategoriesSchema> getCategories(
            @Query("hl") String hl,
            @Query("num") Integer num,
            @Query("start") Integer start,
            @Query("ho") String ho,
            @Query("client_vendor") String client_vendor,
            @Query("client_version") String client_version
    );

    /**
     * Returns the raw ResponseBody, so the caller must parse and close the body itself instead of
     * receiving a converted schema.
     */
    @GET("rcs/overview")
    Call<ResponseBody> getOverview(
            @Query("hl") String hl,
            @Query("num") Integer num,
            @Query("ho") String ho,
            @Query("client_vendor") String client_vendor,
            @Query("client_version") String client_version
    );

    /**
     * The argument is named new_ because new is a Java keyword; the query parameter sent is still
     * new.
     */
    @GET("rcs/chatbots")
    Call<BotsListSchema> getChatbotsList(
            @Query("hl") String hl,
            @Query("callABot") Boolean callABot,
            @Query("category") Integer category,
            @Query("chatbot_version") String chatbot_version,
            @Query("client_vendor") String client_vendor,
            @Query("client_version") String client_version,
            @Query("featured") Boolean featured,
            @Query("ho") String ho,
            @Query("new") Boolean new_,
            @Query("num") Integer num,
            @Query("q") String q,
            @Query("recommended") Boolean recommended,
            @Query("sort") String sort,
            @Query("start") Integer start,
            @Query("subscribed") Boolean subscribed
    );

}
