/*
 * Gson model of an update-check reply, with a top-level "message" string and a nested "result"
 * object bound to CheckUpdateResult. @Expose marks both fields for Gson builders that skip fields
 * without that annotation.
 */
package contractor.dataModel.checkUpdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckUpdateResponse {

        @Expose
        @SerializedName("message")
        private String message;
        @Expose
        @SerializedName("result")
        private CheckUpdateResult result;

    public String getMessage() {
        return message;
    }

    public CheckUpdateResult getResult() {
        return result;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(CheckUpdateResult result) {
        this.result = result;
    }
}
