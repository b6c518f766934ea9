/*
 * Builds the Ignite discovery address list from an AWS Application Load Balancer target group.
 * Each lookup asks the load balancer for the group's targets. Targets registered by IP are used
 * directly, while instance ids are resolved through EC2 to their private IPs. Both clients are
 * created once for a single region and reused on every lookup.
 */
package org.apache.ignite.spi.discovery.tcp.ipfinder.elb;

import com.google.common.base.Preconditions;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.ignite.spi.IgniteSpiException;
import org.apache.ignite.spi.discovery.tcp.ipfinder.TcpDiscoveryIpFinderAdapter;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthRequest;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.DescribeTargetHealthResponse;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetDescription;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetHealthDescription;

/**
 * <p>
 * A context aware IP finder for TCP based auto discovering such that you don't need to worry about
 * each instance of its ip.
 * All you provide is like the parameters
 */
@Slf4j
public class AlbIpFinder extends TcpDiscoveryIpFinderAdapter {
  /**
   * Client for target-health lookups against the target group named by mTargetGrpARN.
   */
  private ElasticLoadBalancingV2Client mElbClient;
  /**
   * ARN of the target group whose targets become the discovery addresses on every call.
   */
  private String mTargetGrpARN;
  /**
   * Used only to resolve instance-id targets to private IP addresses.
   */
  private Ec2Client mEc2Client;

  /**
   * A blank region or ARN fails the checkArgument calls with IllegalArgumentException before
   * either client is built.
   */
  public AlbIpFinder(String region, String targetGrpARN) {
    Preconditions.checkArgument(StringUtils.isNotBlank(region), "region is blank.");
    Preconditions.checkArgument(StringUtils.isNotBlank(targetGrpARN), "targetGrpARN is blank.");
    mElbClient = ElasticLoadBalancingV2Client.builder().region(Region.of(region)).build();
    mEc2Client = Ec2Client.builder().region(Region.of(region)).build();
    mTargetGrpARN = targetGrpARN;
    // Marks the finder as shared, so Ignite treats the addresses it returns as visible to the
    // finders on all nodes.
    setShared(true);
  }

  @Override
  public Collection<InetSocketAddress> getRegisteredAddresses() throws IgniteSpiException {
    log.info("Collection Alb ips.");

    DescribeTargetHealthRequest req = DescribeTargetHealthRequest.builder()
        .targetGroupArn(mTargetGrpARN)
        .build();
    DescribeTargetHealthResponse res = mElbClient.describeTargetHealth(req);
    // With no descriptions, this returns an empty collection without calling EC2.
    if (!res.hasTargetHealthDescriptions()) {
      log.error("No target heath descriptions found for {}.", mTargetGrpARN);
      return Collections.emptyList();
    }

    List<String> instanceIps = new ArrayList<>();
    List<String> instanceIds = new ArrayList<>();

    for (TargetHealthDescription targetHealthDescription : res.targetHealthDescriptions()) {
      TargetDescription targetDescription = targetHealthDescription.target();
      String targetDescriptionId = targetDescription.id();
      // The instance test comes first and checks only the "i-" prefix.
      if (isInstance(targetDescriptionId)) {
        log.info("Found instance {} from alb.", targetDescriptionId);
        instanceIds.add(targetDescriptionId);
      }
      else if (isIp(targetDescriptionId)) {
        log.info("Found instance ip {} from alb.", targetDescriptionId);
        instanceIps.add(targetDescriptionId);
      }
      else {
        log.warn("targetDescriptionId {} is neither an ip nor an instance id.", targetDescriptionId);
      }
    }

    // All instance ids are resolved in one EC2 call. Their private IPs are appended after the
    // direct IP targets, and duplicates are kept.
    List<Instance> instances = describeInstances(instanceIds);
    instances.forEach(instance -> instanceIps.add(instance.privateIpAddress()));

    // Every address gets port 0, so no port is carried.
    return instanceIps.stream()
        .map(ip -> new InetSocketAddress(ip, 0))
        .collect(Collectors.toList());
  }

  /**
   * Does nothing, because the address set is read from the target group on each call.
   */
  @Override
  public void registerAddresses(Collection<InetSocketAddress> collection) throws IgniteSpiException {

  }

  /**
   * Does nothing, for the same reason as registration.
   */
  @Override
  public void unregisterAddresses(Collection<InetSocketAddress> collection) throws IgniteSpiException {

  }

  private boolean isInstance(String targetDescriptionId) {
    return targetDescriptionId.startsWith("i-");
  }

  /**
   * Accepts an id that matches any of the four textual IPv4 or IPv6 forms.
   */
  private boolean isIp(String targetDescriptionId) {
    return InetAddressUtils.isIPv4Address(targetDescriptionId) ||
        InetAddressUtils.isIPv6Address(targetDescriptionId) ||
        InetAddressUtils.isIPv4MappedIPv64Address(targetDescriptionId) ||
        InetAddressUtils.isIPv6StdAddress(targetDescriptionId);
  }

  private List<Instance> describeInstances(List<String> instanceIds) {
    // An empty id list would make EC2 describe every instance in the region
    if (instanceIds.isEmpty()) {
      return Collections.emptyList();
    }
    DescribeInstancesRequest descInstReq = DescribeInstancesRequest.builder()
        .instanceIds(instanceIds)
        .build();
    DescribeInstancesResponse descInstRes = mEc2Client.describeInstances(descInstReq);
    // Without reservations, the result is an empty list.
    if (!descInstRes.hasReservations()) {
      return Collections.emptyList();
    }

    // Flattens the instances of all reservations into one list, skipping reservations that have
    // none.
    return descInstRes.reservations().stream()
        .filter(Reservation::hasInstances)
        .map(Reservation::instances)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }
}
