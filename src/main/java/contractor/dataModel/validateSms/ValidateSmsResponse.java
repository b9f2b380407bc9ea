/*
 * Gson model of an SMS-validation reply, with a "message" string and a "result" parsed into
 * ValidateSmsResult. The getters and setters only read and write these two fields and do no
 * checking.
 */
package contractor.dataModel.validateSms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ValidateSmsResponse {

        @Expose
        @SerializedName("message")
        private String message;
        @Expose
        @SerializedName("result")
        private ValidateSmsResult result;



    public String getMessage() {
        return message;
    }

    public ValidateSmsResult getResult() {
        return result;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(ValidateSmsResult result) {
        this.result = result;
    }
}
