/*
 * Gson model of the nested update-check result, holding "CurrentVersion" and "MinVersion" as plain
 * strings. The capitalized JSON keys are bound through @SerializedName, so the Java field names
 * differ from them in case only.
 */
package contractor.dataModel.checkUpdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckUpdateResult {

        @Expose
        @SerializedName("CurrentVersion")
        private String currentVersion;
        @Expose
        @SerializedName("MinVersion")
        private String minVersion;

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }
}
