/*
 * Hands Spring-managed beans to classes that are used statically. After injection, its init
 * methods store the ConfigService and KeyProvider in static fields of CharacterSetService and
 * DecryptionService.
 */
package com.pelvofen.bdt.config;

import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.crypt.KeyProvider;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StaticInitializer {
    @Autowired
    private ConfigService configService;

    @Autowired
    private KeyProvider keyProvider;

    public StaticInitializer() {
    }

    /**
     * Hands the ConfigService to the static CharacterSetService.
     */
    @PostConstruct
    public void setupCharacterSetService() {
        CharacterSetService.setConfigService(configService);
    }

    /**
     * Hands the KeyProvider to the static DecryptionService.
     */
    @PostConstruct
    public void setKeyProvider() {
        // The static DecryptionService.decrypt methods read this key provider, so they depend on
        // this bean having been initialized.
        DecryptionService.setKeyProvider(keyProvider);
    }
}
