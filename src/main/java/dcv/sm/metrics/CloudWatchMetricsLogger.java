/*
 * Sends broker metrics to CloudWatch with putMetricData under one namespace, tagging every datum
 * with the broker address, the EC2 instance id and the fleet name. postMetrics first posts the
 * node figures from BrokerNodeStats in one request. It then turns each BrokerAPI's request times
 * from BrokerApiStats into datums of at most 150 values, flushing a request whenever 5 datums are
 * pending or the per-API counter reaches 20, and giving up after 50 seconds.
 * postCertificateMetrics posts one days-until-expiry datum per certificate, adding keystore and
 * alias dimensions. Each method reuses a single metrics collection and clears it after every post.
 */
package dcv.sm.metrics;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import dcv.sm.BrokerConfiguration;
import dcv.sm.utils.BrokerNodeUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.cluster.ClusterNode;

import software.amazon.awssdk.regions.internal.util.EC2MetadataUtils;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.MetricDatum;
import software.amazon.awssdk.services.cloudwatch.model.PutMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.StandardUnit;

/**
 * This class responsible to submit the given metrics object to CloudWatch.
 */
@Slf4j
public class CloudWatchMetricsLogger
{
    /**
     * Time budget for postMetrics, measured from its start; once exceeded, pending datums are
     * flushed and the remaining APIs are skipped.
     */
    private static final Duration MAX_TIME_SPENT_ON_POSTING = Duration.ofSeconds(50);

    /**
     * Threshold for the per-API counter in postMetrics; the counter goes up once per API, not per
     * datum, and resets to zero on each flush.
     */
    private static final int MAX_METRICS_COUNT = 20;

    /**
     * Number of pending datums that triggers a flush, so a request-time request carries at most 5
     * datums.
     */
    private static final int MAX_METRICS_DATUM_COUNT = 5;

    /**
     * Request times per datum; longer lists are cut into consecutive slices of this size.
     */
    private static final int MAX_VALUES_PER_DATUM = 150;

    private static final String NAMESPACE = "DCV Session Manager Broker";

    private static final String BROKER_ADDRESS_DIMENSION = "Broker Address";

    private static final String EC2_INSTANCE_ID_DIMENSION = "EC2 Instance Id";

    private static final String FLEET_NAME_DIMENSION = "Fleet Name";

    private static final String NUMBER_OF_DCV_SERVERS = "Number Of DCV Servers";

    private static final String NUMBER_OF_READY_DCV_SERVERS = "Number Of Ready DCV Servers";

    private static final String NUMBER_OF_DCV_SESSIONS = "Number Of DCV Sessions";

    private static final String NUMBER_OF_CONSOLE_DCV_SESSIONS = "Number Of Console DCV Sessions";

    private static final String NUMBER_OF_VIRTUAL_DCV_SESSIONS = "Number Of Virtual DCV Sessions";

    private static final String HEAP_MEMORY_USED = "Heap Memory Used";

    private static final String OFF_HEAP_MEMORY_USED = "Off Heap Memory Used";

    private static final String CPU_LOAD = "Cpu Load";

    private static final String KEYSTORE_NAME = "Keystore Name";

    private static final String ALIAS = "Alias";

    private static final String DAYS_UNTIL_EXPIRY = "Days until expiry";

    /**
     * Performs every putMetricData call; exceptions from it are not caught in this class.
     */
    private final CloudWatchClient mCloudWatchClient;

    /**
     * Supplies the fleet-name dimension value, which is read again on every dimension build.
     */
    private final BrokerConfiguration mBrokerConfiguration;

    /**
     * Parameterised constructor.
     *
     * @param cloudWatchClient    CloudWatchClient to the given region . Not <code>null</code>.
     * @param brokerConfiguration The broker configuration. Not <code>null</code>.
     */
    @Inject
    public CloudWatchMetricsLogger(final CloudWatchClient cloudWatchClient,
                                   final BrokerConfiguration brokerConfiguration)
    {
        Preconditions.checkArgument(cloudWatchClient != null);
        Preconditions.checkArgument(brokerConfiguration != null);
        // The fleet name becomes a dimension value on every datum, so a blank one is rejected at
        // construction.
        Preconditions.checkArgument(StringUtils.isNotBlank(brokerConfiguration.getMetricsFleetNameDimension()));

        mCloudWatchClient = cloudWatchClient;
        mBrokerConfiguration = brokerConfiguration;
    }

    /**
     * @param brokerNodeAddress
     *          Not <code>null</code>.
     *
     * @return a list populated with information that uniquely indentifies a broker node {brokerAddress,
     * instancedId and fleetName}. Not <code>null</code>.
     */
    private List<Dimension> buildBrokerDimensions(final String brokerNodeAddress)
    {

        //Broker Address
        final Dimension brokerAddressDimension = Dimension.builder()
                                                          .name(BROKER_ADDRESS_DIMENSION)
                                                          .value(brokerNodeAddress)
                                                          .build();

        //Broker Ec2 instance Id
        String ec2InstanceId;
        // EC2MetadataUtils reads the instance id from the EC2 instance metadata service; any
        // failure, such as running outside EC2, falls back to the literal n/a so the dimension
        // still has a value.
        try
        {
            ec2InstanceId = EC2MetadataUtils.getInstanceId();
        }
        catch (Exception e)
        {
            ec2InstanceId = "n/a";
        }

        final Dimension ec2InstanceIdDimension = Dimension.builder()
                                                          .name(EC2_INSTANCE_ID_DIMENSION)
                                                          .value(ec2InstanceId)
                                                          .build();

        //Broker Fleet name
        final Dimension fleetNameDimension = Dimension.builder()
                                                      .name(FLEET_NAME_DIMENSION)
                                                      .value(mBrokerConfiguration.getMetricsFleetNameDimension())
                                                      .build();


        // The returned list is immutable; a caller that needs extra dimensions must copy it first,
        // as postCertificateMetrics does.
        return ImmutableList.of(brokerAddressDimension, ec2InstanceIdDimension, fleetNameDimension);
    }

    /**
     * Invoked to submit the given metrics object to CloudWatch.
     *
     * @param brokerNodeStats
     *          metrics that describe the broker node.
     * @param brokerApiStats
     *          Metrics that represent the broker APIs statistics.
     */
    public void postMetrics(final BrokerNodeStats brokerNodeStats, final BrokerApiStats brokerApiStats)
    {
        Stopwatch stopwatch = Stopwatch.createStarted();

        Collection<MetricDatum> metrics = new ArrayList<>();

        // Built once and shared by every datum in this call, so the instance metadata lookup
        // happens once per postMetrics.
        final List<Dimension> dimensions = buildBrokerDimensions(brokerNodeStats.getAddress());

        final MetricDatum numberOfDcvServers =
                buildMetric(NUMBER_OF_DCV_SERVERS,
                            (double)brokerNodeStats.getNumberOfDcvServers(),
                            StandardUnit.NONE,dimensions);
        final MetricDatum numberOfReadyDcvServers =
                buildMetric(NUMBER_OF_READY_DCV_SERVERS,
                            (double)brokerNodeStats.getNumberOfReadyDcvServers(),
                            StandardUnit.NONE, dimensions);
        final MetricDatum numberOfDcvSessions =
                buildMetric(NUMBER_OF_DCV_SESSIONS,
                            (double)brokerNodeStats.getNumberOfDcvSessions(),
                            StandardUnit.NONE, dimensions);
        final MetricDatum numberOfConsoleDcvSessions =
                buildMetric(NUMBER_OF_CONSOLE_DCV_SESSIONS,
                            (double)brokerNodeStats.getNumberOfConsoleDcvSessions(),
                            StandardUnit.NONE, dimensions);
        final MetricDatum numberOfVirtualDcvSessions =
                buildMetric(NUMBER_OF_VIRTUAL_DCV_SESSIONS,
                            (double)brokerNodeStats.getNumberOfVirtualDcvSessions(),
                            StandardUnit.NONE, dimensions);
        final MetricDatum heapMemoryUsed =
                buildMetric(HEAP_MEMORY_USED,
                            (double)brokerNodeStats.getHeapMemoryUsed(),
                            StandardUnit.BYTES, dimensions);
        final MetricDatum offHeapMemoryUsed =
                buildMetric(OFF_HEAP_MEMORY_USED,
                            (double)brokerNodeStats.getOffHeapMemoryUsed(),
                            StandardUnit.BYTES, dimensions);

        // Only a non-negative load is sent; a negative reading from Ignite, still negative after
        // scaling, drops the CPU datum while the other seven are still posted.
        if (brokerNodeStats.getCurrentCpuLoad() >= 0.0)
        {
            final MetricDatum cpuLoad =
                    buildMetric(CPU_LOAD, brokerNodeStats.getCurrentCpuLoad(), StandardUnit.PERCENT, dimensions);

            metrics.add(cpuLoad);
        }

        // With CPU load present the node request holds eight datums, with CPU first.
        metrics.addAll(Arrays.asList(numberOfDcvServers,
                                     numberOfReadyDcvServers,
                                     numberOfDcvSessions,
                                     numberOfConsoleDcvSessions,
                                     numberOfVirtualDcvSessions,
                                     heapMemoryUsed,
                                     offHeapMemoryUsed));

        // Node figures go out in their own request before any API data, and the clear leaves
        // metrics empty for the loop below.
        postMetricsAndClear(metrics);

        // metricsCount counts APIs handled since the last flush, while metrics.size() counts
        // pending datums; either can trigger a flush.
        int metricsCount = 0;
        for (BrokerAPI api : BrokerAPI.values())
        {
            metricsCount++;
            // For example, DESCRIBE_SESSIONS gives the name Describe Sessions Request Time.
            String metricName = api.getApiNameHumanReadable() + " Request Time";

            List<Double> requestTimes = brokerApiStats.getRequestsForApi(api);

            if (requestTimes.isEmpty())
            {
                // An API with no recorded requests still reports a single 0 ms value, so its
                // series gets a point for this period.
                MetricDatum metric =  buildMetric(metricName, 0D, StandardUnit.MILLISECONDS, dimensions);
                metrics.add(metric);

                //Post metrics to cloud watch if we reached either max batch size or max metrics size.
                metricsCount = postMetricsIfAtBatchSizeAndClearMetrics(metrics, metricsCount);

                continue;
            }

            // getRequestsForApi returns a new copy on each call, so the slicing below works on
            // this second snapshot rather than the one checked for emptiness.
            List<Double> apiValues = brokerApiStats.getRequestsForApi(api);
            int valuesToBePosted = apiValues.size();
            int i = 0;

            // Worked example: 320 times give slices [0,150), [150,300) and [300,320), so
            // valuesToBePosted goes 320, 170, 20, 0 and three datums are added.
            while (valuesToBePosted > 0)
            {
                final int fromIndex = i * MAX_VALUES_PER_DATUM;
                // Math.min trims the last slice to the list end, so subList never runs past the
                // size.
                final int toIndex = Math.min(fromIndex + MAX_VALUES_PER_DATUM, apiValues.size());

                final List<Double> values = apiValues.subList(fromIndex, toIndex);

                valuesToBePosted -= values.size();

                MetricDatum metric = buildMetric(metricName, values, StandardUnit.MILLISECONDS, dimensions);
                metrics.add(metric);

                //Post metrics to cloud watch if we reached either max batch size or max metrics size.
                metricsCount = postMetricsIfAtBatchSizeAndClearMetrics(metrics, metricsCount);

                // The time budget is checked only after datums with real values; on expiry
                // whatever is pending is posted, and the rest of this API and all later APIs are
                // dropped.
                if (isMaxTimePassed(stopwatch))
                {
                    postMetricsAndClear(metrics);

                    log.warn("Cannot post all metrics. {}s passed.", MAX_TIME_SPENT_ON_POSTING.getSeconds());

                    return;
                }

                i++;
            }
        }

        // Flushes whatever the loop left pending; if nothing is left, postMetricsAndClear only
        // logs.
        postMetricsAndClear(metrics);
    }

    /**
     * There is no time budget or batching here, so every certificate datum goes out in one
     * request.
     */
    public void postCertificateMetrics(ClusterNode brokerNode, CertificateStats certificateStats)
    {
        // With no items there is nothing to post, so the method returns before any dimensions are
        // built.
        if (certificateStats.getCertificateStatItems().isEmpty())
        {
            log.info("Certificate stats are empty. Skipping...");
            return;
        }

        log.info("Posting certificate metrics to CloudWatch.");

        Collection<MetricDatum> metrics = new ArrayList<>();

        // Add dimensions for node
        List<Dimension> nodeDimensions =
                buildBrokerDimensions(BrokerNodeUtils.getBrokerAddressFromClusterNode(brokerNode));

        for (CertificateStats.CertificateStatItem certStatItem : certificateStats.getCertificateStatItems())
        {
            // Copy node dimensions and add dimensions for certificate
            List<Dimension> certDimensions = new ArrayList<>(nodeDimensions);
            // The shared node list is immutable and reused for every item, so each certificate's
            // datum ends up with five dimensions in its own list.
            certDimensions.add(Dimension.builder()
                                        .name(KEYSTORE_NAME)
                                        .value(certStatItem.getKeystoreName())
                                        .build());

            certDimensions.add(Dimension.builder()
                                        .name(ALIAS)
                                        .value(certStatItem.getCertificateAlias())
                                        .build());

            // Days until expiry is sent as a COUNT value, one datum per keystore and alias pair.
            MetricDatum daysUntilExpiryMetric =
                    buildMetric(DAYS_UNTIL_EXPIRY,
                                certStatItem.getDaysUntilExpiry(),
                                StandardUnit.COUNT,
                                certDimensions);
            metrics.add(daysUntilExpiryMetric);
        }

        postMetricsAndClear(metrics);
    }

    private boolean isMaxTimePassed(final Stopwatch stopwatch)
    {
        // The comparison is strictly greater, so exactly 50000 ms elapsed still counts as within
        // budget.
        return stopwatch.elapsed().toMillis() > MAX_TIME_SPENT_ON_POSTING.toMillis();
    }

    /**
     * Post metrics to cloud watch if we reached either max batch size or max metrics size.
     *
     * @param metrics
     *          The metrics to post to cloud watch.
     * @param metricCount
     *          The current metrics count.
     *
     * @return The new metrics count.
     */
    private int postMetricsIfAtBatchSizeAndClearMetrics(final Collection<MetricDatum> metrics, final int metricCount)
    {
        // Example: with 4 datums pending, adding a fifth makes the size 5, so all five are posted
        // and 0 is returned; otherwise the count comes back unchanged.
        if (metrics.size() >= MAX_METRICS_DATUM_COUNT || metricCount >= MAX_METRICS_COUNT)
        {
            postMetricsAndClear(metrics);

            return 0;
        }

        return metricCount;
    }

    /**
     * Post the given metrics to CloudWatch and clear them.
     *
     * @param metrics
     *          Metrics. Not <code>null</code>.
     */
    private void postMetricsAndClear(final Collection<MetricDatum> metrics)
    {
        // Skipping here means a request with no metric data is never sent.
        if (metrics.isEmpty())
        {
            log.info("Metrics list is empty, skipping post.");

            return;
        }

        PutMetricDataRequest request = PutMetricDataRequest.builder()
                                                           .namespace(NAMESPACE)
                                                           .metricData(metrics)
                                                           .build();
        //Post cloud watch metrics.
        log.debug("About to post cw metrics request {}.", request);
        // If this throws, the exception leaves the method before the clear, so the datums stay in
        // the collection.
        mCloudWatchClient.putMetricData(request);

        log.info("Posted metrics to cw.");

        metrics.clear();
    }


    /**
     * @param metricName
     *          metric name
     * @param value
     *          Metric value
     * @param unit
     *          Value unit (milliseconds, count, ...)
     * @param dimensions
     *          Metric dimensions
     * @return MetricDatum instance.
     */
    private MetricDatum buildMetric(final String metricName,
                                    final Double value,
                                    final StandardUnit unit,
                                    final Collection<Dimension> dimensions)
    {
        // Wraps the value in a one-element list, so both overloads build datums the same way.
        return buildMetric(metricName, ImmutableList.of(value), unit, dimensions);
    }

    private MetricDatum buildMetric(final String metricName,
                                    final List<Double> values,
                                    final StandardUnit unit,
                                    final Collection<Dimension> dimensions)
    {
        // Each datum is stamped when it is built, not when it is posted, so the datums in one
        // request can carry slightly different timestamps.
        return MetricDatum.builder()
                          .metricName(metricName)
                          .values(values)
                          .unit(unit)
                          .timestamp(Instant.now())
                          .dimensions(dimensions)
                          .build();
    }
}
