/*
 * Registers the public key of an OAuth2 authorization server under a key id and JWT algorithm,
 * reading the key from a file path given on the command line. callCommand gets a KeysManager from
 * the injector and runs two checks: one on the key id, then one on the file, the algorithm name
 * and the key. The key is registered only if both pass. Any failed check prints an error and
 * returns -1. Success prints a message and returns 0.
 */
package main.commands;

import com.google.common.base.Joiner;
import com.google.inject.Injector;

import dcv.sm.model.JWTAlgorithm;
import dcv.sm.oauth2.KeysManager;

import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "register-auth-server-pub-key",
        description = "Register an oauth2 authorization server public key."
)
@Slf4j
public class RegisterAuthorizationServerPubKeyCliCommand extends BaseCliCommand {

    @Option(names = {"-k", "--kid"}, required = true, description = "The key id.")
    private String mKid;

    @Option(names = {"-a", "--algorithm"}, required = true, description = "The jwt algorithm, e.g. RS256.")
    private String mJwtAlgorithm;

    @Option(names = {"-pk", "--public-key"}, required = true, description = "Path to the public key")
    private Path mPubKeyPath;

    @Override
    public Integer callCommand() {
        final Injector injector = getInjector();
        final KeysManager authServerKeysManager = injector.getInstance(KeysManager.class);

        // The checks come first so that the valueOf call below cannot throw: checkPubKey has
        // already parsed the same algorithm string.
        if (!checkKid(mKid)) return -1;
        if (!checkPubKey(mPubKeyPath, mJwtAlgorithm, authServerKeysManager)) return -1;

        final JWTAlgorithm jwtAlgorithm = JWTAlgorithm.valueOf(mJwtAlgorithm);
        authServerKeysManager.registerAuthServerPublicKey(mKid, jwtAlgorithm, mPubKeyPath);

        printlnOut("Public key loaded.");

        return 0;
    }

    private boolean checkKid(String kid) {
        if (StringUtils.isBlank(kid)) {
            printlnErr("issuer cannot be blank.");
            return false;
        }

        // The blank check has already run, so this pattern only has to limit the characters. For
        // example "key-1" passes and "key_1" is rejected.
        if (!kid.matches("[a-zA-Z0-9-]*")) {
            printlnErr("issuer can only contain the following symbols: a-z, A-Z, 0-9, -");
            return false;
        }

        return true;
    }

    private boolean checkPubKey(Path pubKeyPath, String jwtAlgorithmStr, KeysManager keysManager) {
        // Existence is checked before the algorithm is parsed, so a missing file is reported even
        // when the algorithm name is also wrong.
        if (!pubKeyPath.toFile().exists()) {
            printlnErr(pubKeyPath + " does not exist.");
            return false;
        }

        JWTAlgorithm jwtAlgorithm;
        try {
            // The string is not upper-cased here, so it must match an enum constant exactly.
            // "rs256" is rejected where "RS256" passes.
            jwtAlgorithm = JWTAlgorithm.valueOf(jwtAlgorithmStr);
        } catch (Exception e) {
            printlnErr(jwtAlgorithmStr + " is invalid. Must be one of " + Joiner.on(",").join(JWTAlgorithm.values()));
            return false;
        }

        // Only reached with an existing file and a parsed algorithm; the manager decides whether
        // the key suits that algorithm.
        if (!keysManager.checkPublicKeyIsValid(pubKeyPath, jwtAlgorithm)) {
            printlnErr(pubKeyPath + " is invalid.");
            return false;
        }

        return true;
    }
}
