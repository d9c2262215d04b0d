/*
 * Stand-in for the host platform's connector provider configuration storage
 * (org.welvelix.services.connector.credentials.storage), so the add-on compiles
 * and runs here: it reads the settings store under
 * <provider>/<connectorType>/<instanceId>/<field>.
 */
package org.welvelix.services.connector.credentials.storage;

import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.services.connector.credentials.ConnectorCredentialsContext;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.ConnectorProviderConfigStorage;
import org.welvelix.web.security.codec.CodecInitializer;

/** The providers' configuration, kept in the global settings; secrets are stored encoded. */
@Service
public class SettingProviderConfigStorage implements ConnectorProviderConfigStorage {

  private final SettingService settingService;

  private final CodecInitializer codecInitializer;

  /** The credentials service is taken as the host wires it; the reads here do not need it. */
  public SettingProviderConfigStorage(SettingService settingService,
                                      CodecInitializer codecInitializer,
                                      ConnectorCredentialsService credentialsService) {
    this.settingService = settingService;
    this.codecInitializer = codecInitializer;
  }

  @Override
  public String get(ConnectorCredentialsContext context, String field) {
    String key = context.providerName() + "/" + context.connectorType() + "/" + context.connectorId() + "/" + field;
    SettingValue<?> value = settingService.get(Context.GLOBAL, Scope.GLOBAL, key);
    return value == null || value.getValue() == null ? null : value.getValue().toString();
  }

  @Override
  public String getSecret(ConnectorCredentialsContext context, String field) {
    String encoded = get(context, field);
    return encoded == null ? null : codecInitializer.getCodec().decode(encoded);
  }
}
