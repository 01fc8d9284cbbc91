/*
 * Maps each backend endpoint to a string chosen by the environment type. Each implementation
 * decodes three strings per endpoint from LookupTables through JsonUtils. The byEnv delegate then
 * picks the debug, sandbox or release string on first read and caches it. A caller picks an
 * implementation for the region and reads its four properties.
 */
package analytics.core

import app.net.JsonUtils

/**
 * Implementations differ only in which tables feed each slot; env alone decides which of the three
 * strings is returned.
 */
internal interface EnvUrls {
    val env: PandoraConfig.PandoraEnvType

    val primaryUrl: String
    val secondaryUrl: String
    val tertiaryUrl: String
    val fallbackUrl: String

    /**
     * Every slot reads the standard tables. fallbackUrl reads the same three tables as
     * tertiaryUrl, so both resolve to the same string.
     */
    class StandardEnvUrls(override val env: PandoraConfig.PandoraEnvType) :
        EnvUrls {
        override val primaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.standardPrimaryDebug),
            JsonUtils.decode(LookupTables.standardPrimarySandbox),
            JsonUtils.decode(LookupTables.standardPrimaryRelease)
        )

        override val secondaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.standardSecondaryDebug),
            JsonUtils.decode(LookupTables.standardSecondarySandbox),
            JsonUtils.decode(LookupTables.standardSecondaryRelease)
        )

        override val tertiaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.standardTertiaryDebug),
            JsonUtils.decode(LookupTables.standardTertiarySandbox),
            JsonUtils.decode(LookupTables.standardTertiaryRelease)
        )

        override val fallbackUrl: String by byEnv(
            JsonUtils.decode(LookupTables.standardTertiaryDebug),
            JsonUtils.decode(LookupTables.standardTertiarySandbox),
            JsonUtils.decode(LookupTables.standardTertiaryRelease)
        )
    }

    /**
     * Same layout as StandardEnvUrls, but all twelve lookups come from the sandbox tables;
     * fallbackUrl again shares the tertiary tables.
     */
    class SandboxEnvUrls(override val env: PandoraConfig.PandoraEnvType) :
        EnvUrls {
        override val primaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.sandboxPrimaryDebug),
            JsonUtils.decode(LookupTables.sandboxPrimarySandbox),
            JsonUtils.decode(LookupTables.sandboxPrimaryRelease)
        )

        override val secondaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.sandboxSecondaryDebug),
            JsonUtils.decode(LookupTables.sandboxSecondarySandbox),
            JsonUtils.decode(LookupTables.sandboxSecondaryRelease)
        )

        override val tertiaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.sandboxTertiaryDebug),
            JsonUtils.decode(LookupTables.sandboxTertiarySandbox),
            JsonUtils.decode(LookupTables.sandboxTertiaryRelease)
        )

        override val fallbackUrl: String by byEnv(
            JsonUtils.decode(LookupTables.sandboxTertiaryDebug),
            JsonUtils.decode(LookupTables.sandboxTertiarySandbox),
            JsonUtils.decode(LookupTables.sandboxTertiaryRelease)
        )
    }

    /**
     * Only the debug choice comes from overseas tables; sandbox and release reuse the standard
     * tables. A ReleaseEnv instance therefore returns the same primaryUrl as StandardEnvUrls with
     * ReleaseEnv.
     */
    class OverseasEnvUrls(override val env: PandoraConfig.PandoraEnvType) :
        EnvUrls {
        override val primaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.overseasPrimaryDebug),
            JsonUtils.decode(LookupTables.standardPrimarySandbox),
            JsonUtils.decode(LookupTables.standardPrimaryRelease)
        )

        override val secondaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.overseasSecondaryDebug),
            JsonUtils.decode(LookupTables.standardSecondarySandbox),
            JsonUtils.decode(LookupTables.standardSecondaryRelease)
        )

        override val tertiaryUrl: String by byEnv(
            JsonUtils.decode(LookupTables.overseasTertiaryDebug),
            JsonUtils.decode(LookupTables.standardTertiarySandbox),
            JsonUtils.decode(LookupTables.standardTertiaryRelease)
        )

        override val fallbackUrl: String by byEnv(
            JsonUtils.decode(LookupTables.overseasTertiaryDebug),
            JsonUtils.decode(LookupTables.standardTertiarySandbox),
            JsonUtils.decode(LookupTables.standardTertiaryRelease)
        )
    }
}

// The three values are resolved eagerly; only the choice by environment is lazy.
private fun EnvUrls.byEnv(debug: String, sandbox: String, release: String) =
    lazy {
        // Evaluated on the first access of the delegated property and then cached, so a SandboxEnv
        // instance returns its sandbox argument on every read.
        when (env) {
            PandoraConfig.PandoraEnvType.DebugEnv -> debug
            PandoraConfig.PandoraEnvType.SandboxEnv -> sandbox
            PandoraConfig.PandoraEnvType.ReleaseEnv -> release
        }
    }
