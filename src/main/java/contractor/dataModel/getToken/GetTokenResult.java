/*
 * Gson model of a token result that carries the mobile number, national code and token as strings,
 * plus a loosely typed smsToken.
 */
package contractor.dataModel.getToken;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetTokenResult {

        @Expose
        @SerializedName("mobile")
        private String mobile;

        @Expose
        @SerializedName("nationalCode")
        private String nationalCode;

        /**
         * This is declared as Object, so Gson keeps whatever JSON shape arrives: null stays null,
         * a string becomes a String, a number a Double and an object a map.
         */
        @Expose
        @SerializedName("smsToken")
        private Object smsToken;
        @Expose
        @SerializedName("token")
        private String token;

    public String getMobile() {
        return mobile;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public Object getSmsToken() {
        return smsToken;
    }

    public String getToken() {
        return token;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = nationalCode;
    }

    public void setSmsToken(Object smsToken) {
        this.smsToken = smsToken;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
