/*
 * Rotates the connect session key pairs through a KeysManager resolved from the injector, prints a
 * confirmation and returns 0.
 */
package main.commands;

import com.google.inject.Injector;

import dcv.sm.oauth2.KeysManager;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine.Command;

@Command(name = "renew-connect-session-keys",
        description = "Rotate the keys used to sign the connect session token.")
@Slf4j
public class RenewConnectSessionKeysCliCommand extends BaseCliCommand {

    @Override
    public Integer callCommand() {
        final Injector injector = getInjector();

        final KeysManager keysManager = injector.getInstance(KeysManager.class);
        // No try block surrounds this, so a failed rotation ends the method with an exception
        // rather than a nonzero return.
        keysManager.rotateConnectSessionKeyPairs();

        printlnOut("ConnectSession keys renewed");
        return 0;
    }
}
