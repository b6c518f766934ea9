/*
 * Converts a DcvHost report into the API Host model, copying operating system, memory, swap,
 * cloud, CPU, GPU and logged-in user details. The public build method checks each section of the
 * source for null. A missing section leaves the matching Host field unset, and private helpers
 * convert the individual items. Text values pass through ConverterUtils.nullIfBlank and numbers
 * through its buildLongFrom, buildIntegerFrom and buildFloatFrom. The builder keeps no fields, so
 * one injected instance can serve any number of calls.
 */
package dcv.sm.model.builders;

import com.google.inject.Inject;

import dcv.sm.js2p.DcvCpu;
import dcv.sm.js2p.DcvGpu;
import dcv.sm.js2p.DcvHost;
import dcv.sm.js2p.DcvSystem;
import dcv.sm.utils.ConverterUtils;

import io.swagger.model.Aws;
import io.swagger.model.CpuInfo;
import io.swagger.model.CpuLoadAverage;
import io.swagger.model.Gpu;
import io.swagger.model.Host;
import io.swagger.model.LoggedInUser;
import io.swagger.model.Memory;
import io.swagger.model.Os;
import io.swagger.model.Swap;

import java.util.ArrayList;
import java.util.List;

public class HostBuilder {

    @Inject
    public HostBuilder() {
    }

    public Host build(DcvHost dcvHost) {
        // A null report maps to null rather than to an empty Host, so callers must handle a null
        // result.
        if (dcvHost == null) {
            return null;
        }

        Host host = new Host();
        // Once system data exists, Os, Memory and Swap are always set, even if every value inside
        // them converts to null.
        if (dcvHost.getSystem() != null) {
            Os os = new Os();
            os.setFamily(ConverterUtils.nullIfBlank(dcvHost.getSystem().getOsFamily()));
            os.setName(ConverterUtils.nullIfBlank(dcvHost.getSystem().getOsName()));
            os.setVersion(ConverterUtils.nullIfBlank(dcvHost.getSystem().getOsVersion()));
            os.setKernelVersion(ConverterUtils.nullIfBlank(dcvHost.getSystem().getKernelVersion()));
            os.setBuildNumber(ConverterUtils.nullIfBlank(dcvHost.getSystem().getOsBuildNumber()));
            host.setOs(os);

            Memory memory = new Memory();
            memory.setTotalBytes(ConverterUtils.buildLongFrom(dcvHost.getSystem().getTotalMemory()));
            memory.setUsedBytes(ConverterUtils.buildLongFrom(dcvHost.getSystem().getUsedMemory()));
            host.setMemory(memory);

            Swap swap = new Swap();
            swap.setTotalBytes(ConverterUtils.buildLongFrom(dcvHost.getSystem().getTotalSwap()));
            swap.setUsedBytes(ConverterUtils.buildLongFrom(dcvHost.getSystem().getUsedSwap()));
            host.setSwap(swap);

            // The cloud section is added only when at least one of the four cloud values is
            // present; otherwise the Host gets no Aws object at all.
            if (isAws(dcvHost.getSystem())) {
                Aws aws = new Aws();
                aws.setEc2InstanceId(ConverterUtils.nullIfBlank(dcvHost.getSystem().getEc2InstanceId()));
                aws.setEc2InstanceType(ConverterUtils.nullIfBlank(dcvHost.getSystem().getEc2InstanceType()));
                aws.setRegion(ConverterUtils.nullIfBlank(dcvHost.getSystem().getAwsRegion()));
                aws.setEc2ImageId(ConverterUtils.nullIfBlank(dcvHost.getSystem().getEc2ImageId()));
                host.setAws(aws);
            }
        }

        if (dcvHost.getCpu() != null) {
            host.setCpuInfo(buildCpuInfoFrom(dcvHost.getCpu()));
            host.setCpuLoadAverage(buildCpuLoadAverageFrom(dcvHost.getCpu()));
        }

        // A null list leaves gpus unset while an empty list gives an empty one, so "absent" and
        // "none" stay distinct. Source order is kept.
        if (dcvHost.getGpus() != null) {
            List<Gpu> gpus = new ArrayList<>();
            dcvHost.getGpus().forEach(gpu ->
                    gpus.add(buildGpuFrom(gpu)));
            host.setGpus(gpus);
        }

        if (dcvHost.getLoggedInUsers() != null) {
            // Sized up front because each name produces exactly one user entry.
            List<LoggedInUser> users = new ArrayList<>(dcvHost.getLoggedInUsers().size());
            dcvHost.getLoggedInUsers().forEach(loggedInUser ->
                    users.add(buildLoggedInUserFrom(loggedInUser)));
            host.setLoggedInUsers(users);
        }
        return host;
    }

    /**
     * Wraps a bare user name, copied as given without the blank conversion applied to other text
     * fields.
     */
    private LoggedInUser buildLoggedInUserFrom(String loggedUser) {
        LoggedInUser loggedInUser = new LoggedInUser();
        loggedInUser.setUsername(loggedUser);
        return loggedInUser;
    }

    private Gpu buildGpuFrom(DcvGpu dcvGpu) {
        Gpu gpu = new Gpu();
        gpu.setVendor(ConverterUtils.nullIfBlank(dcvGpu.getVendor()));
        gpu.setModelName(ConverterUtils.nullIfBlank(dcvGpu.getModelName()));
        return gpu;
    }

    /**
     * Tests the raw values against null only, not for blankness, so an empty string still counts
     * as present and makes build add an Aws section.
     */
    private boolean isAws(final DcvSystem system) {
        return system.getAwsRegion() != null ||
                system.getEc2InstanceId() != null ||
                system.getEc2InstanceType() != null ||
                system.getEc2ImageId() != null;
    }

    private CpuInfo buildCpuInfoFrom(DcvCpu dcvCpu) {
        CpuInfo cpuInfo = new CpuInfo();
        cpuInfo.setVendor(ConverterUtils.nullIfBlank(dcvCpu.getVendor()));
        cpuInfo.setModelName(ConverterUtils.nullIfBlank(dcvCpu.getModelName()));
        cpuInfo.setNumberOfCpus(ConverterUtils.buildIntegerFrom(dcvCpu.getNumberOfCpus()));
        cpuInfo.setArchitecture(ConverterUtils.nullIfBlank(dcvCpu.getArchitecture()));
        cpuInfo.setPhysicalCoresPerCpu(ConverterUtils.buildIntegerFrom(dcvCpu.getPhysicalCoreCount()));
        return cpuInfo;
    }

    /**
     * The CPU info and the load average come from the same DcvCpu, so either both are set or
     * neither is.
     */
    private CpuLoadAverage buildCpuLoadAverageFrom(DcvCpu dcvCpu) {
        CpuLoadAverage cpuLoadAverage = new CpuLoadAverage();
        cpuLoadAverage.setOneMinute(ConverterUtils.buildFloatFrom(dcvCpu.getLoadOne()));
        cpuLoadAverage.setFiveMinutes(ConverterUtils.buildFloatFrom(dcvCpu.getLoadFive()));
        cpuLoadAverage.setFifteenMinutes(ConverterUtils.buildFloatFrom(dcvCpu.getLoadFifteen()));
        return cpuLoadAverage;
    }
}
