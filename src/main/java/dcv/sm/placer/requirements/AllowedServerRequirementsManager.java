/*
 * Checks requirement property names against a fixed whitelist of server attributes: identity,
 * operating system, memory, swap, CPU load, EC2 metadata and CPU info. The set is built once when
 * the class loads and cannot change, so isAllowed is a plain lookup with no setup or call order.
 */
package dcv.sm.placer.requirements;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AllowedServerRequirementsManager {
	/**
	 * Matching is exact and case-sensitive, so "server:hostname" is rejected. Any new requirement
	 * property must be added here to pass.
	 */
	static final Set<String> ALLOWED_PROPERTIES = ImmutableSet.<String> builder()
			.add("server:Id", "server:Hostname", "server:Version", "server:SessionManagerAgentVersion")
			.add("server:Host.Os.BuildNumber", "server:Host.Os.Family", "server:Host.Os.KernelVersion",
					"server:Host.Os.Name", "server:Host.Os.Version")
			.add("server:Host.Memory.TotalBytes", "server:Host.Memory.UsedBytes")
			.add("server:Host.Swap.TotalBytes", "server:Host.Swap.UsedBytes")
			.add("server:Host.CpuLoadAverage.OneMinute", "server:Host.CpuLoadAverage.FiveMinutes",
					"server:Host.CpuLoadAverage.FifteenMinutes")
			.add("server:Host.Aws.Ec2InstanceId", "server:Host.Aws.Ec2InstanceType", "server:Host.Aws.Region",
					"server:Host.Aws.Ec2ImageId")
			.add("server:Host.CpuInfo.Architecture", "server:Host.CpuInfo.ModelName", "server:Host.CpuInfo.NumberOfCpus",
					"server:Host.CpuInfo.PhysicalCoresPerCpu", "server:Host.CpuInfo.Vendor")
			.build();

	/**
	 * Returns whether the property is allowed or not.
	 *
	 * @param property
	 * @return whether the property is allowed or not
	 */
	public boolean isAllowed(final String property) {
		// Null, empty or whitespace-only input throws IllegalArgumentException instead of
		// returning false.
		Preconditions.checkArgument(StringUtils.isNotBlank(property), "property is blank.");
		return ALLOWED_PROPERTIES.contains(property);
	}
}
