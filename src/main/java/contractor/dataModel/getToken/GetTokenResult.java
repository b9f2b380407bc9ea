package contractor.dataModel.getToken;

import unnamed.Exposed;
import unnamed.JsonName;

/**
 * Token data taken from the JSON keys named below, unchanged.
 */
public class GetTokenResult {

        @Exposed
        @JsonName("mobile")
        private String mobile;

        @Exposed
        @JsonName("nationalCode")
        private String nationalCode;

        /**
         * Typed as Object, so callers must check its runtime type before casting.
         */
        @Exposed
        @JsonName("smsToken")
        private Object smsToken;
        @Exposed
        @JsonName("token")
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
