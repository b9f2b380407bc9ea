package contractor.dataModel.checkUpdate;

import unnamed.Exposed;
import unnamed.JsonName;

/**
 * Envelope for the update-check reply. The JSON keys "message" and "result" fill these fields
 * under the names given.
 */
public class CheckUpdateResponse {

        @Exposed
        @JsonName("message")
        private String message;
        @Exposed
        @JsonName("result")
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
