/*
 * Declares the Retrofit endpoints of the remote backend. RestClient turns this interface into a
 * live proxy, and each method returns an unexecuted Call that the caller must run with execute()
 * or enqueue(). Every endpoint is a POST under /prod/api/client/. All but takeSnapShot send one
 * request object that the Gson converter turns into JSON; takeSnapShot sends multipart form parts
 * instead. Most endpoints share SyncRequestResponse as their reply type.
 */
package com.lorrino.network;

import com.lorrino.network.model.request.ActionsBody;
import com.lorrino.network.model.request.CaseBody;
import com.lorrino.network.model.request.DynamicObjectBody;
import com.lorrino.network.model.request.EventBody;
import com.lorrino.network.model.request.GetExperienceBody;
import com.lorrino.network.model.request.GetFAQBody;
import com.lorrino.network.model.request.MomentsBody;
import com.lorrino.network.model.request.ShareUserInfoBody;
import com.lorrino.network.model.request.SubsyncBody;
import com.lorrino.network.model.request.UserInfoBody;
import com.lorrino.network.model.request.VisitBody;
import com.lorrino.network.model.request.VisitExpBody;
import com.lorrino.network.model.response.DefineMomentsResponse;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.SyncRequestResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * REST service connected to the remote API.
 */
public interface LorrinoApiService {

    /**
     * The leading '/' makes Retrofit resolve each path against the scheme and host of the base URL
     * only, so any path on the base URL would be dropped.
     */
    @POST("/prod/api/client/sync.php")
    Call<SyncRequestResponse> sync(@Body UserInfoBody userInfoBody);

    @POST("/prod/api/client/userInfo.php")
    Call<SyncRequestResponse> shareUserInfo(@Body ShareUserInfoBody userInfoBody);

    @POST("/prod/api/client/defineCase.php")
    Call<SyncRequestResponse> defineCase(@Body CaseBody definedCase);

    @POST("/prod/api/client/defineDObj.php")
    Call<SyncRequestResponse> defineDynamicObject(@Body DynamicObjectBody definedDynamicObject);

    /**
     * defineActions and defineMoments both map their reply to DefineMomentsResponse rather than
     * SyncRequestResponse.
     */
    @POST("/prod/api/client/defineActions.php")
    Call<DefineMomentsResponse> defineActions(@Body ActionsBody actionsBody);

    @POST("/prod/api/client/defineMoments.php")
    Call<DefineMomentsResponse> defineMoments(@Body MomentsBody momentsBody);

    /**
     * Retrofit writes the part name between quotes in the Content-Disposition header. The embedded
     * quote therefore ends the name early, and '; filename="image.jpg"' is added as a header
     * attribute. Every part is a RequestBody, so callers must wrap even the session ID and the
     * flags themselves, and each part goes out with the media type its RequestBody carries.
     */
    @Multipart
    @POST("/prod/api/client/takeSnapShot.php")
    Call<SyncRequestResponse> takeSnapShot(@Part("stateImage\"; filename=\"image.jpg\" ") RequestBody file,
                                          @Part("sessionID") RequestBody sessionID,
                                          @Part("caseName") RequestBody caseName,
                                          @Part("stateNumber") RequestBody stateNumber,
                                          @Part("isNewState") RequestBody isNewState);

    @POST("/prod/api/client/subSync.php")
    Call<SyncRequestResponse> subSync(@Body SubsyncBody subsyncBody);

    /**
     * goalReached and visitCase take the same VisitBody, so identical session, case and state
     * fields go to both paths.
     */
    @POST("/prod/api/client/goalReached.php")
    Call<SyncRequestResponse> goalReached(@Body VisitBody visitedCase);

    @POST("/prod/api/client/visit.php")
    Call<SyncRequestResponse> visitCase(@Body VisitBody visitedCase);

    @POST("/prod/api/client/event.php")
    Call<SyncRequestResponse> event(@Body EventBody eventBody);

    @POST("/prod/api/client/getFAQ.php")
    Call<GetFAQResponse> getFAQ(@Body GetFAQBody getFAQBody);

    /**
     * Declared as Call<Object>, so Gson maps the reply to generic maps, lists, strings and doubles
     * instead of a typed model.
     */
    @POST("/prod/api/client/visitExp.php")
    Call<Object> visitExp(@Body VisitExpBody viewedExperienceBody);

    @POST("/prod/api/client/getExperience.php")
    Call<GetExperienceResponse> getExperience(@Body GetExperienceBody getExperienceBody);
}
