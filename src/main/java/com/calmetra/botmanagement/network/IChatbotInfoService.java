/*
 * Declares the Retrofit GET that fetches one bot's details by id or nickname, passing an ETag as
 * the if-none-match header.
 */
package com.calmetra.botmanagement.network;

import com.calmetra.botmanagement.parse.information.ChatbotDetailedSchema;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

interface IChatbotInfoService {

    /**
     * Retrofit leaves the header out when etag is null.
     */
    @GET("bot")
    Call<ChatbotDetailedSchema> getChatbot(
            @Query("hl") String hl,
            @Query("ho") String ho,
            @Query("id") String id,
            @Query("nickname") String nickname,
            @Query("client_vendor") String client_vendor,
            @Header("if-none-match") String etag
    );

}
