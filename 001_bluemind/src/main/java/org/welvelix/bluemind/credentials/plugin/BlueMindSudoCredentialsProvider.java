/*
 * Produces HTTP Basic credentials that let a connector act as a platform user on BlueMind without
 * that user's password. At startup, register adds this provider to the ConnectorCredentialsService
 * unless a different provider already answers to the same name. produce builds a BlueMindSudoKey
 * from the instance's apiUrl, its technicalLogin and the resolved target login. It then gets a
 * kept sudo session, or opens one, from BlueMindSessionStorage using the technical secret, and
 * encodes target:sessionId. invalidate evicts the session under the same key, so the next produce
 * opens a new one.
 */
package org.welvelix.bluemind.credentials.plugin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.welvelix.bluemind.client.BlueMindSessionStorage;
import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.model.BlueMindCachedSession;
import org.welvelix.bluemind.client.model.BlueMindSudoKey;
import org.welvelix.bluemind.credentials.exception.BlueMindSudoRefusedException;
import org.welvelix.services.connector.credentials.ConnectorCredentialsContext;
import org.welvelix.services.connector.credentials.ConnectorCredentialsException;
import org.welvelix.services.connector.credentials.ConnectorCredentialsProvider;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.ConnectorProviderConfigStorage;
import org.welvelix.services.connector.credentials.HttpConnectorCredentials;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.OrganizationService;

import jakarta.annotation.PostConstruct;

/**
 * Credentials acting as a connector user without that user's password: a technical account logs in
 * and opens a session as the user (sudo), handed back as {@code Basic base64(user:session)}.
 * <p>
 * Each connector instance stores its {@code apiUrl}, {@code technicalLogin}, {@code technicalSecret}
 * (encoded) and {@code targetLoginField}; the sessions are kept by the {@link BlueMindSessionStorage}.
 */
public class BlueMindSudoCredentialsProvider implements ConnectorCredentialsProvider {

  /** The name this provider registers under. */
  public static final String                  NAME               = "bluemind-sudo";

  /** A {@code targetLoginField} naming the platform user name itself. */
  static final String                         USERNAME           = "username";

  private static final Log                    LOG                = ExoLogger.getLogger(BlueMindSudoCredentialsProvider.class);

  private final ConnectorCredentialsService   connectorCredentialsService;

  private final ConnectorProviderConfigStorage configStorage;

  private final OrganizationService           organizationService;

  private final BlueMindSessionStorage        sessions;

  public BlueMindSudoCredentialsProvider(ConnectorCredentialsService connectorCredentialsService,
                                         ConnectorProviderConfigStorage configStorage,
                                         OrganizationService organizationService,
                                         BlueMindSessionStorage sessions) {
    this.connectorCredentialsService = connectorCredentialsService;
    this.configStorage = configStorage;
    this.organizationService = organizationService;
    this.sessions = sessions;
  }

  /**
   * Registers this provider, or steps aside with a warning when another provider already holds the
   * name.
   */
  @PostConstruct
  public void register() {
    List<ConnectorCredentialsProvider> providers = connectorCredentialsService.getProviders();
    // When a later call finds this instance already listed it does nothing, so registering twice
    // is harmless.
    if (providers.contains(this)) {
      return;
    }
    // holderOf skips this instance, so only a different provider with the same name makes this one
    // stand aside.
    ConnectorCredentialsProvider holder = holderOf(providers);
    if (holder == null) {
      try {
        connectorCredentialsService.register(this);
        return;
      } catch (IllegalStateException e) {
        // Another provider may have taken the name since the look above; any other refusal is not
        // ours to hide.
        holder = holderOf(connectorCredentialsService.getProviders());
        if (holder == null) {
          throw e;
        }
      }
    }
    // This line runs both when a holder existed beforehand and when one took the name during
    // registration. This provider then stays unregistered and logs only the holder's class.
    LOG.warn("commons-exo still ships the bluemind-sudo credentials provider ({}); this add-on's one stands aside",
             holder.getClass().getName());
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * A sudo session as the context's target, kept or opened anew.
   *
   * @throws BlueMindSudoRefusedException  when BlueMind refuses the technical login or the sudo
   * @throws ConnectorCredentialsException when the instance is not configured or BlueMind fails
   */
  @Override
  public HttpConnectorCredentials produce(ConnectorCredentialsContext context) {
    // The key is built first, so a missing apiUrl, technicalLogin or targetLoginField fails before
    // the secret is read.
    BlueMindSudoKey key = keyOf(context);
    // The secret is read through the storage's secret accessor, not the plain get, and is passed
    // only to the session storage.
    String secret = required(context, "technicalSecret", configStorage.getSecret(context, "technicalSecret"));
    BlueMindCachedSession session;
    try {
      // The storage returns the session it keeps for an equal key, or opens one. An authentication
      // failure here means BlueMind refused the technical login or the sudo.
      session = sessions.sudoSession(key, secret);
    } catch (BlueMindAuthenticationException e) {
      throw new BlueMindSudoRefusedException("BlueMind refused to act as " + key.target() + " for connector "
          + context.connectorId(), e);
    } catch (BlueMindException e) {
      // Any other BlueMind failure is reported as a generic credentials failure that keeps the
      // cause.
      throw new ConnectorCredentialsException("Cannot act as " + key.target() + " on BlueMind for connector "
          + context.connectorId(), e);
    }
    // The target login as user and the sudo session as password.
    String basic = key.target() + ":" + session.sessionId();
    // A target alice with session s1 gives "alice:s1", sent as Basic YWxpY2U6czE=. The expiry in
    // milliseconds comes from the storage for this session.
    return new HttpConnectorCredentials("Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)),
                                        sessions.expiresAtMillis(session));
  }

  /**
   * The BlueMind login acted as: the user name itself when {@code targetLoginField} is
   * {@code username}, else that attribute of the user's profile. BlueMind is not asked.
   */
  @Override
  public String resolveTargetIdentity(ConnectorCredentialsContext context) {
    String field = required(context, "targetLoginField", configStorage.get(context, "targetLoginField"));
    // Any other field name is read as a user attribute; for example, a field named email reads the
    // user's email attribute. A missing or blank value fails the call, so no key is built without
    // a target.
    String target = USERNAME.equals(field) ? context.userName()
                                           : organizationService.getUserAttribute(context.userName(), field);
    if (target == null || target.isBlank()) {
      throw new ConnectorCredentialsException("User " + context.userName() + " has no " + field + " to act as on BlueMind");
    }
    return target;
  }

  /** Drops the sudo session BlueMind refused, so the next {@link #produce} sudoes again. */
  @Override
  public void invalidate(ConnectorCredentialsContext context) {
    // The key is rebuilt from the current configuration. It matches the key produce used only
    // while apiUrl, technicalLogin and the target login are unchanged.
    sessions.evictSudoSession(keyOf(context));
  }

  private BlueMindSudoKey keyOf(ConnectorCredentialsContext context) {
    // apiUrl, technicalLogin and the target login together identify a session. The secret is not
    // part of the key.
    return new BlueMindSudoKey(required(context, "apiUrl", configStorage.get(context, "apiUrl")),
                               required(context, "technicalLogin", configStorage.get(context, "technicalLogin")),
                               resolveTargetIdentity(context));
  }

  private static String required(ConnectorCredentialsContext context, String field, String value) {
    // Blank counts as missing, so an empty or whitespace-only stored value is refused, and the
    // message names the field and the connector id.
    if (value == null || value.isBlank()) {
      throw new ConnectorCredentialsException("No " + field + " is configured for BlueMind connector "
          + context.connectorId());
    }
    return value;
  }

  /** Another provider holding this provider's name, or {@code null}. */
  private ConnectorCredentialsProvider holderOf(List<ConnectorCredentialsProvider> providers) {
    // The comparison is by identity, so this instance is excluded. The first other provider named
    // bluemind-sudo is returned.
    return providers.stream()
                    .filter(provider -> provider != this && NAME.equals(provider.getName()))
                    .findFirst()
                    .orElse(null);
  }
}
