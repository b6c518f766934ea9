/*
 * Prints the JWKS URLs registered with OAuth2AuthServerJwksManager as a JSON array with one object
 * per stored entry. Each stored string is parsed by JWKSUtils.toAlgUrlObj into a URL and an
 * optional algorithm.
 */
package main.commands;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;

import dcv.sm.oauth2.JWKSAlgUrl;
import dcv.sm.oauth2.JWKSUtils;
import dcv.sm.oauth2.OAuth2AuthServerJwksManager;
import dcv.sm.utils.JsonUtils;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine;

@CommandLine.Command(name = "list-auth-servers", description = "Lists the auth servers registered.")
@Slf4j
public class ListAuthorizationServersCliCommand extends BaseCliCommand {

  @Override
  public Integer callCommand() {
    final Injector injector = getInjector();
    final OAuth2AuthServerJwksManager jwkManager = injector.getInstance(OAuth2AuthServerJwksManager.class);

    final Collection<Map<String, String>> urls = jwkManager.listAuthServerJwkUrls().stream()
        .map(url -> {
          final JWKSAlgUrl algUrl = JWKSUtils.toAlgUrlObj(url);
          final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
          builder.put("url", algUrl.getJwksUrl());
          // The "alg" key is added only when an algorithm is present, so each object has either
          // one key ("url") or two ("url" and "alg"). The algorithm appears by its enum name.
          algUrl.getAlg().ifPresent(alg -> builder.put("alg", alg.name()));
          return builder.build();
        })
        .collect(Collectors.toList());
    final String json = JsonUtils.toJsonString(urls);

    printlnOut("Urls: " + json);

    return 0;
  }

}
