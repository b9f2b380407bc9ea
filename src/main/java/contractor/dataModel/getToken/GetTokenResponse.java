package contractor.dataModel.getToken;

import unnamed.Exposed;
import unnamed.JsonName;

/**
 * Reply to the token request: a "message" text plus a nested result, filled from the JSON keys
 * named below.
 */
public class GetTokenResponse {

        @Exposed
        @JsonName("message")
        private String message;

        @Exposed
        @JsonName("result")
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
