/*
 * One GET whose full address is passed with each call through @Url.
 */
package com.nordedor.podcast.service;

import com.nordedor.podcast.domain.Snkazuracast;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface SnkazuracastService {

    @GET
    Call<Snkazuracast> getCast(@Url String url);
}
