/*
 * Gson model of a token reply: a "message" string plus a nested "result" parsed into
 * GetTokenResult, with @Expose marking both fields for builders that exclude unannotated ones.
 */
package contractor.dataModel.getToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetTokenResponse {

        @Expose
        @SerializedName("message")
        private String message;

        @Expose
        @SerializedName("result")
        private GetTokenResult result;



    public String getMessage() {
        return message;
    }

    public GetTokenResult getResult() {
        return result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(GetTokenResult result) {
        this.result = result;
    }
}
