package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The entity representing cpu load average information
 */
@Schema(description = "The entity representing cpu load average information")
public class CpuLoadAverage {
    private Float oneMinute = null;
    private Float fiveMinutes = null;
    private Float fifteenMinutes = null;

	/**
     * The average load in the last minute of the cpu
     * @return oneMinute
     **/
    @Schema(description = "The average load in the last minute of the cpu")
    @JsonProperty("OneMinute")
	public Float getOneMinute() {
		return oneMinute;
	}

	public void setOneMinute(Float oneMinute) {
		this.oneMinute = oneMinute;
	}

	/**
     * The average load in the last 5 minutes of the cpu
     * @return fiveMinutes
     **/
    @Schema(description = "The average load in the last 5 minutes of the cpu")
    @JsonProperty("FiveMinutes")
	public Float getFiveMinutes() {
		return fiveMinutes;
	}

	public void setFiveMinutes(Float fiveMinutes) {
		this.fiveMinutes = fiveMinutes;
	}

	/**
     * The average load in the last 15 minutes of the cpu
     * @return fifteenMinutes
     **/
    @Schema(description = "The average load in the last 15 minutes of the cpu")
    @JsonProperty("FifteenMinutes")
	public Float getFifteenMinutes() {
		return fifteenMinutes;
	}

	public void setFifteenMinutes(Float fifteenMinutes) {
		this.fifteenMinutes = fifteenMinutes;
	}

	@Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CpuLoadAverage cpuLoadAverage = (CpuLoadAverage) o;
        return Objects.equals(oneMinute, cpuLoadAverage.oneMinute) &&
            Objects.equals(fiveMinutes, cpuLoadAverage.fiveMinutes) &&
            Objects.equals(fifteenMinutes, cpuLoadAverage.fifteenMinutes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.oneMinute, this.fiveMinutes, this.fifteenMinutes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class CpuLoadAverage {\n");
        
        sb.append("    oneMinute: ").append(toIndentedString(oneMinute)).append("\n");
        sb.append("    fiveMinutes: ").append(toIndentedString(fiveMinutes)).append("\n");
        sb.append("    fifteenMinutes: ").append(toIndentedString(fifteenMinutes)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
