/*
 * Declares the score and comment calls as form-encoded POSTs. Each returns a Retrofit Call that
 * the caller runs or enqueues.
 */
package unnamed

import contractor.data.model.AddScoreAsCargo
import contractor.data.model.Comment
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The server calls the Java screens make with Retrofit Calls. */
interface ApiService {

    /**
     * Every parameter is sent as a form field. Retrofit leaves the company user ID and cargo ID
     * out of the form when they are null.
     */
    @FormUrlEncoded
    @POST("company/score")
    fun addScore(
        @Field("clientId") clientId: String, @Field("clientSecret") clientSecret: String,
        @Field("mobile") userName: String, @Field("token") token: String,
        @Field("companyUserId") companyUserId: String?, @Field("cargoId") cargoId: String?,
        @Field("rate") rate: String, @Field("items") items: String, @Field("description") description: String
    ): Call<AddScoreAsCargo>

    /**
     * page is sent as its decimal text, and the body is parsed by Gson as a JSON array of Comment.
     */
    @FormUrlEncoded
    @POST("company/comments")
    fun getComments(
        @Field("clientId") clientId: String, @Field("clientSecret") clientSecret: String,
        @Field("mobile") userName: String, @Field("token") token: String, @Field("page") page: Int,
        @Field("companyUserId") companyUserId: String?
    ): Call<List<Comment>>
}
