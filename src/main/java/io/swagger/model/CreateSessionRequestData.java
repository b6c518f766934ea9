package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The entity that represents the data that the user pass for creating a session in DCV session manager, an array of those entry forms the createSessionsRequest
 */
@Schema(description = "The entity that represents the data that the user pass for creating a session in DCV session manager, an array of those entry forms the createSessionsRequest")
public  class CreateSessionRequestData  {
    private String name = null;
    private String owner = null;
    private String type = null;
    private Boolean dcvGlEnabled = null;
    private Long maxConcurrentClients = null;
    private String initFilePath = null;
    private String initFile = null;
    private String autorunFile = null;
    private List<String> autorunFileArguments = new ArrayList<>();
    private String permissionsFile = null;
    private String requirements = null;
    private Boolean enqueueRequest = null;
    private Boolean disableRetryOnFailure = null;
    private String storageRoot = null;

	/**
     * The descriptive name of the session
     * @return name
     **/
    @Schema(example = "test1", description = "The descriptive name of the session")
    @JsonProperty("Name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
     * The owner of the session
     * @return owner
     **/
    @Schema(example = "barbara", description = "The owner of the session")
    @JsonProperty("Owner")
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
     * The session type (Virtual or Console)
     * @return type
     **/
    @Schema(description = "The session type (Virtual or Console)")
    @JsonProperty("Type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
     * The property that specifies if dcv-gl is enabled
     * @return dcvGlEnabled
     **/
    @Schema(description = "The property that specifies if dcv-gl is enabled")
    @JsonProperty("DcvGlEnabled")
	public Boolean isDcvGlEnabled() {
		return dcvGlEnabled;
	}

	public void setDcvGlEnabled(Boolean dcvGlEnabled) {
		this.dcvGlEnabled = dcvGlEnabled;
	}

	/**
     * The number of max concurrent clients that can log to a session
     * @return maxConcurrentClients
     **/
    @Schema(description = "The number of max concurrent clients that can log to a session")
    @JsonProperty("MaxConcurrentClients")
	public Long getMaxConcurrentClients() {
		return maxConcurrentClients;
	}

	public void setMaxConcurrentClients(Long maxConcurrentClients) {
		this.maxConcurrentClients = maxConcurrentClients;
	}

	/**
     * The init file path on the DCV host. This field is deprecated and replaced by InitFile
     * @return initFilePath
     **/
    @Schema(description = "The init file path on the DCV host. This field is deprecated and replaced by InitFile")
    @JsonProperty("InitFilePath")
	public String getInitFilePath() {
		return initFilePath;
	}

	public void setInitFilePath(String initFilePath) {
		this.initFilePath = initFilePath;
	}

	/**
     * File on the DCV host to be used to initialize the session instead of the default. If it is not a simple filename, it must be a relative path to the init directory configured on the DCV host.
     * @return initFile
     **/
    @Schema(description = "File on the DCV host to be used to initialize the session instead of the default. If it is not a simple filename, it must be a relative path to the init directory configured on the DCV host.")
    @JsonProperty("InitFile")
	public String getInitFile() {
		return initFile;
	}

	public void setInitFile(String initFile) {
		this.initFile = initFile;
	}

	/**
     * File on the DCV host to be automatically executed within the session. If it is not a simple filename, it must be a relative path to the autorun directory configured on the DCV host.
     * @return autorunFile
     **/
    @Schema(description = "File on the DCV host to be automatically executed within the session. If it is not a simple filename, it must be a relative path to the autorun directory configured on the DCV host.")
    @JsonProperty("AutorunFile")
	public String getAutorunFile() {
		return autorunFile;
	}

	public void setAutorunFile(String autorunFile) {
		this.autorunFile = autorunFile;
	}

	/**
     * Command-line arguments to be passed to the file defined in AutorunFile when it is executed.
     * @return autorunFileArguments
     **/
    @Schema(description = "Command-line arguments to be passed to the file defined in AutorunFile when it is executed.")
    @JsonProperty("AutorunFileArguments")
	public List<String> getAutorunFileArguments() {
		return autorunFileArguments;
	}

	public void setAutorunFileArguments(List<String> autorunFileArguments) {
		this.autorunFileArguments = autorunFileArguments;
	}

	/**
     * The permissions file
     * @return permissionsFile
     **/
    @Schema(description = "The permissions file")
    @JsonProperty("PermissionsFile")
	public String getPermissionsFile() {
		return permissionsFile;
	}

	public void setPermissionsFile(String permissionsFile) {
		this.permissionsFile = permissionsFile;
	}

	/**
     * The required tags for the session. Example: ram_gb = '4' and software='my software'. The escape char is &#39;, example irish_name&#x3D;&#39;o&#39;&#39;neil&#39;
     * @return requirements
     **/
    @Schema(description = "The required tags for the session. Example: ram_gb = '4' and software='my software'. The escape char is ', example irish_name='o''neil' ")
    @JsonProperty("Requirements")
	public String getRequirements() {
		return requirements;
	}

	public void setRequirements(String requirements) {
		this.requirements = requirements;
	}

	/**
     * The request is enqueued if no DCV server are available for placement. If this field is not set, the default is false.
     * @return  enqueueRequest
     **/
    @Schema(description = "The request is enqueued if no DCV server are available for placement. If this field is not set, the default is false.")
    @JsonProperty("EnqueueRequest")
	public Boolean isEnqueueRequest() {
		return enqueueRequest;
	}

	public void setEnqueueRequest(Boolean enqueueRequest) {
		this.enqueueRequest = enqueueRequest;
	}

	/**
     * Disable automatic retry of the request if session creation fails. If this field is not set, the default is false.
     * @return  disableRetryOnFailure
     **/
    @Schema(description = "Disable automatic retry of the request if session creation fails. If this field is not set, the default is false.")
    @JsonProperty("DisableRetryOnFailure")
	public Boolean isDisableRetryOnFailure() {
		return disableRetryOnFailure;
	}

	public void setDisableRetryOnFailure(Boolean disableRetryOnFailure) {
		this.disableRetryOnFailure = disableRetryOnFailure;
	}

	/**
     * Specifies the path to the folder used for session storage.
     * @return storageRoot
     **/
    @Schema(description = "Specifies the path to the folder used for session storage.")
    @JsonProperty("StorageRoot")
	public String getStorageRoot() {
		return storageRoot;
	}

	public void setStorageRoot(String storageRoot) {
		this.storageRoot = storageRoot;
	}

	@Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CreateSessionRequestData createSessionRequestData = (CreateSessionRequestData) o;
        return Objects.equals(name, createSessionRequestData.name) &&
            Objects.equals(owner, createSessionRequestData.owner) &&
            Objects.equals(type, createSessionRequestData.type) &&
            Objects.equals(dcvGlEnabled, createSessionRequestData.dcvGlEnabled) &&
            Objects.equals(maxConcurrentClients, createSessionRequestData.maxConcurrentClients) &&
            Objects.equals(initFilePath, createSessionRequestData.initFilePath) &&
            Objects.equals(initFile, createSessionRequestData.initFile) &&
            Objects.equals(autorunFile, createSessionRequestData.autorunFile) &&
            Objects.equals(autorunFileArguments, createSessionRequestData.autorunFileArguments) &&
            Objects.equals(permissionsFile, createSessionRequestData.permissionsFile) &&
            Objects.equals(requirements, createSessionRequestData.requirements) &&
            Objects.equals(enqueueRequest, createSessionRequestData.enqueueRequest) &&
            Objects.equals(disableRetryOnFailure, createSessionRequestData.disableRetryOnFailure) &&
            Objects.equals(storageRoot, createSessionRequestData.storageRoot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.owner, this.type, this.dcvGlEnabled, this.maxConcurrentClients, this.initFilePath, this.initFile,
							this.autorunFile, this.autorunFileArguments, this.permissionsFile, this.requirements, this.enqueueRequest,
							this.disableRetryOnFailure, this.storageRoot);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class CreateSessionRequestData {\n");
        
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
        sb.append("    owner: ").append(toIndentedString(owner)).append("\n");
        sb.append("    type: ").append(toIndentedString(type)).append("\n");
        sb.append("    dcvGlEnabled: ").append(toIndentedString(dcvGlEnabled)).append("\n");
        sb.append("    maxConcurrentClients: ").append(toIndentedString(maxConcurrentClients)).append("\n");
        sb.append("    initFilePath: ").append(toIndentedString(initFilePath)).append("\n");
        sb.append("    initFile: ").append(toIndentedString(initFile)).append("\n");
        sb.append("    autorunFile: ").append(toIndentedString(autorunFile)).append("\n");
        sb.append("    autorunFileArguments: ").append(toIndentedString(autorunFileArguments)).append("\n");
        sb.append("    permissionsFile: ").append(toIndentedString(permissionsFile)).append("\n");
        sb.append("    requirements: ").append(toIndentedString(requirements)).append("\n");
        sb.append("    enqueueRequest: ").append(toIndentedString(enqueueRequest)).append("\n");
        sb.append("    disableRetryOnFailure: ").append(toIndentedString(disableRetryOnFailure)).append("\n");
        sb.append("    storageRoot: ").append(toIndentedString(storageRoot)).append("\n");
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
