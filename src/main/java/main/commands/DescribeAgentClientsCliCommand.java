/*
 * Prints every client held by the agent-named OAuth2ClientManager as JSON under a heading. Before
 * printing, it nulls each client's clear password, hashed password and server id so their values
 * are not printed.
 */
package main.commands;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;

@CommandLine.Command(name = "describe-agent-clients", description = "Describe session manager agent clients.")
@Slf4j
public class DescribeAgentClientsCliCommand extends BaseCliCommand {

  @Override
  public Integer callCommand() {
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    final Injector injector = getInjector();
    // The "AgentOAuth2ClientManager" name picks a different binding from the
    // "PortalOAuth2ClientManager" used by RegisterApiClientCliCommand.
    final OAuth2ClientManager clientManager = injector.getInstance(Key.get(OAuth2ClientManager.class, Names.named("AgentOAuth2ClientManager")));
    final Collection<OAuth2Client> clients = clientManager.getClients();
    // The fields are cleared before serialisation, so the secrets and server id never reach the
    // printed JSON.
    clients.forEach(client -> {
      client.setClearPassword(null);
      client.setHashedPassword(null);
      client.setDcvServerId(null);
    });

    printlnOut("Session manager agent clients");
    printlnOut(JsonUtils.toJsonString(clients));

    return 0;
  }

}
