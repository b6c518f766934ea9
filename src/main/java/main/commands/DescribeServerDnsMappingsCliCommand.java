/*
 * Reads all server-to-DNS-name mappings from ServerDnsMappingManager and prints them as JSON under
 * a heading.
 */
package main.commands;

import com.google.inject.Injector;

import dcv.sm.business.ServerDnsMappingManager;
import dcv.sm.model.ServerDnsMapping;
import dcv.sm.utils.JsonUtils;

import java.util.Collection;

import picocli.CommandLine;

@CommandLine.Command(name = "describe-server-dns-mappings", description = "Describe the available server DNS names mappings.")
public class DescribeServerDnsMappingsCliCommand extends BaseCliCommand {

  @Override
  public Integer callCommand() {
    final Injector injector = getInjector();

    final ServerDnsMappingManager serverDnsMappingManager = injector.getInstance(ServerDnsMappingManager.class);
    final Collection<ServerDnsMapping> mappings = serverDnsMappingManager.getMappings();

    // Each mapping's timestamp is nulled before serialising so that its value is not printed.
    mappings.forEach(mapping -> mapping.setTimestamp(null));

    printlnOut("Available server - DNS names mappings:");
    printlnOut(JsonUtils.toJsonString(mappings));

    return 0;
  }

}
