/*
 * A Jackson-mapped holder for a machine's system details, with every value kept as a String.
 * Fourteen declared properties are read and written under fixed JSON names and in a fixed order,
 * and null fields are left out of the output. Any JSON key without a matching field is collected
 * into an insertion-ordered map and written back out beside the declared ones. Plain setters and
 * fluent with-methods change the same instance, and equals and hashCode cover every field plus
 * that map.
 */
package dcv.sm.js2p;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * NON_NULL drops any property whose value is null when this object is written, so a partly filled
 * instance gives a shorter JSON object rather than explicit nulls; the order list fixes the
 * sequence of the named keys in the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "osName",
        "osVersion",
        "osFamily",
        "osBuildNumber",
        "kernelVersion",
        "totalMemory",
        "usedMemory",
        "totalSwap",
        "usedSwap",
        "isVm",
        "awsRegion",
        "ec2InstanceType",
        "ec2InstanceId",
        "ec2ImageId"
})
public class DcvSystem {

    // Every property is a plain String, including ones whose names suggest numbers or a flag, so
    // no parsing, range check or unit handling happens in this class.
    @JsonProperty("osName")
    private String osName;
    @JsonProperty("osVersion")
    private String osVersion;
    @JsonProperty("osFamily")
    private String osFamily;
    @JsonProperty("osBuildNumber")
    private String osBuildNumber;
    @JsonProperty("kernelVersion")
    private String kernelVersion;
    @JsonProperty("totalMemory")
    private String totalMemory;
    @JsonProperty("usedMemory")
    private String usedMemory;
    @JsonProperty("totalSwap")
    private String totalSwap;
    @JsonProperty("usedSwap")
    private String usedSwap;
    @JsonProperty("isVm")
    private String isVm;
    @JsonProperty("awsRegion")
    private String awsRegion;
    @JsonProperty("ec2InstanceType")
    private String ec2InstanceType;
    @JsonProperty("ec2InstanceId")
    private String ec2InstanceId;
    @JsonProperty("ec2ImageId")
    private String ec2ImageId;
    // JsonIgnore stops the map itself from appearing as a key named additionalProperties; its
    // entries go in and out through the any-setter and any-getter instead. The map is created here
    // and no shown code replaces it, so it is never null in this class.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * No args constructor for use in serialization
     *
     */
    public DcvSystem() {
    }

    // The arguments are all Strings and go into fields in the same positions as the property
    // order, so passing two of them in swapped order still compiles and silently stores wrong
    // values; the extras map starts empty.
    public DcvSystem(String osName, String osVersion, String osFamily, String osBuildNumber, String kernelVersion, String totalMemory, String usedMemory, String totalSwap, String usedSwap, String isVm, String awsRegion, String ec2InstanceType, String ec2InstanceId, String ec2ImageId) {
        super();
        this.osName = osName;
        this.osVersion = osVersion;
        this.osFamily = osFamily;
        this.osBuildNumber = osBuildNumber;
        this.kernelVersion = kernelVersion;
        this.totalMemory = totalMemory;
        this.usedMemory = usedMemory;
        this.totalSwap = totalSwap;
        this.usedSwap = usedSwap;
        this.isVm = isVm;
        this.awsRegion = awsRegion;
        this.ec2InstanceType = ec2InstanceType;
        this.ec2InstanceId = ec2InstanceId;
        this.ec2ImageId = ec2ImageId;
    }

    // Getter and setter both carry the same JsonProperty name, so reading and writing JSON use the
    // key "osName" whatever the method names are.
    @JsonProperty("osName")
    public String getOsName() {
        return osName;
    }

    @JsonProperty("osName")
    public void setOsName(String osName) {
        this.osName = osName;
    }

    // Fluent variant of the setter: it changes this object and returns it, not a copy, so new
    // DcvSystem().withOsName("a").withOsVersion("b") fills one instance.
    public DcvSystem withOsName(String osName) {
        this.osName = osName;
        return this;
    }

    @JsonProperty("osVersion")
    public String getOsVersion() {
        return osVersion;
    }

    @JsonProperty("osVersion")
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public DcvSystem withOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    @JsonProperty("osFamily")
    public String getOsFamily() {
        return osFamily;
    }

    @JsonProperty("osFamily")
    public void setOsFamily(String osFamily) {
        this.osFamily = osFamily;
    }

    public DcvSystem withOsFamily(String osFamily) {
        this.osFamily = osFamily;
        return this;
    }

    @JsonProperty("osBuildNumber")
    public String getOsBuildNumber() {
        return osBuildNumber;
    }

    @JsonProperty("osBuildNumber")
    public void setOsBuildNumber(String osBuildNumber) {
        this.osBuildNumber = osBuildNumber;
    }

    public DcvSystem withOsBuildNumber(String osBuildNumber) {
        this.osBuildNumber = osBuildNumber;
        return this;
    }

    @JsonProperty("kernelVersion")
    public String getKernelVersion() {
        return kernelVersion;
    }

    @JsonProperty("kernelVersion")
    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public DcvSystem withKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
        return this;
    }

    @JsonProperty("totalMemory")
    public String getTotalMemory() {
        return totalMemory;
    }

    @JsonProperty("totalMemory")
    public void setTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
    }

    public DcvSystem withTotalMemory(String totalMemory) {
        this.totalMemory = totalMemory;
        return this;
    }

    @JsonProperty("usedMemory")
    public String getUsedMemory() {
        return usedMemory;
    }

    @JsonProperty("usedMemory")
    public void setUsedMemory(String usedMemory) {
        this.usedMemory = usedMemory;
    }

    public DcvSystem withUsedMemory(String usedMemory) {
        this.usedMemory = usedMemory;
        return this;
    }

    @JsonProperty("totalSwap")
    public String getTotalSwap() {
        return totalSwap;
    }

    @JsonProperty("totalSwap")
    public void setTotalSwap(String totalSwap) {
        this.totalSwap = totalSwap;
    }

    public DcvSystem withTotalSwap(String totalSwap) {
        this.totalSwap = totalSwap;
        return this;
    }

    @JsonProperty("usedSwap")
    public String getUsedSwap() {
        return usedSwap;
    }

    @JsonProperty("usedSwap")
    public void setUsedSwap(String usedSwap) {
        this.usedSwap = usedSwap;
    }

    public DcvSystem withUsedSwap(String usedSwap) {
        this.usedSwap = usedSwap;
        return this;
    }

    // The explicit name pins the key to "isVm", and the value stays a String, so any text the JSON
    // holds is stored as it is.
    @JsonProperty("isVm")
    public String getIsVm() {
        return isVm;
    }

    @JsonProperty("isVm")
    public void setIsVm(String isVm) {
        this.isVm = isVm;
    }

    public DcvSystem withIsVm(String isVm) {
        this.isVm = isVm;
        return this;
    }

    @JsonProperty("awsRegion")
    public String getAwsRegion() {
        return awsRegion;
    }

    @JsonProperty("awsRegion")
    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    public DcvSystem withAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
        return this;
    }

    // The EC2 and region values are stored as opaque strings with no format check.
    @JsonProperty("ec2InstanceType")
    public String getEc2InstanceType() {
        return ec2InstanceType;
    }

    @JsonProperty("ec2InstanceType")
    public void setEc2InstanceType(String ec2InstanceType) {
        this.ec2InstanceType = ec2InstanceType;
    }

    public DcvSystem withEc2InstanceType(String ec2InstanceType) {
        this.ec2InstanceType = ec2InstanceType;
        return this;
    }

    @JsonProperty("ec2InstanceId")
    public String getEc2InstanceId() {
        return ec2InstanceId;
    }

    @JsonProperty("ec2InstanceId")
    public void setEc2InstanceId(String ec2InstanceId) {
        this.ec2InstanceId = ec2InstanceId;
    }

    public DcvSystem withEc2InstanceId(String ec2InstanceId) {
        this.ec2InstanceId = ec2InstanceId;
        return this;
    }

    @JsonProperty("ec2ImageId")
    public String getEc2ImageId() {
        return ec2ImageId;
    }

    @JsonProperty("ec2ImageId")
    public void setEc2ImageId(String ec2ImageId) {
        this.ec2ImageId = ec2ImageId;
    }

    public DcvSystem withEc2ImageId(String ec2ImageId) {
        this.ec2ImageId = ec2ImageId;
        return this;
    }

    // Returns the live map rather than a copy, so a caller who edits it changes this object's
    // output, equality and hash code; Jackson writes each entry as a top-level key of the same
    // JSON object.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each incoming key that matches no declared property; a repeated key
    // overwrites the earlier value, because Map.put replaces it.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Same as the any-setter but returns this, so extra keys can be chained onto a with-method
    // sequence.
    public DcvSystem withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        // The output looks like
        // dcv.sm.js2p.DcvSystem@<hex>[osName=<null>,osVersion=...,additionalProperties={...}],
        // with fields in declaration order.
        StringBuilder sb = new StringBuilder();
        // The identity hash is used, not hashCode(), so two instances that are equal still print
        // different prefixes.
        sb.append(DcvSystem.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("osName");
        sb.append('=');
        // A null field prints as the literal text <null>, so it looks the same as a field that
        // holds that exact string.
        sb.append(((this.osName == null)?"<null>":this.osName));
        sb.append(',');
        sb.append("osVersion");
        sb.append('=');
        sb.append(((this.osVersion == null)?"<null>":this.osVersion));
        sb.append(',');
        sb.append("osFamily");
        sb.append('=');
        sb.append(((this.osFamily == null)?"<null>":this.osFamily));
        sb.append(',');
        sb.append("osBuildNumber");
        sb.append('=');
        sb.append(((this.osBuildNumber == null)?"<null>":this.osBuildNumber));
        sb.append(',');
        sb.append("kernelVersion");
        sb.append('=');
        sb.append(((this.kernelVersion == null)?"<null>":this.kernelVersion));
        sb.append(',');
        sb.append("totalMemory");
        sb.append('=');
        sb.append(((this.totalMemory == null)?"<null>":this.totalMemory));
        sb.append(',');
        sb.append("usedMemory");
        sb.append('=');
        sb.append(((this.usedMemory == null)?"<null>":this.usedMemory));
        sb.append(',');
        sb.append("totalSwap");
        sb.append('=');
        sb.append(((this.totalSwap == null)?"<null>":this.totalSwap));
        sb.append(',');
        sb.append("usedSwap");
        sb.append('=');
        sb.append(((this.usedSwap == null)?"<null>":this.usedSwap));
        sb.append(',');
        sb.append("isVm");
        sb.append('=');
        sb.append(((this.isVm == null)?"<null>":this.isVm));
        sb.append(',');
        sb.append("awsRegion");
        sb.append('=');
        sb.append(((this.awsRegion == null)?"<null>":this.awsRegion));
        sb.append(',');
        sb.append("ec2InstanceType");
        sb.append('=');
        sb.append(((this.ec2InstanceType == null)?"<null>":this.ec2InstanceType));
        sb.append(',');
        sb.append("ec2InstanceId");
        sb.append('=');
        sb.append(((this.ec2InstanceId == null)?"<null>":this.ec2InstanceId));
        sb.append(',');
        sb.append("ec2ImageId");
        sb.append('=');
        sb.append(((this.ec2ImageId == null)?"<null>":this.ec2ImageId));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // Every field is followed by a comma, so the last character is a comma at this point and
        // is overwritten with the closing bracket; the else branch still closes the bracket if the
        // text ends some other way.
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // A 31-multiplier polynomial over the same fields equals compares, so equal objects always
        // get equal hashes; for example, starting from 1 with totalSwap "a" (hash 97) the first
        // step gives 1*31+97 = 128. Each null field adds 0, and int overflow simply wraps.
        int result = 1;
        // The field order here differs from declaration order; changing it changes the hash values
        // but not correctness, as long as equals still covers the same fields.
        result = ((result* 31)+((this.totalSwap == null)? 0 :this.totalSwap.hashCode()));
        result = ((result* 31)+((this.ec2InstanceId == null)? 0 :this.ec2InstanceId.hashCode()));
        result = ((result* 31)+((this.usedMemory == null)? 0 :this.usedMemory.hashCode()));
        result = ((result* 31)+((this.awsRegion == null)? 0 :this.awsRegion.hashCode()));
        result = ((result* 31)+((this.ec2InstanceType == null)? 0 :this.ec2InstanceType.hashCode()));
        result = ((result* 31)+((this.osFamily == null)? 0 :this.osFamily.hashCode()));
        result = ((result* 31)+((this.usedSwap == null)? 0 :this.usedSwap.hashCode()));
        result = ((result* 31)+((this.osName == null)? 0 :this.osName.hashCode()));
        result = ((result* 31)+((this.isVm == null)? 0 :this.isVm.hashCode()));
        result = ((result* 31)+((this.osBuildNumber == null)? 0 :this.osBuildNumber.hashCode()));
        result = ((result* 31)+((this.totalMemory == null)? 0 :this.totalMemory.hashCode()));
        result = ((result* 31)+((this.osVersion == null)? 0 :this.osVersion.hashCode()));
        result = ((result* 31)+((this.kernelVersion == null)? 0 :this.kernelVersion.hashCode()));
        result = ((result* 31)+((this.ec2ImageId == null)? 0 :this.ec2ImageId.hashCode()));
        // A Map's hash is the sum of its entry hashes, so extras inserted in a different order
        // give the same result, even though toString shows them in insertion order.
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Same-reference shortcut that skips comparing the fields.
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here without reaching the
        // field checks.
        if ((other instanceof DcvSystem) == false) {
            return false;
        }
        DcvSystem rhs = ((DcvSystem) other);
        // Each field matches when both sides are the same reference, which covers both being null,
        // or when this side is non-null and equals the other; the && chain stops at the first
        // field that differs. The map comparison uses Map.equals, which ignores insertion order.
        return ((((((((((((((((this.totalSwap == rhs.totalSwap)||((this.totalSwap!= null)&&this.totalSwap.equals(rhs.totalSwap)))&&((this.ec2InstanceId == rhs.ec2InstanceId)||((this.ec2InstanceId!= null)&&this.ec2InstanceId.equals(rhs.ec2InstanceId))))&&((this.usedMemory == rhs.usedMemory)||((this.usedMemory!= null)&&this.usedMemory.equals(rhs.usedMemory))))&&((this.awsRegion == rhs.awsRegion)||((this.awsRegion!= null)&&this.awsRegion.equals(rhs.awsRegion))))&&((this.ec2InstanceType == rhs.ec2InstanceType)||((this.ec2InstanceType!= null)&&this.ec2InstanceType.equals(rhs.ec2InstanceType))))&&((this.osFamily == rhs.osFamily)||((this.osFamily!= null)&&this.osFamily.equals(rhs.osFamily))))&&((this.usedSwap == rhs.usedSwap)||((this.usedSwap!= null)&&this.usedSwap.equals(rhs.usedSwap))))&&((this.osName == rhs.osName)||((this.osName!= null)&&this.osName.equals(rhs.osName))))&&((this.isVm == rhs.isVm)||((this.isVm!= null)&&this.isVm.equals(rhs.isVm))))&&((this.osBuildNumber == rhs.osBuildNumber)||((this.osBuildNumber!= null)&&this.osBuildNumber.equals(rhs.osBuildNumber))))&&((this.totalMemory == rhs.totalMemory)||((this.totalMemory!= null)&&this.totalMemory.equals(rhs.totalMemory))))&&((this.osVersion == rhs.osVersion)||((this.osVersion!= null)&&this.osVersion.equals(rhs.osVersion))))&&((this.kernelVersion == rhs.kernelVersion)||((this.kernelVersion!= null)&&this.kernelVersion.equals(rhs.kernelVersion))))&&((this.ec2ImageId == rhs.ec2ImageId)||((this.ec2ImageId!= null)&&this.ec2ImageId.equals(rhs.ec2ImageId))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

}
