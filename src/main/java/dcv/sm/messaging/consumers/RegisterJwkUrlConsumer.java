package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.oauth2.OAuth2AuthServerJwksManager;

import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * A Consumer that receives a jwk url registration messages and syncs jwk urls from cache into
 * active jwks resolvers.
 */
@Slf4j
public class RegisterJwkUrlConsumer implements Consumer<String> {

    private final OAuth2AuthServerJwksManager mOAuth2AuthServerJwksManager;

    @Inject
    public RegisterJwkUrlConsumer(OAuth2AuthServerJwksManager oAuth2AuthServerJwksManage) {
        Preconditions.checkArgument(oAuth2AuthServerJwksManage != null, "oAuth2AuthServerJwksManage is null.");
        mOAuth2AuthServerJwksManager = oAuth2AuthServerJwksManage;
    }

    @Override
    public void accept(String jwkUrl) {
        log.info("A new jwk url registration occurred: {}.", jwkUrl);
        // The url is only logged, not added directly; it reaches the resolvers only if the cache
        // already holds it when this sync runs.
        mOAuth2AuthServerJwksManager.syncAuthServerJwkUrlsFromCache();
    }
}
