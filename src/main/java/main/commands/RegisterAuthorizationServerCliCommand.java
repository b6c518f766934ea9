/*
 * Registers an OAuth2 authorization server's JWKS URL with KeysManager, optionally with a default
 * algorithm. The algorithm is validated first and the URL second. Each failure prints a message
 * and returns -1 before anything is registered. After that, JWKSUtils.buildAlgUrl combines the
 * algorithm, or null, with the URL into the single string passed to registerAuthServerJwkUrl.
 */
package main.commands;

import com.google.common.base.Joiner;
import com.google.inject.Injector;

import dcv.sm.model.JWTAlgorithm;
import dcv.sm.oauth2.JWKSUtils;
import dcv.sm.oauth2.KeysManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "register-auth-server", description = "Register an oauth2 authorization server providing json web keys.")
@Slf4j
public class RegisterAuthorizationServerCliCommand extends BaseCliCommand {

  @CommandLine.Option(names = {"-u", "--url"}, required = true, description = "The authorization server url.")
  private String mAuthorizationServerUrl;

  /**
   * Null when --alg is omitted. Otherwise it is matched against the JWTAlgorithm constant names,
   * ignoring case.
   */
  @CommandLine.Option(names = {"-a", "--alg"}, required = false, description = "The default alg to use. This alg is used in case the keys found do not come with an alg.")
  private String mAlg;

  @Override
  public Integer callCommand() {
    final Injector injector = getInjector();
    final KeysManager keysManager = injector.getInstance(KeysManager.class);

    if (!checkAlg(mAlg)) {
      return -1;
    }

    if (!checkAuthorizationServerUrl(mAuthorizationServerUrl)) {
      return -1;
    }

    // Null stands for no default algorithm and is passed to buildAlgUrl as it is.
    JWTAlgorithm algorithm = null;
    if (mAlg != null) {
      // checkAlg has already accepted this value, so valueOf does not throw here. The input is
      // upper-cased first, so "x" and "X" resolve to the same constant.
      algorithm = JWTAlgorithm.valueOf(mAlg.toUpperCase());
    }

    final String algUrl = JWKSUtils.buildAlgUrl(algorithm, mAuthorizationServerUrl);
    keysManager.registerAuthServerJwkUrl(algUrl);
    printlnOut("Jwk url registered.");

    return 0;
  }

  private boolean checkAlg(String alg) {
    if (alg == null) {
      return true;
    }

    try {
      // Validation works by trying the conversion: an unknown name makes valueOf throw
      // IllegalArgumentException.
      JWTAlgorithm.valueOf(alg.toUpperCase());
      return true;
    } catch (IllegalArgumentException e) {
      // Builds the list of accepted values from the enum itself, joined with ", ", so the message
      // always matches the current constants.
      final String algorithms = Joiner.on(", ").join(JWTAlgorithm.values());
      printlnErr("alg not supported. Supported algorithms are " + algorithms);
      return false;
    }
  }

  private boolean checkAuthorizationServerUrl(String authorizationServerUrl) {
    // Null, empty and whitespace-only URLs are all rejected.
    if (StringUtils.isBlank(authorizationServerUrl)) {
      printlnErr("authorizationServerUrl cannot be blank.");
      return false;
    }

    return true;
  }

}
