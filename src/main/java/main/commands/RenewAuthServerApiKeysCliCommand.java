/*
 * Renews the broker auth server private key through a KeysManager resolved from the injector, then
 * prints a confirmation and returns 0.
 */
package main.commands;

import com.google.inject.Injector;

import dcv.sm.oauth2.KeysManager;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine.Command;

@Command(name = "renew-auth-server-api-keys",
        description = "Renew the keys used to sign token at oauth2/token.")
@Slf4j
public class RenewAuthServerApiKeysCliCommand extends BaseCliCommand {

    @Override
    public Integer callCommand() {
        final Injector injector = getInjector();

        final KeysManager keysManager = injector.getInstance(KeysManager.class);
        // Nothing is caught here, so a failed renewal leaves by exception.
        keysManager.renewBrokerAuthServerPrivateKey();

        printlnOut("Keys renewed.");
        return 0;
    }
}
