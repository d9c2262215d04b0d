/*
 * Stand-in for the host platform's connector credentials service
 * (org.welvelix.services.connector.credentials), so the add-on compiles and
 * runs here: a registry of providers by name that hands each request on to the
 * provider the context names.
 */
package org.welvelix.services.connector.credentials;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

/** The registry of credentials providers, by name. */
@Service
public class ConnectorCredentialsService {

  private final List<ConnectorCredentialsProvider> providers = new CopyOnWriteArrayList<>();

  /** The registered providers, in registration order. */
  public List<ConnectorCredentialsProvider> getProviders() {
    return List.copyOf(providers);
  }

  /**
   * Registers a provider.
   *
   * @throws IllegalStateException when another provider holds its name
   */
  public synchronized void register(ConnectorCredentialsProvider provider) {
    if (find(provider.getName()) != null) {
      throw new IllegalStateException("Duplicate ConnectorCredentialsProvider name: " + provider.getName());
    }
    providers.add(provider);
  }

  public HttpConnectorCredentials produce(ConnectorCredentialsContext context) {
    return providerOf(context.providerName()).produce(context);
  }

  public String resolveTargetIdentity(ConnectorCredentialsContext context) {
    return providerOf(context.providerName()).resolveTargetIdentity(context);
  }

  public void invalidate(ConnectorCredentialsContext context) {
    providerOf(context.providerName()).invalidate(context);
  }

  public boolean requiresUserAction(String providerName) {
    return providerOf(providerName).requiresUserAction();
  }

  private ConnectorCredentialsProvider providerOf(String name) {
    ConnectorCredentialsProvider provider = find(name);
    if (provider == null) {
      throw new ConnectorCredentialsException("No credentials provider named " + name);
    }
    return provider;
  }

  private ConnectorCredentialsProvider find(String name) {
    return providers.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
  }
}
