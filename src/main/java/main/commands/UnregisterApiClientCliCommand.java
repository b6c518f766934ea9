/*
 * Unregisters an API client by id, using the client manager bound under
 * "PortalOAuth2ClientManager". A blank id prints an error and returns -1. Otherwise the result of
 * deactivation is printed and 0 is returned.
 */
package main.commands;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import dcv.sm.oauth2.OAuth2ClientManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "unregister-api-client",
        description = "Unregister an api client."
)
@Slf4j
public class UnregisterApiClientCliCommand extends BaseCliCommand {

    @Option(names = "--client-id", required = true, description = "The client id to unregister")
    private String mClientId;

    @Override
    public Integer callCommand() {
        if (!checkClientId(mClientId)) return -1;

        final Injector injector = getInjector();
        // This named binding is the only difference from the agent-client command; both deactivate
        // through the same OAuth2ClientManager type.
        final OAuth2ClientManager clientManager = injector.getInstance(Key.get(OAuth2ClientManager.class,
                Names.named("PortalOAuth2ClientManager")));

        final boolean deactivated = clientManager.deactivateClient(mClientId);
        // A false result from deactivateClient is printed but still returns 0.
        if (deactivated)
            printlnOut("Client " + mClientId + " unregistered.");
        else
            printlnOut("Client " + mClientId + " was not unregistered.");
        return 0;
    }

    private boolean checkClientId(String clientId) {
        if (StringUtils.isBlank(clientId)) {
            printlnErr("client-id cannot be blank.");
            return false;
        }

        return true;
    }
}
