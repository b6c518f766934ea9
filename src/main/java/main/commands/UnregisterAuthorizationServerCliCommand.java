/*
 * Removes a registered JWKS url for an authorization server, optionally tied to one JWT algorithm.
 * The algorithm and url are checked first. They are then combined by JWKSUtils.buildAlgUrl into
 * the stored form. That form must appear in the manager's list before deleteAuthServerJwkUrl runs.
 * Each check failure prints an error and returns -1, and success prints which url, and which alg
 * if any, was removed.
 */
package main.commands;

import com.google.common.base.Joiner;
import com.google.inject.Injector;

import dcv.sm.model.JWTAlgorithm;
import dcv.sm.oauth2.JWKSAlgUrl;
import dcv.sm.oauth2.JWKSUtils;
import dcv.sm.oauth2.OAuth2AuthServerJwksManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "unregister-auth-server",
        description = "Unregister an oauth2 authorization server providing json web keys."
)
@Slf4j
public class UnregisterAuthorizationServerCliCommand extends BaseCliCommand {

    @Option(names = {"-u", "--url"}, required = true, description = "The authorization server url")
    private String mAuthorizationServerUrl;

    @Option(names = {"-a", "--alg"}, required = false, description = "The alg associated with the url")
    private String mAlg;

    @Override
    public Integer callCommand() {
        final Injector injector = getInjector();
        final OAuth2AuthServerJwksManager jwksManager = injector.getInstance(OAuth2AuthServerJwksManager.class);

        // checkAlg runs before the valueOf below, so that call cannot throw for a bad name.
        if (!checkAlg(mAlg)) return -1;
        if (!checkAuthorizationServerUrl(mAuthorizationServerUrl)) return -1;

        JWTAlgorithm algorithm = null;
        // Without --alg the algorithm stays null, and buildAlgUrl gets null to build the form with
        // no algorithm.
        if (mAlg != null) {
            algorithm = JWTAlgorithm.valueOf(mAlg.toUpperCase());
        }

        final String algUrl = JWKSUtils.buildAlgUrl(algorithm, mAuthorizationServerUrl);
        // The built string is compared with the listed entries, so a url registered with an alg is
        // not found when --alg is left out, and the reverse.
        if (!checkAlgUrlExists(jwksManager, algUrl)) return -1;

        jwksManager.deleteAuthServerJwkUrl(algUrl);

        final StringBuilder msg = new StringBuilder("Jwk url " + mAuthorizationServerUrl + " unregistered");
        if (algorithm != null) {
            msg.append(" for alg ");
            // The alg is printed as typed, for example "rs256", not as the upper-cased constant
            // name.
            msg.append(mAlg);
        }
        msg.append(".");

        printlnOut(msg.toString());
        return 0;
    }

    private boolean checkAlgUrlExists(OAuth2AuthServerJwksManager jwksManager, String algUrl) {
        if (!jwksManager.listAuthServerJwkUrls().contains(algUrl)) {
            // The message is rebuilt by parsing the stored form back into url and optional alg,
            // rather than from the raw options.
            final JWKSAlgUrl jwksAlgUrl = JWKSUtils.toAlgUrlObj(algUrl);

            final StringBuilder msg = new StringBuilder("Jwk url " + jwksAlgUrl.getJwksUrl() + " not found");
            jwksAlgUrl.getAlg().ifPresent(a -> {
                msg.append(" for alg ");
                msg.append(a.name());
            });
            msg.append(".");

            printlnErr(msg.toString());
            return false;
        }

        return true;
    }

    /**
     * A missing alg is valid because the option is not required.
     */
    private boolean checkAlg(String alg) {
        if (alg == null) {
            return true;
        }

        try {
            // Upper-casing first means "rs256" and "RS256" both map to the same constant.
            JWTAlgorithm.valueOf(alg.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            final String algorithms = Joiner.on(", ").join(JWTAlgorithm.values());
            printlnErr("alg not supported. Supported algorithms are " + algorithms);
            return false;
        }
    }

    private boolean checkAuthorizationServerUrl(String authorizationServerUrl) {
        // Only blankness is checked; the url's form is left to the list lookup that follows.
        if (StringUtils.isBlank(authorizationServerUrl)) {
            printlnErr("authorizationServerUrl cannot be blank.");
            return false;
        }

        return true;
    }
}
