/*
 * Registers a new API client under the given name through the portal-named OAuth2ClientManager. It
 * then prints the generated client id and clear-text password. A blank name is rejected and -1
 * returned before the manager is looked up or any client is created.
 */
package main.commands;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.OAuth2ClientManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "register-api-client", description = "Register an api client.")
@Slf4j
public class RegisterApiClientCliCommand extends BaseCliCommand {

  /**
   * picocli guarantees that this option is present, but its value can still be empty or
   * whitespace, which checkClientName rejects.
   */
  @CommandLine.Option(names = {"-cn", "--client-name"}, required = true, description = "The client name. e.g. MyWebPortal")
  private String mClientName;

  @Override
  public Integer callCommand() {
    // Returns -1 directly instead of throwing, because the error message has already been printed.
    if (!checkClientName(mClientName)) {
      return -1;
    }

    final Injector injector = getInjector();
    final OAuth2ClientManager clientManager = injector.getInstance(Key.get(OAuth2ClientManager.class, Names.named("PortalOAuth2ClientManager")));

    final OAuth2Client client = clientManager.generateAndRegisterNewClient(mClientName);

    printlnOut("client-id: " + client.getId());
    printlnOut("client-password: " + client.getClearPassword());

    return 0;
  }

  private boolean checkClientName(String clientName) {
    // isBlank treats null, empty and whitespace-only names alike, so "  " fails.
    if(StringUtils.isBlank(clientName)) {
      printlnErr("client-name cannot be blank.");
      return false;
    }

    return true;
  }

}
