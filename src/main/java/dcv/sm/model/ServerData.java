/*
 * Bundles a Server with its string tag map; Lombok's builder throws NullPointerException when
 * either is null.
 */
package dcv.sm.model;

import io.swagger.model.Server;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Builder @ToString @Getter
public class ServerData {

    @NonNull private Server server;
    @NonNull private Map<String, String> tags;
}
